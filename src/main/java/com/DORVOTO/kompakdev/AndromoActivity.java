package com.DORVOTO.kompakdev;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the content view, makes the toolbar the action bar, tells
 * the screen the toolbar's colours once they are known, and loads ads after a delay.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
   private static final long AD_LOAD_DELAY_MILLIS = 1000L;

   private final Handler handler = new Handler();

   /**
    * Tells whether a screen has a parent screen to go up to.
    */
   public static class ParentChecker
   {
      /**
       * True when the activity's parent list names another activity class of the app. The
       * navigation style is the app's look ("material"), the same for every parent.
       */
      public boolean isReachable(Activity activity, String navigationStyle)
      {
         if (!(activity instanceof AndromoActivity))
         {
            return false;
         }
         String prefix = activity.getPackageName() + ".";
         for (String parentName : ((AndromoActivity)activity).getParentClassNamesArray())
         {
            String className = prefix + parentName;
            if (!className.equals(activity.getClass().getName()))
            {
               try
               {
                  Class.forName(className);
                  return true;
               }
               catch (ClassNotFoundException e)
               {
                  // not a class of this app
               }
            }
         }
         return false;
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView();

      if (isToolbarEnabled())
      {
         final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
         if (toolbar != null)
         {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
               actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }

            // The colours are known once the toolbar has its theme; the screen's own views exist
            // by the time this runs, after onCreate.
            toolbar.post(new Runnable()
            {
               @Override
               public void run()
               {
                  int themeId = ThemeUtils.resolveResourceId(AndromoActivity.this, R.attr.toolbar_theme);
                  ThemeUtils.Swatch swatch = ThemeUtils.getSwatch(AndromoActivity.this, (themeId != 0) ? themeId : R.style.AppTheme);
                  if (getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
                  {
                     getWindow().setStatusBarColor(swatch.backgroundColor);
                  }
                  onToolbarSwatchReady(swatch.backgroundColor, ThemeUtils.getPrimaryTextColor(swatch));
               }
            });
         }
      }

      handler.postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            if (!isFinishing())
            {
               onDelayedAdLoad();
            }
         }
      }, AD_LOAD_DELAY_MILLIS);
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // Analytics are not part of this build; the screen view is logged instead.
      Log.i("AndromoActivity", getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
   }

   @Override
   protected void onDestroy()
   {
      handler.removeCallbacksAndMessages(null);
      super.onDestroy();
   }

   protected void setToolbarTitle(int titleId)
   {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
         actionBar.setTitle(titleId);
      }
      else
      {
         setTitle(titleId);
      }
   }

   /**
    * Finishes a screen's menu after it inflated its own items; the base adds none.
    */
   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
   {
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Called a while after onCreate, when ads may be loaded without slowing the screen's start.
    */
   public void onDelayedAdLoad()
   {
   }

   protected void onToolbarSwatchReady(int toolbarColor, int textBodyColor)
   {
   }

   protected abstract String getActivityTypeForAnalytics();

   protected abstract String getActivityTitleForAnalytics();

   public abstract String[] getParentClassNamesArray();

   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   protected boolean isDetailActivity()
   {
      return false;
   }

   protected boolean isParentReachable()
   {
      return false;
   }

   protected boolean isToolbarEnabled()
   {
      return true;
   }

   protected abstract void setContentView();
}
