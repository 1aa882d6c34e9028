/*
 * Runs a playlist screen for bundled audio tracks. It builds or loads the playlist through the
 * playlist manager service, shows it in a RecyclerView, and drives playback through a bound
 * AudioService by sending it start-service intents. Playlist results, player state changes and
 * ringtone outcomes come back as local broadcasts. Receivers registered in onStart and dropped in
 * onStop turn those broadcasts into UI updates. The activity keeps its own Playlist in step with
 * the service's copy, stores shuffle and repeat modes in shared preferences and the list scroll in
 * activity preferences, and carries dialog and pending-operation state across recreation in the
 * saved-instance bundle.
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
 * Acts as its own click listener for the music control buttons, and as the track list's row click
 * and long-press listener, so track taps and context menus arrive at onTrackClick and
 * onTrackContextMenu.
 */
public class Audio143356 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
{
	/**
	 * The playlist manager loads and saves this screen's playlist under this file name. The same
	 * name goes into the load, expand and save intents and into the autoplay load intent, so all
	 * of them work on one file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio143356_playlist.json";
	private static final String CACHE_FILENAME = "Audio143356_cache.dat";

	/**
	 * These three codes serve both as the type passed to requestStoragePermissionAndSet and as the
	 * request code handed to requestPermissions. That is why onRequestPermissionsResult can switch
	 * on them to pick the sound type once the user answers.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Hold the pending ringtone request while a permission dialog or the settings screen is open.
	 * A value of -1 in either field means nothing is pending, and onActivityResult resumes the
	 * request only when both fields are set.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to continue
	 * the stored ringtone request with the storage permission step.
	 */
	private static final int REQUEST_ANDROID_6_PERMISSION = 50;

	/**
	 * Ids for the managed dialogs. showDialog creates them once in onCreateDialog and fills them
	 * in onPrepareDialog each time they are shown.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GET_TRACK_INFO_DIALOG = 3;

	private static boolean featureEnabled = true;

	/**
	 * Inflated content of the track info dialog. onPrepareDialog fills its sections, and
	 * onSaveInstanceState reads the dialog's scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * The track info fields below hold what the dialog shows. showTrackInfo sets them, and they
	 * are saved and restored through the instance bundle so a recreated screen can rebuild the
	 * same dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. It is non-null while a fetch for GET_TRACK_INFO_DIALOG is
	 * pending, and it is saved so that a recreated screen knows a fetch was under way.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Declared volatile, so a write on one thread is seen by reads on another. differsFromLast
	 * compares live stream uris against this value before fetching again.
	 */
	volatile String lastBadHtml;

	private static final String TYPE_LABEL = "Audio";

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Shared by all instances because it is static. isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private int toolbarColor;
	/**
	 * Tints for the music controls. applyToolbarColors replaces both values, and it derives the
	 * inactive one from the active one.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set once onServiceConnected runs, while bindRequested is set as soon as
	 * bindService is called. onStart checks both so it never binds twice, and onStop unbinds when
	 * either one is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = true;
	private boolean blinkState = false;
	/**
	 * Each tick flips the current-time text between visible and invisible. The Paused broadcast
	 * starts the timer, and stopTimeBlink ends it and leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(Audio143356.this.currentTimeView != null) {
				if(Audio143356.this.blinkState)
					Audio143356.this.currentTimeView.setVisibility(View.VISIBLE);
				else
					Audio143356.this.currentTimeView.setVisibility(View.INVISIBLE);
				Audio143356.this.blinkState = !Audio143356.this.blinkState;  // toggle value
			}
		}
	});
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays. Each run copies the position into the seek
	 * bar and the time text, then reschedules itself only if the service still reports playing, so
	 * the loop ends by itself on pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null && Audio143356.this.seekBar != null) {
				int currentPosition = audioService.getPosition();
				if(currentPosition != -1) {
					Audio143356.this.seekBar.setProgress(currentPosition);
					Audio143356.this.setCurrentTime(TimeFormatter.format(currentPosition));  // show current position
				} else {
					Audio143356.this.seekBar.setProgress(currentPosition);
					Audio143356.this.setCurrentTime("0:00");
				}
				if(audioService.isPlaying()) {
					Audio143356.this.seekBar.postDelayed(Audio143356.this.progressUpdater, 1000L);
				}
			}
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private boolean cacheConnected;  // whether audio downloader service has been connected to
	private AudioCacheApi audioDownloader;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	private boolean progressStartPending;
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * App id used for the app-name fallback in share texts. It stays -1 until onCreate picks it.
	 */
	int appId = -1;

	boolean showingTrackInfo;

	/**
	 * When true, refreshList and onServiceConnected start track 0 as soon as both the playlist and
	 * the service are ready, and then clear the flag.
	 */
	private boolean pendingRefresh;

