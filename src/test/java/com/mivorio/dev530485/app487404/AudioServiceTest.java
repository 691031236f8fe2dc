/*
 * Drives the playback service inside Robolectric. setUp registers a receiver for the service's
 * four broadcasts, creates the service, gives each of three tracks fake media info and hands the
 * service the list. Each test issues commands through send, moves simulated time with later, and
 * reads the result through events. events also empties the record, so each check sees only the
 * broadcasts sent since the previous check. A test that starts a local HTTP server stores it in
 * server, and tearDown stops it after the service is destroyed.
 */
package com.mivorio.dev530485.app487404;

import static com.mivorio.dev530485.app487404.Broadcasts.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Kept so that tearDown can destroy the same service instance that setUp created.
     */
    private ServiceController<AudioService> controller;
    private AudioService audio;
    private Playlist playlist;
    private Broadcasts broadcasts;
    /**
     * Stays null unless a test starts a server, which is why tearDown checks it before stopping.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // The actions are given without the package prefix, because listen prepends P to each one.
        broadcasts = Broadcasts.listen("broadcast.STATE_CHANGED", "broadcast.NOW_PLAYING_TEXT_CHANGED",
                "broadcast.TRACK_CHANGED", "broadcast.ERROR");
        // create() runs only onCreate; every command reaches the service later through send.
        controller = Robolectric.buildService(AudioService.class).create();
        audio = controller.get();
        playlist = PlaylistTest.list(3);
        for (AudioItem item : playlist.items) {
            // Each track gets a 60000 ms duration and a 100 ms preparation delay. Preparation
            // therefore finishes only after later(100), which is why Preparing and Playing show up
            // in separate events calls.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.url), new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
        // The list is set before any play command, so the track index extra in send selects from
        // these three tracks.
        audio.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void theManagersExpandedListReplacesTheOneBeingPlayed() {
        // Playing track 0 first means the service is holding a list when the manager's expansion
        // broadcast arrives.
        send(audio.getPlayAction(), 0);
        // The manager's current list is seeded with an empty list that has the same ID, so
        // expanding fills that list.
        Radio141984_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PlaylistTest.ID, "Radio").build());
        Intent expand = PlaylistTest.expandIntent();
        // Runs the manager's onHandleIntent directly on this thread, then idles the looper so its
        // broadcasts reach the service.
        Broadcasts.handle(Robolectric.buildService(Radio141984_PlaylistManager.class, expand).create().get(), expand);
        // assertSame checks that the service now holds the manager's own object, not just an equal
        // one.
        assertSame(Radio141984_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
        assertEquals("Jazz", audio.getPlaylist().getItem(0).title);
    }

    @Test
    public void playPauseNextPreviousAndStopFollowTheList() {
        send(audio.getPlayAction(), 1);
        // These three broadcasts arrive before preparation completes: first the Preparing state,
        // then the chosen index, then the now-playing text built from the title.
        assertEquals(List.of("STATE_CHANGED Preparing", "TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED Listening to Track 1"), events());
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getString(Notification.EXTRA_TITLE));
        // 100 ms equals the preparation delay given in setUp, so this step is what produces the
        // Playing state.
        later(100);
        assertEquals(List.of("STATE_CHANGED Playing"), events());
        assertTrue(audio.isPlaying() && audio.isStreaming());

        // The -1 index goes with actions that act on the track already chosen.
        send(audio.getPauseAction(), -1);
        send(audio.getPlayAction(), 1);
        assertEquals(List.of("STATE_CHANGED Paused", "STATE_CHANGED Playing"), events());

        send(audio.getNextAction(), -1);
        // From index 1, next moves to 2. later(100) lets track 2 finish preparing before its title
        // is read.
        later(100);
        assertEquals(2, playlist.currentIndex());
        assertEquals("Track 2", audio.getCurrentTitle());
        // Discards the broadcasts from the move to track 2, so the next check starts from an empty
        // record.
        events();
        // Track 2 is the last of three and the repeat mode is still the default, so next changes
        // nothing and broadcasts nothing.
        send(audio.getNextAction(), -1);
        assertEquals(List.of(), events());
        // With ALL_TRACKS, next wraps from index 2 to 0, and previous then wraps from 0 back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(audio.getNextAction(), -1);
        assertEquals(0, playlist.currentIndex());
        send(audio.getPrevAction(), -1);
        assertEquals(2, playlist.currentIndex());
        later(100);

        events();
        // Stop sends a single state broadcast, resets the position to -1, leaves the foreground,
        // and also writes Stopped into the playlist's own playbackState.
        send(audio.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED Stopped"), events());
        assertEquals(-1, audio.getPosition());
        assertTrue(shadowOf(audio).isForegroundStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void aTrackThatEndsMovesOnPerTheRepeatMode() {
        // Overrides track 2 with a 1000 ms duration and no preparation delay. After later(1500) it
        // has ended once and, under ONE_TRACK, started again at index 2.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItemUrl(2)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(audio.getPlayAction(), 2);
        later(1500);
        assertEquals(2, playlist.currentIndex());
        assertTrue(events().contains("TRACK_CHANGED 2"));
        assertTrue(audio.isPlaying());
        // The replay began at about 1000 ms, so the next 1500 ms reach its end at about 2000 ms.
        // With OFF at the last index, the only broadcast is Stopped.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        later(1500);
        assertEquals(List.of("STATE_CHANGED Stopped"), events());
    }

    @Test
    public void aPlayerErrorGivesError() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // Track 0 prepares normally and then reports a scheduled error 500 ms into playback, which
        // falls inside the later(1000) window.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItemUrl(0)), failing);
        // Track 1 fails as soon as its data source is set, so its ERROR is already present right
        // after send, without moving the clock.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUrl(1)), new IOException("gone"));
        send(audio.getPlayAction(), 0);
        later(1000);
        List<String> events = events();
        // The error message is built from the track's title, and it is the last broadcast heard.
        assertEquals("ERROR Unable to play Track 0", events.get(events.size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        send(audio.getPlayAction(), 1);
        events = events();
        assertEquals("ERROR Unable to play Track 1", events.get(events.size() - 1));
    }

    @Test
    public void aStationsPlsOrM3uIsFetchedAndItsFirstStreamPlayed() throws Exception {
        // Port 0 makes the system pick a free port, which is then read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The PLS body has one entry pointing at base plus /live. The M3U body has only header and
        // comment lines, so it names no stream.
        serve("/news.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/live\nTitle1=News\n");
        serve("/empty.m3u", "#EXTM3U\n# nothing here\n");
        server.start();
        // /live only needs media info for the fake player; over HTTP, only the two playlist files
        // are served.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/live"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        playlist.getItem(0).url = base + "/news.pls";
        playlist.getItem(1).url = base + "/empty.m3u";

        send(audio.getPlayAction(), 0);
        // Playing an item whose URL is a playlist file starts the download service. fetch runs
        // that service and then the player, which ends up playing the first stream listed.
        fetch();
        assertTrue(audio.isPlaying());
        send(audio.getPlayAction(), 1);
        fetch();
        List<String> events = events();
        // An M3U that names no stream ends in an ERROR naming the item's title.
        assertEquals("ERROR Unable to play Track 1", events.get(events.size() - 1));
    }

    private void fetch() {
        // Takes the next service intent the playback service started, and checks that it is aimed
        // at FileDownloader.
        Intent download = shadowOf(audio).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        Broadcasts.handle(Robolectric.buildService(FileDownloader.class, download).create().get(), download);
        // later(0) runs the main-looper work posted by the download without moving the clock.
        later(0);
    }

    private void serve(String path, String body) {
        // Every request on the path gets status 200 and the given body, with its length sent
        // before the body.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/x-scpls");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private void send(String action, int trackIndex) {
        // Calls onStartCommand directly with flags 0 and start id 1, putting the index under the
        // prefixed TRACK_INDEX extra.
        audio.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        // Running the main looper delivers the local broadcasts posted by the command before the
        // caller reads them.
        Broadcasts.idle();
    }

    private static void later(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts heard since the last call, each with its main extra. */
    private List<String> events() {
        Broadcasts.idle();
        List<String> events = new ArrayList<String>();
        for (Intent intent : broadcasts.heard) {
            // Keeps the action's last segment after the final dot, so a STATE_CHANGED action
            // becomes "STATE_CHANGED".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // Chooses the extra key from the name. Any other name, here only
            // NOW_PLAYING_TEXT_CHANGED, reads NOW_PLAYING_TEXT.
            Object extra = intent.getExtras().get(P + "extra." + (name.equals("STATE_CHANGED") ? "STATE"
                    : name.equals("TRACK_CHANGED") ? "TRACK_INDEX" : name.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT"));
            events.add(name + " " + extra);
        }
        // Clearing the record means the next call reports only the broadcasts heard after this
        // one.
        broadcasts.heard.clear();
        return events;
    }
}
