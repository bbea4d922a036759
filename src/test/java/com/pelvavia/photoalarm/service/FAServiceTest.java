/*
 * Robolectric tests for the ringing service FAService. setUp resets the database and builds an
 * alarm that vibrates, plays a content sound, shows "Wake up", snoozes 5 minutes at volume 5 and
 * fires now. ring() starts the service with the ALARM_ALERT action and the alarm as a parcelable
 * extra. The static FAService helpers only start the service with a command, so sendNextCommand
 * hands that started intent to the same service instance. Each helper call must therefore be
 * followed by sendNextCommand before its effect can be seen.
 */
package com.pelvavia.photoalarm.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.pelvavia.photoalarm.FreshDatabase;
import com.pelvavia.photoalarm.core.Alarm;
import com.pelvavia.photoalarm.core.Alarms;
import com.pelvavia.photoalarm.page.FAPhotoSlideNewViewPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FAServiceTest {

    private static final Uri SOUND = Uri.parse("content://media/internal/audio/media/3");

    private Application app;
    private Alarm alarm;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        alarm = new Alarm();
        alarm.vibrate = true;
        alarm.ringtone = SOUND;
        alarm.message = "Wake up";
        alarm.snooze = 5;
        alarm.volume = 5;
        alarm.alarmTime = System.currentTimeMillis();
    }

    private Intent alert() {
        return new Intent(app, FAService.class).setAction("com.pelvavia.photoalarm.ALARM_ALERT")
                .putExtra("intent.extra.alarm", alarm);
    }

    /**
     * Creates the service and delivers the alert as start id 1.
     */
    private FAService ring() {
        return Robolectric.buildService(FAService.class, alert()).create().startCommand(0, 1).get();
    }

    /**
     * Takes the intent most recently passed to startService by the static helpers and runs it on
     * the existing instance as start id 2.
     */
    private void sendNextCommand(FAService service) {
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    /** Ringing shows the notification, plays with rising volume, vibrates, opens the page, pauses and times out. */
    @Test
    public void ringsPausesAndTimesOut() {
        // Registering 60 s of media info for SOUND lets the shadow player prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, SOUND), new ShadowMediaPlayer.MediaInfo(60000, 0));
        alarm.volumeLouder = true;
        FAService service = ring();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Wake up", notification.extras.getString(Notification.EXTRA_TITLE));
        ShadowMediaPlayer player = shadowOf(service.mediaPlayer);
        assertEquals(SOUND, player.getSourceUri());
        assertEquals(State.STARTED, player.getState());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(FAPhotoSlideNewViewPage.class.getName(), page.getComponent().getClassName());
        // The photo page is started with EXTRA_FLAG 101.
        assertEquals(101, page.getIntExtra("EXTRA_FLAG", 0));

        AudioManager audio = app.getSystemService(AudioManager.class);
        int start = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        // volumeLouder raises the alarm stream by one step after 30 s of ringing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(start + 1, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // stopSound pauses the player and resumeSound starts it again.
        FAService.stopSound(app);
        sendNextCommand(service);
        assertEquals(State.PAUSED, player.getState());
        FAService.resumeSound(app);
        sendNextCommand(service);
        assertEquals(State.STARTED, player.getState());

        // After ten more minutes the service gives up. The alarm stream reads 5 again, a
        // "photoalarm_killed" broadcast carries the alarm, and the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Intent killed = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "photoalarm_killed".equals(i.getAction())).findFirst().get();
        assertEquals("Wake up", ((Alarm) killed.getParcelableExtra("intent.extra.alarm")).message);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Snooze stops the sound and schedules now + snooze minutes; dismiss ends the alarm. */
    @Test
    public void snoozeAndDismiss() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, SOUND), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Adding the alarm gives it the id later expected under "snooze_id".
        Alarms.addAlarm(app, alarm);
        FAService service = ring();
        ShadowMediaPlayer player = shadowOf(service.mediaPlayer);
        FAService.snoozeAlarm(app, alarm);
        // before is taken before the snooze command runs, so the trigger time minus 5 minutes must
        // fall between before and now.
        long before = System.currentTimeMillis();
        sendNextCommand(service);
        assertEquals(State.END, player.getState());
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        long snooze = shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime - 5 * 60000;
        assertTrue(snooze >= before && snooze <= System.currentTimeMillis());
        assertEquals(alarm.id, app.getSharedPreferences("photoalarm_alarm", 0).getInt("snooze_id", -1));

        // Ringing again shows notification 1000. stopAlarm releases the player, cancels that
        // notification, empties the "photoalarm_alarm" preferences and stops the service.
        service = ring();
        player = shadowOf(service.mediaPlayer);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(1000));
        FAService.stopAlarm(app, alarm);
        sendNextCommand(service);
        assertEquals(State.END, player.getState());
        assertNull(shadowOf(notifications).getNotification(1000));
        assertTrue(app.getSharedPreferences("photoalarm_alarm", 0).getAll().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** A ringtone that cannot play is replaced by the bundled raw sound. */
    @Test
    public void fallsBackToBundledSound() {
        // Every file-descriptor source is turned into "raw-fd", and no media info is given for
        // SOUND, so the shadow player cannot use it. Every other source gets 60 s of info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw-fd");
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(app, SOUND))
                ? null : new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer player = shadowOf(ring().mediaPlayer);
        // The player ends on the file-descriptor source, the bundled raw sound, and is playing.
        assertEquals(DataSource.toDataSource("raw-fd"), player.getDataSource());
        assertEquals(State.STARTED, player.getState());
    }
}
