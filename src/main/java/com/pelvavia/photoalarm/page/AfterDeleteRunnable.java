package com.pelvavia.photoalarm.page;

/**
 * Runs after a photo was deleted: the page closes when no photo is left, otherwise the slideshow
 * that stopAutoScroll stopped goes on.
 */
class AfterDeleteRunnable implements Runnable {

    final FAPhotoSlideNewViewPage page;

    AfterDeleteRunnable(FAPhotoSlideNewViewPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (page.photoPaths.isEmpty()) {
            page.finish();
        } else {
            page.viewPager.startAutoScroll();
        }
    }

}
