/*
 * Checks the launcher screen. Its list must hold the four screen titles in order, and its action
 * bar must have no up arrow. Tapping the second row must start the contact screen. On that screen,
 * the up entry must start the launcher with FLAG_ACTIVITY_CLEAR_TOP and finish itself.
 */
package com.mivorio.dev530485.app487404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheScreensOpensTheTappedOneAndUpLeadsBack() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        String[] titles = {"About", "Contact", "Website", "Radio"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
        // Masking the display options with DISPLAY_HOME_AS_UP gives 0 only when the up flag is not
        // set.
        assertEquals(0, launcher.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Position 1 is the "Contact" row.
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Contact24778.class.getName(), opened.getComponent().getClassName());

        // The contact screen is built from the intent the launcher started, so it runs exactly as
        // it would after the tap.
        Contact24778 contact = Robolectric.buildActivity(Contact24778.class, opened).setup().get();
        assertTrue((contact.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        contact.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(contact).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(contact.isFinishing());
    }
}
