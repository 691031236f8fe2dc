package com.mivorio.dev530485.app487404;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP GET requests and their bodies saved to files.
 */
public final class HttpUtils {
    /** Hears how a download goes, and can stop it. */
    public interface DownloadProgressListener {
        /** The body's length, or -1 when the server does not tell it. */
        void onTotalBytes(long totalBytes);

        /** How many bytes to copy between two onProgress calls. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long currentBytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET request for the URL with the Accept header (when given), the extra headers and
     * the time-outs. Returns null for a URL that is not HTTP.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        // Nothing connects yet; the request settings below must come before the first connect.
        URLConnection connection = new URL(url).openConnection();
        // HTTPS connections are HttpURLConnection too; e.g. a file: URL gives another type, and
        // null.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setRequestMethod("GET");
        http.setConnectTimeout(connectTimeoutMillis);
        http.setReadTimeout(readTimeoutMillis);
        if (accept != null) {
            http.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return http;
    }

    /** True when the answer's content type, without its parameters, is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            // An answer with no content type counts as acceptable.
            return false;
        }
        // E.g. "Audio/MPEG; charset=x" becomes "audio/mpeg"; the given types must be in lower case
        // to match.
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        return types.contains(type);
    }

    /**
     * Copies the answer's body to the file in chunks of the listener's buffer size, telling the
     * listener after each chunk. A failed answer throws; a stopped download leaves no file.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadProgressListener listener) throws IOException {
        try {
            int code = connection.getResponseCode();
            // getResponseCode sends the request; status 400 and above throws before any file is
            // made.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + connection.getURL());
            }
            // -1 when the server does not give the length.
            listener.onTotalBytes(connection.getContentLengthLong());
            // The size must be above 0: a chunk ends only when the buffer is full or the body
            // ends.
            byte[] buffer = new byte[listener.getBufferSize()];
            long total = 0;
            boolean stopped = false;
            File parent = file.getParentFile();
            // A folder that cannot be made shows up as FileNotFoundException from
            // FileOutputStream.
            if (parent != null) {
                parent.mkdirs();
            }
            // An exception while copying leaves the part written so far.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int chunk;
                do {
                    chunk = 0;
                    // Fills the whole buffer unless the body ends: 10,000 bytes with a 4,096
                    // buffer give onProgress 4,096, 8,192 and 10,000.
                    for (int n; chunk < buffer.length && (n = in.read(buffer, chunk, buffer.length - chunk)) != -1; ) {
                        chunk += n;
                    }
                    out.write(buffer, 0, chunk);
                    total += chunk;
                    stopped = listener.onProgress(total);
                } while (chunk == buffer.length && !stopped);
            }
            if (stopped) {
                // Deleted after the streams are closed.
                file.delete();
            }
        } finally {
            // Runs on every exit, failed answers included.
            connection.disconnect();
        }
    }
}
