package com.DORVOTO.kompakdev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the audio cache map registered under the FILENAME extra to that file in the app's files
 * and broadcasts SAVED, or ERROR when no map is registered or the write fails, with the name. It
 * is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
   private static final int NOTIFICATION_ID = 1;

   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   /**
    * The notification a cache worker shows while it is in the foreground.
    */
   static Notification foregroundNotification(Context context)
   {
      return new NotificationCompat.Builder(context, "audio_cache")
         .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
         .setSmallIcon(android.R.drawable.stat_sys_download_done)
         .build();
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      startForeground(NOTIFICATION_ID, foregroundNotification(this));
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String filename = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FILENAME");
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      String result = "ERROR";
      if (cache != null)
      {
         try
         {
            cache.write(getFileStreamPath(filename));
            result = "SAVED";
         }
         catch (IOException | JSONException e)
         {
            // reported as ERROR
         }
      }
      Intent broadcast = new Intent("com.DORVOTO.kompakdev.AudioCacheSaver.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.DORVOTO.kompakdev.extra.FILENAME", filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
