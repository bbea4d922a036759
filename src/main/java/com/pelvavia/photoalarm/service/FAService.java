/*
 * Runs a ringing alarm as a foreground service and reacts to commands sent as start intents. The
 * static helpers build those intents: SOUND_STOP pauses or resumes, ALARM_DONE stops or snoozes,
 * and ALARM_KILL cancels the notification and any snooze. Any other action rings the alarm carried
 * in the intent. Ringing state, the media player, the target volume and the current alarm are
 * shared with FAServiceHandler, which applies the ten-minute timeout and the 30-second volume
 * steps. A wake lock is held from onCreate to onDestroy.
 */
package com.pelvavia.photoalarm.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

import com.pelvavia.common.comp.RingtonePicker;
import com.pelvavia.photoalarm.R;
import com.pelvavia.photoalarm.core.Alarm;
import com.pelvavia.photoalarm.core.Alarms;
import com.pelvavia.photoalarm.page.AbstractAlarmPage;

import java.io.IOException;

/**
 * Plays the alarm sound and vibration and handles pause, snooze and dismiss requests.
 */
public class FAService extends Service {

    /**
     * Stays true from startRinging until stopRinging. While it is false, pause and resume do
     * nothing, and stopRinging broadcasts and releases the player only once per ring.
     */
    private boolean alarmRinging = false;

    /**
     * Each cycle is 500 ms off, then 500 ms on.
     */
    private static final long[] vibratePattern = new long[]{500, 500};
    private Vibrator vibrator;

    /**
     * Package-visible so that MediaErrorListener can clear it after releasing a failed player. It
     * is null whenever no player is live.
     */
    MediaPlayer mediaPlayer;

    /**
     * The starting level for rising alarms: a tenth of the music stream's maximum, by integer
     * division. For example, a maximum of 15 gives 1.
     */
    private int ringVolume;
    /**
     * The level that raiseVolume stops at, taken from the alarm's volume setting.
     */
    private int targetVolume;
    private Alarm currentAlarm;

    /**
     * Read by reportKilled to work out how many minutes the alarm rang.
     */
    private long alarmStartTime;

    /**
     * startService creates the service if it is not running, so a pause request can also start it.
     */
    public static void stopSound(Context context) {
        Intent intent = new Intent(context, FAService.class);
        intent.setAction("com.pelvavia.photoalarm.SOUND_STOP");
        intent.putExtra("intent.extra.sound_stop", true);
        context.startService(intent);
    }

    /**
     * Sends the same action with false, so the service resumes ringing instead of pausing.
     */
    public static void resumeSound(Context context) {
        Intent intent = new Intent(context, FAService.class);
        intent.setAction("com.pelvavia.photoalarm.SOUND_STOP");
        intent.putExtra("intent.extra.sound_stop", false);
        context.startService(intent);
    }

    /**
     * Sends ALARM_DONE with alarm_stop true, which cancels the notification, snooze and timeout
     * and ends the service.
     */
    public static void stopAlarm(Context context, Alarm alarm) {
        Intent intent = new Intent(context, FAService.class);
        intent.setAction("com.pelvavia.photoalarm.ALARM_DONE");
        intent.putExtra("intent.extra.alarm", alarm);
        intent.putExtra("intent.extra.alarm_stop", true);
        context.startService(intent);
    }

    /**
     * Sends ALARM_DONE with alarm_stop false, so the service reschedules the alarm after its
     * snooze minutes.
     */
    public static void snoozeAlarm(Context context, Alarm alarm) {
        Intent intent = new Intent(context, FAService.class);
        intent.setAction("com.pelvavia.photoalarm.ALARM_DONE");
        intent.putExtra("intent.extra.alarm", alarm);
        intent.putExtra("intent.extra.alarm_stop", false);
        context.startService(intent);
    }

    /**
     * With volumeLouder the stream starts at ringVolume and is later stepped up to targetVolume.
     * Otherwise it is set straight to targetVolume.
     */
    private void setRingVolume(final boolean volumeLouder, int targetVolume) {
        this.targetVolume = targetVolume;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int startVolume = volumeLouder ? this.ringVolume : this.targetVolume;
        // A flags value of 0 changes the level without showing volume UI or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                startVolume, 0);
    }

