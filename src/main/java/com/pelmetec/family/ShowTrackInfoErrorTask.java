/*
 * Replaces dialog 3 with a long toast saying track info is unavailable, using the owner as the
 * toast's Context.
 */
package com.pelmetec.family;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	final Audioplayer_1602314731_79f5cf6f32 owner;

	ShowTrackInfoErrorTask(Audioplayer_1602314731_79f5cf6f32 audioplayer) {
		owner = audioplayer;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
