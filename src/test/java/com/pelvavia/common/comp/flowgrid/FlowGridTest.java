/*
 * Robolectric tests of FlowGrid's square slot sizes, of an adapter swapped while the old one still
 * loads, and of cancelled touches and an empty grid. The helpers build tagged adapters, lay grids
 * out at a fixed size, poll adapterLoaded, draw into an off-screen bitmap and touch at (100, 400).
 */
package com.pelvavia.common.comp.flowgrid;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FlowGridTest {

    /** Items tagged "name:index"; the first bitmap waits for the gate when one is given. */
    private static FlowGrid.ImageAdapter adapter(final String name, final int count, final CountDownLatch entered,
            final CountDownLatch gate) {
        return new FlowGrid.ImageAdapter() {
            @Override
            public Bitmap createBitmap(int imageIndex, int width, int height) {
                // Only the gated adapter of the swap test blocks, and only on image 0; adapters
                // made with a null gate never wait.
                if (gate != null && imageIndex == 0) {
                    entered.countDown();
                    try {
                        gate.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                // Bitmap.createBitmap throws for a width or height of 0, so each side is raised to
                // at least 1.
                return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            }

            @Override
            public Object getItem(int imageIndex) {
                return name + ":" + imageIndex;
            }

            @Override
            public int getCount() {
                return count;
            }
        };
    }

    private static FlowGrid gridOf(final int count, int width, int height) {
        FlowGrid grid = new FlowGrid(RuntimeEnvironment.getApplication());
        grid.setAdapter(adapter("a", count, null, null));
        // layout gives the grid its size without a parent; the slot sizes checked below depend on
        // it.
        grid.layout(0, 0, width, height);
        return grid;
    }

    private static void waitLoaded(FlowGrid grid) throws InterruptedException {
        // Waits at most 200 times 20 ms, then fails if loading has not finished.
        for (int i = 0; i < 200 && !grid.adapterLoaded; i++) Thread.sleep(20);
        assertTrue(grid.adapterLoaded);
    }

    private static void draw(FlowGrid grid) {
        // The bitmap matches the view, so the grid must be laid out first or createBitmap gets
        // zero sizes.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(FlowGrid grid, int action) {
        long now = SystemClock.uptimeMillis();
        grid.onTouchEvent(MotionEvent.obtain(now, now, action, 100, 400, 0));
    }

    /** Slots are squares as large as the view allows for 2x3 and 3x3 grids. */
    @Test
    public void slotsFillTheView() {
        // Both grids expect square slots, width equal to height, and the smaller count gets the
        // larger slots.
        FlowGrid nine = gridOf(6, 1080, 1600);
        assertEquals(492, nine.slotWidth);
        assertEquals(492, nine.slotHeight);
        FlowGrid six = gridOf(4, 1080, 1600);
        assertEquals(599, six.slotWidth);
        assertEquals(599, six.slotHeight);
    }

    /** A new adapter, set while the last one still loads, gets slots for its own count and only its own items. */
    @Test
    public void newAdapterGetsItsOwnSlotsAndItems() throws Exception {
        CountDownLatch entered = new CountDownLatch(1), gate = new CountDownLatch(1);
        FlowGrid grid = new FlowGrid(RuntimeEnvironment.getApplication());
        grid.setAdapter(adapter("old", 6, entered, gate));
        grid.layout(0, 0, 1080, 1600);
        assertTrue(entered.await(5, TimeUnit.SECONDS));

        // The swap happens while the old load is held inside createBitmap for image 0.
        grid.setAdapter(adapter("new", 2, null, null));
        gate.countDown();
        waitLoaded(grid);
        Thread.sleep(200);
        assertEquals(2, grid.getImageCount());
        // 539 differs from the 492 of six items in the same 1080x1600 view, so the slots were
        // recomputed for the new count of 2.
        assertEquals(539, grid.slotWidth);
        draw(grid);

        String[] tags = new String[2];
        // One cell per new item; the listener stores each reported tag at its index.
        grid.setOnSelectListener((index, tag) -> tags[index] = (String) tag);
        touch(grid, MotionEvent.ACTION_DOWN);
        touch(grid, MotionEvent.ACTION_UP);
        // "new:0" rather than "old:0" shows the touch resolved against the new adapter's items.
        assertEquals("new:0", tags[0]);
    }

    /** A cancelled touch lets auto-move go on; with no slots (no photos) touches and auto-move find nothing. */
    @Test
    public void cancelledTouchAndEmptyGrid() throws Exception {
        FlowGrid grid = gridOf(3, 480, 800);
        waitLoaded(grid);
        touch(grid, MotionEvent.ACTION_DOWN);
        touch(grid, MotionEvent.ACTION_CANCEL);
        draw(grid);
        // -1 is the value this test treats as auto-move held, so after the cancel and a draw it
        // must be something else.
        assertNotEquals(-1L, grid.lastAutoMoveTime);

        FlowGrid empty = gridOf(0, 480, 800);
        waitLoaded(empty);
        touch(empty, MotionEvent.ACTION_DOWN);
        touch(empty, MotionEvent.ACTION_UP);
        // Set so auto-move is not held when draw runs; with no slots the draw must still finish
        // and the count stay 0.
        empty.lastAutoMoveTime = 1;
        draw(empty);
        assertEquals(0, empty.getImageCount());
    }
}
