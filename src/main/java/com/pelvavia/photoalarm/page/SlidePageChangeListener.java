/*
 * Of the three callbacks of this slideshow listener, only onPageSelected does anything.
 */
package com.pelvavia.photoalarm.page;

import android.support.v4.view.ViewPager;

import com.pelvavia.photoalarm.R;

/**
 * Moves the selected page mark along with the slideshow and keeps pageIndex in step.
 */
class SlidePageChangeListener implements ViewPager.OnPageChangeListener {

    final FAPhotoSlideNewViewPage page;

    SlidePageChangeListener(FAPhotoSlideNewViewPage page) {
        this.page = page;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Every mark is reset on each selection, so only the child at position shows page_select;
        // with fewer marks than pages, later positions highlight none.
        for (int i = 0; i < page.pageMark.getChildCount(); ++i) {
            page.pageMark.getChildAt(i).setBackgroundResource(i == position ? R.drawable.page_select : R.drawable.page_not);
        }
        page.pageIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
