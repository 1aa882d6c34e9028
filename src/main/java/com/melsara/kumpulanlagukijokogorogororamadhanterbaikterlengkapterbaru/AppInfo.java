package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.content.Context;

/**
 * The app's name, for the share text when nothing is playing.
 */
final class AppInfo
{
	private AppInfo() {
	}

	/** The id of the app whose name getAppName gives: this one's. */
	static int getAppId(Context context) {
		return 0;
	}

	static String getAppName(Context context, int appId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
