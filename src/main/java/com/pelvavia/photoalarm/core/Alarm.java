/*
 * Holds one alarm's settings and converts it to and from a Parcel and a database Cursor row. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, and a read
 * failure marks the object corrupt instead of throwing. Repeat days live in the nested DaysOfWeek
 * bit-set, whose bits run Monday through Sunday; it also computes the days until the next repeat
 * and a readable day list.
 */
package com.pelvavia.photoalarm.core;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.pelvavia.photoalarm.R;

import lib.util.common.tools.DebugLog;

import java.util.Calendar;

public final class Alarm implements Parcelable {

    // Public fields
    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek;
    /**
     * Stored trigger time in epoch milliseconds; Alarms treats 0 as a time still to be computed.
     */
    public long alarmTime;
    public boolean vibrate;
    public String message;
    public boolean silent;
    public Uri ringtone;
    public int snooze;
    public String photoPath;
    /**
     * Set when the Parcel constructor hits an exception; fields read before the failure keep their
     * values.
     */
    public boolean corrupt = false;
    public String ringtoneTitle;
    public boolean volumeLouder;
    public int volume;

    public static final Parcelable.Creator<Alarm> CREATOR = new AlarmCreator();

    public static class AlarmColumns implements BaseColumns {
        /**
         * Column names used by the queries in Alarms; the Cursor constructor looks up columns by
         * name, so the order here matters only to code that reads by index.
         */
        public static final String[] projection = new String[]
                {
                        _ID, // 0
                        "hour", // 1
                        "minutes", // 2
                        "daysofweek", // 3
                        "alarmtime", // 4
                        "enabled", // 5
                        "snooze", // 6
                        "ringtone_uri", // 7
                        "ringtone_title", // 8
                        "vol_louder", // 9
                        "volume", // 10
                        "vibrate", // 11
                        "message", //12
                        "photo_path" // 13
                };
    }

    public Alarm() {
        // An id of -1 marks an alarm that is not yet saved; Alarms.addAlarm replaces it with the
        // new row id, and deleteAlarm ignores -1.
        this.id = -1;
        // Initialize the fields
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // A new alarm starts at the current hour and minute with no repeat days; ringtone stays
        // null, which Alarms.alarmToValues stores as silent.
        this.hour = c.get(Calendar.HOUR_OF_DAY);
        this.minutes = c.get(Calendar.MINUTE);
        this.vibrate = false;
        this.daysOfWeek = new DaysOfWeek(0);
    }

    // Used for reading alarm parcels
    public Alarm(Parcel p) {
        corrupt = false;
        this.id = p.readInt();

        try {
            // Must stay in step with writeToParcel: each value is read at the position where it
            // was written, so a new field must be added to both methods at the same place.
            this.hour = p.readInt();
            this.minutes = p.readInt();
            this.daysOfWeek = new DaysOfWeek(p.readInt());
            this.alarmTime = p.readLong();
            this.enabled = p.readInt() == 1;
            this.snooze = p.readInt();
            this.silent = (p.readInt() == 1);
            this.ringtone = p.readParcelable(null);
            this.ringtoneTitle = p.readString();
            this.volumeLouder = (p.readInt() == 1);
            this.volume = p.readInt();
            this.vibrate = p.readInt() == 1;
            this.message = p.readString();
            this.photoPath = p.readString();
        } catch (Exception e) {
            e.printStackTrace();
            corrupt = true;
        }
    }

    public Alarm(Cursor c) {
        this(c, 7);
    }

    public Alarm(Cursor c, int version) {
        corrupt = false;
        // Values are looked up by column name, so the cursor must include the columns named in
        // AlarmColumns.projection.
        this.id = c.getInt(c.getColumnIndex("_id"));
        this.hour = c.getInt(c.getColumnIndex("hour"));
        this.minutes = c.getInt(c.getColumnIndex("minutes"));
        this.daysOfWeek =
                new DaysOfWeek(c.getInt(c.getColumnIndex("daysofweek")));
        this.alarmTime = c.getLong(c.getColumnIndex("alarmtime"));
        this.enabled = c.getInt(c.getColumnIndex("enabled")) == 1;
        this.snooze = c.getInt(c.getColumnIndex("snooze"));

        String alertString = c.getString(c.getColumnIndex("ringtone_uri"));
        DebugLog.log("+++ alertString = " + alertString);

        // If the database alert is null or it failed to parse, use the
        // default alert.
        if ("silent".equals(alertString)) {
            // The text silent is the stored marker for no ringtone; it leaves ringtone null, so
            // writing the alarm back through Alarms.alarmToValues stores silent again.
            this.silent = true;
        } else {
            if (alertString != null && alertString.length() != 0) {
                this.ringtone = Uri.parse(alertString);
            }

            // Fall back to the default alarm alert Uri.
            if (this.ringtone == null) {
                this.ringtone = RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_ALARM);
            }
        }

