/*
 * Runs an audio-player screen with a track list, playback controls and per-track context actions,
 * and keeps it in step with a bound AudioService and an AudioCacheService. The playlist is either
 * built directly from array resources or, when expandable, loaded and expanded by
 * Audio143360_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. Playback commands go to the service as started-service intents built
 * from its action getters, and AudioServiceReceiver turns the service's state, position and text
 * broadcasts back into UI updates. Shuffle and repeat modes are written to shared preferences and
 * read back as the first source for the current mode. Setting a track as ringtone, notification or
 * alarm goes through a write-settings check and a storage-permission request before
 * SetRingtoneService starts, with the pending request held in two fields across those asynchronous
 * steps.
 */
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
 * One instance serves as the view click listener for the player buttons and as both
 * TrackListAdapter callbacks, which is why refreshList passes this three times when it creates the
 * adapter.
 */
public class Audio143360 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key that differs
     * between the two sides makes the restored value fall back to its default of false, null or 0.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * The same file name is passed to the playlist manager for load, expand and save, so all three
     * operate on one stored playlist file.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio143360_playlist.json";
    /**
     * Name of the shared-preferences file holding the repeat and shuffle modes, kept apart from
     * the per-activity preferences that hold the list scroll position.
     */
    private static final String PLAYER_PREFERENCES_NAME = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Request codes for the storage-permission flow; the same value travels through
     * requestWriteSettings, onActivityResult and onRequestPermissionsResult to decide which sound
     * type to set.
     */
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they share numbers with the
     * permission request codes, which does not matter because dialog ids and request codes are
     * looked up separately.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context-menu group ids; onTrackContextMenu puts the track position in the item id, so
     * onContextItemSelected reads the action from the group and the track from the item id.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Further group ids that onContextItemSelected handles, each again expecting the track index
     * as the menu item id.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_ITEM = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_DELETE_FROM_CACHE = 19;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed to the playlist manager as the maximum
     * age for a normal load; the zero value is passed instead when a track-info dialog was open at
     * recreation.
     */
    private static final long AUTO_LOAD_DELAY_MILLISECS = 24*60*60*1000L;
    private static final long FORCE_LOAD_DELAY_MILLISECS = 0L;

    /**
     * Intent extras and actions shared with the audio, cache, ringtone and playlist services;
     * those components are reached only through these strings, so changing one side alone breaks
     * the link.
     */
    private static final String EXTRA_TRACK_INDEX = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.ERROR_MESSAGE";
    private static final String ACTION_AUDIO_PLAY = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.PLAY";
    private static final String ACTION_AUDIO_START = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.START";
    private static final String ACTION_CACHE_DOWNLOAD = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DELETE";
    /**
     * Broadcast actions that onStart registers AudioServiceReceiver for; the receiver dispatches
     * on the same constants.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR";
    /**
     * Ringtone outcome broadcasts and the extras SetRingtoneService receives from setAsSound.
     */
    private static final String RINGTONE_SET = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions sent to the playlist manager and broadcasts it answers with; PlaylistManagerReceiver
     * is registered for the five broadcast actions in onStart.
     */
    private static final String PLAYLIST_ACTION_LOAD = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143360.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143360.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143360.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_LOADED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143360.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143360.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143360.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143360.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS";

    private static boolean initialized = true;
    /**
     * Shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the app id has not been looked up yet; onCreate fills it from AppInfo, and the
     * share actions use it to get the app name when there is no track text.
     */
    int sourceId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the bundle and compared with the no_track string to decide whether the service's now-playing
     * text may replace it.
     */
    private String statusText;
    /**
     * Created in onCreate and used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read both when the
     * dialog is prepared and when its scroll position is saved.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo and saved in the bundle so a
     * dialog recreated after rotation shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; it must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to start the fetch,
     * and it is saved as a parcelable so the fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write made on a background thread is seen by the UI thread;
     * differsFromLastHtml compares stream URIs against it before a remote fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that must be loaded or expanded through the
     * playlist manager instead of being built directly; saved in the bundle and checked in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service exist; refreshList
     * and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    // True if the refresh progress has to be started once the refresh menu item exists.
    private boolean startProgressPending;
    // True if the Refresh action is offered in the menu.
    private boolean refreshPending;
    // True while the track information dialog is visible.
    boolean showingTrackInfo;
    // The type of audio player to be used when playing files or streams.
    private PlayerType playerType = PlayerType.STREAM;
    // Index of the track item that is to be set as ringtone, notification sound or alarm.
    private int pendingItemIndex = -1;
    // Code of the permission request that is pending
    private int pendingRequestCode = -1;
    /**
     * The playlist shown in the list; it may be swapped for the service's instance when both
     * describe the same playlist, so later changes to it reach the service directly.
     */
    private Playlist playlist;
    // Reusable Toast object
    private Toast toast = null;
    // Color used for the player buttons and texts
    private int primaryColor = 0xDFFFFFFF;
    // Color used for the inactive shuffle and repeat indicators
    private int accentColor = 0xDFFFFFFF;
    // Whether the activity is connected to the background audio service
    private boolean serviceBound = false;
    // Whether a connection to the audio service has been requested
    private boolean bindRequested = false;
    /**
     * Set when the audio service connects and cleared only in onDestroy; nearly every method
     * checks it for null because commands can arrive before binding finishes.
     */
    private AudioService audioService;
    /**
     * Cache service state from cacheConnection; when cacheService is null the context actions fall
     * back to sending intents to AudioCacheService instead of calling it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheHandle;
    /**
     * Switches for the four context-menu entries; each is checked both when the menu is built and
     * again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    // Whether the Share option is shown in the options menu
    private boolean shareOptionEnabled = true;
    // The Refresh item of the options menu, or null if it is not present
    private MenuItem refreshItem;
    // Recycler View and its LayoutManager (used to save and restore scroll position)
    protected RecyclerView recyclerView;
    /**
     * Views looked up lazily with findViewById; titleView and seekBar are reset to null in onStop
     * so they are looked up again after the screen returns.
     */
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;

    /**
     * Visibility the next blink tick applies; starting at false, the first tick hides the current
     * time and sets it to true, the second shows it again, and so on.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick of the timer toggles the current-time text; stopBlinking stops the timer and
     * forces the text visible so it never stays hidden after a pause ends.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the UI thread, so runnables posted to it from task callbacks
     * run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index to start automatically, -1 for none; it comes from the launching intent or the
     * saved bundle and is cleared once consumed.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service taken from its reference; the
            // following steps still check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI refresh comes before the blink check because the refresh may reset the time
            // view, and starting the blink afterwards keeps it running while paused.
            refreshPlaybackUi();
            // If audio is paused at the time player service connects, blink the current-time text
            // displayed in the player controls.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlayState() == AudioService.PlayState.Paused) {
                startBlinking();
            }
            // Example of the handover: if the service already plays a list that isSamePlaylist
            // with ours, the activity adopts the service's instance so both share one current
            // index; if the service has no list or an empty one, it receives ours instead.
            if (playlist != null && audioService != null) {
                // If the service has no playlist, give it ours; if the service playlist is the
                // same as ours, use the service's instance.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex and the resume flag are cleared wherever this class hands
                        // the service a playlist, and this handover follows that rule too.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index wins over the generic autoplay request, and both flags
                // are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed last so they reflect any playlist that was just adopted
            // from the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is selected before the merge load starts, so the merge reads into the
            // selected cache rather than a previous one.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.startMergeLoad("Audio143360_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the handle together with the bound flag so nothing keeps using a cache that
            // is no longer connected.
            cacheHandle = null;
        }
    };

    /**
     * Runs once per second while the service reports playing: it copies the position to the seek
     * bar and time text, then posts itself again; once playback stops, the chain ends until
     * refreshPlaybackUi posts it anew.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the bar gets -1, which the progress
                // bar clamps to 0, and the time shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", no album, artist "X", year "1999"
     * gives "Song (X, 1999)", followed by a space and the URI when the item has a shareable URI;
     * the result is then placed into the listening_to string, so even an empty description yields
     * the surrounding template text.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year are joined with ", " in that order and only the present
                // ones appear, so title "Song" with only year "2001" becomes "Song (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist)
                            details += ", " + artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                        details += year;
                    details += ")";
                    title = details;
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The request code and item index are stored first because the permission answer arrives later
     * in onRequestPermissionsResult, which reads them back. If the permission is already granted,
     * the sound is set at once; otherwise either a rationale dialog or the system prompt follows.
     */
    private void requestStoragePermission(final int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog passes pendingRequestCode rather than the parameter, so the
                // code stored above is the one sent with the request; declining or cancelling
                // clears both pending fields.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio143360.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // With the permission already held, the matching sound type is set immediately and the
            // pending fields are cleared since no answer will come back.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing the maximum age it may
     * have; the result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio143360_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a metadata fetch finishes; the dialog work is posted to the handler so it runs
     * on the UI thread, where it closes the progress dialog and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Close the "Getting track information" dialog and show the dialog with the stream information.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // A missing or empty metadata object yields just the item title and no stream
                    // status text. Otherwise the title gains two line breaks and the song title
                    // when one is present, and the status text lists online state, current and
                    // unique listeners, peak, maximum and bitrate, one per line with no separator
                    // after the last.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + sep + sep + metadata.getSongTitle() : item.title;
                        shoutcast = getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + sep;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for streams, and the scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the inactive colour, shuffle mode in the primary
     * colour; any other value resets to the icon in the inactive colour and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's one. When both are shuffled,
     * the service's list is shuffled only if it does not already share the order with ours, so two
     * views of one playlist keep the same order; with no local playlist the service's list is
     * always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.sharesShuffleOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Also save it in preferences, to be read when no playlist state exists
        SharedPreferences p = getPlayerPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PLAYLIST_MODE_KEY, mode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter, while the local playlist field is set
     * directly; preferences keep the value for getCurrentRepeatMode, which reads them first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        // Also save it in preferences, to be read when no playlist state exists
        SharedPreferences p = getPlayerPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(REPEAT_MODE_KEY, mode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One click listener serves both buttons and tells them apart through its which argument;
     * dismissing by back or outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String question,
                                   final DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this).setMessage(question)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * The playing look is shown only when the media player plays and the service's playlist is
     * this screen's, so playback of another playlist leaves the Play button visible here; one of
     * the two buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean mediaPlayerPlaying)
    {
        boolean playing = false;
        if (mediaPlayerPlaying && isPlayingCurrentPlaylist()) {
            playing = true;
        }
        // Show or hide the Play and Pause buttons
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null URI unequal to lastBadHtml; with lastBadHtml null any non-null URI
     * differs, and a null URI always gives false.
     */
    private boolean differsFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the pending request, then offers the system screen for changing system settings for
     * this package; the outcome arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * on screen rather than queueing another; empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means none was supplied, so the primary colour is taken from the toolbar
     * theme; if no theme is set, the previous primary colour stays. The accent colour starts equal
     * to it and is replaced by the theme's inactive variant when a theme exists, then both colours
     * are applied to the controls.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeRes));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeRes), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and telephony when a ringtone is requested; the first failing check shows a long toast and
     * returns. Only when all pass does SetRingtoneService start with the item, the audio folder
     * and the sound type.
     */
    private void setAsSound(int itemIndex, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                    intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.audioFolder);
                    intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The current index is set first so the playlist records the choice even when playback cannot
     * start. Playback starts only if the adapter has an item at that position and the service is
     * known; the play intent carries the index, and binding is requested if the activity is not
     * yet bound, with the UI refreshed once connected.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // Clearing the cached title view makes setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int type)
    {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track comparisons still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * The builder's playlist is handed to the manager through its static setter before the service
     * starts, since the intent carries only the resource ids and file name. The manager is told to
     * save after expanding, and the refresh indicator starts until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(),
                Audio143360_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio143360/playlist_3";
        builder.fillMode = Playlist.FillMode.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio143360_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio143360_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio143360_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio143360_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio143360_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshing();
    }

    /**
     * The first call creates the adapter with this activity as all its listeners; later calls only
     * swap in the current playlist. After restoring the scroll position, an explicit autoplay
     * track or the generic autoplay request plays when the service is stopped, or paused on a
     * different playlist; because && binds tighter than ||, a paused service on the same playlist
     * is left alone.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio143360));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request the method returns here and the later flag reset is
                // skipped.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PLAYER_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns null only when the preferences object is null, so the playlist,
     * service and OFF fallbacks apply only then; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getCurrentRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as for repeat: saved preference first, then the playlist, the service and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Reads the stored name with OFF as default and converts it with valueOf.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences p = getPlayerPreferences();
        return p != null ? Playlist.RepeatMode.valueOf(p.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences p = getPlayerPreferences();
        return p != null
                ? Playlist.ShuffleMode.valueOf(p.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Uses the activity's own private preferences, not the player preferences, and scrolls to the
     * first fully visible row saved by saveListState, or 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int index = p.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * A list with no fully visible row stores index 0; the playback state and current track index
     * are stored too when a playlist exists, and commit writes synchronously before the activity
     * may stop.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up if needed and resets it together with the time text to 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist
     * isSamePlaylist with this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API level 23 no separate write-settings grant exists, so the answer is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE gives false,
     * which hides and refuses the ringtone action.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        if (blinkController != null)
            blinkController.start();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the options menu does not exist yet, startProgressPending is set and onCreateOptionsMenu
     * starts the progress once the refresh item is available.
     */
    private void startRefreshing()
    {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        startProgressPending = pending;
    }

    /**
     * Collapses the refresh action if present and clears the pending flag, so a later menu
     * creation does not restart it.
     */
    private void stopRefreshing()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressPending = false;
    }

    /**
     * With a service playing this playlist, the seek bar is enabled, sized to the duration, set to
     * the position and given a listener that seeks on user drags; the progress runnable is posted
     * if playback runs. Otherwise the controls reset to a disabled bar, 0:00 times, the no_track
     * title and no blinking, and the list redraws.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when there is no title yet or
                    // it still says no_track, so a status or error message set earlier stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is playing this
                        // playlist; the time text follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the save intent is
     * sent, since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio143360_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, DEFAULT_PLAYLIST_FILENAME);
        Audio143360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Redraws both indicators from the current modes, which come from preferences first.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getCurrentShuffleMode());
        updateRepeatIndicator(getCurrentRepeatMode());
    }

    /**
     * Stops the timer and forces the time visible so a blink phase cannot leave it hidden.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The track position is stored as the item id of each entry so onContextItemSelected can
     * recover it; the ringtone entry is also hidden on devices without telephony.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Set the name of track as the context menu title
                menu.setHeaderTitle(item.title);
                // Track info appears only when the item exists; without it the header falls back
                // to the generic title.
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio143360_activity_title);
    }

    /**
     * Returns the type of this activity as recorded in analytics events.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted permission continues the pending sound
     * assignment with the storage-permission step; a refusal drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts the track at the playlist's current index,
     * 0 without a playlist. Prev and Next go to the service only while it plays this playlist;
     * otherwise they move the local selection and redraw the list. The indicators toggle shuffle
     * and cycle repeat OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Start the new playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    // Update the adapter to reflect the selected track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    // Update the adapter to reflect the selected track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the current mode first, so a stored SEQUENTIAL turns into SHUFFLE
            // and anything else into SEQUENTIAL.
            Playlist.ShuffleMode mode = getCurrentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getCurrentRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id holds the track index for entries built by onTrackContextMenu; an id of -1
     * belongs to no track and goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        int category = item.getGroupId();
        switch (category) {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch from pendingTrackItem.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // When system settings may be written, the storage-permission step follows directly;
            // otherwise the write-settings request runs first and onActivityResult resumes from
            // there.
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_RINGTONE, itemIndex);
                    else
                        requestWriteSettings(REQUEST_PERMISSION_RINGTONE, itemIndex);
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_NOTIFICATION, itemIndex);
                    else
                        requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, itemIndex);
                }
                break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_ALARM, itemIndex);
                    else
                        requestWriteSettings(REQUEST_PERMISSION_ALARM, itemIndex);
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // The share text comes from describeTrack, with the app name used when
                            // it is empty; a missing item or playlist shows a toast and no chooser
                            // starts.
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Two separate request codes from RequestIds.next() keep the load and
                        // play PendingIntents distinct. PendingIntents that differ only in their
                        // extras would otherwise be matched as the same one.
                        int requestCode = RequestIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, playlist id, manager prefix and
                        // optional title, plus a PendingIntent that reloads the playlist file, and
                        // is wrapped into the PendingIntent given to the cache download.
                        Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio143360_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra(EXTRA_TITLE, title);
                        Intent loadIntent = Audio143360_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service gets the download call directly; otherwise the
                            // same request goes through an intent with the autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    // Only downloadable, non-live items are queued; a bound service is asked
                    // directly, otherwise an intent with autoplay off is sent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_REMOVE_FROM_CACHE: {
                // Does nothing unless the cache service is bound, since it needs cancelDownload on
                // the live service.
                if (playlist != null && cacheService != null) {
                    final AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_PLAY:
            case CONTEXT_PLAY_ITEM: {
                // Start the new playlist
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the chosen item is the current track of the playlist
            // the service is playing, so entries for other tracks have no effect.
            case CONTEXT_PAUSE: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_STOP: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Resetting the current track of the playing playlist also seeks the service to 0; for
            // any other track only the cache progress resets, which needs a bound cache service.
            // The list redraws only when something changed.
            case CONTEXT_RESET: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        // The reset item is the current track: rewind it in the audio service
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUriAt(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // A bound cache service deletes the cached copy directly; otherwise a delete intent
            // with the URI is sent.
            case CONTEXT_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(ACTION_CACHE_DELETE, null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.deleteItem(trackItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // localBroadcastManager is taken right after super so later steps and onStart can register
        // receivers with it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio143360_activity_title);
        // Inflate the music_controls view stub into its layout resource
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated into the stub before any button lookup, since the
        // buttons live in that layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
        // The recycler must exist in the layout; it is configured before refreshList, which may
        // run further down and sets its adapter.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1)
            sourceId = AppInfo.getAppId(this);
        boolean showingInfo = false;
        // A non-null pendingTrackItem means a fetch was running at save time, so showingInfo
        // forces a fresh playlist load below just as an open info dialog does.
        if (savedInstanceState != null) {
            // Get all the values that need to be preserved
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Accept an intent parameter indicating the track to play automatically
            // A recreated screen keeps the autoplay still pending, not the launch's again.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The generic autoplay request starts cleared on each creation; only autoPlayTrack
        // survives recreation.
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded asynchronously and the
        // refresh action offered; otherwise the playlist is built at once from the resource arrays
        // with the current modes, and the list filled.
        if (!Audio143360_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio143360_track_types,
                    R.array.Audio143360_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // A max age of 0 is passed when a track-info dialog or fetch was active at
                // recreation, and 86,400,000 ms otherwise.
                loadPlaylist(!showingTrackInfo && !showingInfo ? AUTO_LOAD_DELAY_MILLISECS : FORCE_LOAD_DELAY_MILLISECS);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio143360/playlist_3";
                Playlist.PlaylistExpander filled = builder.withResources(this, R.array.Audio143360_track_files,
                        R.array.Audio143360_track_titles,
                        R.array.Audio143360_track_descriptions,
                        R.array.Audio143360_track_types);
                filled.fillMode = Playlist.FillMode.AUTOMATIC;
                filled.shuffleMode = getCurrentShuffleMode();
                filled.repeatMode = getCurrentRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        }
        else {
            // The manager is already busy, as after a rotation during a load; expandability is
            // recomputed only on a fresh start since the bundle carries it otherwise, and the
            // indicator resumes if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio143360_track_types,
                        R.array.Audio143360_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio143360_PlaylistManager.isExpanding(this))
                startRefreshing();
        }
        // Let the hardware volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        // Save the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The info dialog clears showingTrackInfo on OK or cancel so it is not reopened after
     * recreation. Cancelling the progress dialog cancels a running fetch, drops the pending item
     * and removes the dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Share is forced into the action bar or removed. The refresh item is kept only when a refresh
     * action is wanted, and a progress request made before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // Keep a reference to the "Refresh" item so that its progress state can be changed later
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any fetch and drops the service reference so callbacks arriving after destruction
     * find no service.
     */
    @Override
    public void onDestroy()
    {
        if (this.trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding so refreshList can restore it. Stop and
     * share are always consumed. Repeat entries are consumed only with a playlist and otherwise
     * reach the base class, as the shuffle entries always do after setting the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case R.id.goto_current_track:
            {
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text and the current item's URI;
                // without a track it describes the playlist's current item, and as a last resort
                // uses the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
        }
        if (consumed)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Each section of the info dialog is shown with its heading and divider only when its text is
     * non-empty and hidden otherwise, so stream dialogs show only title, status and description.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null)
                    t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch remote metadata unless their URI equals lastBadHtml, in which
            // case the info is shown from the item alone. Other items read their tags locally,
            // from an asset descriptor or from the URI.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Don't download and parse the same bad HTML page more than once
                    if (differsFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        final RemoteTrackInfoTask.TrackInfoListener metadataListener = new TrackInfoLoadCallback(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else {
                        handler.post(new ShowTrackInfoRunnable(this, item));
                    }
                }
                // Files and assets: read the track tags locally
                else {
                    pendingTrackItem = item;
                    final TrackDetailsListener artistAndTitleListener = new TrackInfoDialogCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(artistAndTitleListener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            // After a rotation an expandable playlist may still be loading: no folder then.
                            final String audioFolder = playlist != null ? playlist.audioFolder : null;
                            // Assets sit under the playlist's audio folder when it is set; for
                            // example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder))
                                fileName = audioFolder + "/" + fileName;
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(this));
                            }
                        }
                    }
                    else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(artistAndTitleListener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else {
                // The pending item has disappeared in the meantime
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes before each display, with repeat
     * defaulting to the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem indicator = menu.findItem(R.id.shuffle_mode);
        SubMenu sub = indicator != null ? indicator.getSubMenu() : null;
        if (sub != null) {
            Playlist.ShuffleMode mode = getCurrentShuffleMode();
            MenuItem item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null)
                item.setChecked(true);
        }
        indicator = menu.findItem(R.id.repeat_mode);
        sub = indicator != null ? indicator.getSubMenu() : null;
        if (sub != null) {
            Playlist.RepeatMode mode = getCurrentRepeatMode();
            int selectedID = R.id.repeat_mode_off;
            switch (mode) {
                case ALL_TRACKS:
                    selectedID = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    selectedID = R.id.repeat_mode_single;
                    break;
                default:
                    break;
            }
            MenuItem item = sub.findItem(selectedID);
            if (item != null)
                item.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The pending index is read here because this callback carries only the request code; both
     * pending fields are cleared afterwards whatever the answer was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * After returning from the background, an expandable playlist follows the manager's last
     * status: a finished expansion is repeated, and a saved playlist is reloaded with the one-day
     * maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio143360_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(AUTO_LOAD_DELAY_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while the dialog is visible; the other info fields
     * are saved every time so a fetch finishing just before rotation is not lost.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // Save the scroll position of the track info dialog while it is visible
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewCandidate = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewCandidate != null) {
                trackInfoScrollY = scrollViewCandidate.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshPending);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binding is requested once until onStop undoes it, and each receiver is registered only if
     * not already, so repeated starts do not add duplicates; the UI is then drawn from whatever
     * the service reports.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Unbinding
     * and unregistering mirror onStart, and the cached views are dropped so the next start looks
     * them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio143360_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshing();
        // The time blink ends with the screen; onServiceConnected starts it again while paused.
        stopBlinking();
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background and only the text
     * colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int titleColor) {
        if (swatchRGB != -1) {
            toolbarColor = swatchRGB;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and the current
     * playback, off the UI thread; onPostExecute redraws the list only when a record changed and
     * the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (playlist == null || cacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
                return changed;
            }

            // Reads the connection policy once per run so every item is judged by the same cache
            // and auto-download rules.
            boolean allowCache = ConnectionPolicy.canUseCache();
            boolean allowQueue = ConnectionPolicy.canAutoDownload();

            if (audioService != null) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem playingItem = playlistIsPlaying ?
                        audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String fromUri = item.uri;
                        boolean isAudioItemSame = item.isSameTrack(playingItem);
                        // A flagged record whose file is missing, or whose cache use is
                        // disallowed, loses its flag; an unflagged DOWNLOADED record gains the
                        // flag when its file exists, or drops back to NONE when it does not.
                        if (cacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = cacheService.getItem(fromUri);
                            if (cacheItem.flagged) {
                                boolean alreadyCached = allowCache && cacheService != null &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                        new File(cacheService.getItemFilePath(cacheItem.filePath)).exists();
                                if (!alreadyCached) {
                                    cacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else {
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (cacheStatus == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean stillCached = allowCache && cacheService != null &&
                                            cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                            new File(cacheService.getItemFilePath(cacheItem.filePath)).exists();
                                    if (stillCached)
                                        cacheService.setItemFlag(fromUri, true);
                                    else
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // Queued items start downloading only when automatic downloads are
                            // allowed and the item is downloadable and not live; a PLAYING or
                            // STREAMING record for a track other than the one now playing becomes
                            // STOPPED.
                            if (allowQueue && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    cacheService.requestDownload(item.uri); // Start downloading
                            }
                            else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                if (!playlistIsPlaying || !isAudioItemSame) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The track the service is playing gets STREAMING or PLAYING, or PAUSED
                        // when paused, so the list can mark it.
                        if (playlistIsPlaying && isAudioItemSame) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                else
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                int count = playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String fromUri = item.uri;
                        if (cacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = cacheService.getItem(fromUri);
                            if (cacheItem.flagged) {
                                boolean alreadyCached = allowCache && cacheService != null &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                        new File(cacheService.getItemFilePath(cacheItem.filePath)).exists();
                                if (!alreadyCached) {
                                    cacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else {
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (cacheStatus == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean stillCached = allowCache && cacheService != null &&
                                            cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                            new File(cacheService.getItemFilePath(cacheItem.filePath)).exists();
                                    if (stillCached)
                                        cacheService.setItemFlag(fromUri, true);
                                    else
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService while the screen is started; onStart
     * registers it and onStop removes it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies playlists produced by the manager: a loaded or expanded playlist replaces the local
     * one with the current modes applied, is synced to the service and refilled into the list. A
     * failed load triggers an expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // Give the loaded playlist to the service if it has none or the same one
                boolean giveToService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the playlist is swapped, so in the preference fallback case the
                // modes come from the list being replaced rather than the loaded file.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist loadedPlaylist = Audio143360_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Adjust its repeat and shuffle settings according to ours
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before refreshList so autoplay decisions there see the service
                    // already holding the new list; the playlist is then saved with the applied
                    // modes.
                    syncPlaylistToService(playlist);
                    refreshList();

                    updateModeIndicators();

                    savePlaylist();

                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // If audio is paused when the load completes, blink the current-time text
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlayState() == AudioService.PlayState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean giveToService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist loadedPlaylist = Audio143360_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Adjust its repeat and shuffle settings according to ours
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);
                    refreshList();

                    updateModeIndicators();

                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The indicator stops even when no playlist was delivered, so a failed expansion
                // does not leave it spinning.
                stopRefreshing();
            }
            else if (PLAYLIST_SAVED.equals(action)) {
            }
            else if (PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * If the service plays a list that isSamePlaylist with the loaded one but is not identical
         * to the local one, the loaded list selects the service's track. Example: service index 3
         * showing a different item than it plays, so the played item is looked up in the loaded
         * list by item, then by URI, and selected if found. The play state is copied, and the
         * service then receives the loaded list.
         */
        private void syncPlaylistToService(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    // Both callers assign the loaded list to the playlist field first, so this
                    // compares the service's list with the loaded one.
                    if (!servicePlaylist.isIdenticalTo(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                            return;
                        // Select the track that the service is playing
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = loadedPlaylist.indexOfItem(currentItem);
                                if (index == -1)
                                    index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                            else
                                index = -1;
                        }
                        if (loadedPlaylist.isValidIndex(index))
                            loadedPlaylist.setCurrentIndex(index);
                    }
                    loadedPlaylist.playbackState = audioService.getPlayState();
                }
                audioService.setPlaylist(loadedPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the service's broadcasts to the controls; every broadcast is ignored unless the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // The broadcast refers to the state of another playlist, so it is irrelevant
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Preparing shows the playing look at 0:00, Stopped resets the bar and clears the
                // title, Playing redraws the whole player, and Paused shows Play and blinks the
                // time; the list then redraws to mark the track.
                switch (AudioService.PlayState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the current time to show that playback is paused
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty text shows no_track; while stopped, a title other than no_track is
                // blanked rather than showing the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            }
            else if (BROADCAST_ERROR.equals(action)) {
                // Errors are shown in the title line, replacing the track text until the next
                // state change.
                String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }
}
