/*
 * Tests the Website342275 screen by driving its WebView through Robolectric shadows instead of
 * loading real pages. Each test sets up its own activity, finds the WebView by id, takes the
 * WebViewClient and WebChromeClient off its shadow and calls their callbacks directly. Intents the
 * screen starts are read back from the activity shadow's started-activity queue, and toasts and
 * dialogs from ShadowToast and ShadowDialog.
 */
package com.mivorio.dev530485.app487404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    @Test
    public void loadsTheConfiguredPageOrTheNamedAssetPage() {
        // With no extra the screen loads index.html from its asset folder. With the
        // NAVIGATION_PAGE extra "/news.html", that path is appended after the folder name.
        assertEquals("file:///android_asset/Website342275/index.html", webView(Robolectric.setupActivity(Website342275.class)).getUrl());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website342275.class)
                .putExtra("com.mivorio.dev530485.app487404.NAVIGATION_PAGE", "/news.html");
        Website342275 website = Robolectric.buildActivity(Website342275.class, intent).setup().get();
        assertEquals("file:///android_asset/Website342275/news.html", webView(website).getUrl());
    }

    @Test
    public void linksGoToTheirIntents() {
        Website342275 website = Robolectric.setupActivity(Website342275.class);
        // Each scheme maps to one action with the URL kept as the intent data: tel goes to DIAL,
        // sms to SENDTO, and mailto, geo, market and vnd.youtube to VIEW.
        assertEquals(Intent.ACTION_DIAL + " tel:123", follow(website, "tel:123"));
        assertEquals(Intent.ACTION_VIEW + " mailto:a@example.com", follow(website, "mailto:a@example.com"));
        assertEquals(Intent.ACTION_VIEW + " geo:1,2", follow(website, "geo:1,2"));
        assertEquals(Intent.ACTION_VIEW + " market://details?id=x", follow(website, "market://details?id=x"));
        assertEquals(Intent.ACTION_SENDTO + " sms:123", follow(website, "sms:123"));
        assertEquals(Intent.ACTION_VIEW + " vnd.youtube:abc", follow(website, "vnd.youtube:abc"));
        assertTrue(client(website).shouldOverrideUrlLoading(webView(website), "mivorio://About57280"));
        assertEquals(About57280.class.getName(), shadowOf(website).getNextStartedActivity().getComponent().getClassName());
        // Web pages stay in the WebView.
        assertFalse(client(website).shouldOverrideUrlLoading(webView(website), "https://www.example.com/"));
        // getNextStartedActivity removes the intent it returns, so null here shows that the https
        // link started nothing after the About57280 intent was consumed.
        assertNull(shadowOf(website).getNextStartedActivity());
    }

    @Test
    public void linksThatNoAppTakesGiveTheirToast() {
        Website342275 website = Robolectric.setupActivity(Website342275.class);
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, which drives the screen into its toast fallbacks.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] cases = {
                {"tel:123", "No phone app available"},
                {"mailto:a@example.com", "No email app is set up"},
                {"geo:1,2", "No app found to show this location"},
                {"market://details?id=x", "No app store found to open this link"},
                {"sms:123", "No app found to open this link"},
                {"mivorio://NoSuchScreen", "Failed to open mivorio://NoSuchScreen"},
        };
        for (String[] c : cases) {
            // Every case still returns true, so a link that fails is reported as handled rather
            // than handed back to the WebView.
            assertTrue(client(website).shouldOverrideUrlLoading(webView(website), c[0]));
            // c[0] is the assertion message, so a failure names the link that produced the wrong
            // toast.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshSpinsWhileLoadingAndReloadsTheCurrentPage() {
        Website342275 website = Robolectric.setupActivity(Website342275.class);
        // Runs pending main-thread tasks before the toolbar menu is queried.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((Toolbar) website.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        WebView webView = webView(website);
        client(website).onPageStarted(webView, "https://www.example.com/a", null);
        // While a page is loading, the refresh item's action view is a ProgressBar; onPageFinished
        // sets it back to null.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client(website).onPageFinished(webView, "https://www.example.com/a");
        assertNull(refresh.getActionView());

        // The WebView is moved to about:blank first. Landing on page a after refresh therefore
        // shows that refresh loads the page last reported by onPageStarted, not whatever the
        // WebView currently shows.
        webView.loadUrl("about:blank");
        website.onOptionsItemSelected(refresh);
        assertEquals("https://www.example.com/a", webView.getUrl());
    }

    @Test
    public void aFailedMainPageShowsTheRetryDialogButAFailedImageDoesNot() {
        Website342275 website = Robolectric.setupActivity(Website342275.class);
        WebView webView = webView(website);
        client(website).onPageStarted(webView, "https://www.example.com/a", null);
        // An error for a URL other than the started page, here an image, opens no dialog. The same
        // error for the started URL blanks the view and shows the retry dialog.
        client(website).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "https://www.example.com/logo.png");
        assertNull(ShadowDialog.getLatestDialog());

        client(website).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "https://www.example.com/a");
        assertEquals("about:blank", webView.getUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button retries the failed page once the looper runs its posted work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.example.com/a", webView.getUrl());
    }

    @Test
    public void aGeolocationPromptIsRefusedWhileGeolocationIsOff() {
        Website342275 website = Robolectric.setupActivity(Website342275.class);
        // The one-slot array lets the anonymous callback record its answer. It stays null if
        // invoke is never called, so the FALSE check also proves the callback ran.
        final Boolean[] allowed = new Boolean[1];
        shadowOf(webView(website)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        allowed[0] = allow;
                    }
                });
        assertEquals(Boolean.FALSE, allowed[0]);
    }

    /**
     * Asserts the link is consumed and renders the started intent as "action data", e.g.
     * "android.intent.action.DIAL tel:123". It throws NullPointerException if no activity was
     * started.
     */
    private static String follow(Website342275 website, String url) {
        assertTrue(client(website).shouldOverrideUrlLoading(webView(website), url));
        Intent intent = shadowOf(website).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }

    private static WebView webView(Website342275 website) {
        return (WebView) website.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Website342275 website) {
        // Returns the client the activity installed with setWebViewClient, read from the WebView's
        // shadow.
        return shadowOf(webView(website)).getWebViewClient();
    }
}
