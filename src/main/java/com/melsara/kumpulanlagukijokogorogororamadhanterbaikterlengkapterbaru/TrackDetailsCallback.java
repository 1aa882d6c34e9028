/*
 * Receives track details and opens the track info dialog for the given item. It first removes the
 * progress dialog and clears the owner's pending task and item. It then sets the owner's dialog
 * fields from the item and the details, using empty strings when details is null, and shows the
 * dialog.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

final class TrackDetailsCallback implements TrackDetailsListener {

		final Audio143359 owner;
		final AudioItem item;
		
		TrackDetailsCallback(Audio143359 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void onTrackDetails(TrackDetails details) {
			owner.removeDialog(Audio143359.DIALOG_GETTING_TRACK_INFO);

			// Clear remnants of any previous "track info" dialog:
			owner.trackInfoTask = null;
			owner.pendingTrackItem = null;
			
			owner.trackInfoTitle = item.title;
			if (details != null) {
				owner.trackInfoArtist = details.artist;
				owner.trackInfoAlbum = details.album;
				owner.trackInfoYear = details.year;
			}
			else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(Audio143359.DIALOG_TRACK_INFO);
		}
 }
