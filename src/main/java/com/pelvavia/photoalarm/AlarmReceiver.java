package com.pelvavia.photoalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;

import lib.util.common.tools.DebugLog;

import com.pelvavia.photoalarm.core.Alarm;
import com.pelvavia.photoalarm.core.Alarms;
import com.pelvavia.photoalarm.service.FAService;
import com.pelvavia.photoalarm.service.WakeLockHelper;

/**
 * Handles two actions. ALARM_KILL is forwarded to FAService, ALARM_ALERT is parsed and started in
 * FAService if it is recent, and any other action is ignored.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * If the alarm is older than STALE_WINDOW, ignore.
     */
    private final static int STALE_WINDOW = 30 * 60 * 1000;

    @Override public void onReceive(Context context, Intent intent) {
        if ("com.pelvavia.photoalarm.ALARM_KILL".equals(intent.getAction())) {
            // 알람취소일경우
            DebugLog.log(">> AlarmReceiver--ALARM_ALERT_KILL");
            
            Intent serviceIntent = new Intent(context, FAService.class);
            serviceIntent.setAction("com.pelvavia.photoalarm.ALARM_KILL");
            // From API 26 (O), services started from a receiver must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            
            return;
        }

        if (!"com.pelvavia.photoalarm.ALARM_ALERT".equals(intent.getAction())) {
            return;
        }

        Alarm alarm = null;
        // Grab the alarm from the intent.
        byte[] raw = intent.getByteArrayExtra("intent.extra.alarm_raw");
        // The alarm arrives as marshalled Parcel bytes, and the read position must be reset to 0
        // before createFromParcel.
        if (raw != null) {
            Parcel in = Parcel.obtain();
            in.unmarshall(raw, 0, raw.length);
            in.setDataPosition(0);
            alarm = Alarm.CREATOR.createFromParcel(in);
            in.recycle();

            DebugLog.log("++ alarm id=" + alarm.id + ", alarm error=" + alarm.corrupt);
            
            // A corrupt alarm does not ring. It is snoozed to now + 30000 ms (30 s).
            if (alarm.corrupt) {
                // 입력된 세간을 30초후 스누즈
                long now = System.currentTimeMillis();
                Alarms.snoozeAlarm(context, alarm.id, now + 30000);
                return;
            }
        }

        // 알람 데이터 이상일때
        if (alarm == null) {
            DebugLog.log("Failed to parse the alarm from the intent");
            // Make sure we set the next alert if needed.
            Alarms.scheduleNext(context);
            return;
        }

        // A snooze of this alarm has now rung, so it is not scheduled again.
        Alarms.dismissSnooze(context, alarm.id);
        // One shot alarm이면 false else 다음 알람시간을 설정한다.
        if (!alarm.daysOfWeek.isRepeating()) {
            Alarms.setAlarmEnabled(context, alarm.id, false);
        } else {
            Alarms.scheduleNext(context);
        }

        // 오래전 알람이면 취소한다.
        if (System.currentTimeMillis() > alarm.alarmTime + STALE_WINDOW) {
            DebugLog.log("Ignoring stale alarm");
            
        } else {
            // Hold a CPU wake lock.
            WakeLockHelper.acquireWakeLock(context);
            
            // Close dialogs and window shade
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            
            
            Intent serviceIntent = new Intent(context, FAService.class);
            // Pass the alarm events.
            serviceIntent.setAction("com.pelvavia.photoalarm.ALARM_ALERT");
            serviceIntent.putExtra("intent.extra.alarm", alarm);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
        
    }
}
