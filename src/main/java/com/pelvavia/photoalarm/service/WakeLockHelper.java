/*
 * Holds at most one static wake lock for the whole app. Acquiring does nothing while a lock is
 * held, and releasing clears the field, so repeated service creation does not stack locks.
 */
package com.pelvavia.photoalarm.service;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {
    private static PowerManager.WakeLock wakeLock = null;

    static void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public static void acquireWakeLock(Context context) {
        if (wakeLock != null)
            return;
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);

        wakeLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE), "PhotoAlarm");
        // The lock is acquired with no timeout, so it stays held until releaseWakeLock runs.
        wakeLock.acquire();
    }
}
