package com.mivorio.dev530485.app487404;

import java.util.Locale;

/**
 * Formats a playback position for the screens.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on; a negative time counts as 0. */
    public static String format(int millis) {
        // Integer division drops the part below a second. For example, 3,725,999 ms gives 1:02:05.
        // Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
