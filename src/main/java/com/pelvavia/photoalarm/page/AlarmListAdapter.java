/*
 * Turns each cursor row into an alarm list item for FAAlarmListPage. bindView rebuilds an Alarm
 * from the current row, shows its time, repeat days and label, then attaches an AlarmCheckListener
 * holding that same Alarm, so later toggles reach page.setAlarmEnabled.
 */
package com.pelvavia.photoalarm.page;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelvavia.photoalarm.R;
import com.pelvavia.photoalarm.core.Alarm;
import com.pelvavia.photoalarm.core.DigitalClock;

import java.util.Calendar;

/**
 * One row per alarm: time, repeat days, label and the on/off check. The row id is the alarm's
 * _id.
 */
class AlarmListAdapter extends CursorAdapter {

    final FAAlarmListPage page;

    AlarmListAdapter(FAAlarmListPage page, Cursor cursor) {
        // With flags 0 the adapter neither requeries nor registers a content observer, so changed
        // alarms show only when a new cursor is given.
        super(page, cursor, 0);
        this.page = page;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent is passed for layout params, but attachToRoot is false because the list adds
        // the row itself.
        return LayoutInflater.from(context).inflate(R.layout.alarm_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final Alarm alarm = new Alarm(cursor);

        DigitalClock clock = (DigitalClock) view.findViewById(R.id.dc_time);
        clock.setLive(false);
        // Only hour and minute are replaced, so the date and seconds stay those of the moment of
        // binding.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minutes);
        clock.setTime(c);

        TextView daysView = (TextView) view.findViewById(R.id.tv_days);
        daysView.setText(alarm.daysOfWeek.toString(context, false));

        TextView labelView = (TextView) view.findViewById(R.id.tv_label);
        labelView.setText(alarm.getLabel(context));

        // The listener is removed first so that showing the stored state does not save it again.
        CheckBox onOff = (CheckBox) view.findViewById(R.id.cb_alarm_on);
        onOff.setOnCheckedChangeListener(null);
        onOff.setChecked(alarm.enabled);
        onOff.setOnCheckedChangeListener(new AlarmCheckListener(page, alarm));
    }

}
