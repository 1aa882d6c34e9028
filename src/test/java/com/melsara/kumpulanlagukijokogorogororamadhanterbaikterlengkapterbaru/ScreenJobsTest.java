/*
 * Runs each playlist screen named in screens() through the jobs a user does on it, one test
 * instance per screen class name. Each screen is opened from the home screen list by ScreenHost.
 * setUp builds a fresh host and the Playlist the screen's resource arrays expand to, so every test
 * checks the shown list, AudioService's state, the recorded PlaylistManager actions and the kept
 * service intents against that expected list rather than fixed titles or counts. After a user
 * step, most helpers call host.settle() so started services have run and the main looper is idle
 * before anything is asserted.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What each playlist screen does for its user, run through the screen as the home screen opens it, with
 * the host's part played by ScreenHost. A screen joins by adding its class name to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
	/**
	 * The runner makes one instance per row and passes its single element to the constructor; the
	 * name pattern puts the screen's class name in each test's name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each name must be a screen the home screen's list starts, or host.open throws
		// IllegalArgumentException, and it is also the prefix array() uses to find that screen's
		// track resources.
		return Arrays.asList(new Object[][] {{"Audio143349"}, {"Audio143356"}, {"Audio143359"}, {"Audio143360"}, {"Audio143361"}, {"Audio143362"}, {"Audio143363"}, {"Audio143364"}});
	}

	private final String screen;
	/**
	 * Replaced in every setUp, so each test starts with empty managerActions and otherServices
	 * lists and a newly created AudioService controller.
	 */
	private ScreenHost host;
	/**
	 * Tests that call recreate must read activity from this again afterwards, since the earlier
	 * instance has been destroyed.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/** The playlist the screen's arrays make (a PLAYLIST track read from the radio stand-in). */
	private Playlist expected;

	public ScreenJobsTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		Context context = host.app;
		// Built the same way the screen builds its list, from its files, titles, descriptions and
		// types arrays.
		expected = new Playlist.PlaylistExpander(context).withResources(context, array("files"), array("titles"),
				array("descriptions"), array("types")).build();
	}

	private int array(String kind) {
		// For screen Audio143349 and kind "files" this looks up the array Audio143349_track_files
		// in the app's package; getIdentifier answers 0 when there is none.
		return host.app.getResources().getIdentifier(screen + "_track_" + kind, "array", host.app.getPackageName());
	}

	private boolean expandable() {
		// Decides whether LOAD and EXPAND manager actions and the refresh menu item are expected
		// for this screen.
		return Playlist.isExpandable(host.app, array("types"), array("files"));
	}

	private void open(Intent extras) throws Exception {
		// Keeps both the controller, for lifecycle steps, and its activity, which the view helpers
		// read from.
		controller = host.open(screen, extras);
		activity = controller.get();
	}

	private void leave() {
		// Takes the screen through pause, stop and destroy as a user leaving it would; callers
		// settle afterwards when services started on the way out must run.
		controller.pause().stop().destroy();
	}

	private void settle() throws Exception {
		host.settle();
	}

	/** Waits for work off the main thread (a track-info lookup) to be done. */
	private void waitFor(BooleanSupplier done) throws Exception {
		// Polls up to 2000 times, 5 ms apart (about ten seconds), idling the main looper each time
		// so results posted from the background work reach the screen; the final assert fails the
		// test if done is still false.
		for(int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private View row(int position) {
		// findViewHolderForAdapterPosition gives null for a position with no bound holder, so an
		// unbound or -1 position throws NullPointerException here.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		// Only VISIBLE counts as shown, so INVISIBLE and GONE both read false.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) throws Exception {
		// Settles after the click so any service it started has run before the caller asserts.
		activity.findViewById(id).performClick();
		settle();
	}

	private void menu(int id) throws Exception {
		// clickMenuItem goes to the activity's options item handling by id, without the menu being
		// opened.
		shadowOf(activity).clickMenuItem(id);
		settle();
	}

	/** The options menu as the screen makes and prepares it. */
	private Menu optionsMenu() {
		// A new menu each call, so checked states come only from what onCreateOptionsMenu and
		// onPrepareOptionsMenu set for the screen's current modes.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** A long press on the row: its context menu, then the item with this title chosen. */
	private void longPress(int position, int titleRes) throws Exception {
		choose(position, titleRes);
		settle();
	}

	private void choose(int position, int titleRes) {
		// Builds the context menu the row would show and picks the item whose title equals the
		// string; the loop doesn't stop, so with repeated titles the last wins, and no match fails
		// the test.
		ContextMenu menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		MenuItem chosen = null;
		for(int i = 0; i < menu.size(); i++)
			if(menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes)))
				chosen = menu.getItem(i);
		assertNotNull(chosen);
		// No settle here: trackInfo relies on the progress dialog still showing when this returns.
		activity.onContextItemSelected(chosen);
	}

	/** A context action called as its handler is, with the row as the item id. */
	private void contextAction(int group, int position) throws Exception {
		// The group id picks the handler; no title or visible menu item is needed to reach it.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		settle();
	}

	private int firstOf(AudioItem.TrackType type) {
		// Index of the first expected track of that type, or -1, which makes row() fail for a
		// screen without such a track.
		for(int i = 0; i < expected.size(); i++)
			if(expected.getItem(i).trackType == type)
				return i;
		return -1;
	}

	private AudioService service() {
		return host.audio.get();
	}

	private Intent sharedText() {
		// Takes the next started activity, so a share must be read right after the action that
		// started it; it must be a plain-text ACTION_SEND.
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("text/plain", shared.getType());
		return shared;
	}

	@Test
	public void showsItsPlaylistAndALaterStartLoadsTheSavedOne() throws Exception {
		open(new Intent());
		// First open: the list holds every expected title in order, and an expandable playlist
		// sends LOAD then EXPAND to the managers while any other sends nothing.
		assertEquals(expected.size(), list().getAdapter().getItemCount());
		for(int i = 0; i < expected.size(); i++)
			assertEquals(expected.getItem(i).title, ((TextView) row(i)).getText().toString());
		assertEquals(expandable() ? Arrays.asList("LOAD", "EXPAND") : new ArrayList<String>(), host.managerActions);
		leave();
		// Settles so services started while the screen closes run before the recorded actions are
		// cleared.
		settle();
		host.managerActions.clear();
		open(new Intent());
		assertEquals(expected.size(), list().getAdapter().getItemCount());
		// The second open loads the saved playlist: LOAD again when expandable, EXPAND never.
		assertFalse(host.managerActions.contains("EXPAND"));
		assertEquals(expandable(), host.managerActions.contains("LOAD"));
	}

	@Test
	public void playsPausesMovesSeeksAndStopsWithTheControlsFollowing() throws Exception {
		open(new Intent());
		click(R.id.play);
		assertEquals(AudioService.PlayState.Playing, service().getPlayState());
		assertEquals(expected.getItem(0).title, text(R.id.track_title));
		// The media info gives every track 60000 ms, so the total reads 1:00.
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		// Moves the looper clock 2100 ms forward so the screen's timer runs; two whole seconds
		// have played, shown as 0:02.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlayState.Paused, service().getPlayState());
		assertTrue(shown(R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// While paused the current time blinks, so its visibility read 500 ms apart must have
		// flipped.
		boolean blink = shown(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(blink == shown(R.id.time_current));
		click(R.id.play);
		assertEquals(AudioService.PlayState.Playing, service().getPlayState());

		click(R.id.next);
		assertEquals(expected.getItem(1).title, text(R.id.track_title));
		click(R.id.prev);
		assertEquals(expected.getItem(0).title, text(R.id.track_title));
		// A row click plays that row, giving the same title as next did from track 0.
		row(1).performClick();
		settle();
		assertEquals(expected.getItem(1).title, text(R.id.track_title));

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true, at 30000 ms of the 60000 ms
		// track; both the service position and the 0:30 label must follow.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		settle();
		assertEquals(30000, service().getPosition());
		assertEquals("0:30", text(R.id.time_current));

		menu(R.id.stop);
		// Stop from the options menu also brings back the play button and resets the current time
		// to 0:00.
		assertEquals(AudioService.PlayState.Stopped, service().getPlayState());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatSwitchWithAToastAndAreKept() throws Exception {
		open(new Intent());
		// Each indicator tap toasts the new mode; a single repeat tap gives repeating the current
		// song, then the menu switches to repeat all.
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

		row(0).performClick();
		// Playing a row hands the modes to the service, where they are checked.
		settle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		leave();
		// Reopening after leave must show both kept modes checked in a freshly prepared options
		// menu.
		open(new Intent());
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		menu(R.id.shuffle_mode_off);
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	/** The text of a view in the dialog, "" when hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** Dialog 3 while the track's info is looked up, then dialog 2 with it. */
	private Dialog trackInfo(int position) throws Exception {
		// Dialog 3, a ProgressDialog, must be showing while the lookup runs, before anything
		// settles.
		choose(position, R.string.audio_context_menu_track_info);
		Dialog lookingUp = ShadowDialog.getLatestDialog();
		assertTrue(lookingUp instanceof ProgressDialog && lookingUp.isShowing());
		waitFor(() -> ShadowDialog.getLatestDialog() != lookingUp);
		// Once another dialog is latest, dialog 3 must be gone from the activity's managed
		// dialogs.
		assertNull(shadowOf(activity).getDialogById(3));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The title is matched by prefix only, the description exactly.
		assertTrue(text(info, R.id.title_text).startsWith(expected.getItem(position).title));
		assertEquals(expected.getItem(position).description, text(info, R.id.description_text));
		return info;
	}

	@Test
	public void showsTrackInfoOfAFileAndOfTheLiveStream() throws Exception {
		open(new Intent());
		Dialog info = trackInfo(firstOf(AudioItem.TrackType.FILE));
		// A file track hides the stream status text, so it reads empty.
		assertEquals("", text(info, R.id.shoutcast_text));
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(info.isShowing());
		// Robolectric's ShadowActivity prepares a managed dialog once only: the next lookup in a new screen.
		leave();
		open(new Intent());
		Dialog stream = trackInfo(firstOf(AudioItem.TrackType.STREAM));
		// For the first STREAM track the status text begins with the online metadata string.
		assertTrue(text(stream, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
	}

	@Test
	public void setsANotificationSoundAfterTheSettingsAndStorageGrants() throws Exception {
		// Storage mounted and write-settings denied, so the notification-sound action must first
		// send the user to the settings screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open(new Intent());
		assertFalse(Settings.System.canWrite(activity));
		// Long press, then the positive button of the dialog the screen shows.
		longPress(0, R.string.audio_context_menu_notification_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Write-settings is allowed before the result returns, so the screen can go on and ask for
		// storage permission next.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		settle();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Passes back the screen's own request code with a grant, as the system would after the
		// user accepts.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		settle();
		// The newest kept service intent must be SetRingtoneService's, with the notification type
		// and the first track's uri.
		Intent set = host.otherServices.get(host.otherServices.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
		assertEquals(expected.getItem(0).uri, ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		open(new Intent());
		// Sharing a row sends text holding its title.
		longPress(0, R.string.audio_context_menu_share);
		assertTrue(sharedText().getStringExtra(Intent.EXTRA_TEXT).contains(expected.getItem(0).title));
		int file = firstOf(AudioItem.TrackType.FILE);
		// Plays the first file track, so the menu share of what is playing must carry its title
		// and uri.
		row(file).performClick();
		settle();
		menu(R.id.share);
		String text = sharedText().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains(expected.getItem(file).title));
		assertTrue(text.contains(expected.getItem(file).uri));
	}

	@Test
	public void refreshExpandsAnExpandablePlaylistAgain() throws Exception {
		open(new Intent());
		// The refresh item exists exactly when the playlist is expandable; refreshing then sends
		// only EXPAND and keeps the expected size.
		assertEquals(expandable(), optionsMenu().findItem(R.id.refresh) != null);
		if(expandable()) {
			host.managerActions.clear();
			menu(R.id.refresh);
			assertEquals(Arrays.asList("EXPAND"), host.managerActions);
			assertEquals(expected.size(), list().getAdapter().getItemCount());
		}
	}

	@Test
	public void playsTheAutoPlayTrack() throws Exception {
		// The AutoPlayTrack extra of 1 must start the second track playing on open.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(AudioService.PlayState.Playing, service().getPlayState());
		assertEquals(expected.getItem(1).title, text(R.id.track_title));
		// A rotation while it plays goes on with it: the launch's extra doesn't start it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		controller.recreate();
		activity = controller.get();
		settle();
		assertEquals(AudioService.PlayState.Playing, service().getPlayState());
		// The 3000 ms played before the recreate must still be there, so the track was not started
		// again.
		assertTrue(service().getPosition() >= 3000);
	}

	@Test
	public void rotationKeepsTheTrackInfoDialogTheListAndTheModes() throws Exception {
		open(new Intent());
		// Shuffle on and dialog 2 open before the recreate, so the dialog, list and mode can all
		// be checked after it.
		click(R.id.indicator_shuffle);
		trackInfo(0);
		controller.recreate();
		activity = controller.get();
		settle();
		// The framework shows the open managed dialog again (Robolectric's ShadowActivity doesn't).
		activity.showDialog(2);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(expected.getItem(0).title, text(info, R.id.title_text));
		assertEquals(expected.size(), list().getAdapter().getItemCount());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		// A rotation while an asset's info is looked up: the framework shows dialog 3 again at once,
		// before an expandable playlist is loaded again, and the lookup goes on to dialog 2.
		info.dismiss();
		// Leaves dialog 3 showing, so the recreate below happens in the middle of the lookup.
		choose(0, R.string.audio_context_menu_track_info);
		controller.recreate();
		activity = controller.get();
		activity.showDialog(3);
		settle();
		// Waits until a ProgressDialog is no longer latest; the dialog that follows must hold the
		// first track's title.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(expected.getItem(0).title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void gotoCurrentTrackShowsItsToast() throws Exception {
		open(new Intent());
		menu(R.id.goto_current_track);
		// Nothing has played yet, so the item only toasts that there is no current track.
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextGroupHandlersDoTheirWork() throws Exception {
		open(new Intent());
		// The first four groups must leave exactly three AudioCacheService intents, with actions
		// DOWNLOAD, DOWNLOAD and DELETE in that order.
		int file = firstOf(AudioItem.TrackType.FILE);
		contextAction(12, file);
		contextAction(11, file);
		contextAction(19, file);
		contextAction(13, file);
		String[] actions = {"DOWNLOAD", "DOWNLOAD", "DELETE"};
		assertEquals(3, host.otherServices.size());
		for(int i = 0; i < 3; i++) {
			Intent cache = host.otherServices.get(i);
			assertEquals(AudioCacheService.class.getName(), cache.getComponent().getClassName());
			assertTrue(cache.getAction().endsWith("." + actions[i]));
		}
		// The second of them carries an autoplay intent extra keyed by the package name.
		assertNotNull(host.otherServices.get(1).getParcelableExtra(host.app.getPackageName() + ".extra.AUTOPLAY_INTENT"));

		// The remaining groups drive AudioService: play, then after 3000 ms one that leaves the
		// position under 1000 ms, then pause, then stop.
		contextAction(14, file);
		assertEquals(AudioService.PlayState.Playing, service().getPlayState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		contextAction(18, file);
		assertTrue(service().getPosition() < 1000);
		contextAction(16, file);
		assertEquals(AudioService.PlayState.Paused, service().getPlayState());
		contextAction(17, file);
		assertEquals(AudioService.PlayState.Stopped, service().getPlayState());
	}
}
