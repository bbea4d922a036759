package com.pelvavia.photoalarm.page;

import android.content.DialogInterface;

import com.pelvavia.photoalarm.core.Alarms;

/**
 * OK of the delete confirm dialog: deletes the page's alarm and closes the page.
 */
class DeleteAlarmDialogListener implements DialogInterface.OnClickListener {

    final FASetAlarmPage page;

    DeleteAlarmDialogListener(FASetAlarmPage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Alarms.deleteAlarm(page, page.alarmId);
        page.finish();
    }

}
