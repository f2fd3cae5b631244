package com.DORVOTO.kompakdev;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi
{
   /**
    * Told each time a track's cache state is set.
    */
   interface StatusListener
   {
      void onStatusChanged(String fileRef, CacheItem.CacheItemState status);
   }
}
