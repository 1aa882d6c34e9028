package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.media.MediaMetadataRetriever;

/** The tags of one audio file, "" where the file has none. */
final class TrackDetails
{
	final String title;
	final String artist;
	final String album;
	final String year;

	/** Reads the tags of the source that the retriever was given. */
	TrackDetails(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
