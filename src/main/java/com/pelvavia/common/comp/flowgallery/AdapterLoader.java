package com.pelvavia.common.comp.flowgallery;

import android.graphics.Bitmap;

import lib.util.common.tools.DebugLog;

class AdapterLoader implements Runnable {
		
	final FlowGallery gallery;
	
	AdapterLoader(FlowGallery gallery) {
		this.gallery = gallery;
	}
	
	@Override
	public void run() {
		// Runs on a background thread.
		int count = gallery.adapter.getCount();
		if (count == 0)
			return;
		// Integer division spreads the items around the circle. For example, 7 items get 51
		// degrees each; more than 360 items all get 0.
		int perUnit = 360 / count;
		DebugLog.print("++ count +++ =" + count);
		for (int i=0; i<count; i++) {
			Bitmap bitmap = gallery.adapter.getBitmap(i);
			if (bitmap == null)
				continue;
			Object obj = gallery.adapter.getItem(i);
			gallery.addImage(bitmap, obj, perUnit * i);
		}
	}
}
