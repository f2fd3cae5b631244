package com.DORVOTO.kompakdev;

/**
 * The attribute sets of the app's own views.
 */
final class ViewAttributes
{
   private ViewAttributes()
   {
   }

   static final class Styleable
   {
      /**
       * aspectMatch, heightRatio, referenceView, widthRatio: indices 0 to 3.
       */
      static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

      private Styleable()
      {
      }
   }
}
