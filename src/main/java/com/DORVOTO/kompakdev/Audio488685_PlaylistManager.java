/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can query it through the static
 * helpers without binding to the service. The static currentPlaylist carries the result from one
 * step to the next: a successful load or expand stores its result there, and a later EXPAND or
 * SAVE works from it. CANCEL is acted on in onStartCommand on the main thread, where it cancels
 * whatever loader or expander the worker is using.
 */
package com.DORVOTO.kompakdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488685_PlaylistManager extends IntentService  {

	private static final String PACKAGE = "com.DORVOTO.kompakdev";
	private static final String PACKAGE_PREFIX = PACKAGE+".";
	private static final String ACTION_PREFIX = "com.DORVOTO.kompakdev.Audio488685.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_FILENAME = PACKAGE_PREFIX+"PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX+"PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX+"PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX+"PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX+"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX+"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX+"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = PACKAGE_PREFIX+"PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX+"PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_NAME = PACKAGE_PREFIX+"Audio488685.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * One day in milliseconds, used when a LOAD intent carries no max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE = 86400000;

	/**
	 * Shared by all instances and by callers of the static accessors; written only by the two
	 * broadcast helpers and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * onDestroy reads this on the main thread while onHandleIntent writes it on the worker thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load and each save, so it refers to whichever file operation ran last;
	 * onDestroy and onStartCommand cancel through it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	public Audio488685_PlaylistManager() 
	{
		
		super("Audio488685_PlaylistManager");

	}
	
	static Intent createLoadIntent(Context context, String filename)
	{

		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio488685_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age makes loadPlaylist accept the saved playlist however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return loadIntent;
		
	}

	@Override
	public void onCreate()
	{
		
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() 
	{

		// savePlaylist reuses playlistLoader as its writer, so during SAVING the loader's state is
		// left alone; an expander is cancelled in either case.
		if (	// If a save is in progress allow the save to complete
				status != PlaylistStatus.SAVING 
				)
		{
			if (	// If a load is in progress then cancel it
					playlistLoader != null 
					&& (	
							playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING || 
							playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING
							)
					)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (	// If an expand is in progress then cancel it
				playlistExpander != null &&
				(
						playlistExpander.state == Playlist.PlaylistBuilder.ExpanderState.PENDING ||
						playlistExpander.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING
						)
				)
		{
			playlistExpander.cancel();
		}

		super.onDestroy();

	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		
		if (intent != null) 
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day default applies.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// A missing or empty filename ends with ERROR_LOADING before any file access.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load returns, because a CANCEL may arrive on the main thread
				// while it runs; a cancelled load is reported as an error, not as not loaded.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				}
				else {
					// The status extra tells the cases apart: NOT_FOUND, STALE, ERROR_LOADING, or
					// still LOADING when the loader failed without throwing.
					broadcastPlaylistNotLoaded(filename);
				}
				return;
			} 
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist left by the last load or expand.
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String srcPlaylistId = srcPlaylist.id;
				// Each id names a string array resource that is handed to expand.
				int    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int   titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int  trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only a non-empty filename enables saving. A null filename still reads the flag
				// and is then rejected inside savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				Playlist destPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						playlistExpander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
			    		if (playlistExpander != null) {
			    			String [] files = resources.getStringArray(filesResId);
			    			String [] titles = resources.getStringArray(titlesResId);
			    			String [] descriptions = resources.getStringArray(descriptionsResId);
			    			String [] trackTypes = resources.getStringArray(trackTypesResId);
			        		playlistExpander.genre = srcPlaylist.genre;
			        		playlistExpander.album = srcPlaylist.album;
			        		playlistExpander.artist = srcPlaylist.artist;
			        		playlistExpander.copyright = srcPlaylist.copyright;
			        		destPlaylist = playlistExpander
			        				.expand(files, titles, descriptions, trackTypes)
			        				.build();
			    		}
					}
				}
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylistId);
					return;
				}
				if (destPlaylist != null) {
					// Order matters: status first, then AudioService, then the broadcast, which
					// stores destPlaylist as currentPlaylist, and last the optional save of
					// destPlaylist.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(srcPlaylist);
					broadcastPlaylistExpanded(destPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(destPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcPlaylistId);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			// Cancelling is handled in onStartCommand
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
			return;
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		
		if (intent != null) 
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the intent is queued, so the flag and cancel
				// calls reach work already in progress; the CANCEL intent itself is still queued
				// by super and ignored in onHandleIntent.
				cancelled = true;
				if (	// If a load is in progress then cancel it
						playlistLoader != null 
						) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (	// If an expand is in progress then cancel it
						playlistExpander != null
						) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) 
	{
		
		Playlist playlist = null;

		// Each load uses a new loader stored in the field, so a CANCEL can reach it while load
		// runs.
		if ((playlistLoader = new Playlist.PlaylistLoader()) != null) {

			try 
			{
				// Try and load a saved one
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (	// Only build the playlist if loading was neither cancelled nor failed
						!playlistLoader.isCancelled() && 
						playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED 
						)
				{
					// Example: maxAge 86400000 and a file saved two hours ago gives age 7200000,
					// which is FRESH. A timestamp in the future gives a negative age and counts as
					// STALE.
					long age = now - playlistLoader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
    			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
    			// must stay ahead of the IOException one, since it catches a subclass.
    			setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}

		return playlist;

	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so a later
	 * getStatus from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(PREFS_STATUS, status.name());
		editor.commit();
	}

	private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist) 
	{

		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending so that receivers calling getCurrentPlaylist see the new playlist.
		currentPlaylist = newPlaylist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    	broadcaster.sendBroadcast(intent);
    	
	}

	private void broadcastPlaylistSaved(String filename, Playlist playlist) 
	{

		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
    	
	}

	private void broadcastPlaylistNotLoaded(String filename) 
	{

		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status names the reason the playlist was not loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
    	
	}

	private void broadcastError(String filename, String playlistId) 
	{

		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Expand errors pass a playlist id and no filename, while load and save errors pass a
		// filename; either extra may be absent.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	broadcaster.sendBroadcast(intent);
    	
	}

	private void broadcastPlaylistExpanded(Playlist playlist) 
	{
		
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	broadcaster.sendBroadcast(intent);

	}

	private void savePlaylist(Playlist playlist, String filename) 
	{
		
		// Rejects the request with ERROR_SAVING before touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist so its write method can serialise it; replacing the field
		// lets CANCEL and onDestroy see this writer.
		if ((playlistLoader = new Playlist.PlaylistLoader(playlist)) != null) {
			
			try {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
				DataOutputStream dos = null;
				try {
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					if (dos != null) {
						playlistLoader.write(dos);
						playlistLoader.state = Playlist.PlaylistLoader.LoadState.COMPLETED;
					}
				}
				catch (IOException e) {
					// Marks the writer failed and rethrows, so the outer catch ends in
					// ERROR_SAVING.
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
					throw e;
				}
				finally {
					if (dos != null) {
						// flush sits in its own try so close still runs if flushing fails.
						try {
							dos.flush();
						}
						finally {
							dos.close();
						}
					}
				}
				// Reached only when opening, writing, flushing and closing all succeeded.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename, playlist);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached after any IOException from opening, writing, flushing or closing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted value, so it reflects the last status any instance wrote; UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(PREFS_STATUS)) {
				// The stored text is the enum name written by setStatus, which valueOf turns back
				// into the constant.
				status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
   
	/**
	 * This and the helpers below compare the persisted status, not the live field of a running
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
}
