package com.mivorio.dev530485.app487404;

/**
 * One audio item in the cache: where its file is, whether it is downloaded (flagged) and what is
 * happening to it.
 */
public class CacheItem {
    public enum CacheState {
        /**
         * Cache files store states by name, so renaming or removing one makes older files fail to
         * load.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean flagged;
    public CacheState state = CacheState.NONE;
    /** The path of the item's file. */
    public String fileName = "";
    /** The bytes played or downloaded so far. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
