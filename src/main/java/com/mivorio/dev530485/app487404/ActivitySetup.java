package com.mivorio.dev530485.app487404;

import android.app.Activity;
import android.media.AudioManager;

/**
 * Setup that a screen applies once its content is set.
 */
public final class ActivitySetup {
    private ActivitySetup() {
    }

    /** The volume keys change the app's music volume on the screen. */
    public static void apply(Activity activity) {
        // Holds for this screen even while nothing plays, until another stream is set.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
