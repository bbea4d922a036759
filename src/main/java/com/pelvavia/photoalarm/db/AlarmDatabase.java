/*
 * Keeps one process-wide SQLite helper for the alarms table and offers query, insert, update and
 * delete calls on it. open must run before any other call, because each method uses dbHelper,
 * which stays null until then; the application's onCreate makes that call. On first use the nested
 * helper creates the table with sample rows. On a version change it copies the old rows out, drops
 * and recreates the table, then writes the rows back.
 */
package com.pelvavia.photoalarm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.pelvavia.photoalarm.core.Alarm;
import com.pelvavia.photoalarm.core.AlarmRecord;

import java.util.ArrayList;

/**
 * Alarm 정보를 위한 DB Helper 클래스
 *
 */
public class AlarmDatabase {
    
	/**
	 * Created lazily by getInstance; every later call returns the same object.
	 */
	private static AlarmDatabase instance = null;

    private SQLiteOpenHelper dbHelper = null;
	
	private AlarmDatabase() {
	}
	
	public static AlarmDatabase getInstance() {
		if (instance == null) {
			instance = new AlarmDatabase();
		}
		return instance;
	}

	/**
	 * 데이터베이스를 연다.
	 */
	public boolean open(Context context) {
        // Only the first call builds the helper, so the context of any later call is not used; the
        // method returns true in every case.
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
        
		return true;
	}

	public Cursor queryAlarms(int queryType, String[] projectionIn, String where,
			String[] whereArgs, String orderBy) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Type 1 queries the alarms table with the caller's where and whereArgs; type 2 also matches
		// _id to whereArgs[0].
		switch (queryType) {
		case 1:
			qb.setTables("alarms");
			break;
		case 2:
			qb.setTables("alarms");
			qb.appendWhere("_id=?");
			break;
		}
		
