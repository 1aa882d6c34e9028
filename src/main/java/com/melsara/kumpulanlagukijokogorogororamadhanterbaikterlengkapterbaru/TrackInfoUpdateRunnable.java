/*
 * Replaces the progress dialog with the track info dialog. It fills only the title and description
 * from the item and blanks every other info field.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

// Shows the track info dialog with only the item's own title and description
final class TrackInfoUpdateRunnable implements Runnable {

    final AudioItem item;
    final Audio143356 audio;

    TrackInfoUpdateRunnable(final Audio143356 owner, final AudioItem itm) {
        audio = owner;
        item = itm;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio143356.GET_TRACK_INFO_DIALOG);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset so the dialog text starts at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio143356.TRACK_INFO_DIALOG);
    }

}
