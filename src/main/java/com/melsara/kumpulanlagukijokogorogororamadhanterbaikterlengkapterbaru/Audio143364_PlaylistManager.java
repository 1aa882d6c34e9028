/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time. Each phase is recorded as a PlaylistStatus, both in a field and in private
 * SharedPreferences, and each outcome is announced through LocalBroadcastManager. The intent's
 * action picks the branch in onHandleIntent: LOAD fills the static currentPlaylist from a file,
 * EXPAND rebuilds it from string-array resources and may chain into a save, and SAVE writes
 * currentPlaylist to a file. CANCEL is acted on in onStartCommand, on the main thread, by setting
 * a flag and cancelling whichever loader or expander is active. The static helpers read the
 * persisted status, so other components can check progress without a service instance.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio143364_PlaylistManager extends IntentService {


    /**
     * Every action and broadcast name is built from this prefix, which getActionPrefix returns.
     */
    static final String ACTION_PREFIX = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.";
    private static final String PREFS_NAME = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_PLAYLIST_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Written only through setStatus. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL intent and never reset here, so it holds for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance. It is replaced after a successful load or
     * expansion, or through setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the in-flight file job so onStartCommand and onDestroy can cancel it from the main
     * thread. savePlaylist also reuses this field.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate; every broadcast helper dereferences it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio143364_PlaylistManager() {
        super("Audio143364_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
     * onHandleIntent applies only when this extra is missing.
     */
    static Intent createLoadIntent(final Context context,
                                          final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio143364_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load finishes uncancelled, without error, and fresh enough;
     * in every other case it returns null. Example: with maxAge 86,400,000 and a file stamped
     * 90,000,000 ms before now, age exceeds maxAge, so the status becomes STALE and null is
     * returned. A timestamp later than now also gives STALE. A cancelled load without error sets
     * no status here, so LOADING remains.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the duration of the load does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    long age = now - this.loader.timestampMillis;
                    if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.loader.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }
            catch (FileNotFoundException fnfex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Returns UNKNOWN when nothing has been saved yet. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    public static String getActionPrefix() {
        return (ACTION_PREFIX);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio143364_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
     * broadcast. Otherwise the loader field is replaced by a PlaylistFile wrapping the playlist,
     * so a CANCEL during the save reaches this job, while onDestroy leaves it alone as long as
     * status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
               }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory field and the persisted value in step; readStatus depends on the
     * "STATUS" key written here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so a readStatus on another thread sees the new value once
     * this returns.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so setStatus must come first for receivers to learn the
     * cause. The filename and playlist id are attached only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            
        }        
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted value rather than the field, so it works without a running instance. It
     * reports stale LOADING or EXPANDING if a process died mid-job.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.
                getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the file job is left running. An expansion in progress is
        // cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null &&
                    (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time, in arrival order, on the IntentService worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The flag is checked only after the load returns, so a CANCEL that arrives
                    // during a load that still succeeds is reported as CANCELLED_LOADING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if ((this.loader == null || !this.loader.isCancelled()) &&
                               (this.expander == null || !this.expander.isCancelled())) {
                        // A null here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING.
                        // The NOT_LOADED broadcast passes that status on.
                        if (playlist != null) {
                            // AudioService is told before currentPlaylist is replaced and before
                            // the LOADED broadcast is sent.
                            AudioService.onPlaylistLoaded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources res = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Playlist playlist = null;
                // Expansion starts from whatever playlist is current at this moment. With none, it
                // fails with ERROR_EXPANDING and an error broadcast carrying no id.
                Playlist unexpandedPlaylist = currentPlaylist;
                String playlistId = null;
                String filename = "";
                boolean save = false;

                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    
                    // Each resource id defaults to 0 when its extra is absent.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so save can be true. savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);                        
                        broadcastError(null, unexpandedPlaylist.id);
                        playlist = null;
                        // Returning here skips the post-expansion checks below, since status and
                        // broadcast are already done.
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        res = this.getResources();
                        if (res != null) {
                            // The expander takes the id, title and metadata of the unexpanded
                            // playlist, then builds tracks from the four arrays, which are handed
                            // over in matching order.
                            this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] tracktypes = res.getStringArray(trackTypesResId);
                                this.expander.description = unexpandedPlaylist.description;
                                this.expander.genre = unexpandedPlaylist.genre;
                                this.expander.author = unexpandedPlaylist.author;
                                this.expander.category = unexpandedPlaylist.category;
                                playlist = this.expander.addTracks(files, titles, descriptions, tracktypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that lands while the build is running takes precedence, even if a
                    // playlist was produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);                        
                        broadcastError(null, playlistId);                        
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the unexpanded playlist, while currentPlaylist
                        // becomes the expanded one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);        
                        broadcastError(null, playlistId);                        
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);                        
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // For valid input savePlaylist sets SAVING again. For invalid input it goes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                                intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent joins the worker queue, so a CANCEL can stop
     * a job that onHandleIntent is still running. The CANCEL intent itself is still passed to
     * super and queued, and its branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }

}
