/*
 * Tests the playlist model and the playlist manager service. Manager intents are built by
 * expandIntent and loadIntent from the MANAGER action prefix and the EXTRA key prefix. manage runs
 * each intent synchronously on a freshly created service, and the receiver registered in setUp
 * records what that service broadcasts. The manager's current playlist is static, so setUp resets
 * it to null before each test. The remaining tests call Playlist directly to check advancing,
 * going back, shuffling, accepting other lists and the file format. list and expandIntent are also
 * used by the audio service and radio screen tests.
 */
package com.mivorio.dev530485.app487404;

import static com.mivorio.dev530485.app487404.Broadcasts.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The trailing dot lets action names be appended directly. The preferences check strips that
     * dot to get the preferences file name.
     */
    static final String MANAGER = P + "Radio141984.PlaylistManager.";
    static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Shared by every list that list() builds, so those lists accept one another and report this
     * ID in their broadcasts.
     */
    static final String ID = "Radio141984/radio_playlist_487404_530485_141984";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        broadcasts = Broadcasts.listen("Radio141984.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "Radio141984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", "Radio141984.PlaylistManager.broadcast.PLAYLIST_SAVED",
                "Radio141984.PlaylistManager.broadcast.PLAYLIST_EXPANDED", "Radio141984.PlaylistManager.broadcast.ERROR");
        // The current playlist is static state, so clearing it here keeps one test's list from
        // leaking into the next.
        Radio141984_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void managerExpandsSavesLoadsAndTellsStaleMissingAndCancelled() throws Exception {
        // Seeded with an empty list that has the same ID, which expanding then fills with three
        // items from the resource arrays.
        Radio141984_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(ID, "Radio").build());
        manage(expandIntent());
        // Because SAVE_AFTER_EXPANDING is set, one intent produces two broadcasts: expanded, then
        // saved.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
        Playlist expanded = Radio141984_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("News", expanded.getItem(1).title);
        assertEquals("Local news and weather", expanded.getItem(1).description);
        assertTrue(expanded.getItem(1).sourceType.isLive());
        assertTrue(app.getFileStreamPath("Radio141984_playlist.json").exists());
        // The status lives in preferences named by MANAGER without its trailing dot.
        assertEquals("SAVED", app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).getString("STATUS", ""));
        assertFalse(Radio141984_PlaylistManager.isSavingOrExpanding(app));

        // Cleared so that the list read afterwards can only have come from the load.
        Radio141984_PlaylistManager.setCurrentPlaylist(null);
        // A 60000 ms maximum age accepts the file that was just written. Its broadcast is the
        // third one, after expanded and saved.
        manage(loadIntent("Radio141984_playlist.json", 60000));
        assertEquals("PLAYLIST_LOADED", broadcasts.names().get(2));
        Playlist loaded = Radio141984_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, loaded.items);
        assertEquals(ID, broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertFalse(Radio141984_PlaylistManager.isLoadingOrExpanding(app));

        // Sleeping 5 ms guarantees the file is older than the 1 ms maximum age used next, so the
        // load reports STALE.
        Thread.sleep(5);
        manage(loadIntent("Radio141984_playlist.json", 1));
        assertEquals("STALE", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        // The file does not exist, so this fifth broadcast is PLAYLIST_NOT_LOADED with NOT_FOUND.
        manage(loadIntent("missing.json", 0));
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.names().get(4));
        assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

        // The same instance gets CANCEL through onStartCommand and then handles a load and an
        // expand. Each of these reports its own cancelled status.
        Radio141984_PlaylistManager cancelled = Robolectric.buildService(Radio141984_PlaylistManager.class).create().get();
        cancelled.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        Broadcasts.handle(cancelled, loadIntent("Radio141984_playlist.json", 0));
        assertEquals("CANCELLED_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        Broadcasts.handle(cancelled, expandIntent());
        assertEquals("CANCELLED_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void repeatModesAtTheListsEnds() {
        // Trace: at index 2 of 3 with OFF, manual advance fails and the index stays at 2.
        // ONE_TRACK repeats 2 on automatic advance but still refuses manual advance. ALL_TRACKS
        // wraps 2 to 0 and previous wraps back to 2. OFF refuses previous at 0. From -1, manual
        // advance goes to 0.
        Playlist list = list(3);
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.currentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.currentIndex());
        assertFalse(list.advance(Playlist.AdvanceMode.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.currentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.currentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        list.setCurrentIndex(-1);
        assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.currentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        // Starting from index 5 of 8, every advance must land on an index not yet visited. The
        // loop ends when advance returns false, and reaching 8 entries shows that each track came
        // up exactly once.
        Playlist list = list(8);
        list.order = Playlist.PlaylistOrder.SHUFFLE;
        list.setCurrentIndex(5);
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(5);
        while (list.advance(Playlist.AdvanceMode.MANUAL)) {
            assertTrue(visited.add(list.currentIndex()));
        }
        assertEquals(8, visited.size());
        // accepts is true for a list with the same ID and false for a different ID or for null.
        assertTrue(list.accepts(list(1)));
        Playlist other = new Playlist.PlaylistBuilder("other", "").build();
        assertFalse(list.accepts(other));
        assertFalse(list.accepts(null));
    }

    @Test
    public void theJsonFileKeepsOddCharacters() throws Exception {
        Playlist list = list(2);
        // The two strings hold quotes, a backslash, accented letters, an emoji, a newline, braces,
        // markup-like text and punctuation. All of them must survive a write and read of the JSON
        // file.
        list.getItem(0).title = "Rock \"n\" Roll \\ ünïcödé 🎵\n{json}";
        list.getItem(1).description = "</script>,';:[]";
        list.setCurrentIndex(1);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(app.getFileStreamPath("odd.json")))) {
            new Playlist.PlaylistFile(list).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "odd.json");
        Playlist loaded = new Playlist(file, app);
        assertEquals(list.items, loaded.items);
        assertEquals(1, loaded.currentIndex());
        // The loaded file's timestamp must fall within the last minute, so writing stamps the
        // current time.
        assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
    }

    /**
     * Track i gets a local URL ending in "track" plus i and the title "Track" plus i. The two
     * empty arrays give no descriptions or types.
     */
    static Playlist list(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1/track" + i;
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistBuilder(ID, "Radio").addTracks(files, titles, new String[0], new String[0]).build();
    }

    /**
     * Points the manager at the screen's four resource arrays and asks it to save to the screen's
     * JSON file after expanding.
     */
    static Intent expandIntent() {
        return new Intent(MANAGER + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio141984_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio141984_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio141984_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio141984_track_types)
                .putExtra(EXTRA + "FILENAME", "Radio141984_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The test above shows that a file older than maxAgeMillis loads as STALE.
     */
    private static Intent loadIntent(String fileName, long maxAgeMillis) {
        return new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private static void manage(Intent intent) {
        // A new service is created for every intent, so one call's cancel flag cannot carry into
        // the next.
        Broadcasts.handle(Robolectric.buildService(Radio141984_PlaylistManager.class).create().get(), intent);
    }
}
