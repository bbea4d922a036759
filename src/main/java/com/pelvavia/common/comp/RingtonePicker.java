/*
 * Builds a single-choice dialog that lists either audio files from the external media store or
 * alarm ringtones, with an optional first row that carries no uri. Tapping a row previews it
 * through one shared MediaPlayer. OK stops the preview and reports the checked row through the
 * callback. Cancel, the back key and the negative button release the player instead. The player
 * field is shared with PlayerErrorListener, which releases it and sets it to null on a playback
 * error.
 */
package com.pelvavia.common.comp;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class RingtonePicker implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener  {
		public interface SelectCallback {
			/**
			 * In the shown code this is only called with selected set to true; uri is null when
			 * the default row was chosen.
			 */
			void onSelected(boolean selected, String uri, String title);
		}
		
		private class RingtoneItem {
			public String uri;
			public String title;
		}
		
		/**
		 * Index i here is row i of the dialog, because loadItems builds the labels from this list
		 * in the same order.
		 */
		private List<RingtoneItem> items;
		
		private SelectCallback selectCallback = null;
		/**
		 * Package-private so PlayerErrorListener can clear it; null whenever no preview player is
		 * alive.
		 */
		MediaPlayer player;
		
		private Context context;
		private CharSequence[] labels = null;
		/**
		 * When non-null, loadItems puts a first row with this title and a null uri; passing null
		 * leaves that row out.
		 */
		private String defaultName = "";
		private boolean useMediaStore = false;
		private AlertDialog dialog;
		
		public RingtonePicker(Context context, String dlgTitle, String defName, boolean useMediaStore) {
			items = new ArrayList<RingtoneItem>();
			player = null;
			this.context = context;
			this.defaultName = defName;
			this.useMediaStore = useMediaStore;
			// The dialog is built in the constructor, so the content queries in loadItems run on
			// the calling thread.
			buildDialog(context, dlgTitle);
		}
		
		private void buildDialog(Context context, String dlgTitle) {
			labels = loadItems();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(dlgTitle);
			// Passing -1 means no row starts checked, so pressing OK without a tap reports
			// nothing.
			builder.setSingleChoiceItems(labels, -1, this);
			builder.setPositiveButton(android.R.string.ok, this);
			builder.setNegativeButton(android.R.string.cancel, this);
			builder.setOnCancelListener(this);
			dialog = builder.create();
		}
		
		public static void showPicker(Context context, String dlgTitle, String defName, boolean useMediaStore, SelectCallback callback) {
			RingtonePicker picker = new RingtonePicker(context, dlgTitle, defName, useMediaStore);
			picker.setSelectCallback(callback);
			picker.showDialog();
		}
		
		private void setSelectCallback(SelectCallback selectCallback) {
			this.selectCallback = selectCallback;
		}
		
		/**
		 * Reuses one player: any running preview is stopped and the player reset before the new
		 * source is set, so a null uri, the default row, just silences the preview. When the music
		 * stream volume is zero, the source is set but never prepared or started. Any exception
		 * releases the player and sets it to null, so the next call creates a new one.
		 */
		private void playPreview(String uriToPlay) {
	        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	        
			if (player == null) {
				player = new MediaPlayer();
				player.setOnErrorListener(new PlayerErrorListener(this));
			}
			
			try {
				if (player.isPlaying())
					player.stop();
				player.reset();
				
				if (uriToPlay == null)
					return;
				
				Uri uri = Uri.parse(uriToPlay);
				player.setDataSource(context, uri);
				// only play the preview when the music stream is audible
				if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.prepare();
					player.start();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				if (player != null) {
					player.reset();
					player.release();
					player = null;
				}
			}
		}
		
		/**
		 * Returns the first alarm tone as {uri, title}, or null when the cursor is null or empty.
		 * The row id is appended unless the uri already ends with it; for example, a base uri
		 * ending in /media with row 12 becomes /media/12.
		 */
		public static String[] queryDefaultRingtone(Context ctx) {
			final RingtoneManager manager = new RingtoneManager(ctx);
			manager.setType(RingtoneManager.TYPE_ALARM);
			Cursor cursor = manager.getCursor();
			if (cursor != null && cursor.moveToFirst()) {
				String ss[] = new String[2];
				Uri uri = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX));
				long rowId = cursor.getLong(RingtoneManager.ID_COLUMN_INDEX);
				if (uri.toString().endsWith(Long.toString(rowId)))
					ss[0] = uri.toString();
				else
					ss[0] = ContentUris.withAppendedId(uri, rowId).toString();
				ss[1] = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				return ss;
			}
			return null;
		}
		
		/**
		 * Rebuilds items and returns their titles in the same order. Rows with a null or empty uri
		 * or title are skipped, so labels and items never fall out of step.
		 */
		public CharSequence[] loadItems() {
			items.clear();
			if (defaultName != null) {
				RingtoneItem rt = new RingtoneItem();
				rt.uri = null;
				rt.title = defaultName;
				items.add(rt);
			}
			
			if (useMediaStore) {
				final String[] projection = new String[] {
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DISPLAY_NAME,
				};
				// Sorting by descending _id puts the most recently added files first.
				Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, "_id DESC");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							RingtoneItem rt = new RingtoneItem();
							// Column 0 is the DATA file path, later passed through Uri.parse in
							// playPreview; column 2, the display name, becomes the label.
							rt.uri = cursor.getString(0);
							rt.title = cursor.getString(2);
							if (rt.uri != null && rt.uri.length() > 0 && rt.title != null && rt.title.length() > 0)
								items.add(rt);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			} else {
				RingtoneManager manager = new RingtoneManager(context);
				manager.setType(RingtoneManager.TYPE_ALARM);
				Cursor cursor = manager.getCursor();
				if (cursor != null && cursor.moveToFirst()) {
					do {
						RingtoneItem rt = new RingtoneItem();
						Uri uri = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX));
						long rowId = cursor.getLong(RingtoneManager.ID_COLUMN_INDEX);
						if (!uri.toString().endsWith(Long.toString(rowId)))
							uri = ContentUris.withAppendedId(uri, rowId);
						rt.uri = uri.toString();
						rt.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
						if (rt.uri != null && rt.uri.length() > 0 && rt.title != null && rt.title.length() > 0)
							items.add(rt);
					} while (cursor.moveToNext());
				}
			}
			int size = items.size();
			CharSequence cs[] = new CharSequence[size];
			for (int i=0; i<size; i++)
				cs[i] = items.get(i).title;
			return cs;
		}
		
		public void showDialog() {
			dialog.show();
		}
		
		/**
		 * Also called directly with a null argument from onClick; the argument is not read.
		 */
		@Override
	    public void onCancel(DialogInterface dialog) {
	        if (player != null) {
	        	if (player.isPlaying())
	        		player.stop();
	        	player.release();
	        	player = null;
	        }
		}
		
		/**
		 * A non-negative which is a list row tap and starts a preview. BUTTON_POSITIVE stops the
		 * preview and reads the checked row from this picker's dialog. Any other negative value,
		 * the negative button, releases the player.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				onCancel(null);
				int selected = RingtonePicker.this.dialog.getListView().getCheckedItemPosition();
				if (selected < 0)
					return;
				if (this.selectCallback != null)
					selectCallback.onSelected(true, items.get(selected).uri, items.get(selected).title);
			} else if (which >= 0) {
				playPreview(items.get(which).uri);
			} else
				onCancel(null);
		}
	}
