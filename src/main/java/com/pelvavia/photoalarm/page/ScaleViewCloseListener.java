/*
 * Click handler that finishes the FAPhotoScaleViewPage given at construction; the clicked view is
 * ignored.
 */
package com.pelvavia.photoalarm.page;

import android.view.View;

/**
 * Closes the zoom page.
 */
class ScaleViewCloseListener implements View.OnClickListener {

    final FAPhotoScaleViewPage page;

    ScaleViewCloseListener(FAPhotoScaleViewPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.finish();
    }

}