        this.ringtoneTitle = c.getString(c.getColumnIndex("ringtone_title"));

        this.volumeLouder = (c.getInt(c.getColumnIndex("vol_louder")) == 1);
        this.volume = c.getInt(c.getColumnIndex("volume"));

        this.vibrate = c.getInt(c.getColumnIndex("vibrate")) == 1;
        this.message = c.getString(c.getColumnIndex("message"));
        this.photoPath = c.getString(c.getColumnIndex("photo_path"));
    }

    public String getLabel(Context context) {
        // Falls back to the default_label string when the message is null or empty.
        if (message == null || message.length() == 0)
            return context.getString(R.string.default_label);

        return this.message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(this.id);
        p.writeInt(this.hour);
        p.writeInt(this.minutes);
        p.writeInt(this.daysOfWeek.getBits());
        p.writeLong(this.alarmTime);
        p.writeInt(this.enabled ? 1 : 0);
        p.writeInt(this.snooze);
        p.writeInt(this.silent ? 1 : 0);
        p.writeParcelable(this.ringtone, flags);

        p.writeString(this.ringtoneTitle);
        p.writeInt(this.volumeLouder ? 1 : 0);
        p.writeInt(this.volume);

        p.writeInt(this.vibrate ? 1 : 0);
        p.writeString(this.message);
        p.writeString(this.photoPath);
    }

    // Day of week is stored as a bit-set starting with Monday.
    public static final class DaysOfWeek {

        // Bitmask of all repeating days
        private int mDays;

        private static int[] calendarDays = {
                Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY,
                Calendar.SUNDAY};

        public DaysOfWeek(int days) {
            mDays = days;
        }

        private boolean isSet(int day) {
            // Bit n is day n counted from Monday, so day 0 is Monday and day 6 is Sunday.
            return ((1 << day) & mDays) > 0;
        }

        public void set(int day, boolean set) {
            if (set) {
                mDays |= (1 << day);
            } else {
                mDays &= ~(1 << day);
            }
        }

        public int getBits() {
            return mDays;
        }

        public boolean[] getBooleanArray() {
            // Index i of the result mirrors bit i, so index 0 is Monday.
            boolean[] ret = new boolean[7];
            for (int i = 0; i < 7; i++) {
                ret[i] = isSet(i);
            }
            return ret;
        }

        public boolean isRepeating() {
            return mDays != 0;
        }

        /**
         * Returns number of days from today until next alarm.
         *
         * @param c must be set to today
         */
        public int getNextAlarm(Calendar c) {
            // With no repeat days there is no next day, and -1 tells Alarms.getAlarmTime not to
            // move the date.
            if (mDays == 0) {
                return -1;
            }

            // Maps Calendar.DAY_OF_WEEK (Sunday 1 through Saturday 7) to the Monday-based bit
            // index: Monday 2 gives 0 and Sunday 1 gives 6.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;

            int day = 0;
            int dayCount = 0;
            // Walks forward from today and wraps after Sunday until it reaches a set day. For
            // example, today Wednesday (index 2) with only Monday set checks 2, 3, 4, 5, 6, stops
            // at 0 after 5 steps and returns 5; it returns 0 when today itself is set.
            for (; dayCount < 7; dayCount++) {
                day = (today + dayCount) % 7;
                if (isSet(day)) {
                    break;
                }
            }
            return dayCount;
        }

        public String toString(Context context, boolean showNever) {
            StringBuilder ret = new StringBuilder();

            // no days
            int days = mDays;
            if (days == 0) {
                return showNever ?
                        context.getText(R.string.never).toString() : "";
            }

            // every day
            if (days == 0x7F) {
                // 0x7F has all seven day bits set.
                return context.getText(R.string.every_day).toString();
            }

            // count selected days
            int dayCount = 0, remaining = days;
            // Counts the set bits so the separator can be left out after the last day.
            while (remaining > 0) {
                if ((remaining & 1) == 1) dayCount++;
                remaining >>= 1;
            }

            // Requires AlarmStrings.loadStrings to have run; the names are in the same
            // Monday-first order as the bits.
            String[] dayList = AlarmStrings.getDayNames();

            // selected days
            for (int i = 0; i < 7; i++) {
                if ((days & (1 << i)) != 0) {
                    ret.append(dayList[i]);
                    dayCount -= 1;
                    // For Monday and Wednesday (bits 0 and 2) this gives the Monday name, the
                    // day_concat text, then the Wednesday name.
                    if (dayCount > 0) ret.append(
                            context.getText(R.string.day_concat));
                }
            }
            return ret.toString();
        }
    }

}
