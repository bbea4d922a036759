/*
 * Keeps the alarm table, the stored snooze and the system alarm in step. Add, update, delete,
 * enable and snooze calls first change the database through the AlarmDatabase singleton or the
 * snooze preferences. Each then ends with scheduleNext, which schedules the stored snooze if its
 * alarm still exists, else the earliest enabled alarm, else cancels the pending alert. The snooze
 * lives in the photoalarm_alarm preferences as snooze_id and snooze_time. Alerts use request code
 * 0 with FLAG_CANCEL_CURRENT, so each new schedule replaces the previous one.
 */
package com.pelvavia.photoalarm.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Parcel;
import android.text.format.DateFormat;

import com.pelvavia.photoalarm.AlarmReceiver;
import com.pelvavia.photoalarm.db.AlarmDatabase;

import java.util.Calendar;

public class Alarms {
    // This action triggers the AlarmReceiver.
    public static final String ALARM_ALERT_ACTION =
            "com.pelvavia.photoalarm.ALARM_ALERT";
    public static final String ALARM_RECEIVER_EXTRA =
            "intent.extra.alarm_raw";

    public static long addAlarm(Context context, Alarm alarm) {
        // alarmToValues also fills alarm.alarmTime for a one-shot alarm, so it must run before the
        // insert.
        ContentValues values = alarmToValues(alarm);
        // Update row-id in instance
        alarm.id = (int) AlarmDatabase.getInstance().insertAlarm(values);
        long timeInMillis = nextTriggerTime(alarm);
        if (alarm.enabled) {
            // If an enabled alarm fires before the stored snooze, that snooze is dropped, so
            // scheduleNext can pick the new alarm.
            clearSnoozeBefore(context, timeInMillis);
        }
        scheduleNext(context);

        return timeInMillis;
    }

    private static long nextTriggerTime(Alarm alarm) {
        return getAlarmTime(alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
    }

    public static Cursor getAllAlarms() {
        return AlarmDatabase.getInstance().queryAlarms(1, Alarm.AlarmColumns.projection,
                null, null, "hour, minutes ASC"
        );
    }

    public static Alarm getAlarm(int alarmId) {
        Cursor cursor = AlarmDatabase.getInstance().queryAlarmById(alarmId, Alarm.AlarmColumns.projection,
                null, null, null
        );
        // Stays null when the cursor is null or has no row for this id; any cursor that was opened
        // is closed.
        Alarm alarm = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                alarm = new Alarm(cursor);
            }
            cursor.close();
        }

