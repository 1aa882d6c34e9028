package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * Whether the audio cache may download and keep files now. The app has no setting that limits it, so all is allowed.
 */
public final class ConnectionPolicy
{
	public static boolean isAllowed() {
		return true;
	}

	public static boolean canUseCache() {
		return true;
	}

	public static boolean canAutoDownload() {
		return true;
	}
}
