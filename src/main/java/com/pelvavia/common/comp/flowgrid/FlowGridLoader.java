package com.pelvavia.common.comp.flowgrid;

import android.graphics.Bitmap;

import lib.util.common.tools.DebugLog;

class FlowGridLoader implements Runnable {
	
	final FlowGrid grid; 
	/** The adapter set when this loader started; a later setAdapter starts its own loader. */
	final FlowGrid.ImageAdapter adapter;
	FlowGridLoader(FlowGrid grid) {
		this.grid = grid;
		this.adapter = grid.adapter;
	}

	@Override
	public void run() {
		
		// Waits up to 10 × 300 ms = 3 s for the grid to initialize, then loads anyway.
		if (grid.initialized == false) {
			for (int j = 0; j < 10; j++) {
				try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
				if (grid.initialized) break;
			}
		}
		
		int count = adapter.getCount();
		DebugLog.log("++ count +++ =" + count);
		
		
		// idx counts only bitmaps that loaded, so skipped items leave no gap in grid positions.
		int idx = 0;
		for (int i = 0; i < count; i++) {
			Bitmap bitmap = adapter.createBitmap(i, grid.slotWidth - 20, grid.slotHeight - 20);
			
			if (bitmap == null) continue;
			// setAdapter has started another loader meanwhile, which adds the items now shown.
			if (grid.loader != this) return;
			
			Object tag = adapter.getItem(i);
			grid.addImage(idx, bitmap, tag);
			idx++;
		}

		DebugLog.log("++ load image complate");
		
		// Set only after every item has been tried.
		grid.adapterLoaded = true;
	}
}
