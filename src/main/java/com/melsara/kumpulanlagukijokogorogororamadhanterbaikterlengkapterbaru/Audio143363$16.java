package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Delivers a remote track-info result to the player and item this callback was created for.
 */
final class Audio143363$16 implements RemoteTrackInfoTask.LoadCallback {
	 
     Audio143363$16(Audio143363 player, AudioItem audioItem)
     {
    	 owner = player;
    	 item = audioItem;
     }
     @Override
     public final void onLoaded(StreamMetadata metadata)
     {
         Audio143363.applyItemResult(owner, item, metadata);
     }
     @Override
     public final void onStatus(String message, int code)
     {
         // Only codes -3 and -1 keep their message.
         if ((code == -3) || (code == -1)) {
             // Any other code leaves trackInfoError as it was rather than clearing it.
             owner.trackInfoError = message;
         }
     }
  private final Audio143363 owner;
  private final AudioItem item;
}
