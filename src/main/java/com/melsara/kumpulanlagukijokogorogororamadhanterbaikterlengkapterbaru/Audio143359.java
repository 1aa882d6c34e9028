/*
 * An activity screen that shows a list of audio tracks with play, pause, previous and next
 * buttons, a seek bar, shuffle and repeat toggles, and a long-press menu for each track (track
 * info, set as ringtone, notification or alarm sound, share, cache actions). It binds to
 * AudioService in onStart and unbinds in onStop. It sends playback commands as startService
 * intents and follows playback through local broadcasts handled by AudioServiceReceiver. The
 * playlist is either built directly from resource arrays, or loaded, expanded and saved by the
 * Audio143359_PlaylistManager service, which hands the result back through its static
 * loaded-playlist slot and a broadcast to PlaylistManagerReceiver. Shuffle and repeat modes are
 * kept in shared preferences and copied into both the activity's playlist and the service's
 * playlist. Permission requests for writing settings and external storage park the request code
 * and track position in fields until the result comes back.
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
 * Listens to clicks on the transport buttons and to the track list adapter's click and
 * context-menu callbacks. refreshPlaylistView passes the activity itself as those listeners when
 * it builds the TrackListAdapter, so the callbacks land in onClick, onTrackClick and
 * onTrackContextMenu.
 */
