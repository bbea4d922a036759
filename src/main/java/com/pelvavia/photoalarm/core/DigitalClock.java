/*
 * Shows a time as text, with a separate AM/PM label that is visible only in 12-hour format. In
 * live mode it registers for the system minute tick while attached and shows the current time on
 * each tick; otherwise it shows the calendar passed to setTime. onFinishInflate finds the child
 * views, builds the label helper and picks the format, so it must run before any time is shown.
 */
package com.pelvavia.photoalarm.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvavia.photoalarm.R;

import lib.util.common.tools.DebugLog;

import java.util.Calendar;

public class DigitalClock extends LinearLayout {
    private TextView timeDisplay;
    private AmPmView amPm;
    private Calendar calendar;
    private String format;
    /**
     * Keeps the tick receiver from being registered or unregistered twice when attach or detach
     * repeats.
     */
    private boolean attached;
    private boolean live = true;

    /**
     * Registered while attached in live mode; each minute tick shows the current time again.
     */
    private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    public DigitalClock(Context context) {
        this(context, null);
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private void updateFormat() {
        format = Alarms.isTwentyFourHour(getContext()) ? "kk:mm" : "h:mm";
        // The label is shown only for the 12-hour pattern, which has no AM/PM field of its own.
        amPm.setLabelVisible(format == "h:mm");
    }

    private void updateTime() {
        // In live mode the current time is shown, otherwise the time passed to setTime
        if (live) {
            calendar.setTimeInMillis(System.currentTimeMillis());
        }
        CharSequence newTime = DateFormat.format(format, calendar);
        timeDisplay.setText(newTime);
        amPm.showLabel(calendar.get(Calendar.AM_PM) == Calendar.AM);
    }

    public void setTime(Calendar c) {
        // The caller's calendar is kept, not copied; in live mode updateTime overwrites its time
        // with now, so call setLive(false) first to show a fixed time.
        calendar = c;
        updateTime();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (attached) return;
        attached = true;
        if (live) {
            // Registration depends on live at attach time, and detach unregisters only if live is
            // still true, so setLive should be called before the view is attached.
            getContext().registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }

        updateTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!attached) return;
        attached = false;
        if (live) {
            getContext().unregisterReceiver(tickReceiver);
        }
    }

    @Override
    protected void onFinishInflate() {
        DebugLog.log(">> onFinishInflate");
        super.onFinishInflate();
        timeDisplay = (TextView) findViewById(R.id.timeDisplay);
        amPm = new AmPmView(this);
        calendar = Calendar.getInstance();
        updateFormat();
    }

    public void setLive(boolean isLive) {
        live = isLive;
    }

    /**
     * Small helper class to manage the "AM/PM" view
     */
    static class AmPmView {
        private String amLabel;
        private String pmLabel;
        private TextView amPmText;

        AmPmView(View parent) {
            amPmText = (TextView) parent.findViewById(R.id.am_pm);
            // Needs AlarmStrings.loadStrings to have run, since index 0 is read as AM and index 1
            // as PM.
            String[] amPmStrings = AlarmStrings.getAmPmNames();
            amLabel = amPmStrings[0];
            pmLabel = amPmStrings[1];
        }

        void showLabel(boolean am) {
            amPmText.setText(am ? amLabel : pmLabel);
        }

        void setLabelVisible(boolean on) {
            amPmText.setVisibility(on ? VISIBLE : GONE);
        }
    }
}
