package com.mivorio.dev530485.app487404;

/**
 * Work that reports the changing state of the audio items it handles.
 */
public interface PlaylistTask {
    interface Listener {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
