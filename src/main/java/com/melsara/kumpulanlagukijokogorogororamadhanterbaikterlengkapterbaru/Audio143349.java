package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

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
import android.text.format.DateUtils;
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

/**
 * The activity is also the click listener for the control buttons and the adapter's track-click
 * and context-menu listener, so all three kinds of input arrive at methods of this class.
 */
public class Audio143349 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener 
{
	/**
	 * -1 means not yet looked up; onCreate fills it from AppInfo, and the share paths use it to
	 * fall back to the app name.
	 */
	int appId = -1;
	
    /**
     * The set-as type (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer; -1
     * means nothing is pending, and every outcome path resets it.
     */
    private int pendingType = -1;
    /**
     * Track index that goes with pendingType; it is read back in onRequestPermissionsResult and
     * onActivityResult once the user has answered.
     */
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Created once by showToast and then reused, so a quick series of mode changes updates one
     * toast's text instead of creating a new toast each time.
     */
    private Toast toast = null;
    
	/**
	 * Colour for active controls (play, pause, prev, next, title, times, and indicators that are
	 * switched on); applyThemeColors replaces this starting value.
	 */
	private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Colour for switched-off shuffle and repeat indicators; applyThemeColors derives it from the
     * toolbar theme and accentColor.
     */
    private int tintColor = 0xDFFFFFFF;
    
	/**
	 * Set and cleared by cacheServiceConnection.
	 */
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop; its doInBackground stops its loop once cancelled.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * True from the moment bindService is called until onStop unbinds; together with
	 * serviceConnected it stops onStart from binding twice.
	 */
	private boolean serviceBinding = false;
    /**
     * True between onServiceConnected and onServiceDisconnected; playTrack binds again when it is
     * false.
     */
    private boolean serviceConnected = false;
	/**
	 * Switches for the set-as and share entries of the track context menu; onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean shareMenuEnabled = true;
    
    /**
     * Obtained in onCreate; onStart registers and onStop unregisters every receiver on it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog and onSaveInstanceState
     * can reach its child views.
     */
    private View trackInfoView;
    /**
     * Looked up lazily with findViewById; playTrack and onStop set it to null so the next use
     * looks it up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again by updateControls on each call and cleared in onStop, which also stops
     * progressUpdater from rescheduling itself.
     */
    private SeekBar seekBar;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Scroll offset of the track info dialog; saved in onSaveInstanceState, restored in onCreate
     * and applied in onPrepareDialog, and reset to 0 for each new info display.
     */
    int trackInfoScrollY;
    /**
     * Records a refresh animation asked for before the menu exists; onCreateOptionsMenu starts it
     * once the refresh item is found, and it survives recreation.
     */
    private boolean startProgressWhenReady;
    
    /**
     * Whether the refresh menu item is kept; onCreate sets it for playlists that need expanding.
     */
    private boolean needRefresh;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Last text passed to setTrackTitle; the receivers compare it with the no_track string to
     * decide whether a stopped player should blank the title.
     */
    private String statusText;
    
    /**
     * When true, the first track plays once both the playlist and the service are ready; onCreate
     * sets it to false.
     */
    private boolean autoPlayFirst;
    
    /**
     * Item whose details dialog 3 is fetching; saved as "GettingTrackInfo" so the lookup starts
     * again after recreation, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last URL that a stream lookup reported as having no usable 7.html page; isNewHtml compares
     * against it so that URL is not queried again. volatile makes a write from one thread visible
     * to reads on others.
     */
    volatile String lastBadHtml;
    
    /**
     * Track index to start once the service and playlist are ready, taken from the launch intent
     * or saved state; -1 means none.
     */
    private int autoPlayTrack = -1;
    
    /**
     * True when the track resources must be expanded by the playlist manager; onRestart and onStop
     * only reload or save such playlists.
     */
    private boolean playlistExpandable;
    
	/**
	 * Texts shown in the track info dialog; setTrackInfo fills them, and they are saved and
	 * restored across recreation so the dialog can be rebuilt.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	String trackInfoTitle;
	
	/**
	 * Created on the thread that constructs the activity, so runnables posted here from lookup
	 * callbacks run on that thread's queue.
	 */
	private final Handler handler = new Handler();
	
	protected LinearLayoutManager layoutManager;
	/**
	 * Both set in onCreate; several methods use recyclerView without a null check and so rely on
	 * onCreate having run.
	 */
	protected RecyclerView recyclerView;
	
    /**
     * Each receiver field is null while unregistered; onStart creates and registers them only when
     * null, and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
	/**
	 * Set by cacheServiceConnection; while it is null, the download and delete actions fall back
	 * to startService intents for AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private AudioCacheApi cacheApi;
	
    /**
     * Playlist shown in the list; replaced when the playlist manager reports a load or expansion,
     * or taken over from the service when the service holds the same playlist.
     */
    private Playlist currentPlaylist;
    
	/**
	 * Bound playback service; null until onServiceConnected and again after onDestroy, so most
	 * uses check it first.
	 */
	private AudioService audioService;
    
	/**
	 * Toggled by blinkTimer's runnable on each tick to alternate the current-time label between
	 * shown and hidden.
	 */
	private boolean blinkOn = false;
    
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed.
     */
    private MenuItem refreshItem;
	
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * True while the track info dialog should be showing; it gates the filling in onPrepareDialog
	 * and makes onCreate load the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Static, so every instance of this screen shares the checker used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;
	
	/**
	 * Background pass that brings the cache service's records for each track in currentPlaylist in
	 * line with the files on disk and with the service's play state, then redraws the list if any
	 * record changed. doInBackground returns a Boolean that onPostExecute unboxes.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Activity whose fields the task reads; it must be set before execute, since
		 * doInBackground dereferences it at once.
		 */
		Audio143349 owner;
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Becomes true when any record changes, which tells onPostExecute to refresh the
			// adapter.
			boolean resync = false;
			
