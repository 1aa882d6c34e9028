package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio143361 activity;
    final AudioItem item;

    TrackInfoDialogCallback(Audio143361 audio143361, AudioItem audioitem) {
        activity = audio143361;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Null details leave artist, album and year
     * empty rather than null.
     */
    @Override
    public final void onDetails(TrackDetails trackdetails) {
        activity.removeDialog(3);
        Audio143361.finishTrackInfoRequest(activity);
        activity.trackInfoTitle = item.title;
        if (trackdetails != null) {
            activity.trackInfoArtist = trackdetails.artist;
            activity.trackInfoAlbum = trackdetails.album;
            activity.trackInfoYear = trackdetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are filled before the dialog is prepared and shown.
        Audio143361.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio143361.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
