/*
 * Queues each start intent and handles them one at a time on the IntentService worker thread. A
 * cancel is caught earlier, on the main thread in onStartCommand, and stored as a time per URI in
 * cancelTimes. The worker's copy loop polls that map, so a cancel can stop a download that is
 * already running. Results go out as local broadcasts.
 */
package com.DORVOTO.kompakdev;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after the other, asking for ACCEPT_HEADER
 * and refusing an answer whose type is one of UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING,
 * PROGRESS (at least every percent) and then DOWNLOADED, CANCELLED or ERROR (the partial file
 * deleted), each carrying back the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY
 * and AUTOPLAY_INTENT. CANCEL stops the downloads of its FROM_URI requested before its TIMESTAMP,
 * the running one too.
 */
public class FileDownloader extends IntentService
{
   private static final String ACTION_CANCEL = "com.DORVOTO.kompakdev.FileDownloader.action.CANCEL";
   /**
    * Every extra key is this prefix plus a name, e.g. EXTRA + "FROM_URI", so senders must build
    * their keys the same way.
    */
   private static final String EXTRA = "com.DORVOTO.kompakdev.extra.";

   /**
    * The latest cancel time by URI. A cancel is recorded as it arrives on the main thread, so the
    * download running on the worker thread sees it.
    */
   private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

   public FileDownloader()
   {
      super("FileDownloader");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // A cancel is recorded here, before it is queued, because the worker may be busy with the
      // download it targets; its queued copy is then ignored by onHandleIntent.
      if (ACTION_CANCEL.equals(intent.getAction()))
      {
         // Without a TIMESTAMP the arrival time is used. A later cancel for the same URI replaces
         // the earlier time.
         cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (ACTION_CANCEL.equals(intent.getAction()))
      {
         return;
      }

      String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
      File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
      // A request without a TIMESTAMP gets 0, so any recorded cancel for its URI (time >= 0)
      // matches it.
      long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
      HttpURLConnection connection = null;
      try
      {
         connection = (HttpURLConnection)new URL(fromUri).openConnection();
         connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
         int code = connection.getResponseCode();
         String type = connection.getContentType();
         // Drops parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the
         // unacceptable list only matches lowercase bare types.
         String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
         ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
         if (code != HttpURLConnection.HTTP_OK)
         {
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri));
            return;
         }
         if ((unacceptable != null) && unacceptable.contains(mimeType))
         {
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Not a file to cache (" + mimeType + "): " + fromUri));
            return;
         }

         send(result(intent, "DOWNLOADING"));
         // With total 1,000,000, PROGRESS goes out after each 10,000 bytes or more. If the length
         // is unknown (-1) or under 100 bytes, total / 100 is 0 and every read reports.
         long total = connection.getContentLength();
         long bytes = 0;
         long reported = 0;
         // Checked before the first read, so a cancel that arrived while this request waited in
         // the queue copies nothing. The file is still created empty and then deleted.
         boolean cancelled = isCancelled(fromUri, requestTime);
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
         {
            byte[] buffer = new byte[8192];
            int count;
            while (!cancelled && ((count = in.read(buffer)) != -1))
            {
               out.write(buffer, 0, count);
               bytes += count;
               if ((bytes - reported >= total / 100) || (bytes == total))
               {
                  reported = bytes;
                  send(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
               }
               // Polled after each buffer of at most 8192 bytes, so a cancel takes effect within
               // one read.
               cancelled = isCancelled(fromUri, requestTime);
            }
         }
         if (cancelled)
         {
            // The try-with-resources block has already closed both streams before the partial file
            // is deleted.
            file.delete();
            send(result(intent, "CANCELLED"));
         }
         else
         {
            send(result(intent, "DOWNLOADED"));
         }
      }
      catch (IOException e)
      {
         // Reached on connect, read or write failures alike. The delete also runs when the file
         // was never created.
         file.delete();
         send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
      }
      finally
      {
         // Runs on every path, including the early returns for a bad status or an unacceptable
         // type.
         if (connection != null)
         {
            connection.disconnect();
         }
      }
   }

   private boolean isCancelled(String fromUri, long requestTime)
   {
      Long cancelTime = cancelTimes.get(fromUri);
      // Uses >=, so a cancel stamped in the same millisecond as the request stops it, while one
      // stamped earlier does not.
      return (cancelTime != null) && (cancelTime >= requestTime);
   }

   /**
    * A broadcast of the result carrying back the request's extras.
    */
   private static Intent result(Intent request, String name)
   {
      // The action names the result, e.g. "...broadcast.PROGRESS"; receivers filter on these
      // actions.
      Intent intent = new Intent("com.DORVOTO.kompakdev.FileDownloader.broadcast." + name);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
      intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
      intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
      intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
      PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
      intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
      return intent;
   }

   private void send(Intent intent)
   {
      // Local broadcasts reach only receivers registered in this app's process.
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
}
