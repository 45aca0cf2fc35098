package com.pelmetec.family;

/**
 * <p>Implements the {@link TrackInfoListener} used by the player activity to receive a
 * track information object once it is loaded.</p>
 *
 */
final class Audioplayer_1608954559_dfcbf89db5$17 implements TrackInfoListener {
    final Audioplayer_1608954559_dfcbf89db5 playerActivity;
    final AudioItem val$audioItem;

    Audioplayer_1608954559_dfcbf89db5$17(Audioplayer_1608954559_dfcbf89db5 playerActivity, AudioItem audioItem) {
        this.playerActivity = playerActivity;
        this.val$audioItem = audioItem;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The dialogs are removed before the fields are filled in, so no stale progress stays on
        // screen while the track dialog opens.
        playerActivity.removeDialog(3);
        Audioplayer_1608954559_dfcbf89db5.cancelProgressDialog(playerActivity);
        playerActivity.trackTitle = this.val$audioItem.title;
        // A null trackInfo is shown as blank artist, album and genre rather than leaving the
        // previous track's values.
        if (trackInfo == null) {
            playerActivity.trackArtist = "";
            playerActivity.trackAlbum = "";
            playerActivity.trackGenre = "";
        } else {
            playerActivity.trackArtist = trackInfo.artist;
            playerActivity.trackAlbum = trackInfo.album;
            playerActivity.trackGenre = trackInfo.genre;
        }
        playerActivity.trackComment = "";
        playerActivity.trackDescription = this.val$audioItem.description;
        Audioplayer_1608954559_dfcbf89db5.updateTrackInfoView(playerActivity);
        // Set only after the view has been updated, just before the dialog is shown.
        playerActivity.trackInfoAvailable = true;
        Audioplayer_1608954559_dfcbf89db5.cancelTrackInfoLoadingDialog(playerActivity);
        playerActivity.showDialog(2);
    }
}
