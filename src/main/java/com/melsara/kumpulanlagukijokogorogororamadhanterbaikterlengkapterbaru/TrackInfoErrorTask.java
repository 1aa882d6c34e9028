/*
 * Removes the owner's progress dialog and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

		final Audio143359 owner;
	
		TrackInfoErrorTask(Audio143359 owner) {
			this.owner = owner;
		}
		
		@Override
		public final void run() {
			owner.removeDialog(Audio143359.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
		}

}
