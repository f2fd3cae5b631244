package com.DORVOTO.kompakdev;

/**
 * (Skeleton: the track info issue completes it.)
 */
public class AssetTrackInfoTask extends TrackInfoLoadTask<android.content.res.AssetFileDescriptor>
{
   public AssetTrackInfoTask(TrackCallback callback)
   {
      super(callback);
   }

   @Override
   protected AudioTrack doInBackground(android.content.res.AssetFileDescriptor... params)
   {
      return null;
   }
}
