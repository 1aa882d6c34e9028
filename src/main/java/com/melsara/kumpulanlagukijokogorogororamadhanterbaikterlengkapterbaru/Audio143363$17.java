package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Fills the player's track fields from the result and shows dialog 2 after removing dialog 3.
 */
final class Audio143363$17 implements TrackInfoListener {
  Audio143363$17(Audio143363 player, AudioItem audioItem)
  {
	  this.owner = player;
	  this.item = audioItem;
  }
  @Override
  public final void onTrackInfo(TrackDetails details)
  {
      owner.removeDialog(3);
      Audio143363.clearTrackInfo(owner);
      owner.trackTitle = this.item.title;
      // With null details, artist, album and genre become empty strings. Title and path always
      // come from the item.
      if (details != null)
      {
    	  owner.trackArtist = details.artist;
    	  owner.trackAlbum = details.album;
    	  owner.trackGenre = details.genre;
      }
      else
      {
    	  owner.trackArtist = "";
    	  owner.trackAlbum = "";
    	  owner.trackGenre = "";
      }
      owner.trackComment = "";
      owner.trackPath = this.item.path;
      Audio143363.updateTrackView(owner);
      owner.trackInfoShown = true;
      Audio143363.refreshDisplay(owner);
      owner.showDialog(2);
    }
  private final Audio143363 owner;
  private final AudioItem item;
}
