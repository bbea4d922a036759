/*
 * Stand-in for the maker's utility library (not served by any registry), written for PhotoAlarm:
 * the debug logger, with the methods the app calls, writing to android.util.Log.
 */
package lib.util.common.tools;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "PhotoAlarm";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void print(String msg) {
        Log.i(TAG, msg);
    }

    public static void trace(String msg) {
        Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void error(Exception e) {
        Log.e(TAG, e.getMessage(), e);
    }
}
