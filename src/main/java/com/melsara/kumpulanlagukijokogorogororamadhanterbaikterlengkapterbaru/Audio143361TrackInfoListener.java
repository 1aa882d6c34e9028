package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Passes RemoteTrackInfoTask results on to the activity.
 */
final class Audio143361TrackInfoListener implements RemoteTrackInfoTask.TrackInfoListener {
    final Audio143361 activity;
    final AudioItem item;

    Audio143361TrackInfoListener(Audio143361 audio143361, AudioItem audioitem) {
        activity = audio143361;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text; other codes are ignored.
        if (i == -3 || i == -1)
            activity.lastHtml = s;
    }
}
