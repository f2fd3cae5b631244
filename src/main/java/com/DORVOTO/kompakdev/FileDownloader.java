package com.DORVOTO.kompakdev;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: the audio cache issue completes it.)
 */
public class FileDownloader extends IntentService
{
   public FileDownloader()
   {
      super("FileDownloader");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
   }
}
