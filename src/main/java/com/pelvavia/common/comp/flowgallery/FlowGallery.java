/*
 * Draws adapter bitmaps as items spinning around a circle. A background AdapterLoader adds items
 * at evenly spaced base angles. While no finger is down, onDraw keeps invalidating itself; it
 * advances every item at most once per 30 ms and sorts them so those nearest 90 degrees are drawn
 * last, on top. Vertical drags set the spin direction and speed held statically in
 * FlowGalleryItem. Taps are matched to items by hit testing and reported as a click or a double
 * click. The items list is locked because the loader thread adds to it while the UI thread draws
 * and hit-tests.
 */
package com.pelvavia.common.comp.flowgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import lib.util.common.tools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FlowGallery extends View {

	public interface Adapter {
        public Bitmap getBitmap(int index);

        public Object getItem(int index);

        public int getCount();
	}
	
	public interface OnSelectListener {
		public void onDoubleClick(Bitmap bitmap, Object item);
		public void onClick(Bitmap bitmap, Object item);
	}
	
	/** 无限旋转动画桢延间时 **/
	private static final long DRAW_DELAY = 30;
	
	/** 双击间隔: 毫秒 **/
	private static final long DOUBLE_CLICK_PERIOD = 300;
	
	private final int spacing = 30;
	
	/** 显示的items **/
	private ArrayList<FlowGalleryItem> items = new ArrayList<FlowGalleryItem>();
	/** 要回收的items **/
	ArrayList<FlowGalleryItem> pendingRecycle = new ArrayList<FlowGalleryItem>();
	/** 比较器 **/
	private Comparator<FlowGalleryItem> depthComparator;

	private int width = 0;
	private int height = 0;

	/** 视图中心位置 */
	private int centerX = 0;
	private int centerY = 0;

	/** 这个变量来抗锯齿、防抖动、分解滤镜*/
	private Paint paint = new Paint();

	/**
	 * Time of the last update and sort step; draws in between only repaint items where they are.
	 */
	private long lastDrawTime = 0;
	/**
	 * Set on each ACTION_DOWN; ACTION_UP measures the click window from this press, not from the
	 * previous release.
	 */
	private long lastTouchTime = 0;
	/**
	 * Left unchanged when a press hits no item, so it can still hold the id from an earlier press.
	 */
	private int clickedId = -1;
	/**
	 * For example, a press at 0 ms released at 100 ms makes this 1 and fires onClick; a press at
	 * 250 ms keeps it, since only 250 ms passed, and a release at 320 ms makes it 2 and fires
	 * onDoubleClick.
	 */
	private int clickCount = 0;
	/**  用户的拇指指针在屏幕上 */
	private boolean touching = false;

	/** 拇指触摸前半部的坐标 */
	private float lastX = -1, lastY = -1;

	/** 是否显示 */
	private boolean showing = true;
	/** adapter **/
	Adapter adapter = null;
	/** the loader started by the last setAdapter **/
	volatile AdapterLoader loader = null;
	/** select listener **/
	private OnSelectListener selectListener = null;
	/** highlight the touched item? **/
	private boolean enableMark = false;

	public FlowGallery(Context context) {
		super(context);
		depthComparator = new DistanceComparator(this);
		initPaint(context);
	}

	public FlowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		depthComparator = new DistanceComparator(this);
		initPaint(context);
	}

	public FlowGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		depthComparator = new DistanceComparator(this);
		initPaint(context);// 初始化
	}

	/**
	 * Scans from the end of the list, where the topmost drawn items are, and returns the index of
	 * the first item hit, or -1 when none is hit. On DOWN and MOVE only that item stays selected.
	 * On UP and other actions every item, the hit one included, is deselected.
	 */
	private int hitTest(int action, float x, float y) {
		int item = -1;
		synchronized (items) {
			for (int i = items.size() - 1; i >= 0; i--) {
				FlowGalleryItem fwi = items.get(i);
				boolean touched = fwi.hitTest(action, x, y);
				if (touched && item == -1) {
					if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
						fwi.setSelected(true);
						item = i;
						continue;
					}
					item = i;
				}
				fwi.setSelected(false);
			}
		}
		return item;
	}

	/**
	 * 初始化
	 */
	private void initPaint(Context context) {
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setAntiAlias(true);// 抗锯齿
	}
	
	/**
	 * Recycles the bitmaps of all shown items.
	 */
	private void release() {
		synchronized (items) {
			for (FlowGalleryItem item : items) {
				item.recycleBitmap();
			}
			items.clear();
		}
		// Also resets the shared values held by FlowGalleryItem. The select listener stays for a
		// later attach.
		FlowGalleryItem.resetValues();
	}
	
	/**
	 * Items leave the draw list at once, while their bitmaps are recycled by a RecycleTask posted
	 * 300 ms later.
	 */
	public void recycleAll() {
		synchronized (items) {
			for (FlowGalleryItem item : items)
				pendingRecycle.add(item);
			items.clear();
		}
		if (pendingRecycle.size() > 0)
			this.postDelayed(new RecycleTask(this), 300);
	}
	
	/**
	 * Called from the loader thread; a null bitmap adds nothing.
	 */
	public void addImage(Bitmap bitmap, Object item, float baseAngle) {
		if (bitmap == null)
			return;
		synchronized (items) {
			items.add(new FlowGalleryItem(this, bitmap, item, baseAngle));
		}
	}
	
	public int getImageCount() {
		return items == null ? 0 : items.size();
	}
	
	/**
	 * Half the smaller side, using integer division: a 480 by 800 view gives 240.
	 */
	public float getMovingRadius() {
		return width > height ? height / 2 : width / 2;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached anew after onDetachedFromWindow released the items: they are loaded again.
		if (width != 0 && adapter != null)
			setAdapter(adapter);
	}

	@Override
	protected void onDetachedFromWindow() {
		DebugLog.log("onDetachedFromWindow");
		// Unlike recycleAll, this recycles the bitmaps right away.
		release();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!showing)
			return;

		synchronized (items) {
			long now = System.currentTimeMillis();
			// Throttles movement to one step per 30 ms, whatever the frame rate.
			if (now - lastDrawTime >= DRAW_DELAY) {
				lastDrawTime = now;
				for (FlowGalleryItem item : items)
					item.update();
				Collections.sort(items, depthComparator);
			}

			for (FlowGalleryItem item : items) {
				item.draw(canvas, centerX, centerY);
			}
		}

		// Requesting the next frame here makes the spin continuous; while touching, frames come
		// only from the invalidate in onTouchEvent.
		if (!touching)
			invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Center values change only when the bounds change.
		if (changed) {
			width = right - left;
			height = bottom - top;

			centerX = width / 2;
			centerY = height / 2;
		}

		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// multi-points touch is not implemented now
		if (event.getPointerCount() > 1)
			return true;

		// direction values: 0 none, 1 dragging down, 2 dragging up
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int item = hitTest(event.getAction(), event.getX(), event.getY());
			if (item != -1) {
				if (enableMark) {
					items.get(item).setHighlighted(true);
				}
				clickedId = items.get(item).getId();
			}
			// More than 300 ms since the previous press starts a new click sequence.
			if (System.currentTimeMillis() - lastTouchTime > DOUBLE_CLICK_PERIOD)
				clickCount = 0;
			lastTouchTime = System.currentTimeMillis();
			touching = true;
			lastX = event.getX();
			lastY = event.getY();
			// Direction 0 marks that no drag happened yet; ACTION_UP uses it to tell a plain tap.
			FlowGalleryItem.setDirection(0);
			return true;

		case MotionEvent.ACTION_MOVE:
			if (touching) {
				float tx = event.getX();
				float ty = event.getY();
				
				float dy = ty - lastY;

				float distance = Math.abs(dy);
				// The threshold applies per move event, and lastY moves on regardless, so a slow
				// drag of 3 px per event never changes direction or speed.
				if (distance > 5) {
                    if (dy > 0)
                        FlowGalleryItem.setDirection(1);
                    else if (dy < 0)
                        FlowGalleryItem.setDirection(2);

					FlowGalleryItem.adjustSpeed(distance);
				}

				lastX = tx;
				lastY = ty;
				
				hitTest(event.getAction(), event.getX(), event.getY());
			} else
				return true;
			break;

		case MotionEvent.ACTION_UP:
			touching = false;
			// A press with no qualifying drag resumes the direction that was in effect before the
			// press.
			if (FlowGalleryItem.getDirection() == 0)
				FlowGalleryItem.restoreLastDirection();

			long now = System.currentTimeMillis();
			// Only a release within 300 ms of its press counts as a click, and only on the same
			// item that was under the press.
			if (now - lastTouchTime < DOUBLE_CLICK_PERIOD) {
				DebugLog.log("+++ onclick.....");
				item = hitTest(event.getAction(), event.getX(), event.getY());
				if (item != -1 && clickedId == items.get(item).getId()) {
					if (++clickCount == 2) {
						clickCount = 0;
						if (selectListener != null) {
							DebugLog.log("+++ onDoubleClick.....");
							selectListener.onDoubleClick(items.get(item)
									.getBitmap(), items.get(item).getTag());
						}
					} else {
						if (selectListener != null) {
							DebugLog.log("+++ onClick .....");
							selectListener.onClick(items.get(item).getBitmap(),
									items.get(item).getTag());
						}
					}
				}
			} else
				hitTest(event.getAction(), event.getX(), event.getY());
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture clicks nothing; the spin and the redraw go on.
			touching = false;
			if (FlowGalleryItem.getDirection() == 0)
				FlowGalleryItem.restoreLastDirection();
			break;

		default:
			// Other actions return without requesting a redraw.
			return true;
		}
		
		invalidate();
		return true;
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Hiding stops the self-invalidating loop in onDraw; showing restarts it.
		if (visibility == View.VISIBLE) {
			showing = true;
			invalidate();
		} else
			showing = false;
	}
	
	/**
	 * Old items are moved aside for delayed recycling and the shared item values are reset before
	 * the new loader starts. Replacing the loader field makes an older loader stop adding items.
	 */
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			recycleAll();
			FlowGalleryItem.resetValues();
        }
		this.adapter = adapter;
		loader = new AdapterLoader(this);
		new Thread(loader).start();
	}
	
	public void setEnableMark(boolean enabled) {
		enableMark = enabled;
	}
	
	public void setOnSelectListener(OnSelectListener listener) {
		selectListener = listener;
	}
	
	/**
	 * Only sets the flag; nothing redraws until the next invalidate.
	 */
	public void setShow(boolean show) {
		this.showing = show;
	}
}
