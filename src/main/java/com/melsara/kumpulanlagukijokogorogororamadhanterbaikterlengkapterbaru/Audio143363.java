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
 * The activity itself is the click listener for every control button and the track adapter's click
 * and context-menu listener, so row taps arrive in onTrackClick and long presses in
 * onTrackContextMenu; refreshList passes this activity three times to the adapter for those roles.
 */
public class Audio143363 extends AndromoActivity implements View.OnClickListener,
                                                            TrackListAdapter.OnTrackClickListener,
                                                            TrackListAdapter.OnTrackContextMenuListener
{
    /**
     * Turns the audio service's local broadcasts, registered in onStart and unregistered in
     * onStop, into updates of the title, seek bar, time text, play and pause buttons and the list.
     * Each action string is matched with equals on the constant first, so a null action matches no
     * branch and does nothing.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped while the service is unbound or is playing a playlist
            // other than this screen's, so only a player working on this screen's playlist can
            // move these controls.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.STATE");
                intent.getIntExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlayState constant; Enum.valueOf
                // throws on an unknown name and on a missing one.
                AudioService.PlayState state = AudioService.PlayState.valueOf(stateName);
                switch (state)
                {
                    // A new track is starting: its now-playing text becomes the title, the pause
                    // button shows, a paused blink ends, and the seek bar and current time go back
                    // to zero until the first position broadcast arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    // Playback ended: the seek bar and time reset and the play button returns. The
                    // title is blanked unless it already reads no_track, so that message stays
                    // visible.
                    case Stopped:
                    {
                        resetSeekBar();
                        setPlayButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // refreshControls reloads the duration as the seek bar maximum, the position
                    // and total time, and starts the one-second progress loop while the service
                    // plays.
                    case Playing:
                    {
                        refreshControls();
                        setPlayButtons(true);
                        stopBlink();
                    }
                    break;

                    // The play button returns and the current time starts to blink, and it keeps
                    // blinking until a Preparing, Stopped or Playing broadcast or onStop calls
                    // stopBlink.
                    case Paused:
                    {
                        setPlayButtons(false);
                        startBlink();
                    }
                    break;

                    default:
                        break;
                }
                // Whatever the new state, the list is rebound so rows that depend on the play
                // state follow the change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshControls takes from getDuration, and the same value is formatted into
                    // the current time text; a missing extra reads as 0.
                    int pos = intent.getIntExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. While the service is stopped a real
                // title is blanked instead, unless no_track is already showing, which matches what
                // the Stopped state case does.
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getPlayState() == AudioService.PlayState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR".equals(action))
            {
                // Only a message that is present replaces the title; the next now-playing or
                // Preparing broadcast replaces the error text again.
                String error = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Matches the two result actions of SetRingtoneService that onStart registers it for; neither
     * branch changes the screen.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // NOP
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR".equals(action))
            {
                // NOP
            }
        }
    }

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent to
     * Audio143363_PlaylistManager. The playlist itself is not in the intent: each branch reads it
     * from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided from the old playlist before it is replaced: the new list is handed to
                // the service only if the service is bound and either has no playlist or already
                // holds this screen's. For example, with the service on another screen's playlist,
                // shouldStart is false and that playlist keeps playing untouched.
                boolean shouldStart = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    shouldStart = false;
                }
                // The modes are resolved before the field is swapped, since the fallback reads the
                // old playlist, and are stamped onto the loaded list so the saved preferences win
                // over whatever modes the file held.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist p = Audio143363_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list goes straight back to the manager to be saved, so the file
                    // keeps the mode settings just applied.
                    savePlaylist();
                    if (shouldStart)
                    {
                        audioService.setPlaylist(playlist);
                        // Each time this screen hands the service a playlist it also resets
                        // startIndex to 0.
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // A paused state broadcast can arrive before the playlist does and be dropped
                    // by the receiver's playlist check, so the blink is started here once the
                    // lists match.
                    if ((audioService != null) &&
                        isCurrentPlaylistPlaying() &&
                        (audioService.getPlayState() == AudioService.PlayState.Paused))
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist was loaded, so the playlist is built from the resource
                // arrays instead; expandPlaylist shows the refresh spinner until EXPANDED or an
                // expansion error arrives.
                expandPlaylist();
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as the LOADED branch, except the list is not saved here, because
                // expandPlaylist asks the manager to save after expanding, and the controls are
                // not refreshed.
                boolean shouldStart = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    shouldStart = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist p = Audio143363_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (shouldStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager has no current playlist, so the spinner never stays
                // up after an expansion reply.
                hideRefreshSpinner();
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant exactly. Only
                // ERROR_EXPANDING acts, hiding the spinner that expandPlaylist showed; other
                // statuses leave the screen as it is.
                String statusString = intent.getStringExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each track's cache record into line with the files on disk, the
     * current cache and download policy, and what the service is playing. doInBackground returns a
     * Boolean saying whether any record was changed, and onPostExecute rebinds the list only then.
     * A pass stops early between tracks once the task is cancelled, as onStop does.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * The activity whose fields the pass reads; doInBackground dereferences it at once, so it
         * must be set before execute.
         */
        Audio143363 owner;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;

            // Without a playlist or a connected cache service nothing is checked and the pass
            // returns false.
            if ((owner.playlist != null) && (owner.cacheService != null))
            {
                // Both policies are read once per pass, so a policy change during a long pass
                // takes effect on the next pass.
                boolean cacheEnabled = ConnectionPolicy.canUseCache();
                boolean downloadEnabled = ConnectionPolicy.canAutoDownload();
                if (owner.audioService != null)
                {
                    // When the service is on another playlist the current item is
                    // AudioItem.empty(), so isSameTrack matches no track of this list.
                    boolean currentIsInThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = currentIsInThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String cacheKey = item.uri;
                            boolean currentItemIsThisTrack = item.isSameTrack(currentItem);
                            // Tracks with no cache record skip the flag and status upkeep but can
                            // still be marked as the service's current track below.
                            if (owner.cacheService.isTracked(cacheKey))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(cacheKey);
                                // A flag marks a downloaded file that was found on disk while
                                // caching was allowed. A flagged item loses its flag once caching
                                // is off or the file is gone; an unflagged DOWNLOADED item is
                                // flagged if its file is usable and otherwise falls back to NONE.
                                // For example, with caching turned off a flagged item is only
                                // unflagged on this pass and reset to NONE on a later pass.
                                if (cacheItem.flagged)
                                {
                                    if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.filePath)))
                                    {
                                        owner.cacheService.setItemFlag(cacheKey, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.filePath))
                                    {
                                        owner.cacheService.setItemFlag(cacheKey, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(cacheKey, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // A QUEUED record starts its download here only when automatic
                                // download is allowed and the track is downloadable and not a live
                                // stream; otherwise it stays queued.
                                CacheItem.CacheStatus currentStatus = cacheItem.status;
                                if (downloadEnabled && (currentStatus == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        owner.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (((currentStatus == CacheItem.CacheStatus.PLAYING) ||
                                        (currentStatus == CacheItem.CacheStatus.STREAMING)) &&
                                        (!currentIsInThisPlaylist || !currentItemIsThisTrack))
                                {
                                    // A record still marked PLAYING or STREAMING for a track the
                                    // service is not on is set to STOPPED. For example, after the
                                    // service moves from track 2 to track 3, track 2's STREAMING
                                    // record becomes STOPPED on the next pass.
                                    owner.cacheService.setItemStatus(cacheKey, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // by whether the service streams it, and PAUSED while paused; in any
                            // other service state its status is left as it is.
                            if (currentIsInThisPlaylist &&
                                    currentItemIsThisTrack)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setItemStatus(cacheKey, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(cacheKey, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setItemStatus(cacheKey, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no bound audio service only the flag and file checks run. A flagged
                    // item whose file is still usable and an unflagged item that is not DOWNLOADED
                    // are skipped with continue, so they do not count as a change.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String cacheKey = item.uri;
                            if (owner.cacheService.isTracked(cacheKey))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(cacheKey);
                                if (cacheItem.flagged)
                                {
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.filePath))
                                    {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(cacheKey, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.filePath))
                                    {
                                        owner.cacheService.setItemFlag(cacheKey, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(cacheKey, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cs = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object data)
        {
            // doInBackground returns an autoboxed boolean, so the cast always holds; the list is
            // rebound only for a pass that changed something and was not cancelled.
            Boolean changed = (Boolean)data;
            if (!isCancelled() && changed && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the listening_to text for one track. With a title the details follow in parentheses,
     * in the order artist, album, year, each present one separated by a comma, and the uri is
     * appended when hasShareableUri says so. For example title "Song", no artist, album "Album",
     * year "Y" gives "Song (Album, Y)". Without a title only the uri is used, with no details, and
     * a null item gives listening_to with an empty text.
     */
    private String nowPlayingText(AudioItem audioItem)
    {
        if (audioItem != null)
        {
            String text = "";

            String title = audioItem.title;
            // An empty title falls back to the uri alone; when the uri is also missing or empty,
            // text stays empty.
            if ((title == null) || (title.length() <= 0))
            {
                title = audioItem.uri;
                if ((title != null) && (title.length() > 0))
                {
                    text = audioItem.uri;
                }
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // The uri follows the details only when hasShareableUri is true, separated by one
                // space.
                if (audioItem.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            }
            return getString(R.string.listening_to, text);
        }

        return getString(R.string.listening_to, "");
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces the shown text instead of
     * queueing toast after toast.
     */
    private Toast toast = null;

    /**
     * Null or empty messages show nothing; the toast is made lazily on first use with an empty
     * text that setText then replaces.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Tint for the active controls and the track and time texts; replaced by applyThemeColors.
     */
    private int playerColor = 0xDFFFFFFF;

    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyThemeColors derives it
     * from playerColor through the toolbar theme.
     */
    private int indicatorColor = 0xDFFFFFFF;

    // A color of -1 means the player color is taken from the toolbar theme.
    private void applyThemeColors(int primaryTextColor)
    {
        if (primaryTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // When the theme has no toolbar_theme attribute, playerColor keeps whatever value it
            // already had.
            if (toolbarTheme != 0)
            {
                playerColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            playerColor = primaryTextColor;
        }
        // indicatorColor starts equal to playerColor and is replaced by the toolbar theme's
        // inactive color derived from it, so the off-state icons look dimmer than the active
        // controls whenever such a theme exists.
        indicatorColor = playerColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), playerColor);
        }
        // Each control is tinted only if the inflated control bar has it, so layouts that leave a
        // view out do not fail here.
        ImageView ib = (ImageView)findViewById(R.id.play);
        if (ib != null)
        {
            ib.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView)findViewById(R.id.pause);
        if (ib != null)
        {
            ib.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(playerColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(playerColor);
        }
        ib = (ImageView)findViewById(R.id.prev);
        if (ib != null)
        {
            ib.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView)findViewById(R.id.next);
        if (ib != null)
        {
            ib.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView)findViewById(R.id.indicator_repeat);
        if (ib != null)
        {
            ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(playerColor);
        }
    }

    /**
     * -1 until onCreate resolves it with AppInfo.getAppId; the share actions use it to look up the
     * app name.
     */
    int appId = -1;

    /**
     * Set by cacheConnection when the cache service connects; every use checks for null and
     * several actions fall back to sending an intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;

    /**
     * This screen's playlist. It is replaced when the manager reports a loaded or expanded list,
     * and in onServiceConnected by the service's own object when both are the same playlist, so
     * both then work on the same object.
     */
    private Playlist playlist;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with no_track to decide whether a title may be overwritten.
     */
    private String statusText;

    private static boolean firstRun = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Track index to play without a tap, taken from the launching intent's AutoPlayTrack extra or
     * from saved state; -1 means none. refreshList or onServiceConnected, whichever first finds
     * both the playlist and the service, consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the playlist comes from the manager; onCreateOptionsMenu keeps the refresh item
     * only then.
     */
    private boolean needRefresh;

    private TextView totalTimeView;

    private TextView currentTimeView;

    private TextView titleView;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True from the moment bindService is called; with serviceBound it keeps onStart from binding
     * twice and lets onStop unbind a binding that has not connected yet.
     */
    private boolean bindRequested = false;

    /**
     * When true and no autoplay track is set, the first point where both playlist and service are
     * ready plays track 0, unless the service is already on this playlist and not stopped.
     */
    private boolean startPlaybackPending;

    private AudioService audioService;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by cacheConnection as the cache service connects and disconnects.
     */
    private boolean cacheBound;

    private MenuItem refreshItem;

    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once the refresh item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * The track whose details the progress dialog is fetching; it is saved as GettingTrackInfo so
     * a recreated screen can resume the lookup, and cleared when the result is shown or the lookup
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True when the resource arrays say the playlist has to be expanded by the manager; it gates
     * saving in onStop and reloading in onRestart and is saved across recreation.
     */
    private boolean playlistExpandable;

    private SeekBar seekBar;

    private CacheSyncTask cacheSyncTask;

    /**
     * Reads the stored repeat mode name under REPEAT_MODE, with OFF as the default; null comes
     * back only when getPrefs gives no preferences. A stored name that is no RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode readRepeatMode()
    {
        SharedPreferences appPrefs = getPrefs();
        if (appPrefs != null)
        {
            return Playlist.RepeatMode.valueOf(
                    appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Reads the stored shuffle mode name, which is kept under the PLAYLIST_MODE key, with
     * SEQUENTIAL as the default; null only when getPrefs gives no preferences.
     */
    private Playlist.ShuffleMode readShuffleMode()
    {
        SharedPreferences appPrefs = getPrefs();
        if (appPrefs != null)
        {
            return Playlist.ShuffleMode.valueOf(
                    appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The stored preference wins; only without preferences does the mode come from this playlist,
     * then from the service, then OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readRepeatMode();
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

    /**
     * Same order as resolveRepeatMode: stored preference, then this playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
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

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Vertical scroll offset of the track info dialog, saved across recreation and restored after
     * the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog: fillTrackInfo writes them, onPrepareDialog shows each
     * non-empty one, and they are saved and restored across recreation so a reopened dialog shows
     * the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker, passing this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio143363_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private int toolbarColor;

    private View trackInfoView;

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is found.
     */
    private int displayRotation = -1;

    /**
     * A swatch of -1 means none was found, so the control bar keeps its layout background; the
     * title text color is still applied, and -1 there means applyThemeColors takes the color from
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor)
    {
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Set in onCreate; several methods use it without a null check, so they must run after
     * onCreate.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Sound type waiting on a permission, using the codes 1 ringtone, 2 notification and 3 alarm
     * that setSoundWithPermission maps to RingtoneManager types; -1 means nothing is waiting.
     */
    private int pendingRingtoneType = -1;

    /**
     * Track index waiting with pendingRingtoneType; both are cleared together once the request is
     * done or refused.
     */
    private int pendingTrackIndex = -1;

    /**
     * Records the request first, so the permission paths can finish it later. Without storage
     * write permission it either explains with a dialog or asks at once, in both cases using the
     * sound type as the request code, so onRequestPermissionsResult knows which type was asked
     * for: for example type 2 comes back as code 2 and sets a notification sound. With permission
     * it applies the sound now and clears the pending request.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingRingtoneType was set from ringtoneType just
                                        // above, so the request code is the same sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio143363.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                    }
                                    break;

                                    // Cancel, or any other button, drops the pending request so a
                                    // later result cannot apply it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                return;
            }
        }

        // Any type other than 1, 2 or 3 sets nothing and only clears the pending request.
        switch (ringtoneType)
        {
            case 1:
            {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2:
            {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3:
            {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age the caller allows;
     * the receiver's LOADED and NOT_LOADED branches handle the replies.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.action.LOAD",
                null, this, Audio143363_PlaylistManager.class);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME",
                "Audio143363_playlist.json");
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Uri compared by differsFromLast; while it holds a live stream's uri, that stream's info is
     * shown from empty metadata without a remote lookup. It is saved as LastBad7Html across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * Fills the dialog fields from the track and any stream metadata. Artist, album and year are
     * always cleared, so the dialog shows at most the title, the stream text and the description.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata streamData)
    {
        String streamText;
        // empty() is compared by identity. Without metadata only the title and description are
        // shown.
        if ((streamData != null) && (streamData != StreamMetadata.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            // With a current song the title gets it after a blank line: for example title "Radio"
            // and song "Tune" give "Radio", an empty line, then "Tune". An empty song title leaves
            // just the track title.
            trackInfoTitle = (streamData.getSongTitle().length() > 0) ?
                    item.title + lineSeparator + lineSeparator + streamData.getSongTitle() :
                    item.title;
            // streamStatus 0 reads as offline and anything else as online. Each figure after it
            // goes on its own line.
            streamText = (streamData.streamStatus != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            streamText += lineSeparator +
                    getString(R.string.metadata_current_listeners, streamData.currentListeners,
                            streamData.uniqueListeners);
            streamText += lineSeparator +
                    getString(R.string.metadata_peak_listeners, streamData.peakListeners);
            streamText += lineSeparator +
                    getString(R.string.metadata_max_listeners, streamData.maxListeners);
            streamText += lineSeparator +
                    getString(R.string.metadata_bitrate, streamData.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            streamText = "";
        }
        trackInfoShoutcast = streamText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the gathered info for a finished lookup. The task and pending item are cleared at
     * once, so onSaveInstanceState no longer saves the item, and the dialog work is posted to
     * handler, which runs it on the looper of the thread that built the activity.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamData)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress dialog is removed, not dismissed, so its next showing
                            // is created and prepared again for a new item.
                            removeDialog(DIALOG_PROGRESS);

                            fillTrackInfo(item, streamData);
                            // A fresh lookup starts at the top; only a recreated dialog restores a
                            // saved offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // The fields must be filled and showingTrackInfo set first, because
                            // showDialog calls onPrepareDialog, which reads them.
                            showDialog(DIALOG_TRACK_INFO);
                            differsFromLast(item.uri);
                        }
                    });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the off color, SHUFFLE keeps the present drawable
     * in the active color, and any other mode shows the shuffle drawable in the off color and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                }
                break;

                case SHUFFLE:
                {
                    color = playerColor;
                }
                break;

                default:
                {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
                return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable in the off color, ONE_TRACK the repeat-one drawable in the
     * active color, ALL_TRACKS the repeat drawable in the active color, and any other mode the
     * repeat drawable in the off color with an early return.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                }
                break;

                case ONE_TRACK:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = playerColor;
                }
                break;

                case ALL_TRACKS:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = playerColor;
                }
                break;

                default:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
                return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The modes are resolved, not read from the playlist, so the icons follow the stored
     * preferences first.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(resolveShuffleMode());
        updateRepeatIcon(resolveRepeatMode());
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which can be a
     * different object, stores it under PLAYLIST_MODE and shows the optional message. Switching to
     * SHUFFLE reshuffles this screen's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null)
        {
            p = audioService.getPlaylist();
        }
        if (p != null)
        {
            p.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when it does not already share the shuffle
                // order with this screen's list, so a shared object is not shuffled twice and both
                // lists keep one order.
                boolean needsShuffle = true;
                if (playlist != null)
                {
                    needsShuffle = !p.sharesShuffleOrderWith(playlist);
                }
                if (needsShuffle)
                {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(newShuffleMode);
        SharedPreferences appPrefs = getPrefs();
        if (appPrefs != null)
        {
            SharedPreferences.Editor ed = appPrefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", newShuffleMode.name());
                // commit writes the preference synchronously, so a following resolveShuffleMode
                // already reads the new value.
                ed.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0))
        {
            showToast(statusMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, this screen's playlist by direct
     * assignment; the icon, the REPEAT_MODE preference and the optional message follow.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        SharedPreferences appPrefs = getPrefs();
        if (appPrefs != null)
        {
            SharedPreferences.Editor ed = appPrefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", newRepeatMode.name());
                ed.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0))
        {
            showToast(statusMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or a touch outside reaches the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Exactly one of play and pause is visible. The pause button shows only while playing is asked
     * for and the service holds this screen's playlist, so another playlist's playback shows play
     * here. Both views are looked up once and cached.
     */
    private void setPlayButtons(boolean playing)
    {
        playing = (playing && isCurrentPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stored name is turned into a full path by the cache service before the existence check;
     * false with no connected cache service or an empty name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (cacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(cacheService.getItemFilePath(fileName)).exists();
    }

    /**
     * A null uri counts as not different, as does one equal to lastBadHtml.
     */
    private boolean differsFromLast(String uri)
    {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed; from
     * then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    /**
     * Records the sound request, then on OK opens the system page that lets this package write
     * settings with request code 50; onActivityResult checks again and resumes the request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru"));
                                Audio143363.this.startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE says the device
     * cannot ring, which hides the ringtone menu entry and refuses setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Moves this playlist's cursor to the track, then, when the adapter has an item at that
     * position and the service is known, hands the playlist to the service and starts the
     * service's play action for that index. With no item or no service only the cursor moves.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) &&
                (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // A chosen track cancels a download's waiting autoplay and resets its start index.
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", trackIndex);
            this.startService(serviceIntent);
            // Cleared so setTrackTitle looks the title view up again on its next call.
            titleView = null;
            // When not yet bound, a bind is started and onServiceConnected refreshes the controls;
            // when bound they are refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshControls();
            }
        }
    }

    /**
     * Gives the localized name of the sound type for messages; any type other than the three
     * RingtoneManager sound types throws IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        String typeName = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for a ringtone that the device has telephony, showing a long
     * toast for the first failing check. Only then does SetRingtoneService get the item, the
     * playlist's audio folder and the type.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(
                                Audio143363.this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(
                                Audio143363.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                    intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(
                            Audio143363.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        Audio143363.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True while the track info dialog is open; OK or cancel clears it. It is saved across
     * recreation and, in onCreate, sets the saved playlist's maximum age to 0.
     */
    boolean showingTrackInfo;

    /**
     * The text is stored in statusText even without a view, so onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Builds the playlist from the resource arrays through the manager and shows the refresh
     * spinner until EXPANDED or ERROR_EXPANDING arrives. The built playlist, with id, fill mode,
     * the resolved modes and this class as owner, becomes the manager's current playlist before
     * the request starts, and the intent carries the resource array ids, the file name and a
     * request to save after expanding.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio143363_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio143363/playlist_6";
        expander.fillMode = Playlist.FillMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio143363_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio143363_track_files);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio143363_track_titles);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio143363_track_descriptions);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio143363_track_types);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME",
                "Audio143363_playlist.json");
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll row and, with both playlist and service present, settles a pending
     * autoplay. Returns at once while the list view is missing.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio143363));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) &&
                (audioService != null))
        {
            // The autoplay track takes precedence and plays only if the service is stopped or
            // paused on another playlist, so it never interrupts this playlist. For example, a
            // launch with AutoPlayTrack 4 while the service plays this list leaves playback alone;
            // autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean isLoadedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isLoadedPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending start there is nothing to play, and the method returns before
                // clearing the flag.
                if (!startPlaybackPending)
                {
                    return;
                }
                boolean isLoadedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isLoadedPlaylist))
                {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * The file name has no per-screen part, unlike the getPreferences file used for the list
     * position, which is named after this activity class, so the stored shuffle and repeat modes
     * are not tied to this screen's playlist.
     */
    private SharedPreferences getPrefs()
    {
        final String SHARED_PREFS = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru" + ".AudioActivity";
        return getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences ps = getPreferences(Context.MODE_PRIVATE);
        if (ps != null)
        {
            int savedIndex = ps.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state and current
     * index; refresh and onPause call it.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVis == RecyclerView.NO_POSITION)  // May happen when nothing is visible.
            {
                firstVis = 0;
            }
            SharedPreferences ps = getPreferences(Context.MODE_PRIVATE);
            if (ps != null)
            {
                SharedPreferences.Editor ed = ps.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", firstVis);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }

            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the track the service is on.
    private void attachPlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new list. When the service has no playlist
        // the new one is simply handed over; otherwise the play state is copied onto the new list
        // before the hand-over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                // The identity check compares with the playlist field, which the callers have
                // already set to the new list. A different playlist on the service returns early,
                // leaving the service as it is.
                if (!current.isIdenticalTo(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own cursor is trusted while its item matches the service's
                    // current track; otherwise that track is searched in the new list, first as an
                    // item and then by uri. For example, a service on index 3 whose item matches
                    // keeps index 3 in the new list; an index not valid in the new list leaves its
                    // cursor untouched.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean retainingInstance;

    /**
     * Sets up the screen in a fixed order: control bar and listeners, list view, saved state,
     * autoplay index, then the playlist source, volume stream, ad, display rotation and theme
     * colors. The playlist is either requested from the manager or built here and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio143363_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout; if inflation returns
            // nothing the stub is hidden.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        // The list is set up before any playlist is assigned, because refreshList returns without
        // it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
        {
            appId = AppInfo.getAppId(this);
        }

        boolean matchedShowingTrackInfo;

        // Restores the dialog fields, status text, spinner and refresh flags.
        // matchedShowingTrackInfo also turns true when a lookup was still running, so the saved
        // playlist is then requested with maximum age 0.
        if (savedInstanceState != null)
        {
            matchedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = matchedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                matchedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is shown right away, before the service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            matchedShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A recreated screen keeps the autoplay still pending, not the launch's again.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always starts false here; see startPlaybackPending.
        startPlaybackPending = false;

        // While the manager is neither loading nor expanding, the resource arrays decide whether
        // the manager must build the playlist.
        if (!Audio143363_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is requested from the saved file, and NOT_LOADED falls back
            // to expanding; otherwise the playlist is built here from the four resource arrays
            // with the resolved modes and shown at once.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio143363_track_types,
                    R.array.Audio143363_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The allowed age is one day normally and 0 when the track info dialog was showing
                // or being fetched.
                loadPlaylist(!showingTrackInfo && !matchedShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio143363/playlist_6";
                Playlist.PlaylistExpander filled = expander.withResources(
                        this,
                        R.array.Audio143363_track_files,
                        R.array.Audio143363_track_titles,
                        R.array.Audio143363_track_descriptions,
                        R.array.Audio143363_track_types);
                filled.fillMode = Playlist.FillMode.AUTOMATIC;
                filled.shuffleMode = resolveShuffleMode();
                filled.repeatMode = resolveRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        }
        else
        {
            // A fresh launch recomputes the flags while the manager is busy; a recreated screen
            // keeps the saved ones. The spinner is shown only while an expansion is under way, and
            // the pending broadcast later delivers the playlist.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio143363_track_types,
                        R.array.Audio143363_track_files);
            }
            if (Audio143363_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the player color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup with interruption and drops the pending item and the service
     * reference; the binding and receivers are already released in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Connection to the audio cache service, which the CacheSyncTask and the download actions use
     * through cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service; get can give null, and the following
            // calls would then fail.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's cache file is merged in.
            cacheService.selectCache("audio_cache.dat");
            cacheService.startMergeLoad("Audio143363_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The dialog's scroll offset is read from the live view
     * only while the dialog shows; otherwise no offset is written and a restore starts at 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs are created once per id and prepared by onPrepareDialog on every showing.
     * The inflated track info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
            // next request builds a fresh one.
            case DIALOG_PROGRESS:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        });
                dialog = progress;
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the lookup behind the
     * progress dialog. In the info dialog each section, made of heading, divider line and text, is
     * shown only when its text is non-empty, and the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView tv;

        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (showingTrackInfo && (trackInfoView != null))
            {
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    tv.setText(text);
                }
                View headingView;
                TextView textView;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                View streamInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View streamInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView streamInfoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (streamInfoHeading != null)
                    {
                        streamInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (streamInfoLine != null)
                    {
                        streamInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (streamInfoView != null)
                    {
                        streamInfoView.setText(trackInfoShoutcast);
                        streamInfoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (streamInfoHeading != null)
                    {
                        streamInfoHeading.setVisibility(View.GONE);
                    }
                    if (streamInfoLine != null)
                    {
                        streamInfoLine.setVisibility(View.GONE);
                    }
                    if (streamInfoView != null)
                    {
                        streamInfoView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout through post, and only
                        // when there is a description, which is what gives the dialog content to
                        // scroll.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            // The lookup target is read once into a final local for the tasks and listeners below.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams use a remote metadata task unless their uri equals lastBadHtml, in
                // which case the info shows at once with empty metadata.
                if (item.trackType.isLiveStream())
                {
                    if (differsFromLast(item.uri))
                    {
                        pendingItem = item;
                        RemoteTrackInfoTask.TrackInfoListener listener = new Audio143363TrackInfoListener(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                // File tracks: assets are read through an asset file descriptor, anything else
                // through a stream task on the uri; each reports to a details listener.
                pendingItem = item;
                TrackDetailsListener listener = new Audio143363TrackDetailsListener(this, item);
                if (item.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String assetPath = item.uri;
                        // After a rotation an expandable playlist may still be loading: no folder then.
                        String assetFolder = playlist != null ? playlist.audioFolder : null;
                        // The asset path is prefixed with the playlist's audio folder when it has
                        // one: folder "audio" and uri "a.mp3" give "audio/a.mp3", while a null or
                        // empty folder leaves "a.mp3".
                        String fullPath = (assetFolder != null && !"".equals(assetFolder)) ?
                                assetFolder + "/" + assetPath :
                                assetPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                        // When the asset cannot be opened the lookup is abandoned and a runnable
                        // for this item is posted to the handler instead.
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio143363ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other track is read from its uri.
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With nothing to look up, for example after recreation, dialog 3 goes with a toast
            // that the track info could not be got.
            if (handler != null)
            {
                handler.post(new Audio143363TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Share stays only while showShareAction is true and refresh only while needRefresh is true; a
     * spinner requested before the menu existed is shown now that the refresh item is found. The
     * base class finishes the menu through its three-argument method.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the menu choices; whatever is not marked handled falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.refresh:
            {
                // The scroll row is saved before the expansion replaces the list's data, so
                // refreshList can restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // The repeat choices act only when a playlist exists; without one they fall through to
            // the base class.
            case R.id.repeat_mode_all:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.share:
            {
                // The share text is the service's now-playing text plus its public uri when the
                // service has a track. Otherwise it is this playlist's current track, and failing
                // both, listening_to with the app name.
                String playing = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        playing = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri())
                    {
                        if (playing.length() > 0)
                        {
                            playing = playing + " ";
                        }
                        playing = playing + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // nowPlayingText always wraps its text in listening_to, so this branch always
                    // yields a text to share.
                    playing = nowPlayingText(playlist.getCurrentItem());
                }
                // Without any track the share text is listening_to with the app name.
                String shareText = (playing.length() == 0) ?
                        getString(R.string.listening_to, AppInfo.getAppName(this, appId)) :
                        playing;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            // Stopping goes through the service's stop action; with no service the item still
            // counts as handled.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;

            default:
            {
                handled = false;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry that matches the resolved shuffle and repeat modes each time the
     * menu is prepared, so the checks follow changes made by the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF and any other mode check the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (resolveRepeatMode())
                {
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                    }
                    break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the remembered request.
     */
    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when the service is bound and its playlist is the same playlist as this screen's,
     * whatever the play state; the controls and receivers use it to ignore a playlist the service
     * got elsewhere.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up again on each call
     * because onStop clears it; without a seek bar in the layout nothing is updated.
     */
    private void refreshControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With the service on this playlist the seek bar is enabled; otherwise everything
            // returns to the idle look: disabled bar, 0:00 times, no_track title, no blink, and a
            // rebound list.
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view was found yet, nothing was shown, or
                    // no_track shows, so an error text from an ERROR broadcast is kept.
                    if (titleView == null || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // -1 from getPosition means no position is known, shown as 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    String time = "0:00";
                    int total = audioService.getDuration();
                    // -1 from getDuration means no length is known, so the total shows 0:00.
                    if (total != -1)
                    {
                        time = TimeFormatter.format(total);
                    }
                    setTotalTime(time);
                    // progressRunnable updates the position once a second and reposts itself only
                    // while the service plays.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service still holds this
                // playlist; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(
                                        TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Mirrors the service's play state onto the play and pause buttons.
                setPlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the audio service once per start, registers the three local receivers when they are
     * not registered, and refreshes the controls, which show the idle look until the service
     * connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBound and bindRequested together keep a second bindService from being issued
        // while one is bound or still pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent carries the START action and player type 0.
            serviceIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so a start never registers one twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(
                        audioReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }

        // Runs before the service connects, so it usually shows the idle controls until
        // onServiceConnected refreshes them again.
        refreshControls();
    }

    /**
     * Connection to AudioService, started from onStart and playTrack; it reconciles the service's
     * playlist with this screen's and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // The binder holds a reference to the service; get can give null, and the checks below
            // cover that.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshControls();
            // A playlist already paused on connect gets its blink back, since onStop stopped it.
            if ((audioService != null) &&
                    isCurrentPlaylistPlaying() &&
                    (audioService.getPlayState() == AudioService.PlayState.Paused))
            {
                startBlink();
            }
            if ((playlist != null) &&
                    (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // When the service holds the same playlist with tracks, this screen adopts the
                // service's object so both share one cursor and shuffle order. An empty or missing
                // service playlist is replaced by this screen's; a different, non-empty playlist
                // is left alone.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Unlike refreshList, a pending autoplay here plays whatever the service was
                // doing, since playTrack hands this screen's playlist to the service.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            updateModeIcons();
        }

        // Only the flag is cleared; the service reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;

    /**
     * Dialog ids for showDialog and onCreateDialog: 2 is the track info dialog, 3 the progress
     * dialog that runs the lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;

    static final int DIALOG_PROGRESS = 3;

    /**
     * Switches for the per-track context menu entries and their handlers; all are true here.
     */
    private boolean showRingtoneOption = true;

    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    private boolean showShareOption = true;

    /**
     * Keeps the share item in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Negative indexes are ignored; any other index goes to playTrack, which checks it against the
     * adapter.
     */
    @Override
    public final void onTrackClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu only for a valid index. Each entry's group id names the action and
     * its item id carries the track index, which onContextItemSelected decodes; groups 1, 2 and 3
     * are also the sound type codes used by setSoundWithPermission.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // The info entry appears only when the playlist has an item at the index; without
                // one the header falls back to audio_context_menu_title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, since setAsSound would
            // refuse it.
            if (showRingtoneOption && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sends the play, pause and stop buttons to the service's matching actions. Previous and next
     * command the service only while it holds this playlist; otherwise they only move this
     * playlist's cursor. Shuffle toggles between its two modes and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands this screen's playlist to the service, so pressing play
                // switches a service busy with another playlist over to this one.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service starts at this playlist's current index, or 0 without a playlist.
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                // Not playing this list: only the cursor moves and the list is redrawn, with
                // nothing played.
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the resolved mode, so it starts from the stored preference.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (resolveRepeatMode())
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Decodes the track index from the item id and the action from the group id. An item id of -1
     * and any unknown group go to the base class; every handled group returns true even when its
     * checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Group 6: the item is stored as pending and the progress dialog shown; its
            // preparation starts the lookup.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            }
            break;

            // Groups 1 to 3: permission to write system settings is checked first, then
            // setSoundWithPermission asks for storage access before setting the sound.
            case 1:
            {
                if (showRingtoneOption)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
            }
            break;

            case 2:
            {
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
            }
            break;

            case 3:
            {
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
            }
            break;

            case 4:
            {
                if (showShareOption)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // nowPlayingText wraps the text in listening_to, so the app-name
                            // fallback applies only when that gives an empty string.
                            String playing = nowPlayingText(audioItem);
                            if (playing.length() == 0)
                            {
                                String appName = AppInfo.getAppName(this, appId);
                                playing = getString(R.string.listening_to, appName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, playing);
                        }
                        else
                        {
                            Toast.makeText(
                                    Audio143363.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                Audio143363.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
            }
            break;

            // Group 11: downloads the track and plays it afterwards. The play intent carries the
            // index, player type 0, the playlist id, the manager's action prefix, the title when
            // present, and a PendingIntent that reloads the saved playlist file; it is handed to
            // the cache service as the autoplay intent. Live streams and tracks that cannot be
            // downloaded are ignored.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        // Two separate codes from RequestIds.next() keep the play and load
                        // PendingIntents from being matched and reused as each other.
                        int requestCode = RequestIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio143363_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio143363_PlaylistManager.createLoadIntent(this, "Audio143363_playlist.json");
                        playIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // A connected cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with autoplay carries the same PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Group 12: downloads the track with no autoplay, through the connected cache service
            // or a DOWNLOAD intent with autoplay false.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent(
                                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;

            // Group 13: cancelling a download needs the connected cache service; without one
            // nothing happens.
            case 13:
            {
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Group 16 pauses and group 17 stops, each only when the service holds this playlist
            // and the chosen track is its current one, so these entries cannot act on another
            // track.
            case 16:
            {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            case 17:
            {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            // Group 18 restarts a track. For the service's current track it seeks to 0 and clears
            // the stored progress; for any other track only the stored progress is cleared, which
            // needs the connected cache service. The list is redrawn only when something was
            // reset.
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUriAt(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUriAt(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Group 19 deletes the track's cached copy, through the connected cache service or a
            // DELETE intent.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent(
                                    "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * For a manager-built playlist the ad state is reset and the playlist refreshed by the
     * manager's last status: EXPANDED expands again, SAVED reloads the file with a one-day maximum
     * age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resetAdState();
            PlaylistStatus status = Audio143363_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saved unless the manager is saving or expanding.
        if (playlistExpandable && !Audio143363_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A running cache pass is cancelled, and cancellation stops its loop between tracks.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a bound service and a bind still pending, so a later onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so the next start looks them up again; the spinner is
        // hidden, and a later request shows it again through onCreateOptionsMenu.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
        // The time blink ends with the screen; onServiceConnected starts it again while paused.
        stopBlink();
    }

    /**
     * Makes this screen's playlist the manager's current one before the SAVE request starts, so
     * the manager writes that object to the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143363.PlaylistManager.action.SAVE",
                null, this, Audio143363_PlaylistManager.class);
        intent.putExtra("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.PlaylistManager.extra.FILENAME",
                "Audio143363_playlist.json");
        Audio143363_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and shows 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the view up on first use and caches it; without the view the text is dropped.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Visibility the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the looper of the thread that builds the activity, so runnables posted from the
     * lookup code run there.
     */
    private final Handler handler = new Handler();

    /**
     * Starts the timer whose runnable toggles the current time's visibility.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stopping restores the time's visibility so it is never left hidden; it does nothing until
     * the time view has been looked up.
     */
    private void stopBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new java.lang.Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time from the service once a second and reposts itself only
     * while the service plays, so the loop ends on pause or stop and refreshControls starts it
     * again.
     */
    private java.lang.Runnable progressRunnable = new java.lang.Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // An unknown position, -1, is passed to the seek bar as is and the time shows
                    // 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll row and playback cursor each time the screen pauses.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Request 50 comes from requestWriteSettings. With the permission now granted the
                // full path is retried, storage permission included; without it the pending
                // request is dropped.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type set by setSoundWithPermission: for example code 3 with
     * the first grant given sets the pending track as alarm sound. A denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // The pending request is cleared after every result, granted or not and whatever its code.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
}
