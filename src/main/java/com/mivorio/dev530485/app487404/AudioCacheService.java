/*
 * Keeps one AudioCacheMap as the current map for the cache file named by currentFileName, and
 * drives background services that load, save, download and update cache files, reporting every
 * outcome as a local broadcast. Requests arrive through onStartCommand or direct calls such as
 * download, delete, load and save. Replies come back through four receivers that onCreate
 * registers and onDestroy unregisters. loadingFileName, pendingSaveFileName and queuedLoadFileName
 * let a load wait until a running save of the same file has replied. activeDownloads and
 * pendingDownloads track running downloads; when the count reaches zero, the map is saved if it
 * changed and the foreground notification is removed. The static mapRegistry lets maps be found by
 * cache file name through getMap and register.
 */
package com.mivorio.dev530485.app487404;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Responsible for caching audio files for the current media file and loading/saving the cache file list.
 *
 */
public class AudioCacheService extends Service implements PlaylistTask{
    /**
     * Optional outside listener that statusListener calls after it has broadcast a status change;
     * while it is null only the broadcast is sent.
     */
    private PlaylistTask.Listener listener;

    /**
     * AudioCacheMap(s) contained in a map indexed by filename.
     */
    private static Map<String, AudioCacheMap> mapRegistry;

    //file name of the current audio cache file
    String currentFileName = "";

    //file currently being loaded
    private String loadingFileName;
    //file to load once the running save has finished
    private String queuedLoadFileName = "";
    //file currently being saved
    private String pendingSaveFileName;
    /**
     * Count of downloads started by download() that have not yet finished, been cancelled or
     * failed. The receivers decrement it and clamp it at zero, and reaching zero triggers
     * saveCurrent() and stopForeground.
     */
    private int activeDownloads;
    /**
     * Time in milliseconds of the last status change, normal load or merge. hasUnsavedChanges
     * compares it with lastSaveTime, so a later change than save means the current map needs
     * writing.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for pendingSaveFileName. Both times start at 0, so
     * before any change hasUnsavedChanges is false and saveCurrent does nothing.
     */
    private long lastSaveTime;

