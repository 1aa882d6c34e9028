package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service, which is not rebuilt here: it shows no ad and keeps no state.
 */
final class AdManager
{
	private AdManager() {
	}

	/** Would load a content ad into the layout; shows none. */
	static void loadContentAd(Context context, LinearLayout layout) {
	}

	/** Would reset the ad state when a screen restarts; there is none. */
	static void resetAdState() {
	}
}
