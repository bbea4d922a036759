/*
 * On a playback error, it stops and releases the player and clears the service's reference, so
 * later stop, pause and resume calls skip it. Returning true marks the error as handled.
 */
package com.pelvavia.photoalarm.service;

import android.media.MediaPlayer;

class MediaErrorListener implements MediaPlayer.OnErrorListener {

    final FAService service;

    MediaErrorListener(FAService service) {
        this.service = service;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.stop();
        mp.release();

        service.mediaPlayer = null;
        return true;
    }

}
