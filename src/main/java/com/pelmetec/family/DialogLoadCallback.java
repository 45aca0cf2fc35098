/*
 * Once track info arrives, takes the item's title and description and the info's title, artist and
 * album, with blanks when the info is null. Genre is always blank. It then refreshes the views,
 * marks the info ready and swaps dialog 3 for dialog 2.
 */
package com.pelmetec.family;

final class DialogLoadCallback implements TrackInfoListener {
	final Audioplayer_1602314731_79f5cf6f32 owner;
	final AudioItem item;

	DialogLoadCallback(Audioplayer_1602314731_79f5cf6f32 audioplayer, AudioItem item) {
		owner = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);

		Audioplayer_1602314731_79f5cf6f32.resetTrackInfoState(owner);

		owner.itemTitle = item.title;

		if (trackInfo != null) {
			owner.trackTitle = trackInfo.title;
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
		}
		else {
			owner.trackTitle = "";
			owner.trackArtist = "";
			owner.trackAlbum = "";
		}

		owner.trackGenre = "";
		owner.itemDescription = item.description;
		Audioplayer_1602314731_79f5cf6f32.updateTrackInfoViews(owner);
		owner.trackInfoReady = true;
		// Here the dialog state is reset after the views update, whereas ApplyAudioItemTask resets
		// it first.
		Audioplayer_1602314731_79f5cf6f32.resetDialogState(owner);

		owner.showDialog(2);
	}
}
