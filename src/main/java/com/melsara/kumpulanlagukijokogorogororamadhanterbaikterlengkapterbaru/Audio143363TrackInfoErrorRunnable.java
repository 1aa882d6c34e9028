/*
 * Runs when track info cannot be fetched: it removes the owner's progress dialog and shows a long
 * toast, using the owner as context.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.widget.Toast;

final class Audio143363TrackInfoErrorRunnable implements Runnable
{
  Audio143363TrackInfoErrorRunnable(Audio143363 player)
  {
	  owner = player;
  }
  @Override
  public final void run()
  {
	  owner.removeDialog(Audio143363.DIALOG_PROGRESS);
	  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  private final Audio143363 owner;
}
