package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

// Show Track Info dialog.
final class ShowTrackInfoTask implements Runnable {

	final Audio143359 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio143359 fs, AudioItem i) {
		owner = fs;
		item = i;
	}
	
	/**
	 * Fills the same fields as TrackDetailsCallback with no details, but requests the sensor
	 * listener before setting them.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);

		// Clear remnants of any previous "track info" dialog:
		owner.clearTrackInfoDetails();
		owner.requestSensorListener();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.enableTrackInfoButtons();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
