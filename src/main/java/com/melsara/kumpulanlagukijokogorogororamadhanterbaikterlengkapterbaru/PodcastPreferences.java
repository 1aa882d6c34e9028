package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.content.Context;

/**
 * The player settings of the screens.
 */
final class PodcastPreferences
{
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
