package com.DORVOTO.kompakdev;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: the ringtone issue completes it.)
 */
public class SetRingtoneService extends IntentService
{
   public SetRingtoneService()
   {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
   }
}
