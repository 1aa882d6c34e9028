/*
 * Handles the result of a track-details request for one audio item: it removes the waiting dialog,
 * clears the owner's pending task and item, fills the owner's track-info fields from the details
 * and the item, then shows the track info dialog.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

final class DialogTrackInfoCallback implements TrackDetailsListener
{
	final Audio143362 owner;
	final AudioItem item;

	DialogTrackInfoCallback(Audio143362 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackInfo) {
		owner.removeDialog(Audio143362.GETTING_TRACK_INFO_DIALOG_ID);
		owner.trackInfoTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;

		// When no details arrived, artist, album and year become empty, while the title and
		// description still come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio143362.TRACK_INFO_DIALOG_ID);
	}
}
