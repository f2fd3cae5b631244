package com.DORVOTO.kompakdev;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not include: no ads are loaded, and the
 * ad layout is hidden so the screen's content takes its room.
 */
final class AdHelper
{
   private AdHelper()
   {
   }

   static void loadAds(Activity activity, LinearLayout adLayout)
   {
      if (adLayout != null)
      {
         adLayout.setVisibility(View.GONE);
      }
   }

   static void onActivityRestart()
   {
   }
}
