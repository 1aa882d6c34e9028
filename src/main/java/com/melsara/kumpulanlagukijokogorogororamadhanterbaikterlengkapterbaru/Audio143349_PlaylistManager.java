/*
 * Runs playlist work as queued intents on the IntentService worker thread. LOAD reads a saved
 * playlist file and checks its age. EXPAND builds a fuller playlist from string-array resources,
 * starting from the current one. SAVE writes the current playlist to a file. Each step records its
 * progress through setStatus, which keeps the status both in a volatile field and in shared
 * preferences, so the static is* helpers can read it. Results go out as local broadcasts, and the
 * static currentPlaylist is what EXPAND and SAVE start from. CANCEL is acted on in onStartCommand
 * on the main thread, where it flags or cancels the loader and expander the worker is using.
 */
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
 * Loads, expands and saves playlists on the service's worker thread and
 * reports the results through local broadcasts.
 */
public class Audio143349_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread. broadcastError and the not-loaded broadcast send its name, so it must be
     * set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever PlaylistFile the last load or save created. The main thread marks it
     * CANCELLED, and the worker checks isCancelled after loading.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared here, so once a CANCEL arrives, any later LOAD
     * or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance. It is set by the loaded and expanded
     * broadcasts and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio143349_PlaylistManager() {
        super("Audio143349_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Intent broadcastIntent;
        String errorPlaylistId;

        if (intent != null) {
            action = intent.getAction();
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME");
                // Without the extra, a file older than one day counts as stale. A value of zero or
                // less turns the age check off in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    // Invalid args
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist returns null for a stale, missing, unreadable or cancelled file
                    // and leaves the matching status set.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as CANCEL arrived is still reported as cancelled.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Status stays FRESH here. AudioService is told first, then
                        // broadcastPlaylistLoaded makes the playlist current and announces its id.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // No playlist and no cancel. The status loadPlaylist left (STALE,
                        // NOT_FOUND or ERROR_LOADING) is sent as STATUS.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(
                                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra(
                                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so that a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through expanding.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts so they can name the playlist even when expansion
                // fails.
                errorPlaylistId = basePlaylist.id;

                // The four ids name string-array resources that addTracks reads in parallel. An
                // absent extra gives 0.
                int filesResId = intent.getIntExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID",
                        0);
                int titlesResId = intent.getIntExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                int descsResId = intent.getIntExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                int typesResId = intent.getIntExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                String filename = intent.getStringExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, so with SAVE_AFTER_EXPANDING true,
                // savePlaylist is still called and reports ERROR_SAVING. An empty filename skips
                // the save altogether.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);

                Playlist expandedPlaylist;
                // A CANCEL seen before expansion starts ends the request without touching
                // resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else {
                    Resources r = getResources();
                    // The expander goes into the field before build() runs, so onStartCommand and
                    // onDestroy can cancel it from the main thread.
                    if (r == null || (expander = new Playlist.PlaylistExpander(basePlaylist.id,
                            basePlaylist.title)) == null) {
                        // With no Resources, expandedPlaylist stays null, and the request ends as
                        // ERROR_EXPANDING below.
                        expandedPlaylist = null;
                    } else {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descsResId);
                        String[] trackTypes = r.getStringArray(typesResId);
                        // Carry the base playlist's properties over to the expanded one
                        expander.description = basePlaylist.description;
                        expander.category = basePlaylist.category;
                        expander.author = basePlaylist.author;
                        expander.genre = basePlaylist.genre;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancel during build() takes precedence over any result it returned.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, errorPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the base playlist, while broadcastPlaylistExpanded
                    // makes the expanded one current.
                    AudioService.onPlaylistExpanded(basePlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // The save runs after the expanded broadcast, so the status moves on from
                    // EXPANDED to SAVED or ERROR_SAVING, and listeners get a second broadcast.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, errorPlaylistId);
                }
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // savePlaylist sets SAVING again. If the current playlist or the filename is null,
                // it broadcasts ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME"));
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     *
     * Called when service is started up (during service start up).
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent reaches onStartCommand or onHandleIntent, so the
        // broadcast helpers always find this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     *
     * Called when service destroyed
     */
    @Override
    public void onDestroy() {
        // A snapshot of the volatile status. While a save is in progress, the loader holds the
        // file being written, so it is not marked cancelled.
        final PlaylistStatus currentStatus = status;
        if (currentStatus != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // A running or pending expander is cancelled so build() can stop. onHandleIntent then
        // reports CANCELLED_EXPANDING.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // Runs on the main thread before the intent is queued. This is what lets CANCEL reach work
        // that is already running on the worker thread.
        if ((intent != null) && (action = intent.getAction()) != null
                && "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.action.CANCEL"
                .equals(action)) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long currentTimeMillis;
        long ageMillis;
        Playlist playlist = null;

        // Stored in the field before load() so that a CANCEL from the main thread can mark it.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old,
                    // ageMillis is 90,000,000, which is above the limit, so the status is STALE
                    // and null is returned. A timestamp in the future gives a negative age and is
                    // also STALE. With maxAgeMillis 0, any age is accepted.
                    ageMillis = (currentTimeMillis - loader.timestampMillis);
                    if (maxAgeMillis > 0 && ((ageMillis < 0) ||
                            (ageMillis > maxAgeMillis))) {

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every path that does not save falls through to the ERROR_SAVING broadcast at the end.
        // This includes null or empty arguments and an IOException.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save replaces loader, so a later onDestroy or CANCEL acts on this file object.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Returns here so that the error lines below run only on failure.
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that putStatus writes. UNKNOWN is returned until a
        // status has been stored.
        SharedPreferences ps = contextWrapper.getSharedPreferences(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager",
                Context.MODE_PRIVATE);
        if (ps != null && ps.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(ps.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        // The shared start of every action and broadcast name: this value plus "broadcast.ERROR"
        // is the error action. The extra keys use a different prefix without Audio143349.
        return "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    /**
     * True for LOADING and also for EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        boolean result = false;
        if (((status = getStatus(contextWrapper)) == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING)) {

            result = true;
        }
        return result;
    }

    /**
     * True for SAVING and also for EXPANDING, so during an expansion, isLoading and isSaving both
     * report true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        boolean result = false;
        if (((status = getStatus(contextWrapper)) == PlaylistStatus.SAVING) ||
                status == PlaylistStatus.EXPANDING) {

            result = true;
        }
        return result;
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences.Editor editor;
        SharedPreferences ps;

        if ((ps = getSharedPreferences(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager",
                Context.MODE_PRIVATE)) != null && (editor = ps.edit()) != null) {

            editor.putString(key, value.name());
            // commit writes synchronously, so the status is stored before the worker goes on to
            // broadcast.
            editor.commit();
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds broadcast extras inside this service. The stored copy is what the static
        // is* helpers read.
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so that receivers calling getCurrentPlaylist get the playlist
            // named in the broadcast.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(
                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(
                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME",
                    filename);
            broadcastIntent.putExtra(
                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must set the error status before calling this.
        broadcastIntent.putExtra(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS",
                status.name());
        // The filename and playlist id are added only when given, so receivers must allow for
        // either extra being absent.
        if (filename != null) broadcastIntent.putExtra(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME",
                filename);
        if (playlistId != null) broadcastIntent.putExtra(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143349.PlaylistManager.action.LOAD",
                null, context, Audio143349_PlaylistManager.class);
        intent.putExtra(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME",
                filename);
        // A maximum age of zero turns off the stale check, so a file of any age loads.
        intent.putExtra(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }
}
