package com.mivorio.dev530485.app487404;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The loading twin of AudioCacheSaver: reads one cache file per request on the worker thread,
 * registers the loaded map under the file's name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    private Cancellable cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still running, so the worker does not go on after the service is gone.
        if (cacheTask != null) {
            cacheTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FILENAME");
        // Stays ERROR for a missing or empty file name and for a read that fails other than by a
        // missing file.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            // A fresh signal per request; onDestroy cancels the one of the request in hand.
            cacheTask = new CancelSignal();
            try {
                map.load(this, fileName, cacheTask);
                // A cancelled load leaves a partial map, so it is not registered.
                if (cacheTask.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.register(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent();
        // The action ends with the result, e.g. "...AudioCacheLoader.broadcast.LOADED".
        broadcastIntent.setAction("com.mivorio.dev530485.app487404.AudioCacheLoader.broadcast." + result);
        // Receivers' filters must list CATEGORY_DEFAULT too, or the broadcast does not match them.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back with the answer, so the receiver can tell which request it
        // was.
        broadcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
