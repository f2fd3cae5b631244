package com.DORVOTO.kompakdev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the audio cache may download now: only while the device is connected to a network.
 */
final class DownloadPolicy
{
   /**
    * The application context, handed over by AudioCacheService when it is created.
    */
   static Context context;

   private DownloadPolicy()
   {
   }

   static boolean isAllowed()
   {
      if (context == null)
      {
         return false;
      }

      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
      return (networkInfo != null) && networkInfo.isConnected();
   }
}
