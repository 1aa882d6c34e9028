package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's playlist: its tracks, the current one, the shuffle and repeat modes and the play state. It
 * moves next, previous and on at a track's end by its repeat and shuffle rules. Built by a
 * PlaylistExpander, kept in app storage by a PlaylistFile.
 */
public class Playlist
{
	/** Stored in preferences by name, so the constant names stay. */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Stored in preferences by name, so the constant names stay. */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** How an expander fills its playlist: from the tracks it was given. */
	public enum FillMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked for the next track, or the track came to its end. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public String id;
	public String title;
	public String ownerClassName;
	/** The assets folder of the ASSET tracks' paths; null when the paths start at the assets' root. */
	public String audioFolder;
	public String description;
	public String author;
	public String genre;
	public String category;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile AudioService.PlayState playbackState = AudioService.PlayState.Stopped;

	private final List<AudioItem> items;
	/** The shuffled play order (item indexes), made when first needed. */
	private List<Integer> order;
	private volatile int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
	}

	/** True when any track of a screen's arrays is a PLAYLIST, whose reading needs the manager's worker. */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		for(String type : context.getResources().getStringArray(trackTypesResId)) {
			if(AudioItem.TrackType.valueOf(type) == AudioItem.TrackType.PLAYLIST)
				return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at the index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The current index, -1 for none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Makes the index current; one out of range leaves no current track. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** The index of this very item, -1 if absent. */
	public int indexOfItem(AudioItem item) {
		return items.indexOf(item);
	}

	/** The index of the first item with this uri, -1 if absent. */
	public int indexOfUri(String uri) {
		for(int i = 0; i < items.size(); i++) {
			if(uri != null && uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	/** The same playlist: the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isIdenticalTo(Object other) {
		return this == other;
	}

	/** True when both play the tracks in the same shuffled order, as one instance does. */
	public boolean sharesShuffleOrderWith(Playlist other) {
		return other != null && order != null && order.equals(other.order);
	}

	/** Makes a new shuffled play order that starts with the current track. */
	public void shuffle() {
		List<Integer> shuffled = new ArrayList<Integer>();
		for(int i = 0; i < items.size(); i++)
			shuffled.add(i);
		Collections.shuffle(shuffled);
		if(shuffled.remove((Integer) currentIndex))
			shuffled.add(0, currentIndex);
		order = shuffled;
	}

	/**
	 * Moves on by the repeat and shuffle modes: at a track's end (AUTOMATIC) with ONE_TRACK the track
	 * stays; after the last track ALL_TRACKS starts again at the first, the others stop there. From no
	 * current track it moves to the first. Returns false when there is no track to move to.
	 */
	public boolean moveToNext(AdvanceReason reason) {
		if(reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
			return isValidIndex(currentIndex);
		int position = positionOfCurrent() + 1;
		if(position >= items.size()) {
			if(repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		return moveToPosition(position);
	}

	/**
	 * Moves back in the play order. Before the first track ALL_TRACKS goes to the last, the others stay
	 * at the first. Returns false when the playlist is empty.
	 */
	public boolean moveToPrevious() {
		int position = positionOfCurrent() - 1;
		if(position < 0)
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		return moveToPosition(position);
	}

	private int positionOfCurrent() {
		if(shuffleMode != ShuffleMode.SHUFFLE)
			return currentIndex;
		if(order == null)
			shuffle();
		return order.indexOf(currentIndex);
	}

	private boolean moveToPosition(int position) {
		if(!isValidIndex(position))
			return false;
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
		return true;
	}

	/**
	 * Builds a playlist from a screen's tracks: in an activity at once from its four string arrays
	 * (withResources), in a PlaylistManager on its worker thread (addTracks), where PLAYLIST tracks are
	 * read over the network.
	 * <p>
	 * The data format: each screen has four string arrays of equal length in res/values,
	 * {@code Audio1433NN_track_files}, {@code _track_titles}, {@code _track_descriptions} and
	 * {@code _track_types}; item i of each describes track i. The type is the name of an
	 * {@link AudioItem.TrackType}, and it says what the file is:
	 * <ul>
	 * <li>{@code ASSET}: a path under src/main/assets, such as {@code audio/clip.ogg};</li>
	 * <li>{@code FILE}: the http(s) address of a remote audio file;</li>
	 * <li>{@code STREAM}: the http(s) address of a live stream;</li>
	 * <li>{@code PLAYLIST}: the http(s) address of an M3U playlist. It becomes one track per entry, the
	 * entry's address resolved against the playlist's; an {@code #EXTINF} line gives the entry's title
	 * (else the array's title is used) and, with the length -1, makes it a STREAM, else a FILE. Each gets
	 * the array's description. A screen with a PLAYLIST track is expandable.</li>
	 * </ul>
	 * The title and description show in the list and in the track info dialog.
	 */
	public static class PlaylistExpander
	{
		public String id;
		public String title;
		public String ownerClassName;
		public String description;
		public String author;
		public String genre;
		public String category;
		public FillMode fillMode = FillMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<String[]> tracks = new ArrayList<String[]>();
		private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int trackTypes) {
			Resources r = context.getResources();
			return addTracks(r.getStringArray(files), r.getStringArray(titles), r.getStringArray(descriptions),
					r.getStringArray(trackTypes));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			for(int i = 0; i < files.length; i++)
				tracks.add(new String[] {files[i], titles[i], descriptions[i], trackTypes[i]});
			return this;
		}

		/** The playlist; null when a PLAYLIST track can't be read, or when cancelled. */
		public Playlist build() {
			if(state == PlaylistFile.LoadState.CANCELLED)
				return null;
			state = PlaylistFile.LoadState.RUNNING;
			List<AudioItem> items = new ArrayList<AudioItem>();
			try {
				for(String[] track : tracks) {
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(track[3]);
					if(type == AudioItem.TrackType.PLAYLIST)
						readPlaylist(track, items);
					else
						items.add(new AudioItem(track[1], track[2], track[0], type));
				}
			} catch(IOException e) {
				e.printStackTrace();
				state = PlaylistFile.LoadState.FAILED;
				return null;
			}
			if(state == PlaylistFile.LoadState.CANCELLED)
				return null;
			state = PlaylistFile.LoadState.FINISHED;
			Playlist playlist = new Playlist(id, title, items);
			playlist.ownerClassName = ownerClassName;
			playlist.description = description;
			playlist.author = author;
			playlist.genre = genre;
			playlist.category = category;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		private void readPlaylist(String[] track, List<AudioItem> items) throws IOException {
			URL playlistUrl = new URL(track[0]);
			BufferedReader in = new BufferedReader(new InputStreamReader(playlistUrl.openStream(), "UTF-8"));
			try {
				String line;
				String entryTitle = null;
				boolean live = false;
				while((line = in.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if(line.startsWith("#EXTINF:")) {
						live = line.startsWith("#EXTINF:-1");
						int comma = line.indexOf(',');
						entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if(line.length() > 0 && !line.startsWith("#")) {
						items.add(new AudioItem(entryTitle != null ? entryTitle : track[1], track[2],
								new URL(playlistUrl, line).toString(), live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
						entryTitle = null;
						live = false;
					}
				}
			} finally {
				in.close();
			}
		}

		public void cancel() {
			state = PlaylistFile.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistFile.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.LoadState.RUNNING;
		}
	}

	/**
	 * A playlist file in app storage (JSON): the playlist's id, title and metadata, its tracks and the
	 * time it was saved. load() reads the file and its save time, getPlaylist() then makes the playlist.
	 * A load is cancelled by setting the state to CANCELLED.
	 */
	public static class PlaylistFile
	{
		public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/** The save time, in ms since the epoch. */
		public long timestampMillis;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing one throws FileNotFoundException; one that holds no playlist leaves
		 * hasError() true.
		 */
		public void load(Context context, String filename) throws IOException {
			if(state == LoadState.CANCELLED)
				return;
			state = LoadState.RUNNING;
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; )
					bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}
			if(state == LoadState.CANCELLED)
				return;
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				timestampMillis = json.getLong("timestampMillis");
				state = LoadState.FINISHED;
			} catch(JSONException e) {
				state = LoadState.FAILED;
			}
		}

		public Playlist getPlaylist(Context context) throws IOException {
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for(int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					items.add(new AudioItem(track.optString("title", null), track.optString("description", null),
							track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("trackType"))));
				}
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.genre = json.optString("genre", null);
				loaded.category = json.optString("category", null);
				return loaded;
			} catch(JSONException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				for(AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("trackType", item.trackType.name()));
				}
				timestampMillis = System.currentTimeMillis();
				JSONObject saved = new JSONObject().put("timestampMillis", timestampMillis).put("id", playlist.id)
						.put("title", playlist.title).put("description", playlist.description).put("author", playlist.author)
						.put("genre", playlist.genre).put("category", playlist.category).put("tracks", tracks);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(saved.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoadState.FINISHED;
			} catch(JSONException e) {
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}
	}
}
