package com.pelvavia.photoalarm.page;

import android.media.AudioManager;
import android.widget.SeekBar;

/**
 * Previews the chosen sound at the volume the user drags the bar to.
 */
class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

    final FASetAlarmPage page;

    VolumeSeekListener(FASetAlarmPage page) {
        this.page = page;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves play; the bar's range is the alarm stream's, so progress is a volume.
        if (fromUser) {
            page.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
            page.playAlarmSound();
            // stopPlayback also restores the volume saved in onCreate; the preview stops
            // ringDurationMs after the last move.
            page.handler.removeMessages(page.stopMessageWhat);
            page.handler.sendEmptyMessageDelayed(page.stopMessageWhat, page.ringDurationMs);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
