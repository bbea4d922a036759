/*
 * Tests the three alarm photo page styles and their shared base page in Robolectric, with real
 * drawing. Each test writes one-colour photos to a temporary folder, saves the display style in
 * preferences and opens the page from the intent AbstractAlarmPage.createIntent builds. Taps are
 * aimed by drawing the view and searching it for a photo's colour, so the checks follow what is
 * actually on screen. Some tests cover the slide show's paging and deletion, the reload of the
 * flow views after a new attach, the buttons that start FAService, the photo sources, and the
 * sizing, turning and cropping of bitmaps.
 */
package com.pelvavia.photoalarm.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvavia.photoalarm.FreshDatabase;
import com.pelvavia.photoalarm.R;
import com.pelvavia.photoalarm.core.Alarm;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmPageTest {

    /**
     * Each test photo gets one colour from this list, in the same order as paths, so a colour
     * found on screen names its file.
     */
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private String[] paths = new String[3];

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 3; i++) {
            // photo1 is a PNG and the others are JPEGs, so both formats are decoded.
            paths[i] = writePhoto("photo" + i + (i == 1 ? ".png" : ".jpg"), COLOURS[i]);
        }
    }

    private String writePhoto(String name, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 95 applies only to JPEG; PNG compression ignores it.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * The assertion checks that createIntent picks the page class from the saved style: 0 gives
     * the slide page, 1 the flow gallery and 2 the flow grid. Id 7 is what the service intents
     * must carry later.
     */
    private <T extends AbstractAlarmPage> T open(int style, Class<T> pageClass, String photoPath) {
        app.getSharedPreferences("fa_pref_v2", 0).edit().putInt("key_photodisplay", style).commit();
        Alarm alarm = new Alarm();
        alarm.id = 7;
        alarm.photoPath = photoPath;
        Intent intent = AbstractAlarmPage.createIntent(app, alarm).putExtra("EXTRA_FLAG", 101);
        assertEquals(pageClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(pageClass, intent).setup().get();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Photos load off the main thread, so this polls up to 100 times 50 ms, about 5 seconds,
     * idling the main looper each time so posted results arrive.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void assertMarks(FAPhotoSlideNewViewPage page, int count, int selected) {
        LinearLayout marks = page.findViewById(R.id.page_mark);
        assertEquals(count, marks.getChildCount());
        for (int i = 0; i < count; i++) {
            assertEquals(i == selected ? R.drawable.page_select : R.drawable.page_not,
                    shadowOf(marks.getChildAt(i).getBackground()).getCreatedFromResId());
        }
    }

    private static void deleteShownPhoto(FAPhotoSlideNewViewPage page) {
        // The pager keeps pages beside the current one alive, so the fragment is chosen by its
        // path, not taken as the only one.
        String shown = page.photoPaths.get(page.viewPager.getCurrentItem());
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (shown.equals(((PhotoPageFragment) fragment).assetPath)) {
                fragment.getView().findViewById(R.id.btn_del).performClick();
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog removes the file from disk, not just from the list.
        assertFalse(new File(shown).exists());
    }

    /** Draws the view and taps it where the photo of the given colour shows; returns the page opened. */
    private static Intent tapColour(Activity page, View view, int colour) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // The scan keeps 8 px from the edges and steps 2 px. A hit needs the same colour 8 px
        // up-left and down-right too, so the tap lands inside a photo and not on an edge or a
        // blend.
        for (int y = 8; y < screen.getHeight() - 8; y += 2) {
            for (int x = 8; x < screen.getWidth() - 8; x += 2) {
                if (isColour(screen, x, y, colour) && isColour(screen, x - 8, y - 8, colour)
                        && isColour(screen, x + 8, y + 8, colour)) {
                    tap(view, x, y);
                    // Returns null when the tap opened nothing.
                    return shadowOf(page).getNextStartedActivity();
                }
            }
        }
        throw new AssertionError("colour not shown");
    }

    private static boolean isColour(Bitmap screen, int x, int y, int colour) {
        int pixel = screen.getPixel(x, y);
        int[] want = {Color.red(colour), Color.green(colour), Color.blue(colour)};
        int[] got = {Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
        for (int i = 0; i < 3; i++) {
            // Each channel the colour uses must be at least 60 and each it lacks at most 30. For
            // GREEN, (20, 200, 10) matches, while a yellow pixel fails BLUE because its red is
            // 255.
            if (want[i] > 0 ? got[i] < 60 : got[i] > 30) {
                return false;
            }
        }
        return true;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot and time, with meta state 0, make a plain tap. The
        // idle lets the click handling run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Slide style: page marks, auto-scroll with the marks following, delete with confirm, close when none is left. */
    @Test
    public void slideShowScrollsAndDeletesPhotos() {
        // Robolectric's FakeMediaProvider throws on a delete by the collection URI; a device returns 0.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // Style 0 with three photos shows three page marks, and the first is selected.
        FAPhotoSlideNewViewPage page = open(0, FAPhotoSlideNewViewPage.class, String.join("|", paths));
        assertMarks(page, 3, 0);
        idleFor(1500);
        // Within 1.5 seconds the slide show has moved on by itself to the second photo, and the
        // marks follow.
        assertEquals(1, page.viewPager.getCurrentItem());
        assertMarks(page, 3, 1);

        deleteShownPhoto(page);
        // The deleted photo was paths[1]; after the delete the first remaining photo is the one
        // shown.
        assertEquals(Arrays.asList(paths[0], paths[2]), page.photoPaths);
        assertMarks(page, 2, 0);
        // The delete also goes through the content resolver on the external images collection,
        // which is why the provider is replaced above.
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        idleFor(1100);
        deleteShownPhoto(page);
        idleFor(1100);
        assertFalse(page.isFinishing());
        deleteShownPhoto(page);
        // After the last photo is deleted, the page has not closed at 900 ms but has closed by
        // 1100 ms.
        idleFor(900);
        assertFalse(page.isFinishing());
        idleFor(200);
        assertTrue(page.isFinishing());
    }

    /** Flow gallery and flow grid: the photos load; a tap on one opens it zoomed (close button finishes), a tap beside opens nothing; an unreadable file shifts no grid photo. */
    @Test
    public void flowStylesOpenTappedPhoto() throws Exception {
        FlowGalleryActivity gallery = open(1, FlowGalleryActivity.class, String.join("|", paths));
        waitFor(() -> gallery.gallery.getImageCount() == 3);
        // A tap in the corner hits no photo and opens nothing.
        tap(gallery.gallery, 1, 1);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        Intent zoom = tapColour(gallery, gallery.gallery, Color.GREEN);
        assertEquals(FAPhotoScaleViewPage.class.getName(), zoom.getComponent().getClassName());
        assertEquals(paths[1], zoom.getStringExtra("EXTRA_PARAM_STR"));
        // The zoom page is built from the intent the tap produced, so it gets the same path extra.
        FAPhotoScaleViewPage scale = Robolectric.buildActivity(FAPhotoScaleViewPage.class, zoom).setup().get();
        scale.findViewById(R.id.btn_close).performClick();
        assertTrue(scale.isFinishing());

        File broken = new File(tmp.getRoot(), "broken.jpg");
        Files.write(broken.toPath(), "no photo".getBytes());
        // The unreadable file comes first; the grid still loads three images, and the blue tap
        // below still gives paths[2], so skipping it shifts nothing.
        FlowGridActivity grid = open(2, FlowGridActivity.class, broken + "|" + String.join("|", paths));
        waitFor(() -> grid.grid.getImageCount() == 3);
        // This spot, right of centre and below the middle, is expected to hit no photo.
        tap(grid.grid, grid.grid.getWidth() * 3 / 4, grid.grid.getHeight() / 2 + grid.grid.getWidth() / 4);
        assertNull(shadowOf(grid).getNextStartedActivity());
        zoom = tapColour(grid, grid.grid, Color.BLUE);
        assertEquals(FAPhotoScaleViewPage.class.getName(), zoom.getComponent().getClassName());
        assertEquals(paths[2], zoom.getStringExtra("EXTRA_PARAM_STR"));
    }

    /**
     * Removing the view and adding it back at the same index detaches and attaches it again in
     * place.
     */
    private static void reattach(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        parent.addView(view, index);
        idleFor(100);
    }

    /** After a detach and a new attach the flow gallery and flow grid load their photos again and open a tapped one. */
    @Test
    public void flowStylesReloadWhenAttachedAgain() throws Exception {
        FlowGalleryActivity gallery = open(1, FlowGalleryActivity.class, String.join("|", paths));
        waitFor(() -> gallery.gallery.getImageCount() == 3);
        reattach(gallery.gallery);
        waitFor(() -> gallery.gallery.getImageCount() == 3);
        assertEquals(paths[1], tapColour(gallery, gallery.gallery, Color.GREEN).getStringExtra("EXTRA_PARAM_STR"));

        FlowGridActivity grid = open(2, FlowGridActivity.class, String.join("|", paths));
        waitFor(() -> grid.grid.getImageCount() == 3);
        reattach(grid.grid);
        waitFor(() -> grid.grid.getImageCount() == 3);
        assertEquals(paths[2], tapColour(grid, grid.grid, Color.BLUE).getStringExtra("EXTRA_PARAM_STR"));
    }

    /** A folder of 12 photos: the gallery loads and draws all 12; the grid shows the first eight and opens the tapped one. */
    @Test
    public void flowStylesTakeTwelvePhotos() throws Exception {
        // Nine yellow photos plus the three coloured ones make twelve files in the folder.
        for (int i = 0; i < 9; i++) {
            writePhoto("yellow" + i + ".jpg", Color.YELLOW);
        }
        // With key_photowhich 1 and a null photo path, the photos come from the folder in key_dir.
        app.getSharedPreferences("fa_pref_v2", 0).edit().putInt("key_photowhich", 1)
                .putString("key_dir", tmp.getRoot().getAbsolutePath()).commit();
        FlowGalleryActivity gallery = open(1, FlowGalleryActivity.class, null);
        waitFor(() -> gallery.gallery.getImageCount() == 12);
        idleFor(500);
        // Drawing after the load only has to complete without throwing while holding twelve
        // photos.
        gallery.gallery.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        FlowGridActivity grid = open(2, FlowGridActivity.class, null);
        assertEquals(12, grid.photoPaths.size());
        // The grid keeps all twelve paths but loads only eight images. In name order the photo
        // files come before the yellow ones, so blue is among those eight.
        waitFor(() -> grid.grid.getImageCount() == 8);
        Intent zoom = tapColour(grid, grid.grid, Color.BLUE);
        assertEquals(paths[2], zoom.getStringExtra("EXTRA_PARAM_STR"));
    }

    /** Sound pause/resume, dismiss and snooze reach FAService and close the page; the killed broadcast closes it. */
    @Test
    public void alarmButtonsReachTheService() {
        AbstractAlarmPage page = open(0, FAPhotoSlideNewViewPage.class, String.join("|", paths));
        View sound = page.findViewById(R.id.btn_sound);
        sound.performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.pelvavia.photoalarm.SOUND_STOP", service.getAction());
        assertTrue(service.getBooleanExtra("intent.extra.sound_stop", false));
        // The sound button toggles: its tag goes to 0 with the sound_off background, and a second
        // click sends false and sets the tag to 1.
        assertEquals(0, sound.getTag());
        assertEquals(R.drawable.sound_off, shadowOf(sound.getBackground()).getCreatedFromResId());
        sound.performClick();
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("intent.extra.sound_stop", true));
        assertEquals(1, sound.getTag());

        page.findViewById(R.id.btn_alarm_dismiss).performClick();
        service = shadowOf(app).getNextStartedService();
        assertEquals("com.pelvavia.photoalarm.ALARM_DONE", service.getAction());
        assertTrue(service.getBooleanExtra("intent.extra.alarm_stop", false));
        assertEquals(7, ((Alarm) service.getParcelableExtra("intent.extra.alarm")).id);
        assertTrue(page.isFinishing());

        page = open(1, FlowGalleryActivity.class, String.join("|", paths));
        page.findViewById(R.id.btn_alarm_snooze).performClick();
        service = shadowOf(app).getNextStartedService();
        // Snooze uses the same service call as dismiss, but with alarm_stop false.
        assertFalse(service.getBooleanExtra("intent.extra.alarm_stop", true));
        assertEquals(7, ((Alarm) service.getParcelableExtra("intent.extra.alarm")).id);
        assertTrue(page.isFinishing());

        page = open(2, FlowGridActivity.class, String.join("|", paths));
        // A page of any style closes on the "photoalarm_killed" broadcast.
        app.sendBroadcast(new Intent("photoalarm_killed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    /** Photo sources: a preview of a folder lists its jpg/png files by name without alarm buttons; an alarm without photos shows the saved source. */
    @Test
    public void previewAndSavedSourceListPhotos() throws Exception {
        // A text file in the folder must be left out of the photo list.
        assertTrue(new File(tmp.getRoot(), "notes.txt").createNewFile());
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        AbstractAlarmPage.startPhotoPage(settings, 1, 0, tmp.getRoot().getAbsolutePath());
        Intent preview = shadowOf(settings).getNextStartedActivity();
        AbstractAlarmPage page = Robolectric.buildActivity(FAPhotoSlideNewViewPage.class, preview).setup().get();
        // The folder preview lists the three photos in name order, and the page hides the dismiss,
        // snooze and sound buttons.
        assertEquals(Arrays.asList(paths), page.photoPaths);
        assertEquals(View.GONE, page.findViewById(R.id.btn_alarm_dismiss).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_alarm_snooze).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_sound).getVisibility());

        // With key_photowhich 0 and no photo path on the alarm, the saved list is used in its
        // saved order.
        app.getSharedPreferences("fa_pref_v2", 0).edit().putInt("key_photowhich", 0)
                .putString("key_photolist", paths[2] + "|" + paths[0]).commit();
        page = open(0, FAPhotoSlideNewViewPage.class, null);
        assertEquals(Arrays.asList(paths[2], paths[0]), page.photoPaths);
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_sound).getVisibility());
    }

    /**
     * Writes a blank JPEG of the given size, then saves an EXIF orientation of 90 degrees into it.
     */
    private String turnedPhoto(String name, int width, int height) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        return file.getAbsolutePath();
    }

    /** The flow gallery samples a large photo down to 2/3 of the screen; large or small, a photo is turned by its EXIF orientation. */
    @Test
    public void galleryBitmapIsSampledAndTurned() throws Exception {
        String big = turnedPhoto("big.jpg", 1600, 1200);
        String small = turnedPhoto("small.jpg", 120, 90);

        FlowGalleryActivity gallery = open(1, FlowGalleryActivity.class, big + "|" + small);
        // Example: a 1600×1200 photo turned by 90 degrees is 1200×1600, so its height is scaled to
        // side and its width to side × 3/4; on a 480-pixel-wide screen that is 320 and 240.
        int side = gallery.screenWidth * 2 / 3;
        Bitmap shown = gallery.new GalleryAdapter().getBitmap(0);
        assertEquals(side * 1200 / 1600, shown.getWidth());
        assertEquals(side, shown.getHeight());
        shown = gallery.new GalleryAdapter().getBitmap(1);
        // The small photo is turned from 120×90 to 90×120 but not scaled.
        assertEquals(90, shown.getWidth());
        assertEquals(120, shown.getHeight());
    }

    /** A flow grid photo fills its channel, square or wide, and is cropped about its centre. */
    @Test
    public void gridBitmapFillsChannelAboutItsCentre() throws Exception {
        // Three vertical stripes, 100 px each, in red, green and blue from left to right.
        Bitmap stripes = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stripes);
        Paint paint = new Paint();
        for (int i = 0; i < 3; i++) {
            paint.setColor(COLOURS[i]);
            canvas.drawRect(i * 100, 0, i * 100 + 100, 200, paint);
        }
        File file = new File(tmp.getRoot(), "stripes.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            stripes.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        FlowGridActivity grid = open(2, FlowGridActivity.class, file.getAbsolutePath());
        // A square cell takes the centred 200×200 part, x from 50 to 250, so the left edge is red
        // and the right edge blue.
        Bitmap square = grid.new GridAdapter().createBitmap(0, 60, 60);
        assertEquals(60, square.getWidth());
        assertEquals(60, square.getHeight());
        assertTrue(isColour(square, 1, 30, Color.RED));
        assertTrue(isColour(square, 58, 30, Color.BLUE));
        // A 200×60 cell takes the full width and the centred 90 px rows, so its right edge is
        // blue.
        Bitmap wide = grid.new GridAdapter().createBitmap(0, 200, 60);
        assertEquals(200, wide.getWidth());
        assertEquals(60, wide.getHeight());
        assertTrue(isColour(wide, 199, 30, Color.BLUE));
    }
}
