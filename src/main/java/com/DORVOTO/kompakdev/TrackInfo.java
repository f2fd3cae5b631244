package com.DORVOTO.kompakdev;

/**
 * A track's tags for the track info dialog's artist, album and year sections.
 */
public class TrackInfo
{
   public String artist;
   public String album;
   public String year;
}
