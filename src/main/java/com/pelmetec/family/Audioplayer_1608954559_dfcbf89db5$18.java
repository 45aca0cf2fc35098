package com.pelmetec.family;

/**
 * Implements the {@link Runnable} used by the player activity to display an audio item
 * without further track information.
 *
 */
final class Audioplayer_1608954559_dfcbf89db5$18 implements Runnable {
    final Audioplayer_1608954559_dfcbf89db5 playerActivity;
    final AudioItem val$audioItem;

    Audioplayer_1608954559_dfcbf89db5$18(Audioplayer_1608954559_dfcbf89db5 playerActivity, AudioItem audioItem) {
        this.playerActivity = playerActivity;
        this.val$audioItem = audioItem;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        playerActivity.removeDialog(3);
        Audioplayer_1608954559_dfcbf89db5.cancelProgressDialog(playerActivity);
        Audioplayer_1608954559_dfcbf89db5.cancelTrackInfoLoadingDialog(playerActivity);
        playerActivity.trackTitle = this.val$audioItem.title;
        playerActivity.trackArtist = "";
        playerActivity.trackAlbum = "";
        playerActivity.trackGenre = "";
        playerActivity.trackComment = "";
        playerActivity.trackDescription = this.val$audioItem.description;
        Audioplayer_1608954559_dfcbf89db5.updateTrackInfoView(playerActivity);
        playerActivity.trackInfoAvailable = true;
        playerActivity.showDialog(2);
    }
}
