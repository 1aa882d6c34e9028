package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Opens the details dialog for one item once its track details arrive.
 */
final class TrackInfoDialogListener
        implements TrackInfoListener
{

    final Audio143364 activity;
    final AudioItem item;

    TrackInfoDialogListener(Audio143364 audio143364, AudioItem audioitem)
    {
        activity = audio143364;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Fields are assigned after resetTrackInfo and before updateTrackView, which then shows
        // them.
        activity.itemName = item.name;

        // Null details still open the dialog, with title, artist and album blank.
        if (trackdetails != null)
        {
            activity.trackTitle = trackdetails.title;
            activity.trackArtist = trackdetails.artist;
            activity.trackAlbum = trackdetails.album;
        } else
        {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        activity.trackGenre = "";
        activity.itemUrl = item.url;
        activity.updateTrackView();
        activity.showDetails = true;
        activity.prepareDialogState();
        activity.showDialog(2);
    }
}
