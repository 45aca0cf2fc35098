/*
 * Loads, expands and saves a playlist in the background, one request at a time, and reports each
 * outcome through in-process broadcasts. Requests arrive as intents with a load, expand, save or
 * cancel action and their extras. onHandleIntent runs them in turn on a worker thread, while
 * onStartCommand picks out a cancel on the main thread so it can stop a loader or expander that is
 * already running. A successful load or expansion is kept in a static field, and a save writes
 * that same playlist. Each status change is kept in a field and also stored in private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read it without a
 * service instance.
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

public class Audioplayer_1602314724_5f0a968719_PlaylistManager extends IntentService {
	
	/**
	 * All action strings, all broadcast action strings and the shared preferences file name are
	 * built from this one string.
	 */
	private static final String ACTION_BASE = "com.pelmetec.family.Audioplayer_1602314724_5f0a968719.PlaylistManager";
	private static final String BROADCAST_ACTION_BASE = ACTION_BASE;
	private static final String SHARED_PREFERENCES_KEY = ACTION_BASE;
	private static final String PLAYLIST_ID_KEY = "com.pelmetec.family.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.pelmetec.family.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.pelmetec.family.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	private static final String EXTRA_FILES_RES_ID = "com.pelmetec.family.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelmetec.family.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelmetec.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelmetec.family.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelmetec.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.pelmetec.family.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + ".broadcast.ERROR";
	
	/**
	 * Static, so it outlives any one service instance. It is set by a successful load or expansion
	 * and by setCurrentPlaylist, and it is what ACTION_SAVE writes and what ACTION_EXPAND starts
	 * from.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Holds the last value that setStatus stored under "STATUS". broadcastError reads this field,
	 * so setStatus must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1602314724_5f0a968719_PlaylistManager() {
		super(Audioplayer_1602314724_5f0a968719_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * The broadcast base equals the action base, so both the request actions and the broadcast
	 * actions begin with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602314724_5f0a968719_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the playlist loads
		// whatever its age. An intent that lacks this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Reads only the header first and reads the whole playlist only when the header passes the age
	 * check. It returns null for a stale, missing, failed or cancelled load and leaves the reason
	 * in status. A cancel sets no status here, so status stays LOADING until onHandleIntent
	 * records the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long startLoading = System.currentTimeMillis();
				
				loader.readHeader(this, filename);
				
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = startLoading - loader.timestamp;
						
						// Example: with maxAge at one day (86,400,000 ms) and a header stamped
						// 90,000,000 ms before loading began, age exceeds maxAge, so the status is
						// STALE and nothing more is read. A timestamp later than the start gives a
						// negative age, which is also STALE.
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							result = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told about the new playlist before onHandleIntent
							// stores and broadcasts it.
							AudioService.onPlaylistLoaded(result);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Lets callers without a service instance read the stored status, and gives UNKNOWN when none
	 * has been stored. A stored string that is not a PlaylistStatus name would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String stringValue = sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			
			result = PlaylistStatus.valueOf(stringValue);
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a loader built around it. The loader field now holds this
	 * writer, so a cancel or onDestroy acts on the writer. A null playlist, or a null or empty
	 * filename, gives ERROR_SAVING and an error broadcast without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the status name so receivers can tell which failure happened. The
	 * filename and playlist id are added only when non-null, so receivers must allow either to be
	 * missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading and as saving, so during an expansion isLoading, isSaving and
	 * isExpanding all return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below goes through this manager, which delivers only within this
		// process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// don't cancel loading if it is being saved
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// Stored before the read starts so that isLoading reports true while it runs.
			setStatus(PlaylistStatus.LOADING);
			
			// Get filename of playlist to load
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Get max age of playlist to load (defaults to one day)
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				boolean playlistLoaded = playlist != null;
				
				// A cancel is checked before the result, so a playlist that finished loading is
				// still dropped and reported as CANCELLED_LOADING if a cancel arrived during the
				// load.
				if (cancelled
						|| loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlistLoaded) {
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast goes out, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status holds the reason from loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get playlist to expand
			Playlist toExpand = currentPlaylist;
			
			// Check we have a playlist to expand
			if (toExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				String playlistId = toExpand.id;
				
				// Get resources for expanding playlist
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with the flag true and a null filename this test passes, and
				// savePlaylist then rejects the null name with ERROR_SAVING. An empty filename
				// turns the save off.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expanded = null;
				boolean playlistExpanded = false;
				
				// A cancel that arrived before this point ends the request here, before any arrays
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				}
				else if (toExpand != null) {
					// Get resources
					Resources resources = getResources();
					
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
						
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.description = toExpand.description;
							expander.artwork = toExpand.artwork;
							expander.author = toExpand.author;
							expander.copyright = toExpand.copyright;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							playlistExpanded = expanded != null;
						}
					}
				}
				
				// As with loading, a cancel outranks a playlist that was built successfully.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (playlistExpanded) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Passes the expanded result, not the playlist as it was before expanding.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers and any later
							// ACTION_SAVE use the expanded playlist.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(PLAYLIST_ID_KEY, expanded.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save moves the stored status on from EXPANDED to SAVED or
						// ERROR_SAVING, and it sends its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Get filename of playlist to save
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static field holds. If it holds nothing, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel can
	 * reach a load or expansion already in progress. The super call then queues the intent, and
	 * the queued cancel does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels a loader or expander that
				// is still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
