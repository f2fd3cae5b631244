package com.DORVOTO.kompakdev;

/**
 * (Skeleton: the audio cache issue completes it.)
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

   public static CacheItem empty()
   {
      return EMPTY;
   }
}
