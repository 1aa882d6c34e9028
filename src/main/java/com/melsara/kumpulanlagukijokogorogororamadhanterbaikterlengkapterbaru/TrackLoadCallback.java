package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

// Receives the results of a RemoteTrackInfoTask for one item
final class TrackLoadCallback implements RemoteTrackInfoTask.TrackInfoListener {

    final AudioItem item;
    final Audio143356 audio;

    TrackLoadCallback(Audio143356 owner, AudioItem i) {
        audio = owner;
        item = i;
    }

    @Override
    public final void onMetadata(StreamMetadata metaData) {
        audio.showTrackInfo(item, metaData);
    }

    @Override
    public final void onError(String s, int i) {
        // Only result codes -3 and -1 store s. Any other code leaves lastFetchedHtml as it was.
        if ((i == -3) || i == -1) {
            audio.lastFetchedHtml = s;
        }
    }

}
