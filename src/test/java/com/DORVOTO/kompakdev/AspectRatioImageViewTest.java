package com.DORVOTO.kompakdev;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
   private final Activity activity = Robolectric.setupActivity(Activity.class);

   private int[] measure(String match, int parentId, int box)
   {
      return measure(match, parentId, box, MeasureSpec.makeMeasureSpec(box, MeasureSpec.AT_MOST));
   }

   /**
    * Measures a view holding a 200x100 drawable in a box of the given width and height spec,
    * inside a 400x400 parent with the given id shown in the activity's window.
    */
   private int[] measure(String match, int parentId, int box, int heightSpec)
   {
      AttributeSet attrs = Robolectric.buildAttributeSet()
                                      .addAttribute(R.attr.aspectMatch, match)
                                      .addAttribute(R.attr.referenceView, "@id/recycler")
                                      .addAttribute(R.attr.widthRatio, "0.5")
                                      .build();
      AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
      ShapeDrawable drawable = new ShapeDrawable();
      drawable.setIntrinsicWidth(200);
      drawable.setIntrinsicHeight(100);
      view.setImageDrawable(drawable);
      view.setPadding(10, 0, 10, 0);
      FrameLayout parent = new FrameLayout(activity);
      parent.setId(parentId);
      parent.addView(view);
      activity.setContentView(parent, new FrameLayout.LayoutParams(400, 400));
      view.measure(MeasureSpec.makeMeasureSpec(box, MeasureSpec.AT_MOST), heightSpec);
      return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
   }

   /**
    * Each match flag keeps the drawable's 2:1 ratio; the reference ancestor caps the content
    * at half its 400 px width less the 20 px padding, 180 px. Without that ancestor the walk ends
    * at the window's root and the box limits alone.
    */
   @Test
   public void measuresByTheDrawablesAspectRatio()
   {
      // Both flags: the whole drawable fits the 320 px box (300 px of content), 300x150.
      assertEquals(320, measure("width|height", 1, 320)[0]);
      assertEquals(150, measure("width|height", 1, 320)[1]);
      // In a vertical scroll container the height is unspecified: the width alone limits.
      assertEquals(150, measure("width|height", 1, 320, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))[1]);
      // Width only: the height follows the width the box gives.
      assertEquals(150, measure("width", 1, 320)[1]);
      // Height only: the width follows the box's height, plus padding.
      assertEquals(320, measure("height", 1, 150)[0]);
      // With the reference ancestor: 180 px of content wide, 90 px high.
      assertEquals(200, measure("width|height", R.id.recycler, 1000)[0]);
      assertEquals(90, measure("width|height", R.id.recycler, 1000)[1]);
   }
}
