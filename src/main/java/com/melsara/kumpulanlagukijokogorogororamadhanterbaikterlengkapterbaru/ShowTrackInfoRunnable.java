/*
 * Runnable that replaces the activity's getting-track-info progress dialog with its track info
 * dialog, taking only the title and description from the item and setting artist, album, year and
 * shoutcast to empty strings, unlike the callback that fills them from fetched details.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

final class ShowTrackInfoRunnable implements Runnable {
  final Audio143360 activity;
  final AudioItem item;
  ShowTrackInfoRunnable(Audio143360 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  @Override public final void run() {
    // Remove the progress dialog and fill in the track info fields.
    activity.removeDialog(Audio143360.DIALOG_GETTING_TRACK_INFO);
    // Clearing the task and pending item shows that no lookup is still outstanding.
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio143360.DIALOG_TRACK_INFO);
  }
}
