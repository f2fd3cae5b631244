package com.DORVOTO.kompakdev;

/**
 * (Skeleton: the track info issue completes it.)
 */
public abstract class TrackCallback
{
   public interface TrackListener
   {
      void onTrackLoaded(AudioTrack audioTrack);

      void onError(String message, int code);
   }

   public abstract void onTrackInfoLoaded(AudioTrack trackInfo);
}
