/*
 * Runnable that closes the activity's getting-track-info progress dialog and shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
  final Audio143360 activity;
  TrackInfoFailedRunnable(Audio143360 activity) {
    this.activity = activity;
  }
  @Override public final void run() {
    activity.removeDialog(Audio143360.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
