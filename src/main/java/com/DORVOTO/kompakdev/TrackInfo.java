package com.DORVOTO.kompakdev;

/**
 * (Skeleton: the track info issue completes it.)
 */
public class TrackInfo
{
   public String artist;
   public String album;
   public String year;
}
