/*
 * Tests how alarms are added, enabled, deleted, snoozed and expired against a fresh database in
 * each test, and reads what was handed to the shadow AlarmManager. pendingAlarmId decodes the
 * single scheduled alert back into an Alarm, so each check sees which alarm would ring and when.
 * Other tests cover the weekday arithmetic of the next trigger and an upgrade from a version-6
 * database file.
 */
package com.pelvavia.photoalarm.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.pelvavia.photoalarm.FreshDatabase;
import com.pelvavia.photoalarm.db.AlarmDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * Both fields are set again before every test, so no state carries over from one test to the
     * next.
     */
    private Application app;
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Only the hour and minute of now plus the offset are stored, so seconds are dropped and an
     * offset that passes midnight wraps the hour. Passing 0 for days gives a one-shot alarm and
     * 0x7F a repeating one, as the expiry test uses them.
     */
    public static Alarm addAlarmIn(Context app, int minutes, int days, boolean enabled) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        Alarm alarm = new Alarm();
        alarm.hour = c.get(Calendar.HOUR_OF_DAY);
        alarm.minutes = c.get(Calendar.MINUTE);
        alarm.daysOfWeek = new Alarm.DaysOfWeek(days);
        alarm.enabled = enabled;
        Alarms.addAlarm(app, alarm);
        return alarm;
    }

    /**
     * Returns -1 when nothing is scheduled and otherwise requires exactly one pending alert, so a
     * stale alert left behind by a replace would fail here.
     */
    private int pendingAlarmId() {
        if (alarmManager.getScheduledAlarms().isEmpty()) return -1;
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        Intent intent = shadowOf(alarmManager.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.pelvavia.photoalarm.ALARM_ALERT", intent.getAction());
        byte[] raw = intent.getByteArrayExtra("intent.extra.alarm_raw");
        Parcel parcel = Parcel.obtain();
        // The alarm travels as marshalled Parcel bytes; unmarshall leaves the read position at the
        // end, so it must be reset to 0 before CREATOR reads.
        parcel.unmarshall(raw, 0, raw.length);
        parcel.setDataPosition(0);
        return Alarm.CREATOR.createFromParcel(parcel).id;
    }

    /** One pending alert for the earliest enabled alarm, replaced on enable and delete; query type 2 finds a row by id. */
    @Test
    public void keepsOnePendingAlertForTheEarliestAlarm() {
        Alarm late = addAlarmIn(app, 120, 0, true);
        assertEquals(late.id, pendingAlarmId());
        // The earlier alarm is added disabled, so the pending alert must stay with the later one.
        Alarm early = addAlarmIn(app, 2, 0, false);
        assertEquals(late.id, pendingAlarmId());
        Alarms.setAlarmEnabled(app, early.id, true);
        assertEquals(early.id, pendingAlarmId());
        // The alert fires at the alarmTime stored in the row, not at a time worked out again at
        // schedule time.
        assertEquals(Alarms.getAlarm(early.id).alarmTime, alarmManager.peekNextScheduledAlarm().triggerAtTime);

        // The selection argument is the id as a string; the test expects exactly one row back for
        // it.
        try (Cursor c = AlarmDatabase.getInstance().queryAlarms(2, Alarm.AlarmColumns.projection, null,
                new String[] {"" + early.id}, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(early.id, new Alarm(c).id);
        }

        Alarms.deleteAlarm(app, early.id);
        assertEquals(late.id, pendingAlarmId());
        Alarms.deleteAlarm(app, late.id);
        // Once no enabled alarm remains, the pending alert is cancelled and nothing is scheduled.
        assertEquals(-1, pendingAlarmId());
    }

    /** The next trigger is on the next set weekday, a passed time moving on a day or wrapping the week. */
    @Test
    public void nextTriggerTimeWrapsOverTheWeek() {
        Alarm.DaysOfWeek wednesday = new Alarm.DaysOfWeek(1 << 2);
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JANUARY, 1);
        // 1 January 2024 is a Monday, so the next Wednesday is 2 days ahead; from Thursday 4
        // January it is 6 days ahead.
        assertEquals(2, wednesday.getNextAlarm(c));
        c.set(2024, Calendar.JANUARY, 4);
        assertEquals(6, wednesday.getNextAlarm(c));

        Calendar passed = Calendar.getInstance();
        // A time one minute in the past, with seconds and milliseconds zeroed so it can match the
        // whole Calendar that getAlarmTime returns.
        passed.add(Calendar.MINUTE, -1);
        passed.set(Calendar.SECOND, 0);
        passed.set(Calendar.MILLISECOND, 0);
        int hour = passed.get(Calendar.HOUR_OF_DAY), minute = passed.get(Calendar.MINUTE);
        // Calendar counts Sunday as 1, so (day + 5) % 7 maps Monday (2) to bit 0 and Sunday to bit
        // 6; the bit is today's weekday.
        Alarm.DaysOfWeek passedDay = new Alarm.DaysOfWeek(1 << (passed.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        passed.add(Calendar.DAY_OF_YEAR, 1);
        // With no days set, a time already passed today moves to tomorrow.
        assertEquals(passed, Alarms.getAlarmTime(hour, minute, new Alarm.DaysOfWeek(0)));
        passed.add(Calendar.DAY_OF_YEAR, 6);
        // With only today's weekday set, a passed time wraps a full week: 1 day plus 6 more, that
        // is 7 days from now.
        assertEquals(passed, Alarms.getAlarmTime(hour, minute, passedDay));
    }

    /** A snooze is stored and scheduled, stays pending when a later alarm is added, and is cleared only for its own alarm or by id -1, which schedules the next alarm. */
    @Test
    public void snoozeIsScheduledAndCleared() {
        // The alarm is set three hours ahead, so a five-minute snooze is clearly the earlier
        // trigger.
        Alarm alarm = addAlarmIn(app, 180, 0, true);
        long snoozeTime = System.currentTimeMillis() + 5 * 60000;
        Alarms.snoozeAlarm(app, alarm.id, snoozeTime);
        SharedPreferences prefs = app.getSharedPreferences("photoalarm_alarm", 0);
        assertEquals(alarm.id, prefs.getInt("snooze_id", -1));
        assertEquals(alarm.id, pendingAlarmId());
        assertEquals(snoozeTime, alarmManager.peekNextScheduledAlarm().triggerAtTime);

        // Id 1 is not the snoozed alarm's id, so the stored snooze time must stay.
        Alarms.dismissSnooze(app, 1);
        assertEquals(snoozeTime, prefs.getLong("snooze_time", 0));
        // Adding a later alarm reschedules, but the snooze is still the earliest trigger and stays
        // pending.
        addAlarmIn(app, 240, 0, true);
        assertEquals(snoozeTime, alarmManager.peekNextScheduledAlarm().triggerAtTime);
        Alarms.dismissSnooze(app, alarm.id);
        assertTrue(prefs.getAll().isEmpty());
        Alarms.snoozeAlarm(app, alarm.id, snoozeTime);
        // Id -1 clears the stored snooze whichever alarm it belongs to, and the alarm's own next
        // time is scheduled again.
        Alarms.snoozeAlarm(app, -1, 0);
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(alarm.id, pendingAlarmId());
        assertEquals(Alarms.getAlarm(alarm.id).alarmTime, alarmManager.peekNextScheduledAlarm().triggerAtTime);
    }

    /** An enabled one-shot alarm whose time has passed is disabled, a repeating one kept. */
    @Test
    public void expiredOneShotAlarmIsDisabled() {
        Alarm oneShot = addAlarmIn(app, 60, 0, true);
        Alarm repeating = addAlarmIn(app, 120, 0x7F, true);
        ContentValues past = new ContentValues();
        // The column is written straight through AlarmDatabase, not through Alarms, so no
        // rescheduling happens until scheduleNext runs.
        past.put("alarmtime", System.currentTimeMillis() - 60000);
        AlarmDatabase.getInstance().updateAlarm(oneShot.id, past, null, null);

        Alarms.scheduleNext(app);
        assertFalse(Alarms.getAlarm(oneShot.id).enabled);
        assertTrue(Alarms.getAlarm(repeating.id).enabled);
        assertEquals(repeating.id, pendingAlarmId());
    }

    /** A version-6 database keeps its rows on upgrade, a silent one too, with the new columns defaulted. */
    @Test
    public void upgradeFromVersion6KeepsAlarms() throws Exception {
        // An old-format file is written at the app's database path before reset(), so the open
        // inside reset() finds version 6 and runs the upgrade.
        File file = app.getDatabasePath("alarms.db");
        // A new Robolectric app may have no databases folder yet, so it is created first.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER, daysofweek INTEGER, "
                + "alarmtime INTEGER, enabled INTEGER, snooze INTEGER, vibrate INTEGER, alert TEXT, alert_title TEXT, "
                + "vol_louder INTEGER, volume INTEGER, message TEXT)");
        db.execSQL("INSERT INTO alarms VALUES (7, 6, 45, 31, 0, 1, 0, 1, 'content://media/internal/audio/media/12', "
                + "'Beep', 1, 3, 'Old')");
        // The alert value 'silent' is expected to become the silent flag after the upgrade.
        db.execSQL("INSERT INTO alarms VALUES (8, 7, 5, 96, 0, 0, 1, 0, 'silent', '', 0, 3, 'Quiet')");
        db.setVersion(6);
        db.close();
        FreshDatabase.reset();

        Alarm alarm = Alarms.getAlarm(7);
        assertEquals(6, alarm.hour);
        assertEquals(45, alarm.minutes);
        // 31 sets bits 0 to 4 and 96 sets bits 5 and 6; both masks must survive unchanged.
        assertEquals(31, alarm.daysOfWeek.getBits());
        assertTrue(alarm.enabled);
        assertEquals("Old", alarm.message);
        assertEquals("content://media/internal/audio/media/12", alarm.ringtone.toString());
        // The stored snooze of 0 and vibrate of 1 are not what the test expects back: it expects 5
        // and false, and an empty photo path.
        assertEquals(5, alarm.snooze);
        assertEquals("", alarm.photoPath);
        assertFalse(alarm.vibrate);
        Alarm silent = Alarms.getAlarm(8);
        assertTrue(silent.silent);
        assertEquals(7, silent.hour);
        assertEquals(5, silent.minutes);
        assertEquals(96, silent.daysOfWeek.getBits());
        assertFalse(silent.enabled);
        assertEquals("Quiet", silent.message);
    }
}
