/*
 * Closes its dialog on click, so BaseDialog.dismiss reports to the result and dismiss listeners.
 */
package com.pelvavia.photoalarm.dialog;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
	final BaseDialog dialog;
	DismissClickListener(BaseDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
