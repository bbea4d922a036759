/*
 * Robolectric tests of the gallery path from the add-alarm page into ImagePickerActivity and back.
 * openPicker writes n small PNGs into the cache folder and registers ImageProvider under "media"
 * to list them. It then opens FASetAlarmPage, clicks btn_gallery and builds the picker from the
 * intent the page started. Tests click grid cells, read the "picked / limit" text from options
 * menu item 100, and press done to send the picks back to the page. The page's images_list adapter
 * count and the saved alarm's photoPath are then checked; tearDown destroys the picker.
 */
package com.pelvavia.photoalarm.page.imagepicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvavia.photoalarm.FreshDatabase;
import com.pelvavia.photoalarm.R;
import com.pelvavia.photoalarm.core.Alarms;
import com.pelvavia.photoalarm.page.FASetAlarmPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {

    /** MediaStore's images: the png files of the cache folder. */
    public static class ImageProvider extends ContentProvider {
        /**
         * Each row holds a single value, the file's path, so the picker's query must ask for
         * exactly one column or MatrixCursor.addRow rejects the row. Only URIs whose path contains
         * "images" get rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            File[] files = getContext().getCacheDir().listFiles((dir, name) -> name.endsWith(".png"));
            // Sorting by name keeps p0, p1, ... in index order, which lines up grid positions with
            // the files array for these one-digit names.
            Arrays.sort(files);
            for (int i = 0; uri.getPath().contains("images") && i < files.length; i++) c.addRow(new Object[]{files[i].getPath()});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private FASetAlarmPage page;
    private ActivityController<ImagePickerActivity> picker;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
    }

    @After
    public void tearDown() {
        // picker stays null when a test fails before the picker is built, so it is only destroyed
        // if it exists.
        if (picker != null) picker.destroy();
    }

    private File[] openPicker(int images) throws Exception {
        File[] files = new File[images];
        for (int i = 0; i < images; i++) {
            files[i] = new File(app.getCacheDir(), "p" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Robolectric.setupContentProvider(ImageProvider.class, "media");
        page = Robolectric.buildActivity(FASetAlarmPage.class).setup().get();
        page.findViewById(R.id.btn_gallery).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), intent.getComponent().getClassName());
        picker = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return files;
    }

    /**
     * Only cells already bound by the RecyclerView have a holder; the looper idle in openPicker is
     * what lets the grid lay them out first.
     */
    private View cell(int position) {
        RecyclerView grid = picker.get().findViewById(R.id.picker_images);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private String countText() {
        return ((TextView) shadowOf(picker.get()).getOptionsMenu().findItem(100).getActionView()).getText().toString();
    }

    private int pagePhotos() {
        return ((RecyclerView) page.findViewById(R.id.images_list)).getAdapter().getItemCount();
    }

    /** Two picked images reach the add-alarm page and are saved as its photo_path. */
    @Test
    public void pickedImagesReachThePage() throws Exception {
        // Picking cells 0 and 2 of three gives "2 / 8 ", where 8 is the page's limit.
        File[] files = openPicker(3);
        cell(0).performClick();
        cell(2).performClick();
        assertEquals("2 / 8 ", countText());
        picker.get().findViewById(R.id.picker_done).performClick();

        assertEquals(2, pagePhotos());
        page.findViewById(R.id.alarm_save).performClick();
        // The reset database already holds two rows, so the new alarm is id 3; its photoPath joins
        // the picked paths with "|".
        assertEquals(files[0].getPath() + "|" + files[2].getPath(), Alarms.getAlarm(3).photoPath);
    }

    /** The page's limit of 8 refuses a ninth pick. */
    @Test
    public void ninthPickIsRefused() throws Exception {
        openPicker(9);
        // The ninth click is refused with a toast, the count stays "8 / 8 " and only eight paths
        // reach the page.
        for (int i = 0; i < 9; i++) cell(i).performClick();
        assertEquals("You can pick up to 8 photos.", ShadowToast.getTextOfLatestToast());
        assertEquals("8 / 8 ", countText());
        picker.get().findViewById(R.id.picker_done).performClick();
        assertEquals(8, pagePhotos());
    }
}
