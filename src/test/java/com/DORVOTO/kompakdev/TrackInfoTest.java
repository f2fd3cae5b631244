package com.DORVOTO.kompakdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The context menu's Track info, with this test's own server playing the stream server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
   private static final String STREAM = "http://127.0.0.1:18090/";
   private static final int STREAM_ROW = 3;

   private HttpServer server;
   private final AtomicInteger asked = new AtomicInteger();
   private volatile int answerCode = 200;
   private volatile String answer = "";
   private volatile CountDownLatch hold = new CountDownLatch(0);

   @Before
   public void startServer() throws IOException
   {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
      server.createContext("/7.html", exchange -> {
         asked.incrementAndGet();
         try
         {
            hold.await();
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
         }
         byte[] body = answer.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(answerCode, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
   }

   @After
   public void stopServer()
   {
      server.stop(0);
   }

   /**
    * Track info on the live stream shows the server's status, listener figures, bitrate and
    * song under the stream's title; the dialog survives recreation without asking again.
    */
   @Test
   public void trackInfoOnTheLiveStreamShowsTheServersFigures()
   {
      answer = "<html><body>5,1,9,100,4,128,Night &amp; Day, Live</body></html>";
      AppHost host = new AppHost();
      Audio488685 activity = host.launch();

      showTrackInfo(host, activity, STREAM_ROW);
      String figures = "Status: online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps";
      Dialog shown = assertDialog("Kompak Radio\n\nNight & Day, Live", figures, "The live stream.");

      host.controller.recreate();
      host.settle();
      activity = host.controller.get();
      // The platform shows a managed dialog again after recreation; Robolectric's activity keeps
      // them itself and does not, so the test asks for it as the platform's restore would.
      activity.showDialog(2);
      assertNotSame(shown, assertDialog("Kompak Radio\n\nNight & Day, Live", figures, "The live stream."));
      assertEquals(1, asked.get());
   }

   /**
    * The 7.html page's answers: seven fields (HTML entities decoded, commas kept in the song, the
    * URL's missing slash added); other text, a non-number figure, an error status and an
    * unreachable server give null.
    */
   @Test
   public void sevenHtmlAnswers()
   {
      answer = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,0,20,50,10,64,A, B &amp; C</body></html>";
      AudioTrack track = fetch("http://127.0.0.1:18090");
      assertEquals(Arrays.asList(0, 12, 10, 20, 50, 64, "A, B & C"), Arrays.asList(track.status, track.currentListeners, track.uniqueListeners,
                   track.peakListeners, track.maxListeners, track.bitrate, track.getSongTitle()));

      answer = "<html><body>Welcome to the stream</body></html>";
      assertNull(fetch(STREAM));
      answer = "12,up,20,50,10,64,Song";
      assertNull(fetch(STREAM));
      answer = "12,1,20,50,10,64,Song";
      answerCode = 404;
      assertNull(fetch(STREAM));
      assertEquals(4, asked.get());
      assertNull(fetch("http://127.0.0.1:1/"));
   }

   /**
    * A stream whose server gives no figures shows just its title and description, is recorded in
    * lastBadHtml (kept across recreation) and is not asked again.
    */
   @Test
   public void aStreamWithoutFiguresIsRememberedAndNotAskedAgain()
   {
      answerCode = 404;
      answer = "Not found";
      AppHost host = new AppHost();
      Audio488685 activity = host.launch();

      showTrackInfo(host, activity, STREAM_ROW);
      assertDialog("Kompak Radio", "", "The live stream.");
      assertEquals(STREAM, activity.lastBadHtml);

      host.controller.recreate();
      host.settle();
      activity = host.controller.get();
      showTrackInfo(host, activity, STREAM_ROW);
      assertDialog("Kompak Radio", "", "The live stream.");
      assertEquals(STREAM, activity.lastBadHtml);
      assertEquals(1, asked.get());
   }

   /**
    * Cancelling the wait dialog cancels the running fetch: no track info dialog follows.
    */
   @Test
   public void cancellingTheWaitStopsTheFetch()
   {
      hold = new CountDownLatch(1);
      answer = "5,1,9,100,4,128,Song";
      AppHost host = new AppHost();
      Audio488685 activity = host.launch();

      activity.onContextItemSelected(AppHost.rowMenuItem(6, STREAM_ROW));
      shadowOf(Looper.getMainLooper()).idle();
      TrackInfoLoadTask task = activity.infoTask;
      Dialog wait = ShadowDialog.getLatestDialog();
      assertTrue(wait instanceof ProgressDialog);
      wait.cancel();
      shadowOf(Looper.getMainLooper()).idle();
      hold.countDown();
      host.settle();

      assertTrue(task.isCancelled());
      assertNull(activity.infoTask);
      assertNull(activity.trackInfoItem);
      assertSame(wait, ShadowDialog.getLatestDialog());
      assertFalse(wait.isShowing());
      assertFalse(activity.showingTrackInfo);
   }

   /**
    * An asset track and a file track show what their data gives (title tag, bitrate); a file the
    * retriever can't read shows just its title and description.
    */
   @Test
   public void assetAndFileTracksShowTheirTags() throws IOException
   {
      AppHost host = new AppHost();
      Audio488685 activity = host.launch();
      String figures = "Status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 0\nBitrate: 64 kbps";

      showTrackInfo(host, activity, 0);
      assertDialog("Morning Tone", figures, "A short tone shipped with the app.");

      File own = new File(activity.getFilesDir(), "own_tone.wav");
      Files.copy(activity.getAssets().open("Audio488685/playlist_921834_653135_488685/morning_tone.wav"), own.toPath());
      ShadowMediaMetadataRetriever.addMetadata(own.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
      ShadowMediaMetadataRetriever.addMetadata(own.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
      String broken = new File(activity.getFilesDir(), "broken.wav").getPath();
      ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
      Playlist playlist = ((PlaylistAdapter)activity.recyclerView.getAdapter()).playlist;
      playlist.items.add(new AudioItem(own.getPath(), "Own Tone", "A file of mine.", AudioItem.Type.FILE));
      playlist.items.add(new AudioItem(broken, "Broken Tone", "It can't be read.", AudioItem.Type.FILE));

      showTrackInfo(host, activity, 4);
      assertDialog("Own Tone\n\nDawn", figures, "A file of mine.");
      showTrackInfo(host, activity, 5);
      assertDialog("Broken Tone", "", "It can't be read.");
   }

   /**
    * Recreated while an asset track's info is being fetched, the screen prepares the wait dialog
    * again before its playlist is back; the track's title and description are then shown.
    */
   @Test
   public void recreatedWhileAnAssetTracksInfoIsFetched()
   {
      AppHost host = new AppHost();
      Audio488685 activity = host.launch();
      // The fetch never runs, so it is still waiting when the screen is recreated.
      ShadowPausedAsyncTask.overrideExecutor(task -> { });
      activity.onContextItemSelected(AppHost.rowMenuItem(6, 0));
      host.controller.recreate();
      ShadowPausedAsyncTask.overrideExecutor(null);

      // As the platform's restore of the managed wait dialog does.
      host.controller.get().showDialog(3);
      host.settle();
      assertDialog("Morning Tone", "", "A short tone shipped with the app.");
   }

   /**
    * Long-press a row, Track info. A device prepares a managed dialog on every showDialog,
    * Robolectric only when it builds one: the dialog shown before is dropped so it is built again.
    */
   private static void showTrackInfo(AppHost host, Audio488685 activity, int row)
   {
      activity.removeDialog(2);
      activity.onContextItemSelected(AppHost.rowMenuItem(6, row));
      host.settle();
   }

   private static AudioTrack fetch(String uri)
   {
      return new StreamTrackInfoTask(null).doInBackground(uri);
   }

   /**
    * The shown dialog's title, stream and description texts, "" for a hidden section.
    */
   private static Dialog assertDialog(String title, String stream, String description)
   {
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals(Arrays.asList(title, stream, description),
                   Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text)));
      return dialog;
   }

   private static String text(Dialog dialog, int id)
   {
      TextView view = (TextView)dialog.findViewById(id);
      return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
   }
}
