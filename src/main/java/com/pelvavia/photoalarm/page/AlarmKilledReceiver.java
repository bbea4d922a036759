/*
 * Lets a broadcast end an alarm page; AbstractAlarmPage registers one instance for
 * "photoalarm_killed" in onCreate and unregisters it in onDestroy.
 */
package com.pelvavia.photoalarm.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the alarm page when FAService broadcasts "photoalarm_killed".
 */
class AlarmKilledReceiver extends BroadcastReceiver {

    final AbstractAlarmPage activity;

    AlarmKilledReceiver(AbstractAlarmPage activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read, so any delivery finishes the page.
        activity.finish();
    }

}
