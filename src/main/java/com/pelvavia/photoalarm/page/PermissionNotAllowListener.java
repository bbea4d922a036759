package com.pelvavia.photoalarm.page;

import android.content.DialogInterface;

/**
 * Both buttons of the "permission not allowed" dialog: OK asks for the storage permissions again,
 * Cancel closes the page.
 */
class PermissionNotAllowListener implements DialogInterface.OnClickListener {

    final FAAlarmListPage page;

    PermissionNotAllowListener(FAAlarmListPage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                page.requestStoragePermissions();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                page.finish();
                break;
        }
    }

}
