package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Shows dialog 2 with fetched track info, falling back to blanks.
 */
final class DialogTrackInfoCallback implements DialogCallback
{
	final Audio143362 owner;
	final AudioItem item;

	DialogTrackInfoCallback(Audio143362 audio, AudioItem item1)
	{
		owner = audio;
		item = item1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 must be removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.restoreControls();

		owner.infoTitle = item.title;

		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}

		owner.infoComment = "";
		owner.infoLocation = item.location;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshDisplay();
		owner.showDialog(2);
	}
}
