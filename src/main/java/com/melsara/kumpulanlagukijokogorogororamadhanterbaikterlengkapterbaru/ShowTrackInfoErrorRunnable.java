/*
 * Removes the owner's waiting dialog and shows a long toast saying that track information could
 * not be fetched.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final Audio143362	owner;

	ShowTrackInfoErrorRunnable(Audio143362 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio143362.GETTING_TRACK_INFO_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
