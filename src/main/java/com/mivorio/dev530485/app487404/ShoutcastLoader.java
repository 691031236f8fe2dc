package com.mivorio.dev530485.app487404;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads a live stream server's status from its 7.html page. Gives ShoutcastInfo.none() where the
 * server has no such page or it cannot be read.
 */
public class ShoutcastLoader extends TrackInfoTask<String> {
    public ShoutcastLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        Uri stream = Uri.parse(urls[0]);
        String page = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try {
            HttpURLConnection connection = HttpUtils.openConnection(page, "text/html", null, 10000, 10000);
            // A null connection counts as no status.
            if (connection == null) {
                return ShoutcastInfo.none();
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastInfo.none();
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // A cancel stops the reading. AsyncTask then skips onPostExecute, so the
                    // listener hears nothing.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        body.write(buffer, 0, n);
                    }
                }
                // The line stands in the page's body; the tags around it are dropped.
                return ShoutcastInfo.parse(body.toString("UTF-8").replaceAll("<[^>]*>", "").trim());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            return ShoutcastInfo.none();
        }
    }
}
