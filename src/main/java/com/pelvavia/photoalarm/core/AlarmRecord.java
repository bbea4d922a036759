/*
 * Reads one alarm row from an older table layout by column position rather than by name. Columns 0
 * to 8 are read for every version. The ringtone title, volume settings and message are read only
 * when the version is 6 or higher; below that these fields keep their declared defaults.
 */
package com.pelvavia.photoalarm.core;

import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.Calendar;

public final class AlarmRecord {

    // Public fields
    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public long alarmTime;
    public LegacyDaysOfWeek daysOfWeek;
    /**
     * Unlike Alarm.snooze, this is a flag: the stored integer is compared with 1.
     */
    public boolean snooze;
    public boolean silent;
    /**
     * Raw text of column 7, kept as read; the ringtone Uri below is parsed from column 8 instead.
     */
    public String ringtoneUriString;
    public Uri ringtoneUri;
    public String ringtoneTitle = "";

    public boolean volumeLouder = true;
    public int volume = 0;

    /**
     * Only wraps the stored day bits; getBits returns them unchanged.
     */
    public static final class LegacyDaysOfWeek {

        private int mDays;

        private static int[] calendarDays = {
                Calendar.MONDAY, Calendar.TUESDAY,
                Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
                Calendar.SATURDAY, Calendar.SUNDAY};

        public LegacyDaysOfWeek(int days) {
            mDays = days;
        }

        public int getBits() {
            return mDays;
        }
    }

    public String message = "";

    // No old column holds these, so upgraded rows keep the defaults.
    public boolean vibrate = false;
    public int photoType = 0;
    public String photoPath = "";

    public AlarmRecord(Cursor c, int version) {
        this.id = c.getInt(0);
        this.enabled = c.getInt(5) == 1;
        this.hour = c.getInt(1);
        this.minutes = c.getInt(2);
        this.daysOfWeek = new LegacyDaysOfWeek(c.getInt(3));
        this.alarmTime = c.getLong(4);
        this.snooze = c.getInt(6) == 1;
        this.ringtoneUriString = c.getString(7);

        String alertString = c.getString(8);
        // If the database alert is null or it failed to parse, use the
        // default alert.
        if ("silent".equals(alertString)) {
            // The silent marker leaves ringtoneUri null; a null or empty value falls back to the
            // system default alarm sound.
            this.silent = true;
        } else {
            if (alertString != null && alertString.length() != 0) {
                this.ringtoneUri = Uri.parse(alertString);
            }

            // Fall back to the default alarm alert Uri.
            if (this.ringtoneUri == null) {
                this.ringtoneUri = RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_ALARM);
            }
        }

        // columns present from version 6 on
        if (version >= 6) {
            this.ringtoneTitle = c.getString(9);
            this.volumeLouder = (c.getInt(10) == 1);
            this.volume = c.getInt(11);
            this.message = c.getString(12);
        }
    }
}