			// With no playlist or no cache service there is nothing to reconcile, and the task
			// returns false.
			if (owner.currentPlaylist != null && owner.cacheService != null)
			{
				// Both policies are read once per run and apply to every track in the loop.
				boolean allowCache = ConnectionPolicy.canUseCache();
				boolean allowDownloads = ConnectionPolicy.canAutoDownload();
				
				int listSize;
				
				if (owner.audioService != null)
				{
					// playActive is true only when the service holds this playlist; otherwise
					// activeItem is the empty item, so no track counts as active.
					final boolean playActive = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem activeItem = playActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
					
					listSize = owner.currentPlaylist.size();
					
					// The loop also ends as soon as the task is cancelled, for example by onStop.
					for (int i = 0; i < listSize && !isCancelled(); i++)
					{
						AudioItem item = owner.currentPlaylist.getItem(i);
						
						if (item != null)
						{
							String id = item.uri;
							boolean trackIsActive = item.isSameTrack(activeItem);
							
							if (owner.cacheService.isTracked(id))
							{
								CacheItem cacheItem = owner.cacheService.getItem(id);
								
								// A flagged record keeps its flag only while caching is allowed
								// and its file exists; when caching is disallowed the flag is
								// cleared even if the file is present.
								if (cacheItem.flagged)
								{
									boolean fileExists = false;
									
									if (allowCache &&
										owner.cacheService != null &&
										cacheItem.filePath != null && cacheItem.filePath.length() > 0)
									{
										File file = new File(owner.cacheService.getItemFilePath(cacheItem.filePath));
										
										if (file.exists())
											fileExists = true;
									}
									
									if (!fileExists)
									{
										owner.cacheService.setItemFlag(id, false);
										resync = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean fileExists = false;
									
									if (allowCache &&
										owner.cacheService != null &&
										cacheItem.filePath != null && cacheItem.filePath.length() > 0)
									{
										File file = new File(owner.cacheService.getItemFilePath(cacheItem.filePath));
										
										if (file.exists())
											fileExists = true;
									}
									
									if (fileExists)
										owner.cacheService.setItemFlag(id, true);
									else
										owner.cacheService.setItemStatus(id, CacheItem.CacheStatus.NONE);
									
									resync = true;
								}
								
								CacheItem.CacheStatus status = cacheItem.status;
								
								// A QUEUED track starts downloading only when auto-download is
								// allowed, the item is downloadable and it is not a live stream.
								if (allowDownloads && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isDownloadable())
									{
										if (!item.trackType.isLiveStream())
											owner.cacheService.requestDownload(item.uri);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
								{
									if (!playActive || !trackIsActive)
									{
										owner.cacheService.setItemStatus(id, CacheItem.CacheStatus.STOPPED);
										resync = true;
									}
								}
							}
							
							// The active track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves the
							// record as it is.
							if (playActive && trackIsActive)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.cacheService.setItemStatus(id, CacheItem.CacheStatus.STREAMING);
									else
										owner.cacheService.setItemStatus(id, CacheItem.CacheStatus.PLAYING);
									
									resync = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setItemStatus(id, CacheItem.CacheStatus.PAUSED);
									resync = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; play statuses are
					// left alone because there is no service to compare them with.
					listSize = owner.currentPlaylist.size();
				
					for (int i = 0; i < listSize && !isCancelled(); i++)
					{
						AudioItem item = owner.currentPlaylist.getItem(i);
						
						if (item != null)
						{
							String id = item.uri;
							
							if (owner.cacheService.isTracked(id))
							{
								boolean itemResync = false;
								CacheItem cacheItem = owner.cacheService.getItem(id);
								
								if (cacheItem.flagged)
								{
									boolean fileExists = false;
									
									if (allowCache &&
										owner.cacheService != null &&
										cacheItem.filePath != null && cacheItem.filePath.length() > 0)
									{
										File file = new File(owner.cacheService.getItemFilePath(cacheItem.filePath));
										
										if (file.exists())
											fileExists = true;
									}
									
									// A flagged record whose file still exists needs no change, so
									// the track is skipped.
									if (fileExists)
										continue;
									
									owner.cacheService.setItemFlag(id, false);
									itemResync = true;
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean fileExists = false;
									
									if (allowCache &&
										owner.cacheService != null &&
										cacheItem.filePath != null && cacheItem.filePath.length() > 0)
									{
										File file = new File(owner.cacheService.getItemFilePath(cacheItem.filePath));
										
										if (file.exists())
											fileExists = true;
									}
									
									if (fileExists)
										owner.cacheService.setItemFlag(id, true);
									else
										owner.cacheService.setItemStatus(id, CacheItem.CacheStatus.NONE);
									
									itemResync = true;
								}
								else
								{
									// Records that are neither flagged nor DOWNLOADED need no work
									// when there is no service.
									continue;
								}
								
								if (itemResync)
									resync = true;
							}
						}
					}
				}
			}
			else if (owner.currentPlaylist != null)
			{
				AudioCacheService service = owner.cacheService;
			}

			return resync;
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this cast and unboxing hold.
			Boolean needUpdate = (Boolean)result;
			
			// A cancelled task never touches the list, even when it found changes.
			if (!isCancelled() && needUpdate.booleanValue())
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{
			
		}
	}
	
	// Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The label may not be looked up yet, in which case the tick does nothing and the
			// phase stays where it was.
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkOn = !blinkOn;
			}
		}
	});
	
    /**
     * Receiver whose onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
    /**
     * On connect, pulls the service instance out of the binder's reference, selects the shared
     * cache file and starts merging this screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder; any other binder type throws ClassCastException
			// here.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.startMergeLoad("Audio143349_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Disconnection clears cacheBound and cacheApi; the cacheService field keeps its last
			// value.
			cacheBound = false;
			cacheApi = null;
		}
	};
	
    /**
     * Listens for the set-ringtone service's outcome broadcasts; both branches have empty bodies.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			}
			else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR".equals(action))
			{
				
			}
		}
	}
	
    /**
     * Reacts to the playlist manager's broadcasts: a load or expansion swaps in the new playlist,
     * a failed load falls back to expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before currentPlaylist is replaced, so it compares against the old
				// playlist: true when the service has no playlist or holds one matching the
				// current list.
				boolean currentIsPlaying = audioService != null &&
						(audioService.getPlaylist() == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
				
				// Modes are read before the swap so the new playlist takes over the old modes when
				// no preference is saved.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager publishes its result through a static accessor; a null result leaves
				// the screen as it is.
				Playlist playlist = Audio143349_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(currentPlaylist);
					
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// A freshly loaded playlist is written back through the manager, which also
					// publishes it as the manager's current playlist.
					savePlaylist();
					
					// When the service was idle or on this playlist, it gets the new object even
					// if syncServicePlaylist returned early.
					if (currentIsPlaying)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					
	    			updateControls();
	    			
					// A paused service must show the blinking time again after the controls are
					// rebuilt.
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getPlayState() == AudioService.PlayState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist can be loaded, it is rebuilt from the resource arrays
				// through the manager.
				expandPlaylist();
			}
			else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as the loaded case, but without a save (the expand request already
				// asks for SAVE_AFTER_EXPANDING) and without updateControls; the refresh animation
				// stops even when no playlist arrived.
				boolean currentIsPlaying = audioService != null &&
					(audioService.getPlaylist() == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
			
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist playlist = Audio143349_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(currentPlaylist);
					
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (currentIsPlaying)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other name.
				String status = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS");
				
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus)
					{
						// Of the error statuses, only ERROR_EXPANDING has an effect here: it ends
						// the refresh animation.
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						
						default:
							break;
					}
				}
			}
		}
	}
	
    /**
     * Mirrors playback broadcasts from the audio service into the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service holds this screen's playlist, so another
			// screen's playback never changes these controls.
			if (!isCurrentPlaylistPlaying())
				return;
			
			if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED".equals(action))
			{
	    		String stateName = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.STATE");
	    		intent.getIntExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
	    		// The STATE extra must name an AudioService.PlayState constant, or valueOf throws.
	    		AudioService.PlayState state = AudioService.PlayState.valueOf(stateName);
	    		
	    		switch (state)
	    		{
	    			// Stopped resets the seek bar, time, buttons and blink; the title is blanked
	    			// unless it already reads no_track.
	    			case Stopped:
	    			{
	    				// The seek bar may have been cleared by onStop, so it is looked up again
	    				// before being reset.
	    				if (seekBar == null)
	    					seekBar = (SeekBar)findViewById(R.id.seekbar);
	    				
	    				if (seekBar != null)
	    					seekBar.setProgress(0);
	    				
	    				setCurrentTime("0:00");
	    				updatePlayPause(false);
	    				resetBlink();
	    				
	    				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	    				{
	    					setTrackTitle("");
	    				}
	    				
	    				break;
	    			}
	    			// Preparing already shows the pause button, so the user can interrupt a track
	    			// that is still loading.
	    			case Preparing:
	    			{
	    				if (audioService != null)
	    					setTrackTitle(audioService.getNowPlayingText());
	    				
	    				updatePlayPause(true);
	    				resetBlink();
	    				
	    				if (seekBar != null)
	    					seekBar.setProgress(0);
	    				
	    				setCurrentTime("0:00");
	    				break;
	    			}
	    			// Playing goes through updateControls, which reads duration and position again
	    			// and starts the once-per-second progress updates.
	    			case Playing:
	    			{
	    				updateControls();
	    				updatePlayPause(true);
	    				resetBlink();
	    				break;
	    			}
	    			// Paused leaves the position as is and makes the current time blink.
	    			case Paused:
	    			{
	    				updatePlayPause(false);
	    				
	    				if (blinkTimer != null)
	    					blinkTimer.start();
	    					
	    				break;
	    			}
	    			default:          break;
	    		}
	    		
	    		// The list is redrawn so rows can reflect the new state.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
	    			adapter.notifyDataSetChanged();
			}
			else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED".equals(action))
			{
	    		// The position is in the same units as getDuration, which updateControls uses as
	    		// the seek bar maximum.
	    		if (seekBar != null)
	    		{
	    			int position = intent.getIntExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.SEEK_POSITION", 0);
	    			
	    			seekBar.setProgress(position);
	    			setCurrentTime(TimeFormatter.format(position));
	    		}
			}
			else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
	    		String title = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.NOW_PLAYING_TEXT");
	    		
	    		// An empty title becomes no_track. For a stopped player, a real title is blanked
	    		// unless the label already reads no_track; for example statusText "Song" with a
	    		// stopped service gives "".
	    		if (title == null || title.length() == 0)
	    			title = getString(R.string.no_track);
	    		else if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped)
	    			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	    				title = "";
	    		
	    		setTrackTitle(title);
			}
			else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR".equals(action))
			{
	    		// Errors are shown in the title slot; a message-less error changes nothing.
	    		String errorMessage = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.ERROR_MESSAGE");
	    		
	    		if (errorMessage != null)
	    		{
	    			setTrackTitle(errorMessage);
	    		}
			}
		}
	}
	
    // Implementation of TrackListAdapter.OnTrackClickListener.onTrackClick
    @Override
    public final void onTrackClick(int index)
    {
    	// Negative indexes do not play anything.
    	if (index < 0)
    		return;
    	
    	playTrack(index);
    	
    	getEventName();
    	getActivityTitleForAnalytics();
    }
    
    // Implementation of TrackListAdapter.OnTrackContextMenuListener.onTrackContextMenu
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index)
    {
    	// Invalid indexes get no menu at all.
    	if (currentPlaylist == null || !currentPlaylist.isValidIndex(index))
    		return;
    	
		AudioItem audioItem = currentPlaylist.getItem(index);
		
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
	    	// Menu.NONE is 0, so the group ids are 6, 1, 2, 3 and 4, matching the cases of
	    	// onContextItemSelected; the item id carries the track index.
	    	menu.add(Menu.NONE + 6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry is offered only on devices with telephony; notification and alarm
		// entries need only their flags.
		if (ringtoneEnabled && hasTelephony())
			menu.add(Menu.NONE + 1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		
		if (notificationEnabled)
			menu.add(Menu.NONE + 2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		
		if (alarmEnabled)
			menu.add(Menu.NONE + 3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		
		if (shareEnabled)
	    	menu.add(Menu.NONE + 4, index, Menu.NONE, R.string.audio_context_menu_share);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// The item id is the track index the menu was built for, and the group id selects the
    	// action.
    	int id = item.getItemId();
    	int groupId = item.getGroupId();
    	
    	// An item without a track index goes to the default handling.
    	if (id == -1)
    		return super.onContextItemSelected(item);
    	
    	switch (groupId)
    	{
	    	// Groups 1 to 3 first need the system write-settings right: with it, go straight to
	    	// the storage step; without it, the user is sent to the settings page, and
	    	// onActivityResult request 50 resumes the flow.
	    	case 1:
	    	{
	    		if (ringtoneEnabled)
	    		{
	    			if (canWriteSettings() == true)
	    				setAsWithPermission(1, id);
	    			else
	    				requestWriteSettingsPermission(1, id);
	    		}
	    		
	    		break;
	    	}
	    	case 2:
	    	{
	    		if (notificationEnabled)
	    		{
	    			if (canWriteSettings() == true)
	    				setAsWithPermission(2, id);
	    			else
	    				requestWriteSettingsPermission(2, id);
	    		}
	    		
	    		break;
	    	}
	    	case 3:
	    	{
	    		if (alarmEnabled)
	    		{
	    			if (canWriteSettings() == true)
	    				setAsWithPermission(3, id);
	    			else
	    				requestWriteSettingsPermission(3, id);
	    		}
	    		
	    		break;
	    	}
	    	// Shares a text built from the track's details; if the label comes out empty, the app
	    	// name is used instead.
	    	case 4:
	    	{
	    		if (shareEnabled)
	    		{
	    			Intent shareIntent = null;
	    			
	    			AudioItem audioItem = null;
	    			
					if (currentPlaylist != null)
					{
						audioItem = currentPlaylist.getItem(id);
						
						if (audioItem != null)
						{
							String shareText = buildTrackLabel(audioItem);
							
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					
					if (shareIntent != null)
						startActivity(shareIntent);
	    		}
	    		
	    		break;
	    	}
	    	// Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
	    	// the actual lookup.
	    	case 6:
	    	{
            	AudioItem audioItem = null;
            	
                if (currentPlaylist != null)
                {
                	audioItem = currentPlaylist.getItem(id);
                	if (audioItem != null)
                	{
                		pendingItem = audioItem;
                		showDialog(3);
                	}
                }
            	
            	break;
	    	}
	    	// Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent and
	    	// handed over with the download request, together with a PendingIntent that reloads
	    	// this screen's playlist file.
	    	case 11:
	    	{
                if (currentPlaylist != null)
                {
                	AudioItem audioItem = currentPlaylist.getItem(id);
                	
                	if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                	{
                		// Each PendingIntent gets its own request code from RequestIds, so a new
                		// one does not reuse an earlier one with an equal intent.
                		int delayedDownloadRequestCode = RequestIds.next();
            			Playlist delayedDownloadPlaylist = currentPlaylist;
            			
            			String delayedDownloadTitle = audioItem.title;
            			Intent delayedDownloadIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.PLAY", null, this, AudioService.class);
            			delayedDownloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", id);
            			delayedDownloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
            			
            			if (delayedDownloadPlaylist != null)
            				delayedDownloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_ID", delayedDownloadPlaylist.id);
            			
            			delayedDownloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio143349_PlaylistManager.getActionPrefix());
            			
            			if (delayedDownloadTitle != null && !delayedDownloadTitle.isEmpty())
            				delayedDownloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TITLE", delayedDownloadTitle);
            			
            			Intent playlistLoadIntent = Audio143349_PlaylistManager.createLoadIntent(this, "Audio143349_playlist.json");
            			delayedDownloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), playlistLoadIntent, 0));
            			
            			PendingIntent delayedDownloadPendingIntent = PendingIntent.getService(this, delayedDownloadRequestCode, delayedDownloadIntent, 0);
            			
            			if (delayedDownloadPendingIntent != null)
            			{
            				if (cacheService != null)
                			{
            					cacheService.download(audioItem.uri, false, true, delayedDownloadPendingIntent);
                			}
                			else
                			{
                				// Without a bound cache service, the download goes out as a
                				// startService intent carrying the same autoplay PendingIntent.
                				Intent downloadIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                				downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", audioItem.uri);
                				downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", true);
                				downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY_INTENT", delayedDownloadPendingIntent);
     
                				startService(downloadIntent);
                			}
            				
            				getEventName();
            				getActivityTitleForAnalytics();
            			}
            			else
            			{
            	        	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            			}
                	}
                }
	    		
	    		break;
	    	}
	    	// Download only: with a bound cache service the download is requested directly,
	    	// otherwise an intent with AUTOPLAY false is sent.
	    	case 12:
	    	{
                if (currentPlaylist != null)
                {
                	AudioItem audioItem = currentPlaylist.getItem(id);
                	
                	if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                	{
                		if (cacheService != null)
                		{
                			cacheService.requestDownload(audioItem.uri);
                		}
                		else
                		{
                			Intent downloadIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                			downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", audioItem.uri);
                			downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", false);
                			
                			startService(downloadIntent);
                		}
                	}
                }
	    		
	    		break;
	    	}
	    	// Cancelling needs a bound cache service; without one this action does nothing.
	    	case 13:
	    	{
                if (currentPlaylist != null && cacheService != null)
                {
                	AudioItem audioItem = currentPlaylist.getItem(id);
                	if (audioItem != null)
                    	cacheService.cancelDownload(audioItem.uri);
                }
	    		
	    		break;
	    	}
	    	// Both groups simply play the track, as a row tap does.
	    	case 14:
	    	case 15:
	    	{
	    		playTrack(id);
	    		
	    		getEventName();
	    		getActivityTitleForAnalytics();
	    		
	    		break;
	    	}
	    	// Pause acts only when the chosen row is the current track of the playlist the service
	    	// holds; any other row is ignored.
	    	case 16:
	    	{
				boolean currentPlaying = false;
				if (audioService != null && currentPlaylist != null)
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id))
						currentPlaying = true;
				
				if (!currentPlaying)
					break;
				
				// startIndex and autoplay are reset before the pause action is sent, as the other
				// service hand-offs do.
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				
	    		Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    		startService(pauseIntent);
	    		
	    		break;
	    	}
	    	// Stop has the same current-track guard as pause.
	    	case 17:
	    	{
				boolean currentPlaying = false;
				if (audioService != null && currentPlaylist != null)
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id))
						currentPlaying = true;
				
				if (!currentPlaying)
					break;
				
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
	    		
	    		break;
	    	}
	    	// Restart from the beginning: the current track is also sought to 0 in the player,
	    	// while any other track only has its saved cache progress reset.
	    	case 18:
	    	{
				if (audioService == null || currentPlaylist == null)
					break;
				
				boolean currentPlaying = false;
				if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id))
					currentPlaying = true;
				
	    		boolean changed = false;
	    		
	    		if (currentPlaying)
	    		{
	    			audioService.startIndex = 0;
	    			audioService.setAutoPlay(false);
	    			audioService.seekTo(0);
	    			
	    			if (cacheService != null)
	    				cacheService.setProgress(currentPlaylist.getUriAt(id), 0);
	    			
	    			changed = true;
	    		}
	    		else if (cacheService != null)
	    		{
	    			cacheService.setProgress(currentPlaylist.getUriAt(id), 0);
	    			changed = true;
	    		}
	    		
	    		if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
	    		
	    		break;
	    	}
	    	// Removes the cached copy through the bound cache service or, when unbound, through a
	    	// DELETE intent to AudioCacheService.
	    	case 19:
	    	{
                if (currentPlaylist != null)
                {
                	AudioItem audioItem = currentPlaylist.getItem(id);
                	
                	if (audioItem != null)
                	{
                		if (cacheService != null)
                		{
                			cacheService.deleteItem(audioItem.uri);
                		}
                		else
                		{
                			Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                			intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", audioItem.uri);
                			
                			startService(intent);
                		}
                	}
                }
	    		
	    		break;
	    	}
			default:
				return super.onContextItemSelected(item);
    	}
		
    	// Every handled group reports the event as consumed.
    	return true;
    }
    
    /**
     * Installs the adapter the first time and afterwards only swaps its playlist, restores the
     * saved scroll position, then carries out any pending autoplay.
     */
    private void refreshList()
    {
    	if (recyclerView == null)
    		return;
    	
		if (recyclerView.getAdapter() == null)
		{
			// The adapter gets this activity as context and as both listeners, so taps come back
			// to onTrackClick and onTrackContextMenu.
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio143349));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}
		
		restoreListPosition();
    	
    	// Autoplay waits until both the playlist and the service exist; onServiceConnected covers
    	// the case where the service connects last.
    	if (currentPlaylist == null || audioService == null)
    		return;
    	
		if (autoPlayTrack >= 0)
		{
			boolean differentPlaylist = !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
			
			// Playback is started only when the service is stopped, or when it is paused on a
			// different playlist. A pause on this same list is left alone.
			if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
			{
				playTrack(autoPlayTrack);
			}
			
			// The pending track is consumed even when playback was not started, so a later refresh
			// does not try it again.
			autoPlayTrack = -1;
		}
		else
		{
			if (!autoPlayFirst)
				return;
			
			boolean differentPlaylist = !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
			
			if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
				playTrack(0);
		}
		
		autoPlayFirst = false;
    }
    
    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist playlist)
    {
    	// Hands a playlist to the service while keeping the service's current track selected in
    	// it; nothing happens without a bound service or a playlist.
    	if (audioService == null || playlist == null)
    		return;
    	
		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null)
		{
			// When the service already holds an equal copy of currentPlaylist, no index work is
			// needed.
			if (!oldPlaylist.isIdenticalTo(currentPlaylist))
			{
				// A different playlist id means the service is busy with another list, so it keeps
				// its own and returns before setPlaylist.
				if (!oldPlaylist.isSamePlaylist(playlist))
					return;
				
				// Keeps the old index when the old list's item there is still the service's
				// current item; otherwise searches the new list, first by item and then by URI.
				// For example, a current item no longer at old index 4 but found at 2 in the new
				// list gives 2.
				int index = oldPlaylist.getCurrentIndex();
														
				if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						index = playlist.indexOfItem(item);
						if (index == -1)
							index = playlist.indexOfUri(item.uri);
					}
					else
					{
						index = -1;
					}
				}
				
				// When no match is found (index -1), the new playlist keeps its own current index.
				if (playlist.isValidIndex(index))
					playlist.setCurrentIndex(index);
			}
			
			// The play state is copied so the new playlist, which saveListPosition later records,
			// matches the service.
			playlist.playbackState = audioService.getPlayState();
		}
		
		// Every setPlaylist call in this class is followed by resetting startIndex to 0. Keep the
		// two together when adding new hand-over points.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
    }
    
    /**
     * From API 23 this is a special permission the user grants on a settings page; below that it
     * is granted at install, so true is returned.
     */
    private boolean canWriteSettings()
	{
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		return Settings.System.canWrite(this);
    	
    	return true;
	}
    
    /**
     * Remembers the request, then asks the user to open the system page that grants write-settings
     * for this package; the answer returns through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int type, int track)
	{
    	pendingType = type;
    	pendingTrack = track;
    	
        showConfirmDialog(getString(R.string.write_settings_permission_request),
	        new DialogInterface.OnClickListener()
	        {
	        	@Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	                switch (which)
	                {
	                    case DialogInterface.BUTTON_POSITIVE:
	                    {
	                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                        intent.setData(Uri.parse("package:" + "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru"));
	                        startActivityForResult(intent, 50);
	                        break;
	                    }
	                    
	                    default:
	                    {
	                        // Declining or cancelling the dialog drops the pending request.
	                        pendingType = -1;
	                        pendingTrack = -1;
	                        break;
	                    }
	                }
	            }
	        },
	        new DialogInterface.OnCancelListener()
	        {
	        	@Override
	        	public void onCancel(DialogInterface dialog)
	        	{
                    pendingType = -1;
                    pendingTrack = -1;
	        	}
	        }
        );
	}
    
    /**
     * Second gate for set-as: the external storage permission. When it is granted, the track is
     * set at once and the pending values are cleared; otherwise a rationale dialog or the system
     * prompt is shown, with the type as the request code.
     */
    private void setAsWithPermission(final int type, int track)
    {
    	pendingType = type;
    	pendingTrack = track;
    	
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    	{
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                	new DialogInterface.OnClickListener()
                	{
                		@Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingType equals type here, so onRequestPermissionsResult
                                    // sees request code 1, 2 or 3 and knows which kind of sound
                                    // was asked for.
                                    ActivityCompat.requestPermissions(Audio143349.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                    break;
                                }
                                
                                default:
                                {
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                    	@Override
                    	public void onCancel(DialogInterface dialog)
                    	{
                            pendingType = -1;
                            pendingTrack = -1;
                    	}
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            
            // Returns with pendingType and pendingTrack still set, since
            // onRequestPermissionsResult needs the track index.
            return;
    	}
    	
    	// Maps the menu's type numbers onto RingtoneManager's constants; an unknown type does
    	// nothing but is still cleared.
    	switch (type)
    	{
    		case 1:
    		{
    			setRingtone(track, RingtoneManager.TYPE_RINGTONE);
    			break;
    		}
    		
    		case 2:
    		{
    			setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		}
    		
    		case 3:
    		{
    			setRingtone(track, RingtoneManager.TYPE_ALARM);
    			break;
    		}
    		
    		default:
    			break;
    	}
    	
		pendingType = -1;
		pendingTrack = -1;
    }
    
    /**
     * Only the three RingtoneManager types have a display name; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
    	int id = 0;
    	
    	switch (type)
    	{
    		case RingtoneManager.TYPE_RINGTONE:      id = R.string.ringtone; break;
    		case RingtoneManager.TYPE_NOTIFICATION:  id = R.string.notification_sound; break;
    		case RingtoneManager.TYPE_ALARM:         id = R.string.alarm_sound; break;
    		
    		default:
    			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	
    	return getString(id);
    }
    
    /**
     * Checks run in order (storage mounted, playlist present, valid index, not a live stream,
     * telephony when setting a ringtone), each failure shows its own toast; then
     * SetRingtoneService does the work, and its outcome arrives at SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type)
    {
    	if (!isStorageMounted())
    	{
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
	    	return;
    	}

		if (currentPlaylist != null)
		{
	    	AudioItem item = null;
	    	
	        if (currentPlaylist.isValidIndex(index))
	        	item = currentPlaylist.getItem(index);
	    	
	    	if (item != null)
	    	{
	    		if (item.trackType.isLiveStream())
	    		{
			    	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
	    			return;
	    		}
	    		
	            if (hasTelephony() == false)
	            {
	            	if (type == RingtoneManager.TYPE_RINGTONE)
	            	{
	    		    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    		    	return;
	            	}
	            }
	    		
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
				setRingtoneIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_TYPE", type);
	    		startService(setRingtoneIntent);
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
    
    private boolean hasTelephony()
    {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as a device without a phone.
        if (tm == null || (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
        	return true;
        
        return false;
    }
    
    private static boolean isStorageMounted()
    {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows. Each button is looked up lazily and skipped if
     * absent.
     */
    private void updatePlayPause(boolean playing)
    {
    	boolean playingCurrent = false;
    	
		if (playing)
			if (isCurrentPlaylistPlaying())
				playingCurrent = true;
		
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
        
        if (playButton != null)
        {
        	if (!playingCurrent)
        		playButton.setVisibility(View.VISIBLE);
        	else
        		playButton.setVisibility(View.GONE);
        }
        
    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	
        if (pauseButton != null)
        {
        	if (playingCurrent)
        		pauseButton.setVisibility(View.VISIBLE);
        	else
        		pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Uses the refresh item's expanded action view as the progress indicator; when the menu is not
     * built yet, the request is deferred through startProgressWhenReady.
     */
    private void startRefreshAnimation()
    {
    	if (refreshItem != null)
    	{
    		MenuItemCompat.expandActionView(refreshItem);
    		startProgressWhenReady = false;
    	}
    	else
    	{
    		startProgressWhenReady = true;
    	}
    }
    
    private void stopRefreshAnimation()
    {
    	if (refreshItem != null)
    		MenuItemCompat.collapseActionView(refreshItem);
    	
    	startProgressWhenReady = false;
    }
    
    /**
     * Asks the manager to load the saved playlist file, limited by the given maximum age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
		Intent playlistIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.action.LOAD", null, this, Audio143349_PlaylistManager.class);
		playlistIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", "Audio143349_playlist.json");
		playlistIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(playlistIntent);
    }
    
    private void savePlaylist()
    {
		Intent playlistIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.action.SAVE", null, this, Audio143349_PlaylistManager.class);
		playlistIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", "Audio143349_playlist.json");
		// The manager takes the playlist to save from its static current playlist, so that is set
		// before the service starts.
		Audio143349_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(playlistIntent);
    }
    
    /**
     * Publishes a playlist built from an expander without resource arrays as the manager's current
     * one, then sends the resource array ids with a save-after-expanding flag; the answer arrives
     * as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs meanwhile.
     */
    private void expandPlaylist()
    {
		Intent playlistIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio143349_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio143349/playlist_0";
		expander.fillMode = Playlist.FillMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio143349_PlaylistManager.setCurrentPlaylist(expander.build());
		
		playlistIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143349_track_files);
		playlistIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143349_track_titles);
		playlistIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143349_track_descriptions);
		playlistIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143349_track_types);
		playlistIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", "Audio143349_playlist.json");
		playlistIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(playlistIntent);
		startRefreshAnimation();
    }
    
    /**
     * Builds the share text. For title "Song", artist "A", year "C" and url "song.mp3", the
     * label is "Song (A, C) song.mp3". Empty details are skipped along with their comma.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
    	// Stays empty when the item is null or has neither title nor URI; it is still passed
    	// through listening_to.
    	String label = "";
    	
		if (audioItem != null)
		{
	        String title = audioItem.title;
	        
			if (title != null && title.length() > 0)
			{
		        String artist = audioItem.artist;
		        String album = audioItem.album;
		        String year = audioItem.year;
		        
		        boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
		        boolean hasAlbum = album != null && album.length() > 0 ? true : false;
		        boolean hasYear = year != null && year.length() > 0 ? true : false;
		        
		        // Details are joined in artist, album, year order, and each comma appears only
		        // between details that exist; for example album "B" and year "C" alone give "Song
		        // (B, C)".
		        if (hasArtist || hasAlbum || hasYear)
		        {
		        	String appendDetails = title + " (";
		        	
			        if (hasArtist)
			        {
			        	appendDetails = appendDetails + artist;
			        	
			        	if (hasAlbum)
			        		appendDetails = appendDetails + ", " + album;
			        	
			        	if (hasYear)
			        		appendDetails = appendDetails + ", " + year;
			        }
			        else if (hasAlbum)
			        {
			        	appendDetails = appendDetails + album;
			        	
			        	if (hasYear)
			        		appendDetails = appendDetails + ", " + year;
			        }
			        else if (hasYear)
			        {
			        	appendDetails = appendDetails + year;
			        }
			        
		        	title = appendDetails + ")";
		        }
		        
		        // The URL is appended only when hasShareableUri reports one. An item with no title falls
		        // back to its URL alone.
		        if (audioItem.hasShareableUri())
		        {
		        	if (title.length() > 0)
		        		title = title + " ";
		        	
		        	title = title + audioItem.uri;
		        }
		        
		        label = title;
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				label = audioItem.uri;
			}
		}
    	
    	return getString(R.string.listening_to, label);
    }
    
    /**
     * True when the service holds this screen's playlist, whether or not audio is actually
     * playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
		if (audioService != null)
			if (currentPlaylist != null)
				if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
					return true;
		
		return false;
    }
    
    /**
     * True for any non-null URL other than the last one known to lack a 7.html page.
     */
    private boolean isNewHtml(String url)
    {
    	return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * True only when a cache service is bound, the path is non-empty and the resolved file exists.
     */
    private boolean cacheFileExists(String path)
    {
    	return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemFilePath(path)).exists();
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
    	SharedPreferences sp = getPrefs();
    	if (sp == null)
    		return null;
    	
    	// An unset key gives SEQUENTIAL; a stored name that matches no constant makes valueOf
    	// throw.
    	return Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    
    private Playlist.RepeatMode getSavedRepeatMode()
    {
    	SharedPreferences sp = getPrefs();
    	if (sp == null)
    		return null;
    	
    	// An unset key gives OFF.
    	return Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    
	/**
	 * Named preferences file for shuffle and repeat modes; the list position lives in the separate
	 * per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Order of sources: the saved preference, then currentPlaylist, then the service, then
     * SEQUENTIAL; the later sources are reached only when getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode mode = null;
    	
    	mode = getSavedShuffleMode();
    	
    	if (mode == null)
    	{
    		if (currentPlaylist != null)
    			mode = currentPlaylist.shuffleMode;
    		else
        		if (audioService != null)
        			mode = audioService.getShuffleMode();
        		else
        			mode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	
    	return mode;
    }
    
    /**
     * Same order as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode mode = null;
    	
    	mode = getSavedRepeatMode();
    	
    	if (mode == null)
    	{
    		if (currentPlaylist != null)
    			mode = currentPlaylist.repeatMode;
    		else
        		if (audioService != null)
        			mode = audioService.getRepeatMode();
        		else
        			mode = Playlist.RepeatMode.OFF;
    	}
    	
    	return mode;
    }
    
    /**
     * Null or empty messages are ignored; otherwise the single shared toast gets the new text and
     * is shown.
     */
    private void showToast(String message)
    {
    	if (message == null || (message != null && message.length() <= 0))
    		return;
    	
    	if (toast == null)
    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	
    	if (toast != null)
    	{
        	toast.setText(message);
        	toast.show();
    	}
    }
    
    /**
     * Scrolls to the first-visible row index that saveListPosition stored; 0 when nothing was
     * stored.
     */
    private void restoreListPosition()
    {
    	int listIndex = 0;

    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
    }
    
    /**
     * Stores the first fully visible row (0 when no row is fully visible) along with the
     * playlist's play state and current track; nothing is stored before the layout manager exists.
     */
    private void saveListPosition()
    {
    	int listIndex = 0;
    	
    	if (layoutManager != null)
    	{
	    	listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (listIndex == -1)
	    		listIndex = 0;
    	}
    	else
    	{
    		return;
    	}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				
				if (currentPlaylist != null)
				{
					editor.putString("playerState", currentPlaylist.playbackState.name());
					editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
				}
				
				// commit writes synchronously, so the position is on disk before onPause returns.
				editor.commit();
			}
		}
    }
    
    private void setTotalTime(String time)
    {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(time);
    }
    
    private void setCurrentTime(String time)
    {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(time);
    }
    
    /**
     * statusText is updated even when the title view cannot be found, so the receivers' checks
     * still see the latest text.
     */
    private void setTrackTitle(String title)
    {
    	statusText = title;
    	
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(title);
    }
    
    /**
     * Marks the track current in the playlist, then, if the adapter has an item there and the
     * service is bound, gives the service this playlist and sends PLAY with the index. Without a
     * service only the playlist index moves.
     */
    private void playTrack(int index)
    {
        if (currentPlaylist != null)
        	currentPlaylist.setCurrentIndex(index);
        
    	// The item is taken from the adapter, which shows currentPlaylist once refreshList has
    	// run.
    	TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    	AudioItem audioItem = null;
    	
    	if (adapter != null)
    		audioItem = adapter.getItem(index);
    	
    	Intent intent = null;
        
        if (audioItem != null)
        {
    		if (audioService != null)
    		{ 
    	    	audioService.setPlaylist(currentPlaylist);
    			
    			audioService.startIndex = 0;
    			audioService.setAutoPlay(false);
    			
    		    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		    intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", index);
    			
    			startService(intent);
    			
    			// Dropped so the next title update looks the view up again.
    			trackTitleView = null;
    			
    			// When the service is not connected yet, it is bound with the same intent and
    			// onServiceConnected refreshes the controls; otherwise they are refreshed now.
    			if (!serviceConnected)
    			{
	    			serviceBinding = true;
	    			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    			}
    			else
    			{
    				updateControls();
    			}
    		}
        }
    }
    
    /**
     * Stops the blinking and leaves the time visible; nothing happens until the label has been
     * looked up.
     */
    private void resetBlink()
    {
    	if (blinkTimer != null && currentTimeView != null)
    	{
	    	blinkTimer.stop();
	    	currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Rebuilds the controls from the service: when it holds this playlist, the seek bar is enabled
     * and filled from duration and position; otherwise everything returns to the no-track state.
     * The seek bar is looked up again on each call.
     */
    private void updateControls()
    {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	if (seekBar == null)
    		return;
    	
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			seekBar.setEnabled(true);
			
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				
				// The title is taken from the service only when none is set yet or it reads
				// no_track, so an error message shown there is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
				// -1 means the service has no position yet, which shows as 0:00.
				if (position == -1)
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				
				int duration = audioService.getDuration();
				if (duration == -1)
				{
					setTotalTime("0:00");
				}
				else
				{
					setTotalTime(TimeFormatter.format(duration));
				}
				
				if (audioService.isPlaying())
				{
					// Starts the progress chain, which reposts itself every 1000 ms while playing;
					// each call here can post another runnable.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			
			// The listener is replaced on every call; a user drag seeks only while the service
			// holds this playlist, but the time label always follows the thumb.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{	
						if (isCurrentPlaylistPlaying())
							audioService.seekTo(progress);
						
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
					
				@Override
				public void onStartTrackingTouch(SeekBar bar) {}
				
				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});
			
			updatePlayPause(audioService.isPlaying());
			return;
		}
		
		// No service or another playlist: disable seeking, reset times and buttons, show no_track
		// and redraw the list.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPause(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		resetBlink();
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
    }
    
    /**
     * Moves the seek bar and time label once per second while the service plays; the chain stops
     * when playback stops, the service is gone or the seek bar was cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				
				if (position == -1)
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
    };
    
    /**
     * On connect: refresh the controls, resume the pause blink, reconcile playlists with the
     * service, carry out pending autoplay, and redraw the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder, and its reference supplies the service instance.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceConnected = true;
			
			updateControls();
			
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				if (audioService.getPlayState() == AudioService.PlayState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			
			if (currentPlaylist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
	    		
				// An empty service simply takes this screen's playlist.
				if (audioServicePlaylist == null || (audioServicePlaylist != null && audioServicePlaylist.size() == 0))
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (currentPlaylist.isSamePlaylist(audioServicePlaylist))
				{
					currentPlaylist = audioServicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioServicePlaylist);
				}
				
				// Autoplay here runs without the stopped-or-paused check that refreshList applies.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// serviceBinding stays true so onStop still unbinds.
			serviceConnected = false;
		}
	};
    
	@Override
    public void onClick(View view)
    {
    	if (view == null)
    		return;
    	
    	Intent audioIntent = null;
    	
        int id = view.getId();
        
        // Play sends the playlist's current index (0 without a playlist) after handing the service
        // this playlist.
        if (id == R.id.play)
        {
    		if (audioService != null)
    		{ 
    	    	audioService.setPlaylist(currentPlaylist);
    			
    			audioService.startIndex = 0;
    			
    		    audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		    
            	int currentIndex = 0;
            	        		
        		if (currentPlaylist != null)
        			currentIndex = currentPlaylist.getCurrentIndex();
        		
        		audioIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", currentIndex);
        		audioIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
        		
    			startService(audioIntent);
    			
    	        getEventName();
    	        getActivityTitleForAnalytics();
    		}
        }
        else if (id == R.id.pause)
        {
    		if (audioService != null)
    		{ 
    	    	audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    			startService(audioIntent);
    		}
        }
        else if (id == R.id.stop)
        {
    		if (audioService != null)
    		{ 
    	    	audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(audioIntent);
    		}
        }
        else if (id == R.id.prev)
        {
        	// When the service holds this playlist, prev is sent to the service; otherwise only
        	// the list's current index moves and nothing plays.
        	if (isCurrentPlaylistPlaying())
        	{
        		Intent audioServiceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        		startService(audioServiceIntent);
        	}
        	else
        	{
	    		if (currentPlaylist != null)
	    		{
	    			currentPlaylist.moveToPrevious();
	    			
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
	    		}
	    		else
	    		{
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
        	}
        }
        else if (id == R.id.next)
        {
        	if (isCurrentPlaylistPlaying())
        	{
        		Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        		startService(audioServiceIntent);
        	}
        	else
        	{
	    		if (currentPlaylist != null)
	    		{
	    			// Next works like prev, advancing the list by hand when the service is on
	    			// another playlist.
	    			currentPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);
	    			
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
	    		}
	    		else
	    		{
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
        	}
        }
        else if (id == R.id.indicator_shuffle)
        {
        	// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	else
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
        	// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
        	// step.
        	Playlist.RepeatMode repeat = getRepeatMode();
        			
        	switch (repeat)
        	{
	        	case OFF:
	        	{
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        		break;
	        	}
	        	
	        	case ONE_TRACK:
	        	{
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        		break;
	        	}
	        	
	        	case ALL_TRACKS:
	        	{
	        		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	        		break;
	        	}
	        	
	        	default:
	        		break;
        	}
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
    
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio143349_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
    
    @Override
    protected boolean isToolbarEnabled()
    {
    	return true;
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
    protected boolean isParentReachable()
    {
    	// Looks up reachability through the shared static checker.
    	return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes); 
    }
    
    @Override
    protected void setContentView()
    {
    	setContentView(R.layout.audio_main);
    }
    
    // Implementation of AndromoActivity.onToolbarSwatchReady
    @Override
	protected void onToolbarSwatchReady(int rgb, int titleColor)
	{
		// -1 means no toolbar colour was found, so the controls bar keeps its background; the
		// title colour is always applied.
		if (rgb != -1)
		{
			toolbarColor = rgb;
			
			LinearLayout controlsBox = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsBox != null)
				controlsBox.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(titleColor);
	}
    
    /**
     * With -1, accent comes from the toolbar theme's active colour, or stays as it is when no
     * theme is set; tint is the theme's inactive colour for that accent, or the accent itself.
     * Playback controls, the title and both times take the accent, while the shuffle and repeat
     * indicators take the tint.
     */
    private void applyThemeColors(int color)
	{
    	if (color == -1)
    	{
			int internalTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (internalTheme != 0)
			{
				accentColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, internalTheme));
			}
    	}
    	else
    	{
       		accentColor = color;
    	}
    	
		tintColor = accentColor;
		
		int internalTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (internalTheme != 0)
		{
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, internalTheme), accentColor);
		}
    	
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null)
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(accentColor);
		
		TextView trackTime = (TextView)findViewById(R.id.time_current);
		if (trackTime != null)
			trackTime.setTextColor(accentColor);
		
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null)
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null)
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null)
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null)
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		trackTime = (TextView)findViewById(R.id.time_total);
		if (trackTime != null)
			trackTime.setTextColor(accentColor);
	}
    
    // Implementation of AndromoActivity.onUserLeaveHint
    @Override
    protected void onUserLeaveHint()
    {
    }
	
    // Implementation of AndromoActivity.onDelayedAdLoad
	@Override
    public void onDelayedAdLoad()
    {
		// The content ad is loaded into the contentAdLayout container after the base class's
		// delayed load.
		super.onDelayedAdLoad();
    	
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    // Implementation of Activity.onActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Request 50 comes back from the write-settings page; the permission is checked again and,
    	// if granted, the pending set-as request continues to the storage step.
    	switch (requestCode)
    	{
    		case 50:
    		{
    			if (canWriteSettings() == true)
    			{
    				if (pendingType != -1 && pendingTrack != -1)
    					setAsWithPermission(pendingType, pendingTrack);
    			}
    			else
    			{
    				// Without the permission the pending request is dropped.
    				pendingType = -1;
    		    	pendingTrack = -1;
    			}
    			
    			break;
    		}
    		
    		default:
    			break;
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    // Implementation of Activity.onBackPressed
    @Override
    public void onBackPressed()
    {
		super.onBackPressed();
    }
    
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the set-as types; when granted, pendingTrack is set with the
        // matching RingtoneManager type. The pending values are cleared afterwards for every
        // request code.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                
                break;
            }
            
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                
                break;
            }
            
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                
                break;
            }
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        
		pendingType = -1;
		pendingTrack = -1;
    }
    
    // Implementation of Activity.onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// The share item is either pinned to the toolbar or removed; the refresh item is kept only
    	// for playlists that need expanding, and a deferred refresh animation starts here.
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
    	if (shareMenuEnabled)
    	{
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null)
    		{
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		    shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
    	
    	if (needRefresh)
    	{
    		refreshItem = menu.findItem(R.id.refresh);
    		if (startProgressWhenReady)
    			startRefreshAnimation();
    	}
    	else
    	{
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    // Implementation of Activity.onCreateDialog
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 shows lookup progress; dialog 2's content view is
        // kept in trackInfoView so onPrepareDialog can fill it.
        Dialog dialog;
        
        switch (id)
        {
        	case 2:
        	{
        		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle(R.string.track_info_dialog_title);
        		builder.setView(this.trackInfoView);
        		builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener()
        		{
        			@Override
					public void onClick(DialogInterface dialog, int which)
        			{
        				// Closing or cancelling the info dialog clears showingTrackInfo, so it is
        				// not rebuilt after recreation.
        				showingTrackInfo = false;
        			}
        		});
        		
        		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        		{
        			@Override
        			public void onCancel(DialogInterface dialog)
        			{
        				showingTrackInfo = false;
        			}
        		});
        		
        		dialog = builder.create();
        		break;
        	}
        	
        	case 3:
		    {
		        ProgressDialog loadingDialog = new ProgressDialog(this);
		        
		        loadingDialog.setMessage(getString(R.string.getting_track_info));
		        loadingDialog.setIndeterminate(true);
		        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
		        	@Override
		            public void onCancel(DialogInterface dialog)
		            {
		            	// Cancelling progress also cancels the lookup and drops the dialog, so the
		            	// next showDialog(3) builds a fresh one.
		            	if (trackInfoTask != null)
		            	{
		            		trackInfoTask.cancel(true);
		            		trackInfoTask = null;
		            		pendingItem = null;
		            		removeDialog(3);
		            	}
		            }
		        });
		        
		        dialog = loadingDialog;
		        break;
		    }
		    
        	default:
        	{
        		dialog = super.onCreateDialog(id);
        		break;
        	}
        }
        
        return dialog;
    }
    
    // Fills the track info fields shown by the track info dialog
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
    	// With stream metadata, the title gets the current song after a blank line (item "Radio"
    	// and song "X" give "Radio", a blank line, then "X"), and the listener and bitrate lines
    	// fill the stream section. Artist, album and year are always set empty, so those sections
    	// stay hidden.
    	String shoutcastText;
    	
    	// Compared by identity with the shared empty instance, which the file and asset paths
    	// pass.
    	if (metadata != null && metadata != StreamMetadata.empty())
    	{
    		String lineSeparator = System.getProperty("line.separator");
    		
    		trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
    		
    		// A streamStatus of 0 counts as offline; any other value counts as online.
    		shoutcastText = new StringBuilder()
    				.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_bitrate, metadata.bitrate))
    				.toString();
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
    
    /**
     * Clears the lookup state at once, then posts the dialog work to the handler: drop the
     * progress dialog, fill the fields, reset the scroll and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
    	trackInfoTask = null;
    	pendingItem = null;
    	
    	if (handler != null)
    	{
    		handler.post(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				removeDialog(3);
    				setTrackInfo(item, metadata);
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				showDialog(2);
    				isNewHtml(item.uri);
    			}
    		});
    	}
    }
    
    /**
     * For dialog 2, each section's heading, divider and text are shown together only when that
     * text is non-empty. For dialog 3, the lookup for pendingItem starts.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2)
        {
        	if (showingTrackInfo && trackInfoView != null)
        	{
        		TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (tv != null)
        			tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        		
        		View headerView = trackInfoView.findViewById(R.id.artist_heading);
        		View lineView = trackInfoView.findViewById(R.id.artist_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        		{
        			if (headerView != null)
        				headerView.setVisibility(View.VISIBLE);
        			
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			
        			if (tv != null)
        			{
        				tv.setText(trackInfoArtist);
        				tv.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (headerView != null)
        				headerView.setVisibility(View.GONE);
        			
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			
        			if (tv != null)
        				tv.setVisibility(View.GONE);
        		}
        		
        		headerView = trackInfoView.findViewById(R.id.album_heading);
        		lineView = trackInfoView.findViewById(R.id.album_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        		{
        			if (headerView != null)
        				headerView.setVisibility(View.VISIBLE);
        			
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			
        			if (tv != null)
        			{
        				tv.setText(trackInfoAlbum);
        				tv.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (headerView != null)
        				headerView.setVisibility(View.GONE);
        			
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			
        			if (tv != null)
        				tv.setVisibility(View.GONE);
        		}
        		
        		headerView = trackInfoView.findViewById(R.id.year_heading);
        		lineView = trackInfoView.findViewById(R.id.year_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0)
        		{
        			if (headerView != null)
        				headerView.setVisibility(View.VISIBLE);
        			
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			
        			if (tv != null)
        			{
        				tv.setText(trackInfoYear);
        				tv.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (headerView != null)
        				headerView.setVisibility(View.GONE);
        			
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			
        			if (tv != null)
        				tv.setVisibility(View.GONE);
        		}
        		
        		headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        		{
        			if (headerView != null)
        				headerView.setVisibility(View.VISIBLE);
        			
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			
        			if (tv != null)
        			{
        				tv.setText(trackInfoShoutcast);
        				tv.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (headerView != null)
        				headerView.setVisibility(View.GONE);
        			
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			
        			if (tv != null)
        				tv.setVisibility(View.GONE);
        		}
        		
        		headerView = trackInfoView.findViewById(R.id.description_heading);
        		lineView = trackInfoView.findViewById(R.id.description_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        		{
        			if (headerView != null)
        				headerView.setVisibility(View.VISIBLE);
        			
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			
        			if (tv != null)
        			{
        				tv.setText(trackInfoDescription);
        				tv.setVisibility(View.VISIBLE);
            			
            			// The saved scroll offset is applied after layout through post, and only
            			// when the description section is shown.
            			final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            			if (sv != null)
            			{
            				sv.post(new Runnable()
            				{
            					@Override
            					public void run()
            					{
                					sv.scrollTo(0, trackInfoScrollY);
            					}
            				});
            			}
        			}
        		}
        		else
        		{
        			if (headerView != null)
        				headerView.setVisibility(View.GONE);
        			
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			
        			if (tv != null)
        				tv.setVisibility(View.GONE);
        		}
        	}
        }
        else if (id == 3)
        {
        	// Dialog 3 starts the lookup for pendingItem. Live streams use the stream-info task,
        	// assets read a file descriptor, and everything else goes through the file-tag task.
        	final AudioItem item = pendingItem;
        	
        	if (item != null)
        	{
        		if (item.trackType.isLiveStream())
        		{
        			// A URL already known to lack a 7.html page goes straight to an info dialog
        			// without stream data.
        			if (isNewHtml(item.uri))
        			{
        				pendingItem = item;
        				RemoteTrackInfoTask.TrackInfoListener proxy = new RemoteTrackInfoTask.TrackInfoListener()
        				{
        					@Override
        					public final void onMetadata(StreamMetadata metadata)
        					{
        						showTrackInfo(item, metadata);
        					}
        					
        					@Override
        					public final void onError(String url, int code)
        					{
        						// A URL that serves no 7.html is remembered, so it is not asked again.
        						if (code == RemoteTrackInfoTask.NOT_7HTML || code == RemoteTrackInfoTask.NO_7HTML)
        							lastBadHtml = url;
        					}
        				};
        				
        				// The task is kept in trackInfoTask so cancelling the progress dialog or
        				// onDestroy can cancel it.
        				RemoteTrackInfoTask task = new RemoteTrackInfoTask(proxy);
        				trackInfoTask = task;
        				task.execute(item.uri);
        			}
        			else
        			{
        				showTrackInfo(item, StreamMetadata.empty());
        			}
        		}
        		else
        		{
        			pendingItem = item;
        			TrackDetailsListener proxy = new TrackDetailsListener()
        			{
        				@Override
        				public final void onTrackDetails(TrackDetails details)
        				{
        					// The fetched details are not used; the dialog shows the playlist
        					// item's own title and description.
        					showTrackInfo(item, StreamMetadata.empty());
        				}
        			};
        			
        			if (item.isAsset())
        			{
        				AssetTrackInfoTask task = new AssetTrackInfoTask(proxy);
        				trackInfoTask = task;
        				
        				try
        				{
        					String url = item.uri;
        					// After a rotation an expandable playlist may still be loading: no folder then.
        					String folder = this.currentPlaylist != null ? this.currentPlaylist.audioFolder : null;
        					// A folder prefixes the asset name; for example folder "music" and uri
        					// "a.mp3" open "music/a.mp3".
        					String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
        					
        					task.execute(getAssets().openFd(path));
        				}
        				catch (IOException e)
        				{
        					// When the asset cannot be opened, the lookup is dropped and the
        					// progress dialog is removed without showing any info.
        					e.printStackTrace();
        					trackInfoTask = null;
        					pendingItem = null;
        					
        					if (this.handler != null)
        						this.handler.post(new Runnable()
        	            		{
        	            			@Override
        							public void run()
        	            			{
        	            				removeDialog(3);
        	            			}
        	            		});
        				}
        			}
        			else
        			{
        				StreamTrackInfoTask task = new StreamTrackInfoTask(proxy);
        				trackInfoTask = task;
        				task.execute(item.uri);
        			}
        		}
        	}
        	else
        	{
        		// With no item to look up, for example after a restore without one, the progress
        		// dialog is just removed.
        		if (this.handler != null)
        			this.handler.post(new Runnable()
        			{
        				@Override
        				public void run()
        				{
        					removeDialog(3);
        				}
        			});
        	}
        }
    }
    
    // Implementation of Activity.onSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	// Saving the item makes onCreate load the playlist with a zero maximum age and lets dialog
    	// 3 restart the lookup.
    	if (pendingItem != null)
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	outState.putInt("AutoPlayTrack", autoPlayTrack);
    	
    	outState.putString("LastBad7Html", lastBadHtml);
    	
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	if (showingTrackInfo && trackInfoView != null)
    	{
    		View sv = trackInfoView.findViewById(R.id.scrollview);
    		if (sv != null)
    		{
    			// The scroll offset is read from the live dialog view, so the restored dialog
    			// opens at the same place.
    			trackInfoScrollY = sv.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefresh);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	outState.putString("StatusText", statusText);
    }
    
    // Implementation of Activity.onRestoreInstanceState
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    // Implementation of Activity.onRetainCustomNonConfigurationInstance
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// Marks that this instance is being kept across a configuration change; onPause clears it.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    // Implementation of Activity.onPause
    @Override
	public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds it after a
        // restart.
        saveListPosition();
        retainingInstance = false;
    }
    
    // Implementation of Activity.onPrepareOptionsMenu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entry that matches the current shuffle mode and the one that matches
        // the current repeat mode.
        boolean enabled = true;
        
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		
		if(menuItem != null)
		{
	        SubMenu subMenu = menuItem.getSubMenu();
	        
	        if (subMenu != null)
	        {
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	    		
	    		MenuItem mi = subMenu.findItem(id);
	    		if (mi != null)
	    			mi.setChecked(enabled);
	        }
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		
		if(menuItem != null)
		{
	        SubMenu subMenu = menuItem.getSubMenu();
	        
	        if (subMenu != null)
	        {
				int id = R.id.repeat_mode_off;
				
				Playlist.RepeatMode repeat = getRepeatMode();
				
				switch (repeat)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
						
					default:
						break;
				}
				
		    	MenuItem mi = subMenu.findItem(id);
		    	if (mi != null)
		    		mi.setChecked(enabled);
	        }
		}
        
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = false;
    	
		// Items that set handled return true; every other item, including the shuffle pair,
		// returns what the base class answers.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This item only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			case R.id.refresh:
			{
				// The position is saved before expanding, so the rebuilt list scrolls back to it.
				saveListPosition();
				expandPlaylist();
				
    	        getEventName();
    	        getActivityTitleForAnalytics();
    	        
				handled = true;
				break;
			}
			
			case R.id.share:
			{
				String shareText = "";
				
				// Preference order: the service's now-playing text plus its current item's
				// shareable URI, then the label of the playlist's current item, then the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					
					if (trackTitle != null && trackTitle.length() > 0)
						if (!trackTitle.equals(getString(R.string.no_track)))
							shareText = getString(R.string.listening_to, trackTitle);
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (shareText.length() > 0)
							shareText = shareText + " ";
						
						shareText = shareText + currentItem.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					shareText = buildTrackLabel(currentPlaylist.getCurrentItem());
				}
				
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
    			
				handled = true;
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				// The repeat items act only when a playlist exists.
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
				break;
			}
			
			default:
			{
				break;
			}
		}
		
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * OFF shows the plain repeat icon in the tint, ONE_TRACK the repeat-one icon in the accent,
     * and ALL_TRACKS the plain icon in the accent; the colorPrimary filter set for ALL_TRACKS is
     * replaced by the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
    	ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
    	if (iv == null)
    		return;
    	
    	int color;
    	
    	switch (mode)
    	{
    		case OFF:
    			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			color = tintColor;
    			break;
    		
    		case ONE_TRACK:
    			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			color = accentColor;
    			break;
    		
    		case ALL_TRACKS:
    			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
    			color = accentColor;
    			break;
    			
    		default:
    			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    			return;
    	}
    	
    	iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * SEQUENTIAL resets the icon and dims it; SHUFFLE keeps the current drawable and colours it
     * with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
    	ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (iv == null)
    		return;
    	
    	int color;
    	
    	switch (mode)
    	{
    		case SEQUENTIAL:
    			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			color = tintColor;
    			break;
    		
    		case SHUFFLE:
    			color = accentColor;
    			break;
    			
    		default:
    			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    			return;
    	}
    	
    	iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Shuffles currentPlaylist and the service's playlist, skipping the second when the two
     * already share a shuffle order, then updates the icon, saves the mode and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
    	if (currentPlaylist != null)
    	{
    		currentPlaylist.shuffleMode = mode;
    		
    		if (mode == Playlist.ShuffleMode.SHUFFLE)
    			currentPlaylist.shuffle();
    	}
    	
    	Playlist playlist = null;
    	
    	if (audioService != null)
    		playlist = audioService.getPlaylist();
    	
    	if (playlist != null)
    	{
    		playlist.shuffleMode = mode;
    		
    		// Without a currentPlaylist, the service's playlist is always reshuffled.
    		if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !playlist.sharesShuffleOrderWith(currentPlaylist) : true))
    			playlist.shuffle();
    	}
    	
    	updateShuffleIcon(mode);
    	
    	SharedPreferences sp = getPrefs();
    	if (sp != null)
    	{
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null)
    		{
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	
    	if (message != null && message.length() > 0)
    		showToast(message);
    }
    
    /**
     * The service gets the mode through its setter and currentPlaylist gets the field; the mode is
     * then saved and shown, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
    	if (audioService != null)
    		audioService.setRepeatMode(mode);
    	
    	if (currentPlaylist != null)
    		currentPlaylist.repeatMode = mode;
    	
    	updateRepeatIcon(mode);
    	
    	SharedPreferences sp = getPrefs();
    	if (sp != null)
    	{
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null)
    		{
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	
    	if (message != null && message.length() > 0)
    		showToast(message);
    }
    
	@Override
    protected void onRestart()
    {
        // Only expandable playlists reload on restart: an EXPANDED status triggers a new
        // expansion, and a SAVED status loads the file if it is less than a day old; any other
        // status does nothing.
        super.onRestart();
        
		if (playlistExpandable)
			AdManager.resetAdState();
		else
			return;
		
        PlaylistStatus status = Audio143349_PlaylistManager.getStatus(this);
        
        if (status == PlaylistStatus.EXPANDED)
        {
        	expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
        	loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }
    
    // Implementation of Activity.onResume
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    // Implementation of Activity.onStart
    @Override
    public void onStart()
    {
        // Reads the player type, binds the audio service once with the START action, registers the
        // playback, ringtone and playlist receivers, then refreshes the controls.
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceConnected && !serviceBinding)
        {
        	serviceBinding = true;
            final Intent audioIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            	broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            	broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            	broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        
		updateControls();
    }
    
    // Implementation of Activity.onStop
    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless a save is already running, cancels the cache sync,
        // unbinds, unregisters all receivers, and drops cached views and animations.
        super.onStop();

		if (playlistExpandable)
		{
			if (!Audio143349_PlaylistManager.isSaving(this))
				savePlaylist();
		}
        
        if (cacheSyncTask != null)
    	{
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
        
	    // A bind asked for is released whether its connection arrived, is pending or was lost. The
	    // flags are reset so the next onStart binds again.
	    if (serviceConnected || serviceBinding)
	    {
	    	unbindService(audioConnection);
	    	serviceConnected = false;
	    	serviceBinding = false;
	    }
        
        if (audioServiceReceiver != null)
        {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
        	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // The time blink ends with the screen; onServiceConnected starts it again while paused.
        resetBlink();
    }
    
    // Implementation of Activity.onDestroy
    @Override
    public void onDestroy()
    {
    	// Cancels any running lookup and drops the service reference before the base class tears
    	// down.
    	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	
    	pendingItem = null;
    	
    	audioService = null;
    	
        super.onDestroy();
    }
    
    // Implementation of Activity.onCreate
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores dialog and status state, picks the autoplay
        // track, then either loads, expands or directly builds the playlist, depending on the
        // manager's state.
        super.onCreate(savedInstanceState);
        
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	    
        setToolbarTitle(R.string.Audio143349_activity_title);
        
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
        	musicControlsStub.setLayoutResource(R.layout.music_controls);
        	// NO_ID keeps the inflated layout's own id instead of the stub's.
        	musicControlsStub.setInflatedId(ViewStub.NO_ID);
        	View viewStubLayout = musicControlsStub.inflate();
            
            if (viewStubLayout == null)
            	musicControlsStub.setVisibility(View.GONE);
        }
       
        if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
        
    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton controlsButton = (ImageButton)findViewById(R.id.prev);
        if (controlsButton != null)
            controlsButton.setOnClickListener(this);
        
        controlsButton = (ImageButton)findViewById(R.id.next);
        if (controlsButton != null)
            controlsButton.setOnClickListener(this);
        
        controlsButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (controlsButton != null)
            controlsButton.setOnClickListener(this);
        
        controlsButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (controlsButton != null)
            controlsButton.setOnClickListener(this);

	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    // Row changes do not resize the RecyclerView, so it can skip a full relayout.
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
		if (appId == -1)
			appId = AppInfo.getAppId(this);
        
        boolean haveActionProgress = false;
        
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	// A saved lookup item marks a track info lookup in progress, which forces a fresh load
        	// below.
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		if (pendingItem != null)
    			haveActionProgress = true;
        	
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null)
    			setTrackTitle(statusText);
        	
    		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
    	Intent intent = getIntent();
    	
    	if (intent != null)
    	{
        	// -1 means the intent asked for no autoplay.
        	// A recreated screen keeps the autoplay still pending, not the launch's again.
        	autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
        	
        	intent.getBooleanExtra("fromNotification", false);
    	}
    	
    	// autoPlayFirst always starts false, so only an explicit autoPlayTrack causes playback.
    	autoPlayFirst = false;
    	
    	// When the manager is idle, an expandable playlist is loaded from its saved file
    	// (asynchronously), while a plain one is built from the resource arrays here and shown at
    	// once.
    	if (!Audio143349_PlaylistManager.isLoading(this))
    	{
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio143349_track_types, R.array.Audio143349_track_files);

            if (playlistExpandable)
            {
            	needRefresh = true;
            	long maxAge = DateUtils.DAY_IN_MILLIS;
            	
            	// A zero maximum age is passed while the info dialog or its lookup is in progress.
            	if (showingTrackInfo || haveActionProgress)
            		maxAge = 0L;
            	
            	loadPlaylist(maxAge);
            }
            else
            {
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.id = "Audio143349/playlist_0";
            	expander = expander.withResources(this, R.array.Audio143349_track_files, R.array.Audio143349_track_titles, R.array.Audio143349_track_descriptions, R.array.Audio143349_track_types);
            	expander.fillMode = Playlist.FillMode.AUTOMATIC;
            	expander.shuffleMode = getShuffleMode();
            	expander.repeatMode = getRepeatMode();
            	expander.ownerClassName = this.getClass().getName();
            	currentPlaylist = expander.build();
            	
            	refreshList();
            }
        }
    	else // Playlist Manager is Loading
    	{
            // While the manager is busy, expandability is worked out only on a fresh start, since
            // a recreated screen restored it from saved state; a running expansion resumes the
            // refresh animation.
            if (savedInstanceState == null)
            {
            	needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio143349_track_types, R.array.Audio143349_track_files);
            }
            
    		if (Audio143349_PlaylistManager.isExpanding(this))
        		startRefreshAnimation();
    	}
    	
    	// Volume keys then control the music stream while this screen is shown.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	lastRotation = display.getRotation();
        
		// -1 makes applyThemeColors take the accent from the toolbar theme.
		applyThemeColors(-1);
    }
}
