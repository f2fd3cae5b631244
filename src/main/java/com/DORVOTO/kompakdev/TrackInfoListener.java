package com.DORVOTO.kompakdev;

/**
 * Gets a track's tags once they are read; null when the track has none.
 */
public interface TrackInfoListener
{
   void onTrackInfo(TrackInfo trackInfo);
}
