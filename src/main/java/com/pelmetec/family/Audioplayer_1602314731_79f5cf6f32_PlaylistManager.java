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
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * This service is started when a play-list needs to be loaded, expanded or persisted. Clients should be
 * registered as listeners to broadcasts of type {@link #getActionPrefix()}broadcast.* to receive messages from this
 * service. However, a client will be able to query the current status of this service if, for what
 * ever reason, a broadcast event will be missed. (State information is kept in a
 * SharedPreferences object outside of this objects lifecycle so that it can be looked up without
 * the necessity of the service to be started.)
 *
 *
 * @see LocalBroadcastManager
 *
 */
public class Audioplayer_1602314731_79f5cf6f32_PlaylistManager extends IntentService {

    /** Broadcast initiated when a playlist has been loaded. */
    static final String ACTION_PLAYLIST_LOADED = "com.pelmetec.family.Audioplayer_1602314731_79f5cf6f32.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast initiated while failing to load a playlist. */
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.pelmetec.family.Audioplayer_1602314731_79f5cf6f32.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast initiated when a playlist has been expanded. */
    static final String ACTION_PLAYLIST_EXPANDED = "com.pelmetec.family.Audioplayer_1602314731_79f5cf6f32.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Broadcast initiated when loading, expanding or saving a playlist failed or was cancelled. */
    static final String ACTION_ERROR = "com.pelmetec.family.Audioplayer_1602314731_79f5cf6f32.PlaylistManager.broadcast.ERROR";
    /** Broadcast initiated when a playlist has been saved. */
    static final String ACTION_PLAYLIST_SAVED = "com.pelmetec.family.Audioplayer_1602314731_79f5cf6f32.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The intent action prefix associated with this class.
     *
     * @return  intent action prefix associated with this class.
     */
    public static String getActionPrefix() { return "com.pelmetec.family.Audioplayer_1602314731_79f5cf6f32.PlaylistManager."; }
    /**
     * Worker actions; unlike the broadcast actions they are private, so requests can only be built
     * inside this class.
     */
    private static final String ACTION_LOAD = "com.pelmetec.family.Audioplayer_1602314731_79f5cf6f32.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pelmetec.family.Audioplayer_1602314731_79f5cf6f32.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pelmetec.family.Audioplayer_1602314731_79f5cf6f32.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pelmetec.family.Audioplayer_1602314731_79f5cf6f32.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.pelmetec.family.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pelmetec.family.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.pelmetec.family.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.pelmetec.family.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelmetec.family.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelmetec.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelmetec.family.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelmetec.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.pelmetec.family.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Mirrors the value last written to the preferences file; volatile because onDestroy and
     * onStartCommand read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read by the worker; once set it is never
     * cleared, so later requests to the same instance are reported as cancelled too.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance and callers can read it without
     * starting the service.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced on every load and save, so a cancel only reaches the loader of the request that is
     * running at that moment.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The shared preference file to read and write status information to.
     */
    private static final String PREFS_FILE = "com.pelmetec.family.Audioplayer_1602314731_79f5cf6f32.PlaylistManager";
    /**
     * The status flag key that this object writes to its preference file.
     */
    private static final String STATUS = "STATUS";

    /**
     * Gets the last status written to the {@link Audioplayer_1602314731_79f5cf6f32_PlaylistManager#PREFS_FILE} preferences file.
     *
     * @param contextWrapper    The ContextWrapper to use for getting the preferences.
     * @return  the last status written to the {@link Audioplayer_1602314731_79f5cf6f32_PlaylistManager#PREFS_FILE} preferences file.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant of
            // PlaylistStatus.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Determines if the current status is {@link PlaylistStatus#EXPANDING}
     * @param contextWrapper    The ContextWrapper to use for getting the preferences.
     * @return  True if the last status read indicated an expansion is in progress; false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the current status is {@link PlaylistStatus#LOADING} or {@link
     * PlaylistStatus#EXPANDING}
     * @param contextWrapper    The ContextWrapper to use for getting the preferences.
     * @return  True if the last status read indicated a loading or expansion is in progress; false
     * otherwise.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the current status is {@link PlaylistStatus#SAVING} or {@link
     * PlaylistStatus#EXPANDING}
     * @param contextWrapper    The ContextWrapper to use for getting the preferences.
     * @return  True if the last status read indicated a saving or expansion is in progress; false
     * otherwise.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent to start this service and load a play-list from the given context.
     *
     * @param context   The context to use when creating the intent.
     * @param filename  The name of the file containing the play-list.
     * @return  The newly created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602314731_79f5cf6f32_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero turns off the staleness check in loadPlaylist, so a load intent
        // built here accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gets the most recently loaded play-list.
     *
     * @return  The most recently loaded play-list.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current play-list to be used by this object.
     *
     * @param playlist  The play-list to make current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602314731_79f5cf6f32_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Creates the service and names its worker thread.
     */
    public Audioplayer_1602314731_79f5cf6f32_PlaylistManager() {
        // The name is given to the worker thread of the IntentService.
        super("Audioplayer_1602314731_79f5cf6f32_PlaylistManager");
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Skipped while saving so that stopping the service does not mark the writing loader as
        // cancelled partway through a write.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread rather than queued, because queued intents
            // only run after the current work has finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent matches no branch for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads, expands or saves the play-list specified by the given intent and raises the appropriate
     * broadcast. This method will be invoked on a worker thread with a request to process. Only
     * one Intent is processed at a time, but the processing happens on a worker thread that runs
     * independently from other application logic. So, if this code takes a long time, it will hold
     * up other requests to this service, but it will not block the rest of the app.
     *
     * @param intent    An Intent describing an action the service will perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default only applies when the extra is absent; intents from
                // createLoadIntent always carry zero.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing name fails before a loader is created, so the error
                // broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // The check is made after loading has finished, so a cancel that arrives during
                // the read still drops the result that was loaded.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean doSave = false;
                Playlist playlist = null;
                // Local copy taken at the start so the expansion works on one snapshot even if the
                // static field is replaced meanwhile.
                Playlist currentPlaylist = this.currentPlaylist;
                String playlistId;
                String filename;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // An id of zero means the extra was missing; getStringArray is then asked for
                    // resource id 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, but savePlaylist then rejects it and
                    // broadcasts an error.
                    doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] audiofileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);
                                expander.creator = currentPlaylist.creator;
                                expander.info = currentPlaylist.info;
                                expander.annotation = currentPlaylist.annotation;
                                expander.image = currentPlaylist.image;
                                playlist = expander.addTracks(audiofileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The expander is not cleared between requests, so one left cancelled by an
                // earlier request is caught here as well.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener is given the newly built playlist, not the one from before the
                    // expansion.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigns the static field, so the expanded playlist becomes current for
                        // all callers.
                        this.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast has gone out, so listeners can
                    // get EXPANDED before SAVED or a save error.
                    if (doSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist broadcasts ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Loads the given play-list from the specified file if it is no older than the maximum age
     * given.
     *
     * @param filename      The name of the file to load the play-list from.
     * @param maxAgeMillis The maximum age the file may be in milliseconds.
     * @return  The newly loaded play-list.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the file's timestamp is in the future, which is also
                    // treated as stale. For example, with a limit of 86,400,000 ms, a file saved
                    // 90,000,000 ms ago is stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the given play-list to file.
     *
     * @param playlist  The play-list to persist.
     * @param filename  The name of the file to use for serializing the play-list.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so that a cancel or onDestroy can see that a write is in
            // progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of the {@link Audioplayer_1602314731_79f5cf6f32_PlaylistManager#status} field to the given
     * value and writes it to the {@link Audioplayer_1602314731_79f5cf6f32_PlaylistManager#PREFS_FILE} preference file.
     *
     * @param status    The new status to assign and write.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * Raises and broadcasts the {@link #ACTION_PLAYLIST_SAVED} action.
     *
     * @param filename  The name of the file that the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Writes the given key, value pair to the {@link Audioplayer_1602314731_79f5cf6f32_PlaylistManager#PREFS_FILE}
     * preference file.
     *
     * @param key   The key to write.
     * @param value The value to write.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // If there's a preferences file.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before any broadcast and a
                // client reading getStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message carrying the current status.
     *
     * @param filename          The name of the file being loaded or saved; null if this is an expansion.
     * @param currentPlaylistId The id of the current playlist being expanded; null if this is
     *                          a load or a save.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
