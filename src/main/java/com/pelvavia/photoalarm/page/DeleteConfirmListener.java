/*
 * Runs the confirmed deletion. On OK, it asks the fragment's slideshow page to delete the
 * fragment's current photo, reaching both through the click listener that created it.
 */
package com.pelvavia.photoalarm.page;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final DeleteClickListener clickListener;

    DeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickListener.fragment.page.deletePhoto(clickListener.fragment, clickListener.fragment.assetPath);
    }

}
