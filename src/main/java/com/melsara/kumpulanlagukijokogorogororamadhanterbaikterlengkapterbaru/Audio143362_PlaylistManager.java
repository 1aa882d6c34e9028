/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts sent with LocalBroadcastManager. Every step
 * goes through setStatus, which keeps the status both in this instance and in private
 * SharedPreferences, so the static status queries can read it from any context without a reference
 * to the service. The current playlist lives in a static field. A successful load or expand
 * replaces it, and expand and save read it, so neither succeeds until a playlist has been set. A
 * CANCEL request is acted on in onStartCommand on the main thread, where it flags the service and
 * cancels the loader or expander still working on the worker thread.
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

public class Audio143362_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BCAST_ name starts with the string returned by getActionPrefix; the EXTRA_
     * keys below use a prefix without the Audio143362 part.
     */
    private static final String ACTION_EXPAND =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.action.CANCEL";
    private static final String BCAST_PLAYLIST_LOADED =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILESRESID =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLESRESID =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONSRESID =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPESRESID =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which setStatus stores the status enum's name in the PREFS_NAME preferences file.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String PREFS_NAME =
            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager";
    /**
     * Default maximum playlist-file age for LOAD when the intent has no max-age extra: 86400000 ms
     * is 24 hours.
     */
    private static final long EXPIRY_TIME = 86400000L;
    /**
     * Static, so the playlist outlives each service instance within the process; successful LOAD
     * and EXPAND requests replace it, and SAVE and EXPAND read it.
     */
    private static Playlist activePlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader of the running request are kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError reports it and
     * onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio143362_PlaylistManager() {
        super(Audio143362_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a readable file loads
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio143362_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio143362_PlaylistManager.class);
        intent.putExtra(Audio143362_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(
                Audio143362_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }
    
    /**
     * Returns null when the header read is cancelled, leaving status unchanged here. It also
     * returns null when the file is stale, missing or unreadable.
     */
    private Playlist loadPlaylist(String filename, long expiryTime) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (null != this.loader) {
            try {
                // The time is taken before load, so the file's age is measured from when loading
                // began.
                long timeNow = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() &&
                        !this.loader.hasError()) {
                    long fileAge = timeNow-this.loader.timestampMillis;
                    // With the default 86400000 ms, a file stamped 90000000 ms before timeNow has
                    // fileAge 90000000 and is STALE, and one stamped 1000 ms after timeNow has
                    // fileAge -1000 and is STALE too; an expiryTime of 0 or less skips both
                    // checks.
                    if (expiryTime > 0L &&
                        (fileAge < 0L ||
                            fileAge > expiryTime)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only on this path, so a stale file's contents are
                        // never turned into a playlist.
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.hasError()) {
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
    
    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance of this
     * service; with nothing stored it returns UNKNOWN. The stored string must name a
     * PlaylistStatus constant, since valueOf accepts nothing else.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                Audio143362_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(Audio143362_PlaylistManager.STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(Audio143362_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.";
    }
    
    /**
     * Replaces the static playlist that EXPAND and SAVE read; code in the package can set it
     * before sending those intents.
     */
    static void setPlaylist(Playlist playlist) {
        Audio143362_PlaylistManager.activePlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // error stays true unless save returns without an IOException, so a null playlist, a null
        // or empty filename, or a failed write all end in ERROR_SAVING and an error broadcast.
        boolean error = true;
        if (null != playlist &&
            null != filename &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new PlaylistFile replaces this.loader, so onDestroy sees it but leaves it
            // running while the status is SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (null != this.loader) {
                try {
                    this.loader.save(this, filename);
                    error = false;
                    // The status is committed before broadcastSaved, so a receiver calling
                    // getStatus already reads SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here, in which case broadcastError leaves out that extra.
            broadcastError(filename, null);
        }
    }
    
    /**
     * Callers set the status before calling broadcastError, because it copies this.status into the
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(Audio143362_PlaylistManager.STATUS_KEY, status);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio143362_PlaylistManager.BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio143362_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes before returning, so the status is persisted by the time the following
     * broadcast is sent.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                Audio143362_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Filename and playlist id extras are added only when non-null: LOAD and SAVE errors pass a
     * filename, EXPAND errors pass an id or neither.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio143362_PlaylistManager.BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio143362_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (null != filename) {
            intent.putExtra(Audio143362_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(Audio143362_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getPlaylist() {
        return Audio143362_PlaylistManager.activePlaylist;
    }
    
    /**
     * This and the two checks below read the persisted status through getStatus, not the state of
     * a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        if (PlaylistStatus.EXPANDING == Audio143362_PlaylistManager.getStatus(context)) {
            isExpanding = true;
        }
        return isExpanding;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = Audio143362_PlaylistManager.getStatus(context);
        if (PlaylistStatus.LOADING == status ||
            PlaylistStatus.EXPANDING == status) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = Audio143362_PlaylistManager.getStatus(context);
        if (PlaylistStatus.SAVING == status ||
            PlaylistStatus.EXPANDING == status) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it is set here, before any intent reaches
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a running or pending loader is marked
        // CANCELLED through its state field.
        if (PlaylistStatus.SAVING != this.status) {
            if (null != this.loader &&
                (this.loader.isRunning() ||
                    this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (null != this.expander &&
            (this.expander.isRunning() ||
                this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (Audio143362_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so even a rejected request passes
                // through it.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(Audio143362_PlaylistManager.EXTRA_FILENAME);
                // Without the max-age extra the 24-hour default applies; createLoadIntent always
                // sends 0.
                final long expiryTime = intent.getLongExtra(
                        Audio143362_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        Audio143362_PlaylistManager.EXPIRY_TIME);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets STALE, FRESH, NOT_FOUND or ERROR_LOADING, or leaves
                    // LOADING when the read was cancelled.
                    Playlist loadedPlaylist = loadPlaylist(filename, expiryTime);
                    // Cancellation wins over the load result, even when a playlist was read; an
                    // expander cancelled during an earlier EXPAND in this instance also counts.
                    if (this.cancelled ||
                            (null != this.loader &&
                                this.loader.isCancelled()) ||
                            (null != this.expander &&
                                this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == loadedPlaylist) {
                        Intent bcast = new Intent();
                        bcast.setAction(Audio143362_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        bcast.putExtra(Audio143362_PlaylistManager.EXTRA_STATUS, status.name());
                        bcast.putExtra(Audio143362_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(bcast);
                    } else if (null != loadedPlaylist) {
                        // AudioService is told of the new playlist before it becomes the active
                        // playlist and before the loaded broadcast is sent.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        Intent bcast = new Intent();
                        bcast.setAction(Audio143362_PlaylistManager.BCAST_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio143362_PlaylistManager.setPlaylist(loadedPlaylist);
                        bcast.putExtra(Audio143362_PlaylistManager.EXTRA_FILENAME, filename);
                        bcast.putExtra(Audio143362_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(bcast);
                    }
                }
            } else if (Audio143362_PlaylistManager.ACTION_EXPAND.equals(action)) {
                Playlist currentPlaylist = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                // EXPANDING is stored before the active playlist is checked, so the no-playlist
                // case also passes through it before ending as ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                currentPlaylist = Audio143362_PlaylistManager.getPlaylist();
                if (null != currentPlaylist) {
                String playlistId = currentPlaylist.id;
                Playlist expandedPlaylist = null;
                // Each id must name a string-array resource, since getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve, including the default
                // 0.
                int filesResId = intent.getIntExtra(Audio143362_PlaylistManager.EXTRA_FILESRESID, 0);
                int titlesResId = intent.getIntExtra(Audio143362_PlaylistManager.EXTRA_TITLESRESID, 0);
                int descsResId = intent.getIntExtra(
                        Audio143362_PlaylistManager.EXTRA_DESCRIPTIONSRESID, 0);
                int typesResId = intent.getIntExtra(
                        Audio143362_PlaylistManager.EXTRA_TRACKTYPESRESID, 0);
                filename = intent.getStringExtra(Audio143362_PlaylistManager.EXTRA_FILENAME);
                // A null filename passes this check, so with the save flag set the later
                // savePlaylist call rejects it and reports ERROR_SAVING.
                if (!"".equals(filename) &&
                    intent.getBooleanExtra(
                        Audio143362_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                // A CANCEL received before this point stops the request without reading resources
                // or touching the active playlist.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (null != currentPlaylist) {
                    Resources res = getResources();
                    if (null != res) {
                    this.expander = new Playlist.PlaylistExpander(
                            currentPlaylist.id,
                            currentPlaylist.title);
                    if (null != this.expander) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descsResId);
                        String[] types = res.getStringArray(typesResId);
                        // The expander builds a new playlist with the same id and title, and these
                        // fields are carried over from the current one.
                        this.expander.description = currentPlaylist.description;
                        this.expander.author = currentPlaylist.author;
                        this.expander.category = currentPlaylist.category;
                        this.expander.genre = currentPlaylist.genre;
                        expandedPlaylist = this.expander.addTracks(
                                files,
                                titles,
                                descs,
                                types).build();
                    }
                    }
                }
                // A cancelled expander takes precedence over a built playlist; a null result
                // without cancellation is reported as ERROR_EXPANDING with the playlist id.
                if (null != this.expander &&
                    this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null == expandedPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, because the
                    // active playlist is replaced only below.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (null != expandedPlaylist) {
                        Intent bcast = new Intent();
                        bcast.setAction(Audio143362_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio143362_PlaylistManager.setPlaylist(expandedPlaylist);
                        bcast.putExtra(
                                Audio143362_PlaylistManager.EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(bcast);
                    }
                    // Saving runs after the expanded broadcast and moves the status on to SAVING,
                    // then SAVED or ERROR_SAVING, so EXPANDED is not the last stored status here.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                } else {
                    // With no active playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio143362_PlaylistManager.ACTION_SAVE.equals(action)) {
                // With no active playlist or no filename, savePlaylist moves this on to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename =
                    intent.getStringExtra(Audio143362_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(Audio143362_PlaylistManager.getPlaylist(), filename);
            } else if (Audio143362_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each start request arrives, before the intent
        // is queued, so a CANCEL reaches work already running on the worker thread.
        if (null != intent &&
                Audio143362_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (null != this.loader) {
                // Unlike onDestroy, this marks the loader cancelled even during a save.
                this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (null != this.expander) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on like any other; onHandleIntent has no work for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
