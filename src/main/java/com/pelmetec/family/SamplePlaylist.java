package com.pelmetec.family;

import android.content.Context;
import android.content.Intent;

/**
 * The sample tracks (string arrays in res) that the player screens expand a new playlist with.
 */
final class SamplePlaylist {
    /**
     * The extra names carry the PlaylistManager prefix whatever class the intent targets, so the
     * manager must read them under this prefix.
     */
    private static final String EXTRA = "com.pelmetec.family.PlaylistManager.extra.";

    private SamplePlaylist() {
    }

    /**
     * A request to that playlist manager to expand its current playlist with the sample tracks and
     * save it to the file of that name.
     */
    static Intent createExpandIntent(Context context, Class<?> manager, String actionPrefix, String filename) {
        // Resource ids are sent rather than the strings; the receiving manager reads the arrays
        // itself, and SAVE_AFTER_EXPANDING asks it to save afterwards.
        return new Intent(actionPrefix + "action.EXPAND", null, context, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.sample_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sample_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sample_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sample_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }
}
