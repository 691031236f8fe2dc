package com.mivorio.dev530485.app487404;

/**
 * Work on an audio cache file that reports whether it succeeded.
 */
public interface CacheTask {
    interface ResultCallback {
        /**
         * true when the work on the cache file succeeded.
         */
        void onResult(boolean success);
    }
}
