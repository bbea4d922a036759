/*
 * Reacts to image view events for one photo page. Once the full image has loaded, it compares the
 * photo's width and height after applying the view's rotation, and zooms landscape photos in. Load
 * errors are only printed.
 */
package com.pelvavia.photoalarm.page;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import lib.util.common.tools.DebugLog;
import lib.util.common.tools.ImageUtil;

class PhotoImageEventListener implements SubsamplingScaleImageView.OnImageEventListener {

    final PhotoPageFragment fragment;

    PhotoImageEventListener(PhotoPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReady() {
        DebugLog.log(">> Subscaleview image onReady");
    }

    @Override
    public void onImageLoaded() {

        float scaleRate = fragment.imageView.getScale();
        int orientationDegrees = fragment.imageView.getOrientation();

        ImageUtil.ImageSize size = ImageUtil
                .getImageSize(fragment.assetPath);

        int actualImageWidth;
        int actualImageHeight;

        // Quarter turns swap the axes. For example, a 4000x3000 file shown at 90 degrees counts as
        // 3000 wide by 4000 tall, so it is not zoomed.
        if (orientationDegrees == 90 || orientationDegrees == 270) {
            actualImageWidth = size.height;
            actualImageHeight = size.width;
        } else {
            actualImageWidth = size.width;
            actualImageHeight = size.height;
        }

        // Zoom in on landscape images
        if (actualImageHeight < actualImageWidth) {
            // Zooms relative to the current scale and keeps the current center, so a view at scale
            // 0.5 becomes 0.85.
            fragment.imageView.setScaleAndCenter(1.7f * scaleRate,
                    fragment.imageView.getCenter());
        }

    }

    @Override
    public void onPreviewLoadError(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onImageLoadError(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onTileLoadError(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onPreviewReleased() {

    }
}
