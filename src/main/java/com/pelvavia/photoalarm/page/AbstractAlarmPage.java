package com.pelvavia.photoalarm.page;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvavia.photoalarm.R;
import com.pelvavia.photoalarm.core.Alarm;
import com.pelvavia.photoalarm.service.FAService;

import lib.common.core.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the three photo display pages. It loads the photo paths, holds the alarm and wires the
 * dismiss, snooze and sound buttons.
 */
public abstract class AbstractAlarmPage extends BaseActivity {
	/** EXTRA_FLAG of a page that only shows the photos; a ringing alarm comes with 101. **/
	private static final int FLAG_VIEW = 102;

	ArrayList<String> photoPaths;
	int screenWidth;
	Button soundButton;
	/** Null when the page only shows photos. **/
	Alarm alarm;

	private AlarmKilledReceiver killedReceiver;

	/**
	 * Sets the content view. Runs in onCreate before the buttons are looked up.
	 */
	protected abstract void initView();

	/**
	 * The display style index is the one stored as key_photodisplay: 1 flow gallery, 2 flow
	 * grid, anything else the slideshow.
	 */
	private static Class<?> getPageClass(int photoDisplay) {
		switch (photoDisplay) {
		case 1:
			return FlowGalleryActivity.class;
		case 2:
			return FlowGridActivity.class;
		default:
			return FAPhotoSlideNewViewPage.class;
		}
	}

	/**
	 * photoWhich 0 splits the '|'-joined paths; otherwise the jpg and png files of the folder are
	 * listed, sorted by name. A missing folder gives an empty list.
	 */
	private static ArrayList<String> loadPhotoPaths(int photoWhich, String pathsOrFolder) {
		ArrayList<String> paths = new ArrayList<String>();
		if (photoWhich == 0) {
			for (String path : pathsOrFolder.split("\\|")) {
				if (path.length() > 0) {
					paths.add(path);
				}
			}
		} else {
			File[] files = new File(pathsOrFolder).listFiles();
			if (files == null) {
				return paths;
			}
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName().toLowerCase();
				if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".png"))) {
					paths.add(file.getAbsolutePath());
				}
			}
		}
		return paths;
	}

	/**
	 * The page of the display style saved in settings, carrying the alarm. It is started from the
	 * service, hence FLAG_ACTIVITY_NEW_TASK.
	 */
	public static Intent createIntent(Context context, Alarm alarm) {
		SharedPreferences pref = context.getSharedPreferences("fa_pref_v2", Context.MODE_PRIVATE);
		Intent intent = new Intent(context, getPageClass(pref.getInt("key_photodisplay", 0)));
		intent.putExtra("intent.extra.alarm", alarm);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * flag 101 shows a ringing alarm, 102 only the photos (alarm is null then).
	 */
	public static void startAlarmPage(Context context, int flag, Alarm alarm) {
		Intent intent = createIntent(context, alarm);
		intent.putExtra("EXTRA_FLAG", flag);
		context.startActivity(intent);
	}

	/**
	 * Cancels the alarm notification, whose id is 1000.
	 */
	public static void cancelAlarmNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1000);
	}

	/**
	 * Previews a photo source that is not saved yet: '|'-joined images for photoWhich 0, a folder
	 * otherwise, shown in the display style photoDisplay without an alarm.
	 */
	static void startPhotoPage(Context context, int photoWhich, int photoDisplay, String pathsOrFolder) {
		Intent intent = new Intent(context, getPageClass(photoDisplay));
		intent.putExtra("EXTRA_FLAG", FLAG_VIEW);
		intent.putExtra("photo_which", photoWhich);
		intent.putExtra("photo_source", pathsOrFolder);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();

		Intent intent = getIntent();
		alarm = intent.getParcelableExtra("intent.extra.alarm");
		int flag = intent.getIntExtra("EXTRA_FLAG", FLAG_VIEW);

		// A preview brings its own source; otherwise the alarm's photos win over the saved source.
		if (intent.hasExtra("photo_source")) {
			photoPaths = loadPhotoPaths(intent.getIntExtra("photo_which", 0), intent.getStringExtra("photo_source"));
		} else if (alarm != null && alarm.photoPath != null && alarm.photoPath.length() > 0) {
			photoPaths = loadPhotoPaths(0, alarm.photoPath);
		} else {
			SharedPreferences pref = getSharedPreferences("fa_pref_v2", Context.MODE_PRIVATE);
			// The defaults are the ones FASettingsPage shows before anything is saved.
			int photoWhich = pref.getInt("key_photowhich", 1);
			String source = photoWhich == 0 ? pref.getString("key_photolist", "") : pref.getString("key_dir", "");
			photoPaths = loadPhotoPaths(photoWhich, source);
		}

		screenWidth = getResources().getDisplayMetrics().widthPixels;

		Button dismissButton = (Button) findViewById(R.id.btn_alarm_dismiss);
		Button snoozeButton = (Button) findViewById(R.id.btn_alarm_snooze);
		soundButton = (Button) findViewById(R.id.btn_sound);
		AlarmClickListener listener = new AlarmClickListener(this);
		dismissButton.setOnClickListener(listener);
		snoozeButton.setOnClickListener(listener);
		soundButton.setOnClickListener(listener);
		// AlarmClickListener reads the tag: 1 sound on, 0 muted.
		soundButton.setTag(1);
		soundButton.setBackgroundResource(R.drawable.sound_on);

		if (flag == FLAG_VIEW) {
			dismissButton.setVisibility(View.GONE);
			snoozeButton.setVisibility(View.GONE);
			soundButton.setVisibility(View.GONE);
		}

		killedReceiver = new AlarmKilledReceiver(this);
		registerReceiver(killedReceiver, new IntentFilter("photoalarm_killed"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(killedReceiver);
		super.onDestroy();
	}

	void stopAlarm() {
		if (alarm != null) {
			FAService.stopAlarm(this, alarm);
		}
	}

	void snooze() {
		if (alarm != null) {
			FAService.snoozeAlarm(this, alarm);
		}
	}

	/**
	 * Opens pageClass over this page with path in "EXTRA_PARAM_STR".
	 */
	void startPage(Class<?> pageClass, String path) {
		Intent intent = new Intent(this, pageClass);
		intent.putExtra("EXTRA_PARAM_STR", path);
		startActivity(intent);
	}

	/**
	 * Called just before a tapped photo opens over this page. The base page has nothing to
	 * prepare.
	 */
	void prepareOpenPage() {
	}

}
