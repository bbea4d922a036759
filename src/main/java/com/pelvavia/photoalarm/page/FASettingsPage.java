/*
 * Edits where the photo screen takes its images from and how it shows them, and stores the choices
 * in the private SharedPreferences file "fa_pref_v2". onCreate reads the stored source (0 = picked
 * gallery images, 1 = a directory), display mode, directory and pipe-separated image list into
 * fields and widgets. Combo changes, picker callbacks and activity results update those fields.
 * saveSettings writes them back and sets "key_setted", and only then does the hardware back key
 * close the page. The view button opens the photo page with the current, unsaved choices.
 */
package com.pelvavia.photoalarm.page;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvavia.photoalarm.R;
import com.pelvavia.photoalarm.comp.ComboView;
import com.pelvavia.photoalarm.comp.ImageAdapter;
import com.pelvavia.photoalarm.page.imagepicker.ImagePickerLauncher;

import java.util.ArrayList;

import lib.common.core.base.BaseActivity;
import base.framework.android.util.UriUtils;
import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.ui.SpacesItemDecoration;
import net.yazeed44.imagepicker.util.Picker;

public class FASettingsPage extends BaseActivity
        implements View.OnClickListener, Picker.PickListener, ComboView.OnChangeItemListener {

    private ComboView photoWhichCombo;
    private ComboView photoDisplayCombo;
    private RecyclerView imagesList;
    private ImageAdapter imageAdapter;
    private EditText pathEdit;

    /**
     * Field defaults are replaced in onCreate by the stored values, whose fallbacks are 1 for
     * photoWhich and 0 for photoDisplay.
     */
    private int photoWhich = 0;
    private int photoDisplay = 2;
    /**
     * Picked gallery paths joined with "|". They are stored under "key_photolist".
     */
    private String imagePaths = "";

    /**
     * Position in each label array is the index stored in preferences, so reordering these arrays
     * changes what the stored numbers mean.
     */
    private int[] photoWhichLabels = {R.string.from_gallery, R.string.from_explorer};
    private int[] photoDisplayLabels = {R.string.dp_slide, R.string.dp_flowgallery, R.string.dp_flowgrid};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_settings);

        Button btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        Button btnView = (Button) findViewById(R.id.btn_view_photo);
        btnView.setOnClickListener(this);

        Button btnGallery = (Button) findViewById(R.id.btn_gallery);
        btnGallery.setOnClickListener(this);

        Button btnDir = (Button) findViewById(R.id.btn_dir);
        btnDir.setOnClickListener(this);

        photoWhichCombo = (ComboView) findViewById(R.id.cb_photo_which);

        for (int i = 0; i < photoWhichLabels.length; i++) {
            photoWhichCombo.addItem(getString(photoWhichLabels[i]), i);
        }

        photoWhichCombo.setOnChangeItemListener(this);

        photoDisplayCombo = (ComboView) findViewById(R.id.cb_photo_display);

        for (int i = 0; i < photoDisplayLabels.length; i++) {
            photoDisplayCombo.addItem(getString(photoDisplayLabels[i]), i);
        }

        photoDisplayCombo.setOnChangeItemListener(this);

        pathEdit = (EditText) findViewById(R.id.et_dir);
        SharedPreferences settings = getSharedPreferences("fa_pref_v2", MODE_PRIVATE);

        String strDir = settings.getString("key_dir", "");

        photoWhich = settings.getInt("key_photowhich", 1);
        photoDisplay = settings.getInt("key_photodisplay", 0);

        imagePaths = settings.getString("key_photolist", "");

        // With no stored directory, the field shows the public DCIM folder plus "/Camera".
        if (strDir.length() == 0)
            strDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";

        pathEdit.setText(strDir);

        setupImageList();
        updateGalleryVisibility();

        // Clamps a stored display index before it reaches the combo, then loads any stored gallery
        // paths into the grid.
        applyDisplayChoice();
        updateImageList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        SharedPreferences settings = getSharedPreferences("fa_pref_v2", MODE_PRIVATE);

        // Until settings have been saved once, the back key does nothing. The back button still
        // closes the page through finish.
        if (settings.getBoolean("key_setted", false))
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_gallery:
                openImagePicker();
                break;

            case R.id.btn_dir:
                try {
                    // From Lollipop on, the system directory chooser returns under request code
                    // 9999. Earlier versions use FileExplorer under code 100, seeded with the
                    // current directory text. If the launch throws, FileExplorer is used as well.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivityForResult(Intent.createChooser(intent, "Choose directory"), 9999);
                    } else {
                        Intent intent = new Intent(this, FileExplorer.class);
                        intent.putExtra("dir", this.pathEdit.getText().toString());
                        startActivityForResult(intent, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent intent = new Intent(this, FileExplorer.class);
                    intent.putExtra("dir", this.pathEdit.getText().toString());
                    startActivityForResult(intent, 100);
                }
                break;

            case R.id.btn_save:
                // When validation fails, saveSettings has already shown its toast. The return
                // keeps the page open.
                if (saveSettings())
                    Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
                else
                    return;
                finish();
                break;

            case R.id.btn_view_photo:

                // Source 0 needs at least one picked image and passes the pipe-separated list. Any
                // other source needs a non-empty directory and passes that path.
                if (photoWhich == 0) {
                    if (imagePaths.length() == 0) {
                        Toast.makeText(this, R.string.pick_gallery, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    AbstractAlarmPage.startPhotoPage(this,
                            photoWhich, photoDisplay, imagePaths);

                } else {
                    String path = pathEdit.getText().toString();

                    if (path.length() < 1) {
                        Toast.makeText(this, R.string.input_dir, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    AbstractAlarmPage.startPhotoPage(this,
                            photoWhich, photoDisplay, path);
                }
                break;

            default:
                break;
        }
    }

    private void setupImageList() {
        imagesList = (RecyclerView) findViewById(R.id.images_list);

        imagesList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        imagesList.setLayoutManager(layoutManager);

        // Spacing between the items
        imagesList.addItemDecoration(new SpacesItemDecoration(2));

        // Adapter that shows the picked images
        imageAdapter = new ImageAdapter(this, imagesList, null);
        imagesList.setAdapter(imageAdapter);
    }

    private void openImagePicker() {

        //The picker builder
        ImagePickerLauncher.ImagePickerBuilder builder = new ImagePickerLauncher.ImagePickerBuilder(this, this, R.style.MIP_theme);
        builder.setPickMode(Picker.PickMode.MULTIPLE_IMAGES)
                .setLimit(8).disableCaptureImageFromCamera();

        // Build the picker and launch it
        builder.build().launch();
    }

    //Image picker callbacks
    @Override
    public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
        if (images == null || images.size() == 0) return;

        imagePaths = "";
        int size = images.size();

        for (int i = 0; i < size; i++) {
            imagePaths += images.get(i).path;

            if (i != size - 1) imagePaths += "|";
        }

        updateImageList();
    }
    @Override
    public void onCancel() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FileExplorer (code 100) returns a plain path in "DIR_PATH". The document tree (code
        // 9999) returns a URI that UriUtils turns into a path, and a failure there is shown as a
        // toast.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("DIR_PATH");
                pathEdit.setText(path);
            }
        } else if (requestCode == 9999) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();

                try {
                    String path = UriUtils.getPath(uri, this);

                    pathEdit.setText(path);
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Code 200 returns an array in "all_path", joined with "|" the same way as
        // onPickedSuccessfully.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                String[] result = data.getStringArrayExtra("all_path");

                imagePaths = "";

                for (int i = 0; i < result.length; i++) {
                    imagePaths += result[i];
                    if (i != result.length - 1) imagePaths += "|";
                }

                updateImageList();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void applyDisplayChoice() {
        // Any index outside the label array becomes 0. For example, a stored 5 with three labels
        // shows the first mode.
        if (this.photoDisplay < 0 || photoDisplay >= photoDisplayLabels.length)
            photoDisplay = 0;

        photoDisplayCombo.setCurrentId(photoDisplay);
    }

    private void updateImageList() {
        // Does nothing for an empty list. Otherwise it splits on an escaped "|" and loads each
        // path into the grid.
        if (imagePaths == null || imagePaths.length() <= 0) return;
        String[] filePaths = imagePaths.split("\\|");
        imageAdapter.loadFiles(filePaths);
    }

    private boolean saveSettings() {
        // Only the directory source requires a directory. The gallery source may be saved with an
        // empty image list.
        if (this.photoWhich == 1) {
            if (pathEdit.getText().toString().length() < 1) {
                Toast.makeText(this, R.string.input_dir, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        SharedPreferences settings = getSharedPreferences("fa_pref_v2", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("key_photowhich", photoWhich);
        editor.putInt("key_photodisplay", photoDisplay);
        // The directory is trimmed when it is stored, while the check above uses the untrimmed
        // text.
        editor.putString("key_dir", pathEdit.getText().toString().trim());
        editor.putString("key_photolist", this.imagePaths);
        editor.putBoolean("key_setted", true);

        // commit writes synchronously, so the values are stored before the page closes or the
        // saved toast appears.
        editor.commit();
        return true;
    }

    private void updateGalleryVisibility() {
        RelativeLayout rlgallery = (RelativeLayout) findViewById(R.id.rl_for_gallery);
        RelativeLayout rlexplorer = (RelativeLayout) findViewById(R.id.rl_for_explorer);

        // Keeps the combo in step with photoWhich, then shows only the panel for that source.
        photoWhichCombo.setCurrentId(photoWhich);

        if (photoWhich == 0) {
            rlgallery.setVisibility(View.VISIBLE);
            rlexplorer.setVisibility(View.GONE);
        } else {
            rlgallery.setVisibility(View.GONE);
            rlexplorer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSelected(View view, int index, String value) {
        // Selections change only the fields and the visible panel. Nothing reaches preferences
        // until saveSettings runs.
        switch (view.getId()) {
            case R.id.cb_photo_which:
                photoWhich = index;
                updateGalleryVisibility();
                break;

            case R.id.cb_photo_display:
                photoDisplay = index;
                break;
        }
    }
}
