/*
 * Wraps a material TimePicker with a painted time header and two AM/PM toggle buttons, all inside
 * one FrameLayout. The picker reports mode, hour and minute changes through the
 * TimePicker.OnTimeChangedListener callbacks. Each change updates the header strings, marks the
 * text layout dirty and repaints. It then hands the change, with the hour on a 0-23 scale, to
 * timeChangedListener when one is set. onSizeChanged stores the header rectangle in viewWidth and
 * viewHeight, and draw positions the text inside it lazily through updateLayoutValues. Taps on the
 * header digits switch the picker between hour and minute mode.
 */
package com.pelvavia.photoalarm.comp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import lib.util.common.tools.DebugLog;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.util.ThemeUtil;

import com.rey.material.widget.CircleCheckedTextView;
import com.rey.material.widget.TimePicker;
import com.pelvavia.photoalarm.R;

import java.util.Calendar;

/**
 * Draws a header with hour, colon, minute and, unless timePicker.is24Hour() is true, AM/PM text. In
 * portrait the header sits above the picker; in landscape it is the left half. Hours are reported
 * on a 0-23 scale by adding 12 while PM is set.
 */
public class TimePickerView extends FrameLayout implements View.OnClickListener, TimePicker.OnTimeChangedListener {

	/**
	 * Kept so init can create the child views with it.
	 */
	private Context context;

	/**
	 * Size of the header area, set in onSizeChanged; the text is centered in it, and invalidate
	 * repaints this region.
	 */
	private int viewWidth;
	private int viewHeight;

	/**
	 * Defaults to 120dp and may be replaced by the style's tp_headerHeight; only onMeasure reads
	 * it, to cap an AT_MOST height.
	 */
	private int headerHeight;
	/**
	 * Side length of each AM/PM button; measure and layout use 0 instead while the picker is in
	 * 24-hour mode.
	 */
	private int checkboxSize;

	private TimePicker timePicker;
	private CircleCheckedTextView amButton;
	private CircleCheckedTextView pmButton;

	/**
	 * Rectangle of the header area, filled with the picker's selection color as the header
	 * background in draw.
	 */
	private Path clipPath;
	private RectF clipRect;

	private Paint paint;

	private TimePickerDialog.OnTimeChangedListener timeChangedListener;

	/**
	 * Set whenever a header string or the view size changes; updateLayoutValues recomputes the
	 * text positions and clears it.
	 */
	private boolean needsLayout = true;

	/**
	 * Pixel positions of the header text, all sharing the baseline textBaseline; the touch hit
	 * boxes reuse them.
	 */
	private float textHeight;
	private float hourX;
	private float hourWidth;
	private float colonX;
	private float minuteX;
	private float minuteWidth;
	private float ampmX;
	private float textBaseline;

	private String hourText;
	private String minuteText;
	private String ampmText;

	/**
	 * Header digit size in pixels, from a dimension resource unless the style sets
	 * tp_textTimeSize.
	 */
	private int digitTextSize;
	private int textColor = Color.BLACK;
	private boolean leadingZero = false;

	/**
	 * Which half of the day is chosen; outside 24-hour mode getHour adds 12 to the picker's hour
	 * while this is false.
	 */
	private boolean isAm = true;

	public TimePickerView(Context context) {
		super(context);

		this.context = context;

		this.init();
	}

