package com.DORVOTO.kompakdev;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the open one: SET_DOWNLOADED marks
 * the KEY's file at PATH downloaded and in the cache in the map of the AUDIO_CACHE_FILENAME file
 * (the registered map, else the file's, else a new one) and saves the map to that file. It
 * broadcasts SAVED or ERROR carrying KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back. It is started
 * with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
   private static final int NOTIFICATION_ID = 2;

   public AudioCacheUpdater()
   {
      super("AudioCacheUpdater");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (!"com.DORVOTO.kompakdev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      {
         return;
      }

      String filename = intent.getStringExtra("com.DORVOTO.kompakdev.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.DORVOTO.kompakdev.extra.KEY");
      String path = intent.getStringExtra("com.DORVOTO.kompakdev.extra.PATH");
      String result = "ERROR";
      try
      {
         File file = getFileStreamPath(filename);
         AudioCacheMap cache = AudioCacheService.getCache(filename);
         if (cache == null)
         {
            cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
         }
         cache.setFilePath(key, path);
         cache.setInCache(key, true);
         cache.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
         cache.write(file);
         result = "SAVED";
      }
      catch (IOException | JSONException | IllegalArgumentException e)
      {
         // reported as ERROR
      }
      Intent broadcast = new Intent("com.DORVOTO.kompakdev.AudioCacheUpdater.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.DORVOTO.kompakdev.extra.AUDIO_CACHE_FILENAME", filename);
      broadcast.putExtra("com.DORVOTO.kompakdev.extra.KEY", key);
      broadcast.putExtra("com.DORVOTO.kompakdev.extra.PATH", path);
      broadcast.putExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY", intent.getBooleanExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY", false));
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY_INTENT");
      broadcast.putExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY_INTENT", autoplayIntent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
