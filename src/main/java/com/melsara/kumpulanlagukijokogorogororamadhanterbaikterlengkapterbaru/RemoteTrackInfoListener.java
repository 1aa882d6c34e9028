package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Passes fetched metadata for one item back to the activity.
 */
final class RemoteTrackInfoListener implements RemoteTrackInfoTask.TrackInfoListener {
    final Audio143364 activity;
    final AudioItem item;

    RemoteTrackInfoListener(Audio143364 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int code)
    {
        // Only error codes -3 and -1 keep the stream URL, so its lookup is skipped later; any other
        // code is dropped.
        if (code == RemoteTrackInfoTask.NO_7HTML || code == RemoteTrackInfoTask.NOT_7HTML)
        {
            activity.lastBadHtml = streamUrl;
        }
    }
}
