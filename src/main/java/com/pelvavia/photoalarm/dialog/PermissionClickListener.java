/*
 * Closes the permission dialog when its OK button is clicked, and the dismissal then reports
 * through the BaseDialog listeners.
 */
package com.pelvavia.photoalarm.dialog;

import android.view.View;

class PermissionClickListener implements View.OnClickListener {
    final PermissionDialog dialog;
    PermissionClickListener(PermissionDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
