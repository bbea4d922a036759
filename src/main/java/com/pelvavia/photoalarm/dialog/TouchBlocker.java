/*
 * Returns true for every touch, which consumes it so that nothing beneath the loading view
 * receives it.
 */
package com.pelvavia.photoalarm.dialog;

import android.view.MotionEvent;
import android.view.View;

class TouchBlocker implements View.OnTouchListener {
	final BaseDialog dialog;
	
	TouchBlocker(BaseDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
