package com.mivorio.dev530485.app487404;

import android.os.Environment;

/**
 * Whether audio files can be downloaded to the device and deleted from it.
 */
public final class AutoDownloadSettings {
    private AutoDownloadSettings() {
    }

    /** True while external storage, where downloads go, is mounted for writing. */
    public static boolean isAvailable() {
        // MEDIA_MOUNTED_READ_ONLY and every other state count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