		// The builder joins the appended _id term and the caller's where with AND, putting the _id
		// term first, so for type 2 the whereArgs after the first fill the caller's where.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projectionIn, where, whereArgs,
				null, null, orderBy);


		return c;

	}

	public Cursor queryAlarmById(int id, String[] projectionIn, String where,
			String[] whereArgs,  String orderBy) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("alarms");
        // The id is written into the SQL text, so whereArgs only fill placeholders in the caller's
        // where; for example id 4 with where "enabled=1" selects rows matching (_id=4) AND
        // (enabled=1).
        qb.appendWhere("_id=" + id);
        
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projectionIn, where, whereArgs, null, null, orderBy);

		return c;
	}

	public int updateAlarm(long id, ContentValues values,
			String where, String[] whereArgs) {
		
		
		// 리스트 데이터를 업데이트 한다.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Changes only the row with this _id and returns how many rows changed, which is 0 when no
		// row has it.
		int rc = db.update("alarms", values, "_id=" + id, null);

		return rc;
	}

	public long insertAlarm(ContentValues values) {
		// Insert into db
		
	    ContentValues filtered = new ContentValues(values);
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// With "message" as the null-column argument, an empty values set still inserts a row,
		// with message NULL, instead of failing.
		long rowid = db.insert("alarms", "message", filtered);

		// insert reports failure by returning -1 rather than throwing, so this turns that result
		// into an SQLException for the caller.
		if (rowid < 0) {
			throw new SQLException("Failed to insert row into");
		}

		return rowid;

	}

	public void deleteAlarm(long rowId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Removes the row whose _id matches; a missing id deletes nothing and raises no error.
		db.delete("alarms", "_id=" + rowId , null);
	}

	public Cursor queryEnabledAlarms() {
		// 활성화된 알람만 검색한다.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("alarms");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		
		// Rows come back in no set order, with the columns listed in
		// Alarm.AlarmColumns.projection.
		Cursor c = qb.query(db,
				Alarm.AlarmColumns.projection,
				"enabled=1", // enabled=1
				null,   // selectionArgs
				null, //groupBy
				null, //having
				null); //orderBy
		return c;
	}
	


	/**
	 * SQLiteOpenHelper calls onCreate or onUpgrade the first time a readable or writable database
	 * is requested, not when the helper is constructed.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "alarms.db";
		/**
		 * Raising this number makes the next open run onUpgrade, which rebuilds the table.
		 */
		private static final int DATABASE_VERSION = 7; // Version에 주의한다.
        
        /**
         * Kept so that restoreAlarms can read the saved volume from shared preferences.
         */
        private Context context = null;


		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
		}

		private void createTable(SQLiteDatabase db) {
			// Both onCreate and onUpgrade build the table here, so a column change must also be
			// matched in both sample INSERT statements and in restoreAlarms.
			db.execSQL("CREATE TABLE alarms ("
					+ "_id INTEGER PRIMARY KEY, "

					+ "hour             INTEGER , "
					+ "minutes          INTEGER , "

					+ "daysofweek       INTEGER , "
					+ "alarmtime        INTEGER , "
					+ "enabled          INTEGER , "

					+ "snooze           INTEGER , "
					+ "ringtone_uri     TEXT , "
					+ "ringtone_title   TEXT , "

					+ "vol_louder       INTEGER , "
					+ "volume           INTEGER , "
					+ "vibrate          INTEGER , "
					+ "message          TEXT , "

					+ "photo_path       TEXT "

					+ ");");
            
        }
        

        /**
         * Reads every row of the old table into AlarmRecord objects, parsed according to that old
         * version. Returns null when the old version is above 6, when the query gives no cursor,
         * or when the table has no rows.
         */
        private ArrayList<AlarmRecord> loadOldAlarms(SQLiteDatabase db, int dbv) {
            ArrayList<AlarmRecord> ret = null; 
            Cursor cur = null;
            
            if (dbv <= 6) {
                cur = db.rawQuery("select * from alarms", null);
                if (cur == null) {
                    return null;
                }
                if (cur.moveToFirst()) {
                    ret = new ArrayList<AlarmRecord>();
                    do {
                        AlarmRecord r = new AlarmRecord(cur, dbv);
                        ret.add(r);
                    } while (cur.moveToNext());
                }
                
                cur.close();
            }
            
            return ret;
        }        
        
        /**
         * Writes each saved record into the new table under its old _id. Some fields are not
         * copied as they were: snooze is set to 5, and volume comes from the shared preference
         * key_volume, or 10 when it is unset. A silent alarm stores the text "silent" as its
         * ringtone. The photo path is kept only when photoType is 0 and is an empty string
         * otherwise. A null or empty list inserts nothing.
         */
        private void restoreAlarms(SQLiteDatabase db, ArrayList<AlarmRecord> oldAlarms, int oldVersion, int newVersion) {
            
            if (oldAlarms != null && oldAlarms.size() > 0) {
                
                for (AlarmRecord r : oldAlarms) {
                    db.execSQL("INSERT INTO alarms (" 
                               + "_id , "
                               + "hour          , "
                               + "minutes       , "
                               + "daysofweek    , "
                               + "alarmtime     , "
                               + "enabled       , "
                               + "snooze        , "

                               + "ringtone_uri  , "
                               + "ringtone_title, "
                               + "vol_louder    , "
                               + "volume        , "
                               + "vibrate       , "
                               
                               + "message       , "
                               + "photo_path    ) VALUES ( "
                               + "?, ?, ?, ?, ?, "
                               + "?, ?, ?, ?, ?, "
                               + "?, ?, ?, ?);"
                               , new Object[] {
                                       r.id,
                                       r.hour,
                                       r.minutes,
                                       r.daysOfWeek.getBits(),
                                       r.alarmTime,
                                       r.enabled,
                                       5,
                                       r.silent ? "silent" : r.ringtoneUri.toString(),
                                       r.ringtoneTitle,
                                       r.volumeLouder,
                                       context.getSharedPreferences("fa_pref_v2", Context.MODE_PRIVATE).getInt("key_volume", 10),
                                       r.vibrate,
                                       r.message,
                                       r.photoType == 0 ? r.photoPath : ""
                               });
                
                }
            }
            
        }

		/**
		 * On first creation the table gets two sample rows, at 9:30 and 9:00. Both are disabled
		 * and have volume 10 and an empty ringtone, message and photo path; SQLite assigns their
		 * _id values.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db); // table create
            
            
			//샘플 데이터 입력
			
			db.execSQL("INSERT INTO alarms"
		               + " (   " 
					   + "hour          , " 
		               + "minutes       , "
					   + "daysofweek    , " 
		               + "alarmtime     , "
					   + "enabled       , " 
		               + "snooze        , "
					   + "ringtone_uri  , " 
		               + "ringtone_title, "
					   + "vol_louder    , " 
		               + "volume        , "
					   + "vibrate       , " 
		               + "message       , "
					   + "photo_path    "
						+ ") VALUES ("
						+ "  ?, ?, ?, ?, ?, "
						+ "?, ?, ?, ?, ?, "
						+ "?, ?, ?);"
					, new Object[] {	9, 30, 31, 0, 0, 
										0, "", "", 0, 10,
										0, "", ""	}	
					);
					  
	        
			db.execSQL("INSERT INTO alarms"
		               + " (   " 
					   + "hour          , " 
		               + "minutes       , "
					   + "daysofweek    , " 
		               + "alarmtime     , "
					   + "enabled       , " 
		               + "snooze        , "
					   + "ringtone_uri  , " 
		               + "ringtone_title, "
					   + "vol_louder    , " 
		               + "volume        , "
					   + "vibrate       , " 
		               + "message       , "
					   + "photo_path    "
						+ ") VALUES ("
						+ "  ?, ?, ?, ?, ?, "
						+ "?, ?, ?, ?, ?, "
						+ "?, ?, ?);"
					, new Object[] {	9, 0, 96, 0, 0, 
										0, "", "", 0, 10,
										0, "", ""	 }	
					);
		}

		/**
		 * Old rows must be read before the DROP, because dropping the table discards them.
		 * loadOldAlarms reads nothing above version 6, so an upgrade from version 7 or later
		 * leaves the new table empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            ArrayList<AlarmRecord> oldAlarms = loadOldAlarms(db, oldVersion);

            db.execSQL("DROP TABLE IF EXISTS alarms");

            createTable(db); // table create
            
            restoreAlarms(db, oldAlarms, oldVersion, newVersion);
            
		}
	}
}
