package com.mivorio.dev530485.app487404;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web: title, artist, album and year, or null when it
 * cannot be read.
 */
public class MetadataLoader extends TrackInfoTask<String> {
    public MetadataLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(final String... urls) {
        return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }
}
