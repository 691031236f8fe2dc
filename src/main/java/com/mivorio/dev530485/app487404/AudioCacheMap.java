package com.mivorio.dev530485.app487404;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by the audio item's URL, and the file in the app's files
 * folder that keeps them. The downloaded audio files go under getDirectory() on external storage.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fileName, String path, boolean deleted);
    }

    /** Stands for "no map yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public PlaylistTask.Listener statusListener;
    public DeleteListener deleteListener;

    /**
     * A ConcurrentHashMap takes no null key: item(null) throws, so the reading methods check for
     * null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Adds the entries of the file to this map. Throws FileNotFoundException when there is no such
     * file; stops where it is when the work is cancelled.
     */
    public void load(Context context, String fileName, Cancellable cancellable) throws IOException {
        // A file in the app's private files folder; FileInputStream throws FileNotFoundException
        // when it is not there.
        File file = context.getFileStreamPath(fileName);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The file starts with the entry count, then each entry as key, path, flag, state name
            // and progress, in the order save writes them. A count of 0 or less reads nothing.
            for (int count = in.readInt(); count > 0 && !cancellable.isCancelled(); count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.fileName = in.readUTF();
                item.flagged = in.readBoolean();
                // An unknown state name throws IllegalArgumentException, which becomes an
                // IOException below; entries read before it stay in the map.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // An entry already in the map under the same key is replaced.
                items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + fileName, e);
        }
    }

    /** Writes the entries to the file; a cancelled save leaves the file as it was. */
    public void save(Context context, String fileName, Cancellable cancellable) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // Written beside the file and renamed over it, so the file is replaced only by a complete
        // write.
        File temp = new File(file.getPath() + ".tmp");
        // A snapshot, so the count written first matches the entries that follow even while the
        // map changes.
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (cancellable.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.flagged);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        // A cancelled save wrote fewer entries than its count, so its temp file is dropped
        // quietly; only a failed rename throws.
        if (cancellable.isCancelled() || !temp.renameTo(file)) {
            temp.delete();
            if (!cancellable.isCancelled()) {
                throw new IOException("Unable to write " + file);
            }
        }
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isFlagged(String key) {
        // An unknown key reads as not flagged, without adding an entry.
        return getItem(key).flagged;
    }

    public void setFlagged(String key, boolean flagged) {
        // The setters add an entry for a key the map does not hold yet.
        item(key).flagged = flagged;
    }

    /** The entry, or an empty one for a key that the map does not hold. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String key) {
        return getItem(key).fileName;
    }

    public void setPath(String key, String path) {
        item(key).fileName = path;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        item(key).state = state;
        // The listener hears every call, even one that sets the state it already had.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void updateProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** The folder for downloaded audio, in the app's folder on external storage. */
    public String getDirectory() {
        // E.g. "<external storage>/Android/data/com.mivorio.dev530485.app487404/files/audio".
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio");
        return dir.getAbsolutePath();
    }

    /** A path under getDirectory() for the URL's file, kept apart from other URLs' files of the same name. */
    public String createPath(String key) {
        // Takes the name from the URL's last path segment, e.g. "song.mp3" for ".../song.mp3".
        String name = URLUtil.guessFileName(key, null, null);
        // The hash keeps same-named files of different URLs apart; a key with hashCode -1 gives
        // "ffffffff_song.mp3". Two URLs with equal hash and name share a path.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /** Takes over the other map's entries; where both hold a key, the other map's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        // The entry objects are shared, not copied: a change through one map shows in the other.
        items.putAll(other.items);
    }

    private CacheItem item(String key) {
        // Adds an empty entry for an unknown key, so a first write through a setter finds one.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
