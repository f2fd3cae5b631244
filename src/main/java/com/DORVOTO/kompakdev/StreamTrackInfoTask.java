package com.DORVOTO.kompakdev;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its plain status page, 7.html, beside the stream's URL. The
 * page's body is the comma-separated current listeners, status, peak listeners, max listeners,
 * unique listeners, bitrate and song title. A server that can't be reached or answers anything
 * else gives null.
 */
public class StreamTrackInfoTask extends TrackInfoLoadTask<String>
{
   private static final int TIMEOUT_MILLIS = 10000;
   /**
    * The figures before the song title, which may itself hold commas.
    */
   private static final int FIGURES = 6;

   public StreamTrackInfoTask(TrackCallback callback)
   {
      super(callback);
   }

   @Override
   protected AudioTrack doInBackground(String... params)
   {
      String uri = params[0];
      try
      {
         HttpURLConnection connection = (HttpURLConnection)new URL(uri + (uri.endsWith("/") ? "" : "/") + "7.html").openConnection();
         connection.setConnectTimeout(TIMEOUT_MILLIS);
         connection.setReadTimeout(TIMEOUT_MILLIS);
         // The server answers a player with the stream itself, and a browser with the page.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         try
         {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
               return null;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try
            {
               String line;
               while ((line = reader.readLine()) != null)
               {
                  page.append(line).append('\n');
               }
            }
            finally
            {
               reader.close();
            }
            return parse(page.toString());
         }
         finally
         {
            connection.disconnect();
         }
      }
      catch (IOException e)
      {
         return null;
      }
   }

   /**
    * Reads the page's text, its HTML entities decoded; null when it is not the seven fields.
    */
   @SuppressWarnings("deprecation")
   private static AudioTrack parse(String page)
   {
      String[] fields = Html.fromHtml(page).toString().trim().split(",", FIGURES + 1);
      if (fields.length <= FIGURES)
      {
         return null;
      }
      try
      {
         return new AudioTrack(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                               Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()),
                               fields[6].trim());
      }
      catch (NumberFormatException e)
      {
         return null;
      }
   }
}
