/*
 * Handles a tap on one row of a ComboView drop-down: the row's tag gives the item index, which
 * becomes the combo's selection in the normal text color; then any change listener is told and the
 * popup closes.
 */
package com.pelvavia.photoalarm.comp;

import android.view.View;
import android.widget.TextView;

class ComboItemClickListener implements View.OnClickListener {

	final ComboView.DropDownPopup popup;
	final ComboView combo;

	ComboItemClickListener(ComboView.DropDownPopup popup, ComboView combo) {
		this.popup = popup;
		this.combo = combo;
	}

	@Override
	public void onClick(View v) {
		TextView textView = (TextView) v;

		String text = textView.getText().toString();
		int id = (Integer) textView.getTag();

		this.combo.setCurrentId(id);

		this.combo.displayText.setTextColor(combo.textColor);

		if (this.combo.changeListener != null) {

			this.combo.changeListener.onItemSelected(this.combo, id, text);
		}

		this.popup.dismiss();
	}

}
