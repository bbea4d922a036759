/*
 * Lets the user create or edit one alarm. onCreate loads the alarm named by the "alarm_id" extra,
 * or builds a new Alarm when the extra is -1, and copies its time, weekdays, snooze, volume,
 * ringtone, message and photo paths into the widgets. The widgets and the fields weekSelected,
 * soundUri and imagePaths hold the edited state until saveAlarm builds a fresh Alarm from them and
 * hands it to Alarms to insert or update. A ringtone preview plays through one MediaPlayer on the
 * alarm stream; stopPlayback puts that stream back to the volume read at startup, and onDestroy
 * releases the player. Picked photos are kept as one pipe-separated string.
 */
package com.pelvavia.photoalarm.page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.CheckBox;
import com.pelvavia.common.comp.RingtonePicker;
import com.pelvavia.photoalarm.R;
import com.pelvavia.photoalarm.comp.ComboView;
import com.pelvavia.photoalarm.comp.ImageAdapter;
import com.pelvavia.photoalarm.comp.TimePickerView;
import com.pelvavia.photoalarm.core.Alarm;
import com.pelvavia.photoalarm.core.AlarmStrings;
import com.pelvavia.photoalarm.core.Alarms;
import com.pelvavia.photoalarm.core.ToastManager;
import com.pelvavia.photoalarm.page.imagepicker.ImagePickerLauncher;

import java.util.ArrayList;
import java.util.Calendar;

import lib.common.core.base.BaseActivity;
import lib.util.common.tools.DebugLog;
import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.ui.SpacesItemDecoration;
import net.yazeed44.imagepicker.util.Picker;

