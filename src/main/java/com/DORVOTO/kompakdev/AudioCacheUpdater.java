package com.DORVOTO.kompakdev;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: the audio cache issue completes it.)
 */
public class AudioCacheUpdater extends IntentService
{
   public AudioCacheUpdater()
   {
      super("AudioCacheUpdater");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
   }
}
