package com.mivorio.dev530485.app487404;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks or stations, with the current one and the order and repeat mode in
 * which playback moves through them. A screen keeps its saved list in <Screen>_playlist.json.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistFillMode { AUTOMATIC }

    /** MANUAL: the listener asked for the next track; AUTOMATIC: the current one ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id = "";
    public String title = "";
    public String artist = "";
    public String artwork = "";
    public String album = "";
    public String genre = "";
    public String folder = "";
    public String ownerClassName = "";
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private int currentIndex = -1;
    /** The shuffled order of the track indexes, made when shuffled playback first moves on. */
    private List<Integer> shuffled;

    private Playlist() {
    }

    /** The list that the file holds. */
    public Playlist(PlaylistFile file, Context context) {
        Playlist saved = file.playlist;
        id = saved.id;
        title = saved.title;
        artist = saved.artist;
        artwork = saved.artwork;
        album = saved.album;
        genre = saved.genre;
        folder = saved.folder;
        ownerClassName = saved.ownerClassName;
        items = saved.items;
        repeatMode = saved.repeatMode;
        order = saved.order;
        currentIndex = saved.currentIndex;
    }

    public int size() {
        return items.size();
    }

    /** Whether the other list is this screen's list, in whatever version. */
    public boolean accepts(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item, or null for an index out of the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * Moves to the next track in the list's order. At the end of the list only ALL_TRACKS starts
     * over; when a track ends by itself, ONE_TRACK plays it again. Returns false where there is no
     * next track.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the track before the current one; before the first only ALL_TRACKS goes round. */
    public boolean previous() {
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int direction) {
        List<Integer> sequence = sequence();
        int position = sequence.indexOf(currentIndex) + direction;
        if (!isValidIndex(currentIndex)) {
            position = direction > 0 ? 0 : sequence.size() - 1;
        } else if (position < 0 || position >= sequence.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + sequence.size()) % sequence.size();
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /** The track indexes in playing order; a shuffled order starts at the current track. */
    private List<Integer> sequence() {
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        if (order != PlaylistOrder.SHUFFLE) {
            shuffled = null;
            return sequence;
        }
        if (shuffled == null || shuffled.size() != items.size()) {
            Collections.shuffle(sequence);
            if (isValidIndex(currentIndex)) {
                sequence.remove(Integer.valueOf(currentIndex));
                sequence.add(0, currentIndex);
            }
            shuffled = sequence;
        }
        return shuffled;
    }

    /** Whether the screen has saved its list before. */
    public static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /** Playlists are handed between the screen and the service on the main thread only. */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread");
        }
    }

    /** Adds an item for each file, with the title, description and type at its index. */
    private static void addTracks(List<AudioItem> items, String[] files, String[] titles, String[] descriptions,
                                  String[] types, Cancellable cancellable) {
        for (int i = 0; i < files.length && (cancellable == null || !cancellable.isCancelled()); i++) {
            AudioItem item = new AudioItem();
            item.url = files[i];
            item.title = i < titles.length ? titles[i] : "";
            item.description = i < descriptions.length ? descriptions[i] : "";
            if (i < types.length && types[i].length() > 0) {
                item.sourceType = AudioSourceType.valueOf(types[i].toUpperCase(Locale.US));
            }
            items.add(item);
        }
    }

    /** Builds a screen's list from its track arrays: <Screen>_track_files, _titles, _descriptions and _types. */
    public static class Builder {
        public String id = "";
        public PlaylistFillMode fillMode = PlaylistFillMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName = "";
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder addTracks(Context context) {
            String screen = context.getClass().getSimpleName();
            Playlist.addTracks(items, array(context, screen + "_track_files"), array(context, screen + "_track_titles"),
                    array(context, screen + "_track_descriptions"), array(context, screen + "_track_types"), null);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items.addAll(items);
            return playlist;
        }

        private static String[] array(Context context, String name) {
            Resources resources = context.getResources();
            int id = resources.getIdentifier(name, "array", context.getPackageName());
            return id == 0 ? new String[0] : resources.getStringArray(id);
        }
    }

    /** Expands a list's details into a whole list, on the playlist manager's worker thread. */
    public static class PlaylistBuilder extends CancelSignal {
        public enum ExpandState { PENDING, EXPANDING }

        public volatile ExpandState state = ExpandState.PENDING;
        public String artist = "";
        public String artwork = "";
        public String album = "";
        public String genre = "";
        private final Playlist playlist = new Playlist();

        public PlaylistBuilder(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.EXPANDING;
            Playlist.addTracks(playlist.items, files, titles, descriptions, types, this);
            return this;
        }

        public Playlist build() {
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.genre = genre;
            return playlist;
        }
    }

    /** A list as its JSON file holds it, with the time it was written. */
    public static class PlaylistFile {
        public enum FileState { LOADING, SAVING, CANCELLED, ERROR, COMPLETE }

        public volatile FileState state;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Throws FileNotFoundException when the file is missing; stops where it is when cancelled. */
        public void load(Context context, String filename) throws IOException {
            if (!isCancelled()) {
                state = FileState.LOADING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = new Playlist();
                playlist.id = json.getString("id");
                playlist.title = json.optString("title");
                playlist.artist = json.optString("artist");
                playlist.artwork = json.optString("artwork");
                playlist.album = json.optString("album");
                playlist.genre = json.optString("genre");
                playlist.folder = json.optString("folder");
                playlist.ownerClassName = json.optString("ownerClassName");
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.order = PlaylistOrder.valueOf(json.getString("order"));
                playlist.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = entry.optString("title");
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.detail = entry.optString("detail");
                    item.url = entry.getString("url");
                    item.description = entry.optString("description");
                    item.sourceType = AudioSourceType.valueOf(entry.getString("type"));
                    playlist.items.add(item);
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.ERROR;
                throw new IOException("Bad playlist file " + filename, e);
            }
            if (!isCancelled()) {
                state = FileState.COMPLETE;
            }
        }

        /** Writes the list as JSON, stamped with the time of writing. */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("artist", playlist.artist);
                json.put("artwork", playlist.artwork);
                json.put("album", playlist.album);
                json.put("genre", playlist.genre);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("order", playlist.order.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("detail", item.detail).put("url", item.url)
                            .put("description", item.description).put("type", item.sourceType.name()));
                }
                json.put("items", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
