package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio143361 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio143361 audio143361, AudioItem audioitem) {
        activity = audio143361;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. The other fields are cleared
        // so no earlier track's values remain.
        activity.removeDialog(3);
        Audio143361.finishTrackInfoRequest(activity);
        Audio143361.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio143361.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
