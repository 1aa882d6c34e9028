/*
 * Runs a screen that lists one playlist's tracks and controls playback through a bound
 * AudioService: play, pause, previous, next, shuffle, repeat, a seek bar, and a context menu for
 * track info, sound settings, sharing and cache actions. The playlist is built from resource
 * arrays or, when expandable, is loaded, expanded and saved by Audio143362_PlaylistManager, whose
 * broadcasts replace the playlist field and pass it to the service. onStart binds the service and
 * registers local receivers, and onStop undoes both. The connection callback reconciles this list
 * with the service's before any startup track plays. Most UI updates first check
 * isPlayingThisPlaylist, so a service busy with another list leaves this screen idle.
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
 * The class is its own click listener for the control buttons and also the adapter's track click
 * and context menu listener. That is why refreshList passes this for each of the first three
 * TrackListAdapter arguments.
 */
public class Audio143362 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextMenuListener
{
    private static boolean defaultEnabled = true;

    // Checks whether the parent activity can be reached from this activity
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Request code used when asking the user for the write settings permission
    private static final int REQ_READ_SETTINGS = 50;

    // Menu group ids used in context menu
    private static final int MENU_GROUP_TRACK = 6;
    /**
     * Group ids 1, 2 and 3 are reused as runtime permission request codes and as
     * pendingRequestCode values. This lets onRequestPermissionsResult and applyAudioWithPermission
     * switch on the same constants to pick the sound type. They must stay distinct from each
     * other, from MENU_GROUP_TRACK and from the literal group ids 11 to 19 in
     * onContextItemSelected, or the switch there will not compile.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    // Dialogs
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Both ids go through the activity's managed dialogs: showDialog creates a dialog once in
     * onCreateDialog, and onPrepareDialog refills it on each show. removeDialog discards the
     * progress dialog so the next showDialog builds it again and restarts the fetch.
     */
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * -1 means not looked up yet. onCreate fills it from AppInfo.getAppId, and share actions use
     * it for the fallback text when no track title is available.
     */
    int appInfoId = -1;

    // Cached values for pending permission request
    private int pendingRequestCode = -1;
    /**
     * Set together with pendingRequestCode before any permission prompt, and reset together to -1
     * on cancel, denial or completion. onActivityResult resumes the operation only when both
     * differ from -1.
     */
    private int pendingTrackIndex = -1;

    // Toolbar color updates
    private int toolbarColor;
    /**
     * ARGB colors used until applyThemeColors replaces them with values taken from the toolbar
     * theme or the swatch text color. themeColor marks active controls, and themeColorAlt marks
     * inactive shuffle and repeat states.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeColorAlt = 0xDFFFFFFF;

    // The app activity element views that are modified
    private ImageButton playButton;
    /**
     * Cached view lookups, where null means look the view up again. playTrack clears titleView,
     * and onStop clears titleView and seekBar, so the next update finds the current views.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Assigned in onCreate. playTrack, updatePlaybackUi, onClick and the receivers call
     * recycler.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // Playlist and the track to play on startup
    private Playlist playlist;
    /**
     * Index of a track to start once both a playlist and a connected service exist, or -1 for
     * none. onServiceConnected or refreshList consumes it, whichever finds both ready first, and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Display rotation at creation time
    private int displayRotation = -1;

    // Receives track changes and other events broadcast by the audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Receives the results of setting an audio file as a ringtone
    private SetRingtoneReceiver setRingtoneReceiver;

    // Receives PlaylistManager messages
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio service
    private ServiceConnection audioConnection;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. playTrack binds
     * again only while this is false.
     */
    private boolean serviceConnected = false;
    /**
     * Stays true from bindService until onStop unbinds, so onStart does not issue a second bind
     * while the first connection is still pending or has dropped.
     */
    private boolean bindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. The disconnect callback
     * does not clear it, so code that only null-checks it can still call a service that has gone
     * away.
     */
    private AudioService audioService;

    // Cache service
    private ServiceConnection cacheConnection;
    /**
     * Maintained by cacheConnection. Losing the connection also clears cacheObserver, while
     * audioCacheService keeps its last value.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheObserver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible screen.
     */
    private Audio143362.CacheSyncTask cacheSyncTask;

    // Which context menu and share actions are offered
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    // Blinking while paused
    private boolean blinkVisible = false;
    /**
     * Drives the paused-time blink. It is started when the service is paused on this list and
     * stopped through stopBlinking, which also restores the time view.
     */
    private BlinkTimer blinkTimer;

    // Seek bar updates
    private Runnable progressUpdater;
    /**
     * Created with the constructing thread's Looper, the main thread for an activity. Runnables
     * posted by showTrackInfo and the track-info helpers therefore touch views on that thread even
     * when a background task triggers them.
     */
    private final Handler handler = new Handler();

    // Track-info dialog fields
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are written by showTrackInfo and the nested helper
     * classes through owner, saved in onSaveInstanceState and read back in onCreate, and copied
     * into views by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info being fetched
    AudioItem pendingItem;
    /**
     * The running fetch task, or null. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream address whose metadata fetch failed with a lasting error. It is volatile so
     * a write from whichever thread runs the callback is visible to the main thread's next read in
     * isChangedHtml. It is saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    // Toast text
    private Toast toast = null;

    /**
     * True when the resource arrays describe a playlist that needs expanding. onStart, onStop and
     * onRestart use it to decide whether to save, reload or re-expand through the playlist
     * manager.
     */
    private boolean playlistExpandable;
    private boolean pendingExpand;
    /**
     * Set when the activity hands over a retained instance across a configuration change, and
     * cleared again on the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Records a refresh progress request that arrived before the menu existed. onCreateOptionsMenu
     * replays it by calling startRefresh.
     */
    private boolean progressWhenReady;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. Receivers compare
     * it with the no-track string to decide whether to overwrite or blank the title.
     */
    private String statusText;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Constructor
    public Audio143362()
    {

        // Service connection
        this.audioConnection = new ServiceConnection()
        {
            // Runs once a bind succeeds. It shows state right away, then reconciles the activity's
            // list with the service's and finally runs any startup playback, in that order.
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            { // called when the service is bound to this activity

                // The binder holds the service through serviceReference, and get() may yield null.
                // The checks below tolerate a null audioService.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                serviceConnected = true;
                // Updated before the reconciliation so the controls reflect the service
                // immediately. The UI shows the idle state if the service is busy with another
                // list.
                updatePlaybackUi();

                // When reconnecting to a service that is paused on this list, the time display
                // resumes blinking, which onStop had stopped.
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlayState() == AudioService.PlayState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }

                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // When the service already holds this playlist, the activity adopts the
                        // service's object. Both then share one current index and shuffle order,
                        // and the adapter is pointed at it so rows reflect playback.
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            // startIndex 0 and autoplay off keep the hand-over from starting
                            // playback by itself. Only an explicit play intent starts a track.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Assumes onCreate has set recycler. The adapter may still be null if
                            // refreshList has not run, and then only the field changes.
                            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // The service has no list, or an empty one, so it is given this activity's
                        // list. Every hand-over in this class is followed by resetting
                        // startIndex to 0 and, usually, turning autoplay off.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Unlike refreshList, this path plays the startup track regardless of the
                    // service's current state, because it runs at connection time. pendingExpand
                    // is cleared either way so track 0 is not also played.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingExpand = false;
                    }
                    else if (pendingExpand)
                    {
                        playTrack(0);
                        pendingExpand = false;
                    }
                }

                // Refreshed last because currentShuffleMode and currentRepeatMode can fall back to
                // the service's modes, which only became available with this connection.
                updateShuffleIndicator(currentShuffleMode());
                updateRepeatIndicator(currentRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            { // called when the service is unbound from this activity
                // Only the flag changes. bindRequested stays true, so onStart will not bind again
                // until onStop has unbound the dropped connection.
                serviceConnected = false;
            }

        };

