/*
 * Handles a tap on a photo page's delete button by stopping the slideshow and asking for
 * confirmation. Only the dialog's OK button passes control to DeleteConfirmListener, which
 * performs the deletion.
 */
package com.pelvavia.photoalarm.page;

import android.app.AlertDialog;
import android.view.View;

import com.pelvavia.photoalarm.R;

class DeleteClickListener implements View.OnClickListener {

    /**
     * DeleteConfirmListener reads this field to reach both the slideshow page and the photo path.
     */
    final PhotoPageFragment fragment;

    DeleteClickListener(PhotoPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The slideshow stops before the dialog opens, even if the user then cancels.
        fragment.page.stopAutoScroll();
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(fragment.getString(R.string.delete_photo))
                .setMessage(fragment.getString(R.string.delete_photo_confirm))
                .setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

}
