/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks taken from string-array resources, and saving a playlist to a
 * file. Callers start it with intents built from the private action and extra constants, and
 * results go out as local broadcasts carrying the filename, playlist id or status name. The
 * playlist in use is kept in a static field shared by all instances. Each status change is also
 * written to shared preferences, so readStatus and the is... helpers can query it from any
 * context. A cancel intent is handled in onStartCommand, which flags the running loader and
 * expander.
 */
package com.pelmetec.family;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class for asynchronously loading, expanding, saving and cancelling Playlists
 */
public class
Audioplayer_1608954559_dfcbf89db5_PlaylistManager
    extends IntentService
{
  // ############################# PRIVATE CONSTANTS ###########################

  // -------------------------- STATUS CONSTANTS -----------------------------

  private static final String
  ACTION_PREFIX = "com.pelmetec.family.Audioplayer_1608954559_dfcbf89db5.PlaylistManager",
  STATUS        = "STATUS";


  // -------------------- BROADCAST ACTION CONSTANTS -------------------------

  private static final String
  BROADCAST_ERROR           = ACTION_PREFIX + ".broadcast.ERROR",
  BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED",
  BROADCAST_PLAYLIST_NOT_LOADED
                            = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
  BROADCAST_PLAYLIST_EXPANDED
                            = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED",
  BROADCAST_PLAYLIST_SAVED  = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";


  // -------------------- INTENT ACTION CONSTANTS ----------------------------

  private static final String
  ACTION_CANCEL             = ACTION_PREFIX + ".action.CANCEL",
  ACTION_EXPAND             = ACTION_PREFIX + ".action.EXPAND",
  ACTION_LOAD               = ACTION_PREFIX + ".action.LOAD",
  ACTION_SAVE               = ACTION_PREFIX + ".action.SAVE";

  private static final String
  EXTRA_PREFIX              = "com.pelmetec.family.PlaylistManager.extra.";

  private static final String
  EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
  EXTRA_FILENAME            = EXTRA_PREFIX + "FILENAME",
  EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID",
  EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
  EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "PLAYLIST_ID",
  EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
  EXTRA_STATUS              = EXTRA_PREFIX + "STATUS",
  EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID",
  EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  /** Current playlist **/
  private static Playlist
    currentPlaylist;

  /**
   * Every action and broadcast constant begins with the returned string, so a receiver can match
   * all of them with one prefix test, e.g. the prefix followed by "broadcast.ERROR".
   */
  public static String
  getActionPrefix()
  {
    return ACTION_PREFIX + ".";
  }

  static Playlist
  getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * The max age of 0 makes loadPlaylist read the file whatever its timestamp. Without this extra,
   * onHandleIntent would fall back to a one-day limit.
   */
  static Intent
  createLoadIntent(Context context, String filename)
  {
    Intent
      loadIntent = new Intent(ACTION_LOAD,
                              null,
                              context,
                              Audioplayer_1608954559_dfcbf89db5_PlaylistManager.class);

    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return loadIntent;
  }

  /**
   * Reads the persisted status rather than an instance field, so it works from any context without
   * a running service.
   */
  static boolean
  isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus
        status = readStatus(context);

    return (status == PlaylistStatus.LOADING
         || status == PlaylistStatus.EXPANDING);
  }

  static boolean
  isExpanding(ContextWrapper context)
  {
    PlaylistStatus
      status = readStatus(context);

    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean
  isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus
        status = readStatus(context);
    return (status == PlaylistStatus.SAVING
         || status == PlaylistStatus.EXPANDING);
  }

  /** Reads the status last persisted by the service **/
  static PlaylistStatus
  readStatus(ContextWrapper context)
  {
    // UNKNOWN is returned when preferences are absent or no status has been stored yet.
    PlaylistStatus
      result = PlaylistStatus.UNKNOWN;

    SharedPreferences
      prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains(STATUS)) {
        // Only setStatus writes this key, and it stores an enum name(), so valueOf gets a valid
        // constant name. The default argument is never used, because contains was checked first.
        result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return result;
  }

  /** Sets the current playlist **/
  static void setCurrentPlaylist(Playlist playlist)
  {
    // The field is static, so the value set here is the one the next expand or save handled by the
    // service works on.
    currentPlaylist = playlist;
  }

  // ########################### PRIVATE VALUES ###############################

  private volatile PlaylistStatus
    status = PlaylistStatus.UNKNOWN;


  /**
   * Holds the loader of the latest load or save. It is written on the worker thread and read on
   * the main thread in onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistLoader
    playlistStore = null;

  private volatile
    Playlist.PlaylistExpander playlistExpander = null;

  private LocalBroadcastManager
    broadcastManager;

  /**
   * Nothing in this class sets it back to false. After a cancel, every later load or expand
   * handled by the same instance ends as cancelled.
   */
  private volatile boolean
    cancelled = false;


  // ######################## CONSTRUCTORS #################################

  public
  Audioplayer_1608954559_dfcbf89db5_PlaylistManager()
  {
    super("Audioplayer_1608954559_dfcbf89db5_PlaylistManager");
  }


  // ################################## METHODS #############################

  @Override
  public void
  onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void
  onDestroy()
  {
    // While saving, the loader is not marked cancelled, so a write in progress is not stopped when
    // the service is destroyed. A loader used for loading is cancelled by setting its state.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null) {
        if (playlistStore.isRunning()
        ||  playlistStore.isPending()) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (  playlistExpander.isRunning()
         || playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void
  onHandleIntent(Intent intent)
  {
    if (intent != null) {
      final String
          action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        Playlist
            loadedPlaylist  = null;
        final String
            filename  = intent.getStringExtra (EXTRA_FILENAME);
        // Defaults to one day when the extra is missing. createLoadIntent always supplies 0.
        final long
            maxAge    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        // A null or empty filename gives ERROR_LOADING. The error broadcast then carries a
        // filename extra only for the empty string, because broadcastError skips null.
        if (filename != null && ! "".equals(filename)) {
          loadedPlaylist = loadPlaylist(filename, maxAge);
          // Any cancellation signal turns the result into a cancelled-loading error even if a
          // playlist was read.
          if (cancelled
           || (playlistStore != null && playlistStore.isCancelled())
           || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              final Intent
                loadedIntent = new Intent();

              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast is sent, so a receiver calling
              // getCurrentPlaylist sees the newly loaded playlist.
              currentPlaylist = loadedPlaylist;

              loadedIntent.putExtra (EXTRA_FILENAME, filename);
              loadedIntent.putExtra (EXTRA_PLAYLIST_ID, loadedPlaylist.id);

              broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else {
            final Intent
              notLoadedIntent = new Intent();

            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Carries the status loadPlaylist left behind, such as NOT_FOUND or STALE, so
            // receivers can tell why nothing was loaded.
            notLoadedIntent.putExtra (EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra (EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist
            oldPlaylist = currentPlaylist;

        if (oldPlaylist != null) {
          final String
              playlistID  = oldPlaylist.id;
          // Missing extras give 0, so callers must supply all four array IDs for getStringArray to
          // find the resources.
          final int
            filesResID     = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int
            titlesResID    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int
            descriptionsResID
                           = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int
            trackTypesResID= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String
              filename    = intent.getStringExtra(EXTRA_FILENAME);
          // When the filename is null, "".equals(null) is false, so saveAfter depends only on the
          // boolean extra. savePlaylist then rejects the null name with ERROR_SAVING.
          final boolean
              saveAfter   = (! "".equals(filename)
                          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist
              newPlaylist = null;

          // A cancel that arrived earlier stops the expand before any expander is built. The error
          // carries the old playlist id.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          }
          else if (oldPlaylist != null) {
            final Resources
              resources     = getResources();

            if (resources != null) {
              // The expander is stored in the field before addTracks and build run, so a cancel
              // from onStartCommand can reach it while it works.
              playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

              if (playlistExpander != null) {
                final String[]
                  files          = resources.getStringArray(filesResID),
                  titles         = resources.getStringArray(titlesResID),
                  descriptions   = resources.getStringArray(descriptionsResID),
                  trackTypes     = resources.getStringArray(trackTypesResID);

                // The expander starts from the current playlist's entries, and addTracks adds
                // the resource arrays on top of them.
                playlistExpander.files          = oldPlaylist.files;
                playlistExpander.titles         = oldPlaylist.titles;
                playlistExpander.descriptions   = oldPlaylist.descriptions;
                playlistExpander.trackTypes     = oldPlaylist.trackTypes;

                newPlaylist = playlistExpander
                                .addTracks( files, titles, descriptions, trackTypes)
                                .build();
              }
            }
          }
          // A cancel seen after building takes priority, so a playlist that was fully built is
          // still discarded.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The listener is notified with the new playlist, before currentPlaylist is replaced
            // below.
            AudioService.onPlaylistExpanded(newPlaylist);

            if (newPlaylist != null) {
              final Intent
                expandedIntent = new Intent();

              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = newPlaylist;

              expandedIntent.putExtra (EXTRA_PLAYLIST_ID, newPlaylist.id);

              broadcastManager.sendBroadcast(expandedIntent);
            }

            // Saving after an expand replaces the EXPANDED status with SAVING and then SAVED or
            // ERROR_SAVING.
            if (saveAfter) {
              savePlaylist(newPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // A null currentPlaylist or an empty or missing filename ends in ERROR_SAVING inside
        // savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand

      }
    }
  }

  @Override
  public int
  onStartCommand (Intent intent, int flags, int startId)
  {
    // Runs on the main thread when the intent arrives, not after it is queued. This lets a cancel
    // reach a load or expand that is already running on the worker thread. The intent is still
    // passed to super, and onHandleIntent ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /** Loads the playlist file, returning null when it is missing, stale or unreadable **/
  private Playlist
  loadPlaylist(final String filename, final long maxAgeMillis)
  {
    Playlist
        playlist = null;

    // The loader is published in the field before reading starts, so onStartCommand and onDestroy
    // can cancel it mid-read.
    playlistStore = new Playlist.PlaylistLoader();

    if (playlistStore != null) {
      try {
        final long
            now = System.currentTimeMillis();

        playlistStore.readHeader(this, filename);

        if (playlistStore.isCancelled()
         || playlistStore.hasFailed()) {
          playlist = null;
          if (playlistStore.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else {
          // The age is measured against the header timestamp. For example, a timestamp 1,000 ms
          // old with the one-day default is fresh. A timestamp later than now gives a negative age
          // and counts as STALE, unless maxAgeMillis is 0 or less.
          final long
              age = (now - playlistStore.timestamp);

          if (maxAgeMillis <= 0
            ||  (  age >= 0
                && age <= maxAgeMillis)) {
            playlist = playlistStore.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent checks for cancellation and
            // sets currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e) {
        // This catch must come before the IOException one, because FileNotFoundException is a
        // subclass of IOException. A missing file therefore gets NOT_FOUND rather than
        // ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void
  savePlaylist(Playlist playlistToSave, String filename)
  {
    // isError starts true, so a null playlist or an empty or null filename falls through to the
    // error broadcast below.
    boolean isError = true;

    if (playlistToSave != null) {
      if (filename != null && ! "".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from loading. onDestroy's SAVING check is what keeps this
        // loader from being cancelled.
        playlistStore = new Playlist.PlaylistLoader( playlistToSave);

        if (playlistStore != null) {
          isError = false;
          try {
            playlistStore.write ( this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
          }
          catch (IOException e) {
            isError = true;
            e.printStackTrace();
          }
        }
      }
    }

    if (isError) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void
  setStatus(final PlaylistStatus status)
  {
    this.status = status;
    // The value is persisted as well as kept in the field, so the static readers see the same
    // status as the running service.
    persistStatus( STATUS, status);
  }

  private void
  persistStatus(String field, PlaylistStatus status)
  {
    SharedPreferences
        prefs   = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);

    if (prefs != null) {
      final SharedPreferences.Editor
          editor = prefs.edit();

      if (editor != null) {
        editor.putString(field, status.name());
        // commit writes synchronously on the worker thread and returns only after the value is
        // stored.
        editor.commit();
      }
    }
  }


  private void
  broadcastError(String filename, String playlistId)
  {
    final Intent errorIntent = new Intent();

    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the instance's current status, so the caller must call setStatus before
    // broadcastError for the extra to describe this failure.
    errorIntent.putExtra (EXTRA_STATUS, status.name());

    if (filename != null) {
      errorIntent.putExtra (EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(errorIntent);
  }

  private void
  broadcastPlaylistSaved(String filename)
  {
    final Intent saveIntent = new Intent();

    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Only called after a successful write, so the filename here is never null or empty.
    saveIntent.putExtra (EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(saveIntent);
  }
}