        // Cache connection
        this.cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            { // called when the service is bound to this activity
                // Same binder shape as the audio connection. Here the result is used without a
                // null check, so a cleared reference would throw on selectCache.
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;
                // Selects the shared cache file first, then starts a merge load of this screen's
                // own cache file. Any other cache call made before this callback sees whatever the
                // service held before.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.startMergeLoad("Audio143362_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            { // called when the service is unbound from this activity
                cacheBound = false;
                // The observer is dropped with the connection, and cacheBound false tells other
                // code that the service reference may be stale.
                cacheObserver = null;
            }

        };

        // Blinking while paused
        this.blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // Each tick flips the time view between visible and invisible. blinkVisible holds
                // the state for the next tick, so two ticks complete one blink.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Seek bar updates
        this.progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                // Reads the service position once per second and reschedules itself only while the
                // service is playing. A pause or stop therefore ends the loop after the next tick,
                // and updatePlaybackUi or a Playing broadcast restarts it.
                if (audioService != null && seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 means the service has no position. The time shows "0:00", and SeekBar
                    // clamps the -1 progress to its minimum.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    }

    // Return "Listening to MY_TITLE" or other requested string, for sharing
    private String listeningText(AudioItem item)
    {
        // Builds share text as the title, then an optional parenthesised artist, album and year,
        // then the URI when the item allows sharing it. For title "Song", artist "A", no album,
        // year "1999" and a non-shareable URI, the text is "Song (A, 1999)". The result is always
        // passed through the listening_to format.
        String textTrackTitle = "";

        if (item != null)
        {
            String rawTitle = item.title;
            if (rawTitle != null && rawTitle.length() > 0)
            {
                String rawArtist = item.artist;
                String rawAlbum = item.album;
                String rawYear = item.year;

                boolean hasArtist = rawArtist != null && rawArtist.length() > 0;
                boolean hasAlbum = rawAlbum != null && rawAlbum.length() > 0;
                boolean hasYear = rawYear != null && rawYear.length() > 0;

                textTrackTitle = rawTitle;

                // Whichever of artist, album and year are present appear comma-separated in that
                // order. Album and year alone give "(Album, 1999)", and year alone gives "(1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    textTrackTitle += " (";
                    if (hasArtist)
                    {
                        textTrackTitle += rawArtist;
                        if (hasAlbum)
                        {
                            textTrackTitle += ", " + rawAlbum;
                        }
                        if (hasYear)
                        {
                            textTrackTitle += ", " + rawYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        textTrackTitle += rawAlbum;
                        if (hasYear)
                        {
                            textTrackTitle += ", " + rawYear;
                        }
                    }
                    else if (hasYear)
                    {
                        textTrackTitle += rawYear;
                    }
                    textTrackTitle += ")";
                }

                // The URI is appended after a space only when the title part is non-empty. The
                // title branch always makes it non-empty, so the check only matters if this logic
                // moves.
                if (item.hasShareableUri())
                {
                    if (textTrackTitle.length() > 0)
                    {
                        textTrackTitle += " ";
                    }
                    textTrackTitle += item.uri;
                }
            }
            else
            {
                // Without a title the raw URI stands alone, with no metadata and no second copy of
                // the URI. A null or empty URI leaves the text empty, so listening_to receives "".
                rawTitle = item.uri;
                if (rawTitle != null && rawTitle.length() > 0)
                {
                    textTrackTitle = item.uri;
                }
            }

        }

        return getString(R.string.listening_to, textTrackTitle);
    }

    // Apply audio file as alarm or ringtone once storage permission is granted
    private void applyAudioWithPermission(int requestCode, int trackIndex)
    {
        // Stored first so the dialog listener, the permission callback and the settings round trip
        // can all resume the same operation. requestCode is one of the MENU_GROUP sound ids and
        // also serves as the permission request code.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );

        // Without storage permission nothing is set now. The ringtone call happens later in
        // onRequestPermissionsResult, using pendingTrackIndex.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has denied the permission before. An explanation dialog is shown
            // first, and only its OK button issues the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // One listener serves both buttons, and which tells them apart.
                                // Cancel and any unexpected value clear the pending operation, so
                                // a stale index cannot be used later.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1; // cancel
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode rather than the method parameter
                                        // because this runs later. The value is unchanged unless
                                        // another request has started in between.
                                        ActivityCompat.requestPermissions(
                                                Audio143362.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;

                                    default:
                                        pendingRequestCode = -1; // cancel
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }

                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Back or a tap outside the dialog cancels it the same way Cancel
                                // does.
                                pendingRequestCode = -1; // cancel
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // Asynchronous callback, onRequestPermissionsResult, continues set file op
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        { // we have permission

            // Permission is already granted, so the sound is set right away. A requestCode outside
            // the three sound groups sets nothing, but the pending state is still cleared.
            switch (requestCode)
            {
                case MENU_GROUP_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        }

    }

    // Ask the playlist manager to load the saved playlist if it is not older than maxFileAge
    private void startPlaylistLoad(long maxFileAge)
    {

        // Asks the playlist manager service to load the saved playlist file. The outcome arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver, and NOT_LOADED triggers expandPlaylist. onCreate passes 0L when
        // a track-info fetch or dialog was pending, and one day otherwise.
        Intent intent = new Intent(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.action.LOAD",
                null, this, Audio143362_PlaylistManager.class);

        // The same file name is used by savePlaylist, expandPlaylist and the download-and-play
        // load intent, so all of them read and write one saved playlist.
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME",
                "Audio143362_playlist.json");
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAge);

        startService(intent);
    }

    // Show the track info dialog for the given item and stream metadata
    private void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {

        // Clears the fetch state immediately. A recreation after this point then saves no pending
        // item and does not restart the fetch.
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (handler != null)
        {

            final AudioItem audioItem = item;
            final StreamMetadata streamMetadata = metadata;

            // Posted so dialog and view work happens on the handler's thread even when a
            // background task's callback calls this method.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {

                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String itemTitle;
                    String shoutCastLine;

                    String newline = System.getProperty("line.separator");

                    // Compared by reference to the shared empty instance. Only real metadata adds
                    // the song line and the listener statistics.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty())
                    {
                        if (streamMetadata.getSongTitle().length() > 0)
                        {
                            // For station title "Radio" and song "Tune", the title becomes
                            // "Radio", two line separators, then "Tune". An empty song title
                            // leaves the station title alone.
                            itemTitle = audioItem.title + newline + newline + streamMetadata.getSongTitle();
                        }
                        else
                        {
                            itemTitle = audioItem.title;
                        }

                        // A non-zero streamStatus reads as online. Four more lines follow for
                        // current and unique listeners, peak, maximum and bitrate, each separated
                        // by the platform line separator and with no trailing one after bitrate.
                        shoutCastLine = getString(streamMetadata.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                                )
                                + newline;
                        shoutCastLine += getString(R.string.metadata_current_listeners,
                                streamMetadata.currentListeners, streamMetadata.uniqueListeners
                        ) + newline;
                        shoutCastLine += getString(R.string.metadata_peak_listeners,
                                streamMetadata.peakListeners
                        ) + newline;
                        shoutCastLine += getString(R.string.metadata_max_listeners,
                                streamMetadata.maxListeners
                        ) + newline;
                        shoutCastLine += getString(R.string.metadata_bitrate,
                                streamMetadata.bitrate
                        );

                    }
                    else
                    {
                        itemTitle = audioItem.title;
                        shoutCastLine = "";
                    }

                    trackInfoTitle = itemTitle;
                    trackInfoShoutcast = shoutCastLine;
                    // Streams show no artist, album or year, so those sections are blanked.
                    // Otherwise onPrepareDialog would show values left over from a previous file's
                    // tags.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0; // reset when building new dialog

                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isChangedHtml(audioItem.uri);
                }
            });

        }
    }

    // Update the shuffle button for the given shuffle mode
    private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode)
    {

        // Looked up on every call rather than cached, so this also works after the views are
        // recreated.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;

            // SEQUENTIAL shows the shuffle icon in the inactive color. SHUFFLE keeps whatever icon
            // is set and only applies the active color. Any other value resets to the icon with
            // the inactive color and returns before the shared filter below.
            switch (newShuffleMode)
            {

                case SEQUENTIAL:
                    shuffleButton
                            .setImageDrawable(getResources().getDrawable(
                                            R.drawable.ic_shuffle_black_24dp
                                    )
                            );
                    color = themeColorAlt;
                    break;

                case SHUFFLE:
                    color = themeColor;
                    break;

                default:
                    shuffleButton
                            .setImageDrawable(getResources().getDrawable(
                                            R.drawable.ic_shuffle_black_24dp
                                    )
                            );
                    shuffleButton.setColorFilter(themeColorAlt,
                                    PorterDuff.Mode.SRC_IN
                            );
                    return;
            }

            shuffleButton.setColorFilter(color,
                            PorterDuff.Mode.SRC_IN
                    );
        }
    }

    // Set the shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText)
    {

        Playlist p;

        // The new mode goes to the activity's list first, and shuffling reorders it right away.
        // With no playlist yet, only the service, the indicator and the stored preference change.
        p = playlist;
        if (p != null)
        {
            p.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                p.shuffle();
            }
        }

        // The service's list is updated separately because it may be a different object. It is
        // reshuffled only when it does not already share the activity list's shuffle order, or
        // when the activity has no list.
        p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null)
        {
            p.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null ? !p.sharesShuffleOrderWith(playlist) : true)
                {
                    p.shuffle();
                }
            }

        }

        updateShuffleIndicator(newShuffleMode);

        // The mode is saved under "PLAYLIST_MODE", which storedShuffleMode reads back. commit
        // writes synchronously, so the next currentShuffleMode call sees the new value.
        SharedPreferences preferences = preferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast, while the shuffle button passes a message.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    // Update the repeat button for the given repeat mode
    private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode)
    {
        // Each mode chooses an icon and a color, and one filter call after the switch applies the
        // color. The default case applies its own filter and returns.
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            int color;

            // OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in
            // the active color, and ALL_TRACKS the repeat icon in the active color.
            switch (newRepeatMode)
            {

                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    color = themeColorAlt;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            )
                    );
                    color = themeColor;
                    break;

                // The colorPrimary filter set in this case is replaced by the themeColor filter
                // applied after the switch, so ALL_TRACKS ends up in themeColor.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    repeatButton.setColorFilter(themeColorAlt,
                                    PorterDuff.Mode.SRC_IN
                            );
                    return;
            }

            repeatButton.setColorFilter(color,
                            PorterDuff.Mode.SRC_IN
                    );
        }
    }

    // Repeat mode
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText)
    {

        // The service and the activity list are updated independently, and each is skipped when
        // null. The preference under "REPEAT_MODE" is what later calls to currentRepeatMode
        // return.
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences preferences = preferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    // Pops up an OK/Cancel confirmation dialog
    private void showConfirmDialog(
            String dialogText,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener
    )
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener is wired to both OK and Cancel, and it branches on the button id. A
        // dismissal without a button goes only to cancelListener.
        AlertDialog aDialog = builder.setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create();
        aDialog.show();
    }

    // Adjusts the visibility of the play and pause buttons
    private void updateControls(boolean isPlaying)
    {

        final ImageButton play, pause;

        // Playing counts only when the service is on this playlist. Another list playing shows the
        // play button here, and exactly one of play and pause is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // The views are looked up lazily and cached. A layout without either button is tolerated.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        play = playButton;

        if (play != null)
        {
            if (isPlaying)
            {
                play.setVisibility(View.GONE);
            }
            else
            {
                play.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        pause = pauseButton;

        if (pause != null)
        {
            if (isPlaying)
            {
                pause.setVisibility(View.VISIBLE);
            }
            else
            {
                pause.setVisibility(View.GONE);
            }
        }

    }

    // Is the given address different from the last one that failed?
    private boolean isChangedHtml(String html)
    {
        // Returns false for a null address, and true when the address differs from lastBadHtml.
        // With lastBadHtml null and address "a", "a".equals(null) is false, so the result is true.
        boolean changed = false;

        if (html != null)
        {
            changed = !html.equals(lastBadHtml);
        }

        return changed;
    }

    // Whether the cached file for the given cache name exists
    private boolean isCachedFilePresent(String cacheFileName)
    {
        // Checks short-circuit in order, so a missing cache service or an empty name returns false
        // without touching the file system. The name is resolved to a full path by the cache
        // service.
        return audioCacheService != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(audioCacheService.getItemFilePath(cacheFileName)).exists();
    }

    // Request write settings permission
    private void requestWriteSettings(int requestCode, int trackIndex)
    {

        // Saves the pending operation, then explains why the system write-settings screen is
        // needed. Only OK opens that screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1; // cancel
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Asynchronous callback, onActivityResult, continues set file op
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The screen is opened for this package's own settings entry. Its
                                // result code is not relied on, because onActivityResult checks
                                // canWriteSettings again when REQ_READ_SETTINGS returns.
                                intent.setData(Uri.parse("package:com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru"));
                                startActivityForResult(intent, REQ_READ_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1; // cancel
                                pendingTrackIndex = -1;
                                break;
                        }

                    }

                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1; // cancel
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Point the service at the given playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded or expanded list to the service while keeping its current track
        // where possible. Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service still holds exactly the activity's old list object, no index
                // work is needed and the new list is handed over below. Otherwise the service's
                // list must be the same playlist, or the service keeps its own list and this
                // method returns.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's current index is kept when it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // list, first as an item, then by URI. No current item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            index = newPlaylist.indexOfItem(currentTrack);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged. A kept service index is applied to the new list as is, so both
                    // lists are expected to order tracks alike.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's play state is copied into the new list whenever the service had a
                // list, so rows and saves show the real state.
                newPlaylist.playbackState = audioService.getPlayState();
            }

            // The list is handed over even when the service had none, and startIndex is reset as
            // in every other hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Pop up a little non-interactive toast message
    private void showToast(String toastText)
    {
        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0)
        {
            // One Toast is reused with new text, so quick successive messages replace each other
            // rather than queueing.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // Apply theme colors
    private void applyThemeColors(int textColor)
    {
        ImageView imageView;

        // Get toolbar style
        if (textColor == -1)
        {
            // A textColor of -1 asks for the toolbar theme's active color. When the theme
            // attribute is missing, themeColor keeps its current value.
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                themeColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else
        {
            themeColor = textColor;
        }

        // The inactive color starts equal to the active one and is replaced by the theme's
        // inactive variant when a toolbar theme exists.
        themeColorAlt = themeColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            themeColorAlt = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), themeColor);
        }

        // Every control is tinted independently, and any missing view is skipped. Shuffle and
        // repeat get the inactive tint here, and their indicator methods later repaint them for
        // the real mode.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

    }

    // Use selected audio file as a ringtone, notification sound or alarm sound
    private void setRingtone(int trackIndex, int ringtoneType)
    {

        // Checks are made in order: mounted storage, a playlist, a valid index, not a live stream,
        // and phone hardware for the ringtone type. Each failure shows its own long toast and
        // stops.
        if (isStorageMounted())
        {

            if (playlist != null)
            {
                AudioItem item = null;

                // An invalid index leaves item null, which reports could-not-get-item rather than
                // throwing.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(
                                        R.string.unable_to_set_live_stream,
                                        typeLabel(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // Only set a ringtone on devices with telephony hardware
                    if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // The actual work happens in SetRingtoneService, which is given the item, the
                // playlist's audio folder and the RingtoneManager type. Its result broadcasts go
                // to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_ITEM",
                        item
                );
                intent.putExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_FOLDER",
                        playlist.audioFolder
                );
                intent.putExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType
                );
                startService(intent);

            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            typeLabel(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }

    }

    // Set text of status total time display
    private void setTotalTime(String text)
    {
        // Lazily finds and caches the view. The text is dropped when the layout has no time_total.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    // Play the given track
    private void playTrack(int trackIndex)
    {
        // Moves the playlist's selection first, even when no service is connected yet. A later
        // play or connection then starts from this index.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The track is taken from the adapter, so trackIndex must be a position in the adapter's
        // list. recycler is assumed set by onCreate.
        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

        if (item != null)
        {
            // Without a service nothing starts, and the call does not queue the request.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // The play action and class come from the service instance. TRACK_INDEX tells the
                // service which track to start.
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                audioIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX",
                        trackIndex);
                startService(audioIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;

                // If the connection has not arrived yet, a bind is requested with the same intent.
                // Otherwise the UI is refreshed now, and broadcasts keep it current afterwards.
                if (!serviceConnected)
                {
                    this.bindRequested = true;
                    bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }

            }
        }

    }

    // Set text of status view that shows how many seconds we have played the current track
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    // Event tracking: return lowercase event prefix
    private static String eventName()
    {
        // Evaluates to "audio_event". Callers discard the value.
        return "Audio".toLowerCase() + "_event";
    }

    // "Ringtone" or "Notification sound" or "Alarm sound", for toasts
    private String typeLabel(int ringtoneType)
    {

        int labelResourceId;

        // Maps the three RingtoneManager types to label strings. Any other type throws
        // IllegalArgumentException, so callers pass only those constants.
        switch (ringtoneType)
        {

            case RingtoneManager.TYPE_RINGTONE:
                labelResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelResourceId);
    }

    // Set track title text in status bar
    private void setTrackTitle(String text)
    {

        // statusText is recorded even if the view is missing, because receivers and
        // updatePlaybackUi decide from it whether to replace the title.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    // Have the playlist manager expand and save the playlist
    private void expandPlaylist()
    {

        // Asks the playlist manager to rebuild the playlist from the four resource arrays and save
        // it. The finished list returns through the PLAYLIST_EXPANDED broadcast, and startRefresh
        // shows progress until then.
        Intent intent = new Intent(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio143362_PlaylistManager.class);

        // Configure expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the resource-built playlist in onCreate, so isSamePlaylist can match lists
        // built either way.
        expander.id = "Audio143362/playlist_5";
        expander.fillMode = Playlist.FillMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The expander's list is handed to the manager through a static setter before the intent
        // is sent, so the service finds it when the intent arrives.
        Audio143362_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio143362_track_files);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio143362_track_titles);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio143362_track_descriptions);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio143362_track_types);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME",
                "Audio143362_playlist.json");
        // Saving after expanding means PLAYLIST_EXPANDED needs no savePlaylist call, unlike
        // PLAYLIST_LOADED.
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefresh();
    }

    // Create RecyclerView adapter and connect it to the RecyclerView
    private void refreshList()
    {
        // Does nothing before onCreate has set up the recycler.
        if (recycler == null)
        {
            return;
        }

        // The adapter is created only once, and later calls swap in the new playlist so the list
        // keeps its position and listeners.
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new TrackListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio143362
            ));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The list scrolls to the position that saveListPosition stored when the screen last
        // paused.
        restoreListPosition();

        // Startup playback is decided here only when a service is already connected. Otherwise
        // autoPlayTrack stays set for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {

                // See if the service is already playing this playlist
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only while the service is stopped, or when it is paused on a
                // different list. A track already playing from this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(autoPlayTrack);
                }
                // Consumed even when nothing started, so a later refresh or reconnection does not
                // replay the launch request.
                autoPlayTrack = -1;
            }
            else
            {
                // With no startup track and no pending expansion there is nothing to play.
                // pendingExpand is already false on this path.
                if (!pendingExpand)
                {
                    return;
                }

                // See if the service is already playing this playlist
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
            }
            pendingExpand = false;
        }

    }

    // The shared preferences holding the shuffle and repeat modes
    private SharedPreferences preferences()
    {
        // One named preferences file holds both modes. The list position uses getPreferences, a
        // separate file private to this activity.
        return getSharedPreferences(
                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioActivity", Context.MODE_PRIVATE
        );

    }

    // Get RepeatMode currently in preferences, or default if not defined
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = storedRepeatMode();

        // storedRepeatMode returns null only when preferences are unavailable. Then the mode comes
        // from the activity list, the service, or OFF, in that order.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Get ShuffleMode currently in preferences, or default if not defined
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = storedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // RepeatMode in app preferences, or null if the preferences are unavailable
    private Playlist.RepeatMode storedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = preferences();
        if (preferences != null)
        {
            // A missing key yields OFF, so the stored mode is never null while preferences exist.
            // A saved name that matches no enum constant makes valueOf throw
            // IllegalArgumentException.
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String playlistModeName = preferences.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(playlistModeName);
        }

        return repeatMode;
    }

    // ShuffleMode in app preferences, or null if the preferences are unavailable
    private Playlist.ShuffleMode storedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = preferences();
        if (preferences != null)
        {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String playlistModeName = preferences.getString("PLAYLIST_MODE", defaultValue);
            // As with repeat, an absent key gives SEQUENTIAL, and an unknown stored name throws
            // from valueOf.
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        return shuffleMode;
    }

    // Scroll the list to its saved position
    private void restoreListPosition()
    {
        SharedPreferences options = getPreferences(MODE_PRIVATE);

        if (options != null)
        {
            // Defaults to the top when nothing was saved. Without a layout manager the saved index
            // is ignored.
            int firstVisibleItem = options.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    // Save the list position and the playlist state
    private void saveListPosition()
    {
        // Stores the first fully visible row rather than a partial one, so restoring does not show
        // a half-cut row at the top.
        if (layoutManager != null)
        {
            // Find first completely visible list view item
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Fall back to the top of the list
            if (itemIndex == RecyclerView.NO_POSITION)
            {
                // NO_POSITION is -1, returned when no row is fully visible, for example on an
                // empty list. The top is stored instead.
                itemIndex = 0;
            }

            SharedPreferences options = getPreferences(MODE_PRIVATE);
            if (options != null)
            {
                SharedPreferences.Editor editor = options.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null)
                    {
                        // The play state and current index are stored alongside the position
                        // whenever a playlist exists.
                        editor.putString(
                                "playerState", playlist.playbackState.name()
                        );
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    // Is the service playing this activity's playlist?
    private boolean isPlayingThisPlaylist()
    {
        // Guards most UI reactions. A service with no list, or another list, counts as not playing
        // this one.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Are we allowed to modify system settings?
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before Android 6.0 the write-settings permission is granted at install, so true is
        // assumed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    // Has the device phone hardware capability? (i.e., not a tablet?)
    private boolean hasPhoneHardware()
    {
        // A missing TelephonyManager counts as phone hardware. Only PHONE_TYPE_NONE counts as
        // lacking it.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Does the device have mounted storage?
    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Activate the refresh action progress, or remember to do so once the menu exists
    private void startRefresh()
    {
        // Expanding the refresh item's action view shows the progress indicator. Before the menu
        // exists the request is remembered and onCreateOptionsMenu replays it.
        if (this.refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    // Stop refresh action
    private void stopRefresh()
    {
        if (refreshItem != null)
        { // may be null if the menu is not yet created
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even when there is no menu item, so a request that was never shown is not
        // replayed.
        progressWhenReady = false;
    }

    // Update the status views
    private void updatePlaybackUi()
    {

        int currentPosition;
        String currentTimeText;
        int totalTime;
        String totalTimeText;

        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {

            // The seek bar is active only when the service is on this playlist. Otherwise
            // everything is reset to the no-track state in the else branch.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The maximum is set before the progress because SeekBar clamps progress to
                    // its current maximum. A position beyond an older, shorter maximum would
                    // otherwise be cut short.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing meaningful is shown
                    // yet, so text set by broadcasts is not overwritten.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))
                    )
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means no position. The bar then starts at 0 and the time shows "0:00".
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTime(currentTimeText);

                    // A duration of -1 shows "0:00" for the total rather than a formatted negative
                    // time.
                    totalTime = audioService.getDuration();
                    totalTimeText = (totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    setTotalTime(totalTimeText);

                    // Starts the once-per-second updater only while playing. Each call while
                    // playing posts another delayed run.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every update. Only touch changes seek, and only
                // while this list is playing, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                                   {
                                                       @Override
                                                       public void onProgressChanged(SeekBar seekBar,
                                                                                     int progress,
                                                                                     boolean fromTouch
                                                       )
                                                       {
                                                           if (fromTouch && audioService != null)
                                                           {
                                                               if (isPlayingThisPlaylist())
                                                               {
                                                                   audioService.seekTo(progress);
                                                               }
                                                               setCurrentTime(
                                                                       TimeFormatter.format(progress)
                                                               );
                                                           }
                                                       }

                                                       @Override
                                                       public void onStartTrackingTouch(
                                                               SeekBar seekBar
                                                       )
                                                       {
                                                       }

                                                       @Override
                                                       public void onStopTrackingTouch(
                                                               SeekBar seekBar
                                                       )
                                                       {
                                                       }

                                                   }
                );

                // audioService is non-null in this branch, so its play state can be read directly.
                updateControls(audioService.isPlaying());

            }
            else
            { // no player
                // With no matching player the bar is disabled, times and title are reset, blinking
                // stops, and rows are redrawn so none looks current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    // Save playlist
    private void savePlaylist()
    {
        // Like expandPlaylist, the list is handed over through the manager's static setter before
        // the SAVE intent reaches the service. A PLAYLIST_SAVED broadcast follows.
        Intent intent = new Intent(
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.action.SAVE",
                null, this, Audio143362_PlaylistManager.class);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME",
                "Audio143362_playlist.json");
        Audio143362_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Stop blinking
    private void stopBlinking()
    {

        // Does nothing before the time view has been found. Otherwise the view is left visible,
        // not halfway through a blink.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // OnTrackClickListener Methods
    //

    // Respond to user act to play a list item
    @Override
    public void onTrackClick(int position)
    {

        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int index)
    {

        // The item id of every entry carries the track index and the group id carries the action.
        // onContextItemSelected decodes both.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            // The track-info entry is offered only when the item exists. A missing item gets a
            // generic header and only the sound and share entries.
            menu.setHeaderTitle(item.title);
            menu.add(
                    MENU_GROUP_TRACK, index, 0, R.string.audio_context_menu_track_info
            );
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs phone hardware as well as permission from allowRingtone.
        // setRingtone repeats the hardware check.
        if (allowRingtone && hasPhoneHardware())
        {
            menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotification)
        {
            menu.add(
                    MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound
            );
        }
        if (allowAlarm)
        {
            menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (allowShare)
        {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }

    }

    // Return title for analytics tracking
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics use the activity title string, and several handlers call this and discard the
        // result.
        return getString(R.string.Audio143362_activity_title);
    }

    // Return top-level UI element type for analytics tracking
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Gets parent class names
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Return true if this is a detail activity
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Determines if a parent activity is accessible from this activity
    @Override
    protected boolean isParentReachable()
    {
        // The reachability check uses the "material" theme name.
        String theme = "material";
        return parentChecker.isReachable(this, theme);
    }

    // Return true to enable toolbar; false to disable
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //
    // Activity Lifecycle Methods
    //

    // Continue a pending set-file operation once write settings permission was granted
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Only the write-settings round trip is handled here. With permission now granted, the
        // stored operation goes through applyAudioWithPermission, which adds the storage check.
        // Otherwise it is dropped.
        if (requestCode == REQ_READ_SETTINGS)
        {
            if (canWriteSettings())
            {
                // We got permission; complete set file op
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    applyAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // super also sees the result for every request code, including REQ_READ_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);

    }

    // Respond to hardware Back button
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //
    // Controller Methods
    //

    // Respond to the player control buttons
    @Override
    public void onClick(View button)
    {

        // Routes by view id, so the same listener can serve every control button.
        if (button == null)
        {
            return;
        }

        int id = button.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {

                // Play hands the list to the service and starts the list's current track, or index
                // 0 with no list. PLAYER_TYPE is always 0 here, whatever onStart read into
                // playerType.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                audioIntent.putExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX",
                        (playlist != null
                                ? playlist.getCurrentIndex()
                                : 0
                        )
                );
                audioIntent.putExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0
                );
                startService(audioIntent);

                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent audioIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()
                );
                startService(audioIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()
                );
                startService(audioIntent);
            }
        }
        else if (id == R.id.prev)
        {

            // Previous and next go to the service only while it is playing this list. Otherwise
            // the selection moves locally and rows are redrawn, with no playback.
            if (isPlayingThisPlaylist())
            {
                Intent audioIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()
                );
                startService(audioIntent);
            }
            else if (playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else if (id == R.id.next)
        {

            if (isPlayingThisPlaylist())
            {
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()
                );
                startService(audioIntent);
            }
            else if (playlist != null)
            {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }

        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE. Any non-sequential mode counts as on and
            // turns shuffle off.
            Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE, getString(
                                R.string.audio_shuffle_is_on
                        )
                );
            }
            else
            {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL, getString(
                                R.string.audio_shuffle_is_off
                        )
                );
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, getString(
                                    R.string.repeating_current_song
                            )
                    );
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, getString(
                                    R.string.repeating_all_songs
                            )
                    );
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)
                    );
                    break;

                default:
                    break;
            }
        }

    }

    // Respond to user act to use context menu
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {

        // The item id holds the track index set by onTrackContextMenu. -1 marks items that did not
        // come from the track menu and goes to super.
        int trackIndex = menuItem.getItemId();

        if (trackIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item;
        boolean refresh;

        // The group id selects the action. Ids 11 to 19 are literal codes for cache and playback
        // actions, and any other group goes to super.
        switch (menuItem.getGroupId())
        {
            // Track info only shows the progress dialog. Its onPrepareDialog starts the fetch for
            // pendingItem.
            case MENU_GROUP_TRACK:
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        pendingItem = item;
                        this.showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                // Setting a sound needs write-settings permission first, then storage permission.
                // With write settings already allowed, the chain starts at the storage check.
                if (allowRingtone)
                {
                    if (canWriteSettings())
                    {
                        applyAudioWithPermission(MENU_GROUP_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(MENU_GROUP_RINGTONE, trackIndex);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (allowNotification)
                {
                    if (canWriteSettings())
                    {
                        applyAudioWithPermission(MENU_GROUP_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(MENU_GROUP_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (allowAlarm)
                {
                    if (canWriteSettings())
                    {
                        applyAudioWithPermission(MENU_GROUP_ALARM, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(MENU_GROUP_ALARM, trackIndex);
                    }
                }
                break;

            // Share builds text from listeningText and sends a plain-text ACTION_SEND. Missing
            // playlist or item shows a toast and sends nothing.
            case MENU_GROUP_SHARE:
                Intent shareIntent = null;
                if (allowShare)
                {
                    if (playlist != null)
                    {

                        item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String text = listeningText(item);
                            // listeningText wraps its result in listening_to, so this fallback to
                            // the app name applies only when that result is empty.
                            if (text.length() == 0)
                            {
                                text = getString(
                                        R.string.listening_to, AppInfo.getAppName(this, appInfoId)
                                );
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download and play applies only to downloadable, non-live items. A play intent is
            // prepared now and wrapped in a PendingIntent that the cache service can send once the
            // download is complete.
            case 11: // download and play
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                    {

                        // PendingIntents that match on action, component and request code share
                        // one identity, and with flags 0 an existing match keeps its old extras. A
                        // fresh code from RequestIds.next() keeps this track's extras from being
                        // replaced by an earlier request's.
                        int pendingId = RequestIds.next();
                        Playlist list = playlist;
                        String title = item.title;

                        // The play intent names the track, player type 0, playlist id, the
                        // manager's action prefix and, when available, the title.
                        Intent playerIntent = new Intent(
                                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.PLAY",
                                null, this, AudioService.class
                        );

                        playerIntent.putExtra(
                                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX",
                                trackIndex
                        );
                        playerIntent.putExtra(
                                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0
                        );
                        if (list != null)
                        {
                            playerIntent.putExtra(
                                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_ID",
                                    list.id
                            );
                        }
                        playerIntent.putExtra(
                                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio143362_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty())
                        {
                            playerIntent.putExtra(
                                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TITLE", title
                            );
                        }

                        // A second PendingIntent, for loading the saved playlist file, travels
                        // inside the play intent so its receiver can ask the playlist manager for
                        // this screen's list.
                        Intent loadIntent = Audio143362_PlaylistManager.createLoadIntent(this, "Audio143362_playlist.json");
                        PendingIntent plmLoadPendingIntent = PendingIntent.getService(this, RequestIds.next(), loadIntent, 0);
                        playerIntent.putExtra(
                                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_LOAD_INTENT",
                                plmLoadPendingIntent
                        );

                        PendingIntent playPendingIntent = PendingIntent.getService(this, pendingId, playerIntent, 0);

                        if (playPendingIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts the service with the same play PendingIntent and
                            // AUTOPLAY set to true.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                final Intent downloadCacheIntent = new Intent(
                                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class
                                );
                                downloadCacheIntent.putExtra(
                                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", item.uri
                                );
                                downloadCacheIntent.putExtra(
                                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", true
                                );
                                downloadCacheIntent.putExtra(
                                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY_INTENT",
                                        playPendingIntent
                                );
                                startService(downloadCacheIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();

                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                    }
                }
                break;

            // Plain download uses the same eligibility test as download and play, but with
            // AUTOPLAY false and no play intent.
            case 12: // download
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            final Intent cacheIntent = new Intent(
                                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class
                            );
                            cacheIntent.putExtra(
                                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", item.uri
                            );
                            cacheIntent.putExtra(
                                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", false
                            );
                            startService(cacheIntent);
                        }
                        else
                        {
                            audioCacheService.requestDownload(item.uri);
                        }
                    }
                }
                break;

            // Aborting needs the bound cache service. Without it the request is dropped.
            case 13: // abort download
                if (playlist != null && audioCacheService != null)
                {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: // play
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service is on this list and the chosen row is its
            // current track. Other rows do nothing.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()
                    );
                    startService(audioIntent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()
                    );
                    startService(audioIntent);
                }
                break;

            // Reset progress on the playing track also seeks the player to 0. On any other track
            // only the stored cache progress is cleared, and only with a bound cache service.
            case 18: // reset the playback progress
                if (audioService != null && playlist != null)
                {
                    refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                        }

                        refresh = true;

                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting goes through a DELETE intent when the cache service is not bound, and
            // otherwise calls it directly.
            case 19: // delete download
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                    {

                        if (audioCacheService == null)
                        {
                            final Intent deleteCacheIntent = new Intent(
                                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class
                            );
                            deleteCacheIntent.putExtra(
                                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", item.uri
                            );
                            startService(deleteCacheIntent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(item.uri);
                        }

                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached by every handled group, so true is returned even when a guard skipped the
        // action.
        return true;
    }

    // The initial call to build the interface
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is created here and used by onStart and onStop to register
        // receivers, so both depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio143362_activity_title);

        // The stub is present only in layouts that use it. Inflating it puts music_controls in its
        // place.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout rather than
            // taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // R.id.recycler must exist in the layout, because it is dereferenced without a check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The app id is looked up only once per instance.
        if (appInfoId == -1)
        {
            appInfoId = AppInfo.getAppId(this);
        }

        // Set when track info was showing or being fetched before a restart
        boolean refreshing = false;

        // Restores the dialog and menu state written by onSaveInstanceState. The key names must
        // match those used there.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a track-info fetch was interrupted. The showDialog state
            // restored by the framework reruns it through onPrepareDialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                refreshing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is applied immediately, so the screen does not flash the no-track
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // What track to play on startup?
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no startup track. The value is used once the service connects or the list
            // is refreshed.
            // A recreated screen keeps the autoplay still pending, not the launch's again.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always cleared here, so the pendingExpand branches run only if other code sets it.
        pendingExpand = false;

        // When the manager is already loading or expanding, no second request is sent, and the
        // result arrives by broadcast once onStart registers the receiver.
        if (!Audio143362_PlaylistManager.isLoadingOrExpanding(this))
        {

            // Does the playlist need expansion?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio143362_track_types,
                    R.array.Audio143362_track_files
            );

            // An expandable playlist is loaded from its saved file. A missing or too-old file
            // leads to expansion through the PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable)
            {
                // Load from file or expand via PlaylistManager
                needRefreshAction = true;

                boolean expired = refreshing || showingTrackInfo;
                // A maximum age of 0L is passed while a track-info fetch or dialog is pending, and
                // DAY_IN_MILLIS (86,400,000 ms) otherwise.
                long maxAge = (expired ? 0L : DateUtils.DAY_IN_MILLIS);

                startPlaylistLoad(maxAge);

            }
            else
            {

                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new
                    Playlist.PlaylistExpander(this);

                // The id must match expandPlaylist's, so playlists built here and by the manager
                // compare as the same playlist.
                expander.id = "Audio143362/playlist_5";

                expander = expander.withResources(this, R.array.Audio143362_track_files,
                        R.array.Audio143362_track_titles,
                        R.array.Audio143362_track_descriptions,
                        R.array.Audio143362_track_types
                );

                expander.fillMode = Playlist.FillMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();

                // The playlist is built synchronously from the four resource arrays, with the
                // stored modes applied.
                playlist = expander.build();

                // The service is normally not connected this early, so any startup track waits for
                // onServiceConnected.
                refreshList();

            }

        }
        else
        {
            // On a fresh start the expandable state is computed again. After recreation the
            // restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio143362_track_types,
                        R.array.Audio143362_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress keeps its toolbar progress across recreation.
            if (Audio143362_PlaylistManager.isExpanding(this))
            {
                startRefresh();
            }

        }

        // Hardware volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create and display our ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded now, and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, adLayout);

        // Get current display orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is recorded only when a default display is available. Otherwise
        // it stays -1.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's colors. onToolbarSwatchReady may apply
        // real swatch colors later.
        applyThemeColors(-1);
    }

    // Create dialog
    @Override
    protected Dialog onCreateDialog(int id)
    {

        Dialog dialog;
        LayoutInflater inflateFactory;

        // Dialogs are built once per id and cached by the framework, so only structure belongs
        // here. Content is filled in by onPrepareDialog.
        switch (id)
        {

            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            case TRACK_INFO_DIALOG_ID:
                inflateFactory = LayoutInflater.from(this);
                trackInfoView = inflateFactory.inflate(
                        R.layout.audio_track_info, null
                );
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                         .setTitle(R.string.track_info_dialog_title)
                         .setView(trackInfoView)
                         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // OK and cancel both clear the flag, so a recreated screen
                                    // does not reopen the dialog.
                                    showingTrackInfo = false;
                                }
                            }
                         )
                         .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                         ).create();
                break;

            // An indeterminate progress dialog stays up while a fetch runs. showTrackInfo and the
            // helper runnables remove it.
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling it stops the task and forgets the item, and removing
                                // the dialog makes the next request build a fresh one.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                }
                            }
                        }
                );
                break;

            default:

                // Unknown ids are left to the superclass.
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    // Create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is promoted to an always-visible action with the share icon, or removed
        // when sharing is off.
        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a remembered progress
        // request is replayed now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefresh();
            }
        }
        else
        {
            // Clearing refreshItem makes startRefresh only set the flag, since there is no item to
            // expand.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Respond to delayed ad loading
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Create and display our ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    // The final call you receive before your activity is destroyed
    @Override
    public void onDestroy()
    {

        // The task is cancelled so its callback does not show dialogs on a destroyed activity. The
        // service reference is dropped as well.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    // Respond to user act to use option menu
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Unhandled items also go to super. The shuffle cases leave handled false, so super sees
        // those selections too.
        boolean handled = false;

        switch (menuItem.getItemId())
        {

            // The goto-current-track action only shows a toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list can be restored
                // to the same spot.
                saveListPosition();
                expandPlaylist();
                handled = true;
                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes are accepted only when a playlist exists.
                handled = playlist != null;
                if (handled)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()
                    );
                    startService(audioIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // The share text comes from the service's current track when it has one, then the
                // list's current item, then the app name. A title equal to the no-track text is
                // not shared.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))
                    )
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    // The current item's URI is appended after a space only when it is shareable.
                    if (item != null && item.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Only a list with a selected index contributes text through listeningText.
                    text = listeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(
                            R.string.listening_to, AppInfo.getAppName(this, appInfoId)
                    );
                }

                // A plain-text ACTION_SEND is started without a chooser, so the system's own
                // handling of multiple targets applies.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    // Save the list position when the activity is no longer in the foreground
    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is written on every pause, so restoreListPosition has a recent value
        // whenever the list is rebuilt.
        saveListPosition();

        // Cleared here and set by onRetainCustomNonConfigurationInstance during a configuration
        // change.
        retainingInstance = false;
    }

    // Prepare dialog prior to its display
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Fills the info dialog only while it should be showing. Each optional section,
            // artist, album, year, stream status and description, is shown with its heading and
            // divider when it has text, and hidden as a group otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title falls back to the track_has_no_title text, so the
                    // title line is never blank.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {

                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }

                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }

                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {

                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }

                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }

                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {

                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }

                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }

                }

                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {

                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }

                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }

                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                // The description section also restores the saved scroll position, which only
                // matters for long text.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {

                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has been laid out.
                            // Scrolling earlier would be clamped to an empty content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }

                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }

                }

            }

        }
        else if (id == GETTING_TRACK_INFO_DIALOG_ID)
        {

            // The progress dialog starts the fetch that matches the item type. With no pending
            // item, for example after recreation, an error runnable is posted instead.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null)
            {
                // Live streams fetch remote metadata unless their address is the last one that
                // failed for good. In that case the dialog opens at once with empty metadata.
                if (audioItem.trackType.isLiveStream())
                {
                    final String url = audioItem.uri;

                    if (isChangedHtml(url))
                    {
                        pendingItem = audioItem;

                        // The callback keeps the address of a lasting failure, so it is not
                        // fetched again.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoLoadCallback(this, audioItem));
                        this.trackInfoTask = task;
                        // The task receives the stream address, and its callback either shows the
                        // dialog through showTrackInfo or records the address.
                        task.execute(new String[]{url});
                        return;
                    }

                    // This address failed before; show what we have
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    // An address that failed earlier is not fetched again, and the basic dialog is
                    // shown immediately.
                    return;
                }

                // Not a live stream; read the file's tags
                this.pendingItem = audioItem;

                // For files, the dialog shows the title, the artist, album and year read from the
                // tags, and the description.
                DialogTrackInfoCallback listener = new DialogTrackInfoCallback(this, audioItem);

                // Bundled assets are read through a file descriptor. Other items have their tags
                // read from the URI by StreamTrackInfoTask.
                if (audioItem.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    this.trackInfoTask = assetTask;

                    try
                    {
                        String assetPath = audioItem.uri;
                        // After a rotation an expandable playlist may still be loading: no folder then.
                        String folder = playlist != null ? playlist.audioFolder : null;
                        // An empty folder counts as none. Folder "tracks" and URI "song.mp3" give
                        // "tracks/song.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex)
                    {
                        // If the asset cannot be opened, the dialog still shows the title and
                        // description, posted through the handler. The posted runnable also
                        // removes the progress dialog.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new ShowTrackInfoRunnable(this, audioItem));

                        }
                        return;
                    }

                }

                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;

            }

            // No pending item, for example after a fetch finished before recreation, so the
            // restored progress dialog is removed and the user is told there is no track info.
            if (handler != null)
            {
                // Posted rather than run inline because the progress dialog is still being
                // prepared.
                handler.post(new ShowTrackInfoErrorRunnable(this));

            }

        }

    }

    // Check the menu items matching the current shuffle and repeat modes
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        MenuItem parent, menuItem;
        SubMenu child;

        // Shuffle mode
        parent = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the current shuffle mode, which may come from
        // preferences, the list or the service.
        if (parent != null)
        {
            child = parent.getSubMenu();
            if (child != null)
            {

                Playlist.ShuffleMode mode = currentShuffleMode();
                boolean shuffleModeIsOff = (mode == Playlist.ShuffleMode.SEQUENTIAL);
                int menuItemId = (shuffleModeIsOff
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );

                menuItem = child.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null)
        {
            child = parent.getSubMenu();
            if (child != null)
            {

                Playlist.RepeatMode mode = currentRepeatMode();
                // Starts from OFF so that any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off entry.
                int menuItemId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = child.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Called to process permission request results for ringtone/notification sound/alarm sound
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults
    )
    {

        switch (requestCode)
        {

            case MENU_GROUP_RINGTONE:

                // An empty grantResults means the request was interrupted and is treated as a
                // denial. On success the stored track index, not a parameter, chooses the track.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // We got permission; complete set file op
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // We got permission; complete set file op
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // We got permission; complete set file op
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // Cleared for every request code, including ones passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    // Reload or re-expand the playlist when returning to the activity
    @Override
    protected void onRestart()
    {

        super.onRestart();

        // Returning to an expandable playlist re-expands it when the manager reports EXPANDED,
        // reloads it when the manager reports SAVED with a one-day limit, and does nothing for
        // other statuses.
        if (playlistExpandable)
        {

            AdManager.resetAdState();

            PlaylistStatus status = Audio143362_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // Remember that the instance is being retained across a configuration change
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with a retained instance. onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save the track info dialog state and other state
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending item is saved only while a fetch is running. onCreate uses its presence to
        // force a fresh playlist load.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the dialog is showing. Otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh progress flag is saved so a recreated menu can resume the progress
        // indicator.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    // Bind to the audio service and register the broadcast receivers
    @Override
    public void onStart()
    {
        super.onStart();

        // Get current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither connected nor already waiting. The START action with
        // BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceConnected && !this.bindRequested)
        {
            this.bindRequested = true;
            Intent audioIntent = new Intent(
                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra(
                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0
            );
            bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering. The local manager delivers only broadcasts sent inside this app
        // process.
        if (this.audioServiceReceiver == null)
        {
            // Receiver for broadcast messages posted by AudioService
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            // Receiver for broadcast messages posted by SetRingtoneService
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET"
            );
            setRingtoneFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            // Receiver for broadcast messages posted by PlaylistManager
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            playlistManagerFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Run after registration to show current state. Before the connection arrives, this shows
        // the no-track state.
        updatePlaybackUi();
    }

    // Save the playlist, unbind from the service and unregister the receivers
    @Override
    public void onStop()
    {

        super.onStop();

        // The playlist is saved only when expandable and the manager is not already writing it.
        if (playlistExpandable && !Audio143362_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A running sync is cancelled, and its onPostExecute then skips the adapter refresh.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind asked for is released whether its connection arrived, is pending or was lost.
        // bindRequested is reset with it so the next onStart binds again.
        if (serviceConnected || this.bindRequested)
        {
            unbindService(this.audioConnection);
            serviceConnected = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Look the views up again on the next update
        titleView = null;
        seekBar = null;

        stopRefresh();
        // The time blink ends with the screen; onServiceConnected starts it again while paused.
        stopBlinking();
    }

    // Respond to a toolbar color swatch being ready
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {

        // -1 means no swatch color. The background keeps its color, but the text color is still
        // applied.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Passing the swatch text color lets applyThemeColors skip the theme lookup for the active
        // color.
        applyThemeColors(textColor);

    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Set the content view here
    @Override
    protected void setContentView()
    {
        // The layout inflated here supplies every view id this class looks up.
        setContentView(R.layout.audio_main);
    }

    //
    // Listeners
    //

    // Receives the results of SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET"
                    .equals(action))
            {
                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }

    }

    // Receives PlaylistManager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            // LOADED and EXPANDED both adopt the manager's list, apply the stored modes, pass it
            // to the service, refresh rows and indicators, and hand it over again when the service
            // was on the old list.
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {

                // Check whether the service is playing this playlist
                boolean isSameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Fetch information last set by user
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // The stored modes are read before the new list is adopted, so a loaded file
                // cannot override the user's last choice.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newList = Audio143362_PlaylistManager.getPlaylist();

                if (newList != null)
                {
                    // A null list from the manager leaves everything unchanged.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before refreshList, so a startup track is chosen
                    // with the service already holding the new list.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // Written back after loading. isSameList was computed against the old list,
                    // and a service with no list also counts as the same.
                    savePlaylist();
                    if (isSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // A service still paused on this list resumes the time blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayState() == AudioService.PlayState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }

            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            { // file not found or too old
                // Expansion from resources follows, and it saves its result.
                expandPlaylist();
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {

                // Check whether the service is playing this playlist
                boolean isSameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Fetch information last set by user
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The same steps as LOADED except the save, which the manager performs itself
                // after expanding.
                Playlist newList = Audio143362_PlaylistManager.getPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (isSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The toolbar progress stops even when the manager returned no list.
                stopRefresh();

            }
            else if (!"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143362.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {

                // Of the remaining actions only ERROR reaches this branch. PLAYLIST_SAVED needs no
                // handling.
                String statusString = intent.getStringExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {

                    // An unknown status name makes valueOf throw. Only ERROR_EXPANDING has an
                    // effect, which ends the refresh progress.
                    PlaylistStatus reason = PlaylistStatus.valueOf(statusString);

                    switch (reason)
                    {

                        case ERROR_EXPANDING:
                            // Cancel the expanding progress on the toolbar
                            stopRefresh();
                            break;

                        default:
                            break;

                    }

                }

            }

        }

    }

    // Receives AudioCacheService broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receives broadcast messages from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            // Every action is ignored unless the service is playing this screen's list.
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED"
                    .equals(action))
            {

                // Update the play button for the new play state
                String stateName = intent.getStringExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.STATE");
                intent.getIntExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);

                // A missing STATE extra makes valueOf throw, so the service must always send one.
                switch (AudioService.PlayState.valueOf(stateName))
                {
                    // While a track is being prepared, the title, the pause button and a zeroed
                    // time are shown, and blinking stops.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // A stop zeroes the bar and time, shows play and blanks a real title. The
                    // no-track text is left in place.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes everything, which also restarts the once-per-second
                    // progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;

                    // Pausing shows the play button and starts the time blink.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the current track's indicator updates.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED"
                    .equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra moves the bar to 0.
                    int currentPosition = intent.getIntExtra(
                            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.SEEK_POSITION", 0
                    );
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }

            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.NOW_PLAYING_TEXT"
                );
                // Empty text shows the no-track string. Non-empty text is blanked when the service
                // has stopped while a real title is still shown.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);

            }
            else if (!"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED"
                    .equals(action)
                    && "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR"
                    .equals(action))
            {
                // Reached only for ERROR, because TRACK_CHANGED is excluded by the first test. The
                // message replaces the title only when present.
                String message = intent.getStringExtra(
                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }

        }

    }

    /**
     * Passes loaded track info to the owner and keeps only the addresses that will not change.
     */
    static final class TrackInfoLoadCallback implements RemoteTrackInfoTask.TrackInfoListener
    {
        /**
         * Holds the activity and the item for the lifetime of the remote fetch.
         */
        final Audio143362 owner;
        final AudioItem item;

        TrackInfoLoadCallback(Audio143362 audio, AudioItem audioItem)
        {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void onMetadata(StreamMetadata metadata) {
            // showTrackInfo posts to the handler, so this is safe to call from the task's
            // completion thread.
            owner.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String streamUrl, int code) {
            // Only codes -3 and -1 store the address; all others are ignored.
            if (code == RemoteTrackInfoTask.NO_7HTML || code == RemoteTrackInfoTask.NOT_7HTML) {
                // Recording the address only affects isChangedHtml. This callback does not touch
                // the dialogs.
                owner.lastBadHtml = streamUrl;
            }
        }
    }

    /**
     * Shows track info with only title and description, other fields blank.
     */
    static final class ShowTrackInfoRunnable implements Runnable
    {
        final Audio143362 owner;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio143362 audio, AudioItem item)
        {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Removes the progress dialog and clears the fetch state, then opens the info dialog
            // with the title and description only.
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
            owner.trackInfoTask = null;
            owner.pendingItem = null;

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    // Brings the cache states of the playlist items in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {

        /**
         * owner must be set before execute, because doInBackground dereferences it without a
         * check.
         */
        Audio143362 owner;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean hasChanged = false;

            // Runs off the main thread and reads shared fields of owner directly. Nothing is done
            // without both a playlist and a cache service.
            if (owner.playlist != null && owner.audioCacheService != null)
            {

                // Both policies are read once per run, so a policy change during the loop takes
                // effect on the next sync.
                boolean cachingAllowed = ConnectionPolicy.canUseCache();

                boolean downloadAllowed = ConnectionPolicy.canAutoDownload();

                int size;
                int k;
                String uri;
                AudioItem item;

                if (owner.audioService != null)
                {

                    // When the service is on another list, an empty item stands in for the current
                    // one. isCurrentItem is only used together with playlistsMatch anyway.
                    boolean playlistsMatch = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistsMatch
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    size = owner.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for (k = 0; k < size && !isCancelled(); ++k)
                    {
                        item = owner.playlist.getItem(k);
                        if (item != null)
                        {
                            uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (owner.audioCacheService.isTracked(uri))
                            {
                                CacheItem cachedItem = owner.audioCacheService.getItem(uri);

                                // A flagged item keeps its flag only while caching is allowed and
                                // its file exists on disk.
                                if (cachedItem.flagged)
                                {
                                    boolean isCached = cachingAllowed && owner.isCachedFilePresent(cachedItem.filePath);

                                    if (!isCached)
                                    {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        hasChanged = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A downloaded but unflagged item is flagged when its file
                                    // exists, and reset to NONE when the file is missing.
                                    boolean isCached = cachingAllowed && owner.isCachedFilePresent(cachedItem.filePath);

                                    if (isCached)
                                    {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // The downloaded file is gone
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    hasChanged = true;
                                }

                                // Queued items are requested for download only when downloads are
                                // allowed and the item is downloadable and not live.
                                CacheItem.CacheStatus status = cachedItem.status;

                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        owner.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playlistsMatch || !isCurrentItem))
                                {
                                    // The player is no longer on this item
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    // A status of PLAYING or STREAMING on an item that is no
                                    // longer the player's current one is set to STOPPED.
                                    hasChanged = true;
                                }

                            }

                            // The current track's status follows the player. Playing maps to
                            // STREAMING or PLAYING, and paused maps to PAUSED. Any
                            // other player state leaves the status as it was.
                            if (playlistsMatch && isCurrentItem)
                            {
                                // This is the current track of the player
                                if (owner.audioService.isPlaying())
                                {

                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    hasChanged = true;

                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    hasChanged = true;
                                }

                            }

                        }
                    }

                }
                else
                {

                    // Without a service only the flag and file checks run. Play statuses and
                    // queued downloads are left as they are.
                    size = owner.playlist.size();
                    for (k = 0; k < size && !isCancelled(); ++k)
                    {
                        item = owner.playlist.getItem(k);
                        if (item != null)
                        {
                            uri = item.uri;

                            if (owner.audioCacheService.isTracked(uri))
                            {
                                CacheItem cachedItem = owner.audioCacheService.getItem(uri);

                                if (cachedItem.flagged)
                                {
                                    boolean isCached = cachingAllowed && owner.isCachedFilePresent(cachedItem.filePath);
                                    if (!isCached)
                                    {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        hasChanged = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean isCached = cachingAllowed && owner.isCachedFilePresent(cachedItem.filePath);

                                    if (isCached)
                                    {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // The downloaded file is gone
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    hasChanged = true;
                                }

                            }

                        }
                    }

                }

            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            // true tells onPostExecute that at least one cache status or flag changed.
            return hasChanged;
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Boolean hasChanged)
        {

            // Runs on the main thread. Rows are redrawn only if something changed, the task was
            // not cancelled, and the list still exists.
            if (!isCancelled() && hasChanged && owner.recycler != null)
            {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

}
