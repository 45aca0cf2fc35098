/*
 * Fills the owner's track fields from an audio item alone: its title and description are set, and
 * track title, artist, album and genre are blanked. It then refreshes the views, marks the info
 * ready and swaps dialog 3 for dialog 2.
 */
package com.pelmetec.family;

final class ApplyAudioItemTask implements Runnable {
	final Audioplayer_1602314731_79f5cf6f32 owner;
	final AudioItem item;

	ApplyAudioItemTask(Audioplayer_1602314731_79f5cf6f32 audioplayer, AudioItem item) {
		owner = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1602314731_79f5cf6f32.resetTrackInfoState(owner);
		Audioplayer_1602314731_79f5cf6f32.resetDialogState(owner);

		owner.itemTitle = item.title;
		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.itemDescription = item.description;
		Audioplayer_1602314731_79f5cf6f32.updateTrackInfoViews(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
