package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

// Show Track Info dialog.
final class ShowTrackInfoTask implements Runnable {

	final Audio143359 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio143359 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Fills the same fields as TrackDetailsCallback with no details.
	 */
	@Override
	public final void run() {
		owner.removeDialog(Audio143359.DIALOG_GETTING_TRACK_INFO);

		// Clear remnants of any previous "track info" dialog:
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio143359.DIALOG_TRACK_INFO);
	}
}
