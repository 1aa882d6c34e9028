/*
 * Runs playlist load, expand and save requests one at a time on the IntentService background
 * thread, picking the work by intent action, and reports each result as a local broadcast. Every
 * step records its progress through setStatus, which keeps the value in a field and also persists
 * it to shared preferences, so the static is* queries can read it from any component. A load
 * stores its result in the static currentPlaylist; expand reads and replaces that playlist, and
 * save writes it out, so both need a prior load or setCurrentPlaylist. A cancel intent is caught
 * in onStartCommand before it is queued, and it flags the in-flight loader and expander.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlist
 * files.
 */
public class Audio143356_PlaylistManager extends IntentService {

	// ***********************************************************************
	// Fields
	// ***********************************************************************

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever file object the current load or save is using, so onStartCommand and
	 * onDestroy can mark an in-flight load cancelled from another thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent on the main thread and read by the worker thread after a load and
	 * before an expand; nothing shown ever clears it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Shared by all service instances and the static accessors; replaced after each successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;

	
	// ***********************************************************************
	// Constructor(s)
	// ***********************************************************************
	
	/**
	 * Constructor.
	 */
	public Audio143356_PlaylistManager() {
	  // The name is given to the IntentService worker thread.
	  super("Audio143356_PlaylistManager");
	}

	
	// ***********************************************************************
	// Static methods
	// ***********************************************************************

	static Intent createLoadIntent(Context context, String fileName) {
	  Intent intent = new Intent(
	  	ACTION_LOAD, null, context, Audio143356_PlaylistManager.class);
	  intent.putExtra(EXTRA_FILENAME, fileName);
	  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't check file age
	  
	  return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		
	  if (loader != null) {
	  	PlaylistStatus noPlaylistStatus;

	    try {
	    	// Taken before the file is read, so the age is measured from when the request started.
	    	long now = System.currentTimeMillis();
	    	loader.load(this, fileName);
	    	
	    	// Nothing is set when the load was stopped.
	    	if (!loader.isCancelled() && !loader.hasError()) {
		    	// Example with the one-day default of 86400000: a file stamped 90000000 ms before
		    	// now is STALE, and so is one stamped in the future (negative age). A max age of 0
		    	// or less skips this test.
		    	long ageMillis = now - loader.timestampMillis;
		    	
		    	if ((maxAgeMillis > 0)
	    			&& ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
	    			setStatus(PlaylistStatus.STALE);
	    			return playlist;
	    		}

    			playlist = loader.getPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
	    	}
	    	else if (loader.hasError()) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}

	    	// A load that was cancelled without an error leaves the status unchanged and returns
	    	// null; onHandleIntent then reports CANCELLED_LOADING.
	    	return playlist;
	    }
	    catch (FileNotFoundException e) {
	    	noPlaylistStatus = PlaylistStatus.NOT_FOUND;
	    }
	    catch (IOException e) {
	    	e.printStackTrace();
	    	noPlaylistStatus = PlaylistStatus.ERROR_LOADING;
	    }

	    // Only the catch blocks reach this line, because the try block always returns.
	    setStatus(noPlaylistStatus);
	  }

	  return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers need no service instance;
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			// The stored string is the enum name written by putStatus.
			status = PlaylistStatus.valueOf(
				prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Every ACTION_* and BROADCAST_* string below begins with this prefix, including its trailing
	 * dot.
	 */
	public static String getActionPrefix() {
		return "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty file name. If either is missing, or the write
	 * throws IOException, control falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null)
			&& !"".equals(fileName)) {
		  setStatus(PlaylistStatus.SAVING);

			// Goes into the shared loader field while the status is SAVING; onDestroy checks that
			// status, so it does not mark the save cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
		  try {
		  	loader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				
				return;
		  }
		  catch (IOException e) {
		  	e.printStackTrace();
		  }
		}
	    
