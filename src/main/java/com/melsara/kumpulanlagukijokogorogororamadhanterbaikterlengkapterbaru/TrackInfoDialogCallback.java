package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

final class TrackInfoDialogCallback implements TrackDetailsListener {
  final Audio143360 activity;
  final AudioItem item;
  TrackInfoDialogCallback(Audio143360 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  /**
   * Called when the track info result is obtained or a failure has occurred.
   * @param info - track info object, or null if none available.
   */
  @Override public final void onTrackDetails(TrackDetails info) {
    // Remove the progress dialog and fill in the track info fields.
    activity.removeDialog(Audio143360.DIALOG_GETTING_TRACK_INFO);
    // Fields are reset, then refilled. A null info leaves artist, album and year empty. The title
    // and description always come from the item.
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // Dialog 2 opens only after every field and view is updated.
    activity.showDialog(Audio143360.DIALOG_TRACK_INFO);
  }
}
