package com.DORVOTO.kompakdev;

/**
 * (Skeleton: the track info issue completes it.)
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
      return null;
   }
}
