/*
 * Shows web content in a WebView and decides, link by link, whether the WebView loads a URL itself
 * or hands it to another app. App links and the tel, sms, mailto, geo, market and vnd.youtube
 * schemes go to intents. Other URLs load in place, or open externally when handleIntentSchemes is
 * set. The page clients, the menu and the lifecycle methods share currentUrl, pageLoading,
 * refreshItem and resumed to drive retry, refresh, the loading spinner and the connection-error
 * dialog. The pending geolocation fields carry a WebView location prompt across the runtime
 * permission request until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev530485.app487404;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website342275 extends MivorioActivity {
    /**
     * Shared by every instance of the activity; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
    // include geo permissions to allow websites to request location information
    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Last URL whose load started, excluding about:blank. Refresh and the Retry button reload it,
     * and showConnectionError compares failing URLs against it, so only failures of the main page
     * show the dialog.
     */
    private String currentUrl;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo only while it still holds -1.
     */
    int themeId = -1;
    /**
     * Assigned in onCreate. invokeWebViewMethod and onOptionsItemSelected check it for null;
     * onKeyDown and onSaveInstanceState use it directly.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs. While a page loads, its action view is swapped
     * for a ProgressBar.
     */
    MenuItem refreshItem;
    private int unusedState = -1;
    /**
     * When false, sms and smsto links go to openExternalApp and unmatched URLs load in the
     * WebView. When true, those links skip the sms branch and reach the external-open branch
     * instead.
     */
    private boolean handleIntentSchemes = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it to start
     * the spinner if the menu is built during a load.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether location prompts are
     * granted or denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; the connection-error dialog is only built while it is
     * true.
     */
    private boolean resumed;

    /**
     * Held while a location permission request is outstanding, then answered and cleared in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website" ;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website342275_activity_title);
    }

    /**
     * Routes every navigation through handleUrlOverride. lastUrl remembers the last URL handled so
     * the about:blank error page can be left by retrying it.
     */
    private final class WebViewClientImpl extends WebViewClient {
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ variant; the request URI goes straight to the shared routing logic.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is not parsed. It is recorded as lastUrl and the navigation is
            // consumed by returning true.
            if (url!=null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        /**
         * Returns true when the WebView must not load the URI itself, because it was handed to an
         * app or consumed, and false to let the WebView load it. Checks run in order: app links,
         * then the fixed schemes, then the handleIntentSchemes catch-all, then in-place loading.
         * For example, "tel:123" becomes a dial intent and returns true, while an ordinary web URL
         * with handleIntentSchemes false is recorded in lastUrl and returns false.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if(UrlClassifier.isAppLink(uri)) {
                // Try to open the link inside the app
                if(!IntentLauncher.openInApp(Website342275.this, uri)) {
                    // Failure to open inside the app only shows a toast; the navigation is
                    // consumed either way.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlClassifier.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

                }
                lastUrl = uri.toString();

                return true;
            }
            else if("tel".equals(scheme)) {
                // Telephone link
                // Use ACTION_DIAL to open the device's phone app with number ready to call
                startIntentWithFallback(Intent.ACTION_DIAL, UriFactory.tagUri(UrlClassifier.toDialUri(uri), 5432), R.string.dialer_not_available);
                // Every fixed-scheme branch returns true whether or not an app was found; the
                // helpers already toast on failure.
                return true;
            }
            else if(!handleIntentSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // SMS message
                // send to an external messaging app
                openExternalApp(UriFactory.tagUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                // Link to send an email message
                startIntentWithFallback(Intent.ACTION_VIEW, UriFactory.tagUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if("geo".equals(scheme)) {
                // Link to open a location in a maps app
                startIntentWithFallback(Intent.ACTION_VIEW, UriFactory.tagUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                // link to an app in Google Play Store, open in the play store app
                startIntentWithFallback(Intent.ACTION_VIEW, UriFactory.tagUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if("vnd.youtube".equals(scheme)) {
                // Youtube link, open in youtube app
                startIntentWithFallback(Intent.ACTION_VIEW, UriFactory.tagUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if(handleIntentSchemes) {
                // All other urls are opened outside the web view

                Uri newUri = null;
                // newUri is declared outside the try so the catch path can tell whether conversion
                // finished before the failure. It then picks which URL the error toast names.
                try {
                    // Even in this mode, URLs classified for the WebView load in place by
                    // returning false.
                    if(UrlClassifier.isWebViewUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    newUri = UriFactory.toExternalUri(uri);
                    url = newUri.toString();

                    // Only a missing handler is caught here, so that case still records lastUrl
                    // and consumes the link. Any other exception goes to the outer catch.
                    try {
                        IntentLauncher.openUrl(view.getContext(), url);
                    }
                    catch(ActivityNotFoundException anf) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                }
                catch(Exception e) {
                    // fall through to the error message below
                }

                // Error path. The toast names the formatted original URL if it is a WebView URL,
                // else the converted URL if conversion succeeded, else the original. All three
                // consume the navigation.
                if(UrlClassifier.isWebViewUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlClassifier.formatForDisplay(UrlClassifier.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
                else if(newUri!=null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlClassifier.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlClassifier.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }
            else {
                // Either web url or internal app asset ("file:///android_asset/")
                if("file:///android_asset/webkit/".equals(url)) {
                    // Let the web view load its internal webkit page
                    return false;
                }
                else if("about:blank".equalsIgnoreCase(url)) {
                    // an error page has been displayed, try to re-display last link
                    Uri lastUri = Uri.parse(lastUrl);
                    // about:blank is what showConnectionError loads, so this branch goes back to
                    // lastUrl. If that URL used one of the listed schemes, it is routed through
                    // handleUrlOverride again, because the WebView cannot load it. For example,
                    // lastUrl "mailto:x" reopens the mail app instead of calling loadUrl.
                    boolean lastUrlWasIntentScheme = false;
                    if(lastUri!=null) {
                        String lastScheme = lastUri.getScheme();
                        if("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                                || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            lastUrlWasIntentScheme = true;
                        }
                    }

                    if(lastUrlWasIntentScheme) {
                        // Handle the last link again
                        handleUrlOverride(view, lastUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Plain web or asset URL: remember it and fall through to return false so the
                // WebView loads it.
                lastUrl = url;
            }
            return false;
        }

        /**
         * Records lastUrl before the attempt so the about:blank branch can retry it. Any exception
         * shows fallbackStringRes, unless that is 0. The return value tells whether an activity
         * started; callers return true regardless.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackStringRes) {
            // Create the default action (with a lack of confidence, since we can't be sure that there is a suitable app)
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (fallbackStringRes!=0) {
                    Toast.makeText(getApplicationContext(), fallbackStringRes, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like startIntentWithFallback, but IntentLauncher builds the intent from both URI and
         * scheme, and any failure shows the generic no-app toast.
         */
        private boolean openExternalApp(Uri uri, String scheme) {
            // Create the default action (with a lack of confidence, since we can't be sure that there is a suitable app)
            lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the spinner and flushes cookies. Clearing history after about:blank keeps back
            // navigation off the blank error page.
            pageLoading = false;
            if(refreshItem!=null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so currentUrl keeps the failed page for Retry and refresh.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            animateRefreshItem();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors are never ignored
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            // Both error callbacks funnel into showConnectionError with the failing URL.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This API 24+ callback also fires for subresources; the currentUrl check in
            // showConnectionError filters those out.
            String failingUrl = request.getUrl().toString();
            showConnectionError(view, failingUrl);
        }

        /**
         * Only acts when the failing URL is the page being shown. It replaces the content with
         * about:blank, then shows the dialog only while resumed and not finishing, so no dialog is
         * built for a paused or closing activity.
         */
        private void showConnectionError(final WebView view, String failingUrl) {
            if(currentUrl !=null && currentUrl.equals(failingUrl)) { // check that it is actually the URL we are trying to display/load before showing error dialog
                view.loadUrl("about:blank");
                if(resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website342275.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // currentUrl still names the failed page, because onPageStarted skips
                            // about:blank.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failed call is ignored, and nothing happens before webView exists.
     */
    private void invokeWebViewMethod(String name) {
        if(webView!=null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            }
            catch (NoSuchMethodException e) {
                // Ignore
            }
            catch (IllegalAccessException e) {
                // Ignore
            }
            catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);

    }

    @Override
    protected boolean isToolbarEnabled() { return true;}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Setup order matters: both clients and all settings are in place before any load starts.
        // The page source is then chosen: the NAVIGATION_PAGE extra, else saved state, else the
        // default resource URL.
        super.onCreate(savedInstanceState);

        if(themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        setToolbarTitle(R.string.Website342275_activity_title);

        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeClientImpl());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new Website342275.WebViewClientImpl());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, mixed content runs in compatibility mode and third-party cookies
        // are accepted.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom settings follow zoomEnabled, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false); // Turning this off means the zoom pop-up doesn't appear
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {

            // Handles/views downloaded files if possible

            @Override
            public void onDownloadStart(String url, String downloadUserAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Tries to view the download with its MIME type. If no activity handles it, the
                // URL is passed to IntentLauncher.openUrl; only ActivityNotFoundException is
                // caught.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website342275.this.startActivity(intent);
                }
                catch(ActivityNotFoundException anf) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }

            }
        });

        Intent i = getIntent();
        String page = "";
        if(i!=null) {
            page = i.getStringExtra("com.mivorio.dev530485.app487404.NAVIGATION_PAGE");
        }

        if(page!=null && !page.equals("")) {
            webView.loadUrl("file:///android_asset/Website342275" + page);
        }
        else {
            // Saved back/forward state is restored only when no page extra was given.
            if(savedInstanceState!=null) {
                // restore web view state
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Website342275_webview_content));
            }
        }

        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captures the refresh item. If a load started before the menu existed, the spinner starts
        // now.
        refreshItem = menu.findItem(R.id.refresh);
        if(pageLoading) {
            animateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Puts a ProgressBar in place of the refresh icon; onPageFinished clears it. Does nothing
     * before the menu exists.
     */
    protected final void animateRefreshItem() {
        if(refreshItem!=null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only at the first entry does the activity
        // handle it.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                if(webView!=null) {
                    // currentUrl is preferred over reload() so that, after an error page, the
                    // failed page is requested again rather than about:blank. reload() is used
                    // only before any page has started.
                    if(currentUrl !=null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pauses the WebView and cookie syncing. Clearing resumed suppresses error dialogs while
        // in the background.
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed=false;
    }

    @Override
    protected void onResume() {
        // Mirrors onPause: WebView and cookie sync resume, and error dialogs are allowed again.
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed=true;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Stores the WebView back/forward list that onCreate restores when no page extra is
        // present.
        webView.saveState(state);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }



    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same layout and placement as onCreate.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Answers WebView geolocation prompts against the runtime location permissions and grows
     * database quota on demand.
     */
    private final class WebChromeClientImpl extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Disabled: deny at once. Both permissions held: allow without retaining (third
            // argument false). Otherwise store the callback, show a rationale dialog or request
            // directly with code 1, and answer later in onRequestPermissionsResult.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website342275.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website342275.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                } else {

                    // Stored before any request; a second prompt arriving before the result
                    // replaces the first callback.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website342275.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website342275.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String rationale = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the permission request. Cancel or dismissing the
                                // dialog denies the pending origin at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website342275.this,
                                                locationPermissions,
                                                1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };


                        AlertDialog.Builder builder = new AlertDialog.Builder(Website342275.this);
                        builder.setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener);

                        builder.create().show();
                    } else {
                        // No explanation needed, we can request the permission.

                        ActivityCompat.requestPermissions(Website342275.this,
                                locationPermissions,
                                1);
                    }
                }
            }
            else{
                callback.invoke(origin, false, false);
            }
        }




        /**
         * Grants double the new estimate; for example, an estimate of 5 MB becomes a quota of 10
         * MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String dbName, long currentDiskSize, long newEstimatedSizeTotal, long totalDiskQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // This is called when the sqlite database is about to reach an online storage space limit
            // Just increase the available size.

            quotaUpdater.updateQuota(newEstimatedSizeTotal*2);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the location requests above. The result applies only if a callback is
            // pending; otherwise it goes to the superclass.
            case 1: {
                if (pendingGeoCallback!=null && pendingGeoOrigin!=null) {
                    // If request is cancelled, the result arrays are empty.
                    boolean allow = false;
                    // Allowed only when results exist and every entry is granted. For example,
                    // fine granted and coarse denied gives false, and a cancelled request with an
                    // empty array also gives false.
                    if (grantResults.length > 0) {
                        allow = true;
                        for(int i = 0;i<grantResults.length;i++) {
                            if(grantResults[i]!=PackageManager.PERMISSION_GRANTED) {
                                allow = false;
                            }
                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
                    // Cleared after answering so a later result cannot reuse a stale callback.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                }
                else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

    }
}
