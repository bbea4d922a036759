/*
 * Routes the alarm page's button clicks back to the page that created it. Dismiss stops the alarm
 * and closes the page, snooze defers it and closes the page, and the sound button flips the
 * ringing sound between paused and resumed.
 */
package com.pelvavia.photoalarm.page;

import android.view.View;

import com.pelvavia.photoalarm.R;
import com.pelvavia.photoalarm.service.FAService;

/*-----------------
 *  页面元素事件处理
 */
class AlarmClickListener implements View.OnClickListener {
	final AbstractAlarmPage activity;
	
	AlarmClickListener(AbstractAlarmPage activity) {
		this.activity = activity;
	}
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_alarm_dismiss :
    		activity.stopAlarm();
    		activity.finish();
			break;
		case R.id.btn_alarm_snooze :	//稍后提醒
			activity.snooze();
			activity.finish();
			break;	
		case R.id.btn_sound:
			// The sound button's tag holds 1 while sound plays and 0 while it is paused. It must
			// be set to an Integer before the first click, or this cast fails.
			int state=(Integer)activity.soundButton.getTag();	//查看状态
			if (state==1){	//之前声音是打开的,点击后置为静音
				FAService.stopSound(activity.getApplicationContext());
				activity.soundButton.setBackgroundResource(R.drawable.sound_off);
				activity.soundButton.setTag(0);
			}else {	// 声音暂停,点击后打开声音
				FAService.resumeSound(activity.getApplicationContext());
				activity.soundButton.setBackgroundResource(R.drawable.sound_on);
				activity.soundButton.setTag(1);
			}
			break;
	        
		}
	}
}
