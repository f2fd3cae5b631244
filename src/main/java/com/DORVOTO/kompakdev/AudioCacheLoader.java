package com.DORVOTO.kompakdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the audio cache file named by the FILENAME extra from the app's files into a map and
 * registers the map under that name with AudioCacheService. It broadcasts LOADED, FILE_NOT_FOUND
 * or ERROR, carrying FILENAME and MERGE_AND_DELETE back for the service to tell a load from a
 * merge.
 */
public class AudioCacheLoader extends IntentService
{
   public AudioCacheLoader()
   {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String filename = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FILENAME");
      File file = getFileStreamPath(filename);
      String result = "FILE_NOT_FOUND";
      if (file.exists())
      {
         try
         {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
            result = "LOADED";
         }
         catch (IOException | JSONException | IllegalArgumentException e)
         {
            result = "ERROR";
         }
      }
      Intent broadcast = new Intent("com.DORVOTO.kompakdev.AudioCacheLoader.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.DORVOTO.kompakdev.extra.FILENAME", filename);
      broadcast.putExtra("com.DORVOTO.kompakdev.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.DORVOTO.kompakdev.extra.MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