        return alarm;
    }

    public static void deleteAlarm(Context context, int alarmId) {
        // -1 is the id of an unsaved Alarm, so there is no row to delete.
        if (alarmId == -1) return;

        // Drops this alarm's snooze before the row goes, so the preferences do not keep pointing
        // at a removed id.
        dismissSnooze(context, alarmId);

        AlarmDatabase.getInstance().deleteAlarm(alarmId);

        // Update the AlarmManager in case this alarm is active, or the
        // next alarm has changed
        scheduleNext(context);
    }

    /**
     * Removes the snooze if it belongs to the given alarm.
     */
    public static void dismissSnooze(Context context, int id) {
        final SharedPreferences prefs =
                context.getSharedPreferences("photoalarm_alarm",
                        Context.MODE_PRIVATE
                );

        int snoozeAlarmId = prefs.getInt(
                "snooze_id", -1);

        if (snoozeAlarmId == -1) {
            return;
        }

        // This is the snoozed alarm
        if (snoozeAlarmId == id) {
            clearSnooze(context, prefs);
        }
    }

    public static void snoozeAlarm(
            Context context, int alarmId, long alarmClockInMillis) {
        final SharedPreferences prefs =
                context.getSharedPreferences("photoalarm_alarm",
                        Context.MODE_PRIVATE
                );

        // An id of -1 clears any stored snooze instead of setting one.
        if (alarmId == -1) {
            clearSnooze(context, prefs);
        } else {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("snooze_id", alarmId);
            editor.putLong(
                    "snooze_time", alarmClockInMillis);
            // commit stores the snooze before scheduleNext reads it back through applySnooze.
            editor.commit();
        }

        // Schedule the snoozed alarm, if any, else the next alarm
        scheduleNext(context);
    }

    public static void setAlarmEnabled(Context context, int alarmId, boolean enabled) {
        setAlarmEnabledInDb(context, alarmId, enabled);

        // Schedule the next alarm, which may be the one changed
        // into enabled/disabled state.
        scheduleNext(context);
    }

    /**
     * Applies existing snooze alarm.
     *
     * @return true if a snooze was applied.
     */
    private static boolean applySnooze(Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences("photoalarm_alarm",
                        Context.MODE_PRIVATE
                );

        // Get the snooze alarm details.
        int snoozeAlarmId = prefs.getInt(
                "snooze_id", -1);

        if (snoozeAlarmId == -1) {
            return false;
        }

        long alarmTime = prefs.getLong("snooze_time", -1);
        // If the snoozed alarm's row is gone, false lets scheduleNext fall back to the next
        // regular alarm, and the snooze keys stay stored.
        Alarm alarm = getAlarm(snoozeAlarmId);

        if (alarm == null) {
            return false;
        }

        // Update next alarm time
        alarm.alarmTime = alarmTime;
        // The snooze time replaces alarmTime only on this copy, so the parceled alarm carries the
        // snooze time; the row is not updated.
        scheduleAlarm(context, alarm, alarmTime);

        return true;
    }

    /**
     * Disables alarms whose stored trigger time has passed.
     */
    public static void disableExpired(Context context) {
        Cursor cur = AlarmDatabase.getInstance().queryEnabledAlarms();

        final long currentTime = System.currentTimeMillis();
        if (cur.moveToFirst()) {
            do {
                Alarm alarm = new Alarm(cur);

                // A stored time of 0 is skipped, so only alarms with a fixed time that has passed
                // are disabled here.
                if (alarm.alarmTime != 0 && alarm.alarmTime < currentTime) {
                    setAlarmEnabledInDb(context, alarm, false);
                }
            } while (cur.moveToNext());
        }

        cur.close();
    }

    /**
     * Schedules the stored snooze, else the next alarm, or cancels the pending alert if there is
     * none.
     */
    public static void scheduleNext(Context context) {
        // A stored snooze takes precedence over every regular alarm, even an earlier one; addAlarm
        // and updateAlarm drop snoozes that come after an enabled alarm's trigger time.
        if (applySnooze(context)) return;
        Alarm alarm = getNextAlarm(context);

        if (alarm != null) {
            scheduleAlarm(context, alarm, alarm.alarmTime);
        } else {
            cancelAlarm(context);
        }
    }

    private static void setAlarmEnabledInDb(
            Context context, final int id, boolean enabled) {
        Alarm alarm = getAlarm(id);

        setAlarmEnabledInDb(context, alarm, enabled);
    }

    private static void setAlarmEnabledInDb(
            Context context, Alarm alarm, boolean enabled) {
        if (alarm == null) {
            return;
        }

        ContentValues values = new ContentValues(2);
        values.put("enabled", enabled ? 1 : 0);

        long timeInMillis;

        if (enabled) {
            // Enabling stores 0 for a repeating alarm, whose time getNextAlarm computes later, and
            // stores the next trigger time for a one-shot alarm so that it can expire. Disabling
            // keeps the stored time and drops this alarm's snooze.
            timeInMillis = (alarm.daysOfWeek.isRepeating() ? 0 : nextTriggerTime(alarm));
            values.put("alarmtime", timeInMillis);
        } else {
            dismissSnooze(context, alarm.id);
        }

        // Save alarm to DB
        AlarmDatabase.getInstance().updateAlarm(
                alarm.id, values, null, null
        );
    }

    private static void clearSnooze(Context context, SharedPreferences prefs) {
        // Clear out snooze details.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove("snooze_id");
        editor.remove("snooze_time");
        editor.commit();
    }


    // Clears the snooze if the given time comes before it
    private static void clearSnoozeBefore(Context context, long timeInMillis) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "photoalarm_alarm", Context.MODE_PRIVATE
        );
        // With no snooze, the default 0 makes the test false, so nothing is cleared; for example,
        // a snooze at 07:10 and an alarm at 07:05 clears the snooze.
        long snoozeTime = prefs.getLong("snooze_time", 0);

        if (timeInMillis < snoozeTime) {
            clearSnooze(context, prefs);
        }
    }

    public static long updateAlarm(Context context, Alarm alarm) {
        ContentValues values = alarmToValues(alarm);

        // Save alarm to DB
        AlarmDatabase.getInstance().updateAlarm(alarm.id, values, null, null);

        long timeInMillis = nextTriggerTime(alarm);

        if (alarm.enabled) {
            // alarm could have been dismissed before it was snoozed
            dismissSnooze(context, alarm.id);
            // A snooze of another alarm that would ring after this one is then dropped as well.
            clearSnoozeBefore(context, timeInMillis);
        }

        // Set alarm
        scheduleNext(context);
        return timeInMillis;
    }

    private static ContentValues alarmToValues(Alarm alarm) {
        ContentValues values = new ContentValues(8);
        // Side effect: the alarm passed in gets a fresh alarmTime when it has no repeat days,
        // while a repeating alarm writes whatever alarmTime it holds.
        if (!alarm.daysOfWeek.isRepeating()) {
            // a one-shot alarm keeps its trigger time, so that it can expire
            alarm.alarmTime = nextTriggerTime(alarm);
        }

        values.put("hour", alarm.hour);
        values.put("minutes", alarm.minutes);
        values.put("daysofweek", alarm.daysOfWeek.getBits());
        values.put("alarmtime", alarm.alarmTime);
        values.put("enabled", alarm.enabled ? 1 : 0);
        values.put("snooze", alarm.snooze);
        // A null ringtone is stored as the text silent, which Alarm's Cursor constructor turns
        // back into silent = true.
        values.put("ringtone_uri",
                (alarm.ringtone == null ?
                        "silent" :
                        alarm.ringtone.toString()
                )
        );

        values.put("ringtone_title", alarm.ringtoneTitle);
        values.put("vol_louder", alarm.volumeLouder ? 1 : 0);
        values.put("volume", alarm.volume);

        values.put("vibrate", alarm.vibrate);
        values.put("message", alarm.message);
        values.put("photo_path", alarm.photoPath);
        return values;
    }

    static boolean isTwentyFourHour(final Context context) {
        return DateFormat.is24HourFormat(context);
    }

    public static Calendar getAlarmTime(
            int alarmHour, int alarmMinute, Alarm.DaysOfWeek daysOfWeek) {
        // Start with now
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = calendar.get(Calendar.MINUTE);

        // if alarm is behind current time, advance one day
        if (alarmHour < nowHour ||
                alarmHour == nowHour && alarmMinute <= nowMinute) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
        calendar.set(Calendar.MINUTE, alarmMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The candidate day, not the real today, is passed in, so repeat days are counted from it.
        // For example, a Wednesday candidate with only Monday set adds 5 days, and no repeat days
        // (-1) adds nothing.
        int day = daysOfWeek.getNextAlarm(calendar);
        if (day > 0) calendar.add(Calendar.DAY_OF_WEEK, day);
        return calendar;
    }

    static void cancelAlarm(Context context) {
        AlarmManager am =
                (AlarmManager)
                        context.getSystemService(Context.ALARM_SERVICE);

        // This intent matches the one built in scheduleAlarm by component and action, with the
        // same request code 0; PendingIntent matching ignores extras, so this cancels the alert
        // scheduled there.
        Intent sender = new Intent(context, AlarmReceiver.class);
        sender.setAction(ALARM_ALERT_ACTION);

        // Create a pending intent that we can cancel later.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, sender,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );

        am.cancel(pendingIntent);
    }

    private static void scheduleAlarm(Context context, Alarm alarm, long time) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ALARM_ALERT_ACTION);

        // The alarm travels as raw bytes from writeToParcel, so reading it back means
        // unmarshalling the bytes into a Parcel and passing it to Alarm's Parcel constructor.
        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);  //required, or else the Parcel data cannot be read
        intent.putExtra(ALARM_RECEIVER_EXTRA, parcel.marshall());
        parcel.recycle();

        // FLAG_CANCEL_CURRENT with request code 0 replaces the previous alert intent, so only the
        // newest schedule stays set.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Uses setAlarmClock from Lollipop, setExact from KitKat and plain set on older releases,
        // all with wall-clock milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(time, null), operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, time, operation);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time, operation);
        }
    }

    public static String formatTime(final Context context, Calendar time) {
        // The pattern follows the device's 24-hour setting; a null time gives an empty string.
        String skeleton = isTwentyFourHour(context) ? "kk:mm" : "h:mm aa";

        return time == null ?
                "" : (String) DateFormat.format(skeleton, time);
    }

    public static Alarm getNextAlarm(Context context) {
        long now = System.currentTimeMillis();
        long minTime = Long.MAX_VALUE;

        Alarm earliestAlarm = null;

        Cursor c = queryAlarms();

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Alarm alarm = new Alarm(c);

                    // If the alarmTime is zero, calculate it
                    if (alarm.alarmTime == 0) {
                        // A stored 0 means no fixed time, as setAlarmEnabledInDb stores for
                        // repeating alarms, so the next trigger is computed here and is not
                        // written back.
                        alarm.alarmTime = nextTriggerTime(alarm);
                    }
                    // if the alarm was in the past, disable it and skip it
                    else if (alarm.alarmTime < now) {
                        setAlarmEnabledInDb(context, alarm, false);
                        // In a do-while, continue jumps to the moveToNext test, so iteration goes
                        // on; the disable is written to the database while the cursor is still
                        // open.
                        continue;
                    }

                    // If we have an alarm that's sooner, use that one
                    if (alarm.alarmTime < minTime) {
                        minTime = alarm.alarmTime;
                        earliestAlarm = alarm;
                    }

                } while (c.moveToNext());
            }

            c.close();
        }
        return earliestAlarm;
    }

    private static Cursor queryAlarms() {
        return AlarmDatabase.getInstance().queryEnabledAlarms();
    }

}
