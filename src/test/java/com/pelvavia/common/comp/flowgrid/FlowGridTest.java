package com.pelvavia.common.comp.flowgrid;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowGridTest {

    private static FlowGrid gridOf(final int count, int width, int height) {
        FlowGrid grid = new FlowGrid(RuntimeEnvironment.getApplication());
        grid.setAdapter(new FlowGrid.ImageAdapter() {
            @Override
            public Bitmap createBitmap(int imageIndex, int width, int height) {
                return null;
            }

            @Override
            public Object getItem(int imageIndex) {
                return imageIndex;
            }

            @Override
            public int getCount() {
                return count;
            }
        });
        grid.layout(0, 0, width, height);
        return grid;
    }

    /** Rule of job 9: slots are squares as large as the view allows for 2x3 and 3x3 grids. */
    @Test
    public void slotsFillTheView() {
        FlowGrid nine = gridOf(6, 1080, 1600);
        assertEquals(492, nine.slotWidth);
        assertEquals(492, nine.slotHeight);
        FlowGrid six = gridOf(4, 1080, 1600);
        assertEquals(599, six.slotWidth);
        assertEquals(599, six.slotHeight);
    }
}
