package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio143361 activity;

    TrackInfoErrorRunnable(Audio143361 audio143361) {
        activity = audio143361;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
