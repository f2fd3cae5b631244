package com.DORVOTO.kompakdev;

/**
 * One track of the audio cache: the name of its cached file in the cache directory, its download
 * or playback state, whether that file is in the cache, and the playback position kept for it.
 */
public class CacheItem
{
   public enum CacheItemState
   {
      NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
   }

   private static final CacheItem EMPTY = new CacheItem();

   public String fileName = "";
   public CacheItemState state = CacheItemState.NONE;
   public boolean inSystemCache;
   public int progress;

   /**
    * The item read for a track the cache does not hold; callers only read it.
    */
   public static CacheItem empty()
   {
      return EMPTY;
   }
}
