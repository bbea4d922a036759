/*
 * Holds one grid cell's bitmap with a caller tag, a position starting at -1 and flags;
 * recycleBitmap frees the bitmap once and clears the reference.
 */
package com.pelvavia.common.comp.flowgrid;

import android.graphics.Bitmap;

public class GridItem {
	public Bitmap bitmap = null;
    public Object tag = null;
    public int position = -1;
    public int flags = 0;
    
    
    public GridItem(FlowGrid grid, Bitmap bitmap, Object tag) {
    	this.bitmap = bitmap;
    	this.tag = tag;
    }
    
    public void recycleBitmap() {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }
}
