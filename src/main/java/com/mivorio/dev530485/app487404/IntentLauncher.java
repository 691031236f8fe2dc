package com.mivorio.dev530485.app487404;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links, phone numbers, mail addresses and map places in other apps, and the app's own
 * mivorio: links (mivorio://Screen/page) in its screens.
 */
public final class IntentLauncher {
    private static final String NAVIGATION_PAGE = "com.mivorio.dev530485.app487404.NAVIGATION_PAGE";

    private IntentLauncher() {
    }

    public static boolean isHandledInternally(String url) {
        return UrlClassifier.isAppLink(Uri.parse(url));
    }

    public static boolean handleInternally(Activity activity, String url) {
        return openInApp(activity, Uri.parse(url));
    }

    /**
     * Opens the screen that the link's host names; its path is handed on as the page to show.
     * Returns false when the app has no such screen.
     */
    public static boolean openInApp(Activity activity, Uri uri) {
        String screen = activity.getPackageName() + "." + uri.getHost();
        Intent intent = new Intent().setClassName(activity, screen);
        if (uri.getHost() == null || activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        if (uri.getPath() != null && !uri.getPath().isEmpty()) {
            intent.putExtra(NAVIGATION_PAGE, uri.getPath());
        }
        activity.startActivity(intent);
        return true;
    }

    /** Throws ActivityNotFoundException when no app opens the URL. */
    public static void launch(Context context, String url) {
        openUrl(context, url);
    }

    /** Throws ActivityNotFoundException when no app opens the URL. */
    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void dialPhone(Context context, String number) {
        startOrTell(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)), R.string.dialer_not_available);
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startOrTell(context, intent, R.string.no_email_clients_configured);
    }

    /** The coordinates are "latitude,longitude"; the title labels the pin. */
    public static void showMapAtCoordinates(Context context, String coordinates, String title) {
        showMap(context, "geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + title + ")"));
    }

    public static void showMapAtAddress(Context context, String address, String title) {
        showMap(context, "geo:0,0?q=" + Uri.encode(address + " (" + title + ")"));
    }

    /** The intent that hands a link of the given scheme (sms, smsto) to its app. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    private static void showMap(Context context, String geoUri) {
        startOrTell(context, new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)), R.string.no_app_found_to_open_map_location);
    }

    private static void startOrTell(Context context, Intent intent, int messageRes) {
        try {
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
