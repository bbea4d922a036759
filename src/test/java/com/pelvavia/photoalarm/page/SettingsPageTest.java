/*
 * Robolectric tests for the photo settings page and the FileExplorer directory browser. setUp
 * resets the database, reads the "fa_pref_v2" preferences and opens the settings page with its
 * et_dir field. The tests write real image files into a TemporaryFolder and pick combo entries
 * through their popup. They then check saved preferences, toasts, started intents and the
 * explorer's rows. NATIVE graphics mode makes Bitmap.compress write real encoded bytes, so file
 * lengths used in expected sizes are real.
 */
package com.pelvavia.photoalarm.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavia.photoalarm.FreshDatabase;
import com.pelvavia.photoalarm.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPageTest {
    /**
     * The rule creates a fresh folder per test and deletes it afterwards, so each test sees only
     * the files it made.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FASettingsPage page;
    private SharedPreferences prefs;
    private EditText dir;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("fa_pref_v2", 0);
        page = Robolectric.buildActivity(FASettingsPage.class).setup().get();
        dir = page.findViewById(R.id.et_dir);
    }

    /**
     * Fills a size by size bitmap with random pixels seeded by size, then writes it as PNG or JPEG
     * by extension. It returns the file's length, which feeds the expected size text in the
     * explorer test.
     */
    private static long image(File dir, String name, int size) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(new Random(size).ints(size * size).toArray(), size, size, Bitmap.Config.ARGB_8888);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.length();
    }

    /**
     * Clicking the combo's tv_combo_text opens its popup. The entry at index is the child of the
     * scroll view's first child, so index 0 is the first entry.
     */
    private void pick(int comboId, int index) {
        page.findViewById(comboId).findViewById(R.id.tv_combo_text).performClick();
        ViewGroup scroll = (ViewGroup) shadowOf(page.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) scroll.getChildAt(0)).getChildAt(index).performClick();
    }

    /** Directory + flow grid: preview shows the folder's images; save stores it trimmed. */
    @Test
    public void directoryFlowGridPreviewAndSave() throws Exception {
        File folder = tmp.newFolder("photos");
        image(folder, "a.jpg", 8);
        image(folder, "b.png", 8);
        image(folder, "c.jpg", 8);
        new File(folder, "notes.txt").createNewFile();
        // Display entry 2 is stored as key_photodisplay 2 and makes the preview open
        // FlowGridActivity.
        pick(R.id.cb_photo_display, 2);
        dir.setText(folder.getPath());

        page.findViewById(R.id.btn_view_photo).performClick();
        Intent preview = shadowOf(page).getNextStartedActivity();
        assertEquals(FlowGridActivity.class.getName(), preview.getComponent().getClassName());
        // Three paths are loaded from four files, so the preview keeps only the jpg and png files
        // and skips notes.txt.
        assertEquals(3, Robolectric.buildActivity(FlowGridActivity.class, preview).setup().get().photoPaths.size());

        // Spaces around the path are dropped on save; the stored value equals folder.getPath().
        dir.setText(" " + folder + " ");
        page.findViewById(R.id.btn_save).performClick();
        // key_photowhich is never changed in this test, so 1 is the page's default source.
        assertEquals(1, prefs.getInt("key_photowhich", -1));
        assertEquals(2, prefs.getInt("key_photodisplay", -1));
        assertEquals(folder.getPath(), prefs.getString("key_dir", null));
        assertTrue(prefs.getBoolean("key_setted", false));
        assertEquals(page.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    /** An empty folder and an empty gallery are refused; back is blocked until saved once. */
    @Test
    public void checksBeforeSaveAndPreview() {
        // An empty directory is refused with the input_dir toast and key_setted is not written.
        dir.setText("");
        page.findViewById(R.id.btn_save).performClick();
        assertEquals(page.getString(R.string.input_dir), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("key_setted"));
        // Back does not close the page while key_setted has never been stored.
        page.onBackPressed();
        assertFalse(page.isFinishing());

        // Source entry 0 is the gallery; with no gallery photos picked, preview toasts
        // pick_gallery and starts no activity.
        pick(R.id.cb_photo_which, 0);
        page.findViewById(R.id.btn_view_photo).performClick();
        assertEquals(page.getString(R.string.pick_gallery), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        // With the gallery source, the empty et_dir does not block saving: the rebuilt page's back
        // press finishes it, so key_setted was stored.
        page.findViewById(R.id.btn_save).performClick();
        page = Robolectric.buildActivity(FASettingsPage.class).setup().get();
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /** The btn_dir button opens the document tree chooser; a tree Uri fills et_dir, another toasts. */
    @Test
    public void chooseDirectoryWithDocumentTree() {
        // btn_dir starts a chooser with request code 9999 wrapping an ACTION_OPEN_DOCUMENT_TREE
        // intent.
        page.findViewById(R.id.btn_dir).performClick();
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(9999, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A tree URI on the primary volume with "DCIM/Camera" maps to that path under the external
        // storage directory.
        Uri camera = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM/Camera");
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(camera));
        String path = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
        assertEquals(path, dir.getText().toString());

        // A URI that is not a document tree is rejected with a toast and leaves et_dir unchanged.
        page.findViewById(R.id.btn_dir).performClick();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(path, dir.getText().toString());
    }

    /**
     * FileExplorer swaps in a new adapter once a listing is ready, so this waits until the adapter
     * is no longer old. It polls every 10 ms for up to 500 rounds, 5 s in all, and idles the main
     * looper between rounds. It then renders each row as "name size|".
     */
    private static String loaded(ListView list, ListAdapter old) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; list.getAdapter() == old; i++) {
            assertTrue("FileExplorer did not load in 5 s", i < 500);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) view.findViewById(R.id.tv_filename)).getText()).append(' ')
                    .append(((TextView) view.findViewById(R.id.tv_filesize)).getText()).append('|');
        }
        return rows.toString();
    }

    /** Folders then jpg/png with sizes, by name; enter, back key, up, confirm DIR_PATH; the root opens too. */
    @Test
    public void fileExplorerBrowsesAndConfirms() throws Exception {
        // Tree: root holds folders Alpha and sub (sub holds z.png), images a.png (2 px) and b.jpg
        // (64 px), and c.txt.
        File root = tmp.newFolder("root");
        tmp.newFolder("root", "Alpha");
        long z = image(tmp.newFolder("root", "sub"), "z.png", 4);
        long big = image(root, "b.jpg", 64);
        long small = image(root, "a.png", 2);
        new File(root, "c.txt").createNewFile();
        ActivityController<FileExplorer> controller = Robolectric.buildActivity(FileExplorer.class,
                new Intent().putExtra("dir", root.getPath())).setup();
        FileExplorer explorer = controller.get();
        ListView list = explorer.findViewById(R.id.lv_explorer);

        String top = loaded(list, null);
        // Folders come first with empty size, then images by name, and c.txt is left out. The
        // small a.png shows its byte length with "b" and the larger b.jpg shows whole kilobytes
        // (length / 1024) with "Kb".
        assertEquals("Alpha |sub |a.png " + small + "b|b.jpg " + big / 1024 + "Kb|", top);
        // Row 1 is the folder "sub"; clicking it lists that folder's contents.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("z.png " + z + "b|", loaded(list, list.getAdapter()));
        // The back key returns to the previous listing rather than closing the explorer.
        explorer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(top, loaded(list, list.getAdapter()));
        // Up moves to the TemporaryFolder root, whose only entry is the "root" folder.
        explorer.findViewById(R.id.btn_up).performClick();
        assertEquals("root |", loaded(list, list.getAdapter()));

        // Confirm returns the directory currently shown, here the TemporaryFolder root, as
        // DIR_PATH with RESULT_OK.
        explorer.findViewById(R.id.btnConfirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        assertEquals(tmp.getRoot().getPath(), shadowOf(explorer).getResultIntent().getStringExtra("DIR_PATH"));
        controller.destroy();

        // Starting at the filesystem root must show "/" as the directory name.
        controller = Robolectric.buildActivity(FileExplorer.class, new Intent().putExtra("dir", "/")).setup();
        assertEquals("/", ((TextView) controller.get().findViewById(R.id.tv_dirname)).getText().toString());
        controller.destroy();
    }
}
