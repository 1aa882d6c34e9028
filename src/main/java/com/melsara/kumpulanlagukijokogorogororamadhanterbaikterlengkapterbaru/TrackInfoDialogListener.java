/*
 * Takes the fetched details for one item, clears the activity's pending fetch and progress dialog,
 * fills the activity's track-info fields and opens the track info dialog.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

final class TrackInfoDialogListener
        implements TrackDetailsListener
{

    final Audio143364 activity;
    final AudioItem item;

    TrackInfoDialogListener(Audio143364 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // removeDialog drops the saved progress dialog, so it is built fresh next time.
        activity.removeDialog(Audio143364.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        // An empty or missing title tag falls back to the item's own title.
        activity.trackInfoTitle = (details != null && details.title.length() > 0)? details.title : item.title;

        // Null details still open the dialog, with artist, album and year blank.
        if (details != null)
        {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast info is cleared, and the scroll position starts at the top.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The fields are set before showDialog, so the dialog shows the new values.
        activity.showDialog(Audio143364.DIALOG_TRACK_INFO);
    }
}