  // Something went wrong with saving the playlist.
	setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(fileName, null);
	}

	/**
	 * The field feeds the broadcast extras in this instance; the preference copy is what the
	 * static queries read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcaster.sendBroadcast(intent);
	}
	
	private void putStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
		  SharedPreferences.Editor prefsEditor = prefs.edit();
		  if (prefsEditor != null) {
				prefsEditor.putString(statusKey, status.name());
			  // commit writes before it returns, so a status read right after this call sees the
			  // new value.
			  prefsEditor.commit();
		  }
		}
	}

	/**
	 * Either identifier may be null, and is then left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
	  Intent intent = new Intent();
	  intent.setAction(BROADCAST_ERROR);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  // Uses the current status field, so callers must set the failure status before calling this.
	  intent.putExtra(EXTRA_STATUS, status.name());
	  if (fileName != null) {
	  	intent.putExtra(EXTRA_FILENAME, fileName);
	  }
	  if (playlistId != null) {
	  	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	  }
	  this.broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	// ***********************************************************************
	// Lifecycle method
	// ***********************************************************************

	@Override
	public void onCreate() {
	  super.onCreate();
	  
	  // Must be set before any handler runs, because every broadcast helper sends through it.
	  this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled unless the status is SAVING; in that case
		// the loader holds a save, which is left to finish.
		if (((this.status != PlaylistStatus.SAVING)
				&& (this.loader != null))
			&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if ((this.expander != null)
			&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	  if (intent != null) {
	  	String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			  setStatus(PlaylistStatus.LOADING);
				String fileName = 
					intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the one-day default applies; createLoadIntent passes 0 to turn
				// off the age test.
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);

				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				  broadcastError(fileName, null);
			  	return;
				}

			  Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

			  // Cancellation is checked after loading, so a cancel that arrives during the load
			  // replaces any other outcome, even a loaded playlist.
			  if (this.cancelled
		  		|| ((this.loader != null) && this.loader.isCancelled())
		  		|| ((this.expander != null) && this.expander.isCancelled())) {
		  	setStatus(PlaylistStatus.CANCELLED_LOADING);
			  broadcastError(fileName, null);
		    return;
		  }

		  if (loadedPlaylist == null) {
		    Intent bcastIntent = new Intent();
			  bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			  bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  	// This is STALE, NOT_FOUND or ERROR_LOADING.
		  	bcastIntent.putExtra(EXTRA_STATUS, status.name());
			  bcastIntent.putExtra(EXTRA_FILENAME, fileName);
			  this.broadcaster.sendBroadcast(bcastIntent);

		  	return;
		  }
						
		  if (loadedPlaylist != null) {
			  // The audio service hears of the playlist before the broadcast goes out.
			  // currentPlaylist is also set before sending, so receivers that call
			  // getCurrentPlaylist see the new list.
			  AudioService.onPlaylistLoaded(loadedPlaylist);
			  Intent bcastIntent = new Intent();
			  bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			  bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			  currentPlaylist = loadedPlaylist;
			  bcastIntent.putExtra(EXTRA_FILENAME, fileName);
			  bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			  this.broadcaster.sendBroadcast(bcastIntent);
			}
		  
		  return;
	  }
			else if (ACTION_EXPAND.equals(action)) {
			  setStatus(PlaylistStatus.EXPANDING);
			  // Expanding starts from whatever the last load, expand or setCurrentPlaylist left.
			  // If that is null, the outer else reports ERROR_EXPANDING with no ids.
			  Playlist fromPlaylist = currentPlaylist;
			  if (fromPlaylist != null) {
			    String fromPlaylistId = fromPlaylist.id;
			    Playlist expandedPlaylist = null;

			    // The four resource IDs name string arrays that are passed together to addTracks;
			    // an absent extra gives 0.
			    int filesResourceId = 
			    	intent.getIntExtra(
		  			EXTRA_FILES_RES_ID, 0);
			    int titlesResourceId = 
			    	intent.getIntExtra(
			    		EXTRA_TITLES_RES_ID, 0);
			    int descriptionsResourceId =
			    	intent.getIntExtra(
			    		EXTRA_DESCRIPTIONS_RES_ID, 0);
			    int trackTypesResourceId =
			    	intent.getIntExtra(
			    		EXTRA_TRACK_TYPES_RES_ID, 0);
			    String fileName = intent.getStringExtra(
		    		EXTRA_FILENAME);
			    // An empty name turns saving off. A null name still passes this test, and
			    // savePlaylist then rejects it with ERROR_SAVING.
			    boolean saveAfterExpanding = 
			    	!("".equals(fileName))
			    	&& intent.getBooleanExtra(
		    			EXTRA_SAVE_AFTER_EXPANDING, 
		    			false);
			    
			    // Checked before any work, so a cancel that arrived earlier in this service
			    // instance stops the expand at once.
			    if (this.cancelled) {
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    broadcastError(null, fromPlaylist.id);
				    expandedPlaylist = null;
				    return;
			    }
			    else if (fromPlaylist != null) {
				    Resources resources = getResources();
			    	if (resources != null) {
				    	// The new playlist keeps the source's id and title; the lines below copy
				    	// its other metadata before the tracks are added.
				    	this.expander = new Playlist.PlaylistExpander(
				    		fromPlaylist.id, fromPlaylist.title);
					    if (this.expander != null) {
						    String[] files = resources.getStringArray(
							    	filesResourceId);
						    String[] titles = resources.getStringArray(
						    	titlesResourceId);
						    String[] descriptions =
						    	resources.getStringArray(
						    		descriptionsResourceId);
						    String[] trackTypes =
						    	resources.getStringArray(
			    					trackTypesResourceId);
						    this.expander.description = fromPlaylist.description;
						    this.expander.category = fromPlaylist.category;
						    this.expander.author = fromPlaylist.author;
						    this.expander.genre = fromPlaylist.genre;
				    	  expandedPlaylist = this.expander.addTracks(
				    	  	files, titles, descriptions, trackTypes).build();
					    }
			    	}
			    }

			    // A cancel during addTracks takes priority over any result.
			    if ((this.expander != null) && this.expander.isCancelled()) {
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    broadcastError(null, fromPlaylistId);
				    return;
			    }

	    // Also reached when getResources returned null and no expander ran.
	    if (expandedPlaylist == null) {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, fromPlaylistId);
		    return;
	    }

	    setStatus(PlaylistStatus.EXPANDED);
	    
	    // The audio service is passed the source playlist, while the broadcast below carries the
	    // expanded playlist's id.
	    AudioService.onPlaylistExpanded(fromPlaylist);
	    
			if (expandedPlaylist != null) {
				  Intent bcastIntent = 
					  	new Intent();
				  bcastIntent.setAction(
					  	BROADCAST_PLAYLIST_EXPANDED);
				  bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				  currentPlaylist = expandedPlaylist;
				  bcastIntent.putExtra(
		  				EXTRA_PLAYLIST_ID,
	  					expandedPlaylist.id);
				  this.broadcaster.sendBroadcast(bcastIntent);
			}
			
			// Saving follows the EXPANDED broadcast, so listeners may then get PLAYLIST_SAVED or
			// ERROR for the same request.
			if (saveAfterExpanding) {
				this.savePlaylist(expandedPlaylist, fileName);
			}
		}
			  else {
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, null);
				  return;
			  }

		  return;
	  }
			else if (ACTION_SAVE.equals(action)) {
			  setStatus(PlaylistStatus.SAVING);
			  // Saves the shared current playlist; if none is set, savePlaylist reports
			  // ERROR_SAVING.
			  Playlist toPlaylist = currentPlaylist;
			    String fileName = intent.getStringExtra(
			    	EXTRA_FILENAME);

			  savePlaylist(toPlaylist, fileName);

	  }
	    else if (ACTION_CANCEL.equals(action)) {
	    	// Cancelling is handled in onStartCommand().
	    }
	  }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  // This runs on the main thread before the intent is queued, which is how a cancel reaches a
	  // job still running on the worker thread. The cancel intent is then queued like any other
	  // and ignored by onHandleIntent.
	  if ((intent != null) 
  		&& ACTION_CANCEL.equals(intent.getAction())) {
	  	this.cancelled = true;
	  	if (this.loader != null) {
	  		this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
	  	}
	  	if (this.expander != null) {
	  		this.expander.cancel();
	  	}
	  	stopSelf();
	  }
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	// ***********************************************************************
	// Actions, extras and preferences
	// ***********************************************************************
	
	private static final String 
		// Load actions:
		ACTION_LOAD = // starting intent
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.action.LOAD",
		// Expand actions:
		ACTION_EXPAND = // starting intent
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.action.EXPAND",
		// Save actions:
		ACTION_SAVE = // starting intent
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.action.SAVE",
		// Cancel action:
		ACTION_CANCEL = // starting intent
    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.action.CANCEL",
		// Broadcast actions:
		BROADCAST_PLAYLIST_LOADED =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_NOT_LOADED =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix without Audio143356, unlike the action strings above.
	 */
	private static final String
		// Specific to PlaylistManager:
		EXTRA_FILES_RES_ID =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

		// Standard:
		EXTRA_FILENAME =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME",
		EXTRA_STATUS =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS",
		EXTRA_MAX_AGE_MILLISECS =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * PREFS_NAME names the preferences file that holds the status under KEY_STATUS.
	 */
	private static final String
		// Preferences:
		PREFS_NAME =
			"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager",
		KEY_STATUS = "STATUS";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

}
