package com.mivorio.dev530485.app487404;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service routines to load/reload playlists, etc.
 */
public class Radio141984_PlaylistManager extends IntentService {
  /**
   * Every action string checked below starts with this prefix; the broadcast actions do too.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.";
  }

  /**
   * Static, so it outlives any one service instance. Package code reads and writes it through the
   * accessors below, LOAD and EXPAND replace it on success, and SAVE writes whatever it holds.
   */
  private static Playlist currentPlaylist = null;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * These are volatile because the worker thread sets them in onHandleIntent while onStartCommand
   * and onDestroy read and change them on the main thread. The loader and expander refer to the
   * most recent job only.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile boolean cancelled;
  /**
   * Same value setStatus last stored in preferences; broadcastError and the NOT_LOADED broadcast
   * send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;

  /**
   * Preferences file and key that hold the status name; readStatus uses the same pair to read it
   * back.
   */
  private static final String SHARED_PREFS_NAME = "com.mivorio.dev530485.app487404.Radio141984.PlaylistManager";
  private static final String STATUS = "STATUS";

  public Radio141984_PlaylistManager() {
    super("Radio141984_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A load under way is marked cancelled when the service is destroyed. The SAVING check lets a
    // save in progress keep its state, and an expander that is pending or running is cancelled
    // too.
    if (status != PlaylistStatus.SAVING && playlistLoader != null &&
        (playlistLoader.state == Playlist.PlaylistFile.FileState.LOADING ||
            playlistLoader.state == Playlist.PlaylistFile.FileState.SAVING)) {
      playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if (playlistExpander != null &&
        (playlistExpander.state == Playlist.PlaylistBuilder.ExpandState.PENDING ||
            playlistExpander.state == Playlist.PlaylistBuilder.ExpandState.EXPANDING)) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Handled here rather than in onHandleIntent so the cancel is not queued behind the job it
      // is meant to stop. The flag and the loader and expander states are what onHandleIntent
      // checks once the current step returns.
      if ("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // super still queues every intent, CANCEL included; onHandleIntent does nothing for CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.action.LOAD",
        null, context, Radio141984_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
    // gets the 86400000 ms (one day) default in onHandleIntent instead.
    intent.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only for a load that was not cancelled, did not end in ERROR, and passed
   * the age check. It sets FRESH and notifies AudioService before returning. A stale file, a
   * missing file and an IOException each set their own status and return null. A cancelled or
   * failed load returns null and leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    playlistLoader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (playlistLoader != null) {
      try {
        // Taken before the load starts, so reading time does not count toward the file's age.
        final long date = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistFile.FileState.ERROR) {
          // Ok, it's not cancelled & we succeeded...
          long age = date - playlistLoader.timestamp;
          // A maxAgeMillis of 0 or less accepts any age. Otherwise the age must fall between 0 and
          // the limit. For example, with now at 10000, timestamp at 4000 and a limit of 5000, age
          // is 6000, so the status is STALE and null is returned. A timestamp later than now gives
          // a negative age, which is also stale.
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            playlist = new Playlist(playlistLoader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            // Too old...
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // Caught before the general IOException because it is a subclass, so a missing file
        // reports NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * On success, sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A null
   * playlist, a null or empty filename, or any IOException falls through to ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the shared loader, so a later CANCEL or onDestroy acts on this save.
      playlistLoader = new Playlist.PlaylistFile(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.state = Playlist.PlaylistFile.FileState.SAVING;
        DataOutputStream out = null;
        try {
          // MODE_PRIVATE opens the file in the app's private storage and replaces any earlier
          // contents.
          out = new DataOutputStream(new BufferedOutputStream(openFileOutput(
              filename, MODE_PRIVATE)));
          playlistLoader.write(out);
          playlistLoader.state = Playlist.PlaylistFile.FileState.COMPLETE;
        } catch (IOException e) {
          // Something broke; mark the file as failed so it won't be parsed.
          playlistLoader.state = Playlist.PlaylistFile.FileState.ERROR;
          // Rethrown after marking ERROR so the outer catch skips the SAVED status and broadcast.
          throw e;
        } finally {
          // Flushing before closing pushes the buffered bytes out to the file. An IOException
          // thrown here also ends up in the outer catch, after the stream is closed.
          if (out != null) {
            try {
              out.flush();
            } finally {
              out.close();
            }
          }
        }
        // Reached only after write, flush and close have all finished without an exception.
        setStatus(PlaylistStatus.SAVED);
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Shared failure tail: bad arguments, or an IOException from opening, writing, flushing or
    // closing the file.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Helper function to set the playlist status both in the service, and a shared preference,
   * so that the user interface can find out what's going on.
   *
   * @param newStatus The new service status.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // commit() writes the preferences synchronously, so a readStatus call right after this sees
    // the new value. The enum name is stored so that readStatus can turn it back with valueOf.
    status = newStatus;
    final SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor edit = settings.edit();
      if (edit != null) {
        edit.putString(STATUS, newStatus.name());
        edit.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    final Intent i = new Intent();
    i.setAction("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell the failure kind apart by this status name. Filename and playlist id are
    // added only when they are non-null.
    i.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      i.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      i.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(i);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();
    if ("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.action.LOAD".equals(action)) {
      // Set before validation, so pollers see LOADING even for a request that fails right away.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILENAME");
      // Intents built by createLoadIntent carry 0 here, which turns off the age check.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING even if
        // a playlist was returned.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
            (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            final Intent i = new Intent();
            i.setAction("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast goes out, so a receiver calling getCurrentPlaylist sees
            // the new playlist.
            currentPlaylist = playlist;
            i.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILENAME", filename);
            i.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(i);
          }
        } else {
          final Intent i = new Intent();
          i.setAction("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
          // ERROR_LOADING, which lets receivers tell why nothing loaded.
          i.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.STATUS", status.name());
          i.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILENAME", filename);
          broadcaster.sendBroadcast(i);
        }
      }
    } else if ("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.action.SAVE".equals(action)) {
      // savePlaylist sets SAVING again itself. With no current playlist it reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILENAME");
      savePlaylist(currentPlaylist, filename);
    } else if ("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist inputPlaylist = currentPlaylist;
      if (inputPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String inputPlaylistID = inputPlaylist.id;
      // Each resource array ID defaults to 0 when its extra is absent.
      final int fileRefID =
          intent.getIntExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILES_RES_ID", 0);
      final int titleRefID =
          intent.getIntExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int descriptionRefID =
          intent.getIntExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int trackTypeID =
          intent.getIntExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      final String filename = intent.getStringExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILENAME");
      // An empty filename turns saving off whatever the extra says. A null filename still reads
      // the extra, and savePlaylist then rejects it with ERROR_SAVING.
      final boolean saveAfter =
          "".equals(filename) ? false :
              intent.getBooleanExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      final Playlist expandedPlaylist;
      if (cancelled) {
        expandedPlaylist = null;
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, inputPlaylist.id);
      } else {
        if (inputPlaylist == null) {
          expandedPlaylist = null;
        } else {
          Resources resources = getResources();
          if (resources != null) {
            // The new builder starts from the input's id and title and then takes its artist,
            // artwork, album and genre, so the expanded playlist keeps the input's identity.
            playlistExpander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
            if (playlistExpander != null) {
              String[] files = resources.getStringArray(fileRefID);
              String[] titles = resources.getStringArray(titleRefID);
              String[] descriptions = resources.getStringArray(descriptionRefID);
              String[] tracks = resources.getStringArray(trackTypeID);
              // Build on the input playlist metadata.
              playlistExpander.artist = inputPlaylist.artist;
              playlistExpander.artwork = inputPlaylist.artwork;
              playlistExpander.album = inputPlaylist.album;
              playlistExpander.genre = inputPlaylist.genre;
              expandedPlaylist = playlistExpander
                  .addTracks(files, titles, descriptions, tracks)
                  .build();
            } else {
              expandedPlaylist = null;
            }
          } else {
            expandedPlaylist = null;
          }
        }
      }
      // A cancel raised during the build wins over any result. Error broadcasts use the id saved
      // before the build.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, inputPlaylistID);
      } else if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          final Intent i = new Intent();
          i.setAction("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaced before the broadcast, as in LOAD, so receivers read the expanded playlist.
          currentPlaylist = expandedPlaylist;
          i.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          broadcaster.sendBroadcast(i);
        }
        // Runs after the EXPANDED broadcast, so the SAVED or save-error broadcast follows it.
        if (saveAfter) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else if (!cancelled) {
        // A cancel seen before the build has already been reported above.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, inputPlaylistID);
      }
    } else if ("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.action.CANCEL".equals(action)) {
      // Already handled at service level...
    }
  }

  /**
   * Helper function to detect any status that indicates the playlist is expanding.
   *
   * @param context Application context.
   * @return True if we are expanding, false otherwise.
   */
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status, so it reflects the last status written even when no service
    // instance is running.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Helper function to detect any status that indicates the playlist is loading or expanding.
   *
   * @param context Application context.
   * @return True if we are loading/expanding, false otherwise.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Helper function to detect any status that indicates the playlist is being saved.
   *
   * @param context Application context.
   * @return True if we are saving/expanding, false otherwise.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // Also true while EXPANDING.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Cleanly read through into the shared preferences file, and pull out the last saved status.
   *
   * @param context Application context.
   * @return The last saved status.
   */
  private static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    // A missing key yields UNKNOWN. valueOf throws IllegalArgumentException if the stored string
    // names no PlaylistStatus constant.
    if (settings != null && settings.contains(STATUS)) {
      status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
}
