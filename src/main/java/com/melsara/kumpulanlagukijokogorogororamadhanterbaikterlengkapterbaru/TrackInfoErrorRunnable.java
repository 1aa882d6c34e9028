package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.widget.Toast;

// Hides the progress dialog and reports that no track info could be fetched
final class TrackInfoErrorRunnable implements Runnable {

    final Audio143356 audio;

    TrackInfoErrorRunnable(Audio143356 owner) {
        audio = owner;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed. The track info fields are left untouched.
        audio.removeDialog(Audio143356.GET_TRACK_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
