/*
 * Stand-in for the image picker library net.yazeed44.imagepicker (not served by any registry),
 * written for PhotoAlarm: the click callback of an image cell and a position lookup.
 */
package net.yazeed44.imagepicker.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

public class Util {

    public interface OnClickImage {
        void onClickImage(View container, ImageView imageCheck, ImageView videoIcon);
    }

    /**
     * Adapter position of the cell holding child: the nearest view, child itself or one of its
     * parents, whose id is childParentId.
     */
    public static int getPositionOfChild(View child, int childParentId, RecyclerView recyclerView) {
        View cell = child;
        while (cell.getId() != childParentId) {
            cell = (View) cell.getParent();
        }
        return recyclerView.getChildAdapterPosition(cell);
    }
}
