package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Same outcome as Audio143363$17 with null details, except refreshDisplay runs before the new
 * fields and trackInfoShown are set.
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
      Audio143363.clearTrackInfo(owner);Audio143363.refreshDisplay(owner);
      owner.trackTitle = item.title;
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
      owner.trackComment = "";
      owner.trackPath = item.path;
      Audio143363.updateTrackView(owner);
      owner.trackInfoShown = true;
      owner.showDialog(2);
    }
  private final Audio143363 owner;
  private final AudioItem item;
}
