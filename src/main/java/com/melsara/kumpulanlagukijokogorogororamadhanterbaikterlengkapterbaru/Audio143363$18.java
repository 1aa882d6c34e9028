package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Same outcome as Audio143363$17 with null details.
 */
final class Audio143363$18 implements Runnable {
  Audio143363$18(Audio143363 player, AudioItem audioItem)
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
