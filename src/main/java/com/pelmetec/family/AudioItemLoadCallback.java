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
		// Only an address that can't be read or holds no playlist is recorded as the error
		// filename; a cancel is ignored.
		if (status == PlaylistLoadTask.STATUS_NOT_A_PLAYLIST || status == PlaylistLoadTask.STATUS_UNREADABLE) {
			owner.errorFilename = address;
		}
	}
}
