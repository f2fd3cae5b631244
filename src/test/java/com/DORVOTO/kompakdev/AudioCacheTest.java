/*
 * Drives the app's audio cache end to end under Robolectric. Each test may start a local
 * HttpServer that answers the one track path in a chosen way, launches the activity through
 * AppHost, fires row context-menu groups or service intents, lets the host settle, and then checks
 * the bound service's cache map, the files on disk, and the local broadcasts a receiver collects
 * in arrival order. Static cache registrations are cleared before and after each test, so every
 * test starts like a fresh process. The server reads the volatile answer on its own thread, so a
 * test can switch the answer without restarting it.
 */
package com.DORVOTO.kompakdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The audio cache, run through the activity's context menu handlers against a server on
 * 127.0.0.1:18089 that serves the remote track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
   /**
    * The only path the server answers. select always targets row 2, and the PLAY check expects
    * TRACK_INDEX 2, so the tests treat this as row 2's address.
    */
   private static final String URI = "http://127.0.0.1:18089/audio/night_tone.wav";
   /**
    * Prefixes only: extras and broadcast actions are built by appending a suffix such as
    * "PROGRESS" or "TO_PATH".
    */
   private static final String EXTRA = "com.DORVOTO.kompakdev.extra.";
   private static final String DOWNLOADER = "com.DORVOTO.kompakdev.FileDownloader.broadcast.";
   private static final String CACHE = "com.DORVOTO.kompakdev.AudioCache.broadcast.";
   private static final String PLAY = "com.DORVOTO.kompakdev.audio.action.PLAY";

   /**
    * The receiver appends here in delivery order, so last returns the latest matching broadcast
    * and count counts them all.
    */
   private final List<Intent> broadcasts = new ArrayList<>();
   private final BroadcastReceiver receiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         broadcasts.add(intent);
      }
   };
   /**
    * The latch starts at one, so only the server's first flush matters; later countDown calls have
    * no effect.
    */
   private final CountDownLatch firstChunk = new CountDownLatch(1);
   private byte[] wav;
   /**
    * Written by the test thread and read by the server's handler thread, hence volatile.
    */
   private volatile String answer;
   private HttpServer server;
   private AppHost host;
   private Audio488685 activity;

   @Before
   public void freshProcess() throws IOException
   {
      // The path is relative to the working directory, the module root under Gradle. The "wav"
      // answer serves these exact bytes, so a cached file can be compared against them byte for
      // byte.
      wav = Files.readAllBytes(new File("src/main/assets/Audio488685/playlist_921834_653135_488685/evening_tone.wav").toPath());
      // a device with storage, and a process with no cache map registered
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Registrations are static, so without clearing them a map from an earlier test in the same
      // JVM would stand in for loading from disk.
      forgetCaches();
   }

   @After
   public void stop()
   {
      // host is null when no launch happened, or when the delete test already shut it down and
      // cleared it.
      if (host != null)
      {
         host.shutDown();
      }
      if (server != null)
      {
         // Stopping with no delay frees port 18089; otherwise the next test's HttpServer.create
         // could not bind it.
         server.stop(0);
      }
      forgetCaches();
   }

   /**
    * Group 12: the track is downloaded into the cache directory with progress, marked DOWNLOADED
    * and in the cache, and the saved map loads back on the next start.
    */
   @Test
   public void downloadCachesTheTrackAndTheMapLoadsBackNextStart() throws Exception
   {
      serve("wav");
      launch();
      select(12);
      host.settle();

      CacheItem item = cache().getItem(URI);
      assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
      assertTrue(item.inSystemCache);
      File file = new File(cache().getFilePath(URI));
      // The cached file must land in the app's files directory, in its audio_cache folder.
      assertEquals(new File(activity.getFilesDir(), "audio_cache"), file.getParentFile());
      assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
      Intent progress = last(DOWNLOADER + "PROGRESS");
      // The last PROGRESS broadcast reports the full length for both done and total bytes, so
      // progress ran to completion.
      assertEquals(wav.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
      assertEquals(wav.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));

      // Shutting down and forgetting the registration makes the next launch read the map back from
      // disk. The checks that follow therefore test the saved copy, not memory.
      host.shutDown();
      forgetCaches();
      launch();
      item = cache().getItem(URI);
      assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
      assertTrue(item.inSystemCache);
      assertEquals(file.getName(), item.fileName);
   }

   /**
    * Group 11: the track is downloaded, then played through its autoplay intent.
    */
   @Test
   public void downloadAndPlayPlaysTheTrackOnceCached() throws Exception
   {
      serve("wav");
      launch();
      select(11);
      host.settle();

      assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache().getState(URI));
      List<Intent> plays = delivered(PLAY);
      assertEquals(1, plays.size());
      // Exactly one PLAY reached the service, and it names row 2, the row select picked.
      assertEquals(2, plays.get(0).getIntExtra(EXTRA + "TRACK_INDEX", -1));
   }

   /**
    * Group 11 on a track already cached plays it at once and leaves no "Downloading" notification;
    * a later download is still saved to the map file.
    */
   @Test
   public void downloadAndPlayOnACachedTrackPlaysItAndLaterDownloadsAreSaved() throws Exception
   {
      serve("wav");
      launch();
      select(12);
      host.settle();
      select(11);
      host.settle();
      // The track was cached first, so download-and-play plays at once, and the service's
      // foreground notification is already stopped.
      assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
      assertEquals(1, delivered(PLAY).size());

      select(19);
      host.settle();
      select(12);
      host.settle();
      // The map file is read directly, proving the re-download after the delete was written out
      // and not only held in memory.
      AudioCacheMap saved = AudioCacheMap.read(new File(activity.getFilesDir(), "audio_cache.dat"));
      assertTrue(saved.isInCache(URI));
      assertEquals(cache().getFilePath(URI), saved.getFilePath(URI));
   }

   /**
    * Group 13 while the download runs: it stops, its partial file is deleted.
    */
   @Test
   public void cancelStopsTheRunningDownload() throws Exception
   {
      serve("slow");
      launch();
      select(12);
      // The download is started but not settled, so the cancel arrives while the slow answer is
      // still streaming.
      host.deliverStarted();
      // The slow answer takes about two seconds: four chunks, each followed by a 500 ms pause.
      // Waiting for the first chunk puts the cancel inside that window.
      assertTrue(firstChunk.await(10, TimeUnit.SECONDS));
      select(13);
      host.settle();

      assertEquals(CacheItem.CacheItemState.CANCELLED, cache().getState(URI));
      assertEquals(1, count(DOWNLOADER + "CANCELLED"));
      // An empty cache directory shows the partial file was removed.
      assertEquals(0, new File(cache().getDirectory()).list().length);
   }

   /**
    * Group 19, then a DELETE intent: each deletes the cached file and clears the entry, also when
    * the app is closed before the deletion ends.
    */
   @Test
   public void deleteRemovesTheFileAndClearsTheEntry() throws Exception
   {
      serve("wav");
      launch();
      // Round 0 deletes through menu group 19, round 1 through a DELETE intent carrying FROM_URI;
      // each round caches the track again first.
      for (int round = 0; round < 2; round++)
      {
         select(12);
         host.settle();
         File file = new File(cache().getFilePath(URI));
         assertTrue(file.exists());
         if (round == 0)
         {
            select(19);
         }
         else
         {
            host.app.startService(new Intent("com.DORVOTO.kompakdev.AudioCache.action.DELETE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", URI));
         }
         host.settle();

         assertFalse(file.exists());
         assertFalse(cache().isInCache(URI));
         // After a delete the entry remains but returns to READY, not NONE.
         assertEquals(CacheItem.CacheItemState.READY, cache().getState(URI));
         assertEquals(file.getPath(), last(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
      }

      select(12);
      host.settle();
      // The map is kept before shutdown so it can still be inspected once the service is gone.
      AudioCacheMap map = cache();
      List<Runnable> deletions = new ArrayList<>();
      // Queuing async tasks instead of running them holds the deletion back until after shutDown.
      // Running them, then idling the main looper, lets their main-thread completion run with the
      // app closed.
      ShadowPausedAsyncTask.overrideExecutor(deletions::add);
      select(19);
      host.shutDown();
      host = null;
      deletions.forEach(Runnable::run);
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(map.isInCache(URI));
   }

   /**
    * Without a network nothing is downloaded; an HTML answer (through a DOWNLOAD intent) and a
    * missing file end in ERROR. No file is left.
    */
   @Test
   public void noNetworkAnHtmlAnswerOrAMissingFileCacheNothing() throws Exception
   {
      serve("html");
      launch();
      ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      // The active network is saved so it can be restored after the no-network check.
      NetworkInfo network = connectivityManager.getActiveNetworkInfo();
      // A null active network means no connection; selecting download must then add no entry at
      // all.
      shadowOf(connectivityManager).setActiveNetworkInfo(null);
      select(12);
      host.settle();
      assertFalse(cache().hasItem(URI));
      shadowOf(connectivityManager).setActiveNetworkInfo(network);

      // This DOWNLOAD goes straight to the service while the server answers with HTML. Both the
      // downloader's and the cache's ERROR broadcasts must mention text/html, and the cache's
      // ERROR names the URI in FILE.
      host.app.startService(new Intent("com.DORVOTO.kompakdev.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", URI));
      host.settle();
      assertEquals(CacheItem.CacheItemState.ERROR, cache().getState(URI));
      assertTrue(last(DOWNLOADER + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
      assertEquals(URI, last(CACHE + "ERROR").getStringExtra(EXTRA + "FILE"));
      assertTrue(last(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

      // Only the handler's answer changes; the running server now replies 404 to the next request.
      answer = "missing";
      select(12);
      host.settle();
      assertEquals(CacheItem.CacheItemState.ERROR, cache().getState(URI));
      assertTrue(last(DOWNLOADER + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
      assertFalse(cache().isInCache(URI));
      assertEquals(0, new File(cache().getDirectory()).list().length);
   }

   /**
    * Binding opens audio_cache.dat and merges the old Audio488685_cache.dat into it, then deletes
    * that file; the open file's entry wins, and the old entry's own file is deleted.
    */
   @Test
   public void bindMergesAndDeletesTheOldCacheFile() throws Exception
   {
      // The host is created without launching so both map files and their audio files exist before
      // the first bind reads them.
      host = new AppHost();
      File files = host.app.getFilesDir();
      File dir = new File(files, "audio_cache");
      dir.mkdirs();
      for (String name : new String[] {"new.wav", "old.wav", "other.wav"})
      {
         new File(dir, name).createNewFile();
      }
      String other = "http://127.0.0.1:18089/audio/other.wav";
      // Both maps use single-quoted JSON and list URI. The open file's entry (new.wav) must win,
      // the old entry's own file (old.wav) is removed, and the other URI is merged in.
      write(new File(files, "audio_cache.dat"), "{'" + URI + "': " + item("new.wav") + "}");
      write(new File(files, "Audio488685_cache.dat"), "{'" + URI + "': " + item("old.wav") + ", '" + other + "': " + item("other.wav") + "}");
      activity = host.launch();

      assertFalse(new File(files, "Audio488685_cache.dat").exists());
      assertTrue(AudioCacheService.isMarkedNotFound(activity, "Audio488685_cache.dat"));
      assertEquals("new.wav", cache().getItem(URI).fileName);
      assertTrue(cache().isInCache(other));
      assertFalse(new File(dir, "old.wav").exists());
      assertTrue(new File(dir, "new.wav").exists());
   }

   /**
    * CacheSyncTask, run on each start: a cached entry whose file was removed loses its flag, then
    * its DOWNLOADED state.
    */
   @Test
   public void cacheSyncResetsAnEntryWhoseFileWasRemoved() throws Exception
   {
      serve("wav");
      launch();
      select(12);
      host.settle();
      assertTrue(new File(cache().getFilePath(URI)).delete());

      // Each pause, stop, restart and resume cycle is a new start and runs CacheSyncTask again.
      // The first run only clears the in-cache flag; a second run is needed before the state drops
      // to NONE.
      host.controller.pause().stop().restart().resume();
      host.settle();
      assertFalse(cache().isInCache(URI));
      host.controller.pause().stop().restart().resume();
      host.settle();
      assertEquals(CacheItem.CacheItemState.NONE, cache().getState(URI));
   }

   /**
    * A download that finishes for another cache file is recorded in that file by
    * AudioCacheUpdater, and its autoplay intent is sent.
    */
   @Test
   public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception
   {
      serve("wav");
      launch();
      File file = new File(cache().getDirectory(), "night.wav");
      file.getParentFile().mkdirs();
      Intent play = new Intent(PLAY, null, activity, AudioService.class);
      // FileDownloader is started directly with another cache file name, so the result must be
      // recorded in other_cache.dat, not in the app's map; the PendingIntent is the autoplay to be
      // sent.
      host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", URI)
         .putExtra(EXTRA + "TO_PATH", file.getPath()).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat")
         .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(activity, 1, play, 0)));
      host.settle();

      AudioCacheMap otherCache = AudioCacheMap.read(new File(activity.getFilesDir(), "other_cache.dat"));
      assertEquals(CacheItem.CacheItemState.DOWNLOADED, otherCache.getState(URI));
      assertTrue(otherCache.isInCache(URI));
      assertEquals(file.getPath(), otherCache.getFilePath(URI));
      // The app's own map never gains the entry; forgetCaches also clears other_cache.dat so this
      // registration does not leak into later tests.
      assertFalse(cache().hasItem(URI));
      assertEquals(1, delivered(PLAY).size());
      assertEquals(file.getPath(), last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
   }

   /**
    * Serves the remote track: "wav", "slow" (in four chunks half a second apart), "html" or
    * "missing" (404).
    */
   private void serve(String kind) throws IOException
   {
      answer = kind;
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
      server.createContext("/audio/night_tone.wav", exchange ->
      {
         try (OutputStream body = exchange.getResponseBody())
         {
            if ("missing".equals(answer))
            {
               // A length of -1 sends the 404 with no body.
               exchange.sendResponseHeaders(404, -1);
               return;
            }
            boolean html = "html".equals(answer);
            byte[] bytes = html ? "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8) : wav;
            // Chunk i covers bytes from i*L/chunks up to (i+1)*L/chunks. Integer division keeps
            // the pieces contiguous and summing to L; with L = 10, the offsets are 0, 2, 5, 7, 10.
            int chunks = "slow".equals(answer) ? 4 : 1;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/wav");
            // Content-Length is the full size even when the body is sent slowly in chunks.
            exchange.sendResponseHeaders(200, bytes.length);
            for (int i = 0; i < chunks; i++)
            {
               body.write(bytes, i * bytes.length / chunks, (i + 1) * bytes.length / chunks - i * bytes.length / chunks);
               body.flush();
               // Counted down after the flush, so the waiting test knows bytes have actually been
               // sent.
               firstChunk.countDown();
               // Only the slow answer pauses, 500 ms after each of its four chunks.
               Thread.sleep((chunks > 1) ? 500 : 0);
            }
         }
         catch (IOException | InterruptedException e)
         {
            // the client went away
         }
      });
      // Runs on the server's default executor, which answers requests on its own thread, separate
      // from the test thread.
      server.start();
   }

   /**
    * Starts the app, listening to the downloader's and the cache service's broadcasts.
    */
   private void launch()
   {
      // The receiver is registered before launch so broadcasts sent during start-up are also
      // captured.
      host = new AppHost();
      IntentFilter filter = new IntentFilter();
      for (String action : new String[] {DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR", CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "ERROR"})
      {
         filter.addAction(action);
      }
      // An intent matches only if the filter holds every category the intent names, so this lets
      // broadcasts carrying the default category through.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
      activity = host.launch();
   }

   private static void forgetCaches()
   {
      // Registering null clears the name; these are the two cache files the tests use.
      AudioCacheService.registerCache("audio_cache.dat", null);
      AudioCacheService.registerCache("other_cache.dat", null);
   }

   private void select(int group)
   {
      // The group picks the menu action, and the second argument 2 picks the row, matching URI.
      activity.onContextItemSelected(AppHost.rowMenuItem(group, 2));
   }

   private AudioCacheMap cache()
   {
      // The map is read through the current service every time, so after a relaunch it reflects
      // the new service and not a stale map.
      return host.service(AudioCacheService.class).cache;
   }

   private Intent last(String action)
   {
      // Stays null when no broadcast of that action arrived; a later match replaces an earlier
      // one.
      Intent found = null;
      for (Intent intent : broadcasts)
      {
         found = action.equals(intent.getAction()) ? intent : found;
      }
      return found;
   }

   private int count(String action)
   {
      int count = 0;
      for (Intent intent : broadcasts)
      {
         count += action.equals(intent.getAction()) ? 1 : 0;
      }
      return count;
   }

   private List<Intent> delivered(String action)
   {
      List<Intent> found = new ArrayList<>();
      // Intents delivered by the host to components, such as PLAY to AudioService, kept apart from
      // the local broadcasts.
      for (Intent intent : host.delivered)
      {
         if (action.equals(intent.getAction()))
         {
            found.add(intent);
         }
      }
      return found;
   }

   private static String item(String fileName)
   {
      // The entry shape the map files hold, marked downloaded and in the cache with zero progress.
      return "{'fileName': '" + fileName + "', 'state': 'DOWNLOADED', 'inSystemCache': true, 'progress': 0}";
   }

   private static void write(File file, String json) throws IOException
   {
      Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
   }
}
