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
	  owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.pendingItem = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
  private final Audio143363 owner;
  private final AudioItem item;
}
