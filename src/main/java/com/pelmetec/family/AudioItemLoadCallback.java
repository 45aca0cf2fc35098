package com.pelmetec.family;

final class AudioItemLoadCallback implements PlaylistLoadTask.PlaylistListener {
	final Audioplayer_1602314731_79f5cf6f32 owner;
	final AudioItem item;

	AudioItemLoadCallback(Audioplayer_1602314731_79f5cf6f32 audioplayer, AudioItem item) {
		owner = audioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audioplayer_1602314731_79f5cf6f32.applyAudioItem(owner, item, result);
	}

	@Override
	public final void onError(String address, int status) {
		// Only statuses -1 and -3 record the address as the error filename; other statuses are
		// ignored.
		if (status == -3 || status == -1) {
			owner.errorFilename = address;
		}
	}
}
