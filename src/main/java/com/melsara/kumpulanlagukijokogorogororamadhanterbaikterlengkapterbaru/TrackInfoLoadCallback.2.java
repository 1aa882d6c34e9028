package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Passes loaded track info to the owner and keeps only some status alerts.
 */
final class TrackInfoLoadCallback implements RemoteInfoTask.LoadCallback
{
	final Audio143362	owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio143362 audio, AudioItem itemin)
	{
		owner = audio;
		item = itemin;
	}

	@Override
	public final void onLoaded(ItemResult itemResult) {
		owner.onTrackInfoLoaded(item, itemResult);
	}

	@Override
	public final void onStatus(String alert, int retry) {
		// Only retry codes -3 and -1 store the alert; all others are ignored.
		if (retry == -3 || retry == -1) {
			owner.alertMessage = alert;
		}
	}
}
