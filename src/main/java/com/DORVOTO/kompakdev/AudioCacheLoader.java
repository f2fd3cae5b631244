package com.DORVOTO.kompakdev;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: the audio cache issue completes it.)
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
   }
}
