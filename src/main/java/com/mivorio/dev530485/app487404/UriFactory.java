package com.mivorio.dev530485.app487404;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Forms the links that the app hands to other apps.
 */
public final class UriFactory {
    private UriFactory() {
    }

    /** The link as it is handed on; the tag tells which kind of link the caller saw. */
    public static Uri tagUri(Uri uri, int tag) {
        return uri;
    }

    /** An intent: link becomes the address it carries; other links stay as they are. */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            // Throws URISyntaxException on a malformed intent: link. getData is null when the
            // intent carries no address.
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}