public class Audio143359
        extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Request codes for the storage permission, one per sound type. The code alone tells
     * setAsSoundWithPermission and onRequestPermissionsResult which sound to set: 1 means
     * ringtone, 2 means notification and 3 means alarm. The three values must stay distinct from
     * each other and from REQUEST_PERMISSION_WRITE_SETTINGS, because all of them pass through
     * pendingRequestCode.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system screen that grants permission to change settings.
     * onActivityResult matches on it and then calls setAsSoundWithPermission again with the parked
     * request code and track.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. The
     * platform keeps them apart from permission request codes, so sharing the value 2 with a
     * request code causes no clash.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * Period at which progressUpdater refreshes the seek bar while a track plays: 1000 ms.
     */
    private static final long UPDATE_TRACK_POSITION_INTERVAL = MILLISECONDS_PER_SECOND;
    private static final String KEY_SUFFIX_EVENT = "_event";
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. The product is computed in int
     * before it is widened to long, which works because it stays below 2,147,483,647.
     */
    private static final long REFRESH_INTERVAL_1_DAY = MILLISECONDS_PER_SECOND * 60 * 60 * 24;
    /**
     * File name the playlist manager loads from and saves to. PLAYLIST_FILE is the name given to
     * the Playlist.Expander instead.
     */
    private static final String PLAYLIST_FILENAME = "Audio143359_playlist.json";
    private static final String PLAYLIST_FILE = "Audio143359/playlist_2";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. The list scroll
     * position goes elsewhere, into getPreferences, which is private to this activity.
     */
    private static final String APP_PREFERENCES = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioActivity";
    /**
     * Keys under which enum constant names are stored. getSavedShuffleMode and getSavedRepeatMode
     * turn them back into enums with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. They carry the status
     * text, refresh-progress state, track-info dialog contents and the item whose info was still
     * being fetched across a configuration change.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String EXTRA_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String FROM_NOTIFICATION_FLAG = "fromNotification";
    /**
     * Intent extra holding a track index to play automatically. onCreate reads it, with -1 meaning
     * none. onServiceConnected or refreshPlaylistView plays it once, as soon as both the service
     * and the playlist exist.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Context menu group ids. Each menu entry carries its action in the group id and the track
     * position in the item id, and onContextItemSelected dispatches on the group.
     */
    private static final int GROUP_ID_SET_RINGTONE = 1;
    private static final int GROUP_ID_SET_NOTIFICATION = 2;
    private static final int GROUP_ID_SET_ALARM = 3;
    private static final int GROUP_ID_SHARE_ITEM = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_CACHE_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_REMOVE_CACHE_LINK = 13;
    private static final int GROUP_ID_PLAY_TRACK = 14;
    private static final int GROUP_ID_RESUME_TRACK = 15;
    private static final int GROUP_ID_PAUSE_TRACK = 16;
    private static final int GROUP_ID_STOP_TRACK = 17;
    private static final int GROUP_ID_RESET_TRACK = 18;
    private static final int GROUP_ID_REMOVE_FROM_CACHE = 19;
    /**
     * One static checker shared by every instance of this activity. isParentReachable asks it
     * whether "material" is allowed.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sFirstLaunch = true;
    /**
     * Theme id, with -1 meaning not yet resolved. onCreate fills it from AppInfo.getAppId. The
     * share actions use it to get the app name for the fallback share text.
     */
    int themeId = -1;
    /**
     * Contents of the track info dialog. showTrackInfoDialog fills them, or onCreate restores them
     * from saved state, and onPrepareDialog copies them into the dialog's views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO) and
     * cleared when the fetch finishes, fails or is cancelled. It is also saved in the instance
     * state, so a recreated activity restarts the fetch when the progress dialog is prepared
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * The background fetch that is running, kept so that cancelling the progress dialog or
     * destroying the activity can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isDifferentFromLast against a live stream's uri before a remote info fetch
     * starts. It is carried across recreation under EXTRA_LAST_BAD7_HTML.
     */
    volatile String lastErrorHtml;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
     * both clear it. It is saved across rotation so that onPrepareDialog refills the dialog, and
     * onCreate uses it to load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Parked permission request. -1 in either field means nothing is pending. Both are set before
     * any dialog or system request, and reset after a result, a refusal or a cancel, so that a
     * late callback cannot act on a stale track.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Used to register the local broadcast receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Service reference taken from the binder in onServiceConnected. It is null before connection
     * and after onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private View trackInfoView;
    private AudioCacheApi pendingCacheCheck;
    private CacheSyncTask cacheSyncTask;
    /**
     * Player type read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    /**
     * True when the track resource arrays exist. In that case the playlist goes through the
     * manager service (load, then expand if needed, then save) instead of being built directly in
     * onCreate. onStop and onRestart act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once the service and the playlist are both ready. onCreate
     * sets it to false, and each consumer clears it after use.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * Track index still to be played automatically. After one use, onServiceConnected or
     * refreshPlaylistView resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Mirror of the text shown as the track title. It is compared with the no_track string to
     * decide when a real title may overwrite it, and it is saved across rotation.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A single Toast, created lazily and reused, so a quick run of messages replaces the text on
     * screen instead of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * ARGB white at alpha 0xDF (223 of 255, about 87% opaque). applyThemeColors replaces it with
     * the theme accent or the toolbar's secondary color. controlColor starts equal to it and is
     * recomputed there too.
     */
    private int accentColor = 0xDFFFFFFF;
    private int controlColor = accentColor;
    private int toolbarColor;
    /**
     * serviceBound is true between onServiceConnected and onStop. serviceBinding is set when a
     * bind starts, so that onStart does not issue a second bind while one is still outstanding.
     * onStop resets both together.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries and the share action. onTrackContextMenu,
     * onContextItemSelected and onCreateOptionsMenu read them, and nothing in this class changes
     * them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Whether the refresh menu item is kept. It is set when the playlist comes from expandable
     * resources.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * A refresh spinner was asked for before the options menu existed. onCreateOptionsMenu replays
     * it, and it survives rotation through the saved state.
     */
    private boolean progressPending;
    private boolean blinkOn = false;
    /**
     * Created while the activity is being constructed, so it posts to the main thread. Fetch
     * callbacks use it to remove and show dialogs from whatever thread they run on.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Receives the AudioService binding. The order inside matters: the service reference must be
     * set before updatePlaybackUi, and the playlist hand-over must happen before any auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes the binder is a ServiceBinder. Any other binder throws ClassCastException
            // here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A track paused on this same playlist makes the current time blink again after
            // reconnecting, matching the Paused handling in AudioServiceReceiver.
            if ((audioService != null)
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlayState() == AudioService.PlayState.Paused) {
                blinker.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no tracks, it takes the activity's playlist. As at every
                // hand-over in this class, startIndex is reset to 0 and setAutoPlay(false) is
                // called.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Set the service's playlist:
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already holds an equivalent playlist, the activity adopts the
                    // service's instance, so the current index and playback state shown match what
                    // is playing, and the adapter is pointed at it. If the two playlists differ,
                    // each side keeps its own.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the retained playlist from the service:
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit index takes precedence over autoPlayFirst, and whichever fires
                // clears both. For example, autoPlayTrack 4 plays track 4, then both flags are
                // reset.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn once the service is known, because the shuffle and repeat
            // getters fall back to the playlist or the service when no preferences exist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service binding. It selects "audio_cache.dat" as the cache and starts a
     * merge load of "Audio143359_cache.dat". Disconnecting clears any pending cache check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.startMergeLoad("Audio143359_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheCheck = null;
        }
    };
    /**
     * Toggles the current-time label between visible and invisible on every tick, as a visual cue
     * that playback is paused. stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time from the service. It reposts itself every
     * UPDATE_TRACK_POSITION_INTERVAL only while the service is playing, so it stops on its own
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int curPosition = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00". Any other value is
                // formatted by TimeFormatter.
                if (curPosition != -1) {
                    seekBar.setProgress(curPosition);
                    setCurrentTimeText(TimeFormatter.format(curPosition));
                } else {
                    seekBar.setProgress(curPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The repost goes through the seek bar. Because onStop sets seekBar to null,
                    // the next run finds it null and does not repost, which ends the loop while
                    // the activity is stopped.
                    seekBar.postDelayed(progressUpdater, UPDATE_TRACK_POSITION_INTERVAL);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". With only an album it gives "Song (Album)", and with no extra fields
     * just "Song". An item with no title falls back to its uri. The text is always passed through
     * the listening_to format string, so the result is never empty, even when the description is.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            description += album;
                            if (haveYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // For items that want their uri shown, the uri is appended after a single space.
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Parks the request code and track before checking the storage permission, so the asynchronous
     * permission result knows which sound to set. If the permission is granted, the sound is set
     * immediately and the parked values are cleared. If not, it shows a rationale dialog when the
     * platform asks for one, otherwise it requests the permission directly.
     */
    private void setAsSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = position;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request uses pendingRequestCode as it stands when
                                        // the button is clicked, rather than the parameter, so the
                                        // code still in force reaches onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio143359.this,
                                                new String[]{permission}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The result comes back to onRequestPermissionsResult with this same code, which
                // then calls setAsSound for pendingPermissionTrack.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // With the permission already granted, the code maps straight to a sound type. For
            // example, code 2 calls setAsSound(position, TYPE_NOTIFICATION).
            switch (requestCode) {
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing
     * maxAgeMilliseconds as the maximum age. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.action.LOAD", null,
                this, Audio143359_PlaylistManager.class);
        loadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Called from fetch callbacks that may run off the main thread, so all dialog work is posted
     * to the handler. The task and pending item are cleared first, so a later rotation does not
     * start the fetch again.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description = "";
                    // The metadata is compared with the shared StreamMetadata.empty() instance by
                    // reference. Only real metadata adds the stream title, under a blank line, and
                    // the listener and bitrate lines. Otherwise the title is just the item's title
                    // and the stream section stays empty.
                    if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep
                                    + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        description = getString(streamMetadata.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners,
                                streamMetadata.currentListeners,
                                streamMetadata.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                streamMetadata.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners,
                                streamMetadata.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate,
                                streamMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The scroll position restarts at 0 for the new content.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. The service's
     * copy is shuffled only when it does not hold the same tracks as the activity's, so a list
     * shared by both is not shuffled a second time. The mode is then persisted, and a toast is
     * shown if a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.sharesShuffleOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the saved mode is in place before getShuffleMode
                // reads it again.
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL, or any other mode, sets the shuffle icon tinted with controlColor. SHUFFLE only
     * changes the tint to accentColor and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in controlColor. ONE_TRACK shows the repeat-one icon in
     * accentColor. ALL_TRACKS shows the repeat icon and ends up tinted accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, redraws the indicator
     * and persists the mode name. A null or empty message, as passed from the options menu, shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same click listener is passed alongside both the OK and Cancel labels, so each listener
     * handed in must tell the buttons apart by the which value. The cancel listener covers
     * dismissal without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playback is active and the service is playing this
     * activity's playlist. Otherwise the play button shows. The buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the given stream URL differs from the last one whose lookup failed.
     */
    private boolean isDifferentFromLast(String streamUrl) {
        // A null URL always yields false. A non-null URL yields true whenever lastErrorHtml is
        // null.
        return (streamUrl != null) && !streamUrl.equals(lastErrorHtml);
    }

    /**
     * Parks the request and track, then asks the user to allow settings changes. The positive
     * button opens the system write-settings screen for this package, and onActivityResult resumes
     * the flow. Negative or cancel clears the parked values.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingPermissionTrack = position;
        pendingRequestCode = requestCode;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru"));
                                startActivityForResult(writeSettingsIntent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A secondaryColor of -1 means "use the theme": the accent comes from the toolbar theme when
     * that attribute resolves to a nonzero id. controlColor starts equal to the accent and is then
     * derived from the toolbar theme. The accent tints the play, pause, previous and next buttons
     * and the title and time texts, while controlColor tints the two indicators.
     */
    private void applyThemeColors(int secondaryColor) {
        if (secondaryColor == -1) {
            // Set theme defaults.
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = secondaryColor;
        }
        controlColor = accentColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            controlColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones only, that the device has a
     * phone. It then starts SetRingtoneService with the item, the playlist folder and the sound
     * type. Each failed check shows its own long toast.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio143359.this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without a phone.
                        // Only the ringtone type requires isPhoneAvailable.
                        if (isPhoneAvailable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(Audio143359.this, SetRingtoneService.class);
                            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio143359.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio143359.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio143359.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio143359.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Moves the playlist's current index and takes the item from the adapter. Nothing happens
     * unless that item exists and the service is bound. The playlist is handed over, then a play
     * intent with the track index is started. If the activity is not bound, it binds now. If it is
     * bound, it refreshes the UI directly. trackList must already be set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view makes setTrackTitle look it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the analytics event key from the activity type: "Audio" becomes "audio_event".
     */
    private String getEventKey() {
        return getActivityTypeForAnalytics().toLowerCase() + KEY_SUFFIX_EVENT;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than alarm, notification or
     * ringtone throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored across rotation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        // The item id of every entry is the track position and the group id is the action. Track
        // info is offered only for a non-null item. The ringtone entry also requires a phone,
        // matching the check in setAsSound.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(GROUP_ID_SET_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_ID_SET_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ID_SET_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE_ITEM, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds an empty playlist carrying the current modes and the owner class, and stores it in
     * the manager's static slot before starting the EXPAND action. The resource array ids describe
     * the tracks, and SAVE_AFTER_EXPANDING asks for the result to be written to PLAYLIST_FILENAME.
     * The finished list comes back as PLAYLIST_EXPANDED, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio143359_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_FILE;
        expander.fillMode = Playlist.FillMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio143359_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio143359_track_files);
        expandIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio143359_track_titles);
        expandIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio143359_track_descriptions);
        expandIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio143359_track_types);
        expandIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the new playlist, then
     * restores the saved scroll position. Auto-play fires only when the service is stopped, or
     * paused on a different playlist, so it never interrupts this playlist's own playback. Without
     * both a playlist and a service the flags are left for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio143359));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isPlayingMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingMatch)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns OFF when the key is missing, so the
     * playlist and service defaults are consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved mode (SEQUENTIAL when absent), then the playlist,
     * then the service default, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a constant of the
            // enum, for example after a constant is renamed.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio143359_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primary color of -1 leaves the controls background alone. The secondary color is passed on
     * unchanged, so -1 also means "use theme defaults" in applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    private void restoreListPosition() {
        // Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls
        // the list there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. RecyclerView.NO_POSITION, for an empty or not
            // yet laid out list, is stored as 0. The playlist's playback state name and current
            // index are written alongside it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist matches
     * it. Most playback UI updates and broadcasts are gated on it, so another activity's playback
     * does not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime settings permission, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as "no phone". A missing TelephonyManager is treated as
     * available.
     */
    private boolean isPhoneAvailable() {
        boolean available = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            available = true;
        }
        return available;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh menu item does not exist yet, the request is kept in progressPending.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private void showRefreshProgress() {
        boolean deferred = true;
        if (refreshMenuItem != null) {
            deferred = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressPending = deferred;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar again on every call, since onStop drops it. When this playlist is
     * playing, it sets the seek bar's max to the track duration and its progress to the position,
     * starts progressUpdater if playing, and wires user seeks to the service. Otherwise it
     * disables the seek bar and resets the times and title to their idle values.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown text only when nothing is shown yet
                    // or it reads no_track, so an error or now-playing message set by a broadcast
                    // is kept.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int curPosition = audioService.getPosition();
                    String posString = "0:00";
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        posString = TimeFormatter.format(curPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(posString);
                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(TimeFormatter.format(length));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_TRACK_POSITION_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are sent to the service. The programmatic setProgress
                        // calls from progressUpdater and the broadcasts would otherwise seek back
                        // onto themselves.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows stop showing a playing state once the service is no
                // longer on this playlist.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // Stores the current playlist in the manager's static slot, then starts the SAVE action
        // for PLAYLIST_FILENAME. The PLAYLIST_SAVED reply needs no action here.
        Intent saveIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.action.SAVE", null,
                this, Audio143359_PlaylistManager.class);
        saveIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio143359_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After stopping the timer the label is made visible, so a blink cycle cannot leave it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null)
                && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio143359_activity_title);

        // Inflates the music controls into the stub. An inflated id of -1, View.NO_ID, keeps the
        // inflated layout's own id, which the later findViewById calls for the buttons rely on.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsView = musicControlsStub.inflate();
            if (controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view must exist in the layout, since it is used without a null check. A
        // fixed size and a linear layout manager are set before any adapter arrives.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getAppId(this);
        }

        boolean hasTrackInfo = false;
        // Restores the track-info dialog state and the refresh flags. A saved pending item also
        // counts as track info in use, which forces a zero max age on the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            hasTrackInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString(EXTRA_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(EXTRA_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(EXTRA_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Picks up the track index to auto-play, with -1 meaning none.
        if (intent != null) {
            // A recreated screen keeps the autoplay still pending, not the launch's again.
            autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt(EXTRA_AUTO_PLAY_TRACK, -1)
                    : intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_FLAG, false);
        }
        autoPlayFirst = false;

        // If the manager is idle, expandable resources go through a load, and a result broadcast
        // follows. Otherwise the playlist is built from the resource arrays right away and shown.
        // If the manager is busy, a result broadcast is already on its way, so only the flags are
        // set, and only on a fresh start, since saved state already restored them.
        if (!Audio143359_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio143359_track_types,
                    R.array.Audio143359_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = REFRESH_INTERVAL_1_DAY;
                // While a track info dialog is being shown or restored, a max age of 0 is passed
                // instead of one day.
                if (showingTrackInfo || hasTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_FILE;
                Playlist.PlaylistExpander resourceExpander = expander
                        .withResources(this,
                                R.array.Audio143359_track_files,
                                R.array.Audio143359_track_titles,
                                R.array.Audio143359_track_descriptions,
                                R.array.Audio143359_track_types);
                resourceExpander.fillMode = Playlist.FillMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Audio143359_track_types,
                        R.array.Audio143359_track_files);
                playlistExpandable = refreshNeeded;
            }
            // A running expansion shows the refresh spinner, deferred through progressPending
            // until the menu exists.
            if (Audio143359_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects theme colors until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Managed dialogs are created once per id and then reused, so the content is filled in
     * onPrepareDialog. Closing the track info dialog with OK or cancel clears showingTrackInfo.
     * Cancelling the progress dialog cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancel does nothing here, so a progress dialog
                        // left without a task stays until something else removes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called each time a managed dialog is shown, including after recreation. For track info, each
     * section (artist, album, year, stream, description) is shown with its heading and divider
     * only when its text is non-empty. For the progress dialog, preparing it is what starts the
     * fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        // Empty or missing titles show the track_has_no_title text.
                        String title = getString(R.string.track_has_no_title);
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        }
                        textView.setText(title);
                    }
                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description has been
                            // laid out. Scrolling earlier would be limited by the old content
                            // height.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A live stream fetches remote metadata, unless its uri equals lastErrorHtml, in
                // which case the dialog opens with empty metadata. A non-stream item reads the
                // tags of a bundled asset through a file descriptor, or reads a remote file by
                // uri. Each path reports through its own callback, which shows the info dialog.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        if (isDifferentFromLast(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, trackItem);
                            // The task is kept in trackInfoTask before execute, so cancel and
                            // onDestroy can reach it.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfoDialog(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackDetailsCallback callback = new TrackDetailsCallback(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetFileName = trackItem.uri;
                                // After a rotation an expandable playlist may still be loading: no folder then.
                                String folder = (playlist != null) ? playlist.audioFolder : null;
                                // Assets sit under the playlist folder when it is set. For
                                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3". An
                                // empty folder uses the uri as is.
                                if ((folder != null) && !"".equals(folder)) {
                                    assetFileName = folder + "/" + assetFileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the fetch state and
                                // shows the info dialog without tags, without a toast.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, trackItem));
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for instance after a cancel before recreation, the
                    // progress dialog is removed, with a toast, instead of spinning forever.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon. The refresh item is kept
        // only when the playlist can be refreshed, and it also becomes the target for a deferred
        // spinner.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onClick(View view) {
        Intent serviceIntent;
        if (view != null) {
            switch (view.getId()) {
                // Play hands the playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist, with player type 0.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        serviceIntent = new Intent(audioService
                                .getPlayAction(), null, this, audioService
                                .getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        serviceIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX",
                                trackIndex);
                        serviceIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService
                                .getPauseAction(), null, this, audioService
                                .getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService
                                .getStopAction(), null, this, audioService
                                .getClass());
                        startService(serviceIntent);
                    }
                    break;
                // While this playlist is playing, previous and next go to the service. Otherwise
                // they move the playlist's own cursor and redraw the list, so the highlighted
                // track changes without starting playback.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        serviceIntent = new Intent(audioService
                                .getPrevAction(), null, this, audioService
                                .getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        serviceIntent = new Intent(audioService
                                .getNextAction(), null, this, audioService
                                .getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onTrackContextMenu. Commands that only build
        // an intent leave it in intent, which is started after the switch. Unknown groups go to
        // the superclass and are not consumed here.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            Intent cacheIntent;
            switch (groupId) {
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Setting a sound needs two grants in sequence: first the settings permission,
                // through requestWriteSettings and onActivityResult, then storage, through
                // setAsSoundWithPermission. The same pattern repeats for alarm and notification.
                case GROUP_ID_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                // Shares the item's description as plain text through ACTION_SEND. A missing item
                // or playlist shows an error toast instead.
                case GROUP_ID_SHARE_ITEM:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String description = describeItem(trackItem);
                                if (description.length() == 0) {
                                    description = getString(
                                            R.string.listening_to, AppInfo.getAppName(this,
                                                    themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(Audio143359.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio143359.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case GROUP_ID_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    break;
                case GROUP_ID_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                // Cache-and-play, for playable non-stream items only. It builds a PendingIntent
                // that plays this track on AudioService with the playlist id, the manager prefix
                // and the title, plus a nested PendingIntent that reloads the playlist file. The
                // bound cache service downloads the track and fires the play intent. Without the
                // service, a DOWNLOAD intent with AUTOPLAY carries the same play intent.
                case GROUP_ID_CACHE_PLAY:
                    if ((playlist != null)) {
                        AudioItem trackItem = playlist.getItem(position);
                        if ((trackItem != null)
                                && trackItem.isDownloadable()
                                && !trackItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestIds.next().
                            // The platform matches PendingIntents by request code together with
                            // intent equality, so distinct codes keep this one from being matched
                            // to an earlier one.
                            int requestId = RequestIds.next();
                            String itemTitle = trackItem.title;
                            Intent playRequest = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.PLAY", null, this, AudioService.class);
                            playRequest.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", position);
                            playRequest.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playRequest.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playRequest.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio143359_PlaylistManager.getKeyPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playRequest.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TITLE", itemTitle);
                            }
                            playRequest.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent
                                            .getService(this, RequestIds.next(),
                                                    Audio143359_PlaylistManager
                                                            .createLoadIntent(this,
                                                                    PLAYLIST_FILENAME),
                                                    0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestId, playRequest, 0);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, playIntent);
                                } else {
                                    cacheIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI",
                                            trackItem.uri);
                                    cacheIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay, through the bound cache service or, if it is
                // not bound, a DOWNLOAD intent.
                case GROUP_ID_DOWNLOAD:
                    if ((playlist != null)) {
                        AudioItem trackItem = playlist.getItem(position);
                        if ((trackItem != null)
                                && trackItem.isDownloadable()
                                && !trackItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(trackItem.uri);
                            } else {
                                cacheIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI",
                                        trackItem.uri);
                                cacheIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case GROUP_ID_REMOVE_CACHE_LINK:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Play and resume both restart the chosen track through playTrack.
                case GROUP_ID_PLAY_TRACK:
                case GROUP_ID_RESUME_TRACK:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track, so a long-press on another row is ignored.
                case GROUP_ID_PAUSE_TRACK:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                    }
                    break;
                case GROUP_ID_STOP_TRACK:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    }
                    break;
                // If the chosen row is the current track, the service seeks to 0. In both cases
                // the cache service resets the stored progress for that uri, and the list is
                // redrawn when anything changed.
                case GROUP_ID_RESET_TRACK:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean stopTrack = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUriAt(position), 0);
                                }
                                stopTrack = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUriAt(position), 0);
                                    stopTrack = true;
                                }
                            }
                            if (stopTrack) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly when bound, otherwise through a DELETE intent
                // to the cache service.
                case GROUP_ID_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                cacheIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI",
                                        trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (intent != null) {
                startService(intent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            // The scroll position is saved before expanding, so the rebuilt list reopens at the
            // same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                success = true;
                break;
            // Prefers the service's current title, skipping the no_track text, with the uri
            // appended when the item shows it. Without a track it describes the playlist's current
            // item. If that is still empty, it falls back to "listening to" plus the app name.
            case R.id.share:
                String description = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String label = audioService.getNowPlayingText();
                    if ((label != null) && (label.length() > 0) && !label.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, label);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += trackItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                success = true;
                break;
            // Repeat choices need a playlist. Without one, success stays false and the item is
            // passed to super.onOptionsItemSelected.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            // For the shuffle choices success is left false, so after the mode changes the item is
            // also passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService
                            .getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                success = true;
                break;
        }
        if (!success) {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry that matches the current mode each time the menu opens, so the
        // menu reflects changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId;
                switch (mode) {
                    default:
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    switch (requestCode) {
                        case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                            setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                            setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                            setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Whether the permission was granted is decided by canWriteSettings rather than
            // resultCode. If granted, the parked request re-enters setAsSoundWithPermission, which
            // then handles the storage permission.
            case REQUEST_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1)
                            && (pendingPermissionTrack != -1)) {
                        setAsSoundWithPermission(pendingRequestCode, pendingPermissionTrack);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback cannot post dialogs into a destroyed
        // activity. Unbinding was already done in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is persisted every time the activity leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // Returning from the stopped state re-syncs an expandable playlist: an EXPANDED status is
        // expanded again, and a SAVED status is reloaded with the one-day max age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus playlistStatus = Audio143359_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(REFRESH_INTERVAL_1_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change. onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putInt(EXTRA_AUTO_PLAY_TRACK, autoPlayTrack);
        outState.putString(EXTRA_LAST_BAD7_HTML, lastErrorHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read live from its scroll view, so the description reopens
        // at the same place after rotation.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_PROGRESS_PENDING, progressPending);
        outState.putBoolean(EXTRA_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds unless a bind is done or already in progress. The START intent with
        // BIND_AUTO_CREATE creates the service if needed. Until onServiceConnected runs, the
        // updatePlaybackUi call below shows the idle, disabled state.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager only when absent, and onStop
        // unregisters them and sets them back to null, so each start registers exactly one of
        // each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio143359_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart. Clearing seekBar
        // also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The time blink ends with the screen; onServiceConnected starts it again while paused.
        stopBlinking();
    }

    /**
     * Runs in the background to reconcile the cache service's records with the files on disk and
     * with playback, for every item in the playlist. The activity field must be set before
     * execute. The task returns whether any record changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio143359 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist == null) {
                return changed;
            }
            AudioCacheService cacheService = activity.cacheService;
            if (cacheService == null) {
                return changed;
            }
            boolean allowCacheSdCard = ConnectionPolicy.canUseCache();
            boolean allowCacheFile = ConnectionPolicy.canAutoDownload();
            boolean isPlayingMatch = false;
            if (activity.audioService != null) {
                isPlayingMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // The placeholder keeps isSameAs comparing against a non-null item when the
                // service is on another playlist, so no row counts as current.
                AudioItem mediaItem = AudioItem.empty();
                if (isPlayingMatch) {
                    mediaItem = activity.audioService.getCurrentItem();
                }
                int count = activity.playlist.size();
                // Cancellation is checked for every item, so cancel(true) from onStop ends the
                // loop early.
                for (int i = 0; (i < count) && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(mediaItem);
                        if (cacheService.isTracked(uri)) {
                            CacheItem itemStatus = cacheService.getItem(uri);
                            // A flagged item keeps its flag only when caching is allowed and its
                            // file still exists. A DOWNLOADED item without a flag gets the flag
                            // when the file exists, and otherwise is reset to NONE.
                            if (itemStatus.flagged) {
                                // Item is flagged as cached.
                                boolean removeFlag = true;
                                if (allowCacheSdCard) {
                                    if ((cacheService != null)
                                            && (itemStatus.filePath != null)
                                            && (itemStatus.filePath.length() > 0)
                                            && new File(cacheService.getItemFilePath(itemStatus.filePath)).exists()) {
                                        removeFlag = false;
                                    }
                                }
                                if (removeFlag) {
                                    cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (itemStatus.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean setFlag = false;
                                    if (allowCacheSdCard) {
                                        if ((cacheService != null)
                                                && (itemStatus.filePath != null)
                                                && (itemStatus.filePath.length() > 0)
                                                && new File(cacheService.getItemFilePath(itemStatus.filePath)).exists()) {
                                            setFlag = true;
                                        }
                                    }
                                    if (setFlag) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheStatus status = itemStatus.status;
                            // QUEUED items start downloading when downloads are allowed. A PLAYING
                            // or STREAMING record is reset to STOPPED when that item is no longer
                            // the one being played.
                            if (allowCacheFile && (status == CacheItem.CacheStatus.QUEUED)) {
                                // Start queued download.
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    cacheService.requestDownload(item.uri);
                                }
                            } else {
                                if ((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING)) {
                                    // Reset status after something else started playing.
                                    if (!isPlayingMatch || !isCurrent) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // The item the service is playing gets STREAMING or PLAYING, or PAUSED
                        // when the service is paused, so the list row reflects the player.
                        if (isPlayingMatch && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service there is no playback to mirror, so only the flag and file
                // checks run.
                int count = activity.playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (cacheService.isTracked(uri)) {
                            CacheItem itemStatus = cacheService.getItem(uri);
                            if (itemStatus.flagged) {
                                // Item is flagged as cached.
                                boolean removeFlag = true;
                                if (allowCacheSdCard) {
                                    if ((cacheService != null)
                                            && (itemStatus.filePath != null)
                                            && (itemStatus.filePath.length() > 0)
                                            && new File(cacheService.getItemFilePath(itemStatus.filePath)).exists()) {
                                        removeFlag = false;
                                    }
                                }
                                if (removeFlag) {
                                    cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (itemStatus.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean setFlag = false;
                                    if (allowCacheSdCard) {
                                        if ((cacheService != null)
                                                && (itemStatus.filePath != null)
                                                && (itemStatus.filePath.length() > 0)
                                                && new File(cacheService.getItemFilePath(itemStatus.filePath)).exists()) {
                                            setFlag = true;
                                        }
                                    }
                                    if (setFlag) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when the task was not cancelled, a record changed and the
            // list still exists.
            if (!isCancelled() && changed.booleanValue() &&
                    (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Everything is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.STATE");
                intent.getIntExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlayState name.
                AudioService.PlayState state = AudioService.PlayState
                        .valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button and stops
                    // blinking. The title is blanked, unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts blinking. Playing does a full UI
                    // refresh. Preparing shows the upcoming title and the pause button, and resets
                    // the progress display to 0:00.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // The list is redrawn after every state change so the rows' play state follows the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek reported by the service moves the bar and the time text to the new
                // position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes no_track. A real text is blanked while the
                // service is stopped and the title already shows something other than no_track.
                String nowPlayingText = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlayState() == AudioService.PlayState.Stopped) {
                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR".equals(action)) {
                // Error messages from the service are shown in place of the track title.
                String errorMessage = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the activity's
     * playlist, keeps the saved modes, is synced with the service and shown. It is handed to the
     * service only if the service was on an equivalent list, or on none, before the swap.
     * NOT_LOADED starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The match is computed before playlist is replaced, because afterwards it would
                // compare against the new list. A service with a null playlist also counts as a
                // match.
                boolean isPlayingMatch = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlayingMatch = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio143359_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again right away. The expanded case does not save
                    // here, because the expansion was started with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlayingMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null)
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlayState() == AudioService.PlayState.Paused) {
                        blinker.start();
                    }
                }
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expanded results follow the same steps as a load without the save, and the
                // refresh spinner is always hidden at the end.
                boolean isPlayingMatch = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlayingMatch = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio143359_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143359.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING needs handling: it hides the spinner. valueOf throws on an
                // unknown status name.
                String statusName = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's position into the new playlist. If the service's list holds
         * different tracks that still match, the current index is taken from the service's list
         * when its item at that index is the one playing. Otherwise the playing item is searched
         * for in the new list, by item and then by uri. For example, a service index of 3 whose
         * item now sits at 5 selects 5.
         */
        private void syncPlaylist() {
            if ((audioService != null) && (playlist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    if (!servicePlaylist.isIdenticalTo(playlist)) {
                        // A service playlist that does not match returns early and is left
                        // untouched.
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        int currentTrack = servicePlaylist.getCurrentIndex();
                        if ((currentTrack == -1)
                                || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentTrack = playlist.indexOfItem(currentItem);
                                if (currentTrack == -1) {
                                    currentTrack = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentTrack = -1;
                            }
                        }
                        if (playlist.isValidIndex(currentTrack)) {
                            playlist.setCurrentIndex(currentTrack);
                        }
                    }
                    // The new playlist takes the service's playback state, so rows show the right
                    // state before the next broadcast arrives.
                    playlist.playbackState = audioService.getPlayState();
                }
                // The service receives the activity's playlist even when it had none before.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
