package com.DORVOTO.kompakdev;

/**
 * (Skeleton: the track info issue completes it.)
 */
public interface TrackInfoListener
{
   void onTrackInfo(TrackInfo trackInfo);
}
