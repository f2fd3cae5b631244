package com.DORVOTO.kompakdev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every intervalMillis while running is set. The owner starts it
 * by posting runnable and stops it by removing runnable and clearing running.
 */
final class BlinkTimer
{
   final Handler handler = new Handler(Looper.getMainLooper());
   final long intervalMillis = 500L;
   boolean running;
   final Runnable runnable;

   BlinkTimer(final Runnable tick)
   {
      runnable = new Runnable()
      {
         @Override
         public void run()
         {
            tick.run();
            if (running)
            {
               handler.postDelayed(this, intervalMillis);
            }
         }
      };
   }
}
