package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Passes fetched metadata for one item back to the activity.
 */
final class RemoteTrackInfoListener implements RemoteTrackInfoTask.TrackInfoListener {
    final Audio143364 activity;
    final AudioItem item;

    RemoteTrackInfoListener(Audio143364 audio143364, AudioItem audioitem)
    {
        activity = audio143364;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the stream URL, so its lookup is skipped later; any other
        // code is dropped.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }
}