public class FASetAlarmPage extends BaseActivity
        implements View.OnClickListener, Picker.PickListener {
    TextView alertText;
    private CheckBox vibrateBox;
    private CheckBox incrementVolumeBox;
    private EditText messageEdit;

    private RecyclerView imagesList;
    private ImageAdapter imageAdapter;

    private TimePickerView timePicker;
    private SeekBar volumeSeekBar;
    private ComboView snoozeCombo;

    /**
     * Index i in weekButtons, weekSelected and DaysOfWeek.set(i) must all refer to the same
     * weekday.
     */
    private Button weekButtons[] = new Button[7];
    /**
     * Selection state per weekday button. It starts all false in onCreate and is read by
     * getSelectedDays when saving.
     */
    boolean weekSelected[] = new boolean[7];

    private static int[] calendarDays = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    /**
     * Picked photo paths joined with "|", for example "a.jpg|b.jpg". This is the value stored in
     * alarm.photoPath.
     */
    private String imagePaths = "";

    /**
     * Ringtone chosen for the alarm. It is set only through setAlarmData, and saveAlarm stores it
     * as alarm.ringtone.
     */
    Uri soundUri;
    /**
     * Index into the snooze combo that is used when a new alarm is made or a stored snooze value
     * matches no entry.
     */
    private final int defaultSnoozeIndex = 3;

    final int ringDurationMs = 20000;
    final int stopMessageWhat = 100;

    Handler handler = new AlarmSetHandler(this);

    int alarmId;
    /**
     * Alarm-stream volume read in onCreate. stopPlayback writes it back to the stream, and a new
     * alarm starts with it.
     */
    private int savedVolume;

    AudioManager audioManager;
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_set_alarm);

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        vibrateBox = (CheckBox) findViewById(R.id.cb_vibrate_on);
        incrementVolumeBox = (CheckBox) findViewById(R.id.cb_use_incre_volume);

        alertText = (TextView) findViewById(R.id.tv_alert);
        messageEdit = (EditText) findViewById(R.id.et_message);
        timePicker = (TimePickerView) findViewById(R.id.tp_time);

        volumeSeekBar = (SeekBar) findViewById(R.id.sb_alarm_volumn);

        weekButtons[0] = (Button) findViewById(R.id.btn_week_1);
        weekButtons[1] = (Button) findViewById(R.id.btn_week_2);
        weekButtons[2] = (Button) findViewById(R.id.btn_week_3);
        weekButtons[3] = (Button) findViewById(R.id.btn_week_4);
        weekButtons[4] = (Button) findViewById(R.id.btn_week_5);
        weekButtons[5] = (Button) findViewById(R.id.btn_week_6);
        weekButtons[6] = (Button) findViewById(R.id.btn_week_7);

        String[] daysOfWeek = AlarmStrings.getDayNames();

        // Each button gets its index as its tag and shares one click listener. It also starts
        // unselected, with the plain drawable and black text. setWeekdays later marks the stored
        // days.
        for (int i = 0; i < 7; i++) {
            weekSelected[i] = false;
            weekButtons[i].setTag(Integer.valueOf(i));
            weekButtons[i].setText(daysOfWeek[i]);
            weekButtons[i].setBackgroundResource(R.drawable.btn_week);
            weekButtons[i].setOnClickListener(this.weekClickListener);
            weekButtons[i].setTextColor(Color.BLACK);
        }

        String[] items = getResources().getStringArray(R.array.snooze_duration_entries);
        snoozeCombo = (ComboView) findViewById(R.id.cb_snooze_time);

        // The combo id of each entry is its array index. saveAlarm uses that id to read
        // snooze_duration_values, so the two arrays must line up index for index.
        for (int i = 0; i < items.length; i++) {
            snoozeCombo.addItem(items[i], i);
        }

        mediaPlayer = new MediaPlayer();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Seek bar steps map one to one onto the alarm stream's volume steps, from 0 to the stream
        // maximum.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));

        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        findViewById(R.id.rl_ring).setOnClickListener(this);
        setupImageList();

        Alarm alarm = null;

        // -1 means no alarm was passed, so the page creates a new one. Any other id is looked up
        // for editing.
        alarmId = getIntent().getIntExtra("alarm_id", -1);

        int volume;

        if (alarmId != -1) {
            alarm = Alarms.getAlarm(alarmId);

            // Bad alarm, bail to avoid a NPE.
            if (alarm == null) {
                finish();
                return;
            }

            String ringtoneTitle = alarm.ringtoneTitle;
            // A stored alarm with no ringtone title falls back to the system default ringtone.
            // songInfo[0] is parsed as the URI and songInfo[1] is the title.
            if (ringtoneTitle == null || ringtoneTitle.length() == 0) {
                String[] songInfo = RingtonePicker.queryDefaultRingtone(this);
                if (songInfo != null) {
                    alarm.ringtone = Uri.parse(songInfo[0]);
                    alarm.ringtoneTitle = songInfo[1];
                }
            }

            titleView.setText(R.string.menu_edit_alarm);


            Button btnDelete = (Button) findViewById(R.id.alarm_delete);
            btnDelete.setOnClickListener(this);
            btnDelete.setVisibility(View.VISIBLE);

            // Set the snooze combo
            String[] snoozeValStrings = getResources().getStringArray(R.array.snooze_duration_values);
            boolean found = false;

            // Finds the index whose value equals the stored snooze. For example, if alarm.snooze
            // matches the third value, the combo shows the third entry.
            for (int i = 0; i < snoozeValStrings.length; i++) {
                if (alarm.snooze == Integer.parseInt(snoozeValStrings[i])) {
                    snoozeCombo.setCurrentId(i);
                    found = true;
                    break;
                }
            }

            if (!found)
                snoozeCombo.setCurrentId(defaultSnoozeIndex);

            volume = alarm.volume;

        } else {
            alarm = new Alarm();

            String[] songInfo = RingtonePicker.queryDefaultRingtone(this);
            if (songInfo != null) {
                alarm.ringtone = Uri.parse(songInfo[0]);
                alarm.ringtoneTitle = songInfo[1];
            }

            titleView.setText(R.string.add_alarm);

            Button btnDelete = (Button) findViewById(R.id.alarm_delete);
            btnDelete.setVisibility(View.GONE);

            // Set the snooze combo
            snoozeCombo.setCurrentId(defaultSnoozeIndex);

            // A new alarm starts at the alarm stream's current volume instead of a stored one.
            volume = savedVolume;
        }

        // The progress is set before setSeekBarListener attaches the listener, so this initial
        // value fires no listener callback.
        volumeSeekBar.setProgress(volume);

        applyAlarm(alarm);
        setSeekBarListener();

        Button btnSave = (Button) findViewById(R.id.alarm_save);
        btnSave.setOnClickListener(this);

        Button btnRevert = (Button) findViewById(R.id.alarm_revert);
        btnRevert.setEnabled(true);
        btnRevert.setOnClickListener(this);

        Button btnGallery = (Button) findViewById(R.id.btn_gallery);
        btnGallery.setOnClickListener(this);

        if (alarm.vibrate) vibrateBox.setChecked(true);

        if (alarm.volumeLouder) incrementVolumeBox.setChecked(true);

        messageEdit.setText(alarm.message);

        setWeekdays(alarm.daysOfWeek);
        setAlarmData(alarm.ringtone, alarm.ringtoneTitle);
        setTime(alarm.hour, alarm.minutes);

        imagePaths = alarm.photoPath;
        setImagePaths(imagePaths);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) timePicker.getLayoutParams();
        // Gives the time picker a height a little over its screen width. For example, a
        // 1080-pixel-wide display gives (int)(1080 × 3.3 / 3) = 1188. The params object is changed
        // in place, before the first layout pass.
        int pickerHeight = (int) (width * 3.3f / 3);
        layoutParams.height = pickerHeight;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing here means the MediaPlayer cannot be used after the activity is destroyed.
        releasePlayer();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void setImagePaths(String paths) {
        if (paths != null && paths.length() > 0) {
            // "|" is a regex metacharacter, so it is escaped for split. A null or empty string
            // leaves the adapter as it was.
            String[] filePaths = paths.split("\\|");
            imageAdapter.loadFiles(filePaths);
        }
    }

    private void setSeekBarListener() {
        volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekListener(this));
    }

    /**
     * Shows the time left until timeInMillis, formatted by formatTimeLeft, as a long toast. The
     * toast is passed to ToastManager before it is shown.
     */
    static void showTimeLeftToast(Context context, long timeInMillis) {
        Toast toast = Toast.makeText(context, formatTimeLeft(context, timeInMillis), Toast.LENGTH_LONG);
        ToastManager.setToast(toast);
        toast.show();
    }

    public static void toastNextAlarm(Context context, int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
        // Asks Alarms for the next firing time of the given hour, minute and weekdays, and shows
        // the time left until it.
        showTimeLeftToast(context, Alarms.getAlarmTime(hour, minute, daysOfWeek).getTimeInMillis());
    }

    private void applyAlarm(Alarm alarm) {
    }

    private void setWeekdays(Alarm.DaysOfWeek daysOfWeek) {
        // Only marks days that are set. It never clears a button, so it relies on onCreate having
        // reset every day to unselected first.
        boolean[] values = daysOfWeek.getBooleanArray();

        for (int i = 0; i < 7; i++) {
            if (values[i]) {
                weekSelected[i] = true;
                weekButtons[i].setBackgroundResource(R.drawable.btn_week_sel);
                weekButtons[i].setTextColor(Color.WHITE);
            }
        }
    }

    View.OnClickListener weekClickListener = new WeekdayClickListener(this);

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alarm_save:
                // saveAlarm returns the time from Alarms.addAlarm or updateAlarm. The toast then
                // shows how far away that is before the page closes.
                long time = saveAlarm();
                showTimeLeftToast(this, time);
                finish();
                break;

            case R.id.alarm_delete:
                showDeleteDialog();
                break;

            case R.id.alarm_revert:
                // Closes without saving. Nothing entered on the page reaches Alarms.
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.btn_gallery:
                openImagePicker();
                break;

            case R.id.rl_ring:
                // Any preview that is playing is stopped before the sound-source dialog opens.
                stopPlayback();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                DialogInterface.OnClickListener listener = new SoundPickDialogListener(this);

                String items[] = new String[2];
                items[0] = getString(R.string.alert);
                items[1] = getString(R.string.music_button_description);

                // -1 means no item is preselected. A tap on either choice goes to
                // SoundPickDialogListener.
                dialogBuilder.setSingleChoiceItems(items, -1, listener);
                dialogBuilder.setNegativeButton("Cancel", null);
                dialogBuilder.show();

                break;

            default:
                break;
        }
    }

    final void playAlarmSound() {
        try {
            // setDataSource is called only when nothing is playing. stopPlayback's reset must
            // return the player to its idle state before another preview can load a source. Any
            // failure while loading or starting shows a toast instead of throwing.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.setDataSource(this, this.soundUri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }

        } catch (Exception e) {
            Toast.makeText(this, "Your alarm sound was unavailable.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops and resets the player so playAlarmSound can set a new source later. It also restores
     * the alarm-stream volume saved in onCreate and drops any pending stopMessageWhat message on
     * the handler.
     */
    final void stopPlayback() {
        mediaPlayer.stop();
        mediaPlayer.reset();
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, this.savedVolume, 0);
        handler.removeMessages(stopMessageWhat);
    }

    /**
     * Splits the time from now until milliSeconds into days, hours and minutes, and leaves out any
     * zero part. For example, 93,900 seconds ahead gives minutes 1565, hours 26, then minutes 5,
     * days 1 and hours 2. Seconds left over are dropped, and a past time gives no positive part.
     */
    static String formatTimeLeft(Context c, long milliSeconds) {
        long now = System.currentTimeMillis();
        long seconds = (milliSeconds - now) / 1000L;
        long minutes = seconds / 60L;
        long hours = minutes / 60L;
        minutes %= 60L;
        long days = hours / 24L;
        hours %= 24L;

        String daysString = "";
        String hoursString = "";
        String minutesString = "";

        if (days == 0L) {
            daysString = "";
        } else if (days == 1L) {
            daysString = c.getString(R.string.day);
        } else {
            daysString = c.getString(R.string.days, Long.toString(days));
        }

        if (minutes == 0L) {
            minutesString = "";
        } else if (minutes == 1L) {
            minutesString = c.getString(R.string.minute);
        } else {
            minutesString = c.getString(R.string.minutes, Long.toString(minutes));
        }

        if (hours == 0L) {
            hoursString = "";
        } else if (hours == 1L) {
            hoursString = c.getString(R.string.hour);
        } else {
            hoursString = c.getString(R.string.hours, Long.toString(hours));
        }

        // Bit flags choose one of the eight alarm_set formats: 1 for days, 2 for hours and 4 for
        // minutes. In the example above, 1|2|4 gives 7. Under a minute left gives 0, so the array
        // needs all eight entries.
        int index = ((days > 0L) ? 1 : 0) | ((hours > 0L) ? 2 : 0) | ((minutes > 0L) ? 4 : 0);

        String[] formats = c.getResources().getStringArray(R.array.alarm_set);

        return String.format(formats[index], daysString, hoursString,
                minutesString);
    }

    private Alarm.DaysOfWeek getSelectedDays() {
        // Starts from an empty set and switches on each selected index. Index i must mean the same
        // weekday here as in setWeekdays.
        Alarm.DaysOfWeek result = new Alarm.DaysOfWeek(0);

        for (int i = 0; i < 7; i++) {
            if (this.weekSelected[i]) {
                result.set(i, true);
            }
        }

        return result;
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_alarm));
        builder.setMessage(getString(R.string.delete_alarm_confirm));

        // OK hands off to DeleteAlarmDialogListener; Cancel only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, new DeleteAlarmDialogListener(this));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private long saveAlarm() {
        // A new Alarm is built from the widgets, not from the loaded one, so any field not copied
        // here keeps the Alarm default. enabled is always true after a save.
        Alarm alarm = new Alarm();

        alarm.id = alarmId;
        alarm.hour = timePicker.getHour();
        alarm.minutes = timePicker.getMinute();
        alarm.daysOfWeek = getSelectedDays();
        alarm.enabled = true;

        int index = snoozeCombo.getCurrentId();
        // The combo index picks the matching entry of snooze_duration_values. For example, index 3
        // stores the fourth value.
        alarm.snooze = Integer.parseInt(getResources().getStringArray(R.array.snooze_duration_values)[index]);

        alarm.ringtone = soundUri;
        alarm.ringtoneTitle = alertText.getText().toString();

        DebugLog.debug("++ saveAlarm :: uri=" + alarm.ringtone + ", title=" + alarm.ringtoneTitle);

        alarm.volumeLouder = this.incrementVolumeBox.isChecked();
        alarm.volume = this.volumeSeekBar.getProgress();

        alarm.vibrate = this.vibrateBox.isChecked();
        alarm.message = messageEdit.getText().toString();
        alarm.photoPath = imagePaths;

        long time;

        // An id of -1 inserts a new alarm. alarm.id is then copied into alarmId, so later saves on
        // this page take the update branch once the id is no longer -1.
        if (alarm.id == -1) {
            time = Alarms.addAlarm(this, alarm);
            alarmId = alarm.id;
        } else {
            time = Alarms.updateAlarm(this, alarm);
        }

        return time;
    }

    private void setTime(int hour, int minute) {
        // An hour outside 0 to 24 or a minute outside 0 to 59 becomes 0 before it reaches the
        // picker.
        if (hour < 0 || hour > 24)
            hour = 0;
        if (minute < 0 || minute > 59)
            minute = 0;

        timePicker.setHour(hour);
        timePicker.setMinute(minute);
    }

    private void setAlarmData(Uri uri, String title) {
        DebugLog.debug(">> setAlarmData :: uri=" + uri + ", title=" + title);
        soundUri = uri;
        alertText.setText(title);
    }

    public String getSoundTitle(Context context, Uri uri) {
        Cursor c = null;

        try {
            String[] projection = {"title", "_display_name"};
            c = context.getContentResolver().query(uri, projection, null, null, null);

            // A null cursor returns the literal "Error", which the caller shows as the sound
            // title. The cursor is closed in the finally block on every path.
            if (c == null) return "Error";

            // No row gives null, which the caller shows as "Unknown".
            if (!c.moveToFirst()) return null;
            // Prefers "title" and falls back to "_display_name" when the title is null, empty or
            // not a column of the provider.
            String name = c.getColumnIndex("title") < 0 ? null : c.getString(c.getColumnIndex("title"));

            if ((name == null || name.length() == 0) && c.getColumnIndex("_display_name") >= 0)
                name = c.getString(c.getColumnIndex("_display_name"));

            return name;

        } finally {
            if (c != null) c.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result but RESULT_OK leaves the current sound unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 10001 is the request code handled here for a picked sound. The returned content
                // URI becomes the alarm sound, titled by getSoundTitle.
                case 10001: {
                    Uri uri = data.getData();
                    String strSoundTitle = getSoundTitle(this, uri);

                    DebugLog.debug("++ uriSound = " + uri);

                    if (strSoundTitle == null || strSoundTitle.length() == 0)
                        strSoundTitle = "Unknown";

                    setAlarmData(uri, strSoundTitle);
                    break;
                }
            }

        }
    }

    private void releasePlayer() {
        // Pending stop messages are dropped before release so none reaches the released player.
        handler.removeMessages(stopMessageWhat);
        mediaPlayer.release();
    }

    private void setupImageList() {
        imagesList = (RecyclerView) findViewById(R.id.images_list);

        imagesList.setHasFixedSize(true);

        // A four-column vertical grid of thumbnails, with 2 units of spacing added around each
        // item.
        LinearLayoutManager layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        imagesList.setLayoutManager(layoutManager);

        // Spacing between the items
        imagesList.addItemDecoration(new SpacesItemDecoration(2));

        // Adapter that shows the picked images
        imageAdapter = new ImageAdapter(this, imagesList, null);
        imagesList.setAdapter(imageAdapter);
    }

    private void openImagePicker() {

        //The picker builder
        ImagePickerLauncher.ImagePickerBuilder builder = new ImagePickerLauncher.ImagePickerBuilder(this, this, R.style.MIP_theme);
        // Allows up to 8 images and no camera capture. Results come back through
        // onPickedSuccessfully and onCancel on this activity.
        builder.setPickMode(Picker.PickMode.MULTIPLE_IMAGES)
                .setLimit(8).disableCaptureImageFromCamera();

        // Build the picker and launch it
        builder.build().launch();
    }

    //Image picker callbacks
    @Override
    public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
        // A null or empty pick keeps the previous selection.
        if (images == null || images.size() == 0) return;

        imagePaths = "";
        int size = images.size();

        // Joins the paths with "|" and no trailing separator. For example, a.jpg and b.jpg give
        // "a.jpg|b.jpg".
        for (int i = 0; i < size; i++) {
            imagePaths += images.get(i).path;

            if (i != size - 1) imagePaths += "|";
        }

        setImagePaths(imagePaths);
    }


    @Override
    public void onCancel() {

    }
}
