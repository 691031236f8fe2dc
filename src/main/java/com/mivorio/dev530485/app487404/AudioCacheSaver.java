/*
 * Writes an AudioCacheMap to storage on the IntentService worker thread and reports the outcome by
 * local broadcast as SAVED, CANCELLED or ERROR, each carrying the request's extras. The map is
 * looked up in AudioCacheService by the FILENAME extra. On Android O and later, onStartCommand
 * puts the service in the foreground on the main thread before the request is queued, and
 * onHandleIntent or onDestroy leaves it; the foregroundStarted flag records this. A CANCEL action
 * trips the cacheTask signal shared with a running save and stops the service.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * Same channel id and notification id as AudioCacheUpdater, so both services create the same
     * channel and post into one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only when onStartCommand entered the foreground, so stopForeground runs only after a
     * matching startForeground and only once.
     */
    private boolean foregroundStarted;
    private Cancellable cacheTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts reach only receivers registered in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, the same level at which onStartCommand
        // builds the foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), importance);
            // Secret lock-screen visibility and low importance keep the saving notice silent and
            // off the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Tripping the signal lets a save still running on the worker see isCancelled and report
        // CANCELLED instead of SAVED.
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
        String fileName = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FILENAME");
        // A null map, or a null or empty name, skips the save and ends in the ERROR broadcast
        // below.
        AudioCacheMap cacheMap = AudioCacheService.getMap(fileName);

        boolean completedSuccessfully = false;
        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            // Stored in a field so onStartCommand, running on the main thread, can cancel the save
            // in progress through the same signal; the worker keeps its own reference, since
            // onDestroy clears the field.
            Cancellable task = cacheTask = new CancelSignal();
            try {
                cacheMap.save(this, fileName, task);
                // Save returns normally even when cancelled, so the signal decides between
                // CANCELLED and SAVED; both count as completed, so ERROR is not also sent.
                if (task.isCancelled()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev530485.app487404.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Copying the request extras lets a receiver tell which file the result
                        // belongs to.
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev530485.app487404.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                completedSuccessfully = true;
            } catch(IOException e) {e.printStackTrace();}
        }
        if (!completedSuccessfully) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev530485.app487404.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcaster.sendBroadcast(broadcastIntent);
        }
        // The foreground is left after every request; the next onStartCommand enters it again.
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // startForeground is called from onStartCommand itself, before the intent reaches the
            // worker thread.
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
                // Cancel runs on the main thread while the worker may be inside save, so it only
                // trips the shared signal before it leaves the foreground and stops the service.
                if (action.equals("com.mivorio.dev530485.app487404.AudioCacheSaver.action.CANCEL")) {
                    if (cacheTask != null) {
                        cacheTask.cancel();
                    }
                    stopForeground(true);
                    foregroundStarted = false;
                    stopSelf();
                }
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread, including a
        // CANCEL intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
