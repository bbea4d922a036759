/*
 * Caches the localized day and AM/PM labels in static arrays that loadStrings fills. The getters
 * return null until loadStrings has run, and they return the shared arrays themselves.
 */
package com.pelvavia.photoalarm.core;

import android.content.Context;

import com.pelvavia.photoalarm.R;

/**
 * Holds the localized day and AM/PM labels
 */

public class AlarmStrings
{
    /**
     * Monday-first, matching the bit order of Alarm.DaysOfWeek, so getDayNames()[i] names bit i.
     */
    static int[] dayLabelIds =
            { R.string.Mon,
                    R.string.Tue,
                    R.string.Wed,
                    R.string.Thu,
                    R.string.Fri,
                    R.string.Sat,
                    R.string.Sun };

    /**
     * Index 0 is AM and index 1 is PM, the order in which DigitalClock's AmPmView reads them.
     */
    static int[] amPmLabelIds =
            { R.string.Am,
                    R.string.Pm };

    private static String[] dayNames = null;
    private static String[] amPmNames = null;

    public static void loadStrings(Context context)
    {
        dayNames = new String[7];

        for (int i = 0; i < 7; i++)
        {
            dayNames[i] = context.getString(dayLabelIds[i]);
        }

        amPmNames = new String[2];

        for (int i = 0; i < 2; i++)
        {
            amPmNames[i] = context.getString(amPmLabelIds[i]);
        }
    }

    public static String[] getAmPmNames()
    {
        return amPmNames;
    }

    public static String[] getDayNames()
    {
        return dayNames;
    }
}
