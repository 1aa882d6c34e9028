/*
 * Runs one audio playlist screen. It builds the playlist from resource arrays, or has a playlist
 * manager service load or expand it, and shows it in a RecyclerView. Play, pause, seek, shuffle
 * and repeat requests go to a bound AudioService, mostly as startService intents. Playback and
 * playlist results come back as local broadcasts, registered in onStart and dropped in onStop, and
 * these update the seek bar, time labels, title, buttons and list. Track context menus set
 * ringtones after a permission chain, share, manage cached downloads or open track info dialogs,
 * where dialog 3 is the progress dialog and dialog 2 the result.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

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
import android.text.format.DateUtils;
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
 * The activity is its own click listener and its own track click and context menu listener, so the
 * same instance is handed to every button and to the TrackListAdapter.
 */
public class Audio143361
extends AndromoActivity
implements View.OnClickListener,
TrackListAdapter.OnTrackClickListener,
TrackListAdapter.OnTrackContextMenuListener {
    /**
     * One file name is passed to the manager for load, expand and save, so all three read and
     * write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio143361_playlist.json";
    /**
     * These five actions make up the filter PlaylistManagerReceiver is registered with in onStart.
     * After LOADED or EXPANDED the receiver reads the result from the manager's static
     * loaded-playlist slot.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143361.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143361.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143361.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143361.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every playlist this screen builds gets this id, whether it comes from the resource arrays in
     * onCreate or from expandPlaylist.
     */
    private static final String PLAYLIST_MANAGER_PLAYLIST_ID = "Audio143361/playlist_4";
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker when isParentReachable asks
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady gets a real color, and then used as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * The last title text set through setTitleText. It is compared with the no_track string to
     * decide whether a title may be replaced, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Assigned only in onServiceConnected and cleared in onDestroy. Because binding is
     * asynchronous, almost every use first checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection. Paired with audioCacheService, which stays null until
     * that connection comes up.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each of these three receivers is created and registered once in onStart when null, then
     * unregistered and set back to null in onStop, which keeps registrations from doubling across
     * start and stop cycles.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so no reconciliation keeps running while the screen is
     * hidden.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog. Its scroll view's
     * offset is saved in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The track info dialog's text and scroll offset. onSaveInstanceState saves all of them, so
     * the dialog can be refilled after recreation, and an empty or null string hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose tags are being fetched. While it is non-null a fetch counts as running: it is
     * saved in the bundle, and after recreation it forces a playlist reload with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running tag fetch. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL that differsFromLast compares against; a match skips the network fetch.
     * Declared volatile, so a write from any thread becomes visible to the UI thread reading it.
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * the manager service rather than built in place. It decides whether onStop saves the file and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or service connection starts track 0 and clears the
     * flag. onCreate starts it false.
     */
    private boolean refreshPending;
    /**
     * Set when a configuration change retains the instance and cleared on each onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It stays null until the options menu exists, and also when the
     * menu drops the refresh item, so spinner calls must check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should be running while no menu item exists yet.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. Only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The OK button and cancel clear it, and the bundle
     * carries it across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance of the same
     * playlist or by the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects, so nothing keeps a listener tied to a dead
     * connection.
     */
    private AudioCacheApi cacheListener;
    /**
     * The cached views below are looked up lazily by their setters. onStop nulls seekBar and
     * titleView, so they are looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet known; onCreate fills it from AppInfo.getAppId. It picks the app name used
     * in fallback share text.
     */
    int accentIndex = -1;
    /**
     * A sound-type request code (1 ringtone, 2 notification, 3 alarm) and a track index parked
     * across permission dialogs. -1 in both means nothing is parked.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls. applyThemeColors replaces both, and inactiveColor falls back to
     * activeColor when no toolbar theme exists.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * bindRequested keeps onStart and playTrack from calling bindService twice while a connection
     * is pending. onStop unbinds if either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags control which entries the track context menu offers and whether a chosen entry
     * runs. shareMenuEnabled controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase for the paused time label, flipped on every blinker tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index to start once both the playlist and the service exist. -1 means none, and
     * playback through refreshTrackList or onServiceConnected resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs each time the player binding connects. It takes the service, refreshes the UI, and
     * reconciles the activity's playlist with the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio143361.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Audio143361.this.serviceBound = true;
            Audio143361.this.updatePlayerUi();
            // A service paused on this same playlist gets the blinking time label at once, since
            // no STATE_CHANGED broadcast may come for a state that already holds.
            if (Audio143361.this.audioService != null && Audio143361.this.isPlayingThisPlaylist() && Audio143361.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
                Audio143361.this.startTimeBlink();
            }
            // Three outcomes. If the service holds this same playlist, its instance is adopted,
            // with its current index and state, and handed to the adapter. If it holds none, or an
            // empty one, this playlist is given to it without playing. If it holds a different
            // non-empty playlist, it is left alone.
            if (Audio143361.this.playlist != null && Audio143361.this.audioService != null) {
                Playlist playlist = Audio143361.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio143361.this.playlist.isSamePlaylist(playlist)) {
                        Audio143361.this.playlist = playlist;
                        // startIndex 0 with autoplay off means handing over the list does not in
                        // itself start playback.
                        Audio143361.this.audioService.startIndex = 0;
                        Audio143361.this.audioService.setAutoPlay(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter)Audio143361.this.recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio143361.this.audioService.setPlaylist(Audio143361.this.playlist);
                    Audio143361.this.audioService.startIndex = 0;
                    Audio143361.this.audioService.setAutoPlay(false);
                }
                // An autoplay index wins over a pending refresh. Either way playTrack runs now,
                // because the service now exists to take it, and both flags are cleared.
                if (Audio143361.this.autoPlayTrack >= 0) {
                    Audio143361.this.playTrack(Audio143361.this.autoPlayTrack);
                    Audio143361.this.autoPlayTrack = -1;
                    Audio143361.this.refreshPending = false;
                } else if (Audio143361.this.refreshPending) {
                    Audio143361.this.playTrack(0);
                    Audio143361.this.refreshPending = false;
                }
            }
            // The mode icons are read from the saved preferences first, so they are correct even
            // before any playlist exists.
            Audio143361.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, and so
            // do the null checks that rely on it.
            Audio143361.this.serviceBound = false;
        }
    };
    /**
     * When bound, this connection keeps the cache service reference that the context menu's
     * download, cancel, reset and delete branches prefer over startService intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio143361.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Audio143361.this.cacheBound = true;
            // The shared cache is selected before the merge load of this screen's own cache file
            // starts.
            Audio143361.this.audioCacheService.selectCache("audio_cache.dat");
            Audio143361.this.audioCacheService.startMergeLoad("Audio143361_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio143361.this.cacheBound = false;
            Audio143361.this.cacheListener = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Audio143361.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                // Each tick shows the label when timeVisible is set and hides it otherwise, then
                // flips the flag, so ticks alternate between visible and invisible.
                if (Audio143361.this.timeVisible) {
                    textView = Audio143361.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = Audio143361.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                // INVISIBLE keeps the label's space, so the
                // controls do not shift while it blinks.
                textView.setVisibility(visibility);
                Audio143361.this.timeVisible = !Audio143361.this.timeVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time label once a second. It reposts itself only while the
     * service reports playing, so the chain ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio143361.this.audioService != null && Audio143361.this.seekBar != null) {
                int position = Audio143361.this.audioService.getPosition();
                // A position of -1 means the service has none. ProgressBar clamps the -1 progress
                // to 0, and the label shows "0:00".
                if (position != -1) {
                    Audio143361.this.seekBar.setProgress(position);
                    Audio143361.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio143361.this.seekBar.setProgress(position);
                    Audio143361.this.setCurrentTimeText("0:00");
                }
                if (Audio143361.this.audioService.isPlaying()) {
                    Audio143361.this.seekBar.postDelayed(Audio143361.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text as "title (album, artist, year)", leaving out empty parts, then adds the
     * item's URI when hasShareableUri is true. For example title "Song", album "A", artist "B" and
     * no year give "Song (A, B)", followed by a space and the URI if shareable. With no title the
     * URI alone is used. The result is always wrapped in the listening_to string.
     */
    private String describeListening(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present. A title with none of them stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The separating space is added only when the title is non-empty. Here the title
                // is always non-empty, so a shareable item yields "title URI".
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // With no title the URI stands in. With neither, the text stays empty and
                // listening_to gets an empty argument.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the track index are both
     * parked in the pending fields so the permission dialog and result callbacks can finish the
     * job later.
     */
    private void requestStorageThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A result other than PERMISSION_GRANTED means write access is not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request is explained in a confirm dialog
            // first. Only its positive button asks for the permission, reusing the parked code so
            // onRequestPermissionsResult can find the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Cancel uses the same listener, so every other
                            // button clears the parked request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio143361.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio143361.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio143361.this.pendingRequestCode = -1;
                                Audio143361.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio143361.this.pendingRequestCode = -1;
                        Audio143361.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Passing requestCode on lets onRequestPermissionsResult tell which sound type to
            // set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The permission is already granted, so the sound is set at once. Request codes 1, 2 and 3
        // map to RingtoneManager's ringtone, notification and alarm types (1, 2 and 4), and any
        // other code does nothing.
        switch (requestCode) {
            case 1: {
                this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // The parked request is finished here, so a later permission result cannot replay it.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age in ms that the manager may accept for the saved playlist file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist file. The answer arrives
        // later as a LOADED or NOT_LOADED broadcast handled by PlaylistManagerReceiver, and
        // NOT_LOADED triggers expandPlaylist.
        Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143361.PlaylistManager.action.LOAD", null, this, Audio143361_PlaylistManager.class);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, the title becomes the item title,
     * a blank line, then the song title, and the stream section lists status, current and unique
     * listeners, peak, max and bitrate, one per line. Without metadata, only the title and
     * description are set.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        String shoutcast;
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // An empty song title keeps the plain item title rather than adding two empty lines.
            this.trackInfoTitle = streamMetadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + streamMetadata.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(streamMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, streamMetadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Completes a live-stream fetch. The task and pending item are cleared at once, then the swap
     * from progress dialog to info dialog is posted to the handler, so removeDialog and showDialog
     * run on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so a later
                    // showDialog(3) builds a fresh one through onCreateDialog.
                    Audio143361.this.removeDialog(3);
                    Audio143361.this.setTrackInfo(audioItem, streamMetadata);
                    // The scroll offset is reset, because a saved offset belongs to the previous
                    // track's text.
                    Audio143361.this.trackInfoScrollY = 0;
                    Audio143361.this.showingTrackInfo = true;
                    Audio143361.this.showDialog(2);
                    Audio143361.this.differsFromLast(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps whatever drawable is set and only tints it active. Sequential resets the
     * drawable and tints it inactive. The icon is looked up each time, so a layout without it is
     * simply skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;
            }
            case SHUFFLE: {
                color = this.activeColor;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, saves it as
     * "PLAYLIST_MODE" in the player preferences, and toasts only when text is given. The options
     * menu passes null, so it changes modes silently.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles at once. Turning it off only changes the mode
                // field, leaving any reordering to Playlist.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Skips a second shuffle when sharesShuffleOrderWith reports that the service holds this playlist,
            // which was already shuffled just above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sharesShuffleOrderWith(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getPlayerPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode, which reads the preference
                // first, sees the new mode right after this returns.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable. OFF
     * is tinted inactive and both repeat modes active, and the final setColorFilter replaces any
     * filter set inside a case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeColor;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                color = this.activeColor;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is told first, so playback follows the new mode even when the activity has no
     * playlist yet. The playlist, icon and "REPEAT_MODE" preference follow.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getPlayerPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, so the listener must switch on the button code. Back
     * or an outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Play and pause swap places. Pause shows only while playing and only
     * when the service plays this playlist.
     */
    private void updateControlButtons(boolean playing) {
        playing = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the cache maps
     * that path to exists on disk. A null or empty path is false without asking the cache.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getItemFilePath(path)).exists();
    }

    /**
     * True only for a non-null URL different from lastFailedUrl. A null URL gives false, so a live
     * stream without a URL skips the network fetch and shows empty metadata.
     */
    private boolean differsFromLast(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Used on API 23 and later when the app may not write system settings. The confirm dialog's
     * positive button opens the system write-settings screen for this package with request code
     * 50, and onActivityResult then continues with requestStorageThenSet if access was granted.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru"));
                        Audio143361.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio143361.this.pendingRequestCode = -1;
                        Audio143361.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio143361.this.pendingRequestCode = -1;
                Audio143361.this.pendingTrackIndex = -1;
            }
        });
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. With a service that has no playlist,
        // the new one is simply handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds exactly this activity's current playlist object, the
                // current index and state are left as they are. When it holds an unrelated
                // playlist, the method returns and the service is not touched.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. For example, service index -1 with the playing URI at
                    // position 5 of the new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOfItem(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found stays -1, so the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the playback state over, so the new playlist reads as playing or paused,
                // matching the service.
                newPlaylist.playbackState = this.audioService.getPlayState();
            }
            // startIndex is reset to 0 whenever the service receives a playlist from this screen.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing
     * messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * color == -1 means "take the active color from the toolbar theme". If that theme is missing too,
     * activeColor keeps its previous value, which starts as 0xDFFFFFFF.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                // The active color comes from the toolbar theme and is stored. Without a toolbar
                // theme, activeColor keeps its previous value.
                color = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeRes));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is derived from the toolbar theme only
        // when that theme exists.
        this.inactiveColor = this.activeColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeRes), this.activeColor);
        }
        // The transport controls, title and time labels take the active color, while the shuffle
        // and repeat indicators start inactive until updateModeIcons tints them for the saved
        // modes.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.activeColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * ringtoneType is the sound type (1, 2 or 4). The checks run in order, each with
     * its own toast. Only after all pass is the item handed to SetRingtoneService together with
     * the playlist's folder.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Storage is checked first so that an unmounted card gets its own message naming the sound
        // type, before any playlist lookup.
        if (!Audio143361.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index gives null instead of calling getItem, so a stale index parked
        // across permission dialogs ends in the "could not get selected item" toast.
        AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony. Notification and alarm sounds pass this check on
        // devices without a phone radio.
        if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The work is handed to SetRingtoneService. Its results come back as RINGTONE_SET or ERROR
        // broadcasts to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * The label is looked up on first use and cached. A layout without it makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Points this playlist at track index and hands the playlist to the service. The play action is
     * sent with startService before any bind, so the service is a started service and keeps
     * playing after onStop unbinds. Nothing happens when the adapter has no item at index or no
     * service is bound yet.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The local playlist moves to the index even when playback cannot start, so the list
            // still shows the chosen row.
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = trackListAdapter != null ? trackListAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            // The service gets this playlist and the index in the intent. With startIndex 0 and
            // autoplay off, only the PLAY intent starts the track.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updatePlayerUi replace the title with
            // the service's now-playing text for the new track.
            this.titleView = null;
            // Binding happens here only if onStart's bind has not connected.
            // The UI is then refreshed from onServiceConnected instead of below.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerUi();
        }
    }

    /**
     * Looked up lazily like the total time label. stopTimeBlink also relies on this field being
     * set.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event", the lower-cased screen type with an "_event" suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException, and every caller here passes one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        return this.getString(resId);
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons with no_track and
     * the saved bundle still see the latest text.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Builds an expander playlist carrying this screen's id, fill mode and saved modes, and parks
     * it in the manager's static slot. Only then does it send EXPAND with the four resource
     * arrays. The result comes back as an EXPANDED broadcast, and the manager is asked to save the
     * file after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143361.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio143361_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = PLAYLIST_MANAGER_PLAYLIST_ID;
        // AUTOMATIC fill mode is used here and when building from resources in onCreate, so both
        // paths produce playlists of the same kind.
        playlistExpander.fillMode = Playlist.FillMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio143361_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143361_track_files);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143361_track_titles);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143361_track_descriptions);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143361_track_types);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner starts now, or waits in progressPending until the menu exists. EXPANDED or
        // ERROR_EXPANDING broadcasts hide it.
        this.showRefreshSpinner();
    }

    /**
     * The adapter is created once with this activity as click and context-menu listener; later
     * calls only swap its playlist. After restoring the scroll position, a pending autoplay or
     * refresh starts only when the service is stopped, or paused on a different playlist, so
     * playback in progress is never cut off.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio143361));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // An autoplay request is used up even when playback is not started. For example, if
            // the service is playing another list, the index is dropped and nothing starts.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With neither autoplay nor a pending refresh, the refreshPending reset below is
                // skipped.
                if (!this.refreshPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.refreshPending = false;
        }
    }

    /**
     * A shared preference file, not getPreferences, holds the shuffle and repeat modes, so any
     * screen opening the same name reads them.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first, with OFF as its default. Because getSharedPreferences
     * returns a preferences object, the playlist, service and OFF fallbacks below apply only if
     * that lookup yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved "PLAYLIST_MODE" first, defaulting to SEQUENTIAL, then the
     * playlist, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string is turned back into a constant with valueOf; no saved value gives the OFF
     * name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sharedPreferences = this.getPlayerPrefs();
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sharedPreferences = this.getPlayerPrefs();
        return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the index saveListPosition wrote to this activity's own preferences and scrolls there,
     * with 0 as the default.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, since
     * findFirstCompletelyVisibleItemPosition then returns -1. The playback state and current index
     * are saved with it when a playlist exists. Without a layout manager nothing is written.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar and current time back to zero after a stop, looking the bar up again if
     * onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The main guard for playback UI. Broadcasts and controls act on the service only when the
     * service's playlist is this screen's playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 apps need no special access to write settings, so the write-settings dialog is
     * skipped there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE is the
     * only case treated as without.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Compares the external storage state with "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item yet,
     * progressPending records the request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Collapses the spinner if the item exists and always clears progressPending, so a menu
     * created later does not start it again.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Refreshes the player controls from the service. With no seek bar in the layout nothing is
     * done, and the controls are looked up again on each call.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Only a service playing this playlist enables the seek bar. A service busy with another
        // playlist leaves this screen's controls reset.
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The bar's maximum is the duration, so progress and duration use the service's
                // units and the bar fills exactly at the end of the track.
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when there is no cached view, no status text, or the
                // status still reads no_track. Any other current text, such as an error message,
                // stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String timeText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                this.setCurrentTimeText(timeText);
                int duration = this.audioService.getDuration();
                this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // One delayed progressUpdater keeps the bar moving while playing; it stops
                // rescheduling once playback stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags act. A drag seeks the service only while this playlist is playing,
            // and the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio143361.this.audioService != null) {
                        if (Audio143361.this.isPlayingThisPlaylist()) {
                            Audio143361.this.audioService.seekTo(progress);
                        }
                        Audio143361.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updateControlButtons(this.audioService.isPlaying());
            return;
        }
        // Reset state when no service exists or it plays another playlist: a disabled bar, zero
        // times, the no_track title, a steady time label and a redrawn list.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updateControlButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTitleText(this.getString(R.string.no_track));
        this.stopTimeBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist is handed to the manager's static slot before SAVE is sent, because the intent
     * carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143361.PlaylistManager.action.SAVE", null, this, Audio143361_PlaylistManager.class);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio143361_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Both icons follow the effective modes from getShuffleMode and getRepeatMode, so saved
     * preferences win over the playlist's own fields.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Stopping also forces the time label visible, so a blink never leaves it hidden. It waits
     * until the current time label has been looked up.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio143361.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio143361_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Request code 50 is the write-settings screen. If access was granted and a request is parked,
     * the chain continues with requestStorageThenSet; otherwise the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play always hands the service this playlist and starts it at the playlist's current
        // index, or 0 with no playlist. It does nothing until the service is bound.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio143361.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.moveToPrevious();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves repeat one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, then OFF
            // again, with a toast for each.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 parks the item and shows the progress dialog. onPrepareDialog for dialog 3 then
        // starts the actual tag fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 run the permission chain: write-settings access first on API 23 and later,
        // then storage permission, then setRingtoneFromItem with the matching type.
        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(1, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(2, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(3, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            }
            // Share builds its text with describeListening. A missing playlist or item gets an
            // error toast and no share sheet.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.describeListening(audioItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Group 11 downloads and then plays. The play intent carries the track index, playlist
            // id, manager prefix, title and a PendingIntent that reloads the saved playlist,
            // presumably so playback can start even if this screen's playlist is gone.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each download gets its own request code from RequestIds.next(). With
                        // flags 0, PendingIntent.getService returns an existing PendingIntent when
                        // the request code matches and the Intent is equal ignoring extras, and
                        // that one keeps its old extras. A shared code would make a later download
                        // autoplay the earlier track's index, title and playlist id.
                        int requestCode = RequestIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio143361_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TITLE", title);
                        }
                        // The load PendingIntent takes its own fresh request code as well, so it
                        // never matches an earlier load PendingIntent with stale extras.
                        Intent loadIntent = Audio143361_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the download directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                            // the cache service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio143361.getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 downloads without playing. Downloads, with or without autoplay, are offered
            // only for downloadable items that are not live streams.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it this choice does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both just play the chosen track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio143361.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop, groups 16 and 17, act only when the chosen row is the current track
            // of the playlist the service is playing. Otherwise they do nothing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Group 18 rewinds. For the service's current track it seeks to 0 and also clears the
            // cached progress. For any other track it only clears the cached progress, which needs
            // the cache service. The list redraws only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUriAt(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUriAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached copy, directly through a bound cache service or through
            // a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to the superclass. Every handled group returns true below, even
            // when it did nothing.
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The local broadcast manager is taken here because onStart registers all receivers with
        // it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio143361_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout;
            // onToolbarSwatchReady finds them by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are wired after the controls stub is inflated, because they live inside the
        // inflated layout.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        // The audio_main layout must contain R.id.recycler, as the result is used without a null
        // check here and in many later methods.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relayout of itself when adapter contents change,
        // which the frequent notifyDataSetChanged calls rely on for speed.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Keeps an accent index set before onCreate, filling it only while it is still -1.
        if (this.accentIndex == -1) {
            this.accentIndex = AppInfo.getAppId(this);
        }
        boolean trackInfoPending;
        // It ends up true when track info was showing or a fetch was pending. That state then
        // forces a fresh playlist load (max age 0).
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored title is applied at once, so the previous track text shows before the
            // service reconnects.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track to autoplay.
            // A recreated screen keeps the autoplay still pending, not the launch's again.
            this.autoPlayTrack = bundle != null ? bundle.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A refresh is never pending at start, so a restored screen does not restart track 0.
        this.refreshPending = false;
        // Unless the playlist manager is still loading or expanding from before, an
        // expandable list is loaded asynchronously, and the refresh action is shown for it. A
        // fixed list is built right away from the resource arrays.
        if (!Audio143361_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable looks at the track type and file arrays, and its answer decides both
            // the loading path and whether the refresh action appears.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio143361_track_types, R.array.Audio143361_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A normal start accepts a saved file up to one day old. A recreation with track
                // info open or being fetched passes 0 instead.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The fixed list is built in place from the four resource arrays with the saved
                // modes, so the list shows at once without a manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = PLAYLIST_MANAGER_PLAYLIST_ID;
                Playlist.PlaylistExpander withResources = playlistExpander.withResources(this, R.array.Audio143361_track_files, R.array.Audio143361_track_titles, R.array.Audio143361_track_descriptions, R.array.Audio143361_track_types);
                withResources.fillMode = Playlist.FillMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.ownerClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshTrackList();
            }
        } else {
            // While the manager is still busy, a recreated screen keeps its saved flags and only a
            // fresh one works them out again. The manager's pending broadcast will deliver the
            // playlist.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio143361_track_types, R.array.Audio143361_track_files);
            }
            if (Audio143361_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // The volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the active color from the toolbar theme.
        // onToolbarSwatchReady may apply a real color later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its sections and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog either way clears showingTrackInfo, so it is not
                        // reopened after recreation.
                        Audio143361.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio143361.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so a late
                // result cannot open the info dialog. Nothing happens if no task was running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio143361.this.trackInfoTask != null) {
                            Audio143361.this.trackInfoTask.cancel(true);
                            Audio143361.this.trackInfoTask = null;
                            Audio143361.this.pendingTrackItem = null;
                            Audio143361.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Keeping the reference lets a
        // spinner requested earlier be replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int handled;
        switch (menuItem.getItemId()) {
            // This item only ever shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            }
            // The scroll position is saved before expansion, so refreshTrackList can restore it
            // when the expanded list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Audio143361.getEventName();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            // Share prefers the service's now-playing text, adding the current item's URI when
            // shareable. With no service track it describes the playlist's current item. With
            // neither, it falls back to "listening to" with the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // Now-playing text equal to no_track is left out, so the share never says
                    // "listening to" about no track.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeListening(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            // The shuffle items apply their mode but still report unhandled, so the superclass
            // also sees them.
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            // Stop sends the service's stop action whenever a service exists, whichever playlist
            // it plays.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        // A non-zero value means handled here; anything else goes to the superclass.
        return handled != 0 || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a rule line and a text. All three are shown
                // when the field is non-empty and hidden with GONE when it is empty, so no blank
                // heading is left.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text.
                        // Scrolling before layout would have no height to scroll within.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio143361.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }
        // Live streams get server metadata unless their URL already failed (lastFailedUrl). Other items
        // are read for tags from the packaged asset or from the URL. The progress dialog stays up
        // until the listener or showTrackInfo removes it.
        if (id == 3) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (this.differsFromLast(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        // A failed fetch of codes -1 and -3 records the URL, so asking again for
                        // the same stream skips the network and shows the item's own info at once.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio143361TrackInfoListener(this, audioItem));
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                // Non-stream items take the tag path, and both task types report to one
                // TrackInfoDialogCallback.
                this.pendingTrackItem = audioItem;
                TrackDetailsListener listener = new TrackInfoDialogCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = audioItem.uri;
                        // After a rotation an expandable playlist may still be loading: no folder then.
                        String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        // Asset paths join the playlist folder and the item URI with "/". For
                        // example folder "songs" and URI "a.mp3" give "songs/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are not assets have their tags read from the URI by
                // StreamTrackInfoTask.
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is closed
            // with a toast once this prepare call has returned.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The first argument is the track index, and the second argument is
                    // the sound type.
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus playlistStatus = Audio143361_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putInt("AutoPlayTrack", this.autoPlayTrack);
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START intent only binds; no playback begins. BIND_AUTO_CREATE creates the service if
        // needed, and bindRequested keeps a second bind from being made while this one connects.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // All receivers use local broadcasts, so only broadcasts sent within this app reach them.
        // Each filter adds the DEFAULT category.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }
        // The UI is refreshed now, before the bind connects, and shows the reset state until
        // onServiceConnected updates it.
        this.updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio143361_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also covers a bind still pending. A service started through startService keeps
        // running after the unbind.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The title view and seek bar are dropped so they are looked up again when the screen
        // returns. The next updatePlayerUi then rewrites the title.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
        // The time blink ends with the screen; onServiceConnected starts it again while paused.
        this.stopTimeBlink();
    }

    /**
     * -1 means no toolbar color; titleColor goes to applyThemeColors, where -1 means derive from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // The color and the title color are handled separately: only a real color repaints the
        // controls' background, while the title color always reaches applyThemeColors.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's load, expand, save and error results. LOADED and EXPANDED take the
     * manager's playlist with the saved modes and sync it into the service. NOT_LOADED falls back
     * to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The playlist is attached to the service only when a service exists and holds this
            // playlist or none at all. This check runs before the playlist is replaced.
            boolean attachToService = true;
            if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                if (Audio143361.this.audioService == null || Audio143361.this.audioService.getPlaylist() != null && !Audio143361.this.audioService.getPlaylist().isSamePlaylist(Audio143361.this.playlist)) {
                    attachToService = false;
                }
                // The modes are read before this.playlist is replaced, because getRepeatMode and
                // getShuffleMode fall back to the current playlist's fields.
                Playlist.RepeatMode repeatMode = Audio143361.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio143361.this.getShuffleMode();
                Playlist loadedPlaylist = Audio143361_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio143361.this.playlist = loadedPlaylist;
                    Audio143361.this.playlist.repeatMode = repeatMode;
                    Audio143361.this.playlist.shuffleMode = shuffleMode;
                    Audio143361.this.syncServicePlaylist(Audio143361.this.playlist);
                    Audio143361.this.refreshTrackList();
                    Audio143361.this.updateModeIcons();
                    // A loaded playlist is saved again right away. After EXPANDED this step is
                    // skipped, since the expand request already asked the manager to save.
                    Audio143361.this.savePlaylistFile();
                    if (attachToService) {
                        Audio143361.this.audioService.setPlaylist(Audio143361.this.playlist);
                        Audio143361.this.audioService.startIndex = 0;
                    }
                    Audio143361.this.updatePlayerUi();
                    // As in onServiceConnected, a paused service on this playlist starts the time
                    // blink.
                    if (Audio143361.this.audioService != null && Audio143361.this.isPlayingThisPlaylist() && Audio143361.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
                        Audio143361.this.startTimeBlink();
                    }
                }
                return;
            }
            // No usable saved file, so the playlist is built again through expansion, and the
            // spinner starts.
            if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                Audio143361.this.expandPlaylist();
                return;
            }
            if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                if (Audio143361.this.audioService == null || Audio143361.this.audioService.getPlaylist() != null && !Audio143361.this.audioService.getPlaylist().isSamePlaylist(Audio143361.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio143361.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio143361.this.getShuffleMode();
                Playlist expandedPlaylist = Audio143361_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Audio143361.this.playlist = expandedPlaylist;
                    Audio143361.this.playlist.repeatMode = repeatMode;
                    Audio143361.this.playlist.shuffleMode = shuffleMode;
                    Audio143361.this.syncServicePlaylist(Audio143361.this.playlist);
                    Audio143361.this.refreshTrackList();
                    Audio143361.this.updateModeIcons();
                    if (attachToService) {
                        Audio143361.this.audioService.setPlaylist(Audio143361.this.playlist);
                        Audio143361.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio143361.this.hideRefreshSpinner();
                return;
            }
            // SAVED needs no reaction. Of the ERROR statuses, only ERROR_EXPANDING has one, hiding
            // the spinner.
            if (!PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action) && PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio143361.this.hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into UI updates. Everything is ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio143361.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.STATE");
                intent.getIntExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlayState constant, because valueOf is
                // applied to it directly.
                switch (AudioService.PlayState.valueOf(state)) {
                    // Preparing shows the pause button, resets the bar and time, and stops any
                    // blink while the track loads.
                    case Preparing: {
                        if (Audio143361.this.audioService != null) {
                            Audio143361.this.setTitleText(Audio143361.this.audioService.getNowPlayingText());
                        }
                        Audio143361.this.updateControlButtons(true);
                        Audio143361.this.stopTimeBlink();
                        if (Audio143361.this.seekBar != null) {
                            Audio143361.this.seekBar.setProgress(0);
                        }
                        Audio143361.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped blanks the title unless it already reads no_track, so the stopped
                    // track's name does not linger.
                    case Stopped: {
                        Audio143361.this.resetSeekBar();
                        Audio143361.this.updateControlButtons(false);
                        Audio143361.this.stopTimeBlink();
                        if (Audio143361.this.statusText != null && !Audio143361.this.statusText.equals(Audio143361.this.getString(R.string.no_track))) {
                            Audio143361.this.setTitleText("");
                        }
                        break;
                    }
                    // Playing refreshes everything through updatePlayerUi, which also restarts the
                    // progress updates.
                    case Playing: {
                        Audio143361.this.updatePlayerUi();
                        Audio143361.this.updateControlButtons(true);
                        Audio143361.this.stopTimeBlink();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time label until
                    // playback resumes or stops.
                    case Paused: {
                        Audio143361.this.updateControlButtons(false);
                        Audio143361.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list, so the rows can reflect the new play state.
                RecyclerView.Adapter adapter = Audio143361.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A position update moves the bar and the time label only when a seek bar is cached; a
            // missing extra counts as 0.
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio143361.this.seekBar != null) {
                    int position = intent.getIntExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.SEEK_POSITION", 0);
                    Audio143361.this.seekBar.setProgress(position);
                    Audio143361.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty now-playing text becomes no_track. A non-empty text is blanked while the
            // service is stopped and a title is already shown. For example, status "Song A",
            // stopped service and new text "Song B" give a blank title.
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio143361.this.audioService != null && Audio143361.this.audioService.getPlayState() == AudioService.PlayState.Stopped && Audio143361.this.statusText != null && !Audio143361.this.statusText.equals(Audio143361.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio143361.this.getString(R.string.no_track);
                }
                Audio143361.this.setTitleText(text);
                return;
            }
            // TRACK_CHANGED is accepted by the filter but needs nothing here. ERROR shows its
            // message in the title when one is given.
            if (!"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED".equals(action) && "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio143361.this.setTitleText(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state.
    final class CacheUpdateTask
    extends AsyncTask {
        Audio143361 activity;

        /**
         * Goes over every playlist item and brings the cache flags and statuses in line with
         * whether cache use is allowed, whether the file exists and what the service is playing.
         * Returns true when anything changed. The loop checks isCancelled each pass, so cancelling
         * in onStop stops it between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // canUseCache decides whether downloaded files may count as cached. When it is
                // false, every flagged or downloaded item is reset.
                boolean keepCached = ConnectionPolicy.canUseCache();
                boolean autoDownload = ConnectionPolicy.canAutoDownload();
                if (this.activity.audioService != null) {
                    // For a service on another playlist, currentItem is AudioItem.empty().
                    // isCurrentItem is then used only together with isCurrentPlaylist, which is
                    // false.
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                        if (this.activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            // A flagged item keeps its flag only while caching is allowed and its
                            // file exists; otherwise the flag is cleared.
                            if (cacheItem.flagged) {
                                if (!(keepCached && this.activity.isCachedFileAvailable(cacheItem.filePath))) {
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (keepCached && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    this.activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            // The status read here was captured before the updates above. It only
                            // drives queued downloads and stale play markers.
                            CacheItem.CacheStatus state = cacheItem.status;
                            // Queued items start downloading only when auto-download is allowed,
                            // and only if downloadable and not a live stream.
                            if (autoDownload && state == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                    this.activity.audioCacheService.requestDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Otherwise it is left as it is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheStatus status;
                            if (this.activity.audioService.isPlaying()) {
                                status = this.activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.CacheStatus.PAUSED;
                            }
                            this.activity.audioCacheService.setItemStatus(url, status);
                            changed = true;
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (this.activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            if (cacheItem.flagged) {
                                if (keepCached && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    this.activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // The autoboxed result reaches onPostExecute, which redraws the list only when it is
            // true and the task was not cancelled.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean)object;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives tags for an asset or stream item and replaces the progress dialog with the info
     * dialog, keeping the item's own title and description.
     */
    static final class TrackInfoDialogCallback implements TrackDetailsListener {
        final Audio143361 activity;
        final AudioItem item;

        TrackInfoDialogCallback(Audio143361 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {
            // The progress dialog is removed first, and the task and pending item cleared, so
            // cancel handling and recreation no longer see a fetch in progress.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            activity.trackInfoTitle = item.title;
            // Null details show no artist, album or year, and the stream section is always blank
            // for these items.
            if (details != null) {
                activity.trackInfoArtist = details.artist;
                activity.trackInfoAlbum = details.album;
                activity.trackInfoYear = details.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened. It shows the info dialog with only the item's title
     * and description, the same way TrackInfoDialogCallback does with null details.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio143361 activity;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio143361 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item. It removes the progress dialog and
     * shows the unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio143361 activity;

        TrackInfoErrorRunnable(Audio143361 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

}
