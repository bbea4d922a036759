/*
 * Handles the service's delayed messages. Message 1000 is the ringing timeout: it reports the
 * alarm as killed and stops the service. Message 1003 is a volume step, repeated every 30 seconds
 * while raiseVolume still raises the volume.
 */
package com.pelvavia.photoalarm.service;

import android.os.Handler;
import android.os.Message;

import com.pelvavia.photoalarm.core.Alarm;

class FAServiceHandler extends Handler {

    final FAService service;

    FAServiceHandler(FAService service) {
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {

            case 1000:
                // The alarm has timed out, auto-silence.
                Alarm alarm = (Alarm) msg.obj;
                service.reportKilled(alarm);
                service.stopSelf();
                break;
            case 1003:
                if (service.raiseVolume()) {
                    service.handler.sendEmptyMessageDelayed(1003, 30000);
                }
                break;
        }
    }

}
