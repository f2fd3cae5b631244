package com.DORVOTO.kompakdev;

/**
 * (Skeleton: the audio cache issue completes it.)
 */
public class AudioCacheMap
{
   public interface FileDeletionListener
   {
      void onFileDeleted(String fileRef, String filePath, boolean status);
   }

   public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   public AudioCacheApi.StatusListener statusListener;
   public FileDeletionListener deletionListener;

   public AudioCacheMap(FileDeletionListener deletionListener)
   {
      this.deletionListener = deletionListener;
   }

   public CacheItem getItem(String fileRef) { return CacheItem.empty(); }
   public boolean hasItem(String fileRef) { return false; }
   public CacheItem.CacheItemState getState(String fileRef) { return CacheItem.CacheItemState.NONE; }
   public void setStatus(String fileRef, CacheItem.CacheItemState state) { }
   public boolean isInCache(String fileRef) { return false; }
   public void setInCache(String fileRef, boolean inCache) { }
   public String getFilePath(String fileRef) { return ""; }
   public void setFilePath(String fileRef, String path) { }
   public String createFilePath(String fileRef) { return ""; }
   public String getDirectory() { return ""; }
   public void setProgress(String fileRef, int progress) { }
   public void merge(AudioCacheMap other) { }
}
