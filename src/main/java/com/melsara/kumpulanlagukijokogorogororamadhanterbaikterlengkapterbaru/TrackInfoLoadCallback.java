package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

final class TrackInfoLoadCallback implements RemoteTrackInfoTask.TrackInfoListener {
  final Audio143360 activity;
  final AudioItem item;
  TrackInfoLoadCallback(Audio143360 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  @Override public final void onMetadata(StreamMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }
  @Override public final void onError(String streamUrl, int code) {
    // Only codes -3 and -1, which will not change, keep the stream URL. Other errors are dropped.
    if (code == RemoteTrackInfoTask.NO_7HTML || code == RemoteTrackInfoTask.NOT_7HTML) {
      activity.lastBadHtml = streamUrl;
    }
  }
}
