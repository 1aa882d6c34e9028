package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * The player service. Only the part the playlist model and the PlaylistManagers need is here yet.
 */
public class AudioService
{
	/** The play state; receivers parse it by name, so the constant names stay. */
	public enum PlayState { Stopped, Preparing, Playing, Paused }

	/** A PlaylistManager loaded a fresh playlist (called on its worker thread). */
	static void onPlaylistLoaded(Playlist playlist) {
	}

	/** A PlaylistManager expanded this playlist (the one before expansion; called on its worker thread). */
	static void onPlaylistExpanded(Playlist playlist) {
	}
}
