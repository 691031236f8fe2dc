/*
 * Robolectric tests of the About57280 screen: its name, title and rendered description; its
 * buttons, which start a view intent for a web address or the app's own Website342275 screen for
 * an in-app link; a button with no address staying hidden; and the toasts shown when no app or
 * screen can open a link.
 */
package com.mivorio.dev530485.app487404;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void showsTheTextsAndOpensEachButtonsUrl() {
        About57280 about = Robolectric.setupActivity(About57280.class);
        assertEquals("Example Radio", text(about, R.id.name));
        assertEquals("Music and news, around the clock", text(about, R.id.title));
        // The description's HTML is rendered, not shown as tags.
        assertEquals("Example Radio plays music and local news all day.", text(about, R.id.description).split("\n")[0]);
        assertEquals(View.VISIBLE, about.findViewById(R.id.buttonLayout).getVisibility());

        about.findViewById(R.id.aboutUsFacebook).performClick();
        // Each call removes the next started intent, so the later call at the website click sees
        // only that click's intent.
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.facebook.com/example", view.getDataString());

        // The website button holds an in-app link: it opens the app's own Website screen.
        about.findViewById(R.id.aboutUsWebsite).performClick();
        assertEquals(Website342275.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aButtonWithoutUrlStaysHiddenAndAUrlNoAppOpensGivesTheToast() {
        About57280 about = Robolectric.setupActivity(About57280.class);
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsGooglePlus).getVisibility());

        // Robolectric now throws ActivityNotFoundException for an intent that no activity
        // resolves, which is what makes the Twitter click fail.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.aboutUsTwitter).performClick();
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
        // An app-scheme link naming no screen gives the "Failed to open" toast rather than the
        // no-app one.
        about.openUrl("mivorio://NoSuchScreen");
        assertEquals("Failed to open mivorio://NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Asserts visibility first, so every text checked is one the screen shows.
     */
    private static String text(About57280 about, int id) {
        TextView view = (TextView) about.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
