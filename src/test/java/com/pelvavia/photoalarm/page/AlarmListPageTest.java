/*
 * Drives the alarm list page through Robolectric with a fresh database: the sample rows, the
 * enable switch and its scheduling, and the buttons that open other pages. Each start helper call
 * can grant storage permissions and writes the "key_setted" flag first, because both decide what
 * the page does on creation. Other tests cover the permission flow: an explanation dialog on
 * Korean devices, a grant that opens settings, a refusal that asks again or closes, and a
 * permanent refusal that closes with a toast. A separate test checks that the live clock in a row
 * redraws on each TIME_TICK broadcast.
 */
package com.pelvavia.photoalarm.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateFormat;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavia.photoalarm.FreshDatabase;
import com.pelvavia.photoalarm.R;
import com.pelvavia.photoalarm.core.Alarms;
import com.pelvavia.photoalarm.dialog.PermissionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmListPageTest {
    /**
     * refuse sets the rationale flag only on the first entry, the write permission.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * commit() writes the flag before the activity is built, since the page reads it while it is
     * being created. The idle runs work the page posts during creation.
     */
    private FAAlarmListPage start(boolean granted, boolean setted) {
        if (granted) shadowOf(app).grantPermissions(PERMS);
        app.getSharedPreferences("fa_pref_v2", 0).edit().putBoolean("key_setted", setted).commit();
        FAAlarmListPage page = Robolectric.buildActivity(FAAlarmListPage.class).setup().get();
        idle();
        return page;
    }

    /**
     * Builds a "time days checked" string from one row, for example "9:00 Sat, Sun false".
     */
    private static String row(View row) {
        return ((TextView) row.findViewById(R.id.timeDisplay)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_days)).getText()
                + " " + ((CheckBox) row.findViewById(R.id.cb_alarm_on)).isChecked();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next started
     * page in order.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Rows by time; the switch saves, (un)schedules and shows in rows bound anew; tap edits; add and settings. */
    @Test
    public void listShowsAlarmsAndSwitchesThem() {
        FAAlarmListPage page = start(true, true);
        ListView list = page.findViewById(R.id.alarms_list);
        assertEquals(2, list.getAdapter().getCount());
        // The first row is alarm id 2: rows follow the time of day, not the id.
        View first = list.getChildAt(0);
        assertEquals("9:00 Sat, Sun false", row(first));
        assertEquals("9:30 Mon, Tue, Wed, Thu, Fri false", row(list.getChildAt(1)));
        CheckBox check = first.findViewById(R.id.cb_alarm_on);

        AlarmManager am = app.getSystemService(AlarmManager.class);
        check.performClick();
        assertTrue(Alarms.getAlarm(2).enabled);
        // getView with no old view binds a fresh row, which shows that the adapter's data changed
        // and not just the clicked checkbox.
        assertEquals("9:00 Sat, Sun true", row(list.getAdapter().getView(0, null, list)));
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for "));
        check.performClick();
        assertFalse(Alarms.getAlarm(2).enabled);
        assertEquals("9:00 Sat, Sun false", row(list.getAdapter().getView(0, null, list)));
        // Both sample alarms start disabled, so turning this one off leaves nothing scheduled at
        // all.
        assertNull(shadowOf(am).getNextScheduledAlarm());

        list.performItemClick(first, 0, list.getAdapter().getItemId(0));
        // peek does not remove the intent, so next() below still reads this same one.
        assertEquals(2, shadowOf(page).peekNextStartedActivity().getIntExtra("alarm_id", -1));
        assertEquals(FASetAlarmPage.class.getName(), next(page));
        page.findViewById(R.id.btn_add_alarm).performClick();
        assertEquals(FASetAlarmPage.class.getName(), next(page));
        page.findViewById(R.id.btn_setting).performClick();
        assertEquals(FASettingsPage.class.getName(), next(page));
    }

    /** The list row clock: a live DigitalClock shows the current time again on each minute tick while attached. */
    @Test
    public void liveClockFollowsTimeTicks() {
        // A bare Activity hosts only the row layout, so the clock is tested apart from the list
        // page.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.alarm_list_item);
        TextView time = activity.findViewById(R.id.timeDisplay);
        // The text is cleared so that only the tick handling can fill it again.
        time.setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        // The expected format follows the device's 24-hour setting, the same way the clock chooses
        // it.
        String format = DateFormat.is24HourFormat(app) ? "kk:mm" : "h:mm";
        assertEquals(DateFormat.format(format, System.currentTimeMillis()).toString(), time.getText().toString());
        activity.setContentView(new View(activity));
        // Replacing the content view detaches the clock, and then no TIME_TICK receiver is left
        // registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)));
    }

    /** Settings open by themselves until saved; Korean devices see PermissionDialog first. */
    @Test
    public void settingsOpenUntilSavedAndKoreanDialog() {
        assertEquals(FASettingsPage.class.getName(), next(start(true, false)));
        // With the flag saved, no page starts by itself.
        assertNull(shadowOf(start(true, true)).getNextStartedActivity());

        // The permissions were granted in the two calls above, so they are denied again before the
        // Korean case.
        shadowOf(app).denyPermissions(PERMS);
        Locale before = Locale.getDefault();
        // The default Locale is shared by the whole JVM, so the finally block below restores it
        // for later tests.
        Locale.setDefault(Locale.KOREAN);
        try {
            FAAlarmListPage page = start(false, false);
            assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
            // The system request waits until the dialog's OK button is pressed.
            assertNull(shadowOf(page).getLastRequestedPermission());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            idle();
            assertNotNull(shadowOf(page).getLastRequestedPermission());
        } finally {
            Locale.setDefault(before);
        }
    }

    private void refuse(FAAlarmListPage page, boolean askAgain) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], askAgain);
        // The grant results use PackageManager's PERMISSION_DENIED value, -1, for both
        // permissions.
        page.onRequestPermissionsResult(1000, PERMS, new int[] {-1, -1});
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Granted opens settings; refused asks again or closes; refused for good toasts, closes. */
    @Test
    public void permissionResults() {
        FAAlarmListPage page = start(false, false);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // Results of 0 are PERMISSION_GRANTED for both, which opens the settings page.
        page.onRequestPermissionsResult(asked.requestCode, PERMS, new int[] {0, 0});
        assertEquals(FASettingsPage.class.getName(), next(page));

        refuse(page, true);
        assertEquals(page.getString(R.string.permission_not_allow),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button makes a new permission request, so the last request differs
        // from the first one.
        assertNotSame(asked, shadowOf(page).getLastRequestedPermission());
        assertFalse(page.isFinishing());
        refuse(page, true);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(page.isFinishing());

        page = start(false, false);
        // Without a rationale the refusal counts as final: a toast shows and the page closes with
        // no dialog.
        refuse(page, false);
        assertEquals(page.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }
}
