package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Passes RemoteTrackInfoTask results on to the activity.
 */
final class Audio143361TrackInfoListener implements RemoteTrackInfoTask.TrackInfoListener {
    final Audio143361 activity;
    final AudioItem item;

    Audio143361TrackInfoListener(Audio143361 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -3 and -1 keep the stream URL; other codes are ignored.
        if (code == RemoteTrackInfoTask.NO_7HTML || code == RemoteTrackInfoTask.NOT_7HTML)
            activity.lastFailedUrl = streamUrl;
    }
}
