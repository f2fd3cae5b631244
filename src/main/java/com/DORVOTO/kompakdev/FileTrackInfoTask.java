package com.DORVOTO.kompakdev;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track that is not an asset, from its path (or URL). A track that can't be
 * read gives null.
 */
public class FileTrackInfoTask extends TrackInfoLoadTask<String>
{
   public FileTrackInfoTask(TrackCallback callback)
   {
      super(callback);
   }

   @Override
   protected AudioTrack doInBackground(String... params)
   {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try
      {
         retriever.setDataSource(params[0]);
         return readTags(retriever);
      }
      catch (RuntimeException e)
      {
         // setDataSource throws for a path it can't read.
         return null;
      }
      finally
      {
         release(retriever);
      }
   }
}
