package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Shows track info with only title and location, other fields blank.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio143362	owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio143362 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.restoreControls();
		// Unlike DialogTrackInfoCallback, this refreshes before showingTrackInfo is set.
		owner.refreshDisplay();

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
