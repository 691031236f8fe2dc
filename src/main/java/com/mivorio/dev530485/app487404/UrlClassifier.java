package com.mivorio.dev530485.app487404;

import android.net.Uri;

/**
 * Tells the kinds of link apart and forms them for display.
 */
public final class UrlClassifier {
    /** The scheme of the app's own links. */
    public static final String APP_SCHEME = "mivorio";

    private UrlClassifier() {
    }

    public static boolean isAppLink(Uri uri) {
        // Compares the scheme exactly as written, case included.
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** Links that the WebView loads itself. */
    public static boolean isWebViewUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    public static String getDisplayUrl(Uri uri) {
        // Decodes percent escapes for display only. For example, a%20b shows as "a b".
        return Uri.decode(uri.toString());
    }

    /** A web address without its scheme and trailing slash. */
    public static String formatForDisplay(String url) {
        String shown = url.replaceFirst("^[a-zA-Z]+://", "");
        return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
    }

    /** A tel: link as the dialer takes it: tel://123 and tel:123 both give tel:123. */
    public static Uri toDialUri(Uri uri) {
        // fromParts encodes the number again, so the result is the plain tel: form.
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceFirst("^//", ""), null);
    }
}
