/*
 * Closes the progress dialog and opens the track-info dialog for the item, filled from the item's
 * title and description alone.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Same outcome as Audio143363TrackDetailsListener with null details.
 */
final class Audio143363ShowTrackInfoRunnable implements Runnable {
  Audio143363ShowTrackInfoRunnable(Audio143363 player, AudioItem audioItem)
  {
	  owner = player;
	  item = audioItem;
  }
  @Override
  public final void run()
  {
	  owner.removeDialog(Audio143363.DIALOG_PROGRESS);
      // Clearing these marks the lookup as finished.
      owner.trackInfoTask = null;
      owner.pendingItem = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // A new dialog starts scrolled to the top.
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(Audio143363.DIALOG_TRACK_INFO);
    }
  private final Audio143363 owner;
  private final AudioItem item;
}
