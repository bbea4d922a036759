/*
 * Scales the duration passed to the five-argument startScroll. With a factor of 2.0, a 250 ms
 * scroll runs for 500 ms, and the product is truncated to an int. The default of 1.0 leaves
 * durations unchanged.
 */
package com.pelvavia.common.comp.ViewerPager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScaledScroller extends Scroller {

	private double scaleFactor = 1.0;
	
	public ScaledScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public void setScaleFactor(double factor) {
        scaleFactor = factor;
	}
	
	@Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // scale the scroll duration by the configured factor
        super.startScroll(startX, startY, dx, dy, (int)(duration * scaleFactor));
    }

}
