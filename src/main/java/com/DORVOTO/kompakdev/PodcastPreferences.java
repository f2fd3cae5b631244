/*
 * Reads the saved player type from the app's private preferences, falling back to STREAM when none
 * is stored; a stored name that matches no PlayerType makes valueOf throw.
 */
package com.DORVOTO.kompakdev;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences
{
   private static final String PREFS_NAME = "com.DORVOTO.kompakdev.PodcastPreferences";
   private static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

   private PodcastPreferences()
   {
   }

   static PlayerType getPlayerType(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      return PlayerType.valueOf(prefs.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
   }
}
