/*
 * Robolectric tests drive the alarm editing activity through its views and check the results in
 * storage and in system shadows. Each test resets the database and opens the page with an
 * "alarm_id" extra, using -1 for a new alarm. It then sets the time picker, weekday buttons,
 * snooze combo, message, vibrate box or sound, and clicks save or delete. Results are read back
 * through Alarms, the AlarmManager shadow and the latest toast. The count assertions expect the
 * freshly reset database to hold two alarms already, so one insert gives 3 and one delete gives 2.
 */
package com.pelvavia.photoalarm.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvavia.photoalarm.FreshDatabase;
import com.pelvavia.photoalarm.R;
import com.pelvavia.photoalarm.comp.ComboView;
import com.pelvavia.photoalarm.comp.TimePickerView;
import com.pelvavia.photoalarm.core.Alarm;
import com.pelvavia.photoalarm.core.Alarms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetAlarmPageTest {

    /** Alarm sounds of the media provider: external rows 1 "Bell" and 2 "Tune". */
    public static class AudioProvider extends ContentProvider {
        /**
         * Answers only URIs whose path contains "external", looping over ids 1 and 2. A numeric
         * last segment narrows the result to that one id, so ".../media/2" yields one "Tune" row
         * and ".../media/3" yields no row at all. Any other URI gets an empty cursor with the
         * requested columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            String last = uri.getLastPathSegment();
            for (int id = 1; id <= 2 && uri.getPath().contains("external"); id++) {
                if (last.matches("\\d+") && !last.equals("" + id)) continue;
                Object[] row = new Object[projection.length];
                // Every column except "_id" gets the title, so a title, display-name or any other
                // text column reads "Bell" for id 1 and "Tune" for id 2.
                for (int i = 0; i < row.length; i++) row[i] = projection[i].equals("_id") ? id : id == 1 ? "Bell" : "Tune";
                c.addRow(row);
            }
            return c;
        }

        /**
         * The remaining provider methods do nothing; the tests reach only query.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Resetting before each test makes alarm ids and row counts start from the same state, which
     * the count() and id assertions depend on.
     */
    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are bound to the
     * alarm before the test touches them.
     */
    private FASetAlarmPage open(int alarmId) {
        Intent intent = new Intent(app, FASetAlarmPage.class).putExtra("alarm_id", alarmId);
        return Robolectric.buildActivity(FASetAlarmPage.class, intent).setup().get();
    }

    private static void setTime(FASetAlarmPage page, int hour, int minute) {
        TimePickerView picker = page.findViewById(R.id.tp_time);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    private static void click(Activity page, int id) {
        page.findViewById(id).performClick();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The item index is passed both as list position and as row id. The main looper is idled
     * afterwards so work the page posts from the click or the OK button runs before the next
     * assertion.
     */
    private static void clickDialog(int item, boolean ok) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, item, item);
        if (ok) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The try-with-resources closes the cursor after counting.
     */
    private static int count() {
        try (Cursor c = Alarms.getAllAlarms()) {
            return c.getCount();
        }
    }

    /** A new alarm's time, days, snooze, message and vibrate are saved, scheduled and toasted. */
    @Test
    public void addSavesSchedulesAndToasts() {
        FASetAlarmPage page = open(-1);
        setTime(page, 6, 45);
        // Weekday buttons 1 and 3 map to bits 1 and 4, which is the 1 | 4 mask asserted below.
        click(page, R.id.btn_week_1);
        click(page, R.id.btn_week_3);
        // Opens the snooze combo's popup. Child 3 of its first child is the fourth entry, which
        // the assertion below expects to store a snooze of 10.
        click(page, R.id.tv_combo_text);
        ((ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView()).getChildAt(0)).getChildAt(3).performClick();
        ((EditText) page.findViewById(R.id.et_message)).setText("Run");
        click(page, R.id.cb_vibrate_on);
        click(page, R.id.alarm_save);

        // The page keeps the id of the row it saved in alarmId, which is how the new row is found.
        Alarm saved = Alarms.getAlarm(page.alarmId);
        assertEquals(3, count());
        assertEquals(6 * 60 + 45, saved.hour * 60 + saved.minutes);
        assertEquals(1 | 4, saved.daysOfWeek.getBits());
        assertEquals(10, saved.snooze);
        assertEquals("Run", saved.message);
        assertTrue(saved.vibrate && saved.enabled);
        // The AlarmManager shadow's next alarm must fire exactly at the time Alarms computes for
        // 6:45 on the same days.
        assertEquals(Alarms.getAlarmTime(6, 45, saved.daysOfWeek).getTimeInMillis(),
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for "));
        assertTrue(page.isFinishing());
    }

    /** An alarm opened by id shows its values, saves over the same row and deletes after OK. */
    @Test
    public void editUpdatesAndDeletes() {
        // Alarms.addAlarm fills in alarm.id, which is then passed to the page as its "alarm_id".
        Alarm alarm = new Alarm();
        alarm.hour = 6;
        alarm.minutes = 45;
        alarm.daysOfWeek = new Alarm.DaysOfWeek(1 | 4);
        alarm.snooze = 10;
        Alarms.addAlarm(app, alarm);

        FASetAlarmPage page = open(alarm.id);
        TimePickerView picker = page.findViewById(R.id.tp_time);
        assertEquals(6 * 60 + 45, picker.getHour() * 60 + picker.getMinute());
        // Selected weekday buttons draw white text and unselected ones black, so mask 1 | 4 lights
        // buttons 1 and 3 but not 2.
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.btn_week_1)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) page.findViewById(R.id.btn_week_2)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.btn_week_3)).getCurrentTextColor());
        assertEquals("10 minutes", text(page, R.id.tv_combo_text));
        setTime(page, 7, 15);
        click(page, R.id.alarm_save);
        // The count stays 3, so saving an opened alarm updated its row instead of inserting a new
        // one.
        assertEquals(3, count());
        assertEquals(7 * 60 + 15, Alarms.getAlarm(alarm.id).hour * 60 + Alarms.getAlarm(alarm.id).minutes);

        page = open(alarm.id);
        click(page, R.id.alarm_delete);
        // The delete button only asks first; the row is removed after the dialog's positive button
        // is clicked and the looper is idled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Alarms.getAlarm(alarm.id));
        assertEquals(2, count());
        assertTrue(page.isFinishing());
    }

    /** Sound from the alarm sounds (item 0) or from an audio file (item 1, request 10001); a file with no row is "Unknown". */
    @Test
    public void soundFromAlarmSoundsOrAudioFile() {
        Robolectric.setupContentProvider(AudioProvider.class, "media");
        FASetAlarmPage page = open(-1);
        // A new alarm shows the first alarm sound, id 1, as its default title.
        assertEquals("Bell", text(page, R.id.tv_alert));
        click(page, R.id.rl_ring);
        // Item 0 of the sound dialog opens the list of alarm sounds, which holds the provider's
        // two rows; picking item 1 and pressing OK selects "Tune".
        clickDialog(0, false);
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        clickDialog(1, true);
        assertEquals("Tune", text(page, R.id.tv_alert));
        click(page, R.id.alarm_save);
        Alarm saved = Alarms.getAlarm(page.alarmId);
        assertEquals("Tune", saved.ringtoneTitle);
        // The stored ringtone is the external audio media URI with the picked row's id appended.
        assertEquals("content://media/external/audio/media/2", saved.ringtone.toString());

        page = open(saved.id);
        click(page, R.id.rl_ring);
        // Item 1 launches a get-content request for audio; the picked URI comes back through
        // receiveResult and the page looks up its title.
        clickDialog(1, false);
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("audio/*", request.getType());
        shadowOf(page).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/1")));
        assertEquals("Bell", text(page, R.id.tv_alert));
        click(page, R.id.rl_ring);
        clickDialog(1, false);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/3")));
        assertEquals("Unknown", text(page, R.id.tv_alert));
    }

    /** An alarm with no weekday is one-shot and stores its next trigger time. */
    @Test
    public void noWeekdayIsOneShot() {
        FASetAlarmPage page = open(-1);
        setTime(page, 6, 45);
        // No weekday is clicked, so the stored mask is 0.
        page.findViewById(R.id.alarm_save).performClick();
        Alarm saved = Alarms.getAlarm(page.alarmId);
        assertEquals(0, saved.daysOfWeek.getBits());
        assertEquals(Alarms.getAlarmTime(6, 45, saved.daysOfWeek).getTimeInMillis(), saved.alarmTime);
    }

    /** The time-left text by mask, and a stored snooze of no listed value. */
    @Test
    public void timeLeftTextAndUnknownSnooze() {
        // Worked cases: 30 s is under a minute. 86 430 000 ms is 24 h plus 30 s, so the text is "1
        // day" with zero hours and minutes left out. (125 * 60 + 30) s is 2 h 5 min 30 s, which
        // gives "2 hours and 5 minutes". Each extra 30 s stays below a whole minute, so it does
        // not change the text.
        long now = System.currentTimeMillis();
        assertEquals("Alarm set for less than 1 minute from now.", FASetAlarmPage.formatTimeLeft(app, now + 30000));
        assertEquals("Alarm set for 1 day from now.", FASetAlarmPage.formatTimeLeft(app, now + 86430000L));
        assertEquals("Alarm set for 2 hours and 5 minutes from now.",
                FASetAlarmPage.formatTimeLeft(app, now + (125 * 60 + 30) * 1000L));

        Alarm alarm = new Alarm();
        // A snooze of 7 is not one of the combo's entries, yet the test expects the combo to show
        // entry id 3 when the alarm is opened.
        alarm.snooze = 7;
        Alarms.addAlarm(app, alarm);
        assertEquals(3, ((ComboView) open(alarm.id).findViewById(R.id.cb_snooze_time)).getCurrentId());
    }
}
