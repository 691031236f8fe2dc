package com.mivorio.dev530485.app487404;

/**
 * Where an audio item's sound comes from; the names are the values of the screens' track type
 * arrays, in lower case.
 */
public enum AudioSourceType {
    /** A live stream: it has no end and cannot be downloaded. */
    STREAM,
    /** A file on a web server. */
    FILE,
    /** A file in the app's assets. */
    ASSET;

    public boolean isLive() {
        // Only STREAM is live: the service reports streaming and items show their URL for it
        // alone.
        return this == STREAM;
    }
}
