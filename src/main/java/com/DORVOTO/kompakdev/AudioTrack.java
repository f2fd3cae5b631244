package com.DORVOTO.kompakdev;

/**
 * What a stream server reports about a stream. (Skeleton: the track info issue completes it.)
 */
public class AudioTrack
{
   private static final AudioTrack EMPTY = new AudioTrack();

   public int status;
   public int currentListeners;
   public int uniqueListeners;
   public int peakListeners;
   public int maxListeners;
   public int bitrate;
   private String songTitle = "";

   public static AudioTrack empty()
   {
      return EMPTY;
   }

   public String getSongTitle()
   {
      return songTitle;
   }
}
