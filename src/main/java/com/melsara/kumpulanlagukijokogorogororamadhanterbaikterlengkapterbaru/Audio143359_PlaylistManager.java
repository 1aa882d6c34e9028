package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Results go out as
 * local broadcasts, and the status is also kept in SharedPreferences so the static getters can
 * read it from any component.
 */
public class Audio143359_PlaylistManager extends IntentService {

  /** Broadcast actions for callers to listen for playlist results. */
  static final String PLAYLIST_LOADED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String PLAYLIST_NOT_LOADED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String PLAYLIST_EXPANDED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String PLAYLIST_SAVED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ERROR = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.ERROR";

  /** Actions for callers to tell the playlist manager what to do. */
  static final String ACTION_LOAD = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.action.LOAD";
  static final String ACTION_SAVE = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.action.SAVE";
  static final String ACTION_EXPAND = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.action.EXPAND";
  static final String ACTION_CANCEL = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.action.CANCEL";

  /** Intent extra value name for string file name. */
  static final String EXTRA_FILENAME = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME";
  /** Status extra value name identifying the state of playlist loading/expanding. */
  private static final String EXTRA_STATUS = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS";
  /** Maximum age, in milliseconds, of a stored file before it's considered out of date. */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Intent extra value name for identifying any playlist that was loaded.
   */
  static final String EXTRA_PLAYLIST_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Intent extra value name for the resource ID of the {@code <array>} resource containing the
   * audio source filenames to use when expanding a playlist.
   */
  static final String EXTRA_FILES_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID";
  /**
   * Intent extra value name for the resource ID of the {@code <array>} resource containing the
   * titles to use when expanding a playlist.
   */
  static final String EXTRA_TITLES_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID";
  /**
   * Intent extra value name for the resource ID of the {@code <array>} resource containing the
   * descriptions to use when expanding a playlist.
   */
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /**
   * Intent extra value name for the resource ID of the {@code <array>} resource containing the
   * track types to use when expanding a playlist.
   */
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Intent extra value name indicating whether the expanded playlist should be saved to a file
   * as well.
   */
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** SharedPreferences key name for the app's playlist status. */
  private static final String KEY_STATUS = "STATUS";
  /** Thread-safe app-global status value. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /** The last loaded playlist. */
  private static Playlist loadedPlaylist = null;
  /** PlaylistFile for the worker thread to use for load/save tasks. */
  private volatile Playlist.PlaylistFile playlistLoader = null;
  /** PlaylistExpander for the worker thread to use for playlist expanding tasks. */
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  /** Broadcast manager for this service to broadcast playlist statuses to listeners. */
  private LocalBroadcastManager broadcastManager;

  /** Flag to signal to the worker thread to cancel whatever it's doing. */
  private volatile boolean cancelled = false;

  /** Default (and only) constructor. */
  public Audio143359_PlaylistManager() {
    super("Audio143359_PlaylistManager");
  }

