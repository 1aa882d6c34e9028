package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/** Hears, on the main thread, the tags that an AssetTrackInfoTask or a StreamTrackInfoTask read. */
interface TrackDetailsListener
{
	/** The track's tags, or null when they could not be read. */
	void onTrackDetails(TrackDetails details);
}
