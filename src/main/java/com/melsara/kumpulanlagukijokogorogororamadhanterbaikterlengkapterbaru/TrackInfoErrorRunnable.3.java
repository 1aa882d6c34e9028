package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.widget.Toast;

/**
 * Closes the same dialog the track info listeners remove, then shows a toast.
 */
final class TrackInfoErrorRunnable
        implements Runnable
{

    final Audio143364 activity;

    TrackInfoErrorRunnable(Audio143364 audio143364)
    {
        activity = audio143364;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
