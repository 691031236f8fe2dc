/*
 * Tests the radio screen together with its playback service. setUp clears the manager's static
 * playlist, makes AsyncTasks run inline, gives each station in the track files array an hour-long
 * fake media info, and creates one playback service. start builds the activity between two calls
 * to Broadcasts.host. Those calls bind the screen to that service, deliver the intents it starts,
 * and run the manager and download work to completion. save writes a playlist file for the screen
 * to load, and the private helpers read rows, menus and dialogs. tearDown takes the activity down
 * before destroying the service, and stops the local server if a test created one.
 */
package com.mivorio.dev530485.app487404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audioController;
    private AudioService audio;
    /**
     * Stays null until start runs, which is why tearDown checks it.
     */
    private ActivityController<Radio141984> controller;
    private Radio141984 radio;
    private HttpServer server;

    @Before
    public void setUp() {
        Radio141984_PlaylistManager.setCurrentPlaylist(null);
        // Runnable::run makes each AsyncTask execute inline on the calling thread when it is
        // started, so no extra looper work is needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String station : app.getResources().getStringArray(R.array.Radio141984_track_files)) {
            // A 3600000 ms duration is one hour, so no station ends on its own during a test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is taken down in lifecycle order before the service it is bound to is
            // destroyed.
            controller.pause().stop().destroy();
        }
        audioController.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void aFirstStartBuildsTheStationsFromTheArrays() {
        start();
        // With no saved file, the three stations come from the resource arrays. rows joins each
        // title and detail with a bar, and separates the rows with commas.
        assertEquals("Jazz|Jazz around the clock, News|Local news and weather, Classical|Classical music", rows());
        // findItem returns null here, so the refresh entry is absent after a first start.
        assertNull(menuItem(R.id.refresh));
    }

    @Test
    public void aSavedPlaylistIsLoadedOrReExpandedAndRefreshReExpandsIt() throws Exception {
        save(station("Saved station", "http://127.0.0.1/saved"));
        start();
        // The saved item has no description, so its detail text is empty.
        assertEquals("Saved station|", rows());

        MenuItem refresh = menuItem(R.id.refresh);
        radio.onOptionsItemSelected(refresh);
        // While the list is re-expanding, the refresh entry shows a progress bar. Running host to
        // completion removes it.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        Broadcasts.host(audio);
        assertNull(refresh.getActionView());
        assertEquals(3, radio.recyclerView.getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath("Radio141984_playlist.json").length() > 0);
        controller.pause().stop().destroy();

        // A file that is not valid JSON makes the next start rebuild the three stations from the
        // arrays.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("Radio141984_playlist.json"))) {
            out.write("not json".getBytes());
        }
        start();
        assertEquals(3, radio.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void anAutoPlayTrackPlaysOnceTheSavedPlaylistHasLoaded() throws Exception {
        save(station("Saved jazz", "http://radio.example.com/jazz"));
        // The AutoPlayTrack extra picks index 0, which plays once the saved one-item list has
        // loaded.
        start(new Intent(app, Radio141984.class).putExtra("AutoPlayTrack", 0));
        assertEquals("Saved jazz", audio.getCurrentTitle());
    }

    @Test
    public void tappingAStationPlaysItAndTheControlsFollow() {
        start();
        row(0).performClick();
        Broadcasts.host(audio);
        // After the tap and host, play is hidden, pause is shown, the title bar reads the station
        // name, and the row's detail says Playing.
        assertTrue(audio.isPlaying());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals("Listening to Jazz", text(R.id.track_title));
        assertEquals("Playing", ((TextView) row(0).findViewById(R.id.row_detail)).getText().toString());

        radio.findViewById(R.id.pause).performClick();
        Broadcasts.host(audio);
        assertTrue(audio.isPaused());
        View time = radio.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While paused, moving the clock 500 ms changes the elapsed time view's visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        radio.findViewById(R.id.play).performClick();
        Broadcasts.host(audio);
        assertTrue(audio.isPlaying());
        radio.findViewById(R.id.stop).performClick();
        Broadcasts.host(audio);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // Stop resets the elapsed time to 0:00, makes the time view visible, and brings back the
        // play button.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatEntriesSetTheListTheServiceAndThePreferences() {
        start();
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The choices are stored under these preference names as the enum constants' names.
        android.content.SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev530485.app487404.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", ""));
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheAppsName() {
        start();
        // With nothing playing, the share text names the app. Once a station plays, it names the
        // station followed by its stream URL.
        assertEquals("Listening to Example Radio", share());
        row(0).performClick();
        Broadcasts.host(audio);
        assertEquals("Listening to Jazz http://radio.example.com/jazz", share());
    }

    @Test
    public void theNowPlayingTextTakesEachPartThatIsSet() throws Exception {
        AudioItem song = station("Song", "http://127.0.0.1/song");
        song.sourceType = AudioSourceType.FILE;
        song.album = "Best";
        AudioItem full = station("Song", "http://127.0.0.1/full");
        full.sourceType = AudioSourceType.FILE;
        full.artist = "Band";
        full.album = "Best";
        full.detail = "Live";
        AudioItem untitled = station("", "http://127.0.0.1/untitled");
        save(song, full, untitled);
        start();
        // Only the set parts go inside the parentheses, joined by commas: the album alone gives
        // "(Best)", and artist, album and detail give all three. An empty title falls back to the
        // URL.
        assertEquals("Listening to Song (Best)", shareRow(0));
        assertEquals("Listening to Song (Band, Best, Live)", shareRow(1));
        assertEquals("Listening to http://127.0.0.1/untitled", shareRow(2));
        // -5 ms clamps to 0:00, 61000 ms is 61 s, giving 1:01, and 3723000 ms is 1 h 2 min 3 s,
        // giving 1:02:03.
        assertEquals("0:00|1:01|1:02:03", TimeFormat.format(-5) + "|" + TimeFormat.format(61000) + "|" + TimeFormat.format(3723000));
    }

    @Test
    public void trackInfoShowsTheServersStatusAndRemembersAServerWithout() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The info dialog asks the station's host for /7.html rather than the stream path. asked
        // counts how many times this server is asked.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            // The fields map as follows: first 12 to listeners, third 40 to peak, fourth 100 to
            // maximum, fifth 9 to unique, sixth 128 to bitrate. Everything after the sixth comma,
            // commas included, becomes the song line.
            byte[] page = "<html><body>12,1,40,100,9,128,Blue in Green, live</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // bare has no handlers, so every request to it gets an error status and the Talk station
        // has no status section.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.start();
        try {
            save(station("Jazz", "http://127.0.0.1:" + server.getAddress().getPort() + "/live"),
                    station("Talk", "http://127.0.0.1:" + bare.getAddress().getPort() + "/live"));
            start();

            Dialog info = trackInfo(0);
            assertEquals("Jazz\n\nBlue in Green, live", dialogText(info, R.id.title_text));
            assertEquals("On the air\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                    dialogText(info, R.id.shoutcast_text));
            // No artist is set, so the artist heading is hidden.
            assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
            info.dismiss();
            // Robolectric prepares a managed dialog only when it makes it, where Android prepares
            // it at each showing: a new one is made for the next station.
            radio.removeDialog(2);

            info = trackInfo(1);
            assertEquals("Talk", dialogText(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();
            radio.removeDialog(2);
            assertEquals("Talk", dialogText(trackInfo(1), R.id.title_text));
            // Across all three dialogs, the first server was asked exactly once.
            assertEquals(1, asked.get());
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void theTrackInfoDialogSurvivesRecreation() throws Exception {
        AudioItem described = station("Jazz", "http://127.0.0.1/file.mp3");
        described.sourceType = AudioSourceType.FILE;
        described.description = "Smooth";
        save(described);
        start();
        trackInfo(0);
        // After recreation and host, the info dialog must be showing again with the same title and
        // description.
        controller.recreate();
        radio = controller.get();
        Broadcasts.host(audio);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Jazz", dialogText(info, R.id.title_text));
        assertEquals("Smooth", dialogText(info, R.id.description_text));
    }

    @Test
    public void broadcastsForAnotherPlaylistAreIgnored() {
        start();
        Playlist other = PlaylistTest.list(1);
        // A list with a different ID. The screen must ignore the service's broadcasts about it, so
        // play stays visible and no station is named.
        other.id = "another screen";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other.getItemUrl(0)), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        audio.setPlaylist(other);
        audio.onStartCommand(new Intent(audio.getPlayAction()), 0, 1);
        Broadcasts.host(audio);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals("No station playing", text(R.id.track_title));
    }

    private void start() {
        start(new Intent(app, Radio141984.class));
    }

    private void start(Intent intent) {
        // The first host handles any work left from setUp. The second handles the new screen's
        // bind and the manager work it starts.
        Broadcasts.host(audio);
        controller = Robolectric.buildActivity(Radio141984.class, intent).setup();
        radio = controller.get();
        Broadcasts.host(audio);
    }

    private static AudioItem station(String title, String url) {
        AudioItem item = new AudioItem();
        item.title = title;
        item.url = url;
        return item;
    }

    private void save(AudioItem... items) throws Exception {
        // list(0) gives an empty list with the shared ID, so the saved file belongs to the radio
        // screen's playlist.
        Playlist playlist = PlaylistTest.list(0);
        for (AudioItem item : items) {
            playlist.items.add(item);
        }
        // Written under the same file name that the screen loads from.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(app.getFileStreamPath("Radio141984_playlist.json")))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < radio.recyclerView.getAdapter().getItemCount(); i++) {
            rows.append(i > 0 ? ", " : "").append(((TextView) row(i).findViewById(R.id.row_title)).getText())
                    .append('|').append(((TextView) row(i).findViewById(R.id.row_detail)).getText());
        }
        return rows.toString();
    }

    private View row(int index) {
        RecyclerView list = radio.recyclerView;
        // The list is measured and laid out at 480 by 800 first, so a holder exists for the
        // requested position before it is looked up.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private MenuItem menuItem(int id) {
        // Returns null when the toolbar menu has no entry with that id.
        return ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String share() {
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Shares a row from its context menu. */
    private String shareRow(int index) {
        AlertDialog menu = contextMenu(index, "Station info", "Share");
        // Share is the menu's last entry, so it is clicked at count minus one.
        shadowOf(menu).clickOnItem(menu.getListView().getAdapter().getCount() - 1);
        Intent send = shadowOf(radio).getNextStartedActivity();
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Asks for a row's info from its context menu and returns the info dialog. */
    private Dialog trackInfo(int index) {
        // Entry 0 is Station info. Idling the looper lets the info dialog show before it is
        // fetched.
        shadowOf(contextMenu(index, "Station info", "Share")).clickOnItem(0);
        Broadcasts.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** Long-presses the row and returns its context menu, whose entries are the given ones. */
    private AlertDialog contextMenu(int index, String... entries) {
        row(index).performLongClick();
        // The long press shows the context menu as the latest dialog. Its titles are joined with
        // commas and compared with the expected entries.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListAdapter adapter = menu.getListView().getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.append(i > 0 ? "," : "").append(((MenuItem) adapter.getItem(i)).getTitle());
        }
        assertEquals(String.join(",", entries), shown.toString());
        return menu;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
