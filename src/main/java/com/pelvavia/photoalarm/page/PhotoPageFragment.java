/*
 * Shows one photo in a page of the slideshow pager, with a zoomable view and a delete button.
 * setAsset must supply the owning slideshow page and the photo path before the view is created. If
 * the fragment is recreated with no path, onCreateView reads the path back from the saved state
 * under the "asset" key. The image view decodes off the main thread, is rotated by the degrees
 * ImageUtil returns for the path, and reports load events to PhotoImageEventListener.
 */
package com.pelvavia.photoalarm.page;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.pelvavia.photoalarm.R;

import lib.util.common.tools.ImageUtil;

public class PhotoPageFragment extends Fragment {
    FAPhotoSlideNewViewPage page;
    String assetPath;
    SubsamplingScaleImageView imageView;
    private SubsamplingScaleImageView.OnImageEventListener imageEventListener = new PhotoImageEventListener(this);

    public void setAsset(FAPhotoSlideNewViewPage page, String assetPath) {
        this.page = page;
        this.assetPath = assetPath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.view_pager_page, container, false);

        // A path already given through setAsset wins, so the saved path is used only when
        // assetPath is still null.
        if (savedInstanceState != null && assetPath == null) {
            if (savedInstanceState.containsKey("asset")) {
                assetPath = savedInstanceState.getString("asset");
            }
        }

        // With no path, the page stays blank: no image is loaded and the delete button gets no
        // listener.
        if (assetPath != null) {

            imageView = (SubsamplingScaleImageView) rootView.findViewById(R.id.imageView);
            // Image decoding runs on AsyncTask's shared thread pool.
            imageView.setExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            imageView.setImage(ImageSource.uri(assetPath));
            imageView.setOnImageEventListener(imageEventListener);
            imageView.setDrawingCacheEnabled(true);

            int orientationDegrees = ImageUtil
                    .getOrientation(assetPath);

            imageView.setOrientation(orientationDegrees);

            View deleteButton = rootView.findViewById(R.id.btn_del);
            deleteButton.setOnClickListener(new DeleteClickListener(this));
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The path is saved only once the view exists and a path is set, under the same key that
        // onCreateView reads.
        if (getView() != null && assetPath != null) {
            state.putString("asset", assetPath);
        }
    }

}
