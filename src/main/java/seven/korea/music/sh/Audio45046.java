/*
 * Runs a music player screen. It shows a playlist, mirrors a bound playback service and a bound
 * cache service, and sends the user's commands to those services as intents. onCreate gets the
 * playlist in one of two ways: it builds it directly from string-array resources, or it asks a
 * playlist manager service to load or expand it, and the result comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers the broadcast receivers, and
 * onStop unbinds and unregisters them. When the playback service connects, the screen adopts the
 * service's playlist if it is the same one, or hands its own playlist over, and then may start
 * pending autoplay. AudioServiceReceiver keeps the seek bar, times, title and play/pause buttons
 * in step with playback, CacheSyncTask reconciles per-track cache states on a background thread,
 * and the context menu, options menu and managed dialogs add track info, sharing, downloads and
 * setting a track as a system sound.
 */
package seven.korea.music.sh;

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
import android.content.res.Resources;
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
import android.support.v7.app.ActionBar;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the player control buttons and as the adapter's item listener.
 * The adapter calls onItemClick and onCreateItemContextMenu here for each playlist row. Many
 * fields are package-private, so the nested receivers, tasks and observers read and write them
 * directly.
 */
public class Audio45046 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistChangeListener {
    /**
     * Ids for the managed dialogs. onCreateDialog builds each dialog once until removeDialog drops
     * it, and onPrepareDialog runs on every showDialog for the same id.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Showing this progress dialog also starts the track-info fetch, because onPrepareDialog
     * launches the task from gettingTrackInfoItem.
     */
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It must not
     * collide with the three sound codes below, which are used as runtime permission request
     * codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Codes 1 to 3 are kept in pendingRequestCode, passed to ActivityCompat.requestPermissions and
     * switched on in onRequestPermissionsResult. Each one maps to a single RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

    /**
     * Each context-menu item's group picks the action, and its item id is the playlist position.
     */
    private static final int RINGTONE_MENU_ITEM_GROUP = 1;
    private static final int NOTIFICATION_SOUND_MENU_ITEM_GROUP = 2;
    private static final int ALARM_SOUND_MENU_ITEM_GROUP = 3;
    private static final int SHARE_MENU_ITEM_GROUP = 4;
    private static final int TRACK_INFO_MENU_ITEM_GROUP = 6;
    private static final int DOWNLOAD_PLAY_MENU_ITEM_GROUP = 11;
    private static final int DOWNLOAD_ONLY_MENU_ITEM_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEM_GROUP = 13;
    /**
     * Play and cache-and-play share one branch in onContextItemSelected, and both simply call
     * playTrack.
     */
    private static final int PLAY_MENU_ITEM_GROUP = 14;
    private static final int CACHE_AND_PLAY_MENU_ITEM_GROUP = 15;
    private static final int PAUSE_MENU_ITEM_GROUP = 16;
    private static final int STOP_MENU_ITEM_GROUP = 17;
    private static final int RESET_POSITION_MENU_ITEM_GROUP = 18;
    private static final int REMOVE_FROM_CACHE_MENU_ITEM_GROUP = 19;

