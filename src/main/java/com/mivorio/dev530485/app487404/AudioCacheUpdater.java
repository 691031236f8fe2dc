/*
 * Marks one entry of an AudioCacheMap as downloaded on the IntentService worker thread. For a
 * SET_DOWNLOADED request it checks the file name, key and path extras, loads the map from that
 * file, sets the entry's path, flag and DOWNLOADED status, then saves the map back. The outcome is
 * reported by local broadcast as SAVED, CANCELLED or ERROR with the request's extras. The load and
 * save phases each run under a fresh CancelSignal stored in cacheTask. A CANCEL action handled in
 * onStartCommand on the main thread, or onDestroy, trips that signal. Foreground handling matches
 * AudioCacheSaver: onStartCommand enters the foreground on Android O and later, and onHandleIntent
 * leaves it when the request ends.
 */
package com.mivorio.dev530485.app487404;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcaster;
    private boolean foregroundStarted;
    /**
     * Holds the signal of whichever phase, load or save, is running on the worker, and is cleared
     * between phases; it is read and tripped from the main thread.
     */
    private Cancellable cacheTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Sends CANCELLED with the request's extras so receivers can match it to their request.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev530485.app487404.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR with the request's extras; used for missing extras, a failed load and a failed
     * save.
     */
    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev530485.app487404.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Early exits break out here so the foreground state is always cleared below.
        handling:
        if (intent != null) {
            // Only SET_DOWNLOADED does work here. A CANCEL intent that reaches the worker does
            // nothing, because onStartCommand has already acted on it, and any other action only
            // leaves the foreground below.
            String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // The file name, key and path extras are checked in that order. The first one that
                // is null or empty sends ERROR, and nothing is loaded.
                if (fileName == null || fileName.length() <= 0) {
                    broadcastError(intent);
                } else {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key == null || key.length() <= 0) {
                        broadcastError(intent);
                    } else {
                        String path = intent.getStringExtra(EXTRA_PATH);
                        if (path == null || path.length() <= 0) {
                            broadcastError(intent);
                        } else {
                            // A new map is filled by load. If the file does not exist, the map is
                            // used as constructed.
                            AudioCacheMap map = new AudioCacheMap();

                            // The worker keeps its own reference: onDestroy clears the field on
                            // the main thread.
                            Cancellable task = cacheTask = new CancelSignal();
                            try {
                                map.load(this, fileName, task);
                                // If the request is cancelled during load, the entry is not
                                // updated, nothing is saved, and only CANCELLED is sent.
                                if (task.isCancelled()) {
                                    broadcastCancelled(intent);
                                    cacheTask = null;
                                    break handling;
                                }
                                cacheTask = null;
                            } catch(FileNotFoundException e) {
                            } catch(IOException e) {
                                // The FileNotFoundException above is a subclass of IOException and
                                // is caught first and ignored, so a missing file lets the update
                                // go on. Any other load failure sends ERROR and skips the update.
                                e.printStackTrace();
                                broadcastError(intent);
                                cacheTask = null;
                                break handling;
                            }
                            // For example, key "k" with path "/a/b.mp3" gives entry k that path,
                            // flagged true and status DOWNLOADED, in memory until the save below.
                            map.setPath(key, path);
                            map.setFlagged(key, true);
                            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                            if (fileName != null && fileName.length() > 0) {
                                // A new signal for the save phase, so the cancel state of the load
                                // phase does not carry over.
                                task = cacheTask = new CancelSignal();
                                try {
                                    map.save(this, fileName, task);
                                    // If the request is cancelled during save, it is reported as
                                    // CANCELLED and SAVED is not sent.
                                    if (task.isCancelled()) {
                                        broadcastCancelled(intent);
                                    } else {
                                        cacheTask = null;
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.mivorio.dev530485.app487404.AudioCacheUpdater.broadcast.SAVED");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            broadcastIntent.putExtras(intent.getExtras());
                                        }
                                        broadcaster.sendBroadcast(broadcastIntent);
                                    }
                                } catch(IOException e) {
                                    e.printStackTrace();
                                    // A save failure sends ERROR, whether or not the load found a
                                    // file.
                                    broadcastError(intent);
                                }
                            }
                        }
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
        // The foreground is left after every request, including one that ended with break handling
        // or did nothing; the next onStartCommand enters it again.
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foregroundStarted = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            if (action != null) {
                // Same value as ACTION_CANCEL. The cancel trips the signal of the phase in
                // progress, then the service leaves the foreground and stops.
                if (action.equals("com.mivorio.dev530485.app487404.AudioCacheUpdater.action.CANCEL")) {
                    if (cacheTask != null) {
                        cacheTask.cancel();
                    }
                    stopForeground(true);
                    foregroundStarted = false;
                    stopSelf();
                }
            }
        }

        // The superclass queues every intent for onHandleIntent, so a CANCEL also reaches the
        // worker, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions that onHandleIntent tells apart; only SET_DOWNLOADED does work.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev530485.app487404.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "com.mivorio.dev530485.app487404.AudioCacheUpdater.action.CANCEL";

    /**
     * Extras for the entry key to update and the path to store for it.
     */
    private static final String EXTRA_KEY = "com.mivorio.dev530485.app487404.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev530485.app487404.extra.PATH";

    /**
     * Extra that names the map file to load and save back.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev530485.app487404.extra.AUDIO_CACHE_FILENAME";
}
