package com.pelmetec.family;

import android.widget.Toast;

/**
 * Implements the {@link Runnable} used to inform the user that track information is currently not
 * available.
 *
 */
final class Audioplayer_1608954559_dfcbf89db5$19 implements Runnable {
    final Audioplayer_1608954559_dfcbf89db5 playerActivity;

    Audioplayer_1608954559_dfcbf89db5$19(Audioplayer_1608954559_dfcbf89db5 playerActivity) {
        this.playerActivity = playerActivity;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        playerActivity.removeDialog(3);
        Toast.makeText(playerActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