    private static boolean initialized = true;
    /**
     * Static, so it is shared by every instance in the process; isAdsEnabled fills it on first use
     * and later instances reuse the value.
     */
    private static AndromoActivity.CachedFlag adsEnabled = new AndromoActivity.CachedFlag();
    /**
     * Set by applyColors only when a foreground colour other than -1 is given; it becomes the
     * background of the music controls bar.
     */
    private int musicControlsColor;
    private View trackInfoView = null;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is saved in
     * onSaveInstanceState, restored in onCreate and applied after layout in onPrepareDialog. Each
     * new result resets it to 0.
     */
    int trackInfoScrollY = 0;
    /**
     * Texts shown by the track-info dialog. A null or empty value hides that section's heading,
     * line and text in onPrepareDialog. All of them survive recreation through the saved-state
     * bundle.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, so
     * onPrepareDialog knows what to fetch, and it is cleared as soon as a result or error arrives.
     * A non-null value in saved state means a fetch was in progress, and onCreate then counts
     * asyncStarted.
     */
    AudioItem gettingTrackInfoItem = null;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set back to null by every result path.
     */
    ShowTrackInfoTask trackInfoTask = null;
    /**
     * Holds the uri of the last live stream whose metadata fetch failed. onPrepareDialog compares
     * it with the next stream's uri and shows empty metadata at once on a match. Volatile, so a
     * write made on another thread is visible to the main thread.
     */
    volatile String lastHtml = null;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It decides whether onRestart reloads the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable = false;
    /**
     * Set only on a fresh launch that did not come from a notification. It asks for track 0 to
     * play once both the playlist and the service exist, and it is consumed by whichever of
     * updateList or onServiceConnected reaches that point first.
     */
    private boolean autoPlayPending = false;
    private boolean retainingInstance = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the options menu has no refresh item or has not been created yet. In that case
     * startRefreshSpinner only records the request in refreshSpinning.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * Set when a spin was requested before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner then, and the flag is saved across recreation.
     */
    private boolean refreshSpinning = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
     * be expanded.
     */
    private boolean refreshNeeded = false;
    /**
     * True while the track-info dialog should display its fields. The dialog's OK and cancel
     * handlers clear it, and it is saved so a recreated screen can show the dialog again.
     */
    boolean showingTrackInfo = false;
    /**
     * May stay null until the playlist manager broadcasts a loaded or expanded playlist. When the
     * service connects with a matching playlist, this field is replaced by the service's own
     * instance.
     */
    private Playlist playlist = null;
    private StatusListener pendingCacheItem = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Created only after the cache service connects, and cancelled in onStop.
     */
    private Audio45046.CacheSyncTask cacheSyncTask = null;
    /**
     * View references are looked up lazily. onStop clears seekBar and titleView, so they are found
     * again after the screen restarts.
     */
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView titleView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * Position of this class in the activity_000_classes array, or -1 when no entry matches.
     * Sharing uses it to fall back to the screen title.
     */
    int activityIndex = -1;
    /**
     * Together with pendingItemIndex, this remembers which sound action and which playlist row are
     * waiting for a permission; -1 means nothing is pending. Every path that ends a permission
     * flow resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Kept as one instance, so each new message replaces the text of the toast already on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint colours, overwritten by applyTheme in onCreate. accentColor marks active controls and
     * inactiveColor marks the shuffle and repeat indicators when they are off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set only by onServiceConnected and cleared in onDestroy. Most handlers check it for null
     * because service calls are made only while it is bound.
     */
    private AudioService audioService = null;
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService while the first connection is still pending. It is set
     * in onStart and playTrack and reset only in onStop.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries in onCreateItemContextMenu and their handlers
     * in onContextItemSelected. With the values here, only track info and share are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioCacheService audioCacheService = null;
    private boolean cacheBound = false;
    /**
     * Each receiver field is null while unregistered, so onStart registers each receiver once and
     * onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread. Posting to it moves observer results onto the
     * UI thread before dialogs are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTitleText. Several places compare it with the no_track string to
     * decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh launch; -1
     * means none. It takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service from the binder's reference. Every later playback call on this
            // screen goes through this field.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Redraws the seek bar, times, title and buttons now that the service state can be
            // read.
            refreshPlaybackUi();

            // The time display blinks while this playlist is paused in the service.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
                startTitleBlink();

            // If the service already holds a non-empty playlist that isSameAs this one, the screen
            // switches to the service's instance so both share one current index and state. If the
            // service holds none or an empty one, this playlist is handed over. A different
            // non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Handing a playlist over always zeroes the retry count and turns
                        // auto-resume off.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A track from the launching intent wins over the generic autoplay of track 0.
                // Both are consumed once tried, and neither runs while playlist is null. As in
                // updateList, playback starts only if the player is stopped, or paused on another
                // playlist.
                boolean playPlaylist = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // For example, if the intent asked for track 4 and the service is stopped, track 4
                // plays and both flags clear. If the service is playing another playlist, nothing
                // plays, but both flags still clear.
                if (autoPlayTrack >= 0) {
                    if (playPlaylist)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (playPlaylist)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from saved preferences, because the playlist object may
            // have just been swapped.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference and
            // bindRequested stays set until onStop.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Makes the shared cache file the service's current one. When another file is active,
            // its map is registered and saved before switching. selectCache gets true only when
            // the service has a cache map but no current file name; every other switch passes
            // false.
            AudioCacheService cacheService = audioCacheService;
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (cacheService.cache != null) {
                    if (!filename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectCache(filename, true);
                        } else {
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cache);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.selectCache(filename, false);
                        }
                    }
                } else {
                    cacheService.selectCache(filename, false);
                }
            }

            // Unless the per-screen cache file is marked not found or is already current, it is
            // passed to AudioCacheLoader with the merge-and-delete extra set.
            cacheService = audioCacheService;
            filename = "Audio45046_cache.dat";
            if (filename.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, filename)
                    && !filename.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("seven.korea.music.sh.extra.FILENAME", filename);
                intent.putExtra("seven.korea.music.sh.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // The sync task is started only here, because doInBackground does nothing without a
            // cache service.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio45046.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingCacheItem is cleared along with the bound flag.
            pendingCacheItem = null;
        }
    };

    /**
     * Each tick toggles the visibility of the current-time view and flips titleBlinkVisible.
     * startTitleBlink posts the runnable and stopProgressUpdates removes it.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Samples the service position and reschedules itself every 1000 ms while the service reports
     * playing. Once playback is no longer playing, the next run does not reschedule, so the
     * updates stop.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentMs = audioService.getCurrentPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if (currentMs != -1) {
                    seekBar.setProgress(currentMs);
                    setCurrentTimeText(TimeFormat.format(currentMs));
                } else {
                    seekBar.setProgress(currentMs);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Looks the view up on first use. If the layout has no such view, the text is silently
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the flag is true and the
     * service is on this playlist; otherwise play shows. So a service playing another playlist
     * still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors playback broadcasts from the audio service in the player controls. Registered with
     * the local broadcast manager in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen's controls never
            // reflect playback started elsewhere.
            if (!isPlayingThisPlaylist())
                return;

            if ("seven.korea.music.sh.broadcast.STATE_CHANGED".equals(action)) {
                String playState = intent.getStringExtra("seven.korea.music.sh.extra.STATE");

                // The STATE extra must hold the name of an AudioService.State constant.
                // Enum.valueOf throws for any other name or for null.
                switch (AudioService.State.valueOf(playState)) {
                    // Preparing shows the service's now-playing text, shows pause, stops the
                    // blinker and zeroes the position before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the position and stops the blink. The title is blanked unless
                    // it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    // refreshPlaybackUi restarts the one-second progress updates while playing.
                    // stopProgressUpdates here only cancels the paused blink and makes the time
                    // visible again.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    }
                    // Paused starts the time display blinking until the next Preparing, Stopped or
                    // Playing state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so each row's play state indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("seven.korea.music.sh.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("seven.korea.music.sh.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("seven.korea.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("seven.korea.music.sh.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";

                setTitleText(text);
            } else if ("seven.korea.music.sh.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("seven.korea.music.sh.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) { }
    }

    /**
     * Receives the playlist manager's load, expand and error broadcasts. It installs the resulting
     * playlist and stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() { }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded: the playlist from the manager replaces the field, takes the saved repeat and
            // shuffle modes, goes through setCurrentPlaylistFrom, refreshes the list and
            // indicators, and is then saved back through the manager.
            if ("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Decided before the field is replaced. It is true when the service has no
                    // playlist or one that isSameAs the old field.
                    isPlayingPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio45046_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFrom(playlist);
                    updateList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();

                    // isPlayingPlaylist can only be true when audioService was non-null above, and
                    // then the service receives the new instance.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                        startTitleBlink();
                }
            } else if ("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt by expanding it from the
                // resource arrays; that result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlayingPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio45046_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFrom(playlist);
                    updateList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("seven.korea.music.sh.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }

        public void onReceive(Context context, Intent intent) { }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio45046_activity_title);
    }

    @Override
    protected final boolean isAdsEnabled() {
        AndromoActivity.CachedFlag adsEnabled = Audio45046.adsEnabled;
        // The static flag is computed once per process from whether an ad configuration exists,
        // and every later instance reads the cached value.
        if (!adsEnabled.computed) {
            adsEnabled.value = !"none".equals("none") || AdUtils.getAdConfig(this) != null;
            adsEnabled.computed = true;
        }

        return adsEnabled.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void updateAds() {
        super.updateAds();
        // Ads are loaded into the content ad layout each time the base class updates them.
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Reconciles the cache states of the playlist items with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by cacheConnection before execute. doInBackground reads this activity's playlist and
         * services from the background thread through it.
         */
        Audio45046 activity;

