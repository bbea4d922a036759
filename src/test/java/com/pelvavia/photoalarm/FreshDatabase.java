package com.pelvavia.photoalarm;

import com.pelvavia.photoalarm.db.AlarmDatabase;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * AlarmDatabase is a process-wide singleton that keeps its first helper, while Robolectric gives
 * every test a new application and empty files: tests call reset() first to open a new database.
 */
public final class FreshDatabase {

    public static void reset() throws Exception {
        Field instance = AlarmDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AlarmDatabase.getInstance().open(RuntimeEnvironment.getApplication());
    }
}
