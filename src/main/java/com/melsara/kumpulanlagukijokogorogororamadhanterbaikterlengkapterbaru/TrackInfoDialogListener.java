package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Opens the details dialog for one item once its track details arrive.
 */
final class TrackInfoDialogListener
        implements TrackDetailsListener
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
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        // An empty or missing title tag falls back to the item's own title.
        activity.trackInfoTitle = (trackdetails != null && trackdetails.title.length() > 0)? trackdetails.title : item.title;

        // Null details still open the dialog, with artist, album and year blank.
        if (trackdetails != null)
        {
            activity.trackInfoArtist = trackdetails.artist;
            activity.trackInfoAlbum = trackdetails.album;
            activity.trackInfoYear = trackdetails.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