        protected final void onCancelled() { }

        /**
         * Returns true when any cache entry was changed, so onPostExecute redraws the list. The
         * loops stop early once the task is cancelled, which onStop does.
         */
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changes = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts as mounted, because the files only need to exist.
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // When downloads are allowed, queued entries are started during the scan.
                boolean cacheAllMode = StorageChecker.canDownload();
                if (activity.audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead of a real item. The play state updates at the end of the loop also
                    // require servicePlaylistMatches.
                    boolean servicePlaylistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (servicePlaylistMatches)
                        serviceItem = activity.audioService.getCurrentItem();
                    else
                        serviceItem = AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemMatchesService;
                            // A row matches the service's item when both uris are non-null and
                            // their normalized forms are equal, ignoring case.
                            if (serviceItem != null && item.uri != null && serviceItem.uri != null)
                                itemMatchesService = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(serviceItem.uri));
                            else
                                itemMatchesService = false;

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // Two fields are reconciled. A flagged download whose file is
                                // missing, or whose storage is unmounted, loses the flag. An
                                // unflagged entry in state DOWNLOADED gets the flag if its file
                                // exists and is reset to NONE if not. For example, DOWNLOADED with
                                // the flag false and the file present sets the flag true and marks
                                // a change.
                                if (cacheItem.downloaded) {
                                    if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageMounted && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    else
                                        activity.audioCacheService.setState(itemUri, CacheItem.State.NONE);
                                    changes = true;
                                }

