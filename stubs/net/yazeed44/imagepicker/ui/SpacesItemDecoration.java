/*
 * Stand-in for the image picker library net.yazeed44.imagepicker (not served by any registry),
 * written for PhotoAlarm: even spacing around the cells of a grid.
 */
package net.yazeed44.imagepicker.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    /**
     * @param space pixels left on every side of each cell
     */
    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(space, space, space, space);
    }
}
