/*
 * Plays a playlist and drives it by two inputs: start intents carrying the play, pause, stop,
 * previous and next actions, and MediaPlayer's prepared, completion and error callbacks. Every
 * state change goes through setState, which copies the state into the playlist and broadcasts
 * STATE_CHANGED. play either resumes a paused item, or releases the old player, moves to
 * Preparing, goes foreground and then prepares the address directly. For a .pls or .m3u address it
 * asks FileDownloader for the file instead, and the answer comes back through DownloadReceiver.
 * The static running field lets the playlist manager's static callbacks reach the live instance,
 * and they post their work to the main-thread handler.
 */
package com.mivorio.dev530485.app487404;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Plays a screen's playlist with MediaPlayer, as a bound and started service, and tells the
 * screens what it is doing through local broadcasts. A station whose address names a .pls or .m3u
 * playlist is fetched first, and the first stream that the file lists is played.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.mivorio.dev530485.app487404.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREV = P + "audio.action.PREV";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the playlist manager's hand-overs. */
    private static volatile AudioService running;

    public int playerType;
    private Playlist playlist;
    private boolean autoStart;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /** The .pls or .m3u address being fetched for the current station. */
    private String stationPlaylistUrl;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DownloadReceiver downloadReceiver = new DownloadReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy only while it still points at this instance, so a
        // service that is going away cannot wipe out a newer one.
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        broadcaster.unregisterReceiver(downloadReceiver);
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so it falls through every branch and nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while Playing, so a pause request during Preparing or Stopped
            // changes nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                // Broadcasting the position lets the screens show where playback stopped.
                broadcastPosition(player.getCurrentPosition());
            }
        } else if (ACTION_STOP.equals(action)) {
            stopCurrent();
        } else if (ACTION_NEXT.equals(action)) {
            // Next and previous play only when the playlist reports that it moved; at either end
            // of the list nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.currentIndex());
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /** Plays the item at the index, the first one for an index out of the list; resumes it where it is paused. */
    private void play(int index) {
        // An empty or missing playlist sends an error and leaves the state as it was.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // A PLAY intent without a track index arrives as -1, so it plays item 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // Resuming needs all three conditions. If a playlist swapped in while paused holds a
        // different item at this index, the item is prepared afresh instead.
        if (state == PlaybackState.Paused && playlist.isCurrent(index) && item.equals(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before anything else, so only one MediaPlayer exists at a
        // time, and the index is set before the broadcasts so that listeners read the new current
        // item.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(P + "extra.NOW_PLAYING_TEXT", getString(R.string.listening_to, getCurrentTitle())));
        // The service stays in the foreground from Preparing onwards; stopCurrent takes it out
        // again with stopForeground(true).
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getCurrentTitle())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
        String path = Uri.parse(item.url).getPath();
        path = path != null ? path.toLowerCase(Locale.US) : "";
        if (path.endsWith(".pls") || path.endsWith(".m3u")) {
            // Remembered so that DownloadReceiver can ignore downloads of any other address and
            // any answer that arrives after a stop.
            stationPlaylistUrl = item.url;
            Intent download = new Intent(this, FileDownloader.class);
            download.putExtra(P + "extra.FROM_URI", item.url);
            download.putExtra(P + "extra.TO_PATH", new File(getCacheDir(), "station" + path.substring(path.length() - 4)).getPath());
            startService(download);
        } else {
            prepare(item.url);
        }
    }

    private void prepare(String url) {
        // A new player for each item. The listeners are set before prepareAsync, so onPrepared or
        // onError reports how it went; an exception thrown at once goes straight to fail.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail();
        }
    }

    /** Plays the first stream that the fetched .pls or .m3u file lists, or reports that it lists none. */
    void processFile(String fileName) {
        // Once the station has been stopped the state is no longer Preparing, so a file that
        // arrives late is dropped.
        if (state != PlaybackState.Preparing) {
            return;
        }
        String stream = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            for (String line; stream == null && (line = reader.readLine()) != null; ) {
                line = line.trim();
                // A .pls file lists "File1=address"; an .m3u file lists the address alone.
                if (line.toLowerCase(Locale.US).matches("file\\d+=.*")) {
                    line = line.substring(line.indexOf('=') + 1).trim();
                }
                if (line.startsWith("http://") || line.startsWith("https://")) {
                    stream = line;
                }
            }
        } catch (IOException e) {
            // A file that cannot be read is handled like one that lists no stream, and ends in
            // fail.
            stream = null;
        }
        if (stream != null) {
            prepare(stream);
        } else {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion asks for an automatic advance; when the playlist gives no next item, playback
        // stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.currentIndex());
        } else {
            stopCurrent();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer that the error is handled, so onCompletion is not
        // called as well and the playlist does not advance.
        return true;
    }

    /** Stops the current item because it cannot be played, and says so. */
    private void fail() {
        String title = getCurrentTitle();
        stopCurrent();
        broadcastError(getString(R.string.audio_error_playing, title));
    }

    public void stopCurrent() {
        releasePlayer();
        // Clearing the pending address makes DownloadReceiver drop any answer from a fetch still
        // in progress.
        stationPlaylistUrl = null;
        // The STOPPED and position broadcasts go out only on a real change, so stopping twice
        // broadcasts once.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcastPosition(0);
        }
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is copied into the playlist so that a list handed on to a screen shows how
        // playback stands.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcaster.sendBroadcast(broadcast("STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", playerType));
    }

    private void broadcastPosition(int position) {
        broadcaster.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
    }

    private void broadcastError(String message) {
        broadcaster.sendBroadcast(broadcast("ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private static Intent broadcast(String name) {
        return new Intent(P + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto-start happens only while stopped; a service that is already playing or paused keeps
        // its current item when a new list arrives.
        if (autoStart && playlist != null && !isActive()) {
            play(playlist.currentIndex());
        }
    }

    /** Whether a playlist handed to the service starts playing by itself. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The current item's title, or its address where it has none. */
    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The position in milliseconds, or -1 when nothing is playing or paused. */
    public int getPosition() {
        // Preparing also returns -1, since the player has not started yet and has no position
        // worth showing.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isBuffering() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.sourceType.isLive();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getOrder() {
        // Without a playlist the order falls back to SEQUENTIAL.
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * The playlist manager loaded a list: where the running service plays that list, it takes the
     * fresh copy, still on its current item.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service != null) {
            // The swap runs on the main thread through the handler, where the service's broadcast
            // receiver also runs, rather than on the caller's thread.
            service.handler.post(() -> {
                if (service.isActive() && loaded.accepts(service.playlist)) {
                    // indexOf matches by AudioItem.equals, so the current item is found again only
                    // if all of its fields are unchanged; if it is not found, the loaded list
                    // keeps its own index.
                    int index = loaded.items.indexOf(service.currentItem);
                    if (index >= 0) {
                        loaded.setCurrentIndex(index);
                    }
                    loaded.playbackState = service.state;
                    service.playlist = loaded;
                }
            });
        }
    }

    /** The playlist manager expanded a list: it is taken as a loaded one is. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** Hears the fetch of a station's .pls or .m3u file. */
    private final class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra(P + "extra.FROM_URI");
            // Downloads of any other address are ignored, and so is any answer that arrives once
            // stopCurrent or a new station has cleared or replaced the pending address.
            if (url == null || !url.equals(stationPlaylistUrl)) {
                return;
            }
            // Cleared before the answer is handled, so a second broadcast for the same address
            // does nothing.
            stationPlaylistUrl = null;
            if ((P + "FileDownloader.broadcast.DOWNLOADED").equals(intent.getAction())) {
                new StationFileProcessor(AudioService.this, intent.getStringExtra(P + "extra.TO_PATH")).run();
            } else {
                fail();
            }
        }
    }
}
