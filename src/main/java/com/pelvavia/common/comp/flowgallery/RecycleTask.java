/*
 * Posted by recycleAll with a delay; it recycles every parked item's bitmap, then empties
 * pendingRecycle.
 */
package com.pelvavia.common.comp.flowgallery;

class RecycleTask implements Runnable {
	
	final FlowGallery gallery;
	
	RecycleTask(FlowGallery gallery) {
		this.gallery = gallery;
	}
	
	@Override
	public void run() {
		for (FlowGalleryItem fgi : gallery.pendingRecycle) {
			fgi.recycleBitmap();
		}
		gallery.pendingRecycle.clear();
	}
}
