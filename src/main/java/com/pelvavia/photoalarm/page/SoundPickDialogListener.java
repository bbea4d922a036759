package com.pelvavia.photoalarm.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelvavia.common.comp.RingtonePicker;
import com.pelvavia.photoalarm.R;

/**
 * Items of the sound source dialog: 0 lists the alarm sounds, 1 picks an audio file, whose result
 * arrives in the page's onActivityResult under request code 10001.
 */
class SoundPickDialogListener implements DialogInterface.OnClickListener, RingtonePicker.SelectCallback {

    final FASetAlarmPage page;

    SoundPickDialogListener(FASetAlarmPage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        switch (which) {
            case 0:
                // No default row, so every reported uri is a real alarm sound.
                RingtonePicker.showPicker(page, page.getString(R.string.alert), null, false, this);
                break;

            case 1:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                page.startActivityForResult(intent, 10001);
                break;

            default:
                break;
        }
    }

    @Override
    public void onSelected(boolean selected, String uri, String title) {
        page.soundUri = Uri.parse(uri);
        page.alertText.setText(title);
    }

}
