/*
 * Runs one MediaPlayer at a time over the service's current playlist and tells screens what
 * happens through local broadcasts. Commands arrive as start intents (play, pause, stop, previous,
 * next) and go through play, pause, resume and stop, which report state changes through setState;
 * that records the state on the playlist, broadcasts STATE_CHANGED and shows or drops the
 * foreground notification. Playback is asynchronous: play prepares the player, onPrepared starts
 * it, onCompletion advances the playlist and onError retries through failed. A static instance
 * lets adopt swap in a reloaded copy of the same playlist on the main thread.
 */
package seven.korea.music.sh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with MediaPlayer: a bundled asset from the playlist folder, a URL
 * streamed, a file by its path. Screens bind it and drive it with its actions; it tells them what
 * it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "seven.korea.music.sh.audio.action.";
    private static final String BROADCAST = "seven.korea.music.sh.broadcast.";
    private static final String EXTRA = "seven.korea.music.sh.extra.";
    /**
     * Retries after a track's first failure: with counts 0 and 1 it retries, at 2 it gives up, so
     * a track is tried three times before ERROR is sent.
     */
    private static final int MAX_RETRIES = 2;
    private static final String CHANNEL = "audio_playback";

    /** The running service, for the playlist manager's static calls. */
    private static AudioService instance;

    /** Failed attempts at the current track; a screen resets it when it asks for a track. */
    public int retryCount = 0;
    /**
     * Set when a transient focus loss pauses playback, so regaining focus resumes only what was
     * playing before.
     */
    private boolean autoResume = false;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only when it still points here, so a newer service's instance is not wiped.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no command.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            if (playlist != null) {
                // Without a track yet, the first in play order; the paused track goes on where it was.
                if (index < 0 && playlist.getCurrentIndex() < 0)
                    playlist.next(Playlist.Trigger.MANUAL);
                // A requested index wins over the playlist's current one.
                index = index >= 0 ? index : playlist.getCurrentIndex();
                // Only a paused player on the same address resumes; a different or stopped track
                // is prepared afresh from the start.
                if (state == State.Paused && AudioItem.isSame(playlist.getItem(index), currentItem))
                    resume();
                else
                    play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // Plays only when the playlist reports that it moved; otherwise the current playback
            // is left as it is.
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL))
                play(playlist.getCurrentIndex());
        }
        // Not sticky: after the process is killed the service is not restarted until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** A loaded playlist that is the service's own list replaces it, keeping the track that plays. */
    static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    /**
     * Runs on the main thread, where the service's commands run too, so the playlist field is not
     * swapped while they read it.
     */
    private static void adopt(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                // A list that is not the same playlist as the service's own is ignored; an
                // accepted copy takes over the current index and player state, so the playing
                // track and its state carry over.
                if (service == null || newPlaylist == null || !newPlaylist.isSameAs(service.playlist))
                    return;
                newPlaylist.setCurrentIndex(service.playlist.getCurrentIndex());
                newPlaylist.playerState = service.state;
                service.playlist = newPlaylist;
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or its address when it has none; empty without a track. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isLink() && state != State.Stopped;
    }

    /** True while a prepared track is playing or paused. */
    public boolean hasMedia() {
        // Preparing is excluded because duration and position are not valid before onPrepared;
        // callers then get -1.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public int getDuration() {
        return hasMedia() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasMedia() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (!hasMedia())
            return;
        // Listeners get the requested position in SEEK_POSITION as soon as the seek is asked for,
        // not when it completes.
        player.seekTo(millis);
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", millis);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // The old player is released before the index changes, so only one MediaPlayer exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        boolean trackChanged = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        setState(State.Preparing);
        Intent textIntent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        if (trackChanged)
            broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Assets are opened from the playlist folder by descriptor, since an asset inside the
            // package has no path MediaPlayer can take; files and URLs go by their uri.
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync keeps the main thread free while a stream buffers; onPrepared or
            // onError follows.
            player.prepareAsync();
        } catch (Exception e) {
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Focus is requested each time a track becomes ready, before it starts.
        if (audioManager != null)
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
        // A track that gets ready clears the retry count, so the next track has its full retries.
        retryCount = 0;
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When the playlist gives no next track for a natural end, the player is stopped and
        // released.
        if (playlist != null && playlist.next(Playlist.Trigger.TRACK_ENDED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failed();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    /** Tries the track again while retries are left, then stops and reports the error. */
    private void failed() {
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }
        // The error message names the failed track's title, empty when there is no track.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Pause and resume do nothing outside Playing and Paused, so a player still preparing is
        // never paused.
        if (state != State.Playing)
            return;
        player.pause();
        setState(State.Paused);
    }

    private void resume() {
        if (state != State.Paused)
            return;
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer();
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss remembers whether music was playing so a later GAIN resumes it; a
        // lasting loss pauses for good. A loss that allows ducking matches no branch and leaves
        // playback as it is.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            autoResume = isPlaying();
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            autoResume = false;
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && autoResume) {
            autoResume = false;
            resume();
        }
    }

    /** Keeps the playlist's player state, tells the screens, and shows the notification while a track is on. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);

        // Stopping drops the foreground state and its notification; every other state posts it
        // again with the current text.
        if (newState == State.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    /** Tapping it opens the playlist's screen, marked as coming from the notification. */
    private Notification buildNotification() {
        Intent intent = new Intent();
        // Falls back to Audio45046 when the playlist names no screen.
        intent.setClassName(this, playlist != null && playlist.activityClassName != null
                ? playlist.activityClassName : Audio45046.class.getName());
        intent.putExtra("fromNotification", true);
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching PendingIntent is reused and its
        // extras replaced.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(state == State.Playing)
                .build();
    }
}
