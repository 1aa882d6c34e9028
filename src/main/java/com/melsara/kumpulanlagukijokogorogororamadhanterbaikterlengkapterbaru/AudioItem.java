package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its kind (an asset, a remote file or a live stream) decides how it is played,
 * how its track info is looked up, and whether it can be shared, downloaded or set as a ringtone.
 */
public class AudioItem implements Parcelable
{
	/** The kind of a track; the constant names are the values of the screens' track type arrays. */
	public enum TrackType
	{
		/** A file under src/main/assets; the uri is its path there. */
		ASSET,
		/** A remote audio file; the uri is its http(s) address. */
		FILE,
		/** A live stream; the uri is its http(s) address. */
		STREAM,
		/** A remote M3U playlist; the expander reads it into FILE and STREAM tracks. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String title;
	public String description;
	public String uri;
	public TrackType trackType;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String title, String description, String uri, TrackType trackType) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.trackType = trackType;
	}

	/** A placeholder that is the same track as none. */
	public static AudioItem empty() {
		return new AudioItem("", "", null, TrackType.FILE);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** True for a remote track, which can be downloaded unless it is a live stream. */
	public boolean isDownloadable() {
		return !isAsset();
	}

	/** True when the uri means something outside the app, so that sharing the track can name it. */
	public boolean hasShareableUri() {
		return !isAsset();
	}

	/** The same track: the same uri. Neither the placeholder nor null is the same track as any. */
	public boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
