/*
 * Posted by retireImages to run 300 ms later on the UI thread; it recycles each retired item's
 * bitmap, then empties retiredImages.
 */
package com.pelvavia.common.comp.flowgrid;

class RetiredImageRecycler implements Runnable {
    final FlowGrid grid;

    RetiredImageRecycler(FlowGrid grid) {
        this.grid = grid;
    }

    @Override
    public void run() {
        for (GridItem item : grid.retiredImages) {
            item.recycleBitmap();
        }
        grid.retiredImages.clear();
    }
}
