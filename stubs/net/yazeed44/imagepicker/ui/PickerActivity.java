/*
 * Stand-in for the image picker library net.yazeed44.imagepicker (not served by any registry),
 * written for PhotoAlarm: the picking screen.
 */
package net.yazeed44.imagepicker.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelvavia.photoalarm.R;
import com.pelvavia.photoalarm.comp.ImageAdapter;

import java.util.ArrayList;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Events;
import net.yazeed44.imagepicker.util.Picker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Grid of the device's images, newest first. The options come from the sticky
 * Events.OnPublishPickOptionsEvent. A tap posts a pick or unpick event (ImageAdapter) that this
 * screen handles; the done button hands the picked entries to the options' PickListener.
 */
public class PickerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The picked entries of the current pick, in pick order; cleared when a pick starts.
     */
    public static ArrayList<ImageEntry> sCheckedImages = new ArrayList<>();

    private Picker options;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_image_picker);

        options = EventBus.getDefault().getStickyEvent(Events.OnPublishPickOptionsEvent.class).options;
        sCheckedImages.clear();
        EventBus.getDefault().register(this);

        RecyclerView imagesList = (RecyclerView) findViewById(R.id.picker_images);
        imagesList.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.num_columns_images)));
        imagesList.addItemDecoration(new SpacesItemDecoration(2));

        ImageAdapter adapter = new ImageAdapter(this, imagesList, options) {
            @Override
            public void onItemBound(ImageViewHolder holder, ImageEntry entry) {
                holder.itemView.findViewById(R.id.image_check).setVisibility(entry.isPicked ? View.VISIBLE : View.GONE);
            }
        };
        imagesList.setAdapter(adapter);
        adapter.loadFiles(queryImages());

        initFab();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * File paths of the device's images, newest first.
     */
    private String[] queryImages() {
        ArrayList<String> paths = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // query returns null when the provider is not there.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        return paths.toArray(new String[0]);
    }

    /**
     * Sets up the done button.
     */
    public void initFab() {
        doneButton = (Button) findViewById(R.id.picker_done);
        doneButton.setOnClickListener(this);
        updateFab();
    }

    /**
     * Called after each pick or unpick; the done button is enabled while something is picked.
     */
    public void updateFab() {
        doneButton.setEnabled(!sCheckedImages.isEmpty());
    }

    @Subscribe
    public void onPickImage(Events.OnPickImageEvent event) {
        if (sCheckedImages.size() >= options.limit) {
            Toast.makeText(this, getString(R.string.picker_limit, options.limit), Toast.LENGTH_SHORT).show();
            return;
        }
        event.imageEntry.isPicked = true;
        sCheckedImages.add(event.imageEntry);
        updateFab();
    }

    @Subscribe
    public void onUnpickImage(Events.OnUnpickImageEvent event) {
        event.imageEntry.isPicked = false;
        sCheckedImages.remove(event.imageEntry);
        updateFab();
    }

    @Override
    public void onClick(View v) {
        options.pickListener.onPickedSuccessfully(new ArrayList<>(sCheckedImages));
        finish();
    }

    @Override
    public void onBackPressed() {
        options.pickListener.onCancel();
        super.onBackPressed();
    }
}
