package com.DORVOTO.kompakdev;

/**
 * The audio cache as its clients see it. (Skeleton: the audio cache issue completes it.)
 */
public interface AudioCacheApi
{
   interface StatusListener
   {
      void onStatusChanged(String fileRef, CacheItem.CacheItemState status);
   }
}
