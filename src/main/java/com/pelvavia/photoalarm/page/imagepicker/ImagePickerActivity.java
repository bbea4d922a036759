/*
 * Extends the library's picker screen with a label in the action bar that shows the selected count
 * as "n / 8 ". The label is created in onCreateOptionsMenu and kept in a field. Each updateFab
 * call first lets the library update its button, then rewrites the label from the size of
 * sCheckedImages.
 */
package com.pelvavia.photoalarm.page.imagepicker;

import android.graphics.Typeface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import lib.util.common.tools.DebugLog;

import net.yazeed44.imagepicker.ui.PickerActivity;

public class ImagePickerActivity extends PickerActivity
{

    private TextView countView;

    @Override
    public void initFab()
    {
        super.initFab();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        DebugLog.log(">> onCreateOptionsMenu");

        TextView countView = new TextView(this);
        countView.setText("0 / 8 ");
        countView.setTextColor(0xffffffff);
        countView.setPadding(5, 0, 5, 0);
        countView.setTypeface(null, Typeface.BOLD);
        countView.setTextSize(16.0f);

        // Item id 100 at order 1 always shows in the bar, and the count label is its view.
        menu.add(0, 100, 1, "match").setActionView(countView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        this.countView = countView;


        return true;
    }

    @Override
    public void updateFab()
    {
        super.updateFab();

        // Both checks skip the update until the menu has been built and the checked set exists.
        if (this.countView != null)
        {
            if (sCheckedImages != null)
            {
                this.countView.setText(String.format("%d / %d ", sCheckedImages.size(), 8));
            }
        }
    }
}
