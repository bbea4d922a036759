/*
 * Runs the real app start in Robolectric, with a fresh database and storage permissions granted,
 * and checks that the PhotoAlarm application starts first and creates its notification channel. It
 * then starts the manifest's launcher activity, checks that the alarm list shows the two rows a
 * new database holds, and saves a picture of the screen.
 */
package com.pelvavia.photoalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the launcher does: the PhotoAlarm application, then the manifest's launcher
 * activity, and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsTheSampleAlarms() throws Exception {
        // The database must be reset before the app touches it; otherwise the singleton keeps a
        // helper from an earlier test's files.
        FreshDatabase.reset();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(PhotoAlarm.class, app.getClass());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The application must already have created the "PhotoAlarm" channel by the time the test
        // gets it, before any activity exists.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("PhotoAlarm"));

        // Starting from the package's launch intent tests the manifest's launcher entry itself, so
        // renaming or moving it breaks this test.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Idling the looper for two seconds lets any delayed or posted work run, so the list is
        // filled before it is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ListView list = activity.findViewById(R.id.alarms_list);
        assertEquals(2, list.getAdapter().getCount());

        View decor = activity.getWindow().getDecorView();
        // The decor view has been laid out by setup(), so its width and height give the size of
        // the whole window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file is written relative to the working directory, so the "target" folder must
        // already exist there or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
