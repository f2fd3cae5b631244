/*
 * Robolectric tests of the playlist manager service, driven both by the Audio488685 screen's
 * lifecycle and by intents sent straight to the service. A test registers a local receiver with
 * record(), which appends each manager broadcast to the shared broadcasts list. It then launches,
 * restarts or closes the screen through AppHost's controller, or calls startService, and lets the
 * work finish with settle before comparing the list in arrival order. close() empties the list
 * after the save that closing causes, so a later launch's assertions see only that launch.
 * playlistFile and editPlaylistFile rewrite the saved JSON to age it.
 */
package com.DORVOTO.kompakdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
   /**
    * Manager actions are PREFIX plus "action." and a name, and its broadcasts are PREFIX plus
    * "broadcast." and a name; record() strips both parts to keep just the name.
    */
   private static final String PREFIX = "com.DORVOTO.kompakdev.Audio488685.PlaylistManager.";
   /**
    * Extra keys are this namespace plus a name such as STATUS, FILENAME or FILES_RES_ID; it
    * differs from PREFIX, so neither can be built from the other.
    */
   private static final String EXTRA = "com.DORVOTO.kompakdev.PlaylistManager.extra.";

   private final AppHost host = new AppHost();
   /**
    * Filled on the main looper by the receiver and read by the assertions; it is cleared by
    * close() and by hand before a new phase of a test.
    */
   private final List<String> broadcasts = new ArrayList<>();

   /**
    * Records each broadcast of the manager as "ACTION STATUS".
    */
   private void record()
   {
      IntentFilter filter = new IntentFilter();
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
      {
         filter.addAction(PREFIX + "broadcast." + action);
      }
      LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, action PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is
            // recorded as "PLAYLIST_NOT_LOADED STALE"; without a STATUS extra, just the name is
            // kept.
            broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + ((status != null) ? " " + status : ""));
         }
      }, filter);
   }

   /**
    * Closes the screen, which saves its playlist.
    */
   private void close()
   {
      // Pause, stop and destroy run in lifecycle order; settle lets the resulting save finish so
      // its PLAYLIST_SAVED arrives before the clear below drops it.
      host.controller.pause().stop().destroy();
      host.settle();
      broadcasts.clear();
   }

   private File playlistFile()
   {
      // The manager's saved playlist in the app's files directory; it exists only after a screen
      // has saved once.
      return new File(host.app.getFilesDir(), "Audio488685_playlist.json");
   }

   private void editPlaylistFile(String key, long value) throws Exception
   {
      // Reads the whole file as UTF-8 JSON, replaces the one key and overwrites the file; it
      // throws if no playlist has been saved yet.
      JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), "UTF-8"));
      try (FileOutputStream out = new FileOutputStream(playlistFile()))
      {
         out.write(json.put(key, value).toString().getBytes("UTF-8"));
      }
   }

   private Intent managerIntent(String action)
   {
      // An explicit intent to the manager class with no data URI, so only the action selects what
      // the service does.
      return new Intent(PREFIX + "action." + action, null, host.app, Audio488685_PlaylistManager.class);
   }

   /**
    * A later start: the playlist saved within the day is loaded, with its current track.
    */
   @Test
   public void laterStartLoadsTheSavedPlaylist() throws Exception
   {
      record();
      ((PlaylistAdapter)host.launch().recyclerView.getAdapter()).playlist.setCurrentIndex(2);
      close();

      Audio488685 activity = host.launch();

      // The second launch loads the file and then saves the playlist the screen was handed; no
      // expansion happens.
      assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
      Playlist shown = ((PlaylistAdapter)activity.recyclerView.getAdapter()).playlist;
      assertEquals(4, shown.size());
      assertEquals(2, shown.getCurrentIndex());
   }

   /**
    * A missing file and a file older than a day are reported and the playlist expanded again.
    */
   @Test
   public void missingOrStalePlaylistIsExpandedAgain() throws Exception
   {
      record();
      host.launch();
      // On a first launch there is no file, so the manager reports NOT_FOUND, expands the playlist
      // from resources and saves it.
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);

      close();
      // 25 hours is 90,000,000 ms, one hour past a day, so the rewritten timestamp makes the file
      // STALE rather than NOT_FOUND.
      editPlaylistFile("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
      host.launch();
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
      assertEquals(PlaylistStatus.SAVED, Audio488685_PlaylistManager.getStatus(host.app));
   }

   /**
    * Coming back to the screen reloads a saved playlist and expands an expanded one again.
    */
   @Test
   public void restartReloadsOrExpandsByTheStoredStatus()
   {
      // Launched before record() so the first launch's expansion is left out of the list.
      host.launch();
      record();
      // The stop saves (PLAYLIST_SAVED); the restart finds the stored SAVED status, loads the file
      // and saves again.
      host.controller.pause().stop().restart().resume();
      host.settle();
      assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);

      host.controller.pause().stop();
      host.settle();
      broadcasts.clear();
      // commit() writes the preference synchronously, so the restart that follows reads EXPANDED
      // and expands again instead of loading.
      host.app.getSharedPreferences("com.DORVOTO.kompakdev.Audio488685.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
      host.controller.restart().resume();
      host.settle();
      assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
   }

   /**
    * Refresh shows the spinner while the manager expands, then the new list replaces the old.
    */
   @Test
   public void refreshShowsTheSpinnerUntilTheExpandedListArrives()
   {
      Audio488685 activity = host.launch();
      Playlist before = ((PlaylistAdapter)activity.recyclerView.getAdapter()).playlist;
      MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

      // The refresh item is handled, and its action view is expanded as the spinner until settle
      // delivers the expansion broadcast, which collapses it.
      assertTrue(activity.onOptionsItemSelected(refresh));
      assertTrue(refresh.isActionViewExpanded());
      host.settle();

      assertFalse(refresh.isActionViewExpanded());
      Playlist after = ((PlaylistAdapter)activity.recyclerView.getAdapter()).playlist;
      // The adapter gets a new Playlist object rather than an update of the old one.
      assertNotSame(before, after);
      assertEquals(4, after.size());
      assertEquals(PlaylistStatus.SAVED, Audio488685_PlaylistManager.getStatus(activity));
   }

   /**
    * SAVE, LOAD and EXPAND by intent, each answered by its broadcast.
    */
   @Test
   public void managerAnswersSaveLoadAndExpand()
   {
      host.launch();
      record();

      // SAVE writes the current playlist to copy.json; the LOAD from createLoadIntent reads it
      // back, and EXPAND builds a playlist from the four named array resources.
      host.app.startService(managerIntent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
      host.settle();
      host.app.startService(Audio488685_PlaylistManager.createLoadIntent(host.app, "copy.json"));
      host.settle();
      host.app.startService(managerIntent("EXPAND")
                               .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio488685_track_files)
                               .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio488685_track_titles)
                               .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio488685_track_descriptions)
                               .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio488685_track_types));
      host.settle();

      // The screen saves the playlist it was handed.
      assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"), broadcasts);
      assertTrue(new File(host.app.getFilesDir(), "copy.json").exists());
      // The expanded playlist, now the manager's current one, holds the live stream as its fourth
      // item.
      assertEquals("Kompak Radio", Audio488685_PlaylistManager.getCurrentPlaylist().getItem(3).title);
      assertEquals(PlaylistStatus.EXPANDED, Audio488685_PlaylistManager.getStatus(host.app));
   }

   /**
    * A cancelled manager reports loads and expansions as cancelled; saving nothing, or under no
    * name, and loading under no name are errors.
    */
   @Test
   public void cancelAndErrorsAreReported()
   {
      record();
      // With no current playlist, this SAVE has nothing to write (ERROR_SAVING), and the LOAD
      // carries no FILENAME (ERROR_LOADING).
      Audio488685_PlaylistManager.setCurrentPlaylist(null);
      host.app.startService(managerIntent("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
      host.app.startService(managerIntent("LOAD"));
      host.settle();
      Audio488685_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("folder", "name").build());
      // An empty FILENAME is refused as well, with ERROR_SAVING.
      host.app.startService(managerIntent("SAVE").putExtra(EXTRA + "FILENAME", ""));
      host.settle();

      // All three reach one manager; the cancel takes effect as it arrives.
      host.app.startService(managerIntent("CANCEL"));
      host.app.startService(Audio488685_PlaylistManager.createLoadIntent(host.app, "copy.json"));
      host.app.startService(managerIntent("EXPAND"));
      host.settle();

      assertEquals(Arrays.asList("ERROR ERROR_SAVING", "ERROR ERROR_LOADING", "ERROR ERROR_SAVING",
                                 "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
      // The stored status follows the last request, so after the cancelled expand it is
      // CANCELLED_EXPANDING.
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio488685_PlaylistManager.getStatus(host.app));
   }
}
