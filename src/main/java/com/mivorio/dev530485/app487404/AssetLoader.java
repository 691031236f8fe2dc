package com.mivorio.dev530485.app487404;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an audio file in the app's assets: title, artist, album and year, or null
 * when it cannot be read.
 */
public class AssetLoader extends TrackInfoTask<AssetFileDescriptor> {
    public AssetLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(final AssetFileDescriptor... files) {
        // An asset shares the package file with others, so the descriptor needs its offset and
        // length to mark the asset's bytes.
        return readTags(retriever -> retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength()));
    }
}
