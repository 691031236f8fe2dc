package com.mivorio.dev530485.app487404;

import android.content.Context;

/**
 * The audio settings of the app's screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The kind of audio that the screens play: this app plays live radio streams. */
    public static AudioSourceType getAudioSourceType(Context context) {
        return AudioSourceType.STREAM;
    }
}
