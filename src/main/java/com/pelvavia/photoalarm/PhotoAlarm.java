package com.pelvavia.photoalarm;

import android.app.Application;
import android.os.Build;

import com.pelvavia.photoalarm.core.AlarmStrings;
import com.pelvavia.photoalarm.db.AlarmDatabase;
import com.pelvavia.photoalarm.service.NotificationHelper;

public class PhotoAlarm extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		// 전역에서 사용할 데이터베이스를 오픈한다.
		AlarmDatabase.getInstance().open(this);

		// Day names and AM/PM labels for DaysOfWeek.toString and DigitalClock.
		AlarmStrings.loadStrings(this);

        // 알림 체널을 하나 생성함.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26 (O).
            NotificationHelper.createChannel(this);
        }		
	}
}
