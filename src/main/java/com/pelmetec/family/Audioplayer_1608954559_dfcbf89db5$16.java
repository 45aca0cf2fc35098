package com.pelmetec.family;

/**
 * <p>Implements the {@link PlaylistLoadTask.PlaylistListener} used by the player activity to receive
 * the load result for an audio item.
 *
 */
final class Audioplayer_1608954559_dfcbf89db5$16 implements PlaylistLoadTask.PlaylistListener {
    final Audioplayer_1608954559_dfcbf89db5 playerActivity;
    final AudioItem val$audioItem;

    Audioplayer_1608954559_dfcbf89db5$16(Audioplayer_1608954559_dfcbf89db5 playerActivity, AudioItem audioItem) {
        this.playerActivity = playerActivity;
        this.val$audioItem = audioItem;
    }

    /**
     * Hands the load result for the audio item over to the player activity.
     *
     * @param loadResult    The result of the load.
     */
    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1608954559_dfcbf89db5.handleLoadResult(this.playerActivity, this.val$audioItem, loadResult);
    }

    /**
     * Remembers the URL of the failed resource for the result codes -3 and -1.
     *
     * @param url           The URL for the resource that was attempted to load.
     * @param resultCode    The result code for the error.
     */
    @Override
    public final void onError(String url, int resultCode) {
        // Result codes other than -3 and -1 are ignored, and the last failed URL is left as it
        // was.
        if (resultCode == -3 || resultCode == -1) {
            this.playerActivity.lastFailedUrl = url;
        }
    }
}