	public TimePickerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		this.init();
	}

	public TimePickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;

		this.init();
	}

	/**
	 * The children must exist before applyStyle, which styles the picker and copies its colors,
	 * typeface and sizes onto the two buttons.
	 */
	private void init() {
		hourText = "00";
		minuteText = "00";
		ampmText = "AM";

		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setTextAlign(Paint.Align.LEFT);

		this.clipPath = new Path();
		this.clipRect = new RectF();

		this.amButton = new CircleCheckedTextView(this.context);
		this.pmButton = new CircleCheckedTextView(this.context);

		this.timePicker = new TimePicker(this.context);
		this.timePicker.setOnTimeChangedListener(this);

		this.amButton.setGravity(Gravity.CENTER);
		this.pmButton.setGravity(Gravity.CENTER);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.amButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			this.pmButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		}

		// The initial state is AM, so only amButton starts checked.
		this.amButton.setCheckedImmediately(isAm);
		this.pmButton.setCheckedImmediately(!isAm);

		this.amButton.setOnClickListener(this);
		this.pmButton.setOnClickListener(this);

		this.addView(this.timePicker);
		this.addView(this.amButton);
		this.addView(this.pmButton);

		// A ViewGroup skips its own draw by default; clearing the flag makes the framework call
		// the draw override that paints the header.
		this.setWillNotDraw(false);

		this.checkboxSize = ThemeUtil.dpToPx(this.context, 48);
		this.headerHeight = ThemeUtil.dpToPx(this.context, 120);

		this.digitTextSize = context.getResources().getDimensionPixelOffset(R.dimen.abc_text_size_headline_material);

		applyStyle(R.style.TimePickerView);
	}

	/**
	 * Does nothing when the requested half is already set. The old hour is read before isAm flips,
	 * so the listener gets both values. Example: picker hour 3 switched from AM to PM reports 3
	 * then 15. animate picks the animated or the immediate check change.
	 */
	private void updateAmPm(boolean am, boolean animate) {
		// When timePicker.is24Hour() is true, AM/PM is never toggled.
		if (this.timePicker.is24Hour()) {
			return;
		}

		if (this.isAm != am) {
			int oldHour = getHour();

			this.isAm = am;

			if (animate) {
				this.amButton.setChecked(this.isAm);
				this.pmButton.setChecked(!this.isAm);
			}else {
				this.amButton.setCheckedImmediately(this.isAm);
				this.pmButton.setCheckedImmediately(!this.isAm);
			}

			// The header shows the button's own text, so styled or locale AM/PM strings appear in
			// both places.
			ampmText = (this.isAm ? amButton : pmButton).getText().toString();

			this.invalidate(0, 0, this.viewWidth, this.viewHeight);

			if (this.timeChangedListener != null) {
				int newHour = getHour();
				this.timeChangedListener.onTimeChanged(oldHour, getMinute(), newHour, getMinute());
			}
		}
	}

	/**
	 * All four edges are inclusive.
	 */
	private boolean inBounds(float left, float top, float right, float bottom, float x, float y) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	/**
	 * Centers the colon in the header, puts the hour just to its left and the minute and AM/PM
	 * text to its right. Example: viewWidth 400 and a colon 20 wide give colonX 190; an hour 60
	 * wide gives hourX 130; minuteX is 210, and a minute 60 wide gives ampmX 270.
	 */
	private void updateLayoutValues() {
		if (!this.needsLayout) {
			return;
		}

		paint.setTextSize(digitTextSize);

		// the height of a digit is used as the text height
		Rect rect = new Rect();
		paint.getTextBounds("0", 0, 1, rect);

		this.textHeight = rect.height();
		// Centers a digit vertically: with viewHeight 200 and textHeight 40, the baseline is at
		// 120, so the digit spans 80 to 120.
		this.textBaseline = (this.viewHeight + this.textHeight) / 2.0f;

		float colonWidth = paint.measureText(":", 0, 1);
		hourWidth = paint.measureText(hourText, 0, hourText.length());
		minuteWidth = paint.measureText(minuteText, 0, minuteText.length());

		colonX = (this.viewWidth - colonWidth) / 2.0f;
		hourX = colonX - hourWidth;
		minuteX = colonX + colonWidth;
		ampmX = minuteX + minuteWidth;

		this.needsLayout = false;
	}

	@Override
	public void onModeChanged(int mode) {
		this.invalidate(0, 0, this.viewWidth, this.viewHeight);
	}

	@Override
	public void onHourChanged(int oldHour, int newHour) {
		if (!this.timePicker.is24Hour() && !this.isAm) {
			oldHour = oldHour + 12;
		}

		// Outside the timePicker.is24Hour() mode, an hour of 0 is shown as 12.
		this.hourText = String.format(this.leadingZero ? "%02d" : "%d", !this.timePicker.is24Hour() && newHour == 0 ? 12 : newHour);
		this.needsLayout = true;
		this.invalidate(0, 0, this.viewWidth, this.viewHeight);

		if (this.timeChangedListener != null) {
			this.timeChangedListener.onTimeChanged(oldHour, getMinute(), getHour(), getMinute());
		}
	}

	/**
	 * Styles the picker first, because the AM/PM buttons then copy its selection color, animation,
	 * typeface, text size and colors. Only the six listed attributes are read; any other index is
	 * ignored. It may be called again, and it rebuilds the header strings and schedules a new text
	 * layout each time.
	 */
	public void applyStyle(int style) {
		this.timePicker.applyStyle(style);

		TypedArray a = this.getContext().obtainStyledAttributes(style, com.rey.material.R.styleable.TimePickerDialog);

		String am = null;
		String pm = null;

		DebugLog.log(">> TimePickerView count=" + a.getIndexCount());

		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			if (attr == com.rey.material.R.styleable.TimePickerDialog_tp_headerHeight) {
				headerHeight = a.getDimensionPixelSize(attr, 0);
				DebugLog.log("++ TimePickerView mHeaderHeight=" + headerHeight);
			}else if (attr == com.rey.material.R.styleable.TimePickerDialog_tp_textTimeColor) {
				this.textColor = a.getColor(attr, 0);
			}else if (attr == com.rey.material.R.styleable.TimePickerDialog_tp_textTimeSize) {
				this.digitTextSize = a.getDimensionPixelSize(attr, 0);
			}else if (attr == com.rey.material.R.styleable.TimePickerDialog_tp_leadingZero) {
				this.leadingZero = a.getBoolean(attr, false);
			}else if (attr == com.rey.material.R.styleable.TimePickerDialog_tp_am) {
				am = a.getString(attr);
			}else if (attr == com.rey.material.R.styleable.TimePickerDialog_tp_pm) {
				pm = a.getString(attr);
			}
		}

		// Every attribute has been read into fields or locals by now, so the array can go back to
		// the pool before the later work.
		a.recycle();

		// Without styled strings, the locale's AM and PM markers are used, in upper case.
		if (am == null) {
			am = DateUtils.getAMPMString(Calendar.AM).toUpperCase();
		}

		if (pm == null) {
			pm = DateUtils.getAMPMString(Calendar.PM).toUpperCase();
		}

		// Unchecked buttons use the picker's text color and the checked one its highlight color.
		final int[][] states = new int[][] {
				new int[] {-android.R.attr.state_checked},
				new int[] {android.R.attr.state_checked}
		};

		final int[] colors = new int[] {
				this.timePicker.getTextColor(),
				this.timePicker.getTextHighlightColor()
		};

		amButton.setBackgroundColor(this.timePicker.getSelectionColor());
		amButton.setAnimDuration(this.timePicker.getAnimDuration());
		amButton.setInterpolator(this.timePicker.getInInterpolator(), this.timePicker.getOutInterpolator());
		amButton.setTypeface(this.timePicker.getTypeface());
		amButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.timePicker.getTextSize());
		amButton.setTextColor(new ColorStateList(states, colors));
		amButton.setText(am);

		pmButton.setBackgroundColor(this.timePicker.getSelectionColor());
		pmButton.setAnimDuration(this.timePicker.getAnimDuration());
		pmButton.setInterpolator(this.timePicker.getInInterpolator(), this.timePicker.getOutInterpolator());
		pmButton.setTypeface(this.timePicker.getTypeface());
		pmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.timePicker.getTextSize());
		pmButton.setTextColor(new ColorStateList(states, colors));
		pmButton.setText(pm);

		this.paint.setTypeface(timePicker.getTypeface());

		// leadingZero picks "%02d", so hour 7 becomes "07"; the minute is always two digits.
		this.hourText = String.format(	this.leadingZero ? "%02d" : "%d",
										!this.timePicker.is24Hour() && this.timePicker.getHour() == 0 ? 12 : this.timePicker.getHour());
		this.minuteText = String.format("%02d", this.timePicker.getMinute());
		// ampmText is left unchanged in the timePicker.is24Hour() mode, where it is not drawn.
		if (!this.timePicker.is24Hour()) {
			this.ampmText = (this.isAm ? amButton : pmButton).getText().toString();
		}
		this.needsLayout = true;

		this.invalidate(0, 0, this.viewWidth, this.viewHeight);
	}

	@Override
	public void onMinuteChanged(int oldMinute, int newMinute) {
		this.minuteText = String.format("%02d", newMinute);
		this.needsLayout = true;
		this.invalidate(0, 0, this.viewWidth, this.viewHeight);

		if (this.timeChangedListener != null) {
			this.timeChangedListener.onTimeChanged(getHour(), oldMinute, getHour(), newMinute);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(this.timePicker.getSelectionColor());
		canvas.drawPath(clipPath, this.paint);

		this.updateLayoutValues();

		this.paint.setTextSize(digitTextSize);
		this.paint.setColor(this.timePicker.getMode() == TimePicker.MODE_HOUR ? this.timePicker.getTextHighlightColor() : this.textColor);
		canvas.drawText(this.hourText, hourX, textBaseline, this.paint);

		this.paint.setColor(this.textColor);
		canvas.drawText(":", colonX, textBaseline, this.paint);

		this.paint.setColor(this.timePicker.getMode() == TimePicker.MODE_MINUTE ? this.timePicker.getTextHighlightColor() : this.textColor);
		canvas.drawText(this.minuteText, this.minuteX, this.textBaseline, this.paint);

		if (!this.timePicker.is24Hour()) {
			this.paint.setTextSize(this.timePicker.getTextSize());
			this.paint.setColor(this.textColor);
			canvas.drawText(this.ampmText, ampmX, textBaseline, this.paint);
		}
	}

	/**
	 * Example: in 12-hour mode with PM set and a picker hour of 5, this returns 17.
	 */
	public int getHour() {
		return (this.timePicker.is24Hour() || this.isAm) ? this.timePicker.getHour() : (this.timePicker.getHour() + 12);
	}

	public int getMinute() {
		return this.timePicker.getMinute();
	}

	@Override
	public void onClick(View view) {
		updateAmPm(view == this.amButton, true);
	}

	@Override
	protected void onLayout(boolean isChange, int left, int top, int right, int bottom) {
		int w = right - left;
		int h = bottom - top;

		DebugLog.log(">> onLayout left=" + left + ", right= " + right);

		boolean hScreen = (getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);

		int buttonSize = this.timePicker.is24Hour() ? 0 : this.checkboxSize;

		if (!hScreen) {

			final int paddingHorizontal = this.timePicker.getPaddingLeft();
			final int paddingVertical = this.timePicker.getPaddingBottom();
			int dpStart = paddingHorizontal;

			DebugLog.log("++  paddingHorizontal = " + paddingHorizontal);
			DebugLog.log("++  paddingVertical = " + paddingVertical);

			// layout the selector button, if it exists
			if (buttonSize > 0) {
				DebugLog.log("++  checkboxSize = " + buttonSize);
				DebugLog.log("++  childBottom - paddingVertical = " + (h - paddingVertical));
				this.amButton.layout(dpStart, h - paddingVertical - buttonSize, dpStart + buttonSize, h - paddingVertical);

				this.pmButton.layout(w - paddingHorizontal - buttonSize, h - paddingVertical - buttonSize, w - paddingHorizontal, h - paddingVertical);
			}

			int childTop = this.viewHeight;
			int childbottom = h - buttonSize;

			int childLeft = 0;
			int childRight = w;

			DebugLog.log("++  mTimePicker.layout(childLeft=" + childLeft + ", childRight=" + childRight);

			this.timePicker.layout(childLeft, childTop,
									childRight + childLeft,
									childbottom
									);
		}else {
			final int width = w / 2;

			final int childLeft = (width - this.timePicker.getMeasuredWidth()) / 2;
			final int childTop = (h - this.timePicker.getMeasuredHeight()) / 2;
			// Example: w 800 and a measured width of 360 give width 400 and childLeft 20, so the
			// picker spans 420 to 780.
			this.timePicker.layout(w - childLeft - this.timePicker.getMeasuredWidth(),
									childTop,
									w - childLeft,
									childTop + this.timePicker.getMeasuredHeight());

			if (buttonSize > 0) {
				this.amButton.layout(0,
									h - buttonSize,
									buttonSize,
									h);
				this.pmButton.layout(width - buttonSize,
									h - buttonSize,
									width,
									h);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		boolean hScreen = (this.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);

		int buttonSize = this.timePicker.is24Hour() ? 0 : this.checkboxSize;

		if (!hScreen) {
			DebugLog.log("++ onMeasure::AT_MOST::heightMode=" + heightMode);
			if (heightMode == MeasureSpec.AT_MOST) {
				// Only an AT_MOST height is capped; an EXACTLY height is kept as given.
				height = Math.min(height, buttonSize + width + this.headerHeight);
				DebugLog.log("++ onMeasure::AT_MOST::heightSize=" + height);
			}

			if (buttonSize > 0) {
				int widthSpec = MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY);
				this.amButton.setVisibility(View.VISIBLE);
				this.pmButton.setVisibility(View.VISIBLE);
				this.amButton.measure(widthSpec, widthSpec);
				this.pmButton.measure(widthSpec, widthSpec);
			}else {
				this.amButton.setVisibility(View.GONE);
				this.pmButton.setVisibility(View.GONE);
			}

			final int dpWidth = width - this.timePicker.getPaddingLeft() - this.timePicker.getPaddingRight();
			final int pickerHeightSpec = MeasureSpec.makeMeasureSpec(dpWidth, MeasureSpec.EXACTLY);
			this.timePicker.measure(pickerHeightSpec, pickerHeightSpec);

			DebugLog.log("++ onMeasure::heightSize=" + height);

		}else {
			final int largeWidth = width / 2;

			if (heightMode == MeasureSpec.AT_MOST) {
				// In landscape an AT_MOST height is capped at the taller of the header-plus-button
				// column and half the width.
				int largeLayoutHeight = Math.max(buttonSize > 0 ? this.headerHeight + buttonSize : this.headerHeight,
												largeWidth);
				height = Math.min(height, largeLayoutHeight);

			}

			final int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(largeWidth, height), MeasureSpec.EXACTLY);
			this.timePicker.measure(newHeightMeasureSpec, newHeightMeasureSpec);

			if (buttonSize > 0) {
				final int checkboxSpec = MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY);

				this.amButton.setVisibility(View.VISIBLE);
				this.pmButton.setVisibility(View.VISIBLE);
				this.amButton.measure(checkboxSpec, checkboxSpec);
				this.pmButton.measure(checkboxSpec, checkboxSpec);
			}else {
				this.amButton.setVisibility(View.GONE);
				this.pmButton.setVisibility(View.GONE);
			}

		}
		// The width is always taken from the spec unchanged.
		setMeasuredDimension(width, height);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		boolean hScreen = (this.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);

		DebugLog.log(">> onSizeChanged::w=" + w + ", h=" + h);

		this.needsLayout = true;

		int buttonSize = this.timePicker.is24Hour() ? 0 : this.checkboxSize;
		if (!hScreen) {

			this.viewWidth = w;
			this.viewHeight = h - buttonSize -
					(w - this.timePicker.getPaddingLeft() - this.timePicker.getPaddingRight());
		}else {

			this.viewWidth = w / 2;
			this.viewHeight = h -
					(buttonSize > 0 ? buttonSize : 0);
		}

		// Reset first so that only the new rectangle is filled, not the old one as well.
		this.clipPath.reset();
		this.clipPath.addRect(0.0f, 0.0f, this.viewWidth, this.viewHeight, Path.Direction.CW);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retValue = super.onTouchEvent(event);

		if (retValue) {
			return retValue;
		}

		switch (event.getAction()) {
			// The press is claimed only on the digits that are not currently highlighted (the hour
			// in minute mode, the minute in hour mode), so the matching ACTION_UP arrives to switch modes.
			case MotionEvent.ACTION_DOWN:
				// Each hit box runs from the baseline up one digit height and spans the measured
				// text width.
				if (inBounds(this.hourX, this.textBaseline - this.textHeight, this.hourX + this.hourWidth, this.textBaseline, event.getX(), event.getY())) {
					retValue = this.timePicker.getMode() == TimePicker.MODE_MINUTE;
				}else if (inBounds(this.minuteX, this.textBaseline - this.textHeight, this.minuteX + this.minuteWidth, this.textBaseline, event.getX(), event.getY()) &&
						this.timePicker.getMode() == TimePicker.MODE_HOUR) {
					retValue = true;
				}
				break;

			case MotionEvent.ACTION_UP:
				// The two checks are independent, and a release outside both boxes changes
				// nothing.
				if (inBounds(this.hourX, this.textBaseline - this.textHeight, this.hourX + this.hourWidth, this.textBaseline, event.getX(), event.getY())) {
					this.timePicker.setMode(TimePicker.MODE_HOUR, true);
				}
				if (inBounds(this.minuteX, this.textBaseline - this.textHeight, this.minuteX + this.minuteWidth, this.textBaseline, event.getX(), event.getY())) {
					this.timePicker.setMode(TimePicker.MODE_MINUTE, true);
				}
				break;

			default:
				break;
		}

		return retValue;
	}

	/**
	 * Expects 0-23: hours 12 to 23 choose PM and any other hour AM, without animation, before the
	 * unchanged hour goes to the picker. Because the AM/PM half is set first, its listener call
	 * still sees the old picker hour: at AM 3, setHour(15) first reports 3 to 15.
	 */
	public void setHour(int hour) {
		if (!this.timePicker.is24Hour()) {
			if (hour > 11 && hour < 24) {
				updateAmPm(false, false);
			}else {
				updateAmPm(true, false);
			}
		}
		this.timePicker.setHour(hour);
	}

	/**
	 * Only forwards to the picker; the header text changes through onMinuteChanged, not here.
	 */
	public void setMinute(int minute) {
		this.timePicker.setMinute(minute);
	}
}
