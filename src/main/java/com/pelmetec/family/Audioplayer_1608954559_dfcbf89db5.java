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
import android.widget.Toast;

/**
 * <p>The player activity: lists the tracks of the playlist that
 * {@link Audioplayer_1608954559_dfcbf89db5_PlaylistManager} loads, and shows a track's information
 * (dialog 3 while it is loading, dialog 2 with the information).</p>
 *
 */
public class Audioplayer_1608954559_dfcbf89db5 extends ListActivity {
    /**
     * Must match the prefix the manager builds its broadcast actions from.
     */
    private static final String BROADCAST_PREFIX =
            Audioplayer_1608954559_dfcbf89db5_PlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * Order must follow the values passed to TrackInfo.describe below: title, artist, album,
     * genre, comment, description.
     */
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
        // Started after the receiver is registered so the manager's answer is not missed.
        startService(Audioplayer_1608954559_dfcbf89db5_PlaylistManager.createLoadIntent(this, getPlaylistFilename()));
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Cancels a running task so it does not call back into a destroyed activity.
        cancelTrackInfoTask(this);
        super.onDestroy();
    }

    private String getPlaylistFilename() {
        // One file per screen class, so the screens keep separate playlists.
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
                // The manager gets a playlist before the expansion starts; the expansion saves to
                // this screen's file.
                Audioplayer_1608954559_dfcbf89db5_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistExpander(getLocalClassName(), getTitle().toString()).build());
                startService(SamplePlaylist.createExpandIntent(Audioplayer_1608954559_dfcbf89db5.this,
                        Audioplayer_1608954559_dfcbf89db5_PlaylistManager.class,
                        Audioplayer_1608954559_dfcbf89db5_PlaylistManager.getActionPrefix(), getPlaylistFilename()));
            } else {
                // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED show the manager's current playlist.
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
        // Cleared so dialog 2 is not filled with the previous track's information.
        trackInfoAvailable = false;
        // onCreateDialog runs once per id until the dialog is removed; onPrepareDialog runs on
        // every show.
        showDialog(3);
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Backing out of the progress dialog cancels the load.
            progressDialog.setOnCancelListener(dialog -> cancelTrackInfoTask(this));
            return progressDialog;
        } else if (id == 2) {
            // The empty message lets setMessage show text later; an AlertDialog built without one
            // cannot.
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
        // Skipped while trackInfoAvailable is false, so a new load never shows the old track's
        // text.
        if (id == 2 && trackInfoAvailable) {
            updateTrackInfoView(this);
        } else if (id == 3) {
            // The runnables remove dialog 3, so they are posted to run once it is shown.
            if (selectedAudioItem == null) {
                // No selected item, as after a callback has forgotten it: only a toast is shown.
                getListView().post(new ShowTrackInfoErrorTask(this));
            } else if (selectedAudioItem.isStream() && selectedAudioItem.file.equals(lastFailedUrl)) {
                // A stream whose playlist failed before is shown without loading it again.
                getListView().post(new ApplyAudioItemTask(this, selectedAudioItem));
            } else if (selectedAudioItem.isStream()) {
                // Streams load their playlist; any other item loads its track information.
                trackInfoTask = new PlaylistLoadTask(new AudioItemLoadCallback(this, selectedAudioItem))
                        .execute(selectedAudioItem.file);
            } else {
                trackInfoTask = new TrackInfoLoadTask(new DialogLoadCallback(this, selectedAudioItem))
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
        // The task blanks the comment and shows dialog 2 first; the entries then fill the comment
        // and the dialog is refreshed in place.
        new ApplyAudioItemTask(activity, audioItem).run();
        activity.trackComment = loadResult.describeEntries();
        updateTrackInfoView(activity);
    }

    /**
     * Cancels and forgets the task loading the track information.
     *
     * @param activity      The player activity.
     */
    static void cancelTrackInfoTask(Audioplayer_1608954559_dfcbf89db5 activity) {
        if (activity.trackInfoTask != null) {
            // Setting the task to null makes repeated calls do nothing.
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
        }
    }

    /**
     * Forgets the audio item whose information dialog 3 waits for.
     *
     * @param activity      The player activity.
     */
    static void forgetSelectedAudioItem(Audioplayer_1608954559_dfcbf89db5 activity) {
        activity.selectedAudioItem = null;
    }

    /**
     * Puts the track information into dialog 2, when it exists.
     *
     * @param activity      The player activity.
     */
    static void updateTrackInfoView(Audioplayer_1608954559_dfcbf89db5 activity) {
        // Null until dialog 2 is first created.
        if (activity.trackInfoDialog != null) {
            activity.trackInfoDialog.setMessage(TrackInfo.describe(activity, TRACK_INFO_LABELS, activity.trackTitle,
                    activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment,
                    activity.trackDescription));
        }
    }

    /**
     * <p>Implements the {@link PlaylistLoadTask.PlaylistListener} used by the player activity to receive
     * the load result for an audio item.
     *
     */
    static final class AudioItemLoadCallback implements PlaylistLoadTask.PlaylistListener {
        /**
         * Holds the activity until the load calls back.
         */
        final Audioplayer_1608954559_dfcbf89db5 playerActivity;
        final AudioItem audioItem;

        AudioItemLoadCallback(Audioplayer_1608954559_dfcbf89db5 playerActivity, AudioItem audioItem) {
            this.playerActivity = playerActivity;
            this.audioItem = audioItem;
        }

        /**
         * Hands the load result for the audio item over to the player activity.
         *
         * @param loadResult    The result of the load.
         */
        @Override
        public final void onLoaded(LoadResult loadResult) {
            // Runs the same steps as a stream that failed before, then adds the entries as the
            // comment.
            Audioplayer_1608954559_dfcbf89db5.handleLoadResult(this.playerActivity, this.audioItem, loadResult);
        }

        /**
         * Remembers the URL of the failed resource when it can't be read or holds no playlist.
         *
         * @param url           The URL for the resource that was attempted to load.
         * @param resultCode    The result code for the error.
         */
        @Override
        public final void onError(String url, int resultCode) {
            // A cancel is ignored, and the last failed URL is left as it was.
            if (resultCode == PlaylistLoadTask.STATUS_NOT_A_PLAYLIST
                    || resultCode == PlaylistLoadTask.STATUS_UNREADABLE) {
                // From now on this stream is shown without loading it again.
                this.playerActivity.lastFailedUrl = url;
            }
        }
    }

    /**
     * <p>Implements the {@link TrackInfoListener} used by the player activity to receive a
     * track information object once it is loaded.</p>
     *
     */
    static final class DialogLoadCallback implements TrackInfoListener {
        final Audioplayer_1608954559_dfcbf89db5 playerActivity;
        final AudioItem audioItem;

        DialogLoadCallback(Audioplayer_1608954559_dfcbf89db5 playerActivity, AudioItem audioItem) {
            this.playerActivity = playerActivity;
            this.audioItem = audioItem;
        }

        /** {@inheritDoc} */
        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // The dialogs are removed before the fields are filled in, so no stale progress stays on
            // screen while the track dialog opens.
            playerActivity.removeDialog(3);
            // Drops the reference to this task, which has finished.
            Audioplayer_1608954559_dfcbf89db5.cancelTrackInfoTask(playerActivity);
            playerActivity.trackTitle = this.audioItem.title;
            // A null trackInfo is shown as blank artist, album and genre rather than leaving the
            // previous track's values.
            if (trackInfo == null) {
                // Each field is set here, so nothing of the previous track remains.
                playerActivity.trackArtist = "";
                playerActivity.trackAlbum = "";
                playerActivity.trackGenre = "";
            } else {
                playerActivity.trackArtist = trackInfo.artist;
                playerActivity.trackAlbum = trackInfo.album;
                playerActivity.trackGenre = trackInfo.genre;
            }
            // Only stream items get a comment.
            playerActivity.trackComment = "";
            playerActivity.trackDescription = this.audioItem.description;
            Audioplayer_1608954559_dfcbf89db5.updateTrackInfoView(playerActivity);
            // Set only after the view has been updated, just before the dialog is shown.
            playerActivity.trackInfoAvailable = true;
            // Once forgotten, showing dialog 3 again without a new selection only posts the error
            // toast.
            Audioplayer_1608954559_dfcbf89db5.forgetSelectedAudioItem(playerActivity);
            playerActivity.showDialog(2);
        }
    }

    /**
     * Implements the {@link Runnable} used by the player activity to display an audio item
     * without further track information.
     *
     */
    static final class ApplyAudioItemTask implements Runnable {
        final Audioplayer_1608954559_dfcbf89db5 playerActivity;
        final AudioItem audioItem;

        ApplyAudioItemTask(Audioplayer_1608954559_dfcbf89db5 playerActivity, AudioItem audioItem) {
            this.playerActivity = playerActivity;
            this.audioItem = audioItem;
        }

        /** {@inheritDoc} */
        @Override
        public final void run() {
            // Removing rather than dismissing makes the next showDialog(3) create a new progress
            // dialog and prepare it again.
            playerActivity.removeDialog(3);
            Audioplayer_1608954559_dfcbf89db5.cancelTrackInfoTask(playerActivity);
            Audioplayer_1608954559_dfcbf89db5.forgetSelectedAudioItem(playerActivity);
            playerActivity.trackTitle = this.audioItem.title;
            playerActivity.trackArtist = "";
            playerActivity.trackAlbum = "";
            playerActivity.trackGenre = "";
            playerActivity.trackComment = "";
            playerActivity.trackDescription = this.audioItem.description;
            Audioplayer_1608954559_dfcbf89db5.updateTrackInfoView(playerActivity);
            // Set before showDialog(2), so onPrepareDialog fills in the message.
            playerActivity.trackInfoAvailable = true;
            playerActivity.showDialog(2);
        }
    }

    /**
     * Implements the {@link Runnable} used to inform the user that track information is currently not
     * available.
     *
     */
    static final class ShowTrackInfoErrorTask implements Runnable {
        final Audioplayer_1608954559_dfcbf89db5 playerActivity;

        ShowTrackInfoErrorTask(Audioplayer_1608954559_dfcbf89db5 playerActivity) {
            this.playerActivity = playerActivity;
        }

        /** {@inheritDoc} */
        @Override
        public final void run() {
            // Removed, so the next selection gets a new progress dialog and a new load.
            playerActivity.removeDialog(3);
            Toast.makeText(playerActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
