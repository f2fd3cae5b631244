package com.DORVOTO.kompakdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils
{
   /**
    * The colours of a theme: its primary (background) colour and its text colours.
    */
   static final class Swatch
   {
      final int backgroundColor;
      final int primaryTextColor;
      final int secondaryTextColor;

      Swatch(int backgroundColor, int primaryTextColor, int secondaryTextColor)
      {
         this.backgroundColor = backgroundColor;
         this.primaryTextColor = primaryTextColor;
         this.secondaryTextColor = secondaryTextColor;
      }
   }

   private ThemeUtils()
   {
   }

   /**
    * The resource a theme attribute points at, or 0.
    */
   static int resolveResourceId(Context context, int attr)
   {
      TypedValue value = new TypedValue();
      return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
   }

   /**
    * The colour of a theme attribute, or 0 when the theme has none.
    */
   static int resolveColor(Context context, int attr)
   {
      TypedArray a = context.obtainStyledAttributes(new int[] {attr});
      try
      {
         return a.getColor(0, 0);
      }
      finally
      {
         a.recycle();
      }
   }

   static Swatch getSwatch(Context context, int themeId)
   {
      Context themed = new ContextThemeWrapper(context, themeId);
      return new Swatch(resolveColor(themed, R.attr.colorPrimary),
                        resolveColor(themed, android.R.attr.textColorPrimary),
                        resolveColor(themed, android.R.attr.textColorSecondary));
   }

   static int getPrimaryTextColor(Swatch swatch)
   {
      return swatch.primaryTextColor;
   }

   /**
    * The swatch's secondary text colour, or the fallback when it has none.
    */
   static int getSecondaryTextColor(Swatch swatch, int fallbackColor)
   {
      return (swatch.secondaryTextColor != 0) ? swatch.secondaryTextColor : fallbackColor;
   }
}