  /**
   * Creates a new intent to issue to the PlaylistManager to load a playlist from a local file.
   * @param fileName - filename to load.
   * @return - Intent object for the new LOAD action.
   */
  static Intent createLoadIntent(final Context context, final String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio143359_PlaylistManager.class);
    intent.putExtra(Audio143359_PlaylistManager.EXTRA_FILENAME, fileName);
    // A maximum age of 0 disables the age check.
    intent.putExtra(Audio143359_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads a playlist from the given file.
   * @param fileName - name of the file to load playlist from.
   * @param maxAge - maximum age file can be before refusing to load it.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAge) {
    // Returns null unless the file loaded within maxAge. The caller tells the reason from the
    // status and the loader state.
    Playlist playlist = null;
    // Set up our playlist loader. Did we do it successfully?
    playlistLoader = new Playlist.PlaylistFile();
    if (playlistLoader != null) {
      try {
        // now is taken before the load, so the age is measured from when loading started.
        final long now = System.currentTimeMillis();

        // Load the playlist data from the given file.
        playlistLoader.load(this, fileName);

        // A cancelled load returns null for onHandleIntent to report; a failed one sets
        // ERROR_LOADING first.
        if (playlistLoader.hasError())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
          return playlist;
        }

        // Example: with maxAge 86400000 and a file loaded 25 hours ago, age is 90000000, which is
        // more than maxAge, so the file is STALE. A negative age means timestampMillis is later than now.
        final long age = now - playlistLoader.timestampMillis;
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          // File is too old (or its timestamp lies in the future).
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        else {
          // File loaded.
          playlist = this.playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch must stay first or
        // missing files would be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns the current app status of this app.
   * @param context Context to get playlist status for.
   * @return - Playlist status enumeration result.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    // UNKNOWN is returned until a status has been stored.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This preference file name must match the one in putStatus.
    SharedPreferences preferences = context.getSharedPreferences("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager", MODE_PRIVATE);
    // valueOf throws IllegalArgumentException if the stored name is no longer an enum constant,
    // for example after a rename.
    if (preferences != null && preferences.contains(KEY_STATUS))
      status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Gets the prefix shared by this manager's action and broadcast names.
   * @return - key prefix.
   */
  public static String getKeyPrefix() {
    // Only the action and broadcast names start with this. The EXTRA_ keys use a prefix without
    // "Audio143359.".
    return "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.";
  }

  /**
   * The field is static, so it outlives this service instance and is shared with callers.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Saves the currently loaded playlist to a file on the device.
   * @param playlist - Playlist to save to disk.
   * @param fileName - path/filename to save playlist as.
   */
  private void savePlaylist(Playlist playlist, final String fileName) {
    // Bad arguments fail here, before the status moves to SAVING.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Stored in the field so onDestroy and onStartCommand see the saving loader. onDestroy leaves
    // it alone while the status is SAVING.
    playlistLoader = new Playlist.PlaylistFile(playlist);
    if (playlistLoader != null) {
      try {
        playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }

  /**
   * Sets the app status.
   * @param status - new status
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set before the preferences, because broadcastError reads the field.
    this.status = status;
    putStatus(KEY_STATUS, status);
  }

  /**
   * Broadcasts the PLAYLIST_SAVED intent to signal saving has completed.
   */
  private void broadcastPlaylistSaved(final String fileName) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    // LocalBroadcastManager matches categories, so a receiver's IntentFilter must include
    // CATEGORY_DEFAULT to get this broadcast.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Stores a status value under the given key in the shared preferences.
   * @param key - preference key
   * @param statusValue - status to store
   */
  private void putStatus(final String key, PlaylistStatus statusValue) {
    SharedPreferences preferences = getSharedPreferences("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, statusValue.name());
        // commit writes synchronously on the calling thread, so getStatus elsewhere sees the new
        // value once this returns.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts the ERROR intent to signal a failed or cancelled operation.
   */
  private void broadcastError(final String fileName, final String playlistID) {
    Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status field, so callers must call setStatus before this. Every caller shown does.
    intent.putExtra(EXTRA_STATUS, status.name());
    // A null file name or ID is left out, not put as a null extra.
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistID != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns any playlist this app may have loaded.
   * @return - The app's playlist, or null if none loaded.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Tells whether the stored status says a playlist is being expanded.
   * @param context Context to check if the playlist is expanding.
   * @return - true if expanding, false otherwise.
   */
  static boolean isExpanding(final ContextWrapper context) {
    // Reads the persisted status, so it works without binding to the service.
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Tells whether the stored status says a playlist is being loaded or expanded.
   * @param context Context to check if the playlist is expanding.
   * @return - true if loading or expanding, false otherwise.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Tells whether the stored status says a playlist is being saved or expanded.
   * @param context Context to check if the playlist is expanding.
   * @return - true if saving or expanding, false otherwise.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must be set before any broadcast. onCreate runs before onStartCommand and onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // If we were saving the playlist contents to disk, don't cancel the loader. Stopping the
    // process while saving could leave the file corrupted.
    if (status != PlaylistStatus.SAVING) {
      // Cancel loading.
      if (playlistLoader != null) {
        if (playlistLoader.isRunning() || playlistLoader.isPending())
          playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    // Cancel expansion.
    if (playlistExpander != null) {
      if (playlistExpander.isRunning() || playlistExpander.isPending())
        playlistExpander.cancel();
    }

    // IntentService.onDestroy stops the worker looper, so intents still queued are dropped.
    super.onDestroy();
  }

  /**
   * Handles intent actions for this intent service's worker thread.
   * Called on the worker thread, not the UI thread, once per invocation of startService.
   * @param intent the value passed to Context.startService(Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Set before validation so isLoadingOrExpanding reports true from the start of the request.
      setStatus(PlaylistStatus.LOADING);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // Default maximum age is one day.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if (fileName == null || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      final Playlist playlist = loadPlaylist(fileName, maxAge);

      // If cancelled, report the cancellation instead of the load.
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
        (playlistExpander != null && playlistExpander.isCancelled())) {
        // Overwrites any FRESH status that loadPlaylist set.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null) {
        // AudioService gets the playlist after the cancellation check, so not from a cancelled load.
        AudioService.onPlaylistLoaded(playlist);
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Keep the loaded playlist for later expand/save requests.
          loadedPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason, for example STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // A local copy, so a setLoadedPlaylist call during expansion doesn't change the playlist
      // being expanded.
      final Playlist playlist = loadedPlaylist;
      Playlist expandedPlaylist = null;
      if (playlist != null) {
        final String playlistID = playlist.id;
        // 0 is never a valid resource ID, and getStringArray throws Resources.NotFoundException
        // for it. Callers must supply all four array IDs.
        final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null file name passes this check. savePlaylist then reports ERROR_SAVING.
        final boolean saveAfter = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // If cancelled, report the cancellation and don't expand.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          expandedPlaylist = null;
          return;
        } else {
          // Expand the given resource IDs from the description in a new playlist.
          if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Process the playlist expander.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descriptions = resources.getStringArray(descriptionsResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);
                // The expanded playlist keeps the source playlist's description, author, genre and category.
                playlistExpander.description = playlist.description;
                playlistExpander.category = playlist.category;
                playlistExpander.author = playlist.author;
                playlistExpander.genre = playlist.genre;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }

        // If the expander was cancelled, report it and don't save.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistID);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // Let the audio service know the playlist was expanded.
          AudioService.onPlaylistExpanded(playlist);

          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Keep the expanded playlist for later requests.
            loadedPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // Now if we're saving, do the save.
          if (saveAfter) {
            // Runs after the EXPANDED broadcast. The final stored status becomes SAVED or
            // ERROR_SAVING, not EXPANDED.
            savePlaylist(expandedPlaylist, saveFileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistID);
        }
      } else {
        // With no loaded playlist, the error carries neither a file name nor an ID.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // A null loadedPlaylist or a missing file name ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  /**
   * Handles cancel requests right away, before queued intents reach the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startID) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // This runs on the main thread as soon as startService is called. A task already running
        // on the worker thread therefore sees the flag and the loader/expander cancel without
        // waiting in the queue.
        cancelled = true;
        if (playlistLoader != null)
          playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (playlistExpander != null)
          playlistExpander.cancel();
        // stopSelf() without a start ID ends the service even with intents still queued. onDestroy
        // then cancels the loader and expander.
        stopSelf();
        // The CANCEL intent is still queued to the worker thread, where onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startID);
      }
    }
    return super.onStartCommand(intent, flags, startID);
  }
}
