/*
 * An IntentService that downloads a URL to a file on its worker thread, one queued request at a
 * time, and reports start, progress, completion, cancellation and errors as local broadcasts. Each
 * broadcast carries the extras of the request that caused it. Cancel intents are checked in
 * onStartCommand on the main thread, so they can reach the download that is already running. They
 * are matched against the sourceUri and timestamp fields, which onHandleIntent sets for the
 * current request. A match sets the shared volatile flags, which DownloadProgressBroadcaster hands
 * back to HttpUtils on each progress callback. A Wi-Fi lock is taken for the length of each
 * transfer when one can be created.
 */
package com.mivorio.dev530485.app487404;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Written on the main thread by a matching cancel or by onDestroy, and read on the worker
     * thread, so it must be volatile.
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the request being handled, written by onHandleIntent and compared
     * by onStartCommand when a cancel arrives.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so setting its flag affects only the newest transfer.
     */
    DownloadProgressBroadcaster progressListener;

    public FileDownloader()
    {
        // IntentService uses this string to name its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (action != null && action.equals("com.mivorio.dev530485.app487404.FileDownloader.action.CANCEL"))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.mivorio.dev530485.app487404.extra.TIMESTAMP", 0);
                // A timestamp of 0 on either side matches any download; otherwise the cancel must
                // be at least as new as the download. With a current timestamp of 1000, a cancel
                // stamped 900 is ignored, while 1000 or 1200 matches.
                final boolean isActiveDownload = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                // A null URI cancels whatever is running; an empty URI never matches; any other
                // URI must equal the current sourceUri.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && isActiveDownload))
                {
                    cancelled = true;

                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // The report names the running download's URI, not the cancel's, and copies
                    // the cancel intent's extras.
                    broadcastCancelled(sourceUri, intent);
                    // This stops the whole service, not only this request, and leads to onDestroy.
                    stopSelf();
                }
            }
        }

        // Every intent, including cancel, still goes to the queue; onHandleIntent then reports the
        // cancel again if cancelled is still set, and otherwise drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Setting the flags here means a download still running on the worker thread sees the
        // cancellation at its next progress callback.
        cancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // These are stored in fields before the download starts so that onStartCommand can match
        // cancels against them. A cancel intent handled here also overwrites them with its own
        // extras.
        sourceUri = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev530485.app487404.extra.TIMESTAMP", 0);
        final String path = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.TO_PATH");
        final String acceptsMimeType = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev530485.app487404.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev530485.app487404.extra.OVERWRITE", true);

        if (sourceUri != null && path != null)
        {
            cancelled = false;
            // A null result means the download failed and the error has already been broadcast.
            // When overwrite is off and the file exists, the existing file comes back and is
            // reported as downloaded without being fetched.
            File result = downloadFile(sourceUri, path, acceptsMimeType, unacceptableMimeTypes, overwrite, intent);

            // cancelled is cleared as each download starts, so a cancel reaches only the one that
            // it was meant for.
            if (cancelled)
                broadcastCancelled(sourceUri, intent);
            else if (result != null)
                broadcastDownloaded(sourceUri, result.getAbsolutePath(), intent);
        }
        else if (cancelled)
        {
            // Reached by a request lacking a source or target, typically a queued cancel, while
            // the flag is still set; the URI reported is the one just read from this intent.
            broadcastCancelled(sourceUri, intent);
        }
        else if (!"com.mivorio.dev530485.app487404.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // A cancel that matched nothing is dropped silently; any other incomplete request is
            // reported as an error.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Resolves the target file, skips the fetch when the file exists and overwrite is off, then
     * holds a Wi-Fi lock, announces the start and streams the response through HttpUtils. It
     * returns the file, or null after an IOException, which is broadcast as an error. The
     * IllegalArgumentException for an unknown filename is not caught here and leaves
     * onHandleIntent.
     */
    private File downloadFile(String sourceUri, String targetPath, String acceptsMimeType, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent)
    {
        File result;

        if (sourceUri != null && targetPath != null)
        {
            result = new File(targetPath);

            if (result.isDirectory())
            {
                // The file in that folder is named after the source URI.
                String filename = URLUtil.guessFileName(sourceUri, null, null);

                if (filename != null)
                    result = new File(result, filename);
                else
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            if (!overwrite && result.exists())
                return result;

            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try
            {
                if (wifiLock != null)
                {
                    // Without reference counting, the single release in the finally block undoes
                    // the acquire however it went.
                    wifiLock.setReferenceCounted(false);

                    try
                    {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException ex)
                    {
                        // A failed acquire is only logged, and the download goes ahead without the
                        // lock.
                        ex.printStackTrace();
                    }
                }

                // Broadcast that download is starting
                String absolutePath = result.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev530485.app487404.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                    intent.putExtras(sourceIntent.getExtras());
                intent.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", sourceUri);
                intent.putExtra("com.mivorio.dev530485.app487404.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(intent);

                // A fresh listener is made for each download with a copy of the request intent. It
                // is published in the field so that onStartCommand and onDestroy can flag it
                // mid-transfer.
                progressListener = new DownloadProgressBroadcaster(sourceUri, new Intent(sourceIntent));
                DownloadProgressBroadcaster listener = progressListener;

                if (sourceUri == null)
                    throw new IllegalArgumentException("spec cannot be null");

                HttpURLConnection connection = HttpUtils.openConnection(sourceUri, acceptsMimeType, null, 30000, 60000);

                // When openConnection gives null, nothing is fetched, but result still points at
                // the target and is returned.
                if (connection != null)
                {
                    if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");

                    HttpUtils.downloadToFile(connection, result, listener);
                }
            }
            catch (IOException ex)
            {
                result = null;
                ex.printStackTrace();
                broadcastError(sourceUri, ex.getMessage(), sourceIntent);
            }
            finally
            {
                // isHeld is checked because the acquire may have thrown or the lock may be null.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        else
        {
            result = null;
        }

        return result;
    }

    /**
     * This and the other three broadcast helpers follow one pattern: a new intent with the DEFAULT
     * category, the request's extras, then the fields specific to the event written over them.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530485.app487404.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev530485.app487404.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530485.app487404.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530485.app487404.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev530485.app487404.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called only by DownloadProgressBroadcaster, once per progress callback while no cancel is
     * set.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530485.app487404.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev530485.app487404.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev530485.app487404.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The listener HttpUtils calls while downloading. totalBytes stays 0 until onTotalBytes runs,
     * so earlier calls get the 2 MiB buffer floor and report a total of 0.
     */
    private final class DownloadProgressBroadcaster implements HttpUtils.DownloadProgressListener
    {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        DownloadProgressBroadcaster(String fromUri, Intent requestIntent)
        {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void onTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize()
        {
            // The buffer is 5% of the total size, but never less than 2 MiB nor more than 5 MiB,
            // so 100 MiB and 1 GiB give 5 MiB and 10 MiB gives 2 MiB.
            return (int)Math.min(Math.max((long)(totalBytes * 0.05), 2 * 1024 * 1024), 5 * 1024 * 1024);
        }

        /**
         * Once the flag is set, no further progress is broadcast, and true is returned to
         * HttpUtils on every later call.
         */
        @Override
        public final boolean onProgress(long currentBytes)
        {
            if (!cancelled)
                broadcastProgress(fromUri, currentBytes, totalBytes, requestIntent);

            return cancelled;
        }
    }
}
