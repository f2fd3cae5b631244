package com.DORVOTO.kompakdev;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles
{
   private ActivityTitles()
   {
   }

   /**
    * The title of the activity at that index of activity_000_classes, from its string
    * "<class>_activity_title"; the app's name for an index outside the list.
    */
   static String getTitle(Context context, int activityIndex)
   {
      Resources resources = context.getResources();
      String[] classNames = resources.getStringArray(R.array.activity_000_classes);
      if ((activityIndex < 0) || (activityIndex >= classNames.length))
      {
         return context.getString(R.string.app_name);
      }
      int titleId = resources.getIdentifier(classNames[activityIndex] + "_activity_title", "string", context.getPackageName());
      return (titleId != 0) ? context.getString(titleId) : context.getString(R.string.app_name);
   }
}
