/*
 * An IntentService that loads a playlist file, expands the loaded playlist with tracks taken from
 * string-array resources, and saves a playlist, reporting each outcome through local broadcasts.
 * Load, expand and save intents run one at a time on the worker thread in onHandleIntent. Cancel
 * intents are acted on earlier, in onStartCommand, by flagging the running store or expander.
 * Every status change is kept in a field and also written to shared preferences, so the static
 * helpers can report progress to other components. The static loadedPlaylist is set whenever a
 * loaded or expanded broadcast goes out, and it is the input for later expand and save requests.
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

public class Audio143361_PlaylistManager extends IntentService {
    /**
     * Besides prefixing actions and broadcasts, this string also names the shared preferences file
     * that holds the status.
     */
    public static final String PACKAGE_PREFIX = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143361.PlaylistManager";
    /**
     * Extra keys use this shorter prefix, not PACKAGE_PREFIX, so senders must use the EXTRA_
     * constants rather than building the keys themselves.
     */
    private static final String EXTRA_PREFIX = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager";

    public static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
    public static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * One day, 86,400,000 ms; used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    private static final String PREF_STATUS = "STATUS";
    private static final String DEFAULT_FILENAME = "";

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue of
     * intents is empty.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Fields marked volatile are written on the main thread by onStartCommand and onDestroy, and
     * read on the worker thread by onHandleIntent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Same as PACKAGE_PREFIX but with a trailing dot.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX + ".";
    }

    public Audio143361_PlaylistManager() {
        super("Audio143361_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);

        return prefs != null && prefs.contains(PREF_STATUS) ?
                PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, defaultStatus.name())) : defaultStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio143361_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        // Cancel a running expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time; a cancel intent also arrives here
     * after onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // Load a playlist file
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; 0 or less accepts any age.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and goes to the error branch.
                if (filename != null && !DEFAULT_FILENAME.equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked only after loadPlaylist returns, so a cancelled
                    // request reports CANCELLED_LOADING through BROADCAST_ERROR even if a playlist
                    // was read.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Send broadcast message w/ Android support library
                    if (playlist != null) {
                        // Hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                        // Also stores the playlist as loadedPlaylist before sending the broadcast.
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The broadcast carries the status left by loadPlaylist, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // If the request did not include a filename, return an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expand the loaded playlist.
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once into a local, so the whole expansion works on one
                // playlist even if the field is replaced meanwhile.
                Playlist playlistIn = loadedPlaylist;

                if (playlistIn != null) {
                    Playlist playlistOut = null;
                    String playlistId = playlistIn.id;

                    // A missing id extra gives 0, which Resources cannot resolve, so the
                    // getStringArray call for it throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, because "".equals(null) is false; with
                    // the flag set, savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !DEFAULT_FILENAME.equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIn.id);
                        return;
                    } else {
                        Resources res = getResources();

                        if (res != null) {
                            // Get arrays of files, titles, descriptions and types from resources
                            expander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                // Carries the source playlist's metadata over to the expanded one.
                                expander.author = playlistIn.author;
                                expander.description = playlistIn.description;
                                expander.genre = playlistIn.genre;
                                expander.category = playlistIn.category;

                                playlistOut = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while the tracks were being built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlistOut != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while the
                        // broadcast and loadedPlaylist get the expanded one.
                        AudioService.onPlaylistExpanded(playlistIn);
                        broadcastPlaylistExpanded(playlistOut);

                        // Saving runs on this same worker thread before the next queued intent,
                        // and its SAVING, SAVED or ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist
                            savePlaylist(playlistOut, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save the expanded loaded playlist
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds at this moment; a null playlist is reported
                // as ERROR_SAVING by savePlaylist.
                savePlaylist(loadedPlaylist, filename);
            }
            // Cancellation is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels again whatever is still pending
                // or running.
                stopSelf();
            }
        }

        // The superclass queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on any failure or cancellation, and the status it sets says why; it returns a
     * playlist only when the status is FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistStore = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (playlistStore != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // On cancellation the status is left at LOADING, and the caller's own cancel check
                // reports it.
                if (playlistStore.isCancelled() || playlistStore.hasError()) {
                    return playlist;
                }

                long playlistAge = now - playlistStore.timestampMillis;

                // For example, a timestamp 3,600,000 ms before now with the one-day default is
                // fresh; a timestamp in the future gives a negative age and counts as STALE.
                if (maxAgeMilliSecs > 0 &&
                        (playlistAge < 0L || playlistAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The filename must be non-null and non-empty, and failures are reported through
     * broadcastError with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces playlistStore, so a later cancel flags this save store; onDestroy leaves it
        // alone while the status is SAVING.
        playlistStore = new Playlist.PlaylistFile(playlist);

        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The loaded playlist is stored before sending, so receivers calling getLoadedPlaylist see the
     * new playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell apart NOT_FOUND, STALE and ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must handle either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The field serves this instance, and the saved preference serves readStatus callers
     * elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String preference, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(preference, status.name());

                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value once setStatus returns.
                prefsEditor.commit();
            }
        }
    }
}
