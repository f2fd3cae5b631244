package com.DORVOTO.kompakdev;

/**
 * Gets a TrackInfoLoadTask's result on the UI thread: the track's AudioTrack, AudioTrack.empty()
 * when the track has nothing more to show, or null when it could not be read.
 */
public abstract class TrackCallback
{
   /**
    * Listens for a track's AudioTrack, or for an error: a message (for a stream, its URI) and a
    * negative code.
    */
   public interface TrackListener
   {
      void onTrackLoaded(AudioTrack audioTrack);

      void onError(String message, int code);
   }

   public abstract void onTrackInfoLoaded(AudioTrack trackInfo);
}
