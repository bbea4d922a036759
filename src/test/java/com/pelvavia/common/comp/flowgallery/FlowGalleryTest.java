/*
 * Robolectric tests of FlowGallery: the order DistanceComparator gives items by angle, an adapter
 * replaced while the old one still loads bitmaps on another thread, and the spin direction after a
 * cancelled touch.
 */
package com.pelvavia.common.comp.flowgallery;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FlowGalleryTest {

    /**
     * Size and content do not matter; the items only need a bitmap instance.
     */
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    /** Items sort farthest from 90 degrees first, and equal distances compare equal, so sorting many never breaks. */
    @Test
    public void itemsSortByDistanceFromNinetyDegrees() {
        FlowGallery gallery = new FlowGallery(RuntimeEnvironment.getApplication());
        DistanceComparator comparator = new DistanceComparator(gallery);
        // The fourth argument is the angle, as getAngle below shows: 80 is 10 degrees from 90, 200
        // is 110, and 100 is also 10 away, hence the 0.
        FlowGalleryItem near = new FlowGalleryItem(gallery, bitmap(), 0, 80);
        FlowGalleryItem far = new FlowGalleryItem(gallery, bitmap(), 1, 200);
        assertTrue(comparator.compare(far, near) < 0);
        assertEquals(0, comparator.compare(near, near));
        assertEquals(0, comparator.compare(near, new FlowGalleryItem(gallery, bitmap(), 2, 100)));

        List<FlowGalleryItem> items = new ArrayList<>();
        // (i * 7) % 3 cycles 0, 1, 2, giving angles 0, 90 and 180; the 0 and 180 items tie at
        // distance 90, and the 90 items, distance 0, must end up last.
        for (int i = 0; i < 200; i++) items.add(new FlowGalleryItem(gallery, bitmap(), i, (i * 7) % 3 * 90));
        Collections.sort(items, comparator);
        assertEquals(90f, items.get(199).getAngle(), 0f);
    }

    /** A new adapter, set while the last one still loads, shows only its own items. */
    @Test
    public void newAdapterShowsOnlyItsOwnItems() throws Exception {
        // entered shows that loading has reached the old adapter's getBitmap; gate keeps it
        // blocked there until after the second setAdapter.
        final CountDownLatch entered = new CountDownLatch(1), gate = new CountDownLatch(1);
        FlowGallery gallery = new FlowGallery(RuntimeEnvironment.getApplication());
        gallery.setAdapter(new FlowGallery.Adapter() {
            public Bitmap getBitmap(int index) {
                entered.countDown();
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return bitmap();
            }
            public Object getItem(int index) { return "old"; }
            public int getCount() { return 5; }
        });
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        gallery.setAdapter(new FlowGallery.Adapter() {
            public Bitmap getBitmap(int index) { return bitmap(); }
            public Object getItem(int index) { return "new"; }
            public int getCount() { return 1; }
        });
        gate.countDown();
        // Polls up to 250 times 20 ms for the new item, then waits 200 ms more so a late bitmap
        // from the old adapter would have time to raise the count.
        for (int i = 0; i < 250 && gallery.getImageCount() == 0; i++) Thread.sleep(20);
        Thread.sleep(200);
        // The old adapter had 5 items, so exactly 1 shows none of them got in.
        assertEquals(1, gallery.getImageCount());
    }

    /** A cancelled touch gives the spin back its last direction. */
    @Test
    public void cancelledTouchRestoresTheSpin() {
        // The direction is static in FlowGalleryItem, so it is reset first; the cancel must bring
        // back 1 after the down set 0.
        FlowGalleryItem.resetValues();
        FlowGallery gallery = new FlowGallery(RuntimeEnvironment.getApplication());
        long now = SystemClock.uptimeMillis();
        gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(0, FlowGalleryItem.getDirection());
        gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        assertEquals(1, FlowGalleryItem.getDirection());
    }
}
