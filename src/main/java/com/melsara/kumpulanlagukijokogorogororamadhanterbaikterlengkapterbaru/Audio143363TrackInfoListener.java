package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Delivers a remote track-info result to the player and item this callback was created for.
 */
final class Audio143363TrackInfoListener implements RemoteTrackInfoTask.TrackInfoListener {
	 
     Audio143363TrackInfoListener(Audio143363 player, AudioItem audioItem)
     {
    	 owner = player;
    	 item = audioItem;
     }
     @Override
     public final void onMetadata(StreamMetadata metadata)
     {
         owner.showTrackInfo(item, metadata);
     }
     @Override
     public final void onError(String streamUrl, int code)
     {
         // Only codes -3 and -1 keep the stream URL.
         if ((code == RemoteTrackInfoTask.NO_7HTML) || (code == RemoteTrackInfoTask.NOT_7HTML)) {
             // Any other code leaves lastBadHtml as it was rather than clearing it.
             owner.lastBadHtml = streamUrl;
         }
     }
  private final Audio143363 owner;
  private final AudioItem item;
}
