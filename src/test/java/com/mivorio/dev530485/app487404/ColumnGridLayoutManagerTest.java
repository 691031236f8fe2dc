/*
 * Checks that under an extra-large landscape configuration, a grid manager built with a count of 2
 * ends up with more than 2 columns once its list is attached and laid out. It also checks that
 * removing the list and adding it back leaves the column count unchanged.
 */
package com.mivorio.dev530485.app487404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ColumnGridLayoutManagerTest {

    @Test
    public void aLargeScreenTakesMoreColumnsAndKeepsThemWhenTheListIsAttachedAgain() {
        // The list is placed inside a real activity so that its context carries the configured
        // screen qualifiers.
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new RecyclerView(activity);
        root.addView(list);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        // Running the main looper lets the posted layout pass happen before the span count is
        // read.
        Broadcasts.idle();
        int columns = grid.getSpanCount();
        assertTrue(columns > 2);
        root.removeView(list);
        root.addView(list);
        Broadcasts.idle();
        assertEquals(columns, grid.getSpanCount());
    }
}
