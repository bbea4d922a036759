/*
 * Opens the full-screen scale view for a photo clicked in the flow gallery. It prepares the
 * activity for the page switch, hides the gallery, then starts the page with that photo's path.
 * Double clicks are ignored.
 */
package com.pelvavia.photoalarm.page;

import android.graphics.Bitmap;

import com.pelvavia.common.comp.flowgallery.FlowGallery;

class FlowGalleryListener implements FlowGallery.OnSelectListener {

    final FlowGalleryActivity activity;

    FlowGalleryListener(FlowGalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDoubleClick(Bitmap bitmap, Object index) {
    }

    @Override
    public void onClick(Bitmap bitmap, Object index) {
        activity.prepareOpenPage();
        activity.gallery.setShow(false);
        // The selection argument is the photo's position in photoPaths, passed as an Integer.
        activity.startPage(FAPhotoScaleViewPage.class, activity.photoPaths.get((Integer) index));
    }

}
