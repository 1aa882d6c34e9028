package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

final class RemoteTrackInfoCallback implements RemoteTrackInfoTask.TrackInfoListener {

		final Audio143359 owner;
		final AudioItem item;
		
		RemoteTrackInfoCallback(Audio143359 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
			
		@Override
		public final void onMetadata(StreamMetadata metadata) {
			owner.showTrackInfoDialog(item, metadata);
		}

		@Override
		public final void onError(String streamUrl, int code) {
			// Only codes -3 and -1 keep the stream URL on the owner. Other codes are dropped.
			if ((code == RemoteTrackInfoTask.NO_7HTML)
				|| (code == RemoteTrackInfoTask.NOT_7HTML)) {
				owner.lastErrorHtml = streamUrl;
			}
		}
}
