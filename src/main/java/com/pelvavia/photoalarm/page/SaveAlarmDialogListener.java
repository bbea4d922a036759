package com.pelvavia.photoalarm.page;

import android.content.DialogInterface;

import com.pelvavia.photoalarm.core.Alarms;

/**
 * OK of the delete confirm dialog: deletes the page's alarm and closes the page.
 */
class SaveAlarmDialogListener implements DialogInterface.OnClickListener {

    final FASetAlarmPage page;

    SaveAlarmDialogListener(FASetAlarmPage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Alarms.deleteAlarm(page, page.alarmId);
        page.finish();
    }

}
