package com.DORVOTO.kompakdev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background for the track info dialog and hands the result to its
 * callback on the UI thread. A cancelled task hands on nothing.
 */
public abstract class TrackInfoLoadTask<Params> extends AsyncTask<Params, Void, AudioTrack>
{
   protected final TrackCallback callback;

   protected TrackInfoLoadTask(TrackCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected void onPostExecute(AudioTrack result)
   {
      callback.onTrackInfoLoaded(result);
   }

   /**
    * What the dialog can show of the track the retriever was set to: its title tag and bitrate. A
    * track with neither gives AudioTrack.empty().
    */
   static AudioTrack readTags(MediaMetadataRetriever retriever)
   {
      String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
      if ((title == null) && (bitrate == null))
      {
         return AudioTrack.empty();
      }
      return new AudioTrack(1, 0, 0, 0, 0, (bitrate != null) ? (Integer.parseInt(bitrate) / 1000) : 0, (title != null) ? title : "");
   }

   static void release(MediaMetadataRetriever retriever)
   {
      try
      {
         retriever.release();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }
}
