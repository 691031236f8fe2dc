/*
 * CacheTask result callback that stores a service and a file name but ignores the result: onResult
 * does nothing, whether success is true or false.
 */
package com.mivorio.dev530485.app487404;

final class IgnoredResultCallback
implements CacheTask.ResultCallback {
    final String fileName;
    final AudioCacheService service;

    IgnoredResultCallback(AudioCacheService service, String fileName) {
        this.service = service;
        this.fileName = fileName;
    }

    @Override
    public final void onResult(boolean success) {
    }
}
