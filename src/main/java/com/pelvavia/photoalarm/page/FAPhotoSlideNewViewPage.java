/*
 * Runs a looping photo slideshow over the inherited photoPaths list. A SlidePagerAdapter builds
 * one PhotoPageFragment per path, and an AutoScrollViewPager advances every interval milliseconds.
 * A row of dot views in pageMark mirrors the page count, and auto-scroll runs between onResume and
 * onPause. deletePhoto removes a file from disk and MediaStore, drops it from photoPaths, then
 * rebuilds the adapter and dots, so photoPaths, the adapter count and the dots must stay in step.
 */
package com.pelvavia.photoalarm.page;

import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvavia.common.comp.ViewerPager.AutoScrollViewPager;
import com.pelvavia.photoalarm.R;

import lib.util.common.tools.DebugLog;

import java.io.File;

public class FAPhotoSlideNewViewPage extends AbstractAlarmPage {
    private final int interval = 1000;
    LinearLayout pageMark;
	int pageIndex;
	
	/**
	 * Rebuilds one dot per path with only the first marked selected, e.g. three photos give
	 * selected, not, not, and resets pageIndex to 0. When photoPaths is null, the old dots and
	 * index are left as they are.
	 */
	private void refreshPageMarks() {
		if (photoPaths == null) {
			return;
		}
		
		pageMark.removeAllViews();
		for (int i = 0; i < photoPaths.size(); ++i) {
			ImageView ivPageMark = new ImageView(getApplicationContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ivPageMark.setLayoutParams(lp);
			ivPageMark.setBackgroundResource( i == 0 ? R.drawable.page_select : R.drawable.page_not);
			pageMark.addView(ivPageMark);
		}
		pageIndex = 0;
	}

    /**
     * Removes MediaStore rows whose DATA column equals path, then deletes the file itself if it is
     * still there. Returns true once the file is gone and false when File.delete fails or any
     * exception is caught, so a file that was already missing counts as success.
     */
    private boolean deleteImageFile(String path) {
        try {
            ContentResolver cr = getContentResolver();
            cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{path});

            File file = new File(path);
            if (file.exists()) {
                cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{path});
                if (file.exists()) {
                    if (!file.delete()) {
                        DebugLog.debug("delete fail => " + path);
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            DebugLog.error(e);
        }

        return false;
    }

    AutoScrollViewPager viewPager;
    private SlidePagerAdapter adapter;


	@Override
	protected void initView() {
		setContentView(R.layout.page_photo_slide_new_view);
	}

	/**
	 * A null path does nothing, and a failed delete shows a toast and leaves the list and pager
	 * untouched; only the first matching entry in photoPaths is removed.
	 */
	public void deletePhoto(Fragment fragment, String path) {
		DebugLog.debug(">> deletePhoto = " + path + ", size-" + photoPaths.size());
		if (path == null) { return; }
		if (!deleteImageFile(path)) {
            Toast.makeText(this, R.string.fail_del_photo, Toast.LENGTH_SHORT).show();
			return;
		}

        for (int iter = 0; iter < photoPaths.size(); ++iter) {
            String itemPath = photoPaths.get(iter);
            if (itemPath.equals(path)) {
                DebugLog.debug("++ really deletePhoto = " + itemPath);
                photoPaths.remove(itemPath);
                break;
            }
        }

        // 어댑터를 새로 만들어 삭제된 사진을 반영한다.
        viewPager.removeAllViews();
        // Because getCount reads photoPaths, the new adapter makes the pager rebuild its pages
        // from the shortened list.
        adapter = new SlidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
		DebugLog.debug("++ after deletePhoto = " + path + ", size=" + photoPaths.size());

		refreshPageMarks();

        // The follow-up runs one second later through a Handler on this thread's looper.
        new Handler().postDelayed(new AfterDeleteRunnable(this), 1000);
	}

    public void stopAutoScroll() {
        viewPager.stopAutoScroll();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	pageMark = (LinearLayout) findViewById(R.id.page_mark);
		viewPager = (AutoScrollViewPager) findViewById(R.id.vp_pager);
		adapter = new SlidePagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_margin));
		
		viewPager.setInterval(interval); // 1000msec == 1sec
        viewPager.setAutoScrollDurationFactor(12.0);
        viewPager.setCycle(true);
        viewPager.setBorderAnimation(false);
        viewPager.setStopScrollWhenTouch(true);
        viewPager.addOnPageChangeListener(new SlidePageChangeListener(this));
		refreshPageMarks();

	}//onCreate

	@Override
	protected void onDestroy() {
		super.onDestroy();
		viewPager.clearOnPageChangeListeners();
	}

    @Override
    protected void onPause() {
        super.onPause();
        viewPager.stopAutoScroll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Auto-scroll starts on every resume and stops on every pause, so it does not run while
        // the page is paused.
        viewPager.startAutoScroll();
    }



	private class SlidePagerAdapter extends FragmentStatePagerAdapter {
		public SlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			DebugLog.verbose(">> Fragment getItem = " + i);
			PhotoPageFragment fragment = new PhotoPageFragment();
			fragment.setAsset(FAPhotoSlideNewViewPage.this, photoPaths.get(i));
			return fragment;
		}

		@Override
		public int getCount() {
			// A null photoPaths yields an empty pager instead of an exception.
			return photoPaths == null ? 0 : photoPaths.size();
		}
	}
    
}
