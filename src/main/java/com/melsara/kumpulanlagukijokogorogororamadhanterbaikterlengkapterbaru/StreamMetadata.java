package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.text.Html;

/**
 * The figures of a live stream as its SHOUTcast server's /7.html reports them: current listeners,
 * stream status (0 offline), peak, maximum and unique listeners, bitrate in kbps and the song playing.
 */
final class StreamMetadata
{
	private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");

	final int currentListeners;
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	private StreamMetadata(int[] figures, String songTitle) {
		currentListeners = figures[0];
		streamStatus = figures[1];
		peakListeners = figures[2];
		maxListeners = figures[3];
		uniqueListeners = figures[4];
		bitrate = figures[5];
		this.songTitle = songTitle;
	}

	/** No figures: the screens compare with this one instance and then show the item alone. */
	static StreamMetadata empty() {
		return EMPTY;
	}

	/** The song playing, "" when the server names none. */
	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a /7.html body, whose text is "current,status,peak,max,unique,bitrate,song title" (the
	 * title may hold commas); null when the body is not one.
	 */
	static StreamMetadata parse(String html) {
		String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
		if(fields.length < 7)
			return null;
		int[] figures = new int[6];
		try {
			for(int i = 0; i < figures.length; i++)
				figures[i] = Integer.parseInt(fields[i].trim());
		} catch(NumberFormatException e) {
			return null;
		}
		return new StreamMetadata(figures, fields[6].trim());
	}
}
