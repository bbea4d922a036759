/*
 * One instance serves all weekday buttons of FASetAlarmPage: each click flips that day's flag in
 * page.weekSelected and restyles the button to match.
 */
package com.pelvavia.photoalarm.page;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.pelvavia.photoalarm.R;

/**
 * Toggles the weekday whose index is the button's Integer tag.
 */
class WeekdayClickListener implements View.OnClickListener {

    final FASetAlarmPage page;

    WeekdayClickListener(FASetAlarmPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        // The tag must be an Integer within the bounds of weekSelected; a missing tag fails on
        // unboxing.
        int index = (Integer) v.getTag();
        Button button = (Button) v;

        page.weekSelected[index] = !page.weekSelected[index];

        if (page.weekSelected[index]) {
            button.setBackgroundResource(R.drawable.btn_week_sel);
            button.setTextColor(Color.WHITE);
        } else {
            button.setBackgroundResource(R.drawable.btn_week);
            button.setTextColor(Color.BLACK);
        }
    }

}
