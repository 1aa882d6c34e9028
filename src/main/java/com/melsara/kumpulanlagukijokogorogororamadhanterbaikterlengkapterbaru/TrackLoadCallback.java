package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

// Receives the results of a RemoteTrackInfoTask for one item
final class TrackLoadCallback implements RemoteTrackInfoTask.TrackInfoListener {

    final AudioItem item;
    final Audio143356 audio;

    TrackLoadCallback(Audio143356 owner, AudioItem itm) {
        audio = owner;
        item = itm;
    }

    @Override
    public final void onMetadata(StreamMetadata metaData) {
        audio.showTrackInfo(item, metaData);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only result codes -3 and -1 store streamUrl. Any other code leaves lastBadHtml as it was.
        if ((code == RemoteTrackInfoTask.NO_7HTML) || code == RemoteTrackInfoTask.NOT_7HTML) {
            audio.lastBadHtml = streamUrl;
        }
    }

}
