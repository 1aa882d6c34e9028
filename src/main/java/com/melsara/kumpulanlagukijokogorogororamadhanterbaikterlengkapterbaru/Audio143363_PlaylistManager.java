/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file and checks its age. EXPAND builds a fuller playlist from four string-array
 * resources on top of the current one. SAVE writes the current playlist to a file. Each step
 * records its PlaylistStatus both in a field and in private shared preferences, which other
 * components query through the static readStatus helpers, and each outcome goes out as a local
 * broadcast. EXPAND and SAVE work on the static currentPlaylist, so a LOAD or setCurrentPlaylist
 * must come first; CANCEL is acted on in onStartCommand.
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

public class Audio143363_PlaylistManager extends IntentService {
    private static final String MANAGER_BASE = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager";
    private static final String EXTRA_BASE = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It is used as the LOAD max age only when the
     * intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MSECS = 86400000;

    /**
     * Static, so it outlives each intent and each service instance. LOAD and EXPAND replace it;
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    private static final String ACTION_LOAD         = MANAGER_BASE + ".action.LOAD";
    private static final String ACTION_EXPAND       = MANAGER_BASE + ".action.EXPAND";
    private static final String ACTION_SAVE         = MANAGER_BASE + ".action.SAVE";
    private static final String ACTION_CANCEL       = MANAGER_BASE + ".action.CANCEL";

    private static final String BR_PLAYLIST_LOADED          = MANAGER_BASE + ".broadcast.PLAYLIST_LOADED";
    private static final String BR_PLAYLIST_NOT_LOADED      = MANAGER_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BR_PLAYLIST_EXPANDED        = MANAGER_BASE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BR_PLAYLIST_SAVED           = MANAGER_BASE + ".broadcast.PLAYLIST_SAVED";
    private static final String BR_PLAYLIST_ERROR           = MANAGER_BASE + ".broadcast.ERROR";
    
    private static final String EXTRA_FILENAME                  = EXTRA_BASE + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID               = EXTRA_BASE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_STATUS           = EXTRA_BASE + ".extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID              = EXTRA_BASE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = EXTRA_BASE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";

    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The file object and expander of the running request. onStartCommand and onDestroy reach them
     * from the main thread to cancel them, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio143363_PlaylistManager() {
        super("Audio143363_PlaylistManager");
    }

    /**
     * Every action and broadcast name starts with this prefix, so receivers can use it to match
     * them all.
     */
    public static String getActionPrefix() {
        return MANAGER_BASE + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the playlist being written, so it is not marked
        // cancelled; a running expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The receiver learns which step failed from the status name. Filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);            
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker goes on and
     * readStatus in another component sees it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(MANAGER_BASE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy that readStatus reads
     * stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Returns the playlist only when the file loaded without cancel or error and is fresh enough;
     * every other path returns null with the reason left in status. A maxAgeMillis of 0 turns the
     * age check off. Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before
     * now, age exceeds the limit, so status is STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist list = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A load cancelled without error sets no status here, leaving LOADING and
                // returning null; onHandleIntent then sees the cancelled loader.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestampMillis;
                    // A saved copy older than maxAgeMillis (or dated in the future) is not used
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        list = loader.getPlaylist(this);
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
        return list;
    }

    /**
     * A null list, or a null or empty filename, is reported as ERROR_SAVING without touching the
     * loader. On success it broadcasts SAVED and returns early; an IOException falls through to
     * the ERROR_SAVING broadcast below.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy and CANCEL now see this saving object
            // instead of any earlier load.
            loader = new Playlist.PlaylistFile(list);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers put in place the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status stored by setStatus, so callers need no binding to the service. It gives
     * UNKNOWN when nothing is stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(MANAGER_BASE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The 0L max age turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. Without this extra the one-day default would apply.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio143363_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MSECS);

                Playlist list = null;
                // A missing or empty filename goes straight to ERROR_LOADING with an error
                // broadcast, and no loader is created.
                if (filename != null && !"".equals(filename)) {
                    list = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading. A cancelled request neither
                    // broadcasts LOADED, nor replaces currentPlaylist, nor reaches AudioService.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (list != null) {
                            // AudioService is told first; then currentPlaylist is replaced, and
                            // the LOADED broadcast carries the filename and the playlist id.
                            AudioService.onPlaylistLoaded(list);
                            if (list != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BR_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = list;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BR_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status says why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // This overrides whatever status loadPlaylist set, even FRESH, so readers
                        // see CANCELLED_LOADING and the loaded list is dropped.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already in currentPlaylist; with none it fails at
                // once with ERROR_EXPANDING and no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist list = currentPlaylist;
                if (list != null) {
                    final String playlistId = (list != null) ? list.id : null;

                    // Each resource id defaults to 0 when its extra is missing, so all four extras
                    // have to be set for getStringArray to find the arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveWhenExpanded = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expanded = null;
                    // A CANCEL seen before work starts reports CANCELLED_EXPANDING with the
                    // current playlist id and returns without building anything.
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, (list != null) ? list.id : null);
                        return;
                    } else if (list != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander((list != null ? list.id : null), (list != null ? list.title : null));
                            if (expander != null) {
                                String[] trackFiles = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescs = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata the expander does not take in its constructor is copied
                                // from the current playlist, so the expanded playlist keeps it.
                                expander.description = list.description;
                                expander.author = list.author;
                                expander.category = list.category;
                                expander.genre = list.genre;

                                expanded = expander.addTracks(trackFiles, trackTitles, trackDescs, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build wins over any result, so a built playlist
                    // is dropped and currentPlaylist stays as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, (list != null) ? list.id : null);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed list, the playlist as it was before expansion.
                        // After that currentPlaylist is replaced, and the broadcast carries the
                        // expanded id.
                        AudioService.onPlaylistExpanded(list);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BR_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs within this same intent, so status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveWhenExpanded) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. With no current playlist or no
                // filename, it ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles queued intents one by one, so a CANCEL reaching onHandleIntent
        // would come only after the work it targets. It is acted on here on the main thread
        // instead: it flags the loader and expander, sets cancelled and stops the service. The
        // intent is still passed on to be queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
