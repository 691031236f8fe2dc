/*
 * Drives a track-list screen: a RecyclerView of the playlist with play, pause, stop, previous,
 * next, shuffle and repeat controls, with playback itself done by a bound AudioService and
 * downloaded copies kept by AudioCacheService. onStart binds the audio service and registers three
 * local broadcast receivers. Playback state, position and now-playing text come back through
 * AudioServiceReceiver, and load or expand results from Radio141984_PlaylistManager come back
 * through PlaylistManagerReceiver. The list is either loaded in the background from a saved file
 * or built from resources, and is handed to the service when the service holds no list or a
 * matching one. Context-menu actions download, cancel, delete, share, show track info through a
 * progress dialog and then an info dialog, or set a track as a ringtone, notification or alarm
 * sound once write-settings and storage permissions are granted.
 */
package com.mivorio.dev530485.app487404;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio141984 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so dialog contents,
     * refresh-spinner flags and the title text survive recreation.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Despite its name, this key holds the parcelable pendingTrackItem, not a boolean; on restore,
     * its presence alone marks that a track-info fetch was under way.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    /**
     * Stores refreshInProgress, which is true only when a refresh spinner was asked for before the
     * options menu item existed.
     */
    private static final String SHOW_PROGRESS_AFTER_START_KEY = "StartProgressWhenActionReady";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds each one and
     * onPrepareDialog fills it in or starts its fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_METADATA_PROGRESS = 3;

    /**
     * Request codes for the storage permission, one for each sound type; handleStoragePermission
     * and onRequestPermissionsResult map each back to a RingtoneManager type, and
     * pendingRequestCode holds whichever is waiting.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_ALARM = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen; it differs from the 1
     * to 3 permission codes, and onActivityResult acts only on this value.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids; onItemContextMenu adds entries only in groups 1 to 4 and 6, and
     * always uses the track index as the item id, so onContextItemSelected switches on the group
     * and reads the track from the id.
     */
    private static final int CMENU_GROUP_RINGTONE = 1;
    private static final int CMENU_GROUP_NOTIFICATION = 2;
    private static final int CMENU_GROUP_ALARM = 3;
    private static final int CMENU_GROUP_SHARE = 4;
    private static final int CMENU_GROUP_TRACK_INFO = 6;

    /**
     * Written to the service's playerType field and sent in the player-type extra each time this
     * screen hands its list to the service.
     */
    private static final int PLAYER_TYPE_LIST = 3;

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentReachabilityChecker reachabilityChecker = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Local broadcast actions; onStart builds the receivers' IntentFilters from them, and
     * AudioServiceReceiver and SetRingtoneReceiver compare the incoming action against them.
     */
    private static final String ACTION_STATE_CHANGED = "com.mivorio.dev530485.app487404.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev530485.app487404.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev530485.app487404.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev530485.app487404.broadcast.TRACK_CHANGED";
    private static final String ACTION_AUDIO_ERROR = "com.mivorio.dev530485.app487404.broadcast.ERROR";
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev530485.app487404.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev530485.app487404.SetRingtoneService.ERROR";

    /**
     * Extra keys read from service broadcasts and written onto play intents; EXTRA_TRACK_INDEX
     * carries a playlist index.
     */
    private static final String EXTRA_STATE = "com.mivorio.dev530485.app487404.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev530485.app487404.extra.PLAYER_TYPE";
    private static final String EXTRA_POSITION = "com.mivorio.dev530485.app487404.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev530485.app487404.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev530485.app487404.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev530485.app487404.extra.TRACK_INDEX";

    /**
     * Icon resource from AppInfo, resolved once in onCreate while it is still -1; the share paths
     * pass it to AppInfo.getAppName to build fallback text.
     */
    int appIconRes = -1;

    /**
     * The permission request code and track index waiting on a write-settings or storage grant; -1
     * means nothing is pending. Every grant, denial or cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Set when cacheServiceConnection connects and null until then; each download, delete and
     * cancel action either calls this directly or, when it is null, sends an intent to
     * AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private AudioSourceType streamType = AudioSourceType.STREAM;
    /**
     * Created on first use by showToast and reused, so each new notice replaces the text of the
     * same toast.
     */
    private Toast toast = null;

    /**
     * Tint for the control buttons and the title and time text; applyToolbarColor overwrites both
     * colors from the theme or the toolbar swatch.
     */
    private int themeColor = 0xdfffffff;
    private int secondaryThemeColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * serviceBound becomes true once audioServiceConnection connects. serviceBinding is set as
     * soon as a bind is requested, and onStart binds only when both flags are false, so it never
     * asks twice while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the track context menu: onItemContextMenu adds an entry only when its
     * flag is true, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true the toolbar share action is pinned as always shown; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by blinkTask on each run to alternate the time view between visible and invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created on the thread that builds the activity; track-info callbacks post their dialog
     * changes through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Screen rotation read once in onCreate from the default display.
     */
    private int displayRotation = -1;

    // This is the number of the track in the playlist to use if we
    //  are auto-playing when the activity is brought up
    private int autoPlayTrackIndex = -1;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a stopped track's
     * title gets blanked.
     */
    private String statusText;

    // The track info stuff
    private View trackInfoView;
    /**
     * Track-info dialog contents: setTrackInfo fills them, onPrepareDialog renders them, and the
     * bundle carries them across recreation. trackInfoScrollY is the dialog's scroll offset in
     * pixels.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, and
     * cleared when the info dialog appears, when the fetch is cancelled, or when the asset cannot
     * be opened.
     */
    AudioItem pendingTrackItem;
    /**
     * The loader currently fetching info; it is cancelled in onDestroy and when the progress
     * dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose lookup gave ShoutcastInfo.none(); a later request for the
     * same URL shows the dialog without fetching again. It is saved in the bundle so the rule
     * survives recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; the dialog's OK button and cancel listener reset
     * it.
     */
    boolean showingTrackInfo;
    /**
     * True when a saved playlist file exists; onStop then saves the list back and onRestart resets
     * the ad banner.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the list are available; the connect
     * handler and refreshPlaylistView clear it after acting.
     */
    private boolean autoPlayPending;

    // Set while the activity is being recreated for a configuration change
    private boolean retainingConfig;

    // Stuff for the playlist
    protected RecyclerView recyclerView;
    /**
     * Kept so refreshPlaylistView can scroll to the saved row and savePlaybackPosition can read
     * the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * On connect, takes the service from the binder's reference, refreshes the controls, then
     * reconciles lists. A null or empty service list receives this screen's list; a list this one
     * accepts replaces this screen's own list, so both refer to one object; any other list is left
     * alone. Finally, any pending auto-play is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Every later use checks audioService for null, which covers a reference whose get()
            // returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Does nothing unless the service is already on this screen's list, so it is safe to
            // call before the lists are reconciled below.
            updatePlaybackUi();

            // If there is a current track that's paused, start the blinking
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Get the playlist from the service. If there's one there and ours
            //  accepts it, replace our playlist with that one.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // If there's no playlist in the service, put ours in there
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_LIST;
                    audioService.setAutoStart(false); // we'll do it ourselves
                }
                else if (playlist.accepts(servicePlaylist))
                {
                    // If there is, and our playlist matches it, replace our playlist
                    //  with the one from the service
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_LIST;
                    audioService.setAutoStart(false); // we'll do it ourselves

                    // Now update the adapter with the track list from the service
                    //  playlist. If there's no adapter don't worry, it'll get the right
                    //  one later.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.set(servicePlaylist);
                }

                // Now, see if we are supposed to immediately auto-play a particular track.
                if (autoPlayTrackIndex >= 0)
                {
                    // Resetting the index matters because onStop unbinds and onStart binds again;
                    // without the reset, every later connect would start this track again.
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };
    /**
     * On connect, moves the cache service onto "audio_cache.dat". If a map is already loaded under
     * another non-empty name, that map is saved and registered under its own name before the
     * switch, so its contents are written before the service moves away. An empty name switches
     * with true; with no map at all, it switches with false.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switch the service over to this activity's cache file
            AudioCacheService cacheService = audioCacheService;
            if (cacheService.currentMap != null)
            {
                if (!"audio_cache.dat".equals(cacheService.currentFileName))
                {
                    if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0)
                    {
                        cacheService.switchToFile("audio_cache.dat", true);
                    }
                    else
                    {
                        cacheService.save(cacheService.currentFileName);
                        AudioCacheService.register(cacheService.currentFileName, null);
                        cacheService.switchToFile("audio_cache.dat", false);
                    }
                }
            }
            else
            {
                cacheService.switchToFile("audio_cache.dat", false);
            }

            // Merge in the bundled cache file, unless it is known to be missing
            boolean notFound = false;
            // A stored "notfound_" flag for the bundled cache file skips the loader. Otherwise
            // AudioCacheLoader is started with the bundled file name and the merge-and-delete
            // extra set, unless that file is already the current one.
            SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + "Radio141984_cache.dat", false);
            if (!notFound && !"Radio141984_cache.dat".equals(cacheService.currentFileName))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev530485.app487404.extra.FILENAME", "Radio141984_cache.dat");
                intent.putExtra("com.mivorio.dev530485.app487404.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // playlistTask is dropped together with the cache binding.
            playlistTask = null;
        }
    };

    /**
     * True only when the service is bound and this screen's list accepts the service's list.
     * AudioServiceReceiver ignores every broadcast unless this holds, and updatePlayPauseButtons
     * uses it to show play instead of pause while another list is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.accepts(audioService.getPlaylist()));
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop, so a null field means the
     * receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * This screen's list. It is built in onCreate, replaced by the manager's list on load or
     * expand, or replaced by the service's object on connect; it stays null while a load is still
     * running.
     */
    private Playlist playlist;
    private PlaylistTask playlistTask;

    /**
     * Looked up lazily with findViewById. seekBar and trackTitleView are nulled in onStop and
     * looked up again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Formatting is left to TimeFormat; the position is whatever unit the service reports and the
     * seek bar uses.
     */
    private static String formatTime(int position)
    {
        return TimeFormat.format(position);
    }

    /**
     * Every list the manager loads or expands has its repeat mode reset to this value, so OFF
     * overrides whatever was saved.
     */
    private static Playlist.RepeatMode playlistRepeatDefault()
    {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio141984_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // audio_main holds the ViewStub that onCreate fills with the radio controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker, with the "material" argument, whether the parent can be
        // reached.
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Shows exactly one of play or pause. For example, if the service is playing another screen's
     * list, isPlaying becomes true && false, so play stays visible and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the blink runnable only when it is not already running, so repeated pause broadcasts
     * never queue it twice.
     */
    private void startBlinking()
    {
        if (blinkTask != null)
        {
            DelayedRunner runner = blinkTask;
            if (!runner.running)
            {
                runner.handler.postDelayed(runner.runnable, runner.delayMillis);
                runner.running = true;
            }
        }
    }

    /**
     * Removes any queued blink and forces the time visible, so a blink caught in its hidden phase
     * does not leave the time invisible.
     */
    private void stopBlinking()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            DelayedRunner runner = blinkTask;
            runner.handler.removeCallbacks(runner.runnable);
            runner.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, when it can be found, and shows "0:00".
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Returns early unless the service is on this screen's list, so playback of another list never
     * moves these controls. Otherwise it dispatches on the action: state changes, position ticks,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if (ACTION_STATE_CHANGED.equals(action))
            {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for any other name and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A new track is starting: the title comes from the service, pause is shown,
                    // blinking stops and the progress display is zeroed.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // resetProgress also fetches the seek bar if it was nulled, which the
                        // Preparing branch does not do.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track no longer has now-playing text.
                        // Clear the text, unless it is the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // updatePlaybackUi schedules progressUpdater, so the one-second position
                        // polling restarts each time playback resumes.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Shows play and starts the time blinking; the Playing, Preparing and
                        // Stopped cases each stop it.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so the row that shows playback state stays
                // in step.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (ACTION_POSITION_CHANGED.equals(action))
            {
                // seekBar can be null after onStop until it is looked up again; the time text is
                // updated in both cases.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra(EXTRA_POSITION, 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                }
                else
                {
                    int pos = intent.getIntExtra(EXTRA_POSITION, 0);
                    setTimeText(formatTime(pos));
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                // A null or empty text becomes the no_track string. A non-empty text that arrives
                // while the service is stopped is blanked, unless the current status already is
                // no_track. Example: status "Song", state Stopped, text "Song" gives "", and
                // statusText becomes "".
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    // We have a non-empty "now playing" title, but
                    //  the playback state is stopped.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                setTrackTitle(title);
            }
            else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_AUDIO_ERROR.equals(action))
            {
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }
    /**
     * Reacts to the playlist manager: installs a loaded or expanded list, expands when loading
     * fails, and hides the refresh spinner after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, so it compares the service's list with the
                // old list; a service with no list counts as shared.
                boolean isAudioServicePlaylist = ( (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().accepts(playlist)));

                // getPlaylistOrder still reads the old list here, so shuffle carries over.
                // Example: old list SHUFFLE gives a new list set to SHUFFLE, while repeat is
                // always reset to OFF.
                Playlist.RepeatMode repeatMode = playlistRepeatDefault();
                Playlist.PlaylistOrder order = getPlaylistOrder();
                Playlist newPlaylist = Radio141984_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The field is assigned before applyPlaylistTo runs, and that method compares
                    // the service's list against this field.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // applyPlaylistTo may move the new list's current index onto the track the
                    // service is playing, so the refresh that follows scrolls and auto-plays
                    // against the updated list.
                    applyPlaylistTo(playlist);
                    refreshPlaylistView();
                    // Even though we just loaded this playlist, save it, so that
                    //  any changes made by applyPlaylistTo are persisted.
                    savePlaylistFile();

                    // Uses the shared decision made before the swap, not the new list, to decide
                    // whether the service takes it.
                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LIST;
                    }

                    // Update the playback state
                    updatePlaybackUi();
                    // If there is a current track that's paused, start the blinking
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist wasn't loaded, then we should expand it instead
                expandPlaylist();
            } else if ("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the loaded case, except no save intent is sent here;
                // expandPlaylist already asks the manager to save after expanding.
                boolean isAudioServicePlaylist = ( (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().accepts(playlist)));

                Playlist.RepeatMode repeatMode = playlistRepeatDefault();
                Playlist.PlaylistOrder order = getPlaylistOrder();
                Playlist newPlaylist = Radio141984_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    applyPlaylistTo(playlist);
                    refreshPlaylistView();

                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LIST;
                    }
                }
                // Runs even when the manager returned no list, so the spinner never stays after an
                // expansion ends.
                hideRefreshAction();
            } else if ("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We don't care it was saved
            } else if ("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws for an unknown one.
                // Only ERROR_EXPANDING changes the screen, by hiding the spinner.
                String status = intent.getStringExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, detail)", leaving out empty parts and dropping the parentheses
     * when all three are empty, then appends the URL when showsUrl() holds. An empty title falls
     * back to the URL alone. Example: title "Song", artist "A", detail "D", no album gives "Song
     * (A, D)". The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String titleAlbumText = "";
                String artist = item.artist;
                String album = item.album;
                String detail = item.detail;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDetail = (detail != null && detail.length() > 0);
                if (hasArtist || hasAlbum || hasDetail) {
                    titleAlbumText = item.title + " (";
                    if (hasArtist) {
                        titleAlbumText += artist;
                        if (hasAlbum)
                            titleAlbumText += ", " + album;
                        if (hasDetail)
                            titleAlbumText += ", " + detail;
                    } else if (hasAlbum) {
                        titleAlbumText += album;
                        if (hasDetail)
                            titleAlbumText += ", " + detail;
                    } else if (hasDetail) {
                        titleAlbumText += detail;
                    }
                    titleAlbumText += ")";
                } else {
                    titleAlbumText = item.title;
                }

                nowPlaying = titleAlbumText;
                if (item.showsUrl())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                nowPlaying = item.url;
            }
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands this screen's list to the service before starting it, so the service
                    // plays this list. The index sent is whatever currentIndex() returns, and 0
                    // when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_LIST;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.currentIndex();
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LIST);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, the service moves to the previous track.
                // Otherwise only the list's own cursor moves back and the rows redraw, with no
                // playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Mirrors previous: the service advances when it plays this list; otherwise the
                // list advances its own cursor in MANUAL mode.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two orders, starting from the one getPlaylistOrder reports,
                // and shows a toast naming the new state.
                if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the list's current mode on to the next one.
                Playlist.RepeatMode curMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no list, the
                // cycle starts from OFF.
                switch (curMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onItemContextMenu sets each item id to the track index; -1 is not an index, so that item
        // goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Handled before the switch: remembering the item and showing the progress dialog is all
        // that happens here, and onPrepareDialog starts the actual fetch.
        if (groupId == CMENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.sourceType.isLive();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_TRACK_METADATA_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            case CMENU_GROUP_RINGTONE:
                // Writing a sound setting needs the system write-settings grant before the storage
                // permission. Without it the user is sent to the settings screen, and the request
                // resumes in onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings())
                        handleStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_RINGTONE, itemId);
                    return true;
                }
                break;

            case CMENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSystemSettings())
                        handleStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_NOTIFICATION, itemId);
                    return true;
                }
                break;

            case CMENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSystemSettings())
                        handleStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_ALARM, itemId);
                    return true;
                }
                break;

            // Builds a text/plain ACTION_SEND from the item's now-playing text, falling back to
            // the app name. With no list or no item it shows a toast, and the case breaks out to
            // the final return.
            case CMENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String songInfo = buildNowPlayingText(audioItem);
                            if (songInfo.length() == 0)
                                songInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Download, then play. The play intent carries the track index, list id, manager
            // action prefix and title, plus a PendingIntent that reloads the saved playlist file.
            // The play intent is wrapped in its own PendingIntent, and each PendingIntent gets a
            // separate code from RequestCodes.next. The wrapped intent is given to the download,
            // either by direct call or through a DOWNLOAD intent.
            case 11:
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev530485.app487404.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LIST);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev530485.app487404.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev530485.app487404.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio141984_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev530485.app487404.extra.TITLE", title);
                        Intent loadIntent = Radio141984_PlaylistManager.createLoadIntent(this, "Radio141984_playlist.json");
                        playIntent.putExtra("com.mivorio.dev530485.app487404.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With no PendingIntent, an error toast is shown and the item still counts
                        // as handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev530485.app487404.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev530485.app487404.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev530485.app487404.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Plain download with the autoplay extra set to false; live streams and items that are
            // not downloadable fall through to the final return.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(audioItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev530485.app487404.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.mivorio.dev530485.app487404.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancels only when the cache map reports QUEUED or DOWNLOADING for the URL. The
            // cancel goes to FileDownloader with the URL, the current time in milliseconds and the
            // current cache file name. It needs a bound cache service; without one, nothing is
            // sent.
            case 13:
                // Cancel a queued or running download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String url = audioItem.url;
                        if (cacheService.currentMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheState state = cacheService.currentMap.getStatus(url);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mivorio.dev530485.app487404.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.mivorio.dev530485.app487404.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev530485.app487404.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // Both ids play the track through the same path as a row tap.
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause, and stop below, act only when this track is the current one in the list
                // the service is playing, so they never touch another screen's playback.
                if (audioService != null && playlist != null
                        && playlist.accepts(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = PLAYER_TYPE_LIST;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.accepts(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = PLAYER_TYPE_LIST;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // Resets the stored progress of the track to 0. If the track is current in the
                // shared list, playback stops first. The rows redraw only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.accepts(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = PLAYER_TYPE_LIST;
                        audioService.setAutoStart(false);
                        audioService.stopCurrent();
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete: either a direct call on the bound cache service, or a DELETE intent carrying
            // the URL.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev530485.app487404.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev530485.app487404.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 11 to 19 break out to here, so an action refused by its flag or its
        // checks still reports the item as handled.
        return true;
    }

    /**
     * Order matters: controls are inflated and wired first, then the list view, then saved state
     * is restored. After that the auto-play extra is read and the list is either loaded or built;
     * ads, rotation and colors come last.
     */
    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio141984_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
            // the findViewById calls below rely on.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Later code calls recyclerView.getAdapter() without a null check, so audio_main must
        // contain this view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1)
            appIconRes = AppInfo.getAppIconRes(this);

        // Used only to pick the saved list's maximum age below; a restored pending item also
        // counts as fetching info.
        boolean gettingTrackInfo;
        if (inSavedInstanceState != null)
        {
            gettingTrackInfo = inSavedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = inSavedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = inSavedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null)
                gettingTrackInfo = true;

            // Restore the track info stuff we saved
            trackInfoTitle = inSavedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = inSavedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = inSavedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = inSavedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = inSavedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = inSavedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = inSavedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            this.statusText = inSavedInstanceState.getString(STATUS_TEXT_KEY);
            // Shows the saved title straight away, before the service reconnects and sends its
            // own.
            if (this.statusText != null)
                setTrackTitle(this.statusText);

            // Restored so onCreateOptionsMenu can attach a spinner that was asked for before the
            // menu existed.
            this.refreshInProgress = inSavedInstanceState.getBoolean(SHOW_PROGRESS_AFTER_START_KEY);
            this.needRefreshAction = inSavedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            this.playlistExpandable = inSavedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else
        {
            gettingTrackInfo = false;
        }

        // Check to see if we are supposed to automatically start playing
        //  -- if so, get the track number
        Intent intent = getIntent();
        if (intent != null) {
            // Index of the track to play as soon as the service and list are ready; -1 when the
            // extra is absent.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager is not already busy, either a saved file is loaded in the background or
        // a fresh list is built from resources. When it is busy, its broadcast will deliver the
        // list.
        if (!Radio141984_PlaylistManager.isLoadingOrExpanding(this)) {

            // First, check to see if there is a saved playlist -- if so, we'll use that.
            this.playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                // If the playlist is expandable, we will need the refresh button.
                needRefreshAction = true;

                // If we were looking at track info, or that info is being loaded, accept
                //  a saved playlist of any age. Otherwise, only accept one up to a day old.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;

                // Make a background call to the list manager service to load the
                //  playlist from disk.
                Intent loadIntent = new Intent("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.action.LOAD",
                        null, this, Radio141984_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILENAME", "Radio141984_playlist.json");
                loadIntent.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // We don't have a saved playlist, so build one now.
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist builds its input list with the same id.
                builder.id = "Radio141984/radio_playlist_487404_530485_141984";
                // addTracks returns the builder that receives the remaining settings and builds
                // the list.
                Playlist.Builder trackBuilder = builder.addTracks(this);
                trackBuilder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                trackBuilder.order = getPlaylistOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Initialize the RecyclerView
                refreshPlaylistView();
            }
        } else {
            // A load or expansion is already running.
            if (inSavedInstanceState == null)
            {
                // Only a fresh start recomputes these; after recreation the bundle values read
                // above stay.
                this.playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = this.playlistExpandable;
            }

            // If the expander is running, show the refresh progress
            if (Radio141984_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Fetches the time view on first use; nothing is shown when the layout has no such view.
     */
    private void setTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the saved state and the stopped-title
     * check still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    // Blinks the current time while playback is paused
    private DelayedRunner blinkTask = new DelayedRunner(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Each run flips the time view's visibility. The DelayedRunner holds the
                    // handler, runnable, delay and running flag that startBlinking and
                    // stopBlinking use.
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            });

    /**
     * Reads the service position and shows it; a position of -1 shows "0:00". It posts itself
     * again one second later only while the service reports playing, so polling ends by itself
     * once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Applies the order to this screen's list and to the service's list, then stores its enum name
     * under PLAYLIST_MODE with a synchronous commit. The toast appears only for a non-empty
     * notice, so the options-menu paths, which pass null, show none.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String notice)
    {
        if (playlist != null)
            playlist.order = order;
        Playlist currentPlaylist;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        else
            currentPlaylist = null;
        if (currentPlaylist != null)
            currentPlaylist.order = order;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev530485.app487404.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", order.name());
                prefsEditor.commit();
            }
        }
        if (notice != null && notice.length() > 0)
            showToast(notice);
    }

    /**
     * The service gets the mode through its setter and this screen's list gets it directly; its
     * enum name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notice)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev530485.app487404.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (notice != null && notice.length() > 0)
            showToast(notice);
    }

    /**
     * Empty or null notices are dropped.
     */
    private void showToast(String notice)
    {
        if (notice != null && notice.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(notice);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException. Its callers pass only the three handled types.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks, in order: external storage mounted, a valid index, not a live stream, and telephony
     * present for the ringtone type. Each failure shows a toast and returns. The item, list folder
     * and type are then handed to SetRingtoneService, and its outcome arrives as a broadcast
     * handled by SetRingtoneReceiver.
     */
    private void setAudioAs(int listIndex, int type)
    {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            // The external storage is not mounted. Tell the user and don't do anything
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // Find the item we want
            AudioItem item = null;
            if (playlist.isValidIndex(listIndex))
                item = playlist.getItem(listIndex);
            if (item != null)
            {
                // If the AudioItem is a live stream, give an error and return
                if (item.sourceType.isLive())
                {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();

                    return;
                }

                // If there's no telephony service, it won't set as ringtone, so don't allow it
                if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start up the service that can do it
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev530485.app487404.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev530485.app487404.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev530485.app487404.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 takes the theme's toolbar text color when the theme attribute resolves; if it does not,
     * themeColor keeps its previous value. The secondary color is derived from themeColor. The
     * play, pause and stop buttons and the title and time text are tinted with themeColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1)
        {
            // We need to use the theme to get the default toolbar color
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getToolbarTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        }
        else
        {
            themeColor = color;
        }
        secondaryThemeColor = themeColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryThemeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView buttonView = findViewById(R.id.play);
        if (buttonView != null)
        {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.pause);
        if (buttonView != null)
        {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        buttonView = findViewById(R.id.stop);
        if (buttonView != null)
        {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When share is enabled, it is pinned to the toolbar with its own icon.
        if (shareMenuEnabled)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only when a saved list is in use. If a spinner was asked for
        // before the menu existed, it is attached now. refreshMenuItem is what show and hide use.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inItem)
    {
        // Items left unhandled here go to the superclass; the method returns true when either side
        // handled the item.
        boolean handled = true;
        int itemId = inItem.getItemId();
        Playlist.PlaylistOrder curOrder;
        Playlist.RepeatMode curMode;
        switch (itemId)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // With an active service, the text is its title, unless that is empty or no_track,
            // plus the URL when shown. Otherwise it comes from this list's current item. If
            // nothing results, it falls back to the app name.
            case R.id.share:
                String songInfo = "";
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        songInfo = getString(R.string.listening_to, title);

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.showsUrl())
                    {
                        if (songInfo.length() > 0)
                            songInfo += " ";
                        songInfo += item.url;
                    }
                }
                else
                {
                    if (playlist != null && playlist.currentIndex() != -1)
                    {
                        AudioItem item = playlist.currentItem();
                        songInfo = buildNowPlayingText(item);
                    }
                }
                if (songInfo.length() == 0)
                {
                    songInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
                startActivity(shareIntent);
                break;

            // The shuffle items set the order with no toast and leave handled false, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
                curOrder = Playlist.PlaylistOrder.SEQUENTIAL;
                setShuffleMode(curOrder, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                curOrder = Playlist.PlaylistOrder.SHUFFLE;
                setShuffleMode(curOrder, null);
                handled = false;
                break;

            // With no list, the repeat items go to the superclass instead.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    curMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(curMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    curMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(curMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    curMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(curMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list scrolls back to it in
                // refreshPlaylistView.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled && !super.onOptionsItemSelected(inItem))
        {
            return false;
        }
        else
            return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu inMenu)
    {
        return super.onPrepareOptionsMenu(inMenu);
    }

    /**
     * Puts an empty list with the screen's id into the manager, then sends EXPAND with the
     * resource arrays for files, titles, descriptions and track types. The result is saved to the
     * same file the screen loads. The spinner stays until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio141984_PlaylistManager.class);

        // Create the input playlist
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio141984/radio_playlist_487404_530485_141984";
        builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio141984_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILES_RES_ID", R.array.Radio141984_track_files);
        intent.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio141984_track_titles);
        intent.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio141984_track_descriptions);
        intent.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio141984_track_types);
        intent.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILENAME", "Radio141984_playlist.json");
        intent.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start up the intent service
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter once and after that only swaps its list, so the RecyclerView keeps one
     * adapter. It scrolls to the row stored by savePlaybackPosition, then performs any pending
     * auto-play; nothing is played until both the list and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            // Set the adapter for UI events
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter oldAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (oldAdapter != null)
                oldAdapter.set(playlist);
        }

        // Scroll to the last location
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Now, see if we are supposed to immediately auto-play a particular track.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistIsShared = playlist.accepts(audioService.getPlaylist());
                // Auto-play starts while the service is idle or buffering, or paused on a different
                // list. A paused shared list is left alone so the user's pause is kept.
                if (!audioService.isActive() || audioService.isBuffering() || (audioService.isPaused() && !playlistIsShared)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no pending request it returns before autoPlayPending is touched.
                if (!autoPlayPending)
                    return;
                boolean playlistIsShared = playlist.accepts(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !playlistIsShared))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves this list's cursor, then reads the item from the adapter's list. Without an adapter,
     * item or service, only the cursor moves. Otherwise the service receives the list and a play
     * intent.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null)
                : null);
        if (item != null && audioService != null)
        {
            // Make sure the service knows which list we want to use
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_LIST;
            audioService.setAutoStart(false); // we'll do it ourselves

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);

            // Start the service playing the indicated track index
            startService(intent);
            // Nulling the view makes the next updatePlaybackUi look it up again and take the title
            // from the service, since it sets the title only while the view is null.
            trackTitleView = null;

            // Binds with the same play intent when no binding exists yet; once bound, the controls
            // refresh directly.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the long-press menu for a valid index; every entry uses the track index as its item
     * id. The ringtone entry also needs a phone service, and the info entry needs a non-null item.
     */
    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int trackNumber) {

        if (playlist != null && playlist.isValidIndex(trackNumber))
        {
            AudioItem item = playlist.getItem(trackNumber);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CMENU_GROUP_TRACK_INFO, trackNumber, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
                contextMenu.add(CMENU_GROUP_RINGTONE, trackNumber, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextMenu.add(CMENU_GROUP_NOTIFICATION, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextMenu.add(CMENU_GROUP_ALARM, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextMenu.add(CMENU_GROUP_SHARE, trackNumber, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inSavedInstanceState) {
        super.onRestoreInstanceState(inSavedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad banner is reset only for screens with a saved list.
        if (playlistExpandable)
            AdBannerLoader.reset();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch so its callback finds no pending item, then drops the item and
        // the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, contentAdLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row each time the screen leaves the foreground, so refreshPlaylistView
        // can return to it.
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row (-1 becomes 0) in this activity's preferences. When a
     * list exists, it also stores the list's playback state name and current index.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.currentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is written only when present, and onCreate treats its presence as an
        // unfinished fetch.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is saved only while the info dialog shows; otherwise the key is absent
        // and restoring gives 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(SHOW_PROGRESS_AFTER_START_KEY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onItemClick(int listIndex)
    {
        // Negative indexes are ignored.
        if (listIndex < 0)
            return;

        // Play the item
        playTrackAt(listIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap to the UI handler: the
     * progress dialog is removed, the info fields are filled and the info dialog is shown. A
     * none() result for a new URL is remembered in lastBadHtml.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_METADATA_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A server that gave no status is remembered, so its info is not fetched again.
                    if (metadata == ShoutcastInfo.none() && isNewBadHtml(item.url))
                        lastBadHtml = item.url;
                }
            });
        }
    }

    /**
     * With real metadata, the stream name follows the title after a blank line, and the status,
     * listener counts, peak, maximum and bitrate are joined by the line separator. Example: title
     * "Song" and name "Station" give "Song", an empty line, then "Station". Artist, album and year
     * are always cleared, so their dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo metadata)
    {
        String shoutcastText;
        if (metadata != null && metadata != ShoutcastInfo.none())
        {
            String delim = System.getProperty("line.separator");
            trackInfoTitle = metadata.getName().length() > 0
                    ? item.title + delim + delim + metadata.getName()
                    : item.title;
            shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + delim + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + delim + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + delim + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + delim + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String url)
    {
        // A null URL is never new, so a live item with no URL shows the dialog without a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName)
    {
        // False when the cache service is unbound or the name is empty; otherwise checks the file
        // at the path the service gives.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * For the info dialog, it fills the title and shows each of the artist, album, year, stream
     * and description sections only when its text is non-empty. For the progress dialog, it starts
     * the fetch that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title shows the track_has_no_title string.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    TextView textView = null;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored only inside the description section; posting
                            // it delays the scroll until after the dialog is laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                }
                break;

            case DIALOG_TRACK_METADATA_PROGRESS:
                // With no pending item, for example after a cancel, the progress dialog is removed
                // on the next loop pass.
                if (pendingTrackItem != null)
                {
                    final AudioItem item = pendingTrackItem;
                    // Live streams go to ShoutcastLoader unless their URL is the remembered bad
                    // one; its result reaches the dialog as ShoutcastInfo.
                    if (item.sourceType.isLive())
                    {
                        if (!isNewBadHtml(item.url))
                        {
                            // Give no metadata at all for this URL
                            showTrackInfoDialog(item, ShoutcastInfo.none());
                            return;
                        }

                        this.pendingTrackItem = item;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(Object result) {
                                showTrackInfoDialog(item, (ShoutcastInfo) result);
                            }
                        };
                        ShoutcastLoader loader = new ShoutcastLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.url});
                    }
                    else
                    {
                        this.pendingTrackItem = item;

                        // Non-live loaders ignore their result, and the dialog always receives
                        // null metadata, so only the title and description show.
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(Object result) {
                                showTrackInfoDialog(item, null);
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetLoader assetLoader = new AssetLoader(callback);
                            trackInfoTask = assetLoader;
                            try {
                                String filename = item.url;
                                // A non-empty list folder is prefixed. Example: folder "tracks"
                                // and URL "a.mp3" give "tracks/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_METADATA_PROGRESS);
                                            setTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                            return;
                        }
                        MetadataLoader metadataLoader = new MetadataLoader(callback);
                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{item.url});
                    }
                }
                else
                {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_METADATA_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The info dialog inflates its view once and keeps it in trackInfoView, where onPrepareDialog
     * and onSaveInstanceState find it. Cancelling the progress dialog cancels the fetch and clears
     * the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_METADATA_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_METADATA_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The order of this screen's list, else of the service's, else SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        if (playlist != null)
            return playlist.order;
        if (audioService != null)
            return audioService.getOrder();
        return Playlist.PlaylistOrder.SEQUENTIAL;
    }

    // Hands the newly loaded playlist to the audio service, keeping the
    //  service's current track selected when the playlist changed.
    private void applyPlaylistTo(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    // A different service list that does not accept the new one keeps its own
                    // list, and this method returns without handing anything over.
                    if (!servicePlaylist.accepts(newPlaylist))
                        return;
                    int index = servicePlaylist.currentIndex();
                    // The service list's index is kept when it points at the item the service is
                    // playing. Otherwise newPlaylist is searched for that item, first with equals
                    // and then by a case-insensitive URL match. Example: service item URL "X.mp3"
                    // matches entry 3 "x.mp3", so the index becomes 3.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_LIST;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user is back from the write-settings screen. If the grant now holds, the remembered
        // request goes on to the storage step; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    handleStoragePermission(pendingRequestCode, pendingItemId);
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the list unless the manager is still saving or expanding. It then cancels the cache
     * sync, unbinds, unregisters all three receivers, drops views so they are looked up again, and
     * hides the spinner. onStart reverses each step.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist back to its file, but only if we're not in
        //  the middle of saving or expanding it.
        if (playlistExpandable && !Radio141984_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The manager saves whatever list it holds, so the current list is placed in it before SAVE is
     * sent.
     */
    private void savePlaylistFile() {
        // Save the playlist to the playlist file
        Intent saveIntent = new Intent("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.action.SAVE",
                null, this, Radio141984_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev530485.app487404.PlaylistManager.extra.FILENAME", "Radio141984_playlist.json");

        // Put the playlist in the manager
        Radio141984_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Reads the source type, binds with a START intent when no bind exists or is in progress,
     * registers any receiver that is missing, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getAudioSourceType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev530485.app487404.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LIST);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Register a receiver for the audio service messages
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            // Register a receiver for the ringtone service messages
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            // Register a receiver for the playlist manager messages
            IntentFilter filter = new IntentFilter("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev530485.app487404.Radio141984.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Before Android M no runtime grant exists, so it returns true.
     */
    private boolean canWriteSystemSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as having no phone service; a missing
     * TelephonyManager counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasService = true;
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasService = false;
        return hasService;
    }

    /**
     * Remembers the request and track, then either asks for storage permission, showing a
     * rationale dialog first when the system says to, or calls setAudioAs straight away and clears
     * the pending values.
     */
    private void handleStoragePermission(int requestCode, int listIndex) {
        boolean showStorageRequest = false;

        // Remember the original request code and list index
        pendingRequestCode = requestCode;
        pendingItemId = listIndex;

        // First, ask for storage permissions
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            showStorageRequest = true;
        }

        if (showStorageRequest) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which the dialog's negative
                                        // button or cancel may already have reset.
                                        ActivityCompat.requestPermissions(Radio141984.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(Radio141984.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already has storage permission.
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_RINGTONE:
                    setAudioAs(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_NOTIFICATION:
                    setAudioAs(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_ALARM:
                    setAudioAs(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty results count as denied. The track index comes from pendingItemId, and both pending
     * values are cleared afterwards, even for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the request is allowed
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Remembers the request and asks the user to open the system write-settings page for this
     * package; the answer comes back in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int listIndex) {
        pendingRequestCode = requestCode;
        pendingItemId = listIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev530485.app487404"));
                        startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Acts only while the service is on this list. The title is set from the service only when the
     * title view has not been looked up yet. An active service shows its position, and polling
     * starts if it is playing; an inactive one shows "0:00".
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getCurrentTitle());
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormat.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // -1 means no toolbar color, so the controls' background stays; the text color is applied
        // either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsContainer = findViewById(R.id.music_controls);
            if (controlsContainer != null)
                controlsContainer.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColor(textColor);
    }
    /**
     * refreshInProgress is true only while a spinner waits for the menu item. needRefreshAction
     * decides whether the refresh item stays in the menu. refreshMenuItem is null when the menu is
     * not built or has no refresh item.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Example: before the menu exists, the pending flag goes true; onCreateOptionsMenu then calls
     * this again, which attaches the ProgressBar and sets the flag back to false.
     */
    private void showRefreshAction()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            pending = false;
        }
        else
        {
            // Shown once the menu item exists
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Removes the spinner, if attached, and clears any pending request for one.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Runs in the background to reconcile the cache map with the files and with playback: flags
     * for missing files are cleared, DOWNLOADED items become flagged or NONE, QUEUED downloads
     * restart when downloads are possible, stale PLAYING or STREAMING marks become STOPPED, and
     * the current track mirrors the service. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio141984 activity;

        @Override
        protected Object doInBackground(Object[] inObjs)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // Read-only media also counts as mounted, since only file existence is checked.
                boolean externalMounted = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean canDownload = NetworkUtils.canDownload();
                if (activity.audioService != null)
                {
                    boolean playlistIsShared = activity.playlist.accepts(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    // If the playlist matches the playlist in the service, see if
                    //  we have a current track
                    if (playlistIsShared)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;

                            // URLs are normalized with AudioItem.normalizeUrl and compared
                            // ignoring case; a null URL on either side is never current.
                            boolean isCurrentTrack = (currentItem != null
                                    && item.url != null && currentItem.url != null
                                    && AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url)));

                            if (activity.audioCacheService.isReady(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Check the flag for this item
                                if (cacheItem.flagged)
                                {
                                    // The item is flagged as having a cache file,
                                    //  but if the file is missing, remove the flag
                                    if (!(externalMounted && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setFlagged(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (externalMounted && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlagged(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Restart the queued download
                                    if (item.isDownloadable() && !item.sourceType.isLive())
                                    {
                                        activity.audioCacheService.downloadSimple(item.url);
                                    }
                                }
                                else
                                {
                                    // A playing or streaming mark on any track other than the
                                    // shared current one is turned into STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        // This item has "playing" status. If it should not be playing,
                                        //  change the status.
                                        if (!playlistIsShared || !isCurrentTrack)
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // If this is the currently playing track, make its cache
                            //  status match the service's playback state.
                            if (playlistIsShared && isCurrentTrack)
                            {
                                CacheItem.CacheState desiredState;

                                if (activity.audioService.isPlaying())
                                {
                                    desiredState = (activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                    desiredState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                activity.audioCacheService.setStatus(url, desiredState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (activity.audioCacheService.isReady(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Check the flag for this item
                                if (cacheItem.flagged)
                                {
                                    // The item is flagged as having a cache file,
                                    //  but if the file is missing, remove the flag
                                    if (!(externalMounted && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setFlagged(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (externalMounted && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlagged(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object inResult)
        {
            // Rows are redrawn only when the task was not cancelled and some status changed.
            Boolean changed = (Boolean)inResult;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
