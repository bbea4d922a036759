package com.pelvavia.photoalarm.page;

import android.widget.CompoundButton;

import com.pelvavia.photoalarm.core.Alarm;

/**
 * Saves the on/off state of one alarm row through the page.
 */
class AlarmCheckListener implements CompoundButton.OnCheckedChangeListener {

    final FAAlarmListPage page;
    final Alarm alarm;

    AlarmCheckListener(FAAlarmListPage page, Alarm alarm) {
        this.page = page;
        this.alarm = alarm;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        page.setAlarmEnabled(isChecked, alarm);
    }

}
