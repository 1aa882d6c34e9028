package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Opens the details dialog with only the item name and URL; every track field is blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio143364 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio143364 audio143364, AudioItem audioitem)
    {
        activity = audio143364;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Unlike TrackInfoDialogListener, prepareDialogState runs here before the fields are
        // filled.
        activity.prepareDialogState();
        activity.itemName = item.name;
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.itemUrl = item.url;
        activity.updateTrackView();
        activity.showDetails = true;
        activity.showDialog(2);
    }
}
