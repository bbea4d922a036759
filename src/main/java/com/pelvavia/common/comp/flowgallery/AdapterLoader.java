package com.pelvavia.common.comp.flowgallery;

import android.graphics.Bitmap;

import lib.util.common.tools.DebugLog;

class AdapterLoader implements Runnable {
		
	final FlowGallery gallery;
	/** The adapter set when this loader started; a later setAdapter starts its own loader. **/
	final FlowGallery.Adapter adapter;
	
	AdapterLoader(FlowGallery gallery) {
		this.gallery = gallery;
		this.adapter = gallery.adapter;
	}
	
	@Override
	public void run() {
		// Runs on a background thread.
		int count = adapter.getCount();
		if (count == 0)
			return;
		// Integer division spreads the items around the circle. For example, 7 items get 51
		// degrees each; more than 360 items all get 0.
		int perUnit = 360 / count;
		DebugLog.print("++ count +++ =" + count);
		for (int i=0; i<count; i++) {
			Bitmap bitmap = adapter.getBitmap(i);
			if (bitmap == null)
				continue;
			// setAdapter has started another loader meanwhile, which adds the items now shown.
			if (gallery.loader != this)
				return;
			Object obj = adapter.getItem(i);
			gallery.addImage(bitmap, obj, perUnit * i);
		}
	}
}
