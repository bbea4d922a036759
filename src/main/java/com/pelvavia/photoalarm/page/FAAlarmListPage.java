package com.pelvavia.photoalarm.page;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvavia.photoalarm.R;
import com.pelvavia.photoalarm.core.Alarm;
import com.pelvavia.photoalarm.core.Alarms;
import com.pelvavia.photoalarm.core.ToastManager;
import com.pelvavia.photoalarm.db.AlarmDatabase;
import com.pelvavia.photoalarm.dialog.PermissionDialog;

import lib.common.core.base.BaseActivity;
import lib.common.core.util.PermissionUtil;

/**
 * Shows the alarms from Alarms.getAllAlarms() through an AlarmListAdapter. Tapping a row opens
 * FASetAlarmPage with that row's id.
 */
public class FAAlarmListPage extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView alarmList;
	
	private Cursor cursor;
	AlarmListAdapter adapter;
	
	
	private void openSetAlarmPage() {
		Intent intent = new Intent(this, FASetAlarmPage.class);
		startActivity(intent);
	}
	
	/**
	 * True only when PermissionUtil.hasPermissions reports both storage permissions, otherwise
	 * false. It never prompts for them.
	 */
	private boolean hasStoragePermissions() {
		if (PermissionUtil.hasPermissions(this,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
			return true;
		}
        return false;
    }

	/** 저장소 권한이 있고 설정값이 아직 저장되지 않았다면 설정 화면을 연다 */
	final void openSettingsIfNeeded() {
		if (requestStoragePermissions()) {
			// The "fa_pref_v2" file and "key_setted" key are also read in onCreate and
			// onRequestPermissionsResult. Renaming either means changing all three places.
			SharedPreferences pref = this.getSharedPreferences("fa_pref_v2", Context.MODE_PRIVATE);

			// 설정한 내용이 저장되었는지 여부를 판단하는 값을 키로부터 가져옵니다.
			boolean settedBefore = pref.getBoolean("key_setted", false); // 설정내용 저장이 되었는지 여부.
			if (!settedBefore) { // 기존에 설정값이 저장되지 않았을 경우, 혹인 해당 값이 없을 경우
				Intent intent = new Intent(this, FASettingsPage.class);
				startActivity(intent);
			}
		}
	}

    /**
     * True when both storage permissions are held; otherwise asks for the missing ones.
     */
    final boolean requestStoragePermissions() {

    	return PermissionUtil.checkPermissions(this,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
    }
    
	private void setupList() {
		// Set up the alarm list
		alarmList = (ListView) findViewById(R.id.alarms_list);
		// Built from the current cursor, so cursor must already be assigned before this runs.
		adapter = new AlarmListAdapter(this, cursor);
		alarmList.setAdapter(adapter);
		alarmList.setVerticalScrollBarEnabled(true);
		alarmList.setOnItemClickListener(this);
	}

	/**
	 * Precondition: onCreate has set cursor and adapter, otherwise close() throws
	 * NullPointerException.
	 */
	public void reloadCursor() {
		cursor.close();
		cursor = Alarms.getAllAlarms();
		
		adapter.swapCursor(cursor);
	}

	/**
	 * The enabled flag is saved in both directions, and the list then reloads its rows. The
	 * next-alarm toast appears only when enabling.
	 */
	public void setAlarmEnabled(boolean isChecked, Alarm alarm) {
		Alarms.setAlarmEnabled(this, alarm.id, isChecked);
		reloadCursor();
		if (isChecked) {
			FASetAlarmPage.toastNextAlarm(this, alarm.hour, alarm.minutes, alarm.daysOfWeek);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_alarm_list);

		AlarmDatabase.getInstance();
		
		Button addAlarm = (Button) findViewById(R.id.btn_add_alarm);
		Button btnsetting = (Button) findViewById(R.id.btn_setting);
		addAlarm.setOnClickListener(this);
		btnsetting.setOnClickListener(this);
		
		// Must precede setupList, which hands this cursor to the adapter.
		cursor = Alarms.getAllAlarms();
		setupList();

		// With permissions held, settings open once, until "key_setted" is true. Without them,
		// Korean-language devices see PermissionDialog first, and the settings check runs again
		// when it closes.
		if (hasStoragePermissions()) {
			SharedPreferences pref = this.getSharedPreferences("fa_pref_v2", Context.MODE_PRIVATE);
			boolean settedBefore = pref.getBoolean("key_setted", false); // 설정내용 저장이 되었는지 여부.
			if (!settedBefore) { // 기존에 설정값이 저장되지 않았을 경우, 혹인 해당 값이 없을 경우
				Intent intent = new Intent(this, FASettingsPage.class);
				startActivity(intent);
			}
		} else {
			// 한국어 환경에서는 권한 안내 다이얼로그를 먼저 보여준다.
	    	String language = java.util.Locale.getDefault().getLanguage();
	    	if ("ko".equals(language)) {
				Dialog dialog = new PermissionDialog(this);
				dialog.show();
				// openSettingsIfNeeded opens settings only if the permissions are held by the time
				// the dialog closes.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						openSettingsIfNeeded();
					}
				});
    		} else {
    			requestStoragePermissions();
    		}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ToastManager.cancelToast();
		cursor.close();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		Intent intent = new Intent(this, FASetAlarmPage.class);
		// The row id is narrowed to int, which drops its high 32 bits.
		intent.putExtra("alarm_id", (int) id);
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Result codes as handled here: 0 granted, 1 not allowed (dialog), 2 denied (toast, then
		// the page closes).
		int result = PermissionUtil.handleRequestResult(this, requestCode, permissions, grantResults);
		if (result == 0) { // 권한 있는 경우
			
			SharedPreferences pref = this.getSharedPreferences("fa_pref_v2", Context.MODE_PRIVATE);
			boolean settedBefore = pref.getBoolean("key_setted", false); // 설정내용 저장이 되었는지 여부.
			if (!settedBefore) { // 기존에 설정값이 저장되지 않았을 경우, 혹인 해당 값이 없을 경우
				Intent intent = new Intent(this, FASettingsPage.class);
				startActivity(intent);
			}
		} else if (result == 1) { // 권한이 허용되지 않은 경우 안내 다이얼로그를 보여준다.
			String message = getString(R.string.permission_not_allow);
			showMessageDialog(message, new PermissionNotAllowListener(this));
		} else if (result == 2) { // 거부를 선택한 경우
			
			Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();

			finish();
		}
	}
	
	/**
	 * The same listener serves both buttons, so it can tell OK from Cancel only by its which
	 * argument.
	 */
	private void showMessageDialog(String message, DialogInterface.OnClickListener listener){

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
		builder.setMessage(message);
		builder.setPositiveButton("OK", listener);
		builder.setNegativeButton("Cancel", listener);

		builder.create().show();
	}

    @Override
    protected void onResume() {
        super.onResume();
		// Re-queries on every resume, so changes made in FASetAlarmPage show on return. On first
		// start this replaces the cursor opened in onCreate.
		cursor.close();
        cursor = Alarms.getAllAlarms();
		// Creates and attaches a new adapter each time rather than swapping the cursor.
		setupList();
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// In this class only btn_add_alarm and btn_setting register this listener.
		switch (id) {
			case R.id.btn_add_alarm:
			case R.id.add_alarm:
				openSetAlarmPage();
				break;
			case R.id.btn_setting:
				Intent intent = new Intent(this, FASettingsPage.class);
				startActivity(intent);
				break;
			case R.id.btn_view_photo:
				AbstractAlarmPage.startAlarmPage(this, 102, null);
				break;
		}
	}
	
}
