/*
 * Shows one playlist of audio tracks and controls its playback through a bound AudioService, with
 * a play bar, a seek bar, time labels and shuffle and repeat indicators. The playlist is built
 * straight from resource arrays in onCreate, or, when it is expandable, comes from
 * Audio143364_PlaylistManager, whose local broadcasts replace the list, push it to the service and
 * redraw the rows. AudioService broadcasts update the play bar only while the service holds this
 * same playlist. Context-menu entries on a row set the track as ringtone, notification or alarm
 * sound after WRITE_SETTINGS and storage permission checks, share it, manage its cache entry
 * through AudioCacheService, or open a track-info dialog that a background lookup task fills. The
 * service bind and the three receivers are set up in onStart and released in onStop.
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

public class Audio143364 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /**
     * Ids for the managed dialogs. showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them. DIALOG_TRACK_INFO shares the value 2 with
     * REQUEST_SET_NOTIFICATION, but dialog ids and request codes are separate namespaces.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * REQUEST_SET_* serve as the runtime-permission request codes and as the values kept in
     * pendingRequestCode. setSoundWithPermission and onRequestPermissionsResult map each one to a
     * ringtone type. REQUEST_MANAGE_WRITE_SETTINGS is the startActivityForResult code for the
     * system write-settings screen and is kept apart from 1 to 3 so onActivityResult can tell it
     * apart.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Sent to SetRingtoneService as its RINGTONE_TYPE extra. The values equal RingtoneManager's
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM constants. getSoundTypeName accepts only
     * these three and throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Context-menu group ids. Each entry that onTrackContextMenu adds carries its group id
     * together with the track index as the item id, and onContextItemSelected switches on the
     * group and reads the index back from the item id. Groups that onTrackContextMenu does not add
     * are still handled if an item with that group id arrives.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_RINGTONE = 2;
    private static final int MENU_GROUP_ALARM_RINGTONE = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_AFTER_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_TO_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_TRACK_PLAY = 14;
    private static final int MENU_GROUP_TRACK_PLAY_2 = 15;
    private static final int MENU_GROUP_TRACK_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_STOP = 17;
    private static final int MENU_GROUP_TRACK_RESET = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is passed as the MAX_AGE_MILLISECS extra
     * when the stored playlist file is loaded, in onCreate and onRestart.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet set. onCreate replaces it with AppInfo.getAppId(this), and the value is
     * later passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Default tints used until applyThemeColors runs. controlColor tints the active controls;
     * accentColor tints inactive shuffle and repeat indicators.
     */
    private int controlColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int rotation = -1;

    /**
     * Mirror of the text last passed to setTrackTitle. Several places compare it with the no_track
     * string to decide whether the title may be overwritten or blanked. It is saved and restored
     * as "StatusText".
     */
    private String statusText;

    /**
     * Content of the track-info dialog. fillTrackInfo or ShowTrackInfoRunnable writes these
     * fields, and onPrepareDialog reads them; they are saved in onSaveInstanceState so a recreated
     * dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null when the menu has not been created yet or no refresh is needed.
     * When it is null, showRefresh only records refreshProgress so onCreateOptionsMenu can expand
     * the action later.
     */
    private MenuItem refreshItem;
    /**
     * True while the track-info dialog is meant to be open. The dialog's OK button and its cancel
     * clear it, and onPrepareDialog skips filling the dialog when it is false.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView. It is replaced on every PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast, and onServiceConnected may swap in the service's instance when
     * isSamePlaylist matches.
     */
    private Playlist playlist;

    /**
     * Views found lazily by the setters below. playTrack and onStop reset trackTitleView and
     * seekBar to null so the next use looks them up again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private View trackInfoView;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * URL compared by isNewBadHtml. A live stream whose uri equals it skips the remote lookup and
     * shows the dialog with empty metadata at once. It is kept across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private Toast toast = null;
    /**
     * Item whose track info is being fetched. It is set when Track info is chosen and cleared by
     * showTrackInfo, by a failed asset open, by cancelling the progress dialog, and in onDestroy.
     * It is parcelled in onSaveInstanceState so a recreated activity re-runs the lookup when the
     * dialog is prepared again.
     */
    AudioItem pendingItem;
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so onStart does not bind a second time while the connection
     * is still on its way. onServiceConnected leaves it set; only onStop clears it, together with
     * the unbind.
     */
    private boolean bindPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled in by cacheConnection's onServiceConnected. Every use checks for null and falls back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi audioCacheApi;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * All start true. Each gates both the creation of a context-menu entry and the handling of its
     * selection.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * needsRefresh keeps the refresh action in the options menu and is set only for expandable
     * playlists. playlistExpandable chooses between manager-based loading and building from
     * resources. Both are saved across recreation.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready. onCreate sets it to
     * false, and setupList or onServiceConnected clear it after use.
     */
    private boolean playFirstOnLoad;

    /**
     * Pending request to show the refresh progress once the action exists. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgress;
    /**
     * Sound request waiting on a permission or on the write-settings screen. -1 in either field
     * means nothing is pending, and both are reset to -1 after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundListIndex = -1;

    private boolean retaining;
    /**
     * Phase of the blinking time label. The blink runnable flips it on each call.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * through it from the lookup listeners run on the UI thread.
     */
    private final Handler handler = new Handler();
    TrackInfoTask trackInfoTask;
    /**
     * BlinkTimer runs this runnable repeatedly while started. Each call sets the current-time
     * label to the present blinkVisible phase and then flips it, so successive calls alternate
     * between shown and hidden. Nothing happens until timeCurrentView has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio143364.this.timeCurrentView != null) {
                Audio143364.this.timeCurrentView.setVisibility((Audio143364.this.blinkVisible)? View.VISIBLE : View.INVISIBLE);
                Audio143364.this.blinkVisible = !Audio143364.this.blinkVisible;
            }
        }
    });

    /**
     * Track index to auto-play, or -1 for none. onCreate reads it from the launch intent or from
     * saved state. Whichever of setupList or onServiceConnected first has both the list and the
     * service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder, reconciles the service's playlist with this screen's, then
     * runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceReference.get() may yield null, which is why every following step checks
            // audioService again.
            Audio143364.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio143364.this.serviceBound = true;
            Audio143364.this.refreshPlaybackUi();

            // If audio is paused, make sure the time display is blinking
            if (Audio143364.this.audioService != null && Audio143364.this.isCurrentPlaylistPlaying() && Audio143364.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
                Audio143364.this.startBlink();
            }

            // Three cases. If the service already holds a non-empty list that isSamePlaylist to
            // this one, the service's object is adopted so both sides share one current index and
            // play state. If the service has no list or an empty one, this list is handed to it.
            // If it holds a different list, neither side changes.
            if (Audio143364.this.playlist != null && Audio143364.this.audioService != null) {
                Playlist playlist = Audio143364.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio143364.this.playlist.isSamePlaylist(playlist)) {
                        // Use the service's copy of the same playlist
                        Audio143364.this.playlist = playlist;
                        // startIndex 0 with autoplay off means handing over the list does not
                        // start playback by itself.
                        Audio143364.this.audioService.startIndex = 0;
                        Audio143364.this.audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) Audio143364.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio143364.this.audioService.setPlaylist(Audio143364.this.playlist);
                    Audio143364.this.audioService.startIndex = 0;
                    Audio143364.this.audioService.setAutoPlay(false);
                }

                // An explicit auto-play index wins over playFirstOnLoad. Both are cleared here so
                // setupList does not start playback a second time for the same request.
                if (autoPlayTrack >= 0) {
                    Audio143364.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    Audio143364.this.playFirstOnLoad = false;
                } else if (Audio143364.this.playFirstOnLoad) {
                    Audio143364.this.playTrack(0);
                    Audio143364.this.playFirstOnLoad = false;
                }
            }

            // Indicators are redrawn here because getShuffleMode and getRepeatMode can now fall
            // back to the connected service's modes.
            Audio143364.this.updateShuffleIndicator(Audio143364.this.getShuffleMode());
            Audio143364.this.updateRepeatIndicator(Audio143364.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes, and audioService keeps its last value. onStop decides whether
            // to unbind from serviceBound or bindPending.
            Audio143364.this.serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder. Selecting the shared cache file must come before
     * merging this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio143364.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio143364.this.cacheBound = true;
            Audio143364.this.audioCacheService.selectCache("audio_cache.dat");
            Audio143364.this.audioCacheService.startMergeLoad("Audio143364_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio143364.this.cacheBound = false;
            // Cleared along with the bound flag so no stale cache API outlives the connection.
            Audio143364.this.audioCacheApi = null;
        }
    };

    /**
     * Seek-bar ticker. After each update it posts itself again 1000 ms later, but only while the
     * service reports playing, so pausing or stopping ends the loop on the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio143364.this.audioService != null && Audio143364.this.seekBar != null) {
                int pos = Audio143364.this.audioService.getPosition();
                // -1 from getPosition means no position is known. ProgressBar.setProgress clamps
                // -1 to the minimum, so the bar shows its start and the label reads "0:00".
                if (pos != -1) {
                    Audio143364.this.seekBar.setProgress(pos);
                    Audio143364.this.setTimeCurrent(TimeFormatter.format(pos));
                } else {
                    Audio143364.this.seekBar.setProgress(pos);
                    Audio143364.this.setTimeCurrent("0:00");
                }
                if (Audio143364.this.audioService.isPlaying()) {
                    Audio143364.this.seekBar.postDelayed(Audio143364.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Handles only the return from the system write-settings screen. If permission is now granted
     * and a request is pending, the sound request resumes through setSoundWithPermission;
     * otherwise the pending request is dropped. Other results pass to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Try to set as sound again
                if (pendingRequestCode != -1 && pendingSoundListIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundListIndex);
                }
            } else {
                // Set as sound is now canceled
                pendingRequestCode = -1;
                pendingSoundListIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called with colours taken from the toolbar. primaryColor -1 leaves the play-bar background
     * unchanged; accentColor -1 makes applyThemeColors derive the control colour from the toolbar
     * theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout playerBar = (LinearLayout)findViewById(R.id.music_controls);
            if (playerBar != null) {
                playerBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Sets controlColor and accentColor, then tints every play-bar control. For example,
     * targetColor -1 with toolbar_theme 0 leaves controlColor at its previous value, and
     * accentColor then equals it. With a theme present, accentColor becomes the theme's inactive
     * variant of controlColor. Play, pause, previous, next, the title and both time labels use
     * controlColor; the shuffle and repeat indicators use accentColor until updateShuffleIndicator
     * or updateRepeatIndicator tint an active mode with controlColor.
     */
    private void applyThemeColors(int targetColor) {
        if (targetColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                targetColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, theme));
                this.controlColor = targetColor;
            }
        } else {
            this.controlColor = targetColor;
        }

        this.accentColor = this.controlColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), this.controlColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }


        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the inactive tint; the update methods switch to controlColor when
        // shuffle or repeat is on.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
    }

    /**
     * Background pass that makes each tracked cache entry in the current playlist agree with the
     * files on disk and with the service's playback. It returns whether any entry changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads it without a null check.
         */
        Audio143364 activity;

        /**
         * Runs on the AsyncTask worker thread. It reads the activity's playlist and services
         * directly and changes cache state only through audioCacheService.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean cacheFlagsUpdated = false;

            Playlist playlist = this.activity.playlist;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both policy answers are read once per run, so a connection change during the
                // loop takes effect only on the next pass.
                boolean allowCaching = ConnectionPolicy.canUseCache();
                boolean allowDownloadQueuing = ConnectionPolicy.canAutoDownload();

                // With a connected service the pass also fixes play-related statuses; without one,
                // only the flags are reconciled in the branch below.
                if (this.activity.audioService != null) {
                    boolean currentListPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

                    // currentItemPlaying is used only together with currentListPlaying, so when
                    // another list is playing the placeholder item never makes a row count as
                    // playing.
                    AudioItem currentItem = (currentListPlaying)? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = this.activity.playlist.size();
                    // Checking isCancelled on each iteration lets onStop's cancel end a long loop
                    // early.
                    for (int i=0; i<n && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            boolean currentItemPlaying = item.isSameTrack(currentItem);

                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A flagged entry is unflagged when caching is not allowed, when
                                // it has no file path, or when the file at getItemFilePath is
                                // gone.
                                if (cacheItem.flagged) {
                                    if (!(allowCaching && this.activity.audioCacheService != null && cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 && new File(this.activity.audioCacheService.getItemFilePath(cacheItem.filePath)).exists())) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        cacheFlagsUpdated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (allowCaching && this.activity.audioCacheService != null && cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 && new File(this.activity.audioCacheService.getItemFilePath(cacheItem.filePath)).exists()) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Cached file is missing; reset the item
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheFlagsUpdated = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries are re-requested only when auto-download is
                                // allowed and the track is downloadable and not a live stream.
                                if (allowDownloadQueuing && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING status that is not this list's
                                    // current track, for example one left from an earlier session,
                                    // is demoted to STOPPED.
                                    if (!currentListPlaying || !currentItemPlaying) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                        cacheFlagsUpdated = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: playing and
                            // streaming gives STREAMING, playing from a file gives PLAYING, and
                            // paused gives PAUSED. Any other state leaves the status unchanged.
                            if (currentListPlaying && currentItemPlaying) {
                                CacheItem.CacheStatus status = null;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                if (status != null) {
                                    this.activity.audioCacheService.setItemStatus(url, status);
                                    cacheFlagsUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service not connected: only flags are reconciled. For example, a flagged
                    // entry whose file exists hits continue and changes nothing; a flagged entry
                    // without its file is unflagged; a DOWNLOADED entry is flagged or reset; any
                    // other status hits continue.
                    final int n = this.activity.playlist.size();
                    for (int i=0; i<n && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (allowCaching && this.activity.audioCacheService != null && cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 && new File(this.activity.audioCacheService.getItemFilePath(cacheItem.filePath)).exists()) {
                                        continue;
                                    } else {
                                        // Item is flagged, but the cached file no longer exists
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (allowCaching && this.activity.audioCacheService != null && cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 && new File(this.activity.audioCacheService.getItemFilePath(cacheItem.filePath)).exists()) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Cached file is missing; reset the item
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                // Reached only when one of the branches above changed the entry.
                                cacheFlagsUpdated = true;
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed into the Object result that onPostExecute casts back to
            // Boolean.
            return cacheFlagsUpdated;
        }

        /**
         * Runs on the UI thread. A cancelled task or a pass with no changes leaves the list as it
         * is; otherwise every row is rebound.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded lists replace this.playlist
     * while keeping the current shuffle and repeat modes; "not loaded" starts an expansion; an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, because it compares the service's
                // list with the old one. It is true when the service has no list at all or holds
                // this list.
                boolean isPlayingList = (Audio143364.this.audioService != null) && (Audio143364.this.audioService.getPlaylist() == null || Audio143364.this.audioService.getPlaylist().isSamePlaylist(Audio143364.this.playlist));

                // Captured before the swap and copied onto the new list so a reload does not reset
                // the modes. Both normally come from saved preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes the result through its static current playlist, not
                // through the intent.
                Playlist playlist = Audio143364_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Copy flags from old playlist
                    Audio143364.this.playlist = playlist;
                    Audio143364.this.playlist.repeatMode = repeatMode;
                    Audio143364.this.playlist.shuffleMode = shuffleMode;

                    // Lets the service keep its current track in the new copy before the adapter
                    // is rebound.
                    syncServicePlaylist(Audio143364.this.playlist);

                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager's SAVE action.
                    savePlaylistFile();

                    // When the service was on this list, or had none, it is given the new instance
                    // directly so its playback follows the replacement.
                    if (isPlayingList) {
                        Audio143364.this.audioService.setPlaylist(Audio143364.this.playlist);
                        Audio143364.this.audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // If audio is paused, make sure the time display is blinking
                    if (Audio143364.this.audioService != null && Audio143364.this.isCurrentPlaylistPlaying() && Audio143364.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
                        Audio143364.this.startBlink();
                    }
                }
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded case, but without a save here: the expand request
                // already carries SAVE_AFTER_EXPANDING.
                boolean isPlayingList = (Audio143364.this.audioService != null) && (Audio143364.this.audioService.getPlaylist() == null || Audio143364.this.audioService.getPlaylist().isSamePlaylist(Audio143364.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlist = Audio143364_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Copy flags from old playlist
                    Audio143364.this.playlist = playlist;
                    Audio143364.this.playlist.repeatMode = repeatMode;
                    Audio143364.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio143364.this.playlist);

                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingList) {
                        Audio143364.this.audioService.setPlaylist(Audio143364.this.playlist);
                        Audio143364.this.audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager published no playlist, so the refresh progress never
                // stays up after an expansion result.
                hideRefresh();
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. Enum.valueOf throws
                // IllegalArgumentException for a name that is not one of its constants, and only
                // ERROR_EXPANDING changes anything here.
                String statusText = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts; both branches
     * leave the screen as it is.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the play bar and rows. Every broadcast is ignored unless
     * the service's playlist is this one, so another list's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.STATE");
                intent.getIntExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlayState constant; Enum.valueOf
                // throws for null or for any other string.
                final AudioService.PlayState state = AudioService.PlayState.valueOf(stateText);
                switch (state) {
                    case Stopped:
                        // seekBar may have been reset to null in onStop, so it is looked up again
                        // before it is reset to 0.
                        if (Audio143364.this.seekBar == null) {
                            Audio143364.this.seekBar = (SeekBar) Audio143364.this.findViewById(R.id.seekbar);
                        }
                        if (Audio143364.this.seekBar != null) {
                            Audio143364.this.seekBar.setProgress(0);
                        }
                        Audio143364.this.setTimeCurrent("0:00");
                        Audio143364.this.updatePlayPauseButtons(false);
                        Audio143364.this.stopBlink();

                        // The title is blanked on stop, unless it already reads no_track, which is
                        // then kept.
                        if (Audio143364.this.statusText != null && !Audio143364.this.statusText.equals(Audio143364.this.getString(R.string.no_track))) {
                            Audio143364.this.setTrackTitle("");
                        }
                        break;
                    // While preparing, the title shows the service's now-playing text, the buttons
                    // show pause, and the position resets to 0:00.
                    case Preparing:
                        if (Audio143364.this.audioService != null) {
                            Audio143364.this.setTrackTitle(Audio143364.this.audioService.getNowPlayingText());
                        }
                        Audio143364.this.updatePlayPauseButtons(true);
                        Audio143364.this.stopBlink();

                        if (Audio143364.this.seekBar != null) {
                            Audio143364.this.seekBar.setProgress(0);
                        }
                        Audio143364.this.setTimeCurrent("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads the duration and restarts the one-second
                        // progress ticker.
                        Audio143364.this.refreshPlaybackUi();
                        Audio143364.this.updatePlayPauseButtons(true);
                        Audio143364.this.stopBlink();
                        break;
                    // Paused shows the play button and blinks the current time until playback
                    // resumes or stops.
                    case Paused:
                        Audio143364.this.updatePlayPauseButtons(false);
                        Audio143364.this.startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = Audio143364.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio143364.this.seekBar != null) {
                    // The extra's position is in the same units as getPosition and getDuration,
                    // which also set the bar's progress and maximum.
                    int pos = intent.getIntExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.SEEK_POSITION", 0);
                    Audio143364.this.seekBar.setProgress(pos);
                    Audio143364.this.setTimeCurrent(TimeFormatter.format(pos));
                }
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped, non-empty text becomes
                // "" unless the title currently reads no_track. For example, text "Song" arriving
                // while stopped, with the title showing "Song", gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio143364.this.getString(R.string.no_track);
                } else if (Audio143364.this.audioService != null && Audio143364.this.audioService.getPlayState() == AudioService.PlayState.Stopped) {
                    if (Audio143364.this.statusText != null && !Audio143364.this.statusText.equals(Audio143364.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Audio143364.this.setTrackTitle(nowPlayingText);
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.ERROR_MESSAGE");
                // The error text takes the place of the track title until the next now-playing or
                // state broadcast.
                if (errorMessage != null) {
                    Audio143364.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Hands a new copy of the playlist to the service while keeping its current track. If the
     * service holds a different list, nothing changes. If its list is the same but not identical
     * to this.playlist, the current index is carried over: the old list's index is used when it
     * still points at the service's current item, otherwise the item is searched in the new list
     * by object, then by uri. For example, the service playing an item that sits at position 5 in
     * the new copy gives index 5.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (Audio143364.this.audioService != null && playlist != null) {
            Playlist oldPlaylist = Audio143364.this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                // isIdenticalTo compares with the field, which both callers have already set to
                // the argument; when identical, no index fix-up is needed.
                if (!oldPlaylist.isIdenticalTo(Audio143364.this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // -1 or a mismatch means the old index no longer shows what the service is
                    // playing, so the position is searched in the new list instead.
                    if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index), Audio143364.this.audioService.getCurrentItem())) {
                        final AudioItem item = Audio143364.this.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOfItem(item);
                            if (index == -1) {
                                // Item may have been recreated from cache file, use URL value
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A lookup that found nothing leaves the new list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The play state is copied even when no index fix-up was needed, so rows and the
                // saved state match the service.
                playlist.playbackState = Audio143364.this.audioService.getPlayState();
            }

            // Set the service to the playlist, and it will pick up the correct track
            Audio143364.this.audioService.setPlaylist(playlist);
            Audio143364.this.audioService.startIndex = 0;
        }
    }

    /**
     * Starts track index of this list. The current index is set first, then the list is handed to
     * the service and a play intent carrying TRACK_INDEX is sent; an unbound service is also bound
     * so the UI updates on connect.
     */
    private void playTrack(int index) {
        if (Audio143364.this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter. Without an adapter or an item at index,
        // nothing is sent, though the playlist's current index has already moved.
        final TrackListAdapter adapter = (TrackListAdapter)Audio143364.this.recyclerView.getAdapter();
        AudioItem item = (adapter != null)? adapter.getItem(index) : null;
        if (item != null && Audio143364.this.audioService != null) {
            // Set the playlist, and service will pick up the correct track to start playing
            Audio143364.this.audioService.setPlaylist(Audio143364.this.playlist);
            Audio143364.this.audioService.startIndex = 0;
            Audio143364.this.audioService.setAutoPlay(false);
            // The action comes from the service, so the same code drives whichever play action the
            // service defines.
            Intent intent = new Intent(Audio143364.this.audioService.getPlayAction(), null, Audio143364.this, Audio143364.this.audioService.getClass());
            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset so the next setTrackTitle finds the view again and refreshPlaybackUi replaces
            // the title.
            Audio143364.this.trackTitleView = null;
            // Binding with the same intent delivers the connection later, and onServiceConnected
            // then refreshes the UI.
            if (!Audio143364.this.serviceBound) {
                // Service isn't bound and running, bind service and pick up commands when we get connected
                Audio143364.this.bindPending = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is bound and playing, update playback UI
                Audio143364.this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Redraws the whole play bar from the service. The seek bar is enabled and tracks the current
     * item only while the service holds this list; otherwise every control returns to its idle
     * state.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call because onStop resets the cached reference.
        Audio143364.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (Audio143364.this.seekBar != null) {
            if (Audio143364.this.audioService != null && isCurrentPlaylistPlaying()) {
                Audio143364.this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    Audio143364.this.seekBar.setMax(Audio143364.this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is set, or
                    // it reads no_track, so a title already set by a broadcast is not overwritten
                    // here.
                    if (Audio143364.this.trackTitleView == null || Audio143364.this.statusText == null || Audio143364.this.statusText.equals(getString(R.string.no_track))) {
                        Audio143364.this.setTrackTitle(Audio143364.this.audioService.getNowPlayingText());
                    }
                    int pos = Audio143364.this.audioService.getPosition();
                    // getPosition and getDuration use -1 for unknown, which shows as "0:00".
                    if (pos != -1) {
                        Audio143364.this.seekBar.setProgress(pos);
                        Audio143364.this.setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        Audio143364.this.seekBar.setProgress(0);
                        Audio143364.this.setTimeCurrent("0:00");
                    }
                    int dur = Audio143364.this.audioService.getDuration();
                    Audio143364.this.setTimeTotal((dur != -1)? TimeFormatter.format(dur) : "0:00");
                    // Starts the ticker only while playing; repeated calls can schedule more than
                    // one posting of the runnable.
                    if (Audio143364.this.audioService.isPlaying()) {
                        Audio143364.this.seekBar.postDelayed(Audio143364.this.progressRunnable, 1000L);
                    }
                } else {
                    Audio143364.this.seekBar.setProgress(0);
                }
                // Installed again on each refresh. Only user drags seek, and only when the service
                // still holds this list; the time label follows the drag in both cases.
                Audio143364.this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio143364.this.audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                Audio143364.this.audioService.seekTo(progress);
                            }
                            Audio143364.this.setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                Audio143364.this.updatePlayPauseButtons(Audio143364.this.audioService.isPlaying());
            } else {
                // Another list or no service: the bar is disabled, times reset, the title reads
                // no_track, the blink ends, and rows are redrawn without a playing marker.
                Audio143364.this.seekBar.setEnabled(false);
                Audio143364.this.seekBar.setProgress(0);
                Audio143364.this.updatePlayPauseButtons(false);
                Audio143364.this.setTimeCurrent("0:00");
                Audio143364.this.setTimeTotal("0:00");
                Audio143364.this.setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = Audio143364.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves this.playlist through the manager. The list is stored in the manager's static slot
     * before the service starts, so the SAVE action has something to read.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.action.SAVE", null, this, Audio143364_PlaylistManager.class);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", "Audio143364_playlist.json");
        Audio143364_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the four track resource arrays. A playlist with
     * this id, the current modes and this owner class is set as the manager's current playlist
     * first; the result comes back as a PLAYLIST_EXPANDED broadcast, and the manager saves it to
     * the json file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio143364_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio143364/playlist_7";
        builder.fillMode = Playlist.FillMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the playlist's owner class. The same owner is set in onCreate's
        // non-expandable path.
        builder.ownerClassName = getClass().getName();

        // Seeds the manager's static slot before startService, so the service finds the settings
        // it expands with.
        Audio143364_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives resource ids, not contents, and reads the arrays itself.
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143364_track_files);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143364_track_titles);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143364_track_descriptions);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143364_track_types);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", "Audio143364_playlist.json");
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefresh.
        showRefresh();
    }

    /**
     * Asks the manager to load the stored playlist file. maxFileAge is passed on as
     * MAX_AGE_MILLISECS; onCreate passes 0 instead of a day when the track-info dialog was open.
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxFileAge) {
        Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.action.LOAD", null, this, Audio143364_PlaylistManager.class);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", "Audio143364_playlist.json");
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }

    /**
     * Binds the audio service and registers the three local receivers that onStop releases, then
     * draws the play bar from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first connection is still on its way.
        if (!this.serviceBound && !this.bindPending) {
            // Service isn't bound and running, bind service and pick up commands when we get connected
            this.bindPending = true;
            Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through localBroadcastManager, which onCreate sets; onStart runs after
        // onCreate, so it is ready here.
        if (this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143364.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // If audioService is still null, this shows the idle bar; onServiceConnected refreshes
        // again once the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On returning to the screen, an expandable list is refreshed from the manager's last recorded
     * status: EXPANDED triggers a new expansion, SAVED reloads the file with the one-day limit,
     * and any other status does nothing. Ad state is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resetAdState();

            PlaylistStatus status = Audio143364_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Saves the playlist, stops the cache pass, releases the service bind and all three receivers,
     * and drops cached views and the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it
        if (this.playlistExpandable && !Audio143364_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelling with interrupt lets the loop's isCancelled check end it, and onPostExecute
        // then skips the redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The bind is released whether its connection arrived, is pending or was lost. bindPending
        // is cleared with it so the next onStart binds again.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropped so the next onStart and the setters look the views up again.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefresh();
        // The time blink ends with the screen; onServiceConnected starts it again while paused.
        stopBlink();
    }

    /**
     * Checks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks shuffle_mode_on; any repeat mode other than ALL_TRACKS or ONE_TRACK checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int targetId = (mode == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSettingItem = shuffleMenu.findItem(targetId);
                if (shuffleSettingItem != null) {
                    shuffleSettingItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int targetId;
                switch (mode) {
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        targetId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatSettingItem = repeatMenu.findItem(targetId);
                if (repeatSettingItem != null) {
                    repeatSettingItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Scrolls to the row stored by saveListPosition. getPreferences is private to this activity,
     * and a missing value gives 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (Audio143364.this.layoutManager != null) {
                Audio143364.this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist its play state and current index.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (Audio143364.this.layoutManager != null) {
            // NO_POSITION means no row is completely visible, for example an empty list or one row
            // taller than the screen. The top is stored instead.
            int index = Audio143364.this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // These two values are written for the playlist only when one exists;
                    // listIndex is written either way.
                    if (Audio143364.this.playlist != null) {
                        editor.putString("playerState", Audio143364.this.playlist.playbackState.name());
                        editor.putInt("currentTrack", Audio143364.this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The time label blinks only between startBlink and stopBlink; callers start it for the paused
     * state.
     */
    private void startBlink() {
        if (Audio143364.this.blinkTimer != null) {
            Audio143364.this.blinkTimer.start();
        }
    }

    /**
     * Both the timer and the label must exist. The label is forced visible so stopping never
     * leaves it hidden mid-blink.
     */
    private void stopBlink() {
        if (Audio143364.this.blinkTimer != null && Audio143364.this.timeCurrentView != null) {
            Audio143364.this.blinkTimer.stop();
            Audio143364.this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause and hides play when updateToPlay is true and the service holds this list;
     * otherwise the reverse, so exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean updateToPlay) {
        boolean playAudio = updateToPlay && isCurrentPlaylistPlaying();
        if (Audio143364.this.playButton == null) {
            Audio143364.this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (Audio143364.this.playButton != null) {
            if (playAudio) {
                Audio143364.this.playButton.setVisibility(View.GONE);
            } else {
                Audio143364.this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (Audio143364.this.pauseButton == null) {
            Audio143364.this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (Audio143364.this.pauseButton != null) {
            if (playAudio) {
                Audio143364.this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                Audio143364.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * True whenever the service's playlist is this one, whatever its play state. It gates every
     * broadcast update and seek.
     */
    private boolean isCurrentPlaylistPlaying() {
        return Audio143364.this.audioService != null && Audio143364.this.playlist != null && Audio143364.this.playlist.isSamePlaylist(Audio143364.this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)? Settings.System.canWrite(this) : true;
    }

    /**
     * Only PHONE_TYPE_NONE means no phone. A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Ringtones cannot be set without mounted external storage; setAsSound stops with a toast
     * otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Saved preference first, then this list, then the service, then SEQUENTIAL.
     * getSavedShuffleMode returns null only when the preferences object is null, since a missing
     * key already yields SEQUENTIAL, so the fallbacks run only then.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: preference, this list, service, then OFF; the preference
     * defaults to OFF when the key is missing.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The file name is not tied to this class, so any code opening the same name reads and writes
     * the same shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, redraws the indicator,
     * persists it, and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeToastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles this list each time; switching to SEQUENTIAL only
            // sets the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist audioServicePlaylist = (this.audioService != null)? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it does not already share this list's
            // order, so a list handed to the service is not shuffled twice. With no local list it
            // is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null)? !audioServicePlaylist.sharesShuffleOrderWith(this.playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (modeToastText != null && modeToastText.length() > 0) {
            showToast(modeToastText);
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return mode;
    }

    /**
     * Same steps as setShuffleMode, but the service gets the mode through setRepeatMode and
     * nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeToastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (modeToastText != null && modeToastText.length() > 0) {
            showToast(modeToastText);
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queuing several
     * toasts. Empty or null text shows nothing.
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
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * intended text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * SHUFFLE keeps the current icon with the active tint; SEQUENTIAL and any other mode reset the
     * plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and OFF share one icon and differ only by tint; ONE_TRACK switches to the
     * repeat-one icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * False for a null url, and false when the url equals lastBadHtml; only then does the
     * live-stream lookup get skipped.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(Audio143364.this.lastBadHtml));
    }

    /**
     * Starts SetRingtoneService for the track at soundListIndex after its checks. In order:
     * external storage mounted, a playlist exists, the index is valid and the item is not null,
     * the item is not a live stream, and for RINGTONE_TYPE_RINGTONE the device has telephony. Each
     * failure shows a long toast and sends nothing.
     */
    private void setAsSound(int soundListIndex, int ringtoneType) {
        // getSoundTypeName is also evaluated for the toasts, so an invalid ringtoneType throws
        // there.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem item = (this.playlist.isValidIndex(soundListIndex))? this.playlist.getItem(soundListIndex) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Live stream
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                    // Only applies to WiFi device
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item itself, the playlist's audio folder and the type;
                // its RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener serves both buttons, so the handlers switch on the button id. A
     * back-button dismissal reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionClickListener)
                .setNegativeButton(android.R.string.cancel, actionClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen. The answer
     * returns through onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS. Declining or dismissing
     * clears the pending request.
     */
    private void requestWriteSettingsPermission( int requestCode, final int soundListIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundListIndex = soundListIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch(button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data URI names this app's package so the settings screen opens
                        // directly on its own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru"));
                        Audio143364.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio143364.this.pendingRequestCode = -1;
                        Audio143364.this.pendingSoundListIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio143364.this.pendingRequestCode = -1;
                Audio143364.this.pendingSoundListIndex = -1;
            }
        });
    }

    /**
     * soundListIndex is the list index chosen in the context menu. It becomes setAsSound's first
     * argument, and the sound type follows from requestCode.
     */
    private void setSoundWithPermission(int requestCode, int soundListIndex) {
        // Stored before any asynchronous step, because the permission callback and the rationale
        // dialog read the index from these fields.
        this.pendingRequestCode = requestCode;
        this.pendingSoundListIndex = soundListIndex;

        // The storage permission is checked on every request; only an already-granted permission
        // reaches setAsSound at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is the request code here, so
                                // onRequestPermissionsResult maps it back to the sound type.
                                ActivityCompat.requestPermissions(Audio143364.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio143364.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio143364.this.pendingRequestCode = -1;
                                Audio143364.this.pendingSoundListIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio143364.this.pendingRequestCode = -1;
                        Audio143364.this.pendingSoundListIndex = -1;
                    }
                });
            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                // requestCode picks the ringtone type. An unknown code sets nothing but still
                // clears the pending request below.
                case REQUEST_SET_RINGTONE:
                    setAsSound(soundListIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(soundListIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(soundListIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingSoundListIndex = -1;
        }
    }

    /**
     * Finishes a permission request started by setSoundWithPermission. Only the first grant result
     * is checked. The pending request is cleared after every result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty grantResults, which Android delivers when the request is interrupted,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingSoundListIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingSoundListIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingSoundListIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingSoundListIndex = -1;
    }

    /**
     * Returns the localised name used in the "unable to set" toasts.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RINGTONE_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Throws for any type other than 1, 2 or 4, so setAsSound's failure toasts depend
                // on valid types.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio143364_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns class names from a resource array; how the superclass uses them is decided there.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * "Audio".toLowerCase() + "_event" always yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    // ----------------------------------------------------------------- Boilerplate -----------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the play-bar buttons by view id. Play, pause and stop send intents to the service;
     * previous and next go through the service only when it holds this list and otherwise just
     * move this list's cursor; the indicators toggle modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (Audio143364.this.audioService != null) {
                    // The service is given this list first, so a list showing on screen becomes
                    // the playing one even when another list was loaded.
                    Audio143364.this.audioService.setPlaylist(Audio143364.this.playlist);
                    Audio143364.this.audioService.startIndex = 0;
                    Intent intent = new Intent(Audio143364.this.audioService.getPlayAction(), null, this, Audio143364.this.audioService.getClass());
                    // Plays this list's current index, or 0 when there is no list.
                    intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", (Audio143364.this.playlist != null)? Audio143364.this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (Audio143364.this.audioService != null) {
                    Intent intent = new Intent(Audio143364.this.audioService.getPauseAction(), null, this, Audio143364.this.audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                // When the service holds another list, only this list's cursor moves and the rows
                // are redrawn; nothing starts playing.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(Audio143364.this.audioService.getPrevAction(), null, this, Audio143364.this.audioService.getClass());
                    startService(intent);
                } else if (Audio143364.this.playlist != null) {
                    Audio143364.this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = Audio143364.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(Audio143364.this.audioService.getNextAction(), null, this, Audio143364.this.audioService.getClass());
                    startService(intent);
                } else if (Audio143364.this.playlist != null) {
                    Audio143364.this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = Audio143364.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL turns shuffle off.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            } else if (id == R.id.stop) {
                if (Audio143364.this.audioService != null) {
                    Intent intent = new Intent(Audio143364.this.audioService.getStopAction(), null, this, Audio143364.this.audioService.getClass());
                    startService(intent);
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Builds a row's context menu. Every entry carries the row index as its item id, and entries
     * appear only for a valid index.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int index) {
        if (Audio143364.this.playlist != null && Audio143364.this.playlist.isValidIndex(index)) {
            AudioItem item = Audio143364.this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a missing item gets the generic
                // header.
                contextMenu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (canSetRingtone && hasTelephony()) {
                contextMenu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                contextMenu.add(MENU_GROUP_NOTIFICATION_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                contextMenu.add(MENU_GROUP_ALARM_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                contextMenu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu entry by group, with the track index taken from the item id.
     * Handled groups return true; unknown groups and items with id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {
        int index = contextItem.getItemId();
        if (index == -1) return super.onContextItemSelected(contextItem);
        int groupId = contextItem.getGroupId();
        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (canSetRingtone) {
                    // Without write-settings permission the user is first sent to the system
                    // screen, and the same request resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_RINGTONE:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_GROUP_ALARM_RINGTONE:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        // The lookup starts in onPrepareDialog, which reads pendingItem when the
                        // progress dialog is shown.
                        Audio143364.this.pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Both play groups start the track through playTrack, the same path as a row click.
            case MENU_GROUP_TRACK_PLAY:
            case MENU_GROUP_TRACK_PLAY_2:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_TRACK_PAUSE:
                // Pause and stop act only when the service holds this list and index is its
                // current track; otherwise the entry does nothing.
                if (Audio143364.this.audioService != null && Audio143364.this.playlist != null && Audio143364.this.playlist.isSamePlaylist(Audio143364.this.audioService.getPlaylist()) && Audio143364.this.playlist.isCurrentIndex(index)) {
                    Audio143364.this.audioService.startIndex = 0;
                    Audio143364.this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(Audio143364.this.audioService.getPauseAction(), null, this, Audio143364.this.audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_TRACK_STOP:
                if (Audio143364.this.audioService != null && Audio143364.this.playlist != null && Audio143364.this.playlist.isSamePlaylist(Audio143364.this.audioService.getPlaylist()) && Audio143364.this.playlist.isCurrentIndex(index)) {
                    Audio143364.this.audioService.startIndex = 0;
                    Audio143364.this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(Audio143364.this.audioService.getStopAction(), null, this, Audio143364.this.audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_TRACK_RESET:
                if (Audio143364.this.audioService != null && Audio143364.this.playlist != null) {
                    boolean audioServiceStatusChanged = false;
                    // The service seeks to 0 only when this list is playing and the track is the
                    // current one. The cached progress is reset whenever the cache service is bound.
                    if (Audio143364.this.playlist.isSamePlaylist(Audio143364.this.audioService.getPlaylist()) && Audio143364.this.playlist.isCurrentIndex(index)) {
                        Audio143364.this.audioService.startIndex = 0;
                        Audio143364.this.audioService.setAutoPlay(false);
                        Audio143364.this.audioService.seekTo(0);
                        if (Audio143364.this.audioCacheService != null) {
                            Audio143364.this.audioCacheService.setProgress(Audio143364.this.playlist.getUriAt(index), 0);
                        }
                        audioServiceStatusChanged = true;
                    } else if (Audio143364.this.audioCacheService != null) {
                        Audio143364.this.audioCacheService.setProgress(Audio143364.this.playlist.getUriAt(index), 0);
                        audioServiceStatusChanged = true;
                    }

                    if (audioServiceStatusChanged) {
                        RecyclerView.Adapter adapter = Audio143364.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                // Shares text built by describeItem with ACTION_SEND as plain text, falling back
                // to the app name when the description is empty.
                if (canShare) {
                    Intent shareIntent = null;
                    AudioItem item;
                    if (Audio143364.this.playlist != null) {
                        item = Audio143364.this.playlist.getItem(index);
                        if (item != null) {
                            String description = describeItem(item);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, Audio143364.this.themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Cancelling works only with a connected cache service; otherwise nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (Audio143364.this.playlist != null && Audio143364.this.audioCacheService != null) {
                    final AudioItem item = Audio143364.this.playlist.getItem(index);
                    if (item != null) {
                        Audio143364.this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Downloads the track, then plays it. A PLAY intent for AudioService is wrapped in a
            // PendingIntent that the cache service fires after the download, together with a
            // PendingIntent that reloads the stored playlist. Only downloadable tracks that are
            // not live streams qualify.
            case MENU_GROUP_PLAY_AFTER_DOWNLOAD:
                if (Audio143364.this.playlist != null) {
                    final AudioItem item = Audio143364.this.playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        // PendingIntents with the same request code and an equal intent resolve to
                        // the same object, so fresh codes from RequestIds keep each download's
                        // intents separate.
                        final int requestCode = RequestIds.next();

                        final Playlist playlist = Audio143364.this.playlist;
                        final String title = item.title;
                        Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", index);
                        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager's action prefix lets the service route the playlist reload
                        // back to this screen's manager.
                        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio143364_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TITLE", title);
                        }

                        // Create intent to load playlist after download
                        final Intent afterDownloadLoadIntent = Audio143364_PlaylistManager.createLoadIntent(this, "Audio143364_playlist.json");
                        // Flags 0 creates the PendingIntent or reuses an existing one with the
                        // same code and intent.
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestIds.next(), afterDownloadLoadIntent, 0);
                        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        final PendingIntent afterDownloadPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (afterDownloadPlayIntent != null) {
                            if (Audio143364.this.audioCacheService != null) {
                                // A connected cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same autoplay PendingIntent.
                                Audio143364.this.audioCacheService.download(item.uri, false, true, afterDownloadPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY_INTENT", afterDownloadPlayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same eligibility as play-after-download, but with no autoplay intent: the file is
            // only cached.
            case MENU_GROUP_DOWNLOAD_TO_CACHE:
                if (Audio143364.this.playlist != null) {
                    final AudioItem item = Audio143364.this.playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        if (Audio143364.this.audioCacheService != null) {
                            Audio143364.this.audioCacheService.requestDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", item.uri);
                            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Deletion goes to the connected cache service, or to a DELETE intent when none is
            // connected.
            case MENU_GROUP_REMOVE_FROM_CACHE:
                if (Audio143364.this.playlist != null) {
                    final AudioItem item = Audio143364.this.playlist.getItem(index);
                    if (item != null) {
                        if (Audio143364.this.audioCacheService != null) {
                            Audio143364.this.audioCacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(contextItem);
        }
        // Every handled group, even one whose checks failed, reports the selection as consumed.
        return true;
    }

    /**
     * Row taps start that track; a negative index from the adapter is ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) return;
        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds share text from an item. For example, title "Intro", album "Live", artist "Band"
     * gives "Intro (Live, Band)"; a shareable uri is appended after a space; an item without a
     * title uses its uri. The result is then formatted into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String songInfo = item.title;

            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // Non-empty fields are joined with ", " in album, artist, year order inside one pair
            // of parentheses.
            if (hasAlbum || hasArtist || hasYear) {
                songInfo = songInfo + " (";
                if (hasAlbum) {
                    songInfo += album;
                    if (hasArtist) {
                        songInfo += ", " + artist;
                    }
                    if (hasYear) {
                        songInfo += ", " + year;
                    }
                } else if (hasArtist) {
                    songInfo += artist;
                    if (hasYear) {
                        songInfo += ", " + year;
                    }
                } else if (hasYear) {
                    songInfo += year;
                }
                songInfo += ")";
            }

            message = songInfo;
            if (item.hasShareableUri()) {
                if (songInfo.length() > 0) {
                    songInfo += " ";
                }
                message = songInfo + item.uri;
            }
        } else {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                message = item.uri;
            }
        }
        // Formatting is applied even to an empty message, so the returned text contains at least
        // the listening_to string's own words.
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Binds this.playlist to the list, restores the scroll position, and runs any pending
     * auto-play. The adapter is created once; later calls only swap its playlist.
     */
    private void setupList() {
        if (Audio143364.this.recyclerView != null) {

            RecyclerView.Adapter adapter = Audio143364.this.recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new TrackListAdapter(this, this, this, Audio143364.this.playlist, R.layout.audio_list_row_audio143364);
                Audio143364.this.recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter listAdapter = (TrackListAdapter)adapter;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(Audio143364.this.playlist);
                }
            }

            // Scroll to previous position, if available
            restoreListPosition();

            // Auto-play starts only while the service is stopped, or is paused on another list. It
            // does not cut into a list already playing. autoPlayTrack is cleared either way.
            if (Audio143364.this.playlist != null && Audio143364.this.audioService != null) {
                // Auto-play starts only when the service is stopped, or paused on another list. It
                // never interrupts a list already playing, and the index is cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingPlaylist = Audio143364.this.playlist.isSamePlaylist(Audio143364.this.audioService.getPlaylist());
                    if (Audio143364.this.audioService.isStopped() || (Audio143364.this.audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (Audio143364.this.playFirstOnLoad) {
                    boolean isPlayingPlaylist = Audio143364.this.playlist.isSamePlaylist(Audio143364.this.audioService.getPlaylist());
                    if (Audio143364.this.audioService.isStopped() || (Audio143364.this.audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending, so playFirstOnLoad is already false and the clear below is
                    // not needed.
                    return;
                }

                // Cleared after an attempt so a later setupList, for instance after another
                // reload, does not start the first track again.
                Audio143364.this.playFirstOnLoad = false;
            }
        }
    }

    /**
     * Expands the refresh action when it exists; otherwise records the request so
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            this.refreshProgress = false;
        } else {
            this.refreshProgress = true;
        }
    }

    /**
     * Collapses the action if present and always clears the pending request.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        this.refreshProgress = false;
    }

    /**
     * Posted when the asset cannot be opened: opens the details dialog with only the item's title
     * and description; every track field is blank.
     */
    private static final class ShowTrackInfoRunnable implements Runnable {
        final Audio143364 activity;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio143364 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // The progress dialog is removed before the info dialog is shown, so the two never
            // appear together.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the same dialog the track info listeners remove, then shows a toast. Posted instead
     * of calling removeDialog directly, because it is queued from inside onPrepareDialog.
     */
    private static final class TrackInfoErrorRunnable
            implements Runnable
    {

        /**
         * Kept only to reach removeDialog and a Context for the toast.
         */
        final Audio143364 activity;

        TrackInfoErrorRunnable(Audio143364 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the dialog fields for the item. Any field not set from metadata is left empty, so
     * onPrepareDialog hides its section.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String message;
        // StreamMetadata.empty() is compared by reference and counts as no metadata. Any non-zero
        // streamStatus shows as online.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // With a song title from the stream the dialog title becomes the track title, a blank
            // line, then the song title, for example "Radio\n\nNow Song"; otherwise only the track
            // title.
            Audio143364.this.trackInfoTitle = (metadata.getSongTitle().length() > 0)? item.title + nl + nl + metadata.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum,
            // and bitrate.
            message = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            Audio143364.this.trackInfoTitle = item.title;
            message = "";
        }
        Audio143364.this.trackInfoShoutcast = message;
        Audio143364.this.trackInfoArtist = "";
        Audio143364.this.trackInfoAlbum = "";
        Audio143364.this.trackInfoYear = "";
        Audio143364.this.trackInfoDescription = item.description;
    }

    /**
     * Completion callback for the lookup tasks. Task and pending item are cleared at once, so a
     * late cancel of the progress dialog finds nothing to cancel, and the dialog swap is posted to
     * the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        Audio143364.this.trackInfoTask = null;
        Audio143364.this.pendingItem = null;

        // Run UI updates on UI thread
        if (Audio143364.this.handler != null) {
            Audio143364.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio143364.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio143364.this.fillTrackInfo(item, metadata);
                    Audio143364.this.trackInfoScrollY = 0;

                    Audio143364.this.showingTrackInfo = true;
                    Audio143364.this.showDialog(DIALOG_TRACK_INFO);

                    Audio143364.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the managed dialogs. The activity keeps each dialog for reuse until removeDialog, so
     * the track-info view inflated here is the one onPrepareDialog fills on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                Audio143364.this.trackInfoView = LayoutInflater.from(Audio143364.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(Audio143364.this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                Audio143364.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio143364.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner. Cancelling it stops the running lookup and forgets the
                // pending item, so a recreation does not start it again.
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio143364.this.trackInfoTask != null) {
                            Audio143364.this.trackInfoTask.cancel(true);
                            Audio143364.this.trackInfoTask = null;
                            Audio143364.this.pendingItem = null;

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
     * Runs on every showDialog. For track info it fills the cached view from the trackInfo*
     * fields; for the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Not showing, or no view yet, leaves the dialog content untouched.
                if (!Audio143364.this.showingTrackInfo || Audio143364.this.trackInfoView == null) break;
                TextView titleText = (TextView)Audio143364.this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleText.setText((Audio143364.this.trackInfoTitle != null && Audio143364.this.trackInfoTitle.length() > 0) ? Audio143364.this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a divider and a text view. All three are visible
                // only when the matching field is non-empty and gone otherwise, so empty metadata
                // leaves no blank headings.
                View artistHeading = Audio143364.this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = Audio143364.this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)Audio143364.this.trackInfoView.findViewById(R.id.artist_text);
                if (Audio143364.this.trackInfoArtist != null && Audio143364.this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(Audio143364.this.trackInfoArtist);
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

                View albumHeading = Audio143364.this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = Audio143364.this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)Audio143364.this.trackInfoView.findViewById(R.id.album_text);
                if (Audio143364.this.trackInfoAlbum != null && Audio143364.this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(Audio143364.this.trackInfoAlbum);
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

                View yearHeading = Audio143364.this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = Audio143364.this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)Audio143364.this.trackInfoView.findViewById(R.id.year_text);
                if (Audio143364.this.trackInfoYear != null && Audio143364.this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(Audio143364.this.trackInfoYear);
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

                View shoutcastHeading = Audio143364.this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = Audio143364.this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)Audio143364.this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (Audio143364.this.trackInfoShoutcast != null && Audio143364.this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(Audio143364.this.trackInfoShoutcast);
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

                View descriptionHeading = Audio143364.this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = Audio143364.this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)Audio143364.this.trackInfoView.findViewById(R.id.description_text);
                if (Audio143364.this.trackInfoDescription != null && Audio143364.this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(Audio143364.this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known and scrollTo can reach trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView)Audio143364.this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio143364.this.trackInfoScrollY);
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The lookup starts whenever this dialog is prepared, including after recreation
                // when pendingItem was restored. No pending item means the dialog is removed
                // again, with a toast.
                if (Audio143364.this.pendingItem == null) {
                    if (Audio143364.this.handler != null) {
                        Audio143364.this.handler.post(new TrackInfoErrorRunnable(this));
                    }
                    break;
                }

                {
                    final AudioItem item = Audio143364.this.pendingItem;
                    // Live streams get the remote metadata lookup unless their uri equals
                    // lastBadHtml, in which case the dialog opens at once with
                    // StreamMetadata.empty(), which fillTrackInfo treats as no metadata.
                    if (item.trackType.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            Audio143364.this.pendingItem = item;

                            RemoteTrackInfoTask.TrackInfoListener listener = new RemoteTrackInfoListener(this, item);
                            final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            Audio143364.this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            Audio143364.this.showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        Audio143364.this.pendingItem = item;
                        TrackDetailsListener listener = new TrackInfoDialogListener(this, item);

                        // Bundled assets are read from an AssetFileDescriptor; other tracks go to
                        // the stream task by uri.
                        if (item.isAsset()) {
                            final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            Audio143364.this.trackInfoTask = task;

                            try {
                                final String filename = item.uri;
                                // After a rotation an expandable playlist may still be loading: no folder then.
                                final String folder = playlist != null ? playlist.audioFolder : null;
                                // For example, folder "songs" and uri "a.mp3" open "songs/a.mp3";
                                // a null or empty folder opens the uri as is.
                                String assetFilename = (folder != null && !"".equals(folder))? folder + "/" + filename : filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // openFd fails for a missing or compressed asset. The dialog then
                                // opens with only title and description, through the posted
                                // runnable.
                                Audio143364.this.trackInfoTask = null;
                                Audio143364.this.pendingItem = null;

                                if (Audio143364.this.handler != null) {
                                    Audio143364.this.handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            final StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            Audio143364.this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the options menu. The share action shows on the toolbar or is removed; the refresh
     * action is kept only when needsRefresh, and a refresh requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgress) {
                showRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. The shuffle entries leave result false, so the superclass also
     * sees them; the repeat entries act only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the list, so setupList
                // can restore it.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (Audio143364.this.audioService != null) {
                    Intent intent = new Intent(Audio143364.this.audioService.getStopAction(), null, this, Audio143364.this.audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                String description = "";
                // A track in the service wins: its now-playing text, unless that is no_track, plus
                // its shareable uri. Otherwise the playlist's current item is described.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = this.playlist.getCurrentItem();
                    description = describeItem(currentItem);
                }
                // Falls back to the app name, so the share text is never empty.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);

                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the play bar and list, restores dialog and refresh state, reads the pending
     * auto-play, then loads or builds the playlist. localBroadcastManager is set first because
     * onStart registers receivers through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio143364_activity_title);

        // The stub swaps in the music_controls layout. NO_ID keeps the inflated layout's own id
        // rather than assigning a new one.
        final ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View infVs = vs.inflate();
            if (infVs == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and get this activity as their click listener.
        if (Audio143364.this.playButton == null) {
            Audio143364.this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (Audio143364.this.playButton != null) {
            Audio143364.this.playButton.setOnClickListener(this);
        }
        if (Audio143364.this.pauseButton == null) {
            Audio143364.this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (Audio143364.this.pauseButton != null) {
            Audio143364.this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        Audio143364.this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        Audio143364.this.layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept so saveListPosition and restoreListPosition can read and set
        // the first visible row.
        Audio143364.this.recyclerView.setLayoutManager(layoutManager);

        // Set here only when still -1.
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAppId(this);
        }

        boolean wasTrackInfoOpen;
        // Restores what onSaveInstanceState wrote. A restored pending lookup also counts as an
        // open dialog, so the playlist below is loaded with age 0.
        if (savedInstanceState != null) {
            wasTrackInfoOpen = savedInstanceState.getBoolean("ShowingTrackInfo");
            Audio143364.this.showingTrackInfo = wasTrackInfoOpen;

            Audio143364.this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            Audio143364.this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (Audio143364.this.pendingItem != null) {
                wasTrackInfoOpen = true;
            }

            // Restore track info
            Audio143364.this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            Audio143364.this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            Audio143364.this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            Audio143364.this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            Audio143364.this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            Audio143364.this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            Audio143364.this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title view is filled from the saved text at once so the bar does not flash empty
            // before the service connects.
            Audio143364.this.statusText = savedInstanceState.getString("StatusText");
            if (Audio143364.this.statusText != null) {
                setTrackTitle(Audio143364.this.statusText);
            }

            // Refresh state comes from the saved bundle and replaces what the branch below would
            // otherwise compute.
            Audio143364.this.refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            Audio143364.this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            Audio143364.this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasTrackInfoOpen = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. setupList or onServiceConnected consumes the value, whichever
            // runs with both the list and the service available.
            // A recreated screen keeps the autoplay still pending, not the launch's again.
            this.autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnLoad = false;

        // If playlist has been stored, load it now. Otherwise, start service to expand prospective list and store it
        if (!Audio143364_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists come from the manager's stored file. With no dialog open the
            // file may be up to one day old; with a track-info dialog open or pending, 0 is passed
            // instead.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio143364_track_types, R.array.Audio143364_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                long maxFileAge = (!this.showingTrackInfo && !wasTrackInfoOpen)? PLAYLIST_MAX_AGE_MILLISECS : 0L;
                loadPlaylist(maxFileAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the current modes, then bound at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio143364/playlist_7";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio143364_track_files, R.array.Audio143364_track_titles, R.array.Audio143364_track_descriptions, R.array.Audio143364_track_types);
                resourceBuilder.fillMode = Playlist.FillMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                // The service is usually not connected yet, so auto-play waits for
                // onServiceConnected.
                setupList();
            }
        } else {
            // The manager is already busy. A fresh launch computes the flags; a recreated screen
            // keeps the restored ones. Its result arrives by broadcast once onStart registers the
            // receiver.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio143364_track_types, R.array.Audio143364_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio143364_PlaylistManager.isExpanding(this)) {
                this.showRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 derives the control colours from the toolbar theme; onToolbarSwatchReady may apply
        // colours again later.
        applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog's content and scroll offset, the pending lookup, the auto-play
     * index and refresh state, and the title text, so onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-null pending item is stored; onCreate reads a missing key as null.
        if (Audio143364.this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", Audio143364.this.pendingItem);
        }
        outState.putInt("AutoPlayTrack", Audio143364.this.autoPlayTrack);
        outState.putString("LastBad7Html", Audio143364.this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", Audio143364.this.showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the offset is not written and restores as 0.
        if (Audio143364.this.showingTrackInfo && Audio143364.this.trackInfoView != null) {
            View scrollView = Audio143364.this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                Audio143364.this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", Audio143364.this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", Audio143364.this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", Audio143364.this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", Audio143364.this.trackInfoArtist);
        outState.putString("TrackInfoYear", Audio143364.this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", Audio143364.this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", Audio143364.this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", Audio143364.this.refreshProgress);
        outState.putBoolean("NeedRefreshAction", Audio143364.this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", Audio143364.this.playlistExpandable);

        outState.putString("StatusText", Audio143364.this.statusText);
    }

    /**
     * Cancels any running lookup so its callback cannot show a dialog after the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (Audio143364.this.trackInfoTask != null) {
            Audio143364.this.trackInfoTask.cancel(true);
            Audio143364.this.trackInfoTask = null;
        }
        Audio143364.this.pendingItem = null;

        // The audio service is never unbound here, so playback can continue after the activity is gone
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that a configuration change is retaining state; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so restoreListPosition finds the latest row after a restart or
        // recreation.
        saveListPosition();
        this.retaining = false;
    }

    /**
     * Loads the content ad again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
