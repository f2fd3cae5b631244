package com.DORVOTO.kompakdev;

/**
 * (Skeleton: the audio cache issue completes it.)
 */
final class DownloadPolicy
{
   private DownloadPolicy()
   {
   }

   static boolean isAllowed()
   {
      return false;
   }
}
