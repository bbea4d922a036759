/*
 * On a playback error, stops and releases the picker's preview player and clears its field so the
 * next preview builds a fresh one.
 */
package com.pelvavia.common.comp;

import android.media.MediaPlayer;

class PlayerErrorListener implements MediaPlayer.OnErrorListener {
	
	final RingtonePicker picker;
	
	PlayerErrorListener(RingtonePicker ringtonePicker) {
		picker = ringtonePicker;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mp.stop();
		mp.release();
		picker.player = null;
		return true;
	}
}