                                // Queued downloadable items that are not live streams start
                                // downloading when allowed. Entries marked PLAYING or STREAMING
                                // that are not the service's current item on this playlist are set
                                // to STOPPED.
                                CacheItem.State cacheItemState = cacheItem.state;
                                if (cacheAllMode && cacheItemState == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else if ((cacheItemState == CacheItem.State.PLAYING || cacheItemState == CacheItem.State.STREAMING)
                                        && (!servicePlaylistMatches || !itemMatchesService)) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.State.STOPPED);
                                    changes = true;
                                }
                            }

                            // The service's current item mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // entry as it is.
                            if (servicePlaylistMatches && itemMatchesService) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(itemUri, CacheItem.State.STREAMING);
                                    else
                                        activity.audioCacheService.setState(itemUri, CacheItem.State.PLAYING);

                                    changes = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.State.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the downloaded-file reconciliation runs,
                    // and play states are left untouched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem file = activity.playlist.getItem(i);

                        if (file != null) {
                            String name = file.uri;

                            if (activity.audioCacheService.hasItem(name)) {
                                CacheItem item = activity.audioCacheService.getItem(name);

                                if (item.downloaded) {
                                    if (!(storageMounted && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(name, false);
                                        changes = true;
                                    }
                                } else if (item.state == CacheItem.State.DOWNLOADED) {
                                    if (storageMounted && activity.cachedFileExists(item.fileName))
                                        activity.audioCacheService.setItemFlag(name, true);
                                    else
                                        activity.audioCacheService.setState(name, CacheItem.State.NONE);

                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }
            return changes;
        }

        /**
         * Runs on the main thread. The list is redrawn only if the scan changed something and the
         * task was not cancelled.
         */
        protected final void onPostExecute(Boolean changes) {
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False for a null or empty name or without a cache service. Otherwise it checks whether the
     * file exists at the cache service's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons with no_track
     * still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Seeds the manager's current playlist with the path, saved modes and class name but no
     * tracks. It then asks the manager to expand it from the four track arrays and to save the
     * result to the playlist file. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("seven.korea.music.sh.Audio45046.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio45046_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = "Audio45046/playlist_377710_271569_45046";
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio45046_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio45046_track_files);
        intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio45046_track_titles);
        intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio45046_track_descriptions);
        intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio45046_track_types);
        intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.FILENAME", "Audio45046_playlist.json");
        intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    @Override
    protected final void applyColors(int foregroundColour, int backgroundColour) {
        // -1 means no foreground colour was given, and the controls bar keeps its background.
        if (foregroundColour != -1) {
            musicControlsColor = foregroundColour;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(musicControlsColor);
        }

        // The background colour decides the accent tint of the controls.
        applyTheme(backgroundColour);
    }

    private void applyTheme(int backgroundColour) {
        // With -1, the accent becomes a contrast colour of the toolbar theme's background. If the
        // theme attribute does not resolve, the previous accentColor is kept.
        if (backgroundColour == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                backgroundColour = ThemeUtils.contrastColor(ThemeUtils.getBackgroundColor(this, theme));
                accentColor = backgroundColour;
            }
        } else
            accentColor = backgroundColour;

        // inactiveColor starts equal to the accent and is then derived from the toolbar background
        // when the theme resolves.
        inactiveColor = accentColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.getBackgroundColor(this, themeResId), accentColor);
        }

        // Play, pause, previous, next, title and both times use the accent colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive tint. The indicator update methods recolour
        // them to the accent when their mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(accentColor);

    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist. It then
     * restores the scroll position that savePosition stored, and finally runs pending autoplay
     * once both the playlist and the service exist.
     */
    private void updateList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex comes from the activity's own preferences, which savePosition writes, and
        // defaults to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Autoplay waits for both the playlist and the service. onServiceConnected repeats the
        // same checks when the service arrives later.
        if (playlist == null || audioService == null)
            return;

        // Playback starts if the service is stopped, or if it is paused on another playlist. While
        // this playlist is paused, or any playlist is playing, nothing starts. Both branches fall
        // through to clear autoPlayPending, and the final else returns without touching it.
        if (autoPlayTrack >= 0) {
            boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

            boolean playPlaylist = audioService.isStopped();
            if (!playPlaylist && audioService.isPaused())
                playPlaylist = !isPlayingPlaylist;

            if (playPlaylist)
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            // Same rule as above, with track 0.
            boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

            boolean playPlaylist = audioService.isStopped();
            if (!playPlaylist && audioService.isPaused()) {
                playPlaylist = !isPlayingPlaylist;
            }

            if (playPlaylist) {
                playTrack(0);
            }
        } else
            return;

        // Reached only after one of the two branches ran, whether or not anything played, so
        // autoplay is tried at most once.
        autoPlayPending = false;
    }

    /**
     * The named preferences file holds REPEAT_MODE and PLAYLIST_MODE. The list position uses
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("seven.korea.music.sh.AudioActivity", MODE_PRIVATE);
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Defaults to OFF when nothing is stored. Enum.valueOf throws for an unknown stored name and
     * never returns null, so the fallbacks below run only if getPrefs returned null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode savedRepeatMode = null;

        if (prefs != null) {
            String playlistModeName = Playlist.RepeatMode.OFF.name();
            String savedPlaylistModeName = prefs.getString("REPEAT_MODE", playlistModeName);
            savedRepeatMode = Playlist.RepeatMode.valueOf(savedPlaylistModeName);
        }

        if (savedRepeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;

            if (audioService != null)
                return audioService.getRepeatMode();

            return Playlist.RepeatMode.OFF;
        }

        return savedRepeatMode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. As with repeat, the fallbacks below run only
     * without preferences.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode savedShuffleMode = null;

        if (prefs != null) {
            String playlistModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String savedPlaylistModeName = prefs.getString("PLAYLIST_MODE", playlistModeName);
            savedShuffleMode = Playlist.ShuffleMode.valueOf(savedPlaylistModeName);
        }

        if (savedShuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            return Playlist.ShuffleMode.SEQUENTIAL;
        }

        return savedShuffleMode;
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, which may be
     * separate objects. It then redraws the indicator, stores the mode and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist serviceCurrentPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            serviceCurrentPlaylist = audioService.getPlaylist();

        // For SHUFFLE, the service's playlist copies the screen's shuffle order when the service
        // has no items or the sizes agree, so both follow the same order. Otherwise the service's
        // playlist reshuffles on its own. For example, an order of 10 with 10 service items is
        // copied, while 12 service items trigger a reshuffle.
        if (serviceCurrentPlaylist != null) {
            serviceCurrentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean changeShuffleOrder = false;
                if (playlist != null && playlist.shuffleOrder != null)
                    if (serviceCurrentPlaylist.items == null || serviceCurrentPlaylist.items.size() == 0 || playlist.shuffleOrder.size() == serviceCurrentPlaylist.items.size()) {
                        serviceCurrentPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        changeShuffleOrder = true;
                    }

                if (!changeShuffleOrder)
                    serviceCurrentPlaylist.shuffle();
            }
        }

        // commit writes synchronously, so getSavedShuffleMode sees the new value immediately
        // afterwards.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);

    }

    /**
     * Sequential and unknown modes reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleType) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            switch (shuffleType) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only recolours to the accent and keeps whatever drawable is already set.
                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service gets the mode through its setter and the screen's playlist through its field.
     * Then the indicator, the preference and the optional toast follow, as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);

    }

    /**
     * ONE_TRACK swaps to the repeat-one icon. The other modes use the plain repeat icon, in the
     * accent colour for ALL_TRACKS and the inactive colour otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatType) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (repeatType) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml. While lastHtml is null, any
     * non-null uri counts as changed.
     */
    private boolean hasTrackInfoChanged(String html) {
        return html != null && html.equals(lastHtml) == false;
    }

    /**
     * Null or empty text shows nothing. The single toast is created lazily with empty text and
     * then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws, and every
     * caller here passes one of the three constants.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Checks in order: storage mounted for writing, a playlist present, the row valid, the item
     * not a live stream, and for ringtones a phone radio. The first failure shows a toast and
     * returns. On success it starts SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        boolean enabled = Environment.MEDIA_MOUNTED.equals(state);

        // A read-only mount fails this check, because only MEDIA_MOUNTED passes.
        if (!enabled) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem file = null;

        // An invalid row leaves file null, which leads to the could-not-get-item toast below.
        if (playlist != null) {
            if (playlist.isValidIndex(position))
                file = playlist.getItem(position);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (file != null) {
            if (file.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        soundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // A ringtone needs a phone radio; notification and alarm sounds do not.
            if (hasCellularRadio() == false && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("seven.korea.music.sh.SetRingtoneService.AUDIO_ITEM", file);
        intent.putExtra("seven.korea.music.sh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("seven.korea.music.sh.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Before Android M no special permission is needed, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }

    /**
     * Remembers the request and the row, then asks the user to confirm opening the system
     * write-settings page for this app's package. The result returns to onActivityResult, which
     * continues with the storage step if the permission was granted. The negative button or a
     * cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:seven.korea.music.sh");
                                intent.setData(uri);
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a sound. If storage write permission is already held, setAsSound runs
     * now and the pending state clears. Otherwise the permission is requested, after a rationale
     * dialog when Android says one should be shown. The result then arrives in
     * onRequestPermissionsResult, which reads pendingItemIndex.
     */
    private void requestStoragePermissionForItem(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals the requestCode stored above, so
                                // onRequestPermissionsResult picks the matching sound type.
                                ActivityCompat.requestPermissions(Audio45046.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }

                        return;
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // The permission is already held. An unknown code sets nothing, and the pending state
            // is cleared either way.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only an explicit PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Identity of a playlist is decided by isSameAs, not by object reference, so a reloaded copy
     * of the same playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Does nothing while the blinker already runs, so repeated Paused broadcasts do not stack
     * posts. The first toggle comes after the blinker's interval.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            Blinker blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // An invalid row gets no header and no items. A null item at a valid row still gets the
        // enabled sound and share entries, but no track-info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(TRACK_INFO_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs both the flag and a phone radio, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasCellularRadio())
                contextMenu.add(RINGTONE_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                contextMenu.add(NOTIFICATION_SOUND_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                contextMenu.add(ALARM_SOUND_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                contextMenu.add(SHARE_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
    }

    /**
     * Clears the fetch state at once. The dialog work is then posted to the main thread, where the
     * progress dialog is removed and the fields are filled before the track-info dialog is shown.
     */
    void showTrackInfo(final AudioItem file, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String shoutcastText;
                    // Metadata counts as present unless it is null or is the very object returned
                    // by StreamMetadata.empty(). With metadata, the title gains the stream title
                    // after two line separators, and the stream section lists status, listeners,
                    // peak, maximum and bitrate.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        StringBuilder builder;
                        String line_sep = System.getProperty("line.separator");

                        if (metadata.getStreamTitle().length() > 0)
                            trackInfoTitle = file.title + line_sep + line_sep + metadata.getStreamTitle();
                        else
                            trackInfoTitle = file.title;

                        builder = new StringBuilder();
                        builder.append(getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(line_sep);
                        builder.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        builder.append(line_sep);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        builder.append(line_sep);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        builder.append(line_sep);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcastText = builder.toString();
                    } else {
                        trackInfoTitle = file.title;
                        shoutcastText = "";
                    }

                    // Artist, album and year are emptied, so those sections stay hidden for
                    // streams.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = file.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
    }

    /** Forgets the finished fetch, before a result's values are set. */
    void clearTrackInfoState() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** onPrepareDialog fills the views from the new values; their text starts at the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the progress and track-info dialogs, so that showDialog builds the latter anew. */
    void dismissTrackInfoDialogs() {
        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Commands go to the service as intents built from its own action strings. A null view, or any
     * button while the service is unbound, does nothing except for the offline handling of
     * previous and next below.
     */
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service first and starts at its current index, or at
            // 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    String serviceAction = audioService.getPlayAction();
                    intent = new Intent(serviceAction, null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("seven.korea.music.sh.extra.TRACK_INDEX", track);
                    intent.putExtra("seven.korea.music.sh.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String serviceAction = audioService.getPauseAction();
                    intent = new Intent(serviceAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String serviceAction = audioService.getStopAction();
                    intent = new Intent(serviceAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is on this playlist. Otherwise
                // they just move this playlist's current index and redraw the rows.
                boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist) {
                    String serviceAction = audioService.getPreviousAction();
                    intent = new Intent(serviceAction, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist) {
                    String serviceAction = audioService.getNextAction();
                    intent = new Intent(serviceAction, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode repeatTypes = getSavedRepeatMode();
                switch (repeatTypes) {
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        String action;
        Intent intent;
        boolean handled = false;

        AudioItem file = null;
        // The item id is the playlist row. -1 marks an item that is not one of these entries, so
        // the base class handles it.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        int id = menuItem.getGroupId();
        switch (id) {
            // Only records the item and shows the progress dialog. onPrepareDialog starts the
            // matching fetch from gettingTrackInfoItem.
            case TRACK_INFO_MENU_ITEM_GROUP:
                if (playlist != null) {
                    file = playlist.getItem(position);
                    if (file != null) {
                        gettingTrackInfoItem = file;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Setting a sound takes two permission steps: write settings, then storage, before
            // setAsSound runs.
            case RINGTONE_MENU_ITEM_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionForItem(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    else
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
                }
                break;
            case NOTIFICATION_SOUND_MENU_ITEM_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionForItem(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                }
                break;
            case ALARM_SOUND_MENU_ITEM_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionForItem(ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                    else
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                }
                break;
            // Shares a plain-text line about the row through the system chooser. With no playlist
            // or no item, a toast shows instead.
            case SHARE_MENU_ITEM_GROUP:
                if (shareEnabled) {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    } else {
                        file = playlist.getItem(position);
                        if (file != null) {
                            // An empty text falls back to listening_to with this screen's title.
                            String text = getNowPlayingText(file);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Builds a play intent for this row and playlist, adds a PendingIntent that reloads
            // the playlist file, and wraps the play intent in a PendingIntent. The cache service
            // downloads the file and then fires it, so playback starts after the download. Without
            // a bound cache service, the same request goes out as a DOWNLOAD intent with autoplay
            // on.
            case DOWNLOAD_PLAY_MENU_ITEM_GROUP:
                if (playlist != null) {
                    file = playlist.getItem(position);
                    if (file != null && file.isDownloadable() && file.type.isLiveStream() == false) {
                        // Each PendingIntent takes a fresh request code, so separate requests are
                        // not merged into one pending intent.
                        int requestCode = RequestCodes.nextRequestCode();

                        String title = file.title;
                        intent = new Intent("seven.korea.music.sh.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("seven.korea.music.sh.extra.TRACK_INDEX", position);
                        intent.putExtra("seven.korea.music.sh.extra.PLAYER_TYPE", 0);
                        intent.putExtra("seven.korea.music.sh.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("seven.korea.music.sh.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio45046_PlaylistManager.getActionPrefix());

                        if (title != null && title.isEmpty() == false) {
                            intent.putExtra("seven.korea.music.sh.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio45046_PlaylistManager.createLoadIntent(this, "Audio45046_playlist.json");
                        PendingIntent reloadIntent = PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0);
                        intent.putExtra("seven.korea.music.sh.extra.PLAYLIST_LOAD_INTENT", reloadIntent);

                        // If the play intent cannot be created, the toast below reports it and the
                        // method returns early.
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(file.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("seven.korea.music.sh.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("seven.korea.music.sh.extra.FROM_URI", file.uri);
                                intent.putExtra("seven.korea.music.sh.extra.AUTOPLAY", true);
                                intent.putExtra("seven.korea.music.sh.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Download without playing. Live streams and items that cannot be downloaded are
            // skipped.
            case DOWNLOAD_ONLY_MENU_ITEM_GROUP:
                if (playlist != null) {
                    file = playlist.getItem(position);
                    if (file != null && file.isDownloadable() && file.type.isLiveStream() == false) {
                        if (audioCacheService != null)
                            audioCacheService.download(file.uri);
                        else {
                            intent = new Intent("seven.korea.music.sh.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("seven.korea.music.sh.extra.FROM_URI", file.uri);
                            intent.putExtra("seven.korea.music.sh.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancels only entries that are queued or downloading. The request goes to
            // FileDownloader with the uri, a timestamp and the cache file name.
            case CANCEL_DOWNLOAD_MENU_ITEM_GROUP:
                if (playlist != null && audioCacheService != null) {
                    file = playlist.getItem(position);
                    if (file != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = file.uri;
                        if (service.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.State cacheItemState = service.cache.getState(uri);
                            if (cacheItemState == CacheItem.State.QUEUED || cacheItemState == CacheItem.State.DOWNLOADING) {
                                intent = new Intent("seven.korea.music.sh.FileDownloader.action.CANCEL", null,
                                        service.getApplicationContext(), FileDownloader.class);

                                long timestamp = System.currentTimeMillis();
                                intent.putExtra("seven.korea.music.sh.extra.FROM_URI", uri);
                                intent.putExtra("seven.korea.music.sh.extra.TIMESTAMP", timestamp);
                                intent.putExtra("seven.korea.music.sh.extra.AUDIO_CACHE_FILENAME", service.currentFilename);

                                service.startService(intent);
                            }
                        }
                    }
                }
                break;
            case PLAY_MENU_ITEM_GROUP:
            case CACHE_AND_PLAY_MENU_ITEM_GROUP:
                playTrack(position);
                break;
            // Pause and stop act only when the row is the current track of the service's playlist;
            // any other row is ignored.
            case PAUSE_MENU_ITEM_GROUP:
                if (audioService != null && playlist != null) {
                    handled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (handled) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        action = audioService.getPauseAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_MENU_ITEM_GROUP:
                if (audioService != null && playlist != null) {
                    handled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (handled) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        action = audioService.getStopAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track of the playing playlist, the service also seeks to 0. For any
            // other row only the stored position in the cache is zeroed, which needs the cache
            // service. The rows are redrawn only when something was reset.
            case RESET_POSITION_MENU_ITEM_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file directly through the bound cache service, or through a
            // DELETE intent when it is unbound.
            case REMOVE_FROM_CACHE_MENU_ITEM_GROUP:
                if (playlist != null) {
                    file = playlist.getItem(position);
                    if (file != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(file.uri);
                        else {
                            intent = new Intent("seven.korea.music.sh.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("seven.korea.music.sh.extra.FROM_URI", file.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * The answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge) {
        String action = "seven.korea.music.sh.Audio45046.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Audio45046_PlaylistManager.class);

        intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.FILENAME", "Audio45046_playlist.json");

        intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the uri for links,
     * and uses the uri when there is no title. The result is always passed through the
     * listening_to format. For example, title Song, artist A, no album and year 1999 give "Song
     * (A, 1999)".
     */
    private String getNowPlayingText(AudioItem file) {
        String result = "";
        if (file != null) {
            String title = file.title;
            if (title != null && title.length() > 0) {
                String artist = file.artist;
                String album = file.album;
                String year = file.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder(file.title);
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }

                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }

                    builder.append(")");
                    title = builder.toString();
                }

                // A link has its uri appended after a space.
                if (file.isLink()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + file.uri;
                }
            } else {
                // Without a title, the uri is used, or an empty string when the uri is null or
                // empty.
                title = file.uri;
                if (title != null && title.length() > 0)
                    title = file.uri;
                else
                    title = "";
            }

            result = title;
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * On return from the write-settings page, the flow continues to the storage step only if
     * writing is now allowed and a request is still pending. Otherwise the pending state is
     * cleared.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestStoragePermissionForItem(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.show();
            ab.setTitle(R.string.Audio45046_activity_title);
        }

        // The controls stub must be inflated before the buttons below are looked up. NO_ID keeps
        // the id set in the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields so updatePlayPauseButtons can toggle them;
        // the other controls only get this activity as their click listener.
        ImageButton button = null;
        if (playButton == null) {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        } else
            button = playButton;

        if (button != null)
            button.setOnClickListener(this);

        if (pauseButton == null) {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        } else
            button = pauseButton;

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain the recycler. Later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean asyncStarted = false;

        // Matches the full class name against the package name plus "." plus each array entry. For
        // example, if the entry at position 1 names this class, activityIndex becomes 1; with no
        // match it stays -1.
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String className = Audio45046.this.getClass().getName();
            String packageName = getPackageName();
            String prefix = packageName + ".";

            int index = -1;

            for (int i = 0; i < classes.length; i++) {
                if (className.equals(prefix + classes[i])) {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        boolean createdNewList = false;
        boolean wasShowingTrackInfo = false;

        // Restores the dialog, title and refresh state from before recreation. A fetch that was in
        // progress marks asyncStarted, which later disables the playlist cache age.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfoItem != null)
                asyncStarted = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Like autoPlayPending, only on a fresh launch: a recreated screen keeps its intent.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // A launch from the notification is not a new list request, so autoplay is suppressed.
            createdNewList = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !createdNewList;

        // If the manager is not already busy, an expandable playlist is requested through
        // loadPlaylist and arrives by broadcast. Otherwise the playlist is built directly from the
        // resource arrays and shown. While the manager is busy, only flags are set and the spinner
        // restarts when expanding, since the pending broadcast will deliver the playlist.
        if (!Audio45046_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally a saved playlist up to one day old is accepted. When a track-info
                // dialog or fetch is being restored, the age is 0.
                long maxAge = (!wasShowingTrackInfo && !asyncStarted) ? android.text.format.DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = "Audio45046/playlist_377710_271569_45046";
                playlistBuilder.source = Playlist.Builder.Source.ARRAYS;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio45046_track_files);
                String[] titles = resources.getStringArray(R.array.Audio45046_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio45046_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio45046_track_types);
                playlistBuilder.setTracks(files, titles, descriptions, types);
                playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getSavedShuffleMode();
                playlistBuilder.repeatMode = getSavedRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();
                // The service is never bound during onCreate, so this call only fills the list;
                // autoplay waits for onServiceConnected.
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this);
                playlistExpandable = refreshNeeded;
            }

            if (Audio45046_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyTheme derive the accent from the toolbar theme.
        applyTheme(-1);
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position. OK or cancel clears
            // showingTrackInfo.
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            // An indeterminate progress dialog. Cancelling it stops the running fetch and drops
            // the dialog, so the next request builds it anew.
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);

                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                dialog = dlg;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with its icon; otherwise the item is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists. A spin requested before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String action;
        Intent intent;
        int id = menuItem.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so updateList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            // With media loaded in the service, the text is the service's now-playing text, blank
            // when it reads no_track, plus the uri for links. Otherwise the playlist's current
            // item is used, and as a last resort the screen title.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasMedia()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))
                        text = "";
                    else
                        text = getString(R.string.listening_to, trackTitle);

                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.isLink()) {
                        if (text.length() > 0)
                            text = text + " ";

                        text = text + trackInfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = getNowPlayingText(playlist.getCurrentItem());
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is sent only when bound, but the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    action = audioService.getStopAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat modes change only when a playlist exists; otherwise the base class gets the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current track.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * For the progress dialog, starts the fetch that matches the item's kind. For the track-info
     * dialog, fills its sections from the stored fields.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG_ID:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // A live stream gets a metadata task, unless its uri equals lastHtml, the uri
                    // of the last failed fetch. In that case empty metadata is shown at once.
                    if (item.type.isLiveStream()) {
                        if (hasTrackInfoChanged(item.uri) == false)
                            showTrackInfo(item, StreamMetadata.empty());
                        else {
                            gettingTrackInfoItem = item;
                            MetadataObserver listener = new MetadataObserver(item);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    } else {
                        // Files and assets get a tag-reading task with an observer that fills the
                        // dialog.
                        gettingTrackInfoItem = item;
                        TrackInfoObserver listener = new TrackInfoObserver(item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // The playlist is still null while a restored dialog waits for an async load.
                                String assetDir = playlist != null ? playlist.folder : null;
                                String assetPath = item.uri;
                                // A non-empty playlist folder prefixes the asset path; for
                                // example, folder tracks and uri a.mp3 open tracks/a.mp3.
                                if (assetDir != null && !"".equals(assetDir))
                                    assetPath = assetDir + "/" + assetPath;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException err) {
                                err.printStackTrace();

                                // If the asset cannot be opened, the fetch state clears and the
                                // progress dialog is dropped on the next main-loop turn.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null)
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                            }
                        } else {
                            TrackInfoTask task = new TrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                    break;
                } else {
                    // With no item to fetch, the progress dialog is removed through a post instead
                    // of waiting for a result.
                    if (handler != null)
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    break;
                }
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same rule: heading, divider line and text are all
                    // visible for non-empty text, and all gone otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view has been laid out
                                // with the new text.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);

                    }
                }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the sub-menu entry matching the saved shuffle mode. Any mode other than
                // SEQUENTIAL counts as on.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int checkedId = R.id.shuffle_mode_off;

                if (mode != Playlist.ShuffleMode.SEQUENTIAL)
                    checkedId = R.id.shuffle_mode_on;

                item = subMenu.findItem(checkedId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Checks the sub-menu entry matching the saved repeat mode, defaulting to off.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(checkedId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is read. The pending state is cleared after every result,
     * including codes passed to the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart.
        if (!playlistExpandable)
            return;

        AdHelper.refresh();

        // Re-expands when the last status was EXPANDED, reloads with a one-day age when it was
        // SAVED, and does nothing for any other status.
        PlaylistStatus status = Audio45046_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
        else if (status == PlaylistStatus.SAVED) {
            long maxAge = android.text.format.DateUtils.DAY_IN_MILLIS;
            loadPlaylist(maxAge);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onUserLeaveHint() { }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is running. Its presence tells onCreate that a
        // fetch was in progress.
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // left out, and onCreate then restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services if not already bound, registers the three local
     * receivers once, and redraws the controls, which show the idle state until the service
     * connects.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;
        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("seven.korea.music.sh.audio.action.START", null, this, AudioService.class);
            intent.putExtra("seven.korea.music.sh.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound with the same auto-create flag. Its connection then selects
        // the cache file and starts the sync task.
        if (!cacheBound) {
            intent = new Intent("seven.korea.music.sh.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Registered with the local broadcast manager, so only broadcasts sent within this app's
        // process arrive.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("seven.korea.music.sh.broadcast.STATE_CHANGED");
            filter.addAction("seven.korea.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("seven.korea.music.sh.broadcast.POSITION_CHANGED");
            filter.addAction("seven.korea.music.sh.broadcast.TRACK_CHANGED");
            filter.addAction("seven.korea.music.sh.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("seven.korea.music.sh.SetRingtoneService.RINGTONE_SET");
            filter.addAction("seven.korea.music.sh.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Usually runs before the service connects, so it draws the idle state first.
        refreshPlaybackUi();
    }

    /**
     * Stops only the paused blink and shows the time view again. The seek-bar runnable is not
     * removed here. If currentTimeView was never found, the blinker is left running.
     */
    private void stopProgressUpdates() {
        if (titleBlinker != null && currentTimeView != null) {
            Blinker blinker = titleBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar anew on each call, because onStop clears it. Without a service, or
     * when the service is on another playlist, every control resets to idle with no_track.
     * Otherwise the bar's maximum, the position, both times and the title follow the service, and
     * the progress updates start while it plays.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        int currentMs;
        int totalMs;

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopProgressUpdates();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasMedia()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when the view has not been looked up
                // yet, when nothing is set, or when it reads no_track. An error or status text
                // already shown is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTitleText(audioService.getNowPlayingText());
                currentMs = audioService.getCurrentPosition();
                if (currentMs != -1) {
                    seekBar.setProgress(currentMs);
                    setCurrentTimeText(TimeFormat.format(currentMs));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                totalMs = audioService.getDuration();
                if (totalMs != -1)
                    setTotalTimeText(TimeFormat.format(totalMs));
                else
                    setTotalTimeText("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            } else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service is on this playlist. The
                    // time text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) { }

                public final void onStopTrackingTouch(SeekBar seekBar) { }
            });
            // The buttons show pause only while the service plays this playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view when it exists. Otherwise it remembers the request,
     * and onCreateOptionsMenu starts the spin later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    /**
     * Collapses the action view if present and always drops a remembered request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (Audio45046_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets bindRequested too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next lookup find the views afresh.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * The playlist reaches the manager through its static current-playlist setter before the SAVE
     * request starts, and is written to the playlist file.
     */
    private void savePlaylist() {
        String action = "seven.korea.music.sh.Audio45046.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Audio45046_PlaylistManager.class);

        intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.FILENAME", "Audio45046_playlist.json");

        Audio45046_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void setCurrentPlaylistFrom(Playlist newPlaylist) {
        // Nothing happens without a bound service and a playlist to hand over. Without a service
        // playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Compares the screen's playlist field, which the callers have already set to
                // newPlaylist, with the service's playlist, field by field. A null field counts as
                // different.
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualityUtils.areEqual(servicePlaylist.path, current.path)
                                || !EqualityUtils.areEqual(servicePlaylist.id, current.id)
                                || !EqualityUtils.areEqual(servicePlaylist.activityClassName, current.activityClassName)
                                || !EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualityUtils.areEqual(servicePlaylist.updateMode, current.updateMode)
                                || !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.areEqual(servicePlaylist.source, current.source)
                                || !EqualityUtils.areEqual(servicePlaylist.items, current.items)
                                || !EqualityUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                // When they differ, the new playlist must still be isSameAs the service's, or the
                // method returns without handing it over.
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // Keeps the service playlist's index while it still points at the service's
                    // current item. Otherwise it searches the new items, first with equals and
                    // then by uri ignoring case. For example, if the service plays the item at
                    // index 3 and that index still matches, the new playlist's current index
                    // becomes 3.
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
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives tag results for a file or asset. It clears the fetch state at once and moves every
     * dialog change onto the main thread through the handler.
     */
    public class TrackInfoObserver implements TrackInfoListener {
        AudioItem trackInfoItem;

        TrackInfoObserver(AudioItem item) {
            trackInfoItem = item;
        }

        public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            // On the main thread, the progress dialog is replaced by the track-info dialog; the
            // stream section is emptied and the description comes from the item.
            if (handler != null)
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        trackInfoTitle = title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackInfoItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                });
        }

        /**
         * An error only drops the progress dialog; no track-info dialog appears.
         */
        public final void onError() {
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null)
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
        }
    }

    /**
     * Receives live-stream metadata results and passes them on to showTrackInfo.
     */
    public class MetadataObserver implements MetadataListener {
        AudioItem trackInfoItem;

        MetadataObserver(AudioItem item) {
            trackInfoItem = item;
        }

        public final void showMetadata(StreamMetadata metadata) {
            showTrackInfo(trackInfoItem, metadata);
        }

        /**
         * A failure records the stream's uri in lastHtml, so the next request for the same stream
         * skips the fetch and shows empty metadata.
         */
        public final void showError() {
            lastHtml = trackInfoItem.uri;
            showTrackInfo(trackInfoItem, StreamMetadata.empty());
        }
    }

    /**
     * Sets the current index, then reads the item through the adapter's playlist and returns if
     * there is none. With a service, it hands over this playlist and sends a play intent for the
     * row. Without a service, only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem file = null;

        if (adapter != null && adapter.playlist != null)
            file = adapter.playlist.getItem(position);

        if (file == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());

            intent.putExtra("seven.korea.music.sh.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi look it up again and take the service's
            // now-playing text.
            titleView = null;

            // If not yet bound, it binds using the play intent and onServiceConnected redraws
            // later; otherwise the controls are redrawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

}
