/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping a status
 * in private SharedPreferences and reporting each outcome as a local broadcast. LOAD reads a file
 * through Playlist.FileStore and can reject it by age. EXPAND rebuilds the static current playlist
 * with tracks taken from string-array resources through Playlist.Builder, and can then save it.
 * SAVE writes the current playlist to a file. The static currentPlaylist links these steps, so
 * EXPAND and SAVE work on whatever a LOAD, an earlier EXPAND or setCurrentPlaylist left there.
 * CANCEL is caught on the main thread in onStartCommand and sets volatile flags that the worker
 * checks after each step.
 */
package seven.korea.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio45046_PlaylistManager extends IntentService {

	/**
	 * The store used by the current load or save. It is volatile because onStartCommand and
	 * onDestroy mark it cancelled from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.FileStore playlistLoader;

	/**
	 * The builder for the current expansion, cancelled from the main thread in the same way as the
	 * store.
	 */
	private volatile Playlist.Builder playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status passed to writeStatus; the error and not-loaded broadcasts
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only a CANCEL intent sets this, and nothing here sets it back to false, so it stays set for
	 * the life of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist. It is
	 * replaced after a successful load or expansion and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Passes a maximum age of 0L, which turns off the age check in loadPlaylist, so a readable
	 * file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("seven.korea.music.sh.Audio45046.PlaylistManager.action.LOAD",
						null, context, Audio45046_PlaylistManager.class);
		intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return "seven.korea.music.sh.Audio45046.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets other components check progress without binding to the service, and returns UNKNOWN
	 * when no status has been stored. Enum valueOf throws if the stored string is not a constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("seven.korea.music.sh.Audio45046.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS")))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null whenever no playlist was accepted. If the store ends cancelled or FAILED
	 * without throwing, no status is written, so the status stays at the LOADING that
	 * onHandleIntent set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.playlistLoader = new Playlist.FileStore();

		try {
			// The time is taken before load runs, so time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			this.playlistLoader.load(this, filename);
			if ((!this.playlistLoader.isCancelled()) && (this.playlistLoader.state != Playlist.FileStore.State.FAILED))
			{
				// Example: with a one-day limit of 86,400,000 ms, a file saved two days ago has an
				// age of 172,800,000, which is larger, so it is STALE. A timestamp later than now
				// gives a negative age and is STALE too.
				long age = now - this.playlistLoader.timestamp;
				// a positive maximum age rejects playlists saved too long ago
				if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
				{
					writeStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(this.playlistLoader, this);
					writeStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent checks for
					// cancellation or broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException notFound) {
			writeStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * A null or empty filename, or a missing playlist, yields ERROR_SAVING and an error broadcast
	 * without touching any file. Otherwise the method ends in SAVED with a PLAYLIST_SAVED
	 * broadcast, or in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			writeStatus(PlaylistStatus.SAVING);
			// Storing the new store in the field lets onDestroy and CANCEL reach it. onDestroy
			// leaves it running while the status is SAVING.
			this.playlistLoader = new Playlist.FileStore(playlist);
			try
			{
				this.playlistLoader.state = Playlist.FileStore.State.RUNNING;

				DataOutputStream output = null;
				try {
					// MODE_PRIVATE replaces any existing file of that name.
					output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));

					this.playlistLoader.write(output);
					this.playlistLoader.state = Playlist.FileStore.State.FINISHED;
				} catch (IOException ioException) {
					this.playlistLoader.state = Playlist.FileStore.State.FAILED;
					// Rethrown so the outer catch records ERROR_SAVING and broadcasts the error.
					throw ioException;
				}
				finally
				{
					// An IOException from flush or close also reaches the outer catch, even after
					// the state was set to FINISHED. The stream is closed even when flush fails.
					if (output != null) {
						try {
							output.flush();
						} finally {
							output.close();
						}
					}
				}

				writeStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	public Audio45046_PlaylistManager() {
		super("Audio45046_PlaylistManager");
	}

	/**
	 * The STATUS extra is taken from the field, so callers write their status first. Filename and
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("seven.korea.music.sh.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences("seven.korea.music.sh.Audio45046.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The store is not cancelled while the status is SAVING. A load or a builder still pending
		// or running is cancelled.
		if (this.status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.FileStore.State.PENDING || playlistLoader.state == Playlist.FileStore.State.RUNNING))
		{
			this.playlistLoader.state = Playlist.FileStore.State.CANCELLED;
		}

		if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Builder.State.PENDING) || (this.playlistExpander.state == Playlist.Builder.State.RUNNING)))
		{
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL can reach work that is
		// still running in onHandleIntent. The intent is still passed on and queued, where it does
		// nothing.
		if ((intent != null) && ("seven.korea.music.sh.Audio45046.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.FileStore.State.CANCELLED;
			}

			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			if ("seven.korea.music.sh.Audio45046.PlaylistManager.action.LOAD".equals(action))
			{
				writeStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("seven.korea.music.sh.PlaylistManager.extra.FILENAME");
				// One day applies only when the extra is absent; createLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra("seven.korea.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load, so even a load that succeeded is
				// reported as CANCELLED_LOADING. In that case currentPlaylist is not replaced,
				// though AudioService was already notified.
				if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
				{
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra("seven.korea.music.sh.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("seven.korea.music.sh.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					this.broadcastManager.sendBroadcast(loadedIntent);
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("seven.korea.music.sh.PlaylistManager.extra.STATUS", this.status.name());
					notLoadedIntent.putExtra("seven.korea.music.sh.PlaylistManager.extra.FILENAME", filename);

					this.broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if ("seven.korea.music.sh.Audio45046.PlaylistManager.action.EXPAND".equals(action))
			{
				writeStatus(PlaylistStatus.EXPANDING);

				Playlist original = currentPlaylist;
				if (original == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = original.id;
				// All four resource-id extras are required; 0 is not a valid resource id, so
				// getStringArray would fail on it.
				int filesResId = intent.getIntExtra("seven.korea.music.sh.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("seven.korea.music.sh.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("seven.korea.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("seven.korea.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("seven.korea.music.sh.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, because "" does not equal null. Saving is then
				// attempted, and savePlaylist reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("seven.korea.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expanded = null;
				if (this.cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						this.playlistExpander = new Playlist.Builder(original.id, original.title);

						if (this.playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata and modes are copied from the original; only the tracks
							// come from the resources.
							Playlist.Builder builder = this.playlistExpander;
							builder.description = original.description;
							builder.genre = original.genre;
							builder.category = original.category;
							builder.language = original.language;
							builder.path = original.path;
							builder.activityClassName = original.activityClassName;
							builder.updateMode = original.updateMode;
							builder.shuffleMode = original.shuffleMode;
							builder.repeatMode = original.repeatMode;
							expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after build, since a cancel can arrive while the tracks are being added.
				if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {
					writeStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expanded);

					Intent expandedIntent = new Intent();
					expandedIntent.setAction("seven.korea.music.sh.Audio45046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers see the expanded playlist.
					currentPlaylist = expanded;
					expandedIntent.putExtra("seven.korea.music.sh.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

					this.broadcastManager.sendBroadcast(expandedIntent);

					if (saveAfterExpanding) {
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}

				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("seven.korea.music.sh.Audio45046.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist writes SAVING again, but only for valid input; a null playlist or
				// filename moves the status straight to ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("seven.korea.music.sh.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("seven.korea.music.sh.Audio45046.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
