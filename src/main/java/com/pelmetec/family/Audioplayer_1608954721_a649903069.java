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
 * Player screen. It lists the tracks of the playlist that
 * Audioplayer_1608954721_a649903069_PlaylistManager loads, and shows a track's info: dialog 3 while
 * the info loads, dialog 2 with the info.
 */
public class Audioplayer_1608954721_a649903069 extends ListActivity
{

  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    IntentFilter intentfilter = new IntentFilter(BROADCAST_PREFIX + "PLAYLIST_LOADED");
    intentfilter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    intentfilter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, intentfilter);
    startService(Audioplayer_1608954721_a649903069_PlaylistManager.newLoadIntent(this, playlistFilename()));
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    cancelInfoTask(this);
    super.onDestroy();
  }

  private String playlistFilename()
  {
    return getClass().getSimpleName() + "_playlist.json";
  }

  // Shows the manager's current playlist; with no saved playlist, has one made from the sample
  // tracks.
  private final class PlaylistReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction()))
      {
        Audioplayer_1608954721_a649903069_PlaylistManager.setCurrentPlaylist(
            new Playlist.PlaylistExpander(getLocalClassName(), getTitle().toString()).build());
        startService(SamplePlaylist.createExpandIntent(Audioplayer_1608954721_a649903069.this,
            Audioplayer_1608954721_a649903069_PlaylistManager.class,
            Audioplayer_1608954721_a649903069_PlaylistManager.getActionPrefix(), playlistFilename()));
      } else
      {
        playlist = Audioplayer_1608954721_a649903069_PlaylistManager.getCurrentPlaylist();
        setListAdapter(new ArrayAdapter<>(Audioplayer_1608954721_a649903069.this,
            android.R.layout.simple_list_item_1, playlist.titles));
      }
    }
  }

  @Override
  protected void onListItemClick(ListView listview, View view, int position, long id)
  {
    item = AudioItem.fromPlaylist(playlist, position);
    infoDialogRequested = false;
    showDialog(3);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    if(id == 3)
    {
      ProgressDialog progressdialog = new ProgressDialog(this);
      progressdialog.setIndeterminate(true);
      progressdialog.setMessage(getString(R.string.getting_track_info));
      progressdialog.setOnCancelListener(dialog -> cancelInfoTask(this));
      return progressdialog;
    }
    if(id == 2)
    {
      infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
          .setPositiveButton(android.R.string.ok, null).create();
      return infoDialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if(id == 2 && infoDialogRequested)
      updateInfoDialog(this);
    else
    if(id == 3)
    {
      // The runnables remove dialog 3, so they are posted to run once it is shown.
      if(item == null)
        getListView().post(new ShowTrackInfoErrorTask(this));
      else
      if(item.isStream() && item.file.equals(lastFailedUrl))
        getListView().post(new ApplyAudioItemTask(this, item));
      else
      if(item.isStream())
        task = new PlaylistLoadTask(new AudioItemLoadCallback(this, item)).execute(item.file);
      else
        task = new TrackInfoLoadTask(new DialogLoadCallback(this, item)).execute(item.file);
    }
  }

  // Shows the item with the entries of its stream's playlist, one a line, as its comment.
  static void handleLoadResult(Audioplayer_1608954721_a649903069 audioplayer, AudioItem audioitem, LoadResult loadresult)
  {
    new ApplyAudioItemTask(audioplayer, audioitem).run();
    audioplayer.infoComment = loadresult.describeEntries();
    updateInfoDialog(audioplayer);
  }

  // Puts the info into dialog 2, when it exists.
  static void updateInfoDialog(Audioplayer_1608954721_a649903069 audioplayer)
  {
    if(audioplayer.infoDialog != null)
      audioplayer.infoDialog.setMessage(TrackInfo.describe(audioplayer, INFO_LABELS, audioplayer.infoTitle,
          audioplayer.infoArtist, audioplayer.infoAlbum, audioplayer.infoGenre, audioplayer.infoComment,
          audioplayer.infoDescription));
  }

  // Cancels and forgets the task loading the info.
  static void cancelInfoTask(Audioplayer_1608954721_a649903069 audioplayer)
  {
    if(audioplayer.task != null)
    {
      audioplayer.task.cancel(true);
      audioplayer.task = null;
    }
  }

  // Forgets the item whose info dialog 3 waits for.
  static void forgetItem(Audioplayer_1608954721_a649903069 audioplayer)
  {
    audioplayer.item = null;
  }

  static final class AudioItemLoadCallback
      implements PlaylistLoadTask.PlaylistListener
  {

    AudioItemLoadCallback(Audioplayer_1608954721_a649903069 audioplayer, AudioItem audioitem)
    {
      outer = audioplayer;
      item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
      Audioplayer_1608954721_a649903069.handleLoadResult(outer, item, loadresult);
    }

    @Override
    public final void onError(String url, int status)
    {
      // Only an address that can't be read or holds no playlist is recorded; a cancel is ignored
      // here.
      if(status == PlaylistLoadTask.STATUS_NOT_A_PLAYLIST || status == PlaylistLoadTask.STATUS_UNREADABLE)
        outer.lastFailedUrl = url;
    }

    final Audioplayer_1608954721_a649903069 outer;
    final AudioItem item;
  }

  static final class DialogLoadCallback
      implements TrackInfoListener
  {

    DialogLoadCallback(Audioplayer_1608954721_a649903069 audioplayer, AudioItem audioitem)
    {
      outer = audioplayer;
      item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
      // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
      outer.removeDialog(3);
      Audioplayer_1608954721_a649903069.cancelInfoTask(outer);
      outer.infoTitle = item.title;
      if (trackinfo != null) {
        outer.infoArtist = trackinfo.artist;
        outer.infoAlbum = trackinfo.album;
        outer.infoGenre = trackinfo.genre;
      } else {
        // A missing track info gives empty strings rather than nulls for artist, album and genre.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
      }
      outer.infoComment = "";
      outer.infoDescription = item.description;
      Audioplayer_1608954721_a649903069.updateInfoDialog(outer);
      // The flag is set before showing dialog 2.
      outer.infoDialogRequested = true;
      Audioplayer_1608954721_a649903069.forgetItem(outer);
      outer.showDialog(2);
    }

    final Audioplayer_1608954721_a649903069 outer;
    final AudioItem item;
  }

  static final class ApplyAudioItemTask
      implements Runnable
  {

    ApplyAudioItemTask(Audioplayer_1608954721_a649903069 audioplayer, AudioItem audioitem)
    {
      outer = audioplayer;
      item = audioitem;
    }

    @Override
    public final void run()
    {
      // This path shows the info dialog with only the item's title and description, all other fields
      // empty.
      outer.removeDialog(3);
      Audioplayer_1608954721_a649903069.cancelInfoTask(outer);
      Audioplayer_1608954721_a649903069.forgetItem(outer);
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoDescription = item.description;
      Audioplayer_1608954721_a649903069.updateInfoDialog(outer);
      outer.infoDialogRequested = true;
      outer.showDialog(2);
    }

    final Audioplayer_1608954721_a649903069 outer;
    final AudioItem item;
  }

  static final class ShowTrackInfoErrorTask
      implements Runnable
  {

    ShowTrackInfoErrorTask(Audioplayer_1608954721_a649903069 audioplayer)
    {
      outer = audioplayer;
    }

    @Override
    public final void run()
    {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1608954721_a649903069 outer;
  }

  private static final String BROADCAST_PREFIX =
      Audioplayer_1608954721_a649903069_PlaylistManager.getActionPrefix() + "broadcast.";
  private static final int INFO_LABELS[] = {R.string.label_title, R.string.label_artist, R.string.label_album,
      R.string.label_genre, R.string.label_comment, R.string.label_description};

  // The address of the last stream whose playlist failed to load.
  String lastFailedUrl;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoDescription;
  boolean infoDialogRequested;
  private Playlist playlist;
  private AudioItem item;
  private AsyncTask<String, ?, ?> task;
  private AlertDialog infoDialog;
  private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
}
