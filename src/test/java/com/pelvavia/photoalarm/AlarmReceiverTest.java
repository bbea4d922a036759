/*
 * Robolectric tests of AlarmReceiver on a reset database. Each case schedules an alarm through
 * AlarmsTest.addAlarmIn, hands the intent saved in the shadow AlarmManager's next PendingIntent to
 * a new receiver, then checks the started service, the enabled flag, the "snooze_id" preference
 * and what stays scheduled.
 */
package com.pelvavia.photoalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.pelvavia.photoalarm.core.Alarm;
import com.pelvavia.photoalarm.core.Alarms;
import com.pelvavia.photoalarm.core.AlarmsTest;
import com.pelvavia.photoalarm.service.FAService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private Application app;
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
    }

    private Intent receivePendingAlert() {
        // getNextScheduledAlarm removes the alarm from the shadow's list, unlike
        // peekNextScheduledAlarm; the result is null when no service was started.
        new AlarmReceiver().onReceive(app, shadowOf(alarmManager.getNextScheduledAlarm().operation).getSavedIntent());
        return shadowOf(app).getNextStartedService();
    }

    /** A due one-shot alert disables its alarm and starts FAService with it; ALARM_KILL goes to the service. */
    @Test
    public void alertStartsServiceAndDisablesOneShotAlarm() {
        // Days 0 makes a one-shot alarm; 0x7F below makes a repeating one.
        Alarm alarm = AlarmsTest.addAlarmIn(app, 2, 0, true);
        Intent started = receivePendingAlert();
        assertFalse(Alarms.getAlarm(alarm.id).enabled);
        assertEquals(FAService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.pelvavia.photoalarm.ALARM_ALERT", started.getAction());
        assertEquals(alarm.id, ((Alarm) started.getParcelableExtra("intent.extra.alarm")).id);

        // A kill intent needs no scheduled alarm and reaches the service with its action.
        new AlarmReceiver().onReceive(app, new Intent("com.pelvavia.photoalarm.ALARM_KILL"));
        assertEquals("com.pelvavia.photoalarm.ALARM_KILL", shadowOf(app).getNextStartedService().getAction());
    }

    /** A repeating alarm rings, stays enabled and gets its next alert; so does its snooze, which is not scheduled again. */
    @Test
    public void repeatingAlarmStaysEnabledWithNextAlert() {
        Alarm alarm = AlarmsTest.addAlarmIn(app, 2, 0x7F, true);
        // peek leaves the schedule for receivePendingAlert and records the next repeat for the
        // last assertion.
        long next = alarmManager.peekNextScheduledAlarm().triggerAtTime;
        assertNotNull(receivePendingAlert());
        assertTrue(Alarms.getAlarm(alarm.id).enabled);
        assertEquals(1, alarmManager.getScheduledAlarms().size());

        // A snooze one minute ahead takes over the pending alert; once it rings, snooze_id is back
        // to -1 and the schedule returns to the earlier trigger.
        Alarms.snoozeAlarm(app, alarm.id, System.currentTimeMillis() + 60000);
        assertNotNull(receivePendingAlert());
        assertEquals(-1, app.getSharedPreferences("photoalarm_alarm", 0).getInt("snooze_id", -1));
        assertEquals(next, alarmManager.peekNextScheduledAlarm().triggerAtTime);
    }

    /** Stale, missing and corrupt alarms ring nothing; missing schedules next, corrupt snoozes 30 s. */
    @Test
    public void staleMissingAndCorruptAlarmsStartNoService() {
        Alarm alarm = AlarmsTest.addAlarmIn(app, 2, 0x7F, true);
        long now = System.currentTimeMillis();
        // A snooze 31 minutes in the past is stale: nothing rings and only the repeat stays
        // scheduled.
        Alarms.snoozeAlarm(app, alarm.id, now - 31 * 60000);
        assertNull(receivePendingAlert());
        assertEquals(1, alarmManager.getScheduledAlarms().size());

        // Drops that schedule so the next count shows only what an alert without an alarm extra
        // adds.
        alarmManager.getNextScheduledAlarm();
        new AlarmReceiver().onReceive(app, new Intent(Alarms.ALARM_ALERT_ACTION));
        assertEquals(1, alarmManager.getScheduledAlarms().size());

        // Writes the id first, then filler ints and a time, and ends with a class name that does
        // not exist, so the alarm cannot be read back.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(alarm.id);
        for (int i = 0; i < 3; i++) parcel.writeInt(0);
        parcel.writeLong(now);
        for (int i = 0; i < 3; i++) parcel.writeInt(0);
        parcel.writeString("no.such.Parcelable");
        new AlarmReceiver().onReceive(app, new Intent(Alarms.ALARM_ALERT_ACTION)
                .putExtra(Alarms.ALARM_RECEIVER_EXTRA, parcel.marshall()));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(alarm.id, app.getSharedPreferences("photoalarm_alarm", 0).getInt("snooze_id", -1));
        long trigger = alarmManager.getNextScheduledAlarm().triggerAtTime;
        // The trigger lies 30 s after the call: at least now + 30000 and at most the current time
        // + 30000.
        assertTrue(trigger >= now + 30000 && trigger <= System.currentTimeMillis() + 30000);
    }
}
