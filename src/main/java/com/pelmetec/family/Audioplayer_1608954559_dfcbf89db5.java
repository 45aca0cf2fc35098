package com.pelmetec.family;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * <p>The player activity: lists the tracks of the playlist that
 * {@link Audioplayer_1608954559_dfcbf89db5_PlaylistManager} loads, and shows a track's information
 * (dialog 3 while it is loading, dialog 2 with the information).</p>
 *
 */
public class Audioplayer_1608954559_dfcbf89db5 extends ListActivity {
    private static final String BROADCAST_PREFIX =
            Audioplayer_1608954559_dfcbf89db5_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final int[] TRACK_INFO_LABELS = {R.string.label_title, R.string.label_artist,
            R.string.label_album, R.string.label_genre, R.string.label_comment, R.string.label_description};

    /** The URL of the last stream whose playlist failed to load. */
    String lastFailedUrl;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoAvailable;

    private Playlist playlist;
    private AudioItem selectedAudioItem;
    private AsyncTask<String, ?, ?> trackInfoTask;
    private AlertDialog trackInfoDialog;
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1608954559_dfcbf89db5_PlaylistManager.createLoadIntent(this, getPlaylistFilename()));
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        cancelProgressDialog(this);
        super.onDestroy();
    }

    private String getPlaylistFilename() {
        return getClass().getSimpleName() + "_playlist.json";
    }

    /**
     * <p>Receives the playlist manager's broadcasts: shows its current playlist, or has a new one
     * made from the sample tracks when no playlist was saved.</p>
     */
    private final class PlaylistReceiver extends BroadcastReceiver {
        /** {@inheritDoc} */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audioplayer_1608954559_dfcbf89db5_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistExpander(getLocalClassName(), getTitle().toString()).build());
                startService(SamplePlaylist.createExpandIntent(Audioplayer_1608954559_dfcbf89db5.this,
                        Audioplayer_1608954559_dfcbf89db5_PlaylistManager.class,
                        Audioplayer_1608954559_dfcbf89db5_PlaylistManager.getActionPrefix(), getPlaylistFilename()));
            } else {
                playlist = Audioplayer_1608954559_dfcbf89db5_PlaylistManager.getCurrentPlaylist();
                setListAdapter(new ArrayAdapter<>(Audioplayer_1608954559_dfcbf89db5.this,
                        android.R.layout.simple_list_item_1, playlist.titles));
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        selectedAudioItem = AudioItem.fromPlaylist(playlist, position);
        trackInfoAvailable = false;
        showDialog(3);
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setOnCancelListener(dialog -> cancelProgressDialog(this));
            return progressDialog;
        } else if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts loading the selected item's information; dialog 2 is filled in.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && trackInfoAvailable) {
            updateTrackInfoView(this);
        } else if (id == 3) {
            // The runnables remove dialog 3, so they are posted to run once it is shown.
            if (selectedAudioItem == null) {
                getListView().post(new Audioplayer_1608954559_dfcbf89db5$19(this));
            } else if (selectedAudioItem.isStream() && selectedAudioItem.file.equals(lastFailedUrl)) {
                getListView().post(new Audioplayer_1608954559_dfcbf89db5$18(this, selectedAudioItem));
            } else if (selectedAudioItem.isStream()) {
                trackInfoTask = new PlaylistLoadTask(new Audioplayer_1608954559_dfcbf89db5$16(this, selectedAudioItem))
                        .execute(selectedAudioItem.file);
            } else {
                trackInfoTask = new TrackInfoLoadTask(new Audioplayer_1608954559_dfcbf89db5$17(this, selectedAudioItem))
                        .execute(selectedAudioItem.file);
            }
        }
    }

    /**
     * Shows the audio item with the entries of its stream's playlist, one a line, as its comment.
     *
     * @param activity      The player activity.
     * @param audioItem     The audio item.
     * @param loadResult    The result of loading the stream's playlist.
     */
    static void handleLoadResult(Audioplayer_1608954559_dfcbf89db5 activity, AudioItem audioItem, LoadResult loadResult) {
        new Audioplayer_1608954559_dfcbf89db5$18(activity, audioItem).run();
        activity.trackComment = loadResult.describeEntries();
        updateTrackInfoView(activity);
    }

    /**
     * Cancels and forgets the task loading the track information.
     *
     * @param activity      The player activity.
     */
    static void cancelProgressDialog(Audioplayer_1608954559_dfcbf89db5 activity) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
        }
    }

    /**
     * Forgets the audio item whose information dialog 3 waits for.
     *
     * @param activity      The player activity.
     */
    static void cancelTrackInfoLoadingDialog(Audioplayer_1608954559_dfcbf89db5 activity) {
        activity.selectedAudioItem = null;
    }

    /**
     * Puts the track information into dialog 2, when it exists.
     *
     * @param activity      The player activity.
     */
    static void updateTrackInfoView(Audioplayer_1608954559_dfcbf89db5 activity) {
        if (activity.trackInfoDialog != null) {
            activity.trackInfoDialog.setMessage(TrackInfo.describe(activity, TRACK_INFO_LABELS, activity.trackTitle,
                    activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment,
                    activity.trackDescription));
        }
    }
}
