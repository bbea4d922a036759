/*
 * A combo box built as a FrameLayout whose text field and button, inflated from a layout, both
 * open a popup list of labelled items when tapped. Items are appended with addItem, and an item's
 * position in that list is the id used for selection. Each tap builds a new DropDownPopup from the
 * current items, sized to the widest label. The popup opens below or above the combo, depending on
 * which half of the screen the combo sits in. Tapping a row goes through ComboItemClickListener,
 * which calls setCurrentId and the registered OnChangeItemListener.
 */
package com.pelvavia.photoalarm.comp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import lib.util.common.tools.DebugLog;

import com.pelvavia.photoalarm.R;

import java.util.ArrayList;

public class ComboView extends FrameLayout implements View.OnClickListener {

	/**
	 * Color of the hint text set by refreshText; textColor replaces it once ComboItemClickListener
	 * applies a selection.
	 */
	private int hintColor = Color.LTGRAY;
	int textColor = Color.BLACK;
	private int baseTextColor = Color.BLACK;

	TextView displayText;
	private TextView comboButton;

	OnChangeItemListener changeListener = null;

	private ArrayList<ComboItem> items = new ArrayList<ComboItem>();
	/**
	 * Index into items of the selected entry, or -1 before any selection; getCurrentId returns it
	 * as is.
	 */
	private int selectedIndex = -1;

	private String hint = "";

	public ComboView(Context context) {
		super(context);
		this.initViews();
	}

	public ComboView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initViews();
	}

	public ComboView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initViews();
	}

	/**
	 * Called by every constructor; both the button and the text route their clicks to onClick, so
	 * tapping either one opens the list.
	 */
	private void initViews() {
		final LayoutInflater inflater = LayoutInflater.from(getContext());

		inflater.inflate(R.layout.comp_combo, this);

		this.comboButton = (TextView) this.findViewById(R.id.btn_combo);
		this.comboButton.setOnClickListener(this);

		this.displayText = (TextView) this.findViewById(R.id.tv_combo_text);
		this.displayText.setOnClickListener(this);
	}

	/**
	 * Built anew on every open, so items added since the last open appear; its content is a
	 * ScrollView holding a vertical LinearLayout with one TextView per item.
	 */
	class DropDownPopup extends PopupWindow {
		boolean shown = false;


		public DropDownPopup(Context context) {
			super(context);

			ScrollView scrollView = new ScrollView(getContext());
			setContentView(scrollView);

			final LinearLayout contentLayout = new LinearLayout(getContext());
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(contentLayout);

			int padAll = getResources().getDimensionPixelOffset(R.dimen.combo_border);
			scrollView.setPadding(padAll, padAll, padAll, padAll);
			scrollView.setBackgroundResource(R.drawable.combo_popup_bg);

			int padding = getResources().getDimensionPixelOffset(R.dimen.combo_padding);

			TextPaint textPaint = displayText.getPaint();

			Rect bounds;
			// The width starts at the combo width plus one padding, and a label only widens it
			// when its width plus four paddings is larger. Example: combo 200, padding 10, label
			// 190 gives 230 > 210, so the width becomes 230.
			int maxWidth = ComboView.this.getWidth() + padding;

			DebugLog.log("++ first prefer width selected = " + maxWidth);

			// widen the popup so that the longest label fits
			for (ComboItem item : items) {
				bounds = new Rect();
				String text = item.label;

				textPaint.getTextBounds(text, 0, text.length(), bounds);

				DebugLog.log("++ try prefer width  = " + (bounds.width() + padding * 4));

				if (maxWidth < bounds.width() + padding * 4) {
					DebugLog.log("++ prefer width selected = " + item.label);

					maxWidth = bounds.width() + padding * 4;
				}
			}

			this.setWidth(maxWidth);

			this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

			contentLayout.setBackgroundColor(Color.WHITE);
			this.setOutsideTouchable(false);
			this.setFocusable(true);
			this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			for (int i = 0; i < items.size(); i++) {
				TextView tv = new TextView(getContext());


				tv.setGravity(Gravity.CENTER_VERTICAL);

				// Each row is as tall as the combo plus one padding and fills the popup's width.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ComboView.this.getHeight() + padding);

				tv.setText(items.get(i).label);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ComboView.this.displayText.getTextSize());

				tv.setPadding(padding, 0, padding, 0);
				tv.setBackgroundResource(R.drawable.combo_text_focus);

				// The row index stored here is what ComboItemClickListener reads back as the
				// selected id.
				tv.setTag(i);
				tv.setSingleLine(true);


				// The currently selected row is drawn in a fixed highlight color, every other row
				// in black.
				tv.setTextColor((selectedIndex == i) ? 0xFF33B5E5 : Color.BLACK);

				contentLayout.addView(tv, layoutParams);

				// Each row gets its own listener that holds this popup so the tap can dismiss it.
				tv.setOnClickListener(new ComboItemClickListener(this, ComboView.this));
			}

		}
	}

	/**
	 * label is what the list and the text field show; tag is an arbitrary object handed back by
	 * getCurrentTag.
	 */
	private class ComboItem {
		String label;
		Object tag;


		ComboItem(String label, Object tag) {
			this.label = label;
			this.tag = tag;
		}

	}

	/**
	 * Duplicates are allowed, since each entry is told apart only by its position, which is its
	 * id.
	 */
	public void addItem(String label, Object tag) {
		items.add(new ComboItem(label, tag));

	}

	public int getCurrentId() {
		return this.selectedIndex;
	}

	public Object getCurrentTag() {
		if (selectedIndex >= 0 && selectedIndex < items.size()) {
			return items.get(selectedIndex).tag;
		}
		else {
			return null;
		}
	}

	/**
	 * Indexes items directly, so a selection must exist; with selectedIndex at -1 the list access
	 * throws, unlike getCurrentTag, which returns null.
	 */
	public String getText() {
		return items.get(this.selectedIndex).label;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_combo:
			case R.id.tv_combo_text:
				DropDownPopup popup = new DropDownPopup(getContext());

				Rect t = new Rect();
				getGlobalVisibleRect(t);

				// Compares the vertical center of the combo's visible rectangle with half the
				// display height.
				boolean inUpperHalf = (t.centerY() < getContext().getResources().getDisplayMetrics().heightPixels / 2);

				// in the lower half of the screen the list opens above the combo
				popup.showAsDropDown(this, 0, inUpperHalf ? -getHeight() : -(getHeight() + 1) * (items.size() + 1));

				// Hides any open soft keyboard so it does not cover the list.
				final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				break;
		}
	}

	/**
	 * id must be a valid index into items or the lookup throws; the text color is left as is and
	 * ComboItemClickListener changes it afterwards.
	 */
	public void setCurrentId(int id) {
		selectedIndex = id;
		displayText.setText(items.get(id).label);
		comboButton.setVisibility(View.VISIBLE);
	}

	public void setHint(String hint) {
		this.hint = hint;

		this.refreshText();
	}

	/**
	 * Always shows the hint in hintColor, even when an item is selected.
	 */
	private void refreshText() {

		displayText.setTextColor(hintColor);
		displayText.setText(hint);

	}

	public void setOnChangeItemListener(OnChangeItemListener listener) {
		this.changeListener = listener;
	}


	/**
	 * id is the selected item's index and text its label.
	 */
	public interface OnChangeItemListener {

		public void onItemSelected(View view, int id, String text);
	}

}
