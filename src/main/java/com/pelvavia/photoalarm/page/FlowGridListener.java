package com.pelvavia.photoalarm.page;

import com.pelvavia.common.comp.flowgrid.FlowGrid;

class FlowGridListener implements FlowGrid.OnSelectListener {

    final FlowGridActivity activity;

    FlowGridListener(FlowGridActivity activity) {
        this.activity = activity;
    }

    /**
     * A negative index means nothing was hit, so the grid stays visible and no page opens. The tag
     * is the photo's position in photoPaths, as an Integer.
     */
    @Override
    public void onSelect(int index, Object tag) {
        if (index >= 0) {
            activity.grid.setShow(false);
            activity.startPage(FAPhotoScaleViewPage.class, activity.photoPaths.get((Integer) tag));
        }
    }

}
