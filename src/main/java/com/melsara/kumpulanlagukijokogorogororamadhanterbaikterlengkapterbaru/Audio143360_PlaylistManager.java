/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding a
 * playlist from string-array resources, and saving one back to a file. Each intent's action picks
 * a branch in onHandleIntent, and results go out as local broadcasts that carry a filename, a
 * playlist id or a status. The current playlist sits in a static field shared by all three
 * actions, so expanding and saving use whatever the last load or expansion stored. Every status
 * change is also written to SharedPreferences, which the static is... methods read from any
 * component. Cancellation comes through onStartCommand on the main thread, which sets the volatile
 * flags and the helpers' states that the worker checks.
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

public class Audio143360_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance: the load and expand branches fill it, expand
	 * and save read it, and other classes reach it through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile. Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept as fields, not locals, so onStartCommand and onDestroy can reach a load or expansion
	 * that is still running and cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * In-memory copy of the status. setStatus also persists it, because the static readers only
	 * see SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * getPrefix returns a literal and reads no static field, so calling it during static
	 * initialization gives the full prefix no matter where these constants appear.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS";

	
	/**
	 * Receivers register for these actions on the LocalBroadcastManager, so they only reach
	 * components inside this app process.
	 */
	private static final String BCAST_LOAD = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_NOTLOAD = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_ERROR = getPrefix() + "broadcast.ERROR";
	private static final String BCAST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";	

	private static final String PREFERENCES_NAME = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143360.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";
	/**
	 * 24 hours (24 × 3600 × 1000). Used only when a LOAD intent has no max-age extra.
	 * createLoadIntent always sets 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

		
	/**
	 * Callers start the service with this intent. Because the max age is 0, a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// onHandleIntent will start the playlist file loading process 
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio143360_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // 0 = do not check the age of the playlist file
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

	static public String getPrefix() {
		return "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143360.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist with no status change and no broadcast. A later EXPAND or SAVE
	 * intent works on whatever was set here.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	public Audio143360_PlaylistManager() {
		super("Audio143360_PlaylistManager");
	}
	
	// Broadcast the error status with the optional filename and playlist_id 
	private void broadcastError(final String filename, final String playlist_id) {
		Intent intent = new Intent();

        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The status name lets receivers of the one error action tell a cancel (CANCELLED_LOADING,
        // CANCELLED_EXPANDING) from a failure (ERROR_LOADING, ERROR_SAVING, ...).
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);	
        }
        if (playlist_id != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        
		broadcaster.sendBroadcast(intent);
	}

	// Broadcast that the playlist was loaded from the specified filename
	private void broadcastLoadSuccess(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();

	        intent.setAction(BCAST_LOAD);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);

	        // Set before sending, so a receiver that calls getCurrentPlaylist inside its handler
	        // already gets the loaded playlist.
	        currentPlaylist = playlist;
	        
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        
			broadcaster.sendBroadcast(intent);
			
		}
	}
	
    /**
     * Reads the status from shared preferences, not from a service field, so any activity or
     * service can check progress while no PlaylistManager instance exists. It returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context_wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREFERENCE)) {
        	status = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
    	
    	return status;
    }
    
	// Only save the status if we can do so.  Otherwise it could cause an NPE.
	private void saveStatus(final String preference_name, final PlaylistStatus status) {
        // Uses commit, which writes synchronously, so a readStatus call made right after a
        // broadcast already sees the new value.
        final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
        		editor.putString(preference_name, status.name());
    			editor.commit();
    		}
        }
    }

	// Set the status and write it via SharedPreferences
	private void setStatus(final PlaylistStatus new_status) {
		status = new_status;
		saveStatus(STATUS_PREFERENCE, status);
    }

    /**
     * Both this and the two checks below call readStatus afresh, so each reflects the last status
     * committed by the worker thread.
     */
    static boolean isExpanding(final ContextWrapper context_wrapper) {
		return (readStatus(context_wrapper) == PlaylistStatus.EXPANDING);
	}

    static boolean isLoadingOrExpanding(final ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(final ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();

        intent.setAction(BCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Created here, not in a field initializer, because the service's Context is only usable
		// once onCreate has run. Every broadcast method relies on this being set.
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {

		// cancel a running load, but not a save
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		// Unlike the load, an expansion is always cancelled on destroy, even while the status is
		// SAVING.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		
		if (intent != null) {
			Resources r;
	        final String action = intent.getAction();
			String filename;
	        
	        if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so an empty name briefly shows LOADING and
				// then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Example: a file stamped 25 hours ago with the default 24-hour limit comes back
				// null with status STALE and ends in the PLAYLIST_NOT_LOADED branch.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
				} else {
		            // sets the status of the playlist file loading steps
		            Playlist playlist = loadPlaylistFile(filename, max_age_millisecs);
		            
					// Cancellation is checked before the result, so a playlist that was fully read
					// is still dropped if a cancel arrived while it loaded.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
					} else if (playlist != null) {
						// AudioService is told first, then the broadcast stores the playlist as
						// current. On success the status stays FRESH, as loadPlaylistFile set it.
						AudioService.onPlaylistLoaded(playlist);
						broadcastLoadSuccess(playlist, filename);
					} else {
						Intent intent_not_loaded = new Intent();

				        intent_not_loaded.setAction(BCAST_NOTLOAD);
				        intent_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status is the one loadPlaylistFile left, such as STALE, NOT_FOUND or
				        // ERROR_LOADING, so receivers can tell why nothing was loaded.
				        intent_not_loaded.putExtra(EXTRA_STATUS, status.name());
				        intent_not_loaded.putExtra(EXTRA_FILENAME, filename);
				        
						broadcaster.sendBroadcast(intent_not_loaded);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded_playlist = null;
				// The playlist to expand is handed over through a static field
				Playlist original_playlist = currentPlaylist;

				if (original_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlist_id = original_playlist.id;
					// Each id defaults to 0 when its extra is absent. The four arrays are passed
					// together to addTracks.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean auto_save = false;
					// An empty filename turns auto-save off whatever the extra says. A missing
					// filename (null) passes this test, and if saving is then requested,
					// savePlaylist ends with ERROR_SAVING.
					if (!"".equals(filename)) {
						auto_save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Catches a cancel that came before any expansion work began. The early return
					// skips the expander completely.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original_playlist.id);
						return;
					} else if (original_playlist == null || (r = getResources()) == null) {
						// No playlist to expand or no resources
						expanded_playlist = null;
						
					} else {
						// A new expander is made for each request and stored in the field, so a
						// CANCEL from here on reaches this one.
						this.playlistExpander = new Playlist.PlaylistExpander(original_playlist.id, original_playlist.title);
						if (playlistExpander == null) {
							expanded_playlist = null;
						} else {
							String[] files = r.getStringArray(files_res_id);
							String[] titles = r.getStringArray(titles_res_id);
							String[] descriptions = r.getStringArray(descriptions_res_id);
							String[] track_types = r.getStringArray(track_types_res_id);

							// Copy the playlist's metadata to the expander
							playlistExpander.description = original_playlist.description;
							playlistExpander.author = original_playlist.author;
							playlistExpander.genre = original_playlist.genre;
							playlistExpander.category = original_playlist.category;
					
							// The four arrays go to addTracks; this class does not check that
							// their lengths match.
							expanded_playlist = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
						}
					}
						
					// Checked after build(), so a cancel during expansion reports
					// CANCELLED_EXPANDING instead of a result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else {
						if (expanded_playlist == null) {
							// error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist_id);
						} else {
							// The status is committed before the broadcast, so receivers that
							// check isExpanding see false.
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(original_playlist);
							
							Intent intent_expanded = new Intent();

							intent_expanded.setAction(BCAST_EXPANDED);
							intent_expanded.addCategory(Intent.CATEGORY_DEFAULT);

							// AudioService above was given the original playlist; only after that
							// does the static field switch to the expanded one, which a later SAVE
							// then writes.
							currentPlaylist = expanded_playlist;

							intent_expanded.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);

							broadcaster.sendBroadcast(intent_expanded);

							// This runs on the same worker thread, so the save finishes before the
							// next queued intent is handled.
							if (auto_save) {
						        // sets the status of the playlist file saving steps
						        savePlaylist(expanded_playlist, filename);
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared static field holds now, which may have been set by an
				// earlier load, an expansion or setCurrentPlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	// Load the playlist file, rejecting it when it is older than max_age_millisecs (if that is positive)
	private Playlist loadPlaylistFile(final String filename, final long max_age_millisecs) {
		
		Playlist playlist = null;

		// Stored in the field before load starts, so a CANCEL or onDestroy during the read can
		// mark it CANCELLED.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the load, so the time spent reading the file is not counted in its
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
		        // The file is read only if it was neither cancelled nor failed.
		        if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
			        long file_age_millisecs = now - playlistFile.timestampMillis;
			        // A positive max age turns the check on. An age below zero (timestamp in the
			        // future) counts as stale too. With max 0 the file is always read.
			        if (max_age_millisecs > 0 && (file_age_millisecs < 0 || file_age_millisecs > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
			        } else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			        }
		        } else if (playlistFile.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
		        }
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	
		}
		
		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING at
	 * once. On success it broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean is_data_set = false;
		if (playlist != null && filename != null) {
			if (!"".equals(filename)) {
				is_data_set = true;
			}
		}
		
		if (is_data_set) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the playlistFile field, so onDestroy sees this save object. While the
			// status is SAVING it leaves the object alone.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			// The error broadcast carries the filename even when it is null or empty;
			// broadcastError leaves a null filename out.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Try to interrupt long-running operations in this IntentService: load, expand, and save
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before it waits in the queue
		// behind the worker's current job. That is why cancelling happens here and not in
		// onHandleIntent.
		if (intent != null) {
	        final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any load or expansion still
				// running.
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, still goes to the superclass, which queues it for
		// onHandleIntent. There the CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
