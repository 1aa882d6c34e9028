/*
 * Finishes a track-details lookup: it closes the owner's progress dialog, clears the owner's
 * pending request fields, copies the item's title and description plus the details into the
 * owner's track-info fields, and opens the track-info dialog.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

final class Audio143363TrackDetailsListener implements TrackDetailsListener {
  Audio143363TrackDetailsListener(Audio143363 player, AudioItem audioItem)
  {
	  this.owner = player;
	  this.item = audioItem;
  }
  @Override
  public final void onTrackDetails(TrackDetails details)
  {
      owner.removeDialog(Audio143363.DIALOG_PROGRESS);
      owner.trackInfoTask = null;
      owner.pendingItem = null;
      owner.trackInfoTitle = this.item.title;
      // With null details, artist, album and year become empty strings. Title and description always
      // come from the item.
      if (details != null)
      {
    	  owner.trackInfoArtist = details.artist;
    	  owner.trackInfoAlbum = details.album;
    	  owner.trackInfoYear = details.year;
      }
      else
      {
    	  owner.trackInfoArtist = "";
    	  owner.trackInfoAlbum = "";
    	  owner.trackInfoYear = "";
      }
      // The Shoutcast field is always blanked and the scroll position reset, so neither carries
      // over from an earlier item.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = this.item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(Audio143363.DIALOG_TRACK_INFO);
    }
  private final Audio143363 owner;
  private final AudioItem item;
}
