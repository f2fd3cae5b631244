package com.DORVOTO.kompakdev;

import java.util.Locale;

final class TimeFormatter
{
   private TimeFormatter()
   {
   }

   /**
    * Milliseconds as "m:ss", or "h:mm:ss" from an hour on: 65000 gives "1:05". Negative times
    * show as "0:00".
    */
   static String format(int millis)
   {
      int seconds = Math.max(millis, 0) / 1000;
      int hours = seconds / 3600;
      if (hours > 0)
      {
         return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
      }
      return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
   }
}
