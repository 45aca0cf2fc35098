/*
 * Lists a playlist's track titles and, on a click, loads and shows that track's info. At creation
 * it listens for the playlist manager's local broadcasts and asks the manager to load this
 * screen's own file. A missing file leads to an expansion of the sample tracks, and a loaded or
 * expanded playlist becomes the list. A click remembers the track and shows dialog 3, whose
 * preparation picks how the info is got; the results land in the track fields, which
 * updateTrackInfoViews writes into dialog 2.
 */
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
 * Player screen: lists the tracks of its playlist, which Audioplayer_1602314731_79f5cf6f32_PlaylistManager
 * loads, and shows a track's info (dialog 3 while it loads, dialog 2 with the info).
 */
public class Audioplayer_1602314731_79f5cf6f32 extends ListActivity {
	/**
	 * The receiver's filter and onReceive compare against these full action names, so this prefix
	 * must match the one the manager broadcasts with.
	 */
	private static final String BROADCAST_PREFIX = Audioplayer_1602314731_79f5cf6f32_PlaylistManager.getActionPrefix() + "broadcast.";
	/**
	 * Paired by position with the six values updateTrackInfoViews passes: title with itemTitle,
	 * track with trackTitle, and so on through description with itemDescription.
	 */
	private static final int[] TRACK_INFO_LABELS = {R.string.label_title, R.string.label_track, R.string.label_artist,
			R.string.label_album, R.string.label_genre, R.string.label_description};

	/** The address of the stream whose playlist could not be loaded. */
	String errorFilename;
	String itemTitle;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String itemDescription;
	/**
	 * Cleared on each click; while false, preparing dialog 2 leaves its text as it was.
	 */
	boolean trackInfoReady;

	private Playlist playlist;
	private AudioItem audioItem;
	private AsyncTask<String, ?, ?> trackInfoTask;
	private AlertDialog trackInfoDialog;
	private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "PLAYLIST_LOADED");
		filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
		filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
		// An intent matches only if the filter holds each of its categories, so broadcasts tagged
		// with the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Started after registering, so a reply broadcast can't arrive before the receiver
		// listens.
		startService(Audioplayer_1602314731_79f5cf6f32_PlaylistManager.createLoadIntent(this, getPlaylistFilename()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Cancels a running load so its result isn't delivered to a destroyed screen.
		resetTrackInfoState(this);
		super.onDestroy();
	}

	private String getPlaylistFilename() {
		return getClass().getSimpleName() + "_playlist.json";
	}

	/**
	 * Shows the manager's current playlist, or has a new one made from the sample tracks when there
	 * is no saved playlist.
	 */
	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// With no saved playlist, the manager gets a fresh playlist first, then the
				// samples are expanded into this screen's file. The later EXPANDED broadcast takes
				// the else branch, as LOADED does.
				Audioplayer_1602314731_79f5cf6f32_PlaylistManager.setCurrentPlaylist(
						new Playlist.PlaylistExpander(getLocalClassName(), getTitle().toString()).build());
				startService(SamplePlaylist.createExpandIntent(Audioplayer_1602314731_79f5cf6f32.this,
						Audioplayer_1602314731_79f5cf6f32_PlaylistManager.class,
						Audioplayer_1602314731_79f5cf6f32_PlaylistManager.getActionPrefix(), getPlaylistFilename()));
			}
			else {
				playlist = Audioplayer_1602314731_79f5cf6f32_PlaylistManager.getCurrentPlaylist();
				setListAdapter(new ArrayAdapter<>(Audioplayer_1602314731_79f5cf6f32.this,
						android.R.layout.simple_list_item_1, playlist.titles));
			}
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		audioItem = AudioItem.fromPlaylist(playlist, position);
		trackInfoReady = false;
		showDialog(3);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setOnCancelListener(dialog -> resetTrackInfoState(this));
			return progressDialog;
		}
		if (id == 2) {
			// Built with an empty message so the dialog has a message view that later setMessage
			// calls fill.
			trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
					.setPositiveButton(android.R.string.ok, null).create();
			return trackInfoDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && trackInfoReady) {
			updateTrackInfoViews(this);
		}
		else if (id == 3) {
			// The runnables remove dialog 3, so they run once it is shown
			if (audioItem == null) {
				getListView().post(new ShowTrackInfoErrorTask(this));
			}
			else if (audioItem.isStream() && audioItem.file.equals(errorFilename)) {
				getListView().post(new ApplyAudioItemTask(this, audioItem));
			}
			else if (audioItem.isStream()) {
				// The task is kept so the cancel listener and onDestroy can stop it.
				trackInfoTask = new PlaylistLoadTask(new AudioItemLoadCallback(this, audioItem)).execute(audioItem.file);
			}
			else {
				trackInfoTask = new TrackInfoLoadTask(new DialogLoadCallback(this, audioItem)).execute(audioItem.file);
			}
		}
	}

	/**
	 * Shows the item with the entries of its stream's playlist, one a line, as its track.
	 */
	static void applyAudioItem(Audioplayer_1602314731_79f5cf6f32 owner, AudioItem item, LoadResult result) {
		// Run directly rather than posted; trackTitle is then overwritten so it ends up holding
		// the stream's entries, and dialog 2 is refreshed again.
		new ApplyAudioItemTask(owner, item).run();
		owner.trackTitle = result.describeEntries();
		updateTrackInfoViews(owner);
	}

	/**
	 * Cancels and forgets the task that loads the track info.
	 */
	static void resetTrackInfoState(Audioplayer_1602314731_79f5cf6f32 owner) {
		// The null check makes repeat calls, from the cancel listener and onDestroy, harmless.
		if (owner.trackInfoTask != null) {
			owner.trackInfoTask.cancel(true);
			owner.trackInfoTask = null;
		}
	}

	/**
	 * Forgets the item whose info dialog 3 waits for.
	 */
	static void resetDialogState(Audioplayer_1602314731_79f5cf6f32 owner) {
		// Afterwards, preparing dialog 3 takes the error branch.
		owner.audioItem = null;
	}

	/**
	 * Puts the track info into dialog 2, when it exists.
	 */
	static void updateTrackInfoViews(Audioplayer_1602314731_79f5cf6f32 owner) {
		if (owner.trackInfoDialog != null) {
			owner.trackInfoDialog.setMessage(TrackInfo.describe(owner, TRACK_INFO_LABELS, owner.itemTitle,
					owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackGenre, owner.itemDescription));
		}
	}
}
