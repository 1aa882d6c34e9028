/*
 * Ends a track detail lookup on the owning screen. It clears the pending task and item, copies the
 * item's title and description, and copies the details' artist, album and year into the owner's
 * info fields. It then swaps the progress dialog for the info dialog.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

// Fills in and shows the track info dialog once the details arrive
final class TrackInfoCallback implements TrackDetailsListener {

    final AudioItem item;
    final Audio143356 audio;

    TrackInfoCallback(Audio143356 owner, AudioItem itm) {
        item = itm;
        audio = owner;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        audio.removeDialog(Audio143356.GET_TRACK_INFO_DIALOG);
        // Clearing infoTask and pendingItem marks the lookup as finished on the owner.
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null details object still opens the dialog, with empty artist, album and year, so the
        // title and description are shown.
        if(details != null){
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio143356.TRACK_INFO_DIALOG);
    }

}
