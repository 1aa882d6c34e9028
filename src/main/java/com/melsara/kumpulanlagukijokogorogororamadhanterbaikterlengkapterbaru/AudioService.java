package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service: plays the tracks of the Playlist it is given through MediaPlayer, on the commands
 * the screens start it with (PLAY, PAUSE, STOP, NEXT, PREVIOUS), moves on at a track's end by the
 * playlist's repeat and shuffle rules, and tells the screens its state by local broadcasts. Screens
 * bind to it (ServiceBinder) to hand over their playlist and read its state.
 */
public class AudioService extends Service
{
	/** The play state; receivers parse it by name, so the constant names stay. */
	public enum PlayState { Stopped, Preparing, Playing, Paused }

	private static final String P = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.";
	public static final String ACTION_AUDIO_PLAY = P + "audio.action.PLAY";
	public static final String ACTION_AUDIO_PAUSE = P + "audio.action.PAUSE";
	public static final String ACTION_AUDIO_STOP = P + "audio.action.STOP";
	public static final String ACTION_AUDIO_NEXT = P + "audio.action.NEXT";
	public static final String ACTION_AUDIO_PREVIOUS = P + "audio.action.PREVIOUS";
	public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = P + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = P + "broadcast.ERROR";
	/** The cache file every screen selects in AudioCacheService. */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/** The running instance, for the PlaylistManagers' static calls. */
	private static volatile AudioService instance;

	/** The track that a download's PLAY plays once its playlist arrives; screens zero it as they cancel that start. */
	public int startIndex;
	private volatile boolean autoPlay;
	private String pendingPlaylistId;

	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlayState state = PlayState.Stopped;
	private volatile boolean streaming;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if(ACTION_AUDIO_PLAY.equals(action))
			play(intent);
		else if(ACTION_AUDIO_PAUSE.equals(action))
			pause();
		else if(ACTION_AUDIO_STOP.equals(action))
			stop();
		else if(ACTION_AUDIO_NEXT.equals(action)) {
			if(playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		} else if(ACTION_AUDIO_PREVIOUS.equals(action)) {
			if(playlist != null && playlist.moveToPrevious())
				play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if(instance == this)
			instance = null;
		super.onDestroy();
	}

	/** A PlaylistManager loaded a fresh playlist (called on its worker thread). */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if(service != null && loaded != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.playPending(loaded);
				}
			});
		}
	}

	/**
	 * A PlaylistManager expanded this playlist (the one before expansion; called on its worker thread).
	 * Nothing to do: the screen hands the expanded playlist over with setPlaylist.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
	}

	/** A PLAY from a download's PendingIntent names its playlist: one not held here is loaded first. */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if(playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
			play(index);
			return;
		}
		pendingPlaylistId = playlistId;
		startIndex = index;
		autoPlay = true;
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			if(loadIntent != null)
				loadIntent.send();
		} catch(PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	private void playPending(Playlist loaded) {
		if(autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			autoPlay = false;
			setPlaylist(loaded);
			play(startIndex);
		}
	}

	/**
	 * Plays the playlist's item at the index (Play with no track picked yet starts the list); the paused
	 * current track resumes instead.
	 */
	private void play(int index) {
		if(playlist != null && !playlist.isValidIndex(index) && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
			index = playlist.getCurrentIndex();
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if(item == null)
			return;
		playlist.setCurrentIndex(index);
		if(state == PlayState.Paused && item.isSameTrack(currentItem)) {
			player.start();
			setState(PlayState.Playing);
			return;
		}
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				setState(PlayState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(playlist != null && playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC))
					play(playlist.getCurrentIndex());
				else
					stop();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				reportError();
				return true;
			}
		});
		setState(PlayState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		try {
			setDataSource(item);
			player.prepareAsync();
		} catch(IOException e) {
			e.printStackTrace();
			reportError();
		}
	}

	/** An asset through the playlist's folder; a remote track from the cache when held there, else from the network. */
	private void setDataSource(AudioItem item) throws IOException {
		streaming = false;
		if(item.isAsset()) {
			String folder = playlist.audioFolder;
			AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
			try {
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				fd.close();
			}
			return;
		}
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
		if(cache != null && cache.isCached(item.uri)) {
			player.setDataSource(cache.getFilePath(item.uri));
			return;
		}
		streaming = true;
		player.setDataSource(item.uri);
	}

	private void pause() {
		if(state == PlayState.Playing) {
			player.pause();
			setState(PlayState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayState.Stopped);
		stopSelf();
	}

	private void reportError() {
		releasePlayer();
		setState(PlayState.Stopped);
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track)));
	}

	private void releasePlayer() {
		if(player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayState newState) {
		state = newState;
		if(playlist != null)
			playlist.playbackState = newState;
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** The playlist played here, the very instance the screens adopt; null before one is given. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist (or null) that the next PLAY plays from. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** False cancels the pending start of a download's PLAY that waits for its playlist. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** The track played or last played; null before any. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayState getPlayState() {
		return state;
	}

	/** Playing, or preparing to play. */
	public boolean isPlaying() {
		return state == PlayState.Playing || state == PlayState.Preparing;
	}

	public boolean isPaused() {
		return state == PlayState.Paused;
	}

	public boolean isStopped() {
		return state == PlayState.Stopped;
	}

	/** A track is prepared, so its position, duration and title hold. */
	public boolean hasTrack() {
		return state == PlayState.Playing || state == PlayState.Paused;
	}

	/** True when the current track plays from the network, not from an asset or the cache. */
	public boolean isStreaming() {
		return streaming;
	}

	/** The position in ms, -1 without a track. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, -1 without a track. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/** Seeks to the position in ms and broadcasts it. */
	public void seekTo(int position) {
		if(hasTrack()) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	/** The current track's title (its address when it has none), "" before any. */
	public String getNowPlayingText() {
		AudioItem item = currentItem;
		if(item == null)
			return "";
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	/** The playlist's repeat mode, or the last one set while there is no playlist. */
	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if(playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_AUDIO_PLAY;
	}

	public String getPauseAction() {
		return ACTION_AUDIO_PAUSE;
	}

	public String getStopAction() {
		return ACTION_AUDIO_STOP;
	}

	public String getPrevAction() {
		return ACTION_AUDIO_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_AUDIO_NEXT;
	}
}
