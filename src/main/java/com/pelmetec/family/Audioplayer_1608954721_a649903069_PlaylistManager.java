/*
 * Runs playlist loading, expanding and saving as queued background work. Each request Intent is
 * handled one at a time in onHandleIntent, and results go out as local broadcasts that carry the
 * file name, playlist id or status. The loaded or expanded playlist is kept in the static
 * currentPlaylist for getCurrentPlaylist. Every status change is written to private
 * SharedPreferences as well as to the field, so the static isExpanding-style queries can read it
 * from any context without a service instance. A CANCEL request is acted on in onStartCommand on
 * the main thread, setting volatile flags that the worker thread checks between steps.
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

public class Audioplayer_1608954721_a649903069_PlaylistManager extends IntentService {

    private static final String PREFERENCES_NAME =
            "com.pelmetec.family.Audioplayer_1608954721_a649903069.PlaylistManager";

    private static final String EXTRA_FILENAME =
            "com.pelmetec.family.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pelmetec.family.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.pelmetec.family.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelmetec.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.pelmetec.family.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.pelmetec.family.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.pelmetec.family.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelmetec.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelmetec.family.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_LOAD =
            "com.pelmetec.family.Audioplayer_1608954721_a649903069.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.pelmetec.family.Audioplayer_1608954721_a649903069.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.pelmetec.family.Audioplayer_1608954721_a649903069.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.pelmetec.family.Audioplayer_1608954721_a649903069.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.pelmetec.family.Audioplayer_1608954721_a649903069.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.pelmetec.family.Audioplayer_1608954721_a649903069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.pelmetec.family.Audioplayer_1608954721_a649903069.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.pelmetec.family.Audioplayer_1608954721_a649903069.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR =
            "com.pelmetec.family.Audioplayer_1608954721_a649903069.PlaylistManager.broadcast.ERROR";

    /**
     * Used only when a LOAD intent lacks the max-age extra; newLoadIntent always sets 0 instead,
     * which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so the playlist outlives each service instance; it is written by the worker thread
     * and read through getCurrentPlaylist, and EXPAND and SAVE both work on whatever it holds.
     */
    private static Playlist currentPlaylist;

    private static final String PROPERTYNAME_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; nothing here clears it, so after a CANCEL every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy can reach the loader or expander currently in
     * use and cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1608954721_a649903069_PlaylistManager() {
        super("Audioplayer_1608954721_a649903069_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose max age is 0, so the playlist is read however old its header
     * timestamp is.
     */
    static Intent newLoadIntent(final Context context,
                                                String playlistFilename) {
        Intent loadIntent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1608954721_a649903069_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Reads the header first to learn its timestamp, and reads the whole playlist only if the
     * header succeeded and is young enough. It returns null on stale, missing, failed or cancelled
     * reads, with the reason left in status. Example: a max age of one day and a header stamped
     * two hours ago give an age of 7,200,000 ms, which passes; a timestamp in the future gives a
     * negative age and is treated as stale.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }
        Playlist playlist = null;

        try {
            long milliSecsNow = System.currentTimeMillis();

            loader.readHeader(this, playlistFileName);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                long playlistAgeInMilliSecs = milliSecsNow - loader.timestamp;

                if (maxAgeMilliSecs > 0 &&
                        (playlistAgeInMilliSecs < 0 ||
                                playlistAgeInMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for cancellation, so it
                // receives the playlist even when the load is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException exception) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than a live field, so it reflects the last setStatus of
     * any instance and is UNKNOWN when nothing has been stored; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(
            final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PROPERTYNAME_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(PROPERTYNAME_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the leading part shared by every ACTION_ and BROADCAST_ACTION_ string, so receivers
     * can match this service's actions by prefix.
     */
    public static String getActionPrefix() {
        return "com.pelmetec.family.Audioplayer_1608954721_a649903069.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader built around it. A null playlist, a null or empty name,
     * or an IOException ends in ERROR_SAVING and an error broadcast, while success gives SAVED and
     * a saved broadcast. Because the loader is stored in the field, a CANCEL can mark it, though
     * onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, String playlistFileName) {
        boolean succeeded = false;

        if ((playlist != null) && (playlistFileName != null)
                && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, playlistFileName);
                succeeded = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        if (!succeeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Updates the field used by the broadcasts and the preference read by readStatus in one step;
     * commit blocks this worker thread until the value is written.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PROPERTYNAME_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is not marked cancelled when the service is torn down, so the file
        // write can finish; loads and expansions still pending or running are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on IntentService's single worker thread, one request at a time, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before anything else so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; an explicit 0 or a negative value
                // disables the age check in loadPlaylist.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // Cancellation wins over a result: even a fully read playlist is reported as
                    // CANCELLED_LOADING and does not replace currentPlaylist.
                    if (cancelRequested ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so receivers that call getCurrentPlaylist see the
                            // new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the playlist left by the last load, expansion or
                // setCurrentPlaylist; without one it fails with ERROR_EXPANDING and no id.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String basePlaylistId = playlist.id;

                    Playlist expandedPlaylist = null;
                    // Each id should name a string-array resource; the default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty name disables saving; a missing name still passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(playlistFilename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A CANCEL that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            this.expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                // The expander starts from the base playlist's id and title, and
                                // the remaining metadata is copied over here.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                String[] fileNames =
                                        res.getStringArray(filesResId);
                                String[] titles =
                                        res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);

                                expandedPlaylist =
                                        expander.addTracks(fileNames, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    // Checked after building so a cancel that arrived mid-expansion discards the
                    // result and is reported with the base id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expansion before currentPlaylist is replaced
                        // and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after a successful expansion, in this same request, and
                        // overwrites status with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;

                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each request arrives, before it is queued, so CANCEL takes effect
     * at once instead of waiting behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below and reaches onHandleIntent,
                // which does nothing with it.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
