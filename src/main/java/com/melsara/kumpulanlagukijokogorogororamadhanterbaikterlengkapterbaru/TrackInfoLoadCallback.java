package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

final class TrackInfoLoadCallback implements RemoteTrackInfoTask.TrackInfoListener {
  final Audio143360 activity;
  final AudioItem item;
  TrackInfoLoadCallback(Audio143360 activity1, AudioItem item1) {
    activity = activity1;
    item = item1;
  }
  @Override public final void onMetadata(StreamMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }
  @Override public final void onError(String error, int busyState) {
    // Only busy states -3 and -1 keep the error text. Other errors are dropped.
    if (busyState == -3 || busyState == -1) {
      activity.lastBadHtml = error;
    }
  }
}
