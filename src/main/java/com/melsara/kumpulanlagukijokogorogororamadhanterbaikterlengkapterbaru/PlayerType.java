package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * How the screens play their tracks.
 */
enum PlayerType
{
	STREAM
}