	/**
	 * Display rotation recorded in onCreate; it is -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Track index to start once the playlist and the service are both ready. It comes from the
	 * launch intent or from saved state, and -1 means none. Whichever of refreshList or
	 * onServiceConnected finds both ready first consumes it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Tries to start the operation to set the selected audio as a ringtone.
	 * First it checks if it has the necessary permissions.
	 * If it does not, it shows a dialog requesting the permission(s).
	 * If the permission is denied, will show a different dialog to inform the user
	 * about the need for this permission and that the action can't be completed.
	 *
	 * @param permissionType one of the REQUEST_* type codes
	 * @param trackIndex index of the track to set as ringtone
	 */
	private void requestStoragePermissionAndSet(final int permissionType, int trackIndex) {
		// Store the parameters in case we need to ask for a permission (assign to global variables)
		permissionRequestCode = permissionType;
		// Both values are stored before any dialog opens so that the asynchronous permission
		// callbacks can find them. Every path that ends the request, whether granted, denied or
		// cancelled, resets them to -1.
		pendingTrackIndex = trackIndex;
		// Check if we need to ask for permission and if so, ask for it
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the system request goes out only
			// after the user confirms the explanation dialog. Otherwise the system permission
			// prompt appears at once.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code, not a fixed constant, becomes the request code.
								// That lets onRequestPermissionsResult know which sound type to
								// set.
								ActivityCompat.requestPermissions(Audio143356.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
			}
		} else {
			// We already have permission, so handle as normal
			switch(permissionType) {
				case REQUEST_SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/** Asks the user to grant the WRITE_SETTINGS permission in the system settings. */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		permissionRequestCode = permissionType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the per-app write-settings screen for this package. The result
						// comes back to onActivityResult under REQUEST_ANDROID_6_PERMISSION, where
						// the storage permission step follows if the grant was given.
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru"));
						Audio143356.this.startActivityForResult(settingsIntent, REQUEST_ANDROID_6_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/** Starts the service that sets the given track as a ringtone, notification or alarm sound. */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// The checks run in this order: mounted external storage, a loaded playlist, a valid
		// index, not a live stream, and phone capability for the ringtone type only. Each failure
		// shows its own toast and stops. Only when all checks pass is SetRingtoneService started
		// with the item, the playlist's audio folder and the type.
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem item;
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if(item != null) {
					if(item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are allowed without phone service; only the
					// ringtone type needs it.
					if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException, so callers pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/** Initialize the playlist manager (uses a worker thread) */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		// The max age goes to the playlist manager along with the file name. onCreate passes one
		// day (DAY_IN_MILLIS, 86,400,000 ms), or 0 when track info was showing or being fetched.
		// The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent loadPlaylistIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.action.LOAD", null, this, Audio143356_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadPlaylistIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(loadPlaylistIntent);
	}

	/** Expands the playlist from the track resources and saves it afterwards. */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio143356_PlaylistManager.class);
		// The built playlist is handed to the manager through setCurrentPlaylist before the intent
		// starts, and it carries the saved shuffle and repeat modes. The intent adds the four
		// track resource arrays and asks for a save afterwards, so the PLAYLIST_EXPANDED handler
		// does not save again.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio143356/playlist_1";
		expander.fillMode = Playlist.FillMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio143356_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143356_track_files);
		expandIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143356_track_titles);
		expandIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143356_track_descriptions);
		expandIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143356_track_types);
		expandIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Shows the refresh progress until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
		// status hides it.
		showRefreshAction();
	}

	/** Saves the current playlist. */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.action.SAVE", null, this, Audio143356_PlaylistManager.class);
		saveIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist has to reach the manager first, because the SAVE intent carries only the
		// file name.
		Audio143356_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/** Builds the "listening to" text for sharing a track. */
	private String buildListeningText(AudioItem item) {
		// The title gets a parenthesised list of whichever of artist, album and year are
		// non-empty, separated by commas. For example, title Song with artist Ann, year 1999 and
		// no album gives Song (Ann, 1999), and album Best alone gives Song (Best). A shareable uri
		// is added after a space. With no title the uri alone is used, and with neither the text
		// is empty before it goes into the listening_to string.
		String text = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if(hasArtist) {
						details = details + artist;
						if(hasAlbum)
							details = details + ", " + album;
						if(hasYear)
							details = details + ", " + year;
					} else if(!hasAlbum) {
						if(hasYear)
							details = details + year;
					} else {
						details = details + album;
						if(hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/** Show track info after it has been fetched. */
	void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		// The fetch state is cleared first, so a later cancel on the progress dialog finds no task
		// to stop.
		infoTask = null;
		pendingItem = null;
		if(handler != null) {
			final AudioItem theItem = item;
			final StreamMetadata theMetadata = metadata;
			// The rest is posted to the handler. The handler was created while the activity was
			// being constructed, so it runs on that thread, and a fetch can finish from any
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio143356.this.removeDialog(GET_TRACK_INFO_DIALOG);
					// Title
					if(theMetadata != null && theMetadata != StreamMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String theTitle = theMetadata.getSongTitle().length() > 0 ? theItem.title + lineSeparator + lineSeparator +
								theMetadata.getSongTitle() : theItem.title;
						// Shoutcast server info
						StringBuilder sbTemp = new StringBuilder();
						// A streamStatus of 0 is shown as offline. Any other value is shown as
						// online.
						sbTemp.append(Audio143356.this.getString(theMetadata.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						sbTemp.append(lineSeparator);
						sbTemp.append(Audio143356.this.getString(R.string.metadata_current_listeners, theMetadata.currentListeners, theMetadata.uniqueListeners));
						sbTemp.append(lineSeparator);
						sbTemp.append(Audio143356.this.getString(R.string.metadata_peak_listeners, theMetadata.peakListeners));
						sbTemp.append(lineSeparator);
						sbTemp.append(Audio143356.this.getString(R.string.metadata_max_listeners, theMetadata.maxListeners));
						sbTemp.append(lineSeparator);
						sbTemp.append(Audio143356.this.getString(R.string.metadata_bitrate, theMetadata.bitrate));
						Audio143356.this.trackInfoTitle = theTitle;
						Audio143356.this.trackInfoShoutcast = sbTemp.toString();
					} else {
						Audio143356.this.trackInfoTitle = theItem.title;
						Audio143356.this.trackInfoShoutcast = "";
					}
					// Artist, album, year, description
					Audio143356.this.trackInfoArtist = "";
					Audio143356.this.trackInfoAlbum = "";
					Audio143356.this.trackInfoYear = "";
					Audio143356.this.trackInfoDescription = theItem.description;
					Audio143356.this.trackInfoScrollY = 0;
					Audio143356.this.showingTrackInfo = true;
					Audio143356.this.showDialog(TRACK_INFO_DIALOG);
					Audio143356.this.differsFromLast(theItem.uri);
				}
			});
		}
	}

	/** Called when the context menu is invoked (long-press on an item). */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		// Nothing is added for an index outside the playlist. Each item's group id names the
		// action and its item id carries the track position, which onContextItemSelected reads
		// back: 6 is info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// Track info menu item
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with phone service, which matches the check
			// setRingtone makes before starting the service.
			if(ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored, so a row tap only plays a real index.
		if(position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName() {
		return TYPE_LABEL.toLowerCase() + "_event";
	}

	/** Returns true unless the uri is null or is the stream whose 7.html lookup last failed for good. */
	private boolean differsFromLast(String uri) {
		// True for any non-null value when no lookup has failed yet. It is false for null
		// input and for a value equal to the last stream whose 7.html lookup failed for good.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/** Returns true if the cached file with the given name exists. */
	private boolean isCachedFilePresent(String fileName) {
		// Returns false when no cache service is bound or the name is null or empty. Otherwise it
		// checks whether a file exists at the path the service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemFilePath(fileName)).exists();
	}

	/** Shows a confirmation dialog with ok/cancel options. Used for requesting permissions at runtime. */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons, so it tells them apart by its which
		// argument. Dismissing the dialog by back or by an outside touch calls the cancel listener
		// instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// One Toast is created on first use and then reused, so a new message replaces the
			// text already on screen instead of queueing another toast. Null or empty messages are
			// skipped.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Hands the given playlist to the player, keeping the player's current track where possible. */
	private void syncPlayerPlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a playlist. If the player has no playlist, the new
		// one is handed over unchanged. If the player holds a different playlist, the method
		// returns and nothing changes.
		if(audioService != null && newPlaylist != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if(playerPlaylist != null) {
				// When the player's copy is not identical to this screen's, the new playlist's
				// current index is moved to the track the player is on. The track is found by item
				// first and then by uri. The service's current item is used whenever the player
				// playlist's own index is -1 or points to a different track.
				if(!playerPlaylist.isIdenticalTo(playlist)) {
					if(!playerPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrackIndex = playerPlaylist.getCurrentIndex();
					if(currentTrackIndex == -1 || !AudioItem.isSameTrack(playerPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {  // if the current tracks differ
						// Set the current track to the one being played
						AudioItem currentTrack = audioService.getCurrentItem();
						if(currentTrack != null) {
							currentTrackIndex = newPlaylist.indexOfItem(currentTrack);
							if(currentTrackIndex == -1) {  // fallback in case the player has a modified version of the same item
								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The play state is copied so that the list rows reflect what the player is doing.
				newPlaylist.playbackState = audioService.getPlayState();
			}
			audioService.setPlaylist(newPlaylist);
			// The start index is reset every time the service gets a new playlist or a
			// user-started action, here and throughout this class.
			audioService.startIndex = 0;
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL uses the inactive color and SHUFFLE uses the active one. SHUFFLE keeps the
		// current drawable and changes only its tint.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			int color;
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				case SHUFFLE:
					color = activeIconColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates, in order, this screen's playlist, the player's copy, the icon tint, the stored
	 * preference and the toast. Turning shuffle on reshuffles the local list. The player's copy is
	 * reshuffled only when there is no local list or when sharesShuffleOrderWith reports false.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playerPlaylist;
		if(audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		} else {
			playerPlaylist = null;
		}
		if(playerPlaylist != null) {
			playerPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playerPlaylist.sharesShuffleOrderWith(playlist))) {
				playerPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getAudioSettings();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				// Stored under PLAYLIST_MODE by enum name. getSavedShuffleMode parses it back with
				// valueOf, so a renamed constant would make an old stored value throw.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// OFF uses the plain repeat drawable with the inactive color. ONE_TRACK switches to the
		// repeat-one drawable and ALL_TRACKS to the plain one, and both get the active color as
		// the last filter applied.
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			int color;
			switch(repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service learns the mode first, so playback follows the change even before a playlist
		// is loaded. The local playlist, the icon and the REPEAT_MODE preference follow.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getAudioSettings();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while the service plays this screen's playlist. The two
		// buttons are always set opposite, so exactly one is visible when both exist.
		boolean showPause = playing && isPlayingThisPlaylist();
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/** Applies the active and inactive colors to the music controls. -1 means use the toolbar theme's color. */
	private void applyToolbarColors(int color) {
		// Passing -1 asks for the toolbar theme's active color. When the theme attribute is
		// missing, activeIconColor keeps its previous value. The inactive color starts equal to
		// the active one and is replaced by the theme's inactive variant when a theme exists.
		if(color == -1) {
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeResId != 0) {
				color = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
				activeIconColor = color;
			}
		} else {
			activeIconColor = color;
		}
		inactiveIconColor = activeIconColor;
		int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), activeIconColor);
		}
		// Text and transport buttons get the active color. Shuffle and repeat get the inactive one
		// until updateShuffleIcon or updateRepeatIcon tints them by mode.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null)
			playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null)
			pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setTextColor(activeIconColor);
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setTextColor(activeIconColor);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if(prevView != null)
			prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if(nextView != null)
			nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
			shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatView != null)
			repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if(timeTotalView != null)
			timeTotalView.setTextColor(activeIconColor);
	}

	private void setTotalTime(String text) {
		// Views are looked up on first use and cached. onStop clears titleView and seekBar, so
		// those two are looked up again after the screen returns.
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text) {
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing. Other methods compare it with the
		// no_track text, and it is saved across recreation.
		statusText = text;
		if(titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(text);
	}

	/** Starts playing the track at the given index. */
	private void playTrack(int trackIndex) {
		// The local index is updated even if nothing else happens, so a later play button press
		// starts from it. Playback is requested only when the adapter has an item at that index
		// and a service reference exists.
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
		if((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			// The service gets this screen's playlist, a reset start index and autoplay off before
			// the play intent, which carries the index, is started.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing titleView makes refreshPlaybackUi rewrite the title from the service's
			// now-playing text.
			titleView = null;
			// Without a live binding, this binds now and returns, and onServiceConnected refreshes
			// the UI once the binding is up. The refresh below runs only when the screen is
			// already bound.
			if(!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/** Sets the list's adapter and starts any pending playback. */
	private void refreshList() {
		// The adapter is created once; after that only its playlist is swapped. The saved scroll
		// is then restored.
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio143356));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				// The && binds before the ||, so playback starts when the service is stopped, or
				// when it is paused on another playlist. For example, if playback is paused on
				// this playlist, the pause is kept and autoPlayTrack is simply cleared.
				if(audioService.isStopped() || audioService.isPaused() && !isPlayingThisList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending refresh, nothing starts and the flags stay as they are.
				if(!pendingRefresh) {
					return;
				}
				boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !isPlayingThisList) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the per-activity
	 * preferences that hold the list scroll.
	 */
	private SharedPreferences getAudioSettings() {
		return getSharedPreferences("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved value is used first. Because getSavedRepeatMode defaults to OFF when no key is
		// stored, the fallbacks to the playlist, the service and then OFF apply only when the
		// preferences object is null.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode, with SEQUENTIAL as the stored default.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getAudioSettings();
		// valueOf throws IllegalArgumentException if the stored name matches no constant.
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getAudioSettings();
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListScroll() {
		// Scrolls to the first fully visible row saved by saveListScroll, or to the top when
		// nothing was saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListScroll() {
		if(layoutManager != null) {
			// Records the first fully visible row, or 0 when the layout manager reports -1 because
			// no row is fully visible. The playlist's play state and current index are saved too
			// when a playlist exists.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both the service and the playlist exist and the service holds the same
		// playlist as this screen. Most UI updates from the service depend on this check.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// WRITE_SETTINGS needs a user grant only from API 23 on; older versions always count as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone service; only an explicit PHONE_TYPE_NONE
		// counts as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshAction() {
		boolean startWhenReady;
		// If the refresh menu item does not exist yet, progressStartPending records the request so
		// that onCreateOptionsMenu can replay it. The flag is also saved across recreation.
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;  // the menu item isn't ready yet
		}
		progressStartPending = startWhenReady;
	}

	private void hideRefreshAction() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/** Updates the seek bar, times, title and buttons from the player's state. */
	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop clears it. When the service is on
		// this playlist, the method shows the duration, position, total time and title, and starts
		// the once-a-second updater if the service is playing. Otherwise it resets everything to
		// the no-track state and stops the blink.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no status exists, or the
					// no_track text is showing. Text set earlier by broadcasts, such as an error
					// message, therefore survives a refresh.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					String currentTime;
					if(currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if(audioService.isPlaying()) {
						// Started only while playing; progressUpdater stops rescheduling itself
						// once playback ends.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every refresh. Only user drags seek, and only while
				// this playlist is playing, but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if(fromUser && Audio143356.this.audioService != null) {
							if(Audio143356.this.isPlayingThisPlaylist()) {
								Audio143356.this.audioService.seekTo(progress);
							}
							Audio143356.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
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
			stopTimeBlink();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Ends the blinking of the current time and leaves it visible. */
	private void stopTimeBlink() {
		// Does nothing until currentTimeView has been looked up, which is why setCurrentTime runs
		// first in most paths.
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** BroadcastReceiver subclass for the set ringtone service */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither the success nor the error broadcast needs any handling here
			if(!"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** BroadcastReceiver subclass for the download service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** BroadcastReceiver subclass for the play service */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist, so playback
			// started from another screen never changes these controls.
			if(!isPlayingThisPlaylist())
				return;
			if("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED".equals(intentAction)) {
				// Set the UI state and buttons
				String playState = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.STATE");
				intent.getIntExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlayState.
				switch(AudioService.PlayState.valueOf(playState)) {
					// Preparing shows the title and the pause button ahead of actual playback,
					// with the position set to 0:00.
					case Preparing:
						if(audioService != null) {
							Audio143356.this.setTrackTitle(audioService.getNowPlayingText());
						}
						Audio143356.this.updatePlayPauseButtons(true);
						Audio143356.this.stopTimeBlink();
						if(Audio143356.this.seekBar != null)
							Audio143356.this.seekBar.setProgress(0);
						Audio143356.this.setCurrentTime("0:00");
						break;
					// Stopped blanks a real title but keeps the no_track text.
					case Stopped:
						if(Audio143356.this.seekBar == null)
							Audio143356.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						if(Audio143356.this.seekBar != null)
							Audio143356.this.seekBar.setProgress(0);
						Audio143356.this.setCurrentTime("0:00");
						Audio143356.this.updatePlayPauseButtons(false);
						Audio143356.this.stopTimeBlink();
						if(Audio143356.this.statusText != null && !Audio143356.this.statusText.equals(getString(R.string.no_track)))
							Audio143356.this.setTrackTitle("");
						break;
					case Playing:
						Audio143356.this.refreshPlaybackUi();
						Audio143356.this.updatePlayPauseButtons(true);
						Audio143356.this.stopTimeBlink();
						break;
					// Paused starts the time blinking until a later state change stops it.
					case Paused:
						Audio143356.this.updatePlayPauseButtons(false);
						if(Audio143356.this.blinkTimer != null)
							Audio143356.this.blinkTimer.start();
						break;
					default:
						break;
				}
				// Every state change redraws the list so the per-row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if(Audio143356.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.SEEK_POSITION", 0);
					Audio143356.this.seekBar.setProgress(seekPosition);
					Audio143356.this.setCurrentTime(TimeFormatter.format(seekPosition));  // show play position
				}
			} else if("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the player is stopped, any other text
				// blanks the shown title instead, unless no_track is already showing.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if(audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped) {
					if(Audio143356.this.statusText != null && !Audio143356.this.statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				Audio143356.this.setTrackTitle(text);
			} else if("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR".equals(intentAction)) {
				String errorMsg = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.ERROR_MESSAGE");
				if(errorMsg != null) {
					Audio143356.this.setTrackTitle(errorMsg);
				}
			}
		}
	}

	/** BroadcastReceiver subclass for the playlist manager service */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updatePlayer;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist audioPlaylist;
			String intentAction = intent.getAction();
			if("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// updatePlayer is worked out against the old playlist before it is replaced: it is
				// true when a service exists and has either no playlist or the same one. For
				// example, a service playing another screen's list gives false, and that playback
				// keeps its own playlist.
				updatePlayer = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio143356.this.playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				audioPlaylist = Audio143356_PlaylistManager.getCurrentPlaylist();
				if(audioPlaylist != null) {
					Audio143356.this.playlist = audioPlaylist;
					// The saved modes override the ones in the loaded file, and the playlist is
					// saved afterwards so the file holds them.
					Audio143356.this.playlist.repeatMode = repeatMode;
					Audio143356.this.playlist.shuffleMode = shuffleMode;
					Audio143356.this.syncPlayerPlaylist(Audio143356.this.playlist);
					Audio143356.this.refreshList();
					Audio143356.this.updateShuffleIcon(getShuffleMode());
					Audio143356.this.updateRepeatIcon(getRepeatMode());
					// Save the playlist after setting the order and repeat mode
					Audio143356.this.savePlaylist();
					if(updatePlayer) {
						// updatePlayer is true only when a service exists, so audioService is not
						// null here.
						Audio143356.this.audioService.setPlaylist(Audio143356.this.playlist);
						Audio143356.this.audioService.startIndex = 0;
					}
					Audio143356.this.refreshPlaybackUi();
					// A playlist that loads while playback is paused restarts the blink that
					// onStop ended.
					if(Audio143356.this.audioService != null && isPlayingThisPlaylist() && Audio143356.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
						if(Audio143356.this.blinkTimer != null)
							Audio143356.this.blinkTimer.start();
					}
				}
			} else if("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// There is no usable stored playlist, so it is built from the track resources
				// instead.
				expandPlaylist();
			} else if("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Same steps as PLAYLIST_LOADED but without the save, because the expand request
				// already asked for one.
				updatePlayer = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio143356.this.playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				audioPlaylist = Audio143356_PlaylistManager.getCurrentPlaylist();
				if(audioPlaylist != null) {
					Audio143356.this.playlist = audioPlaylist;
					Audio143356.this.playlist.repeatMode = repeatMode;
					Audio143356.this.playlist.shuffleMode = shuffleMode;
					Audio143356.this.syncPlayerPlaylist(Audio143356.this.playlist);
					Audio143356.this.refreshList();
					Audio143356.this.updateShuffleIcon(getShuffleMode());
					Audio143356.this.updateRepeatIcon(getRepeatMode());
					if(updatePlayer) {
						Audio143356.this.audioService.setPlaylist(Audio143356.this.playlist);
						Audio143356.this.audioService.startIndex = 0;
					}
				}
				Audio143356.this.hideRefreshAction();  // refresh completed, so remove the refresh action
			} else if("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String playlistStatusString = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS");
				if(playlistStatusString != null) {
					// Only an expand error ends the refresh progress; other statuses leave the UI
					// as it is. valueOf throws for an unknown status name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							Audio143356.this.hideRefreshAction();  // refresh completed, so remove the refresh action
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder gives access to the service through serviceReference. The UI is
			// refreshed, and paused playback restarts the blink, before the playlists are
			// reconciled.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio143356.this.serviceBound = true;
			Audio143356.this.refreshPlaybackUi();
			if(audioService != null && isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
				if(Audio143356.this.blinkTimer != null)
					Audio143356.this.blinkTimer.start();
			}
			// Check if we have a playlist that we need to set the player to
			if(playlist != null && audioService != null) {
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this screen's. A service
				// holding the same playlist is adopted instead, so the activity and the adapter
				// share the service's instance and its current index.
				if(serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if(playlist.isSamePlaylist(serviceCurrentPlaylist)) {
					playlist = serviceCurrentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(serviceCurrentPlaylist);
					}
				}
				// A pending autoplay track takes priority over a pending refresh. Whichever starts
				// is cleared, so refreshList will not start it a second time.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if(pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. bindRequested stays set, so onStop still unbinds and
			// onStart does not bind again.
			Audio143356.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service reference and the connected flag are set before a cache is selected and
			// a merge load from CACHE_FILENAME is started.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheConnected = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.startMergeLoad(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheConnected = false;
			audioDownloader = null;
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;  // turn on the toolbar (app bar)
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio143356_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return TYPE_LABEL;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the content ad again into the same layout that onCreate used.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Audio143356.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		Intent intent;
		// Set up the toolbar as the action bar
		setToolbarTitle(R.string.Audio143356_activity_title);
		// Set up the music controls and buttons
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls come from a ViewStub. NO_ID lets the inflated root keep the id from its own
		// layout, and a null result hides the stub.
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if(controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);
		// The recycler view is used here and in several later methods without a null check, so the
		// layout has to provide it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app id, whose name the share message falls back to, is picked once and then kept.
		if(appId == -1) {
			appId = AppInfo.getAppId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote, using the same keys. A saved pending item marks
		// a track info fetch that was under way, and that changes the max age used for loading
		// below.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Check for a track ID
		intent = getIntent();
		if(intent != null) {
			// An AutoPlayTrack extra of -1, or no extra at all, means nothing is auto-played.
			// A recreated screen keeps the autoplay still pending, not the launch's again.
			autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		// Initialize the playlist, or expand the list
		if(!Audio143356_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the playlist is expandable depends on the track type and file arrays.
			// Expandable playlists go through the manager's load, expand and save cycle; others
			// are built right here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio143356_track_types, R.array.Audio143356_track_files);

			if(playlistExpandable) {  // if the playlist is expandable, load it first and expand it if needed
				this.needRefreshAction = true;  // we know we'll need the refresh action
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);  // if we were showing the info before, just grab it from the saved data
			} else {  // if the playlist is not expandable, build it from the track resources
				// A playlist built from resources in place never needs the refresh action, so
				// needRefreshAction stays false on this path.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio143356/playlist_1";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio143356_track_files, R.array.Audio143356_track_titles, R.array.Audio143356_track_descriptions, R.array.Audio143356_track_types);
				resourceExpander.fillMode = Playlist.FillMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();  // identify the source
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these values; after recreation the values restored
			// above stay.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio143356_track_types, R.array.Audio143356_track_files);
				needRefreshAction = playlistExpandable;
			}
			// We're already loading or expanding
			if(Audio143356_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Audio143356.this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		// The controls use colors from the toolbar theme until onToolbarSwatchReady supplies a
		// color.
		applyToolbarColors(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen, a granted permission moves the pending request on to
		// the storage permission step, and a refusal drops the request.
		if(requestCode == REQUEST_ANDROID_6_PERMISSION) {
			if(canWriteSettings()) {
				if(permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types. A denial, or an empty result when the
		// prompt was dismissed, sets nothing, and other codes go to the superclass. The pending
		// request is cleared in every case.
		switch(requestCode) {
			case REQUEST_SET_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View view) {
		if(view == null)
			return;
		int id = view.getId();
		// Hands this screen's playlist to the service and plays from its current index, or from 0
		// when there is no playlist.
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if(id == R.id.prev) {
			// When the service plays another list or nothing, prev and next only move this
			// screen's current index and redraw the list; they do not start playback.
			if(isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if(playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if(playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
			switch(getRepeatMode()) {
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

	/** Start a background job to sync the recycler view with the playlist and cache manager.
	 * Called when we have new or updated cache items. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * This must be set before execute, because doInBackground reads it without a null check.
		 * onStop cancels the task held in cacheTask.
		 */
		Audio143356 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// Returns a Boolean telling whether any cache entry changed, and onPostExecute casts
			// it back. The loops check isCancelled before each item, so a cancel stops the work
			// between items.
			boolean modified = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				boolean canUseCache = ConnectionPolicy.canUseCache();
				boolean autoDownload = ConnectionPolicy.canAutoDownload();
				if(activity.audioService != null) {
					// There is a service to sync with
					boolean updatePlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = updatePlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();  // we only need the current item if we're playing with the current playlist
					int playlistSize = activity.playlist.size();
					for(int i = 0; i < playlistSize; i++) {
						if(isCancelled())
							break;
						AudioItem theItem = activity.playlist.getItem(i);
						if(theItem == null)
							continue;
						String sourceUri = theItem.uri;
						boolean isCurrentTrack = theItem.isSameTrack(currentItem);
						// Sync the recycler view data with the cache manager
						if(activity.audioCacheService.isTracked(sourceUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
							// A flagged entry whose file is missing, or whose cache cannot be
							// used, loses its flag. A DOWNLOADED entry gains the flag if its file
							// is present and otherwise drops to NONE.
							if(cacheItem.flagged) {
								// Clear the downloaded flag if the cached file doesn't exist
								if(!(canUseCache && activity.isCachedFilePresent(cacheItem.filePath))) {
									activity.audioCacheService.setItemFlag(sourceUri, false);
									modified = true;
								}
							} else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if(canUseCache && activity.isCachedFilePresent(cacheItem.filePath)) {
									activity.audioCacheService.setItemFlag(sourceUri, true);
								} else {
									activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheStatus.NONE);
								}
								modified = true;
							}
							CacheItem.CacheStatus cacheStatus = cacheItem.status;
							// With auto download allowed, a queued item that is downloadable and
							// not live is requested. A PLAYING or STREAMING status on any track
							// other than the player's current one becomes STOPPED.
							if(autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
								if(theItem.isDownloadable() && !theItem.trackType.isLiveStream())
									activity.audioCacheService.requestDownload(theItem.uri);
							// Get rid of the 'playing' and 'streaming' indicators
							} else if(cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
								if(!updatePlayer || !isCurrentTrack) {
									activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheStatus.STOPPED);
									modified = true;
								}
							}
						}
						// The current track's status follows the player: STREAMING or PLAYING
						// while it plays, and PAUSED when it is paused.
						if(updatePlayer) {  // if we're playing with the current playlist
							if(isCurrentTrack) {
								// Set the status indicator
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheStatus.STREAMING);
									else
										activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheStatus.PLAYING);
									modified = true;
								} else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheStatus.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the flag and DOWNLOADED checks run, and a flagged
					// entry whose file is present is skipped.
					int playlistSize = activity.playlist.size();
					for(int i = 0; i < playlistSize; i++) {
						if(isCancelled())
							break;
						AudioItem theItem = activity.playlist.getItem(i);
						if(theItem == null)
							continue;
						String sourceUri = theItem.uri;
						// Sync the recycler view data with the cache manager
						if(activity.audioCacheService.isTracked(sourceUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
							if(cacheItem.flagged) {
								// Clear the downloaded flag if the cached file doesn't exist
								if(canUseCache && activity.isCachedFilePresent(cacheItem.filePath)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(sourceUri, false);
								modified = true;
							} else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if(canUseCache && activity.isCachedFilePresent(cacheItem.filePath)) {
									activity.audioCacheService.setItemFlag(sourceUri, true);
								} else {
									activity.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheStatus.NONE);
								}
								modified = true;
							}
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected void onPostExecute(final Object modified) {
			// A cancelled task leaves the list untouched.
			if(isCancelled())
				return;
			// Let the recycler view apply its changes, if any
			if((Boolean) modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept so that onPrepareDialog can fill it. Both OK and
				// cancel clear showingTrackInfo, which onSaveInstanceState stores.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Just dismiss the dialog
							public void onClick(DialogInterface dialog, int whichButton) {
								Audio143356.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Audio143356.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case GET_TRACK_INFO_DIALOG:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling while waiting stops the fetch task, forgets the pending item and
				// removes the dialog, so the next showDialog builds it from scratch.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							Audio143356.this.removeDialog(GET_TRACK_INFO_DIALOG);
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 names no track position, so the superclass handles it.
		if(itemId == -1) {
			// The item is unrelated to the items in our list, so defer to superclass
			return super.onContextItemSelected(item);
		}
		boolean requestRefresh;
		AudioItem audioItem;
		switch(item.getGroupId()) {
			// Groups 1 to 4 and 6 match what onTrackContextMenu adds. Every case reads the track
			// position from the item id.
			case 6:  // track info
				if(playlist != null) {
					audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						this.pendingItem = audioItem;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 1:  // set ringtone
				// Ringtone, notification and alarm share one flow: the settings permission first
				// where it is required, then the storage permission, then setRingtone.
				if(ringtoneMenuEnabled) {
					if(canWriteSettings()) {
						requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, itemId);
					} else {
						// Need to get the WRITE_SETTINGS permission
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
					}
				}
				break;
			case 2:  // set notification sound
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, itemId);
					} else {
						// Need to get the WRITE_SETTINGS permission
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			case 3:  // set alarm sound
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						requestStoragePermissionAndSet(REQUEST_SET_ALARM_SOUND, itemId);
					} else {
						// Need to get the WRITE_SETTINGS permission
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
					}
				}
				break;
			case 4:  // share
				// The share text is built from the row's item. An empty result falls back to the
				// app name, and a missing playlist or item shows a toast instead.
				if(shareMenuEnabled) {
					Intent chooserIntent = null;
					int errMsgResId = R.string.error_no_playlist;
					if(playlist != null) {
						audioItem = playlist.getItem(itemId);
						if(audioItem != null) {
							String nowListeningText = buildListeningText(audioItem);
							if(nowListeningText.length() == 0) {
								nowListeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}
							chooserIntent = new Intent(Intent.ACTION_SEND);
							chooserIntent.setType("text/plain");
							chooserIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
						} else {
							errMsgResId = R.string.error_could_not_get_selected_item;
							// Show a toast
							Toast.makeText(this, errMsgResId, Toast.LENGTH_LONG).show();
						}
					} else {
						// Show a toast
						Toast.makeText(this, errMsgResId, Toast.LENGTH_LONG).show();
					}
					if(chooserIntent != null) {
						startActivity(chooserIntent);  // start a separate activity
					}
				}
				break;
			// Groups 14 and 15 both play the row's track.
			case 14:
			case 15:  // play
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:  // pause
				// Pause, stop and reset act only when this row is the current track of the
				// playlist the service is playing.
				if(audioService != null && playlist != null) {
					boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isPlayingThisList && playlist.isCurrentIndex(itemId);
					if(isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17:  // stop
				if(audioService != null && playlist != null) {
					boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isPlayingThisList && playlist.isCurrentIndex(itemId);
					if(isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 18:  // reset position
				// For the current track the player seeks to 0. For any other track only the stored
				// cache progress is reset. The list is redrawn when either happened.
				requestRefresh = false;
				if(audioService != null && playlist != null) {
					boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isPlayingThisList && playlist.isCurrentIndex(itemId);
					if(isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUriAt(itemId), 0);  // reset position
						}
						requestRefresh = true;
					} else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUriAt(itemId), 0);  // reset position
						requestRefresh = true;
					}
					if(requestRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 12:  // download to cache
				// Live streams and items that cannot be downloaded are skipped. Without a bound
				// cache service, the request goes to AudioCacheService as an intent.
				if(playlist != null) {
					audioItem = playlist.getItem(itemId);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if(audioCacheService == null) {
							Intent serviceIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", false);
							startService(serviceIntent);
						} else {
							audioCacheService.requestDownload(audioItem.uri);
						}
					}
				}
				break;
			case 11:  // download to cache and play
				if(playlist != null) {
					audioItem = playlist.getItem(itemId);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						// Separate request ids keep the play and load PendingIntents distinct,
						// because PendingIntents with the same request code and matching intents
						// are treated as one.
						int thisRequestId = RequestIds.next();
						Playlist thisPlaylist = playlist;
						String thisTitle = audioItem.title;
						Intent playIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
						if(thisPlaylist != null)
							playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_ID", thisPlaylist.id);
						playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio143356_PlaylistManager.getActionPrefix());
						if(thisTitle != null && !thisTitle.isEmpty()) {
							playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TITLE", thisTitle);
						}
						// Alongside the track index, the play intent carries a PendingIntent that
						// loads this playlist's file, plus the playlist id and the manager's
						// action prefix.
						Intent loadPlaylistIntent = Audio143356_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadPlaylistIntent, 0));
						PendingIntent playPI = PendingIntent.getService(this, thisRequestId, playIntent, 0);
						// A null PendingIntent shows the unable-to-start toast instead. Otherwise
						// the download goes to the bound cache service, or to an intent with
						// autoplay on.
						if(playPI != null) {
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPI);
							} else {
								Intent serviceIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY_INTENT", playPI);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							// Show a toast
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 13:  // stop caching
				// Cancelling a download needs the bound cache service; without one, nothing
				// happens.
				if(playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19:  // delete from cache
				// Deletion goes through an intent when the cache service is not bound, as in the
				// download case.
				if(playlist != null) {
					audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						if(audioCacheService == null) {
							Intent serviceIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				// Not one of the items registered with the context menu, so call superclass
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is either pinned to the action bar with its icon or removed from the
		// menu.
		if(shareInActionBar) {
			// Find the standard share item
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the standard share item
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A refresh requested before the
		// menu existed is replayed here.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(Audio143356.this.progressStartPending) {
				Audio143356.this.showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the current shuffle and repeat
		// modes are checked. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch(getRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		boolean processed;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				// goto_current_track only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			// The scroll is saved first so that refreshList can return to it once the expanded
			// playlist arrives.
			case R.id.refresh:
				// Write the scroll position
				saveListScroll();
				expandPlaylist();  // expand and reload
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			// shuffle_mode_off sets SEQUENTIAL and falls through into shuffle_mode_on, whose null
			// check keeps it. shuffle_mode_on on its own finds null and picks SHUFFLE.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			case R.id.shuffle_mode_on:
				if(shuffleMode == null) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				setShuffleMode(shuffleMode, null);
				processed = false;  // pass it along so the check will be set
				break;
			// The repeat items fall through the same way: off sets OFF and passes both null
			// checks, single sets ONE_TRACK, and all sets ALL_TRACKS. The mode changes only when a
			// playlist exists.
			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
			case R.id.repeat_mode_single:
				if(repeatMode == null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
				}
			case R.id.repeat_mode_all:
				if(repeatMode == null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				}
				if(playlist != null) {
					processed = true;
					setRepeatMode(repeatMode, null);
				} else {
					processed = false;
				}
				break;
			case R.id.share:
				// Determine what the user is listening to
				String nowListeningText = "";
				// With an initialized player, the share text comes from what the service is
				// playing. Before that, it comes from the list's current track. If both give
				// nothing, the app's name is used.
				if(audioService != null && audioService.hasTrack()) {
					// The player is initialized, so share with the correct info
					String text = audioService.getNowPlayingText();
					if(text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						nowListeningText = getString(R.string.listening_to, text);  // set to what's currently playing
					}
					AudioItem audioItem = audioService.getCurrentItem();
					// The uri is added only when the item reports it as shareable, after a space
					// if some text came before it.
					if(audioItem != null && audioItem.hasShareableUri()) {
						if(nowListeningText.length() > 0)
							nowListeningText += " ";
						nowListeningText += audioItem.uri;
					}
				} else {
					// Player not yet initialized, so check if we were going to play something
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						nowListeningText = buildListeningText(playlist.getCurrentItem());
					}
				}
				if(nowListeningText.length() == 0) {
					nowListeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
				startActivity(shareIntent);
				processed = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				processed = true;
				break;
			default:
				processed = false;
				break;
		}
		// Unprocessed items, including the shuffle entries, go on to the superclass.
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case TRACK_INFO_DIALOG:
				// Nothing is filled unless the info is meant to be showing and the view exists.
				// Each section below shows its heading, line and text together when its value is
				// non-empty, and hides all three otherwise.
				if(!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView tv;
				// Title
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(tv != null) {
					String theTitle = trackInfoTitle;
					// An empty title falls back to track_has_no_title.
					if(theTitle == null || theTitle.length() == 0) {
						theTitle = getString(R.string.track_has_no_title);
					}
					tv.setText(theTitle);
				}
				// Artist
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				// Album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				// Year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				// Shoutcast server info
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				// Description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Scroll to the position it was at
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the new text has been laid out,
						// which lets the saved offset land on real content.
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, Audio143356.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				break;
			case GET_TRACK_INFO_DIALOG:
				AudioItem item = pendingItem;
				// With no pending item, the error runnable runs instead of a fetch.
				if(item == null) {
					if(handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
					return;
				}
				if(item.trackType.isLiveStream()) {
					// For a live stream whose uri equals lastBadHtml, nothing is fetched
					// again. The dialog opens with empty metadata and the stored track info.
					if(differsFromLast(item.uri)) {
						this.pendingItem = item;
						TrackLoadCallback callback = new TrackLoadCallback(this, item);
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(item.uri);
					} else {
						// Just show the track info from last time
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					this.pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					// Assets are opened here on the calling thread and the descriptor is handed to
					// the task. If opening fails, the fetch state is cleared and
					// TrackInfoUpdateRunnable is posted with the item.
					if(item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						infoTask = assetTask;
						try {
							String theUri = item.uri;
							// Asset paths are relative to the playlist folder when the playlist
							// has one. For example, folder "a" and uri "b.mp3" open "a/b.mp3".
							// After a rotation an expandable playlist may still be loading: no folder then.
							String thePlaylistPath = playlist != null ? playlist.audioFolder : null;  // include the playlist folder if there is one
							if(thePlaylistPath != null && !"".equals(thePlaylistPath))
								theUri = thePlaylistPath + "/" + theUri;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(theUri);
							assetTask.execute(assetFileDescriptor);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if(handler != null) {
								handler.post(new TrackInfoUpdateRunnable(this, item));
							}
						}
					} else {
						// Any other item is fetched from its uri.
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
				break;
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchActionBarBackgroundColor, int recommendedTitleTextColor) {
		// A value of -1 means no background color, so the controls keep their background but still
		// get the recommended text color.
		if(swatchActionBarBackgroundColor != -1) {
			toolbarColor = swatchActionBarBackgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(recommendedTitleTextColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is handing over state for a configuration change; onPause clears
		// it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/** Called when we're stopped and then back again. */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here. A stored EXPANDED status expands again,
		// SAVED reloads with a one-day max age, and any other status leaves the current list.
		if(playlistExpandable) {
			AdManager.resetAdState();
			PlaylistStatus playlistStatus = Audio143356_PlaylistManager.getStoredStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);  // try to load it from cache, and expand if it's too old
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Write the scroll position
		saveListScroll();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		// The fetch task is cancelled so it cannot deliver into a destroyed screen, and the
		// service reference is dropped together with the pending item.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys mirror the reads in onCreate. AutoPlayTrack is saved so a start that is still
		// pending survives recreation.
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll is read here while its view exists. When the dialog is not showing,
		// no scroll value is written, and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null) {
			// Store the scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read again on each start, so a changed preference applies the next
		// time the screen is shown.
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested stops repeated starts from binding twice while a connection is still
		// pending.
		if(!this.serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, this.playerConnection, BIND_AUTO_CREATE);
		}
		// Register for broadcasts from the audio service
		if(audioServiceReceiver == null) {
			// Receivers are created and registered only when absent, and onStop unregisters and
			// nulls them, so each start registers exactly one of each.
			IntentFilter audioIntentFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		// Register for broadcasts from the set ringtone service
		if(setRingtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
		}
		// Register for broadcasts from the playlist manager
		if(playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143356.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
		}

		// Redraws the controls from whatever service reference is held now; onServiceConnected
		// refreshes again once the binding is up.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding, so
		// the current order and modes reach the file.
		if(playlistExpandable && !Audio143356_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// Cancel anything in the cache task
		if(cacheTask != null) {
			// The sync task is cancelled so it stops updating cache entries while the screen is
			// stopped.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from the service, also while the connection is pending or after it was lost
		if(serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Unregister for broadcasts from the audio service
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Unregister for broadcasts from the set ringtone service
		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// Unregister for broadcasts from the playlist manager
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clear contextual variables that might not be valid after the activity stops
		titleView = null;
		seekBar = null;
		// Remove refresh action (always get rid of it just in case)
		hideRefreshAction();
		// The time blink ends with the screen; onServiceConnected starts it again while paused.
		stopTimeBlink();
	}
}
