package com.mivorio.dev530485.app487404;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.function.Consumer;

/**
 * Fetches what a track's source tells of it off the main thread, and hands the result to the
 * listener on the main thread.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, Object> {
    public interface Listener {
        void onTrackInfo(Object result);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread. AsyncTask skips it after a cancel.
        listener.onTrackInfo(result);
    }

    /**
     * The title, artist, album and year of the source that the given step hands the retriever,
     * each null where missing; null when the source cannot be read.
     */
    static String[] readTags(Consumer<MediaMetadataRetriever> setSource) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // A source that cannot be opened throws here. That gives null, and the finally
                // block still releases the retriever.
                setSource.accept(retriever);
            } catch (RuntimeException e) {
                return null;
            }
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            try {
                // Frees the native retriever on every path, including the early null return.
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
    }
}