    /**
     * Obtained in onCreate; used to create the notification channel and to replace the download
     * notification with progress updates.
     */
    private NotificationManager notificationManager;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and nulled in onDestroy, so each one is registered at most once at a time.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    //Keys that are pending to be downloaded - remove the key when it completes
    private Set<String> pendingDownloads;

    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    //Builder used to compose the download notification
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Turns the result of a deletion made inside an AudioCacheMap into a DELETED or ERROR
     * broadcast; switchToFile and mergeCache attach it to the map they make current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fileName, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, path);
            } else {
                // The error text comes from a string resource filled with the path that could not
                // be deleted.
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of the file named by currentFileName. switchToFile and mergeCache replace it, onCreate
     * recreates it when it is null or EMPTY, and onDestroy sets it to null, which is why the
     * public accessors check for null first.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Attached to the current map. Each status change stamps lastChangeTime so the next
     * saveCurrent writes the map, then broadcasts STATUS_CHANGE with the state's enum name and the
     * file name.
     */
    private PlaylistTask.Listener statusListener = new PlaylistTask.Listener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev530485.app487404.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.mivorio.dev530485.app487404.extra.STATUS", state.name());
            broadcast.putExtra("com.mivorio.dev530485.app487404.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(broadcast);
            if(listener != null){
                listener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * Handles replies from the loader service started by load(). Replies for a file that is
     * neither loadingFileName nor currentFileName do nothing, so a load superseded by a later one
     * at most clears loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530485.app487404.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FILENAME");
                if (cachefile != null && cachefile.length() > 0) {
                    // Merge requests bypass loadingFileName: mergeCache merges the loaded file's
                    // registered map with the current one, and LOADED is broadcast only when
                    // mergeCache returns true.
                    if (intent.getBooleanExtra("com.mivorio.dev530485.app487404.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(cachefile)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cachefile);
                        }
                    } else if (cachefile.equals(currentFileName)) {
                        // If no map is registered yet, switchToFile calls load again. That call
                        // does nothing, because loadingFileName still equals this file, which is
                        // why loadingFileName is cleared only after this call.
                        switchToFile(cachefile, true);
                        if (cachefile.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cachefile);
                        loadingFileName = "";
                    } else if (cachefile.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev530485.app487404.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FILENAME");
                // A cancel is reported only for the load in progress; a cancel for any other file
                // is ignored.
                if (cachefile != null && cachefile.equals(loadingFileName)) {
                    broadcastCancelled(cachefile);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev530485.app487404.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FILENAME");
                // For a merge request the missing file is recorded in preferences through
                // markNotFound, with no broadcast. Otherwise only the load in progress ends, with
                // a generic ERROR broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev530485.app487404.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cachefile);
                } else if (cachefile != null && cachefile.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if("com.mivorio.dev530485.app487404.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FILENAME");
                // Errors of merge requests are dropped without any broadcast or state change.
                if(!intent.getBooleanExtra("com.mivorio.dev530485.app487404.extra.MERGE_AND_DELETE", false)) {
                    if (cachefile != null && cachefile.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the saver service started by startSave. Each of the three outcomes acts
     * only when it names pendingSaveFileName; it clears that name and then starts any load that
     * load() queued while this file was being saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev530485.app487404.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FILENAME");
                if(cachefile != null && cachefile.equals(pendingSaveFileName)) {
                    // Only a successful save stamps lastSaveTime, so after a cancelled or failed
                    // save hasUnsavedChanges stays true and a later saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev530485.app487404.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev530485.app487404.extra.FILENAME", cachefile);
                    localBroadcastManager.sendBroadcast(broadcast);
                    pendingSaveFileName = "";
                    // pendingSaveFileName is emptied first so that the queued load() really starts
                    // instead of being queued again. load itself also clears a matching queue
                    // entry.
                    if(queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        load(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }

            } else if ("com.mivorio.dev530485.app487404.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FILENAME");
                if(cachefile != null && cachefile.equals(pendingSaveFileName)) {
                    broadcastCancelled(cachefile);
                    pendingSaveFileName = "";
                    if(queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        load(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if("com.mivorio.dev530485.app487404.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cachefile = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FILENAME");
                if(cachefile != null && cachefile.equals(pendingSaveFileName)) {
                    broadcastError();
                    pendingSaveFileName = "";
                    if(queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        load(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the AudioCacheUpdater service, which FileDownloaderReceiver starts for
     * downloads whose cache file is not the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev530485.app487404.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String mp3key = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.KEY");
                if(mp3key != null && mp3key.length() > 0) {
                    String savedPath = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.PATH");
                    // With autoplay set, the caller's PendingIntent is sent once the file is
                    // recorded; a cancelled PendingIntent is ignored.
                    if(intent.getBooleanExtra("com.mivorio.dev530485.app487404.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev530485.app487404.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Only a key marked pending counts against activeDownloads. A key that is not
                    // pending still gets a DOWNLOADED broadcast but leaves the counter alone.
                    if(isPending(mp3key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(mp3key);
                            // The set is dropped when it becomes empty; isPending treats null as
                            // empty and addPending recreates the set on the next download.
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(mp3key, savedPath);
                        activeDownloads--;
                        // Clamping at zero keeps extra replies from pushing the count negative.
                        // Example: with one active download, this reply takes it from 1 to 0, so
                        // the map is saved if it changed and the foreground notification is
                        // removed.
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(mp3key, savedPath);
                    }
                }
            } else if("com.mivorio.dev530485.app487404.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String mp3key = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.KEY");
                if(mp3key != null && mp3key.length() > 0) {
                    boolean wasPending = isPending(mp3key);
                    if(wasPending) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(mp3key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.mivorio.dev530485.app487404.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String mp3key = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.KEY");
                if(mp3key != null && mp3key.length() > 0) {
                    boolean wasPending = isPending(mp3key);
                    if(wasPending) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(mp3key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. alreadyLoaded is true when the reply's cache file is the
     * current one; otherwise the reply changes the current map only if that map already contains
     * the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cachefile = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while file A was current whose reply arrives after
            // switching to B has alreadyLoaded false. It still updates B's map if B holds the key,
            // and on DOWNLOADED it also hands the result to the updater for A.
            final boolean alreadyLoaded = (cachefile != null && cachefile.equals(currentFileName));
            if("com.mivorio.dev530485.app487404.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String mp3key = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FROM_URI");
                if(mp3key != null && mp3key.length() > 0 && (alreadyLoaded || currentMap.contains(mp3key))) {
                    String tempPath = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.TO_PATH");
                    currentMap.setStatus(mp3key, CacheItem.CacheState.DOWNLOADING);
                    // Marks the key pending so that later DOWNLOADED, CANCELLED or ERROR replies
                    // treat it as one of this service's downloads.
                    addPending(mp3key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev530485.app487404.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", mp3key);
                    broadcast.putExtra("com.mivorio.dev530485.app487404.extra.TO_PATH", tempPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            // On completion the current map is updated when it holds the key, and a reply for
            // another cache file is also passed on to the updater below.
            if("com.mivorio.dev530485.app487404.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String mp3key = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FROM_URI");
                if(mp3key != null && mp3key.length() > 0) {
                    boolean wasPending = false;
                    if (alreadyLoaded || currentMap.contains(mp3key)) {
                        String tempPath = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.TO_PATH");
                        // The completed key is flagged; download() later checks the flag together
                        // with the file on disk to skip downloading it again.
                        currentMap.setFlagged(mp3key, true);
                        currentMap.setStatus(mp3key, CacheItem.CacheState.DOWNLOADED);
                        if(intent.getBooleanExtra("com.mivorio.dev530485.app487404.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev530485.app487404.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // wasPending is read before the key is removed from the set. With
                        // alreadyLoaded the counter is decremented even if the key was never
                        // marked pending.
                        wasPending = alreadyLoaded || isPending(mp3key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(mp3key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(mp3key, tempPath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the reply belongs to another cache file, the AudioCacheUpdater service
                    // records the result in that file. It gets all the original extras plus the
                    // file, key and path, and is not started if any of the three is null or empty.
                    if(!alreadyLoaded) {
                        String mp3path = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.TO_PATH");
                        if (cachefile != null && !cachefile.isEmpty() && mp3key != null && !mp3key.isEmpty() && mp3path != null && !mp3path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev530485.app487404.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev530485.app487404.extra.AUDIO_CACHE_FILENAME", cachefile);
                            updaterIntent.putExtra("com.mivorio.dev530485.app487404.extra.KEY", mp3key);
                            updaterIntent.putExtra("com.mivorio.dev530485.app487404.extra.PATH", mp3path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if("com.mivorio.dev530485.app487404.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String mp3key = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FROM_URI");
                if(mp3key != null && mp3key.length() > 0 && (alreadyLoaded || currentMap.contains(mp3key))) {
                    // Both byte counts default to 0 and are cast to int for setProgress; the text
                    // shows only the last path segment from fileNameOf.
                    long progressbytes = intent.getLongExtra("com.mivorio.dev530485.app487404.extra.PROGRESS_BYTES", 0);
                    long totalbytes = intent.getLongExtra("com.mivorio.dev530485.app487404.extra.TOTAL_BYTES", 0);
                    String mp3path = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.TO_PATH");
                    String filename = "";
                    if(mp3path != null) {
                        filename = AudioCacheService.fileNameOf(mp3path);
                    }
                    //update notification
                    Notification notification = buildNotification()
                            .setContentText(filename)
                            .setProgress((int)totalbytes, (int)progressbytes, false)
                            .build();
                    // Notifying with the id passed to startForeground replaces the foreground
                    // notification in place, and setOnlyAlertOnce keeps repeated progress updates
                    // silent.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.mivorio.dev530485.app487404.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String mp3key = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FROM_URI");
                if(mp3key != null && mp3key.length() > 0 && (alreadyLoaded || currentMap.contains(mp3key))) {
                    // A cancelled key is marked CANCELLED, and only the bookkeeping follows; no
                    // broadcast is sent.
                    currentMap.setStatus(mp3key, CacheItem.CacheState.CANCELLED);
                    boolean wasPending = alreadyLoaded || isPending(mp3key);
                    if(wasPending) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(mp3key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.mivorio.dev530485.app487404.FileDownloader.broadcast.ERROR".equals(action)) {
                String mp3key = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FROM_URI");
                if(mp3key != null && mp3key.length() > 0 && (alreadyLoaded || currentMap.contains(mp3key))) {
                    currentMap.setStatus(mp3key, CacheItem.CacheState.ERROR);
                    boolean wasPending = false;
                    // A non-empty message from the downloader is sent in the FILE extra of an
                    // ERROR broadcast; without one, broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev530485.app487404.AudioCache.broadcast.ERROR");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.mivorio.dev530485.app487404.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    wasPending = alreadyLoaded || isPending(mp3key);
                    if(wasPending) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(mp3key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the part after the last '/' or, only when the path has no '/', after the last
     * backslash. Example: "/sdcard/cache/a.mp3" gives "a.mp3"; a path without separators comes
     * back whole, and null gives "".
     */
    private static String fileNameOf(String path) {
        if(path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if(i < 0) {
            i = path.lastIndexOf('\\');
        }
        if(i >= 0) {
            path = path.substring(i + 1);
        }
        return path;
    }
    /**
     * Returns the AudioCacheMap instance associated with the filename in the global registry of caches.
     */

    public static AudioCacheMap getMap(final String filename) {
        // A null or empty name, or a registry that has not been created yet, gives null, which
        // switchToFile and mergeCache read as "no map registered".
        if(filename != null && filename.length() > 0 && mapRegistry != null) {
            return mapRegistry.get(filename);
        }
        return null;
    }

    /**
     * Creates the shared registry on first use. A null map removes the entry for the name, and a
     * null or empty name is ignored entirely.
     */
    public static void register(final String filename, final AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(mapRegistry == null) {
                //Maps the name of the cache file to its corresponding AudioCacheMap
                mapRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(mapRegistry != null) {
                if(map != null) {
                    mapRegistry.put(filename, map);
                } else {
                    mapRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Ready here only means the current map has an entry for the key; with no map, as after
     * onDestroy, the answer is false.
     */
    public boolean isReady(final String key) {
        return currentMap != null ? currentMap.contains(key) : false;
    }

    public boolean isFlagged(final String key) {
        return currentMap != null ? currentMap.isFlagged(key) : false;
    }

    /**
     * Without a current map this returns CacheItem.empty() rather than null.
     */
    public CacheItem getItem(final String key) {
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Without a current map this returns an empty path rather than null.
     */
    public String getFilePath(final String key) {
        return currentMap != null ? currentMap.getPath(key) : "";
    }

    /**
     * Returns true when the key is already pending, already cached with its file present (unless
     * overwrite is set), or a download was started. Returns false for a missing map, an empty key,
     * or when AutoDownloadSettings reports it is not available.
     */
    public boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        if (currentMap != null && key != null && key.length() > 0) {
            // A flagged key whose file still exists is set READY and reported as ALREADY_IN_CACHE
            // instead of downloaded; if the file is gone, it falls through and is downloaded
            // again.
            if (!overwrite && currentMap.isFlagged(key)) {
                final String path = currentMap.getPath(key);
                if (new File(path).exists()) {
                    currentMap.setStatus(key, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev530485.app487404.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", key);
                    broadcast.putExtra("com.mivorio.dev530485.app487404.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            if (AutoDownloadSettings.isAvailable()) {
                Notification notification = buildNotification()
                        .setContentText("")
                        .build();
                // The counter is raised once per started download, matching the single decrement
                // from its finish, cancel or error reply, and the service goes to the foreground
                // with the download notification.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                currentMap.setStatus(key, CacheItem.CacheState.QUEUED);
                (new File(currentMap.getDirectory())).mkdirs();
                // The new path is stored in the map before the downloader starts, so replies,
                // getFilePath and delete() can find the file by key.
                String path = currentMap.createPath(key);
                currentMap.setPath(key, path);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", key);
                i.putExtra("com.mivorio.dev530485.app487404.extra.TO_PATH", currentMap.getPath(key));
                i.putExtra("com.mivorio.dev530485.app487404.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.mivorio.dev530485.app487404.extra.AUTOPLAY", autoplay);
                // The current cache file's name goes with the request and comes back in the
                // replies; FileDownloaderReceiver compares it with currentFileName to decide
                // whether a reply still belongs to the current map.
                i.putExtra("com.mivorio.dev530485.app487404.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("com.mivorio.dev530485.app487404.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.mivorio.dev530485.app487404.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                i.putExtra("com.mivorio.dev530485.app487404.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.mivorio.dev530485.app487404.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(i);
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads with no overwrite, no autoplay and no autoplay intent; the given name is used as
     * the key.
     */
    public boolean downloadSimple(final String fileName) {
        return download(fileName, false, false, null);
    }

    /**
     * Passes progress to the current map; with no map, nothing happens. setStatus and setFlagged
     * below follow the same rule.
     */
    public void updateProgress(String key, int length) {
        if(currentMap != null) {
            currentMap.updateProgress(key, length);
        }
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        if(currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public void setFlagged(String key, boolean flagged) {
        if(currentMap != null) {
            currentMap.setFlagged(key, flagged);
        }
    }


    /**
     * Each broadcast helper sends through localBroadcastManager with the DEFAULT category. This
     * one names the cache file whose load or save was cancelled.
     */
    void broadcastCancelled(String cachefile) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev530485.app487404.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev530485.app487404.extra.FILENAME", cachefile);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Tells listeners that a cache file's map has been loaded or merged and is now current.
     */
    void broadcastLoaded(String cachefile) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev530485.app487404.AudioCache.broadcast.LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev530485.app487404.extra.FILENAME", cachefile);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev530485.app487404.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev530485.app487404.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * TO_PATH carries whatever path the caller passes: the downloader's target path or the
     * updater's saved path.
     */
    void broadcastDownloaded(String key, String tempPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev530485.app487404.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev530485.app487404.extra.TO_PATH", tempPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Puts the text in ERROR_MESSAGE and the name in FILE. mergeCache passes an empty name because
     * the deleted file is not a cache key.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev530485.app487404.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev530485.app487404.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.mivorio.dev530485.app487404.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for keys removed by delete() or through mapListener, with the path the file had.
     */
    void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev530485.app487404.AudioCache.broadcast.DELETED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev530485.app487404.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The builder is created once and reused, so changes that callers make, such as content text
     * and progress, carry over into later builds. Its channel id matches the channel that onCreate
     * creates.
     */
    private NotificationCompat.Builder buildNotification() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Makes the registered map of the given cache file the current one. If there is none yet,
     * a new map is registered and the cache file is loaded.
     */
    final void switchToFile(String filename, boolean mergeWithCurrent) {
        // This local variable hides the field: it holds the registered map for filename, while
        // this.currentMap is still the map being left.
        AudioCacheMap currentMap = getMap(filename);
        if(currentMap == null) {
            //There is no instance-wide map (registry) for this cache yet
            this.currentMap = new AudioCacheMap(mapListener);
            this.currentMap.statusListener = statusListener;
            register(filename, this.currentMap);
            load(filename);
        } else {
            //Load from map, optionally merging with the map of the old file
            currentMap.deleteListener = mapListener;
            currentMap.statusListener = statusListener;
            // The old map is merged into the registered one only when they are different objects,
            // so a map is never merged into itself.
            if(mergeWithCurrent && this.currentMap != null) {
                if(currentMap != this.currentMap) {
                    currentMap.mergeFrom(this.currentMap);
                }
            }
            this.currentMap = currentMap;
        }
        // Both branches end by making filename current, which later loader and downloader replies
        // are matched against.
        currentFileName = filename;
    }

    /**
     * Starts the AudioCacheSaver service to save the cache file to persistent storage.
     */
    final void save(String filename) {
        // Saves whatever map is current under the given name, even when that name is not
        // currentFileName.
        startSave(filename, this.currentMap);
    }
    /**
     * Skips an empty name, a null map, or a file already being saved. Saving a different file
     * replaces pendingSaveFileName, so only replies naming the latest file are acted on. The map
     * is registered under the name first, so getMap(filename) returns it while the save runs.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null
                && !filename.equals(pendingSaveFileName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.register(filename, map);
            i.putExtra("com.mivorio.dev530485.app487404.extra.FILENAME", filename);
            pendingSaveFileName = filename;
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Marks the cached file not found.
     */
    private static void markNotFound(Context context, String fileName) {
        // Stores true under "notfound_" plus the name in the private AudioCacheService
        // preferences; apply() writes in the background. Null or empty names are ignored.
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the loader service for cachefile; AudioCacheLoaderReceiver matches its reply against
     * loadingFileName.
     */
    final void load(String cachefile) {
        // A load of the file already being loaded is not started again. Loading it also consumes a
        // matching queued request. A load of the file being saved waits in queuedLoadFileName
        // until the saver replies.
        if(cachefile != null && cachefile.length() > 0 && !cachefile.equals(loadingFileName)) {
            if(cachefile.equals(pendingSaveFileName)) {
                queuedLoadFileName = cachefile;
                return;
            }
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev530485.app487404.extra.FILENAME", cachefile);
            // loadingFileName is set before the service starts so the reply can be matched, and a
            // repeated load() of the same file is blocked.
            loadingFileName = cachefile;
            startService(i);
            if(cachefile.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }
    /**
     * Deletes the mp3 file stored in local file space.
     */
    public boolean delete(final String fromUri) {
        // Acts only on a flagged key of the current map while AutoDownloadSettings reports it is
        // available. Once that holds, the result is true, even when the stored path is empty and
        // nothing changes.
        if(currentMap != null && fromUri != null && fromUri.length() > 0
                && AutoDownloadSettings.isAvailable() && currentMap.isFlagged(fromUri)) {
            final String filename = fromUri;
            final String path = currentMap.getPath(fromUri);
            if(path != null && path.length() > 0) {
                // An existing file is deleted by a DeleteFileTask. The key is unflagged and set
                // READY only in the callback, after the deletion succeeded.
                if (new File(path).exists()) {
                    DeleteFileTask deleteTask = new DeleteFileTask(
                            new DeleteFileTask.Callback() {
                                @Override
                                public final void onComplete(boolean deleted) {
                                    if(deleted) {
                                        currentMap.setFlagged(filename, false);
                                        currentMap.setStatus(filename, CacheItem.CacheState.READY);
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    deleteTask.execute(path);
                    return true;
                }
                // If the file is already gone, the flag is cleared and the status reset at once,
                // with no broadcast.
                currentMap.setFlagged(fromUri, false);
                currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Merges the current map into the map registered for filename, makes that map current under
     * currentFileName, then deletes filename's file from app storage and marks it not found.
     * Returns false and changes nothing for an empty name, the current file itself, or a name with
     * no registered map.
     */
    private final boolean mergeCache(String filename) {
        if(filename == null || filename.length() <= 0) {
            return false;
        }

        // Merging the current file into itself would delete the file in use, so it is refused.
        if(filename.equals(currentFileName)) {
            return false;
        }

        AudioCacheMap currentMap = getMap(filename);
        if(currentMap == null) {
            return false;
        }

        if(currentMap != null) {
            //Merge the map of the old file into the loaded one and make it current
            currentMap.deleteListener = mapListener;
            currentMap.statusListener = statusListener;
            if(currentMap != this.currentMap && this.currentMap != null) {
                currentMap.mergeFrom(this.currentMap);
            }
            this.currentMap = currentMap;
            // Example: with "b" current and "a" merged, a's map takes b's items and becomes
            // current, the registry maps "b" to it, and the entry for "a" is removed below.
            register(currentFileName, this.currentMap);
        }

        final String path;
        // The merged file is looked up in the app's private files directory through
        // getFileStreamPath.
        final File f = getFileStreamPath(filename);
        path = f.getAbsolutePath();
        if (f.exists()) {
        /* Delete the file */
            DeleteFileTask deleteTask = new DeleteFileTask(
                    new DeleteFileTask.Callback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (!deleted) {
                                broadcastErrorMessage("", getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
            deleteTask.execute(path);
        }
        // The merged file is marked not found whether or not it existed or was deleted.
        markNotFound(this, filename);

        //remove the merged file's map from the registry
        if (filename != null && filename.length() > 0) {
            if (mapRegistry != null) {
                mapRegistry.remove(filename);
            }
        }
        return true;
    }

    /**
     * Saves the current map if it changed since the last save.
     */
    private void saveCurrent() {
        // Starts a save only after a change newer than the last successful save, always under
        // currentFileName.
        if(hasUnsavedChanges()) {
            startSave(currentFileName, this.currentMap);
        }
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 1000 ms and a save at 900 ms give true; a SAVED reply that sets
        // lastSaveTime to 1200 makes it false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    boolean isPending(String key) {
        // A null set or a null key counts as not pending.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * The set is created lazily and, being a set, ignores a key that is added twice.
     */
    private void addPending(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // localBroadcastManager must be set before the receivers are registered below and before
        // any broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create channel to show notifications.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Needed from Android O on. The id "audio_cache" must match the one in
            // buildNotification; the channel has low importance, no lights, vibration or badge,
            // and is hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //Create a map for the current file if there is none
        if(currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            // The field initializer already made a map; this covers a null map or the shared EMPTY
            // map, which must not get this service's listener.
            currentMap = new AudioCacheMap(this.mapListener);
        }
        // Status changes of the starting map stamp lastChangeTime and are broadcast from the
        // start.
        this.currentMap.statusListener = statusListener;

        if(this.downloaderReceiver == null) {
            // One filter covers all five FileDownloader actions, all in the DEFAULT category that
            // the downloader replies are expected to carry.
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev530485.app487404.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev530485.app487404.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev530485.app487404.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev530485.app487404.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev530485.app487404.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev530485.app487404.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev530485.app487404.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev530485.app487404.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                pendingSaveFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev530485.app487404.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev530485.app487404.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev530485.app487404.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev530485.app487404.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev530485.app487404.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev530485.app487404.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev530485.app487404.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before saveCurrent runs, so the reply to that final save
        // reaches no receiver of this instance.
        if(this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFileName = "";
        }

        if(this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        // The map may stay in the static registry, so its listeners are cleared to stop it from
        // calling back into this destroyed service.
        if(currentMap != null) {
            this.currentMap.statusListener = null;
            this.currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches by action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no
        // name is given. START and SET_ITEM only start the service, and an unknown action does
        // nothing.
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev530485.app487404.AudioCache.action.START")) {
            //nothing to do
        } else if(action.equals("com.mivorio.dev530485.app487404.AudioCache.action.SAVE_CACHE")) {
            String cachefile = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FILENAME");
            if((cachefile == null || cachefile.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cachefile = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save happens only if hasUnsavedChanges; without it,
            // the save always goes through save().
            if(!intent.getBooleanExtra("com.mivorio.dev530485.app487404.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                save(cachefile);
            }
        } else if(action.equals("com.mivorio.dev530485.app487404.AudioCache.action.LOAD_CACHE")) {
            String cachefile = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FILENAME");
            if((cachefile == null || cachefile.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cachefile = currentFileName;
            }
            load(cachefile);
        } else if(action.equals("com.mivorio.dev530485.app487404.AudioCache.action.SET_ITEM")) {
            //nothing to do
        } else if(action.equals("com.mivorio.dev530485.app487404.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev530485.app487404.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev530485.app487404.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev530485.app487404.extra.AUTOPLAY_INTENT");
            // The result is not used; the outcome reaches listeners only through broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.mivorio.dev530485.app487404.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev530485.app487404.extra.FROM_URI");
            delete(fromUri);
        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // unless new intents are delivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
