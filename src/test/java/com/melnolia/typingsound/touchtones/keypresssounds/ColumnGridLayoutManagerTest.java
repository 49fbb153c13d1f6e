/*
 * Checks that ColumnGridLayoutManager derives its column count from the grid's width. Attached to
 * a grid that has already been measured, it sets the count right away; attached before layout, it
 * keeps the base count until the first layout pass gives the grid a width.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A landscape 1440 x 1080 px screen: base 3 gives a target column of 1080 / 3 = 360 px, so a grid
 * as wide as the screen gets 4 columns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1440dp-h1080dp-land-mdpi")
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private RecyclerView grid;

    @Before
    public void setUp() {
        // setup takes the activity through create, start and resume, so content set later is
        // attached to a live window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new RecyclerView(activity);
    }

    @Test
    public void attachingToAMeasuredGridSetsTheColumnCount() {
        activity.setContentView(grid);
        // Idling runs the pending layout pass; at mdpi one dp is one pixel, so the grid is 1440 px
        // wide.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1440, grid.getWidth());

        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layoutManager);
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    public void aGridWithNoWidthOnAttachGetsItsCountAfterLayout() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layoutManager);
        activity.setContentView(grid);
        // No layout has run yet, so the width is 0 and the count stays at the base of 3.
        assertEquals(3, layoutManager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        // After layout, 1440 px divided into 360 px columns gives 4.
        assertEquals(4, layoutManager.getSpanCount());
    }
}
