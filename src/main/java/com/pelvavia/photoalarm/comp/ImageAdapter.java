/*
 * Shows a grid of image thumbnails for a list of file paths and turns taps on a cell into pick or
 * unpick events for the image picker. loadFiles fills the shared entries list and refreshes the
 * grid. Each bind sizes the cell from the RecyclerView width, loads the thumbnail with Glide, then
 * calls the onItemBound hook. Taps arrive through each holder's click listener at onClickImage,
 * which finds the entry by position and posts an event on the default EventBus.
 */
package com.pelvavia.photoalarm.comp;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.pelvavia.photoalarm.R;

import java.io.File;
import java.util.ArrayList;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Events;
import net.yazeed44.imagepicker.util.Picker;
import net.yazeed44.imagepicker.util.Util;

import org.greenrobot.eventbus.EventBus;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> implements Util.OnClickImage {

    /**
     * Backing list for the grid, in adapter position order; it is public so callers can read which
     * entries loadFiles kept.
     */
    public final ArrayList<ImageEntry> entries = new ArrayList<>();
    private Context context;
    private final RecyclerView recyclerView;

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        public ImageViewHolder(View container, Util.OnClickImage onClickImage) {
            super(container);
            this.thumbnail = (ImageView) container.findViewById(R.id.image_thumbnail);
            //Hide view that is not necessary in the picker
            container.findViewById(R.id.image_check).setVisibility(View.GONE);
            container.findViewById(R.id.image_video_icon).setVisibility(View.GONE);

            // The adapter itself is passed in as the Util.OnClickImage callback, so taps on a cell
            // reach onClickImage below.
            container.setOnClickListener(new ImageClickListener(this, onClickImage, container));
        }
    }


    public ImageAdapter(Context context, RecyclerView recyclerView, Picker config) {
        this.context = context;

        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        final ImageEntry entry = entries.get(position);
        // Layout params are replaced on every bind, so a recycled view always gets the height for
        // the RecyclerView's current measured width.
        setHeight(holder.itemView);
        bindThumbnail(holder, entry);
        onItemBound(holder, entry);
    }

    public void bindThumbnail(ImageViewHolder holder, ImageEntry entry) {
        Glide.with(context).load(entry.path).apply(new RequestOptions().centerCrop()).into(holder.thumbnail);
    }

    public void loadFiles(String[] files)
    {
        // Old entries are dropped first, and a path whose file does not exist is skipped, so
        // positions count only existing files.
        entries.clear();
        for(String file: files)
        {
            File f = new File(file);
            if(f.exists())
            {
                ImageEntry row = ImageEntry.from(Uri.fromFile(f));
                entries.add(row);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Empty hook for subclasses to update the cell; it runs after each bind and after each pick
     * toggle.
     */
    public void onItemBound(ImageViewHolder holder, ImageEntry entry) {
    }

    public void togglePick(ImageViewHolder holder, ImageEntry entry) {
        // The entry's current isPicked value chooses the event: a picked entry posts an unpick,
        // otherwise a sticky pick event is posted so subscribers that register later still receive
        // it.
        if (entry.isPicked) {
            EventBus.getDefault().post(new Events.OnUnpickImageEvent(entry));
        } else {
            EventBus.getDefault().postSticky(new Events.OnPickImageEvent(entry));
        }
        onItemBound(holder, entry);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onClickImage(View container, ImageView imageCheck, ImageView videoIcon) {
        int position = Util.getPositionOfChild(container, R.id.image_layout, recyclerView);
        ImageViewHolder holder = (ImageViewHolder) recyclerView.getChildViewHolder(container);
        ImageEntry entry = entries.get(position);
        togglePick(holder, entry);
    }

    @Override
    public ImageAdapter.ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(recyclerView.getContext())
                .inflate(R.layout.element_image, viewGroup, false);

        return new ImageViewHolder(v, this);
    }

    public void setHeight(View element) {
        // Cells are square because the height is the width divided by the column count; for
        // example, a 1080 px wide list with 3 columns gives 360 px rows.
        int newHeight = recyclerView.getMeasuredWidth() / recyclerView.getResources().getInteger(R.integer.num_columns_images);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, newHeight);
        element.setLayoutParams(layoutParams);
    }
}
