package com.pelvavia.photoalarm.page;

import android.os.Handler;
import android.os.Message;

/**
 * Ends the sound preview of FASetAlarmPage when its delayed stop message arrives.
 */
class AlarmSetHandler extends Handler {

    final FASetAlarmPage page;

    AlarmSetHandler(FASetAlarmPage page) {
        super();
        this.page = page;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == page.stopMessageWhat)
            page.stopPlayback();
    }

}
