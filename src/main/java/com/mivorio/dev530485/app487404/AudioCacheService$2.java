package com.mivorio.dev530485.app487404;

/**
 * Result callback that keeps the service and file name but ignores the reported result.
 */
final class AudioCacheService$2
implements CacheTask.ResultCallback {
    final String fileName;
    final AudioCacheService service;

    AudioCacheService$2(AudioCacheService audiocacheservice, String s) {
        service = audiocacheservice;
        fileName = s;
    }

    @Override
    public final void onResult(boolean flag) {
    }
}
