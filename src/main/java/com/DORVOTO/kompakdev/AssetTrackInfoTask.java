package com.DORVOTO.kompakdev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags from its opened file descriptor, which it closes. A track that can't
 * be read gives null.
 */
public class AssetTrackInfoTask extends TrackInfoLoadTask<AssetFileDescriptor>
{
   public AssetTrackInfoTask(TrackCallback callback)
   {
      super(callback);
   }

   @Override
   protected AudioTrack doInBackground(AssetFileDescriptor... params)
   {
      AssetFileDescriptor asset = params[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try
      {
         retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
         return readTags(retriever);
      }
      catch (RuntimeException e)
      {
         // setDataSource throws for data it can't read.
         return null;
      }
      finally
      {
         release(retriever);
         try
         {
            asset.close();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
   }
}