    @Override
    public void onCreate() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Acquire wake lock
        WakeLockHelper.acquireWakeLock(this);

        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        this.ringVolume = audioManager.getStreamMaxVolume(
                AudioManager.STREAM_MUSIC) / 10;
    }

    @Override
    public void onDestroy() {
        // The player, vibration, timeout and volume-step messages are all cleared before the wake
        // lock is released.
        stopRinging();

        // Release the wake lock
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service. There is then no
        // alarm to ring, so the service ends.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();
        // Ringing stops and the notification is cleared even when no alarm is attached. Only
        // dismissing the snooze needs the alarm's id.
        if (action.equals("com.pelvavia.photoalarm.ALARM_KILL")) {
            // Kill alarm notification
            stopRinging();
            AbstractAlarmPage.cancelAlarmNotification(this);

            Alarm alarm = intent.getParcelableExtra("intent.extra.alarm");
            if (alarm == null) {
                stopSelf();
                return START_NOT_STICKY;
            }

            Alarms.dismissSnooze(this, alarm.id);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (action.equals("com.pelvavia.photoalarm.SOUND_STOP")) {
            // A missing extra counts as stop, so an intent without it pauses.
            boolean stop = intent.getBooleanExtra("intent.extra.sound_stop", true);
            if (stop) {
                pauseRinging();
            } else {
                resumeRinging();
            }
            return START_NOT_STICKY;
        }

        if (action.equals("com.pelvavia.photoalarm.ALARM_DONE")) {
            // Ringing stops first in both the stop and snooze paths, so the player and vibration
            // are released before the branch.
            stopRinging();

            Alarm alarm = intent.getParcelableExtra("intent.extra.alarm");
            if (alarm == null) {
                stopSelf();
                return START_NOT_STICKY;
            }

            // A missing extra counts as dismiss, not snooze.
            boolean stop = intent.getBooleanExtra("intent.extra.alarm_stop", true);
            if (stop) {
                AbstractAlarmPage.cancelAlarmNotification(this);

                Alarms.dismissSnooze(this, alarm.id);
                cancelTimeout();
                stopSelf();
                return START_NOT_STICKY;
            }

            this.currentAlarm = alarm;

            // Calculate and set the new snooze time, counted from now.
            long alarmTime = System.currentTimeMillis();
            // For example, a snooze of 5 gives 300000 ms.
            long snoozeMillis = currentAlarm.snooze * 60 * 1000;
            long newAlarmTime = alarmTime + snoozeMillis;

            Alarms.snoozeAlarm(this, alarm.id, newAlarmTime);
            // The snooze rings through a new alert, so the service ends and lets the wake lock go.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Any other action is treated as a new alarm to ring. Without an alarm extra there is
        // nothing to do.
        Alarm alarm = intent.getParcelableExtra("intent.extra.alarm");
        if (alarm == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        this.currentAlarm = alarm;

        Notification notification = buildNotification(this, alarm);
        // The service enters the foreground under notification id 1000 before any sound starts.
        startForeground(1000, notification);

        // Start the alarm, handling the actual alarm and timeout.
        startAlarm(alarm);

        // START_STICKY asks the system to restart the service if it is killed while ringing. The
        // restart arrives with the null intent handled above.
        return START_STICKY;
    }

    /**
     * Handles timeout messages (1000) and volume-step messages (1003) on the looper of the thread
     * that created the service.
     */
    Handler handler = new FAServiceHandler(this);

    private void startAlarm(Alarm alarm) {
        // Clearing an alarm that is already ringing makes a second alarm replace the first instead
        // of playing over it.
        stopRinging();

        startRinging(alarm);

        // 101 is the same flag that the notification's intent carries as EXTRA_FLAG.
        AbstractAlarmPage.startAlarmPage(this, 101, alarm);
    }

    /**
     * Points the player at a bundled raw resource through its descriptor, offset and length. The
     * descriptor is closed once setDataSource returns.
     */
    private void setFallbackSource(Resources resources, MediaPlayer mediaPlayer, int resId) throws IOException {
        AssetFileDescriptor afd = resources.openRawResourceFd(resId);
        if (afd != null) {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    /**
     * Loops the given sound on the alarm stream. If any step throws, it falls back to the bundled
     * ring, and a second failure is only printed.
     */
    private void playRingtone(Uri sound, boolean adjustVolume) {

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(new MediaErrorListener(this));
        try {
            mediaPlayer.setDataSource(this, sound);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (Exception ex) {
            ex.printStackTrace();

            // Fall back to the bundled ringtone
            try {
                // reset returns the player to its idle state so that a new data source can be set
                // after the failed attempt.
                mediaPlayer.reset();

                setFallbackSource(getResources(), mediaPlayer, R.raw.fallbackring);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();

                mediaPlayer.start();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }

        // For rising alarms, the first step up comes 30 seconds after playback starts.
        // FAServiceHandler then repeats it every 30 seconds until the target is reached.
        if (adjustVolume)
            handler.sendEmptyMessageDelayed(1003, 30000);
    }

    private void startRinging(Alarm alarm) {
        if (!alarm.silent) {
            Uri alarmNoise = alarm.ringtone;
            // With no chosen ringtone, the first default from RingtonePicker is used. If none is
            // found, nothing plays and the volume is left unchanged.
            if (alarmNoise == null) {
                String[] defaultRingtones = RingtonePicker
                        .queryDefaultRingtone(this);
                alarmNoise = defaultRingtones != null ? Uri
                        .parse(defaultRingtones[0]) : null;
            }

            if (alarmNoise != null) {
                // The volume is set before playback so that the first sound is already at the
                // starting level.
                setRingVolume(alarm.volumeLouder, alarm.volume);

                playRingtone(alarmNoise, alarm.volumeLouder);
            }
        }

        if (alarm.vibrate) {
            // Repeat index 0 loops the pattern until vibrator.cancel is called.
            vibrator.vibrate(vibratePattern, 0);
        } else vibrator.cancel();

        // The timeout is scheduled even for silent alarms that do not vibrate.
        scheduleTimeout(alarm);

        alarmRinging = true;
        alarmStartTime = System.currentTimeMillis();
    }

    /**
     * Raises the alarm stream by one step when it is below targetVolume. The return value tells
     * the handler whether to schedule another step. For example, starting at 1 with a target of 5,
     * it raises four times and then returns false.
     */
    final boolean raiseVolume() {
        boolean raise = false;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        if (currVolume < this.targetVolume) {
            raise = true;
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currVolume + 1, 0);
        }
        return raise;
    }

    /**
     * Schedule timeout
     */
    private void scheduleTimeout(Alarm alarm) {
        // Message 1000 carries the alarm and fires after 600000 ms, which is ten minutes, unless
        // cancelTimeout removes it first.
        handler.sendMessageDelayed(handler.obtainMessage(1000, alarm),
                600000L);
    }

    /**
     * Pausing keeps the player prepared so that resumeRinging continues from the same point. It
     * drops a pending volume step but leaves the timeout running.
     */
    public void pauseRinging() {
        if (alarmRinging) {
            if (handler.hasMessages(1003))
                handler.removeMessages(1003);

            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }

            vibrator.cancel();
        }
    }

    /**
     * Broadcasts ALARM_DONE and releases the player only if something was ringing. The timeout is
     * cleared in every case.
     */
    public void stopRinging() {
        if (alarmRinging) {
            alarmRinging = false;
            sendBroadcast(new Intent("com.pelvavia.photoalarm.ALARM_DONE"));

            if (handler.hasMessages(1003))
                handler.removeMessages(1003);

            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            vibrator.cancel();
        }

        cancelTimeout();
    }

    /**
     * Restarts volume stepping for rising alarms, since pausing removed it. Vibration restarts
     * only if the alarm uses it.
     */
    public void resumeRinging() {
        if (alarmRinging) {
            if (currentAlarm.volumeLouder)
                handler.sendEmptyMessageDelayed(1003, 30000);

            if (mediaPlayer != null) {
                mediaPlayer.start();
            }

            if (currentAlarm.vibrate) {
                vibrator.vibrate(vibratePattern, 0);
            }
        }
    }

    private void cancelTimeout() {
        handler.removeMessages(1000);
    }

    /**
     * Builds the foreground notification that opens the alarm page.
     *
     * @param context   The context to start the new activity from
     */
    private Notification buildNotification(Context context, final Alarm alarm) {
        // The intent opens the alarm page with EXTRA_FLAG 101. FLAG_ONE_SHOT lets the pending
        // intent be sent only once.
        Intent intent = AbstractAlarmPage.createIntent(context, alarm);
        intent.putExtra("EXTRA_FLAG", 101);
        String title = alarm.getLabel(context);

        PendingIntent fullScreenPendIntent = PendingIntent.getActivity(context
                .getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // No bitmap is passed, so the notification has no picture. Its time is the alarm's time.
        return NotificationHelper.buildNotification(context, title, context
                .getString(R.string.alarm_notify_text), alarm.alarmTime,
                null, 1000, fullScreenPendIntent);
    }

    /**
     * Broadcasts photoalarm_killed with the alarm and the minutes it rang, rounded to the nearest
     * minute. For example, 580000 ms is 9.67 minutes, which gives 10.
     */
    final void reportKilled(Alarm alarm) {
        long diff = System.currentTimeMillis() - alarmStartTime;
        int timeoutMin = (int) Math.round(diff / (60.0 * 1000.0));

        Intent intent = new Intent("photoalarm_killed");
        intent.putExtra("intent.extra.alarm", alarm);
        intent.putExtra("alarm_killed_timeout", timeoutMin);
        sendBroadcast(intent);
    }

}
