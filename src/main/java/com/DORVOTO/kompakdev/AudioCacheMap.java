package com.DORVOTO.kompakdev;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's tracks by URI, each with its cache item, whose file is in the cache directory
 * (a folder of the app's own files). The status listener is told of every state set, the deletion
 * listener of every file the map deletes. The map is shared with the cache workers' threads, and
 * is saved as JSON: each URI with its item.
 */
public class AudioCacheMap
{
   public interface FileDeletionListener
   {
      void onFileDeleted(String fileRef, String filePath, boolean status);
   }

   public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   /**
    * The app's files directory, handed over by AudioCacheService when it is created.
    */
   static File filesDir;

   private static final Charset UTF_8 = Charset.forName("UTF-8");

   public AudioCacheApi.StatusListener statusListener;
   public FileDeletionListener deletionListener;
   private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

   public AudioCacheMap(FileDeletionListener deletionListener)
   {
      this.deletionListener = deletionListener;
   }

   /**
    * The track's item, or CacheItem.empty() when the map has none.
    */
   public CacheItem getItem(String fileRef)
   {
      CacheItem item = (fileRef != null) ? items.get(fileRef) : null;
      return (item != null) ? item : CacheItem.empty();
   }

   public boolean hasItem(String fileRef)
   {
      return (fileRef != null) && items.containsKey(fileRef);
   }

   public CacheItem.CacheItemState getState(String fileRef)
   {
      return getItem(fileRef).state;
   }

   public void setStatus(String fileRef, CacheItem.CacheItemState state)
   {
      item(fileRef).state = state;
      if (statusListener != null)
      {
         statusListener.onStatusChanged(fileRef, state);
      }
   }

   public boolean isInCache(String fileRef)
   {
      return getItem(fileRef).inSystemCache;
   }

   public void setInCache(String fileRef, boolean inCache)
   {
      item(fileRef).inSystemCache = inCache;
   }

   /**
    * The path of the track's file in the cache directory, or "" when it has none.
    */
   public String getFilePath(String fileRef)
   {
      String fileName = getItem(fileRef).fileName;
      return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
   }

   /**
    * Records the track's file, a path in the cache directory, by its name.
    */
   public void setFilePath(String fileRef, String path)
   {
      item(fileRef).fileName = new File(path).getName();
   }

   /**
    * A fresh path in the cache directory for a download of the track: a unique prefix, then the
    * URI's file name.
    */
   public String createFilePath(String fileRef)
   {
      return new File(getDirectory(), UUID.randomUUID() + "_" + AudioItem.getFileName(fileRef)).getPath();
   }

   public String getDirectory()
   {
      return (filesDir != null) ? new File(filesDir, "audio_cache").getPath() : "";
   }

   /**
    * Keeps the track's playback position.
    */
   public void setProgress(String fileRef, int progress)
   {
      item(fileRef).progress = progress;
   }

   /**
    * Takes in the other map's items; on a track both hold, the other's item wins. When the winner
    * has its own file in the cache, the loser's other file is no longer used: it is deleted and
    * the deletion listener told.
    */
   public void merge(AudioCacheMap other)
   {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
      {
         final String fileRef = entry.getKey();
         CacheItem item = entry.getValue();
         CacheItem replaced = items.put(fileRef, item);
         if ((replaced != null) && item.inSystemCache && (replaced.fileName.length() > 0) && !replaced.fileName.equals(item.fileName))
         {
            final String filePath = new File(getDirectory(), replaced.fileName).getPath();
            if (new File(filePath).exists())
            {
               new FileDeleteTask(new FileDeleteTask.DeleteCallback()
               {
                  @Override
                  public void onDeleted(boolean isSuccessful)
                  {
                     if (deletionListener != null)
                     {
                        deletionListener.onFileDeleted(fileRef, filePath, isSuccessful);
                     }
                  }
               }).execute(filePath);
            }
         }
      }
   }

   /**
    * Writes the map to the file.
    */
   void write(File file) throws IOException, JSONException
   {
      JSONObject json = new JSONObject();
      for (Map.Entry<String, CacheItem> entry : items.entrySet())
      {
         CacheItem item = entry.getValue();
         json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("state", item.state.name())
                                                  .put("inSystemCache", item.inSystemCache).put("progress", item.progress));
      }
      try (OutputStream out = new FileOutputStream(file))
      {
         out.write(json.toString(1).getBytes(UTF_8));
      }
   }

   /**
    * Reads a map written by write; an unknown state name throws IllegalArgumentException.
    */
   static AudioCacheMap read(File file) throws IOException, JSONException
   {
      byte[] bytes = new byte[(int)file.length()];
      try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
      {
         in.readFully(bytes);
      }
      JSONObject json = new JSONObject(new String(bytes, UTF_8));
      AudioCacheMap cache = new AudioCacheMap(null);
      for (Iterator<String> keys = json.keys(); keys.hasNext(); )
      {
         String fileRef = keys.next();
         JSONObject object = json.getJSONObject(fileRef);
         CacheItem item = cache.item(fileRef);
         item.fileName = object.getString("fileName");
         item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
         item.inSystemCache = object.getBoolean("inSystemCache");
         item.progress = object.getInt("progress");
      }
      return cache;
   }

   /**
    * The track's item, made when the map has none.
    */
   private synchronized CacheItem item(String fileRef)
   {
      CacheItem item = items.get(fileRef);
      if (item == null)
      {
         item = new CacheItem();
         items.put(fileRef, item);
      }
      return item;
   }
}
