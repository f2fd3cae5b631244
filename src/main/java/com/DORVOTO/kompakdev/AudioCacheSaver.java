package com.DORVOTO.kompakdev;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: the audio cache issue completes it.)
 */
public class AudioCacheSaver extends IntentService
{
   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
   }
}
