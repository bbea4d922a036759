package com.pelvavia.common.comp.ViewerPager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import lib.util.common.tools.DebugLog;

import java.lang.reflect.Field;

/**
 * ViewPager that moves to the next page by itself. After each move it waits for the scroll to
 * end plus interval before the next one.
 */
public class AutoScrollViewPager extends ViewPager {

	private long interval = 1500;
	/** Duration factor of the automatic scrolls; swipes keep 1.0. **/
	private double autoScrollFactor = 1.0;
	/** After the last page go back to the first. **/
	private boolean isCycle = true;
	/** Whether the jump back to the first page is animated. **/
	private boolean isBorderAnimation = true;
	private boolean isStopScrollWhenTouch = true;

	private boolean isAutoScroll = false;
	/** True while a touch holds the auto scroll, so ACTION_UP restarts it. **/
	private boolean isStopByTouch = false;

	private final Handler handler = new Handler();
	private ScaledScroller scroller;

	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			scroller.setScaleFactor(autoScrollFactor);
			scrollOnce();
			scroller.setScaleFactor(1.0);
			// An unanimated jump leaves the scroller finished, so only interval is waited then.
			long delay = scroller.isFinished() ? interval : interval + scroller.getDuration();
			handler.postDelayed(this, delay);
		}
	};

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScroller();
	}

	/**
	 * Replaces ViewPager's private mScroller with a ScaledScroller using the same interpolator.
	 */
	private void setScroller() {
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);

			scroller = new ScaledScroller(getContext(), (Interpolator) interpolatorField.get(null));
			scrollerField.set(this, scroller);
		} catch (Exception e) {
			DebugLog.error(e);
		}
	}

	/**
	 * Smooth-scrolls to the next page. Past the last page it goes back to the first only with
	 * isCycle, animated only with isBorderAnimation.
	 */
	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		if (adapter == null || adapter.getCount() <= 1) {
			return;
		}

		int next = getCurrentItem() + 1;
		if (next < adapter.getCount()) {
			setCurrentItem(next, true);
		} else if (isCycle) {
			setCurrentItem(0, isBorderAnimation);
		}
	}

	public void startAutoScroll() {
		isAutoScroll = true;
		handler.removeCallbacks(scrollTask);
		handler.postDelayed(scrollTask, interval);
	}

	public void stopAutoScroll() {
		isAutoScroll = false;
		handler.removeCallbacks(scrollTask);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A finger on the pager holds the auto scroll; it goes on when the finger is lifted.
		if (isStopScrollWhenTouch) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN && isAutoScroll) {
				isStopByTouch = true;
				stopAutoScroll();
			} else if (action == MotionEvent.ACTION_UP && isStopByTouch) {
				isStopByTouch = false;
				startAutoScroll();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Milliseconds a page stays still between two automatic scrolls.
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * Multiplies the duration of the automatic scrolls. For example, 12.0 turns a 200 ms scroll
	 * into 2400 ms.
	 */
	public void setAutoScrollDurationFactor(double scrollFactor) {
		autoScrollFactor = scrollFactor;
	}

	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	public void setBorderAnimation(boolean isBorderAnimation) {
		this.isBorderAnimation = isBorderAnimation;
	}

	public void setStopScrollWhenTouch(boolean isStopScrollWhenTouch) {
		this.isStopScrollWhenTouch = isStopScrollWhenTouch;
	}

}
