package com.DORVOTO.kompakdev;

/**
 * (Skeleton: the track info issue completes it.)
 */
public class StreamTrackInfoTask extends TrackInfoLoadTask<String>
{
   public StreamTrackInfoTask(TrackCallback callback)
   {
      super(callback);
   }

   @Override
   protected AudioTrack doInBackground(String... params)
   {
      return null;
   }
}
