/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped by a fraction
 * of an ancestor's size. The constructor reads the styled attributes once into final fields.
 * onMeasure takes the content box from the measure specs minus padding and shrinks it to the
 * reference ancestor's bounds when one is set. It then replaces one or both specs with EXACTLY
 * sizes scaled from the drawable and hands off to ImageView's own measuring.
 */
package com.DORVOTO.kompakdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Resource id of the ancestor whose size caps this view; -1 when the attribute is absent,
	 * which turns the cap off.
	 */
	private final int referenceViewId;
	/**
	 * Fractions of the reference view's width and height used as caps; both default to 1, and when
	 * both are 1 the reference lookup is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final boolean matchWidth;
	private final boolean matchHeight;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);

	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectMatch is a bit set: 0x1 fits the width, 0x2 the height, and both together scale
		// the drawable to fit inside the available box.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x1) == 0x1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x2) == 0x2;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		
		a.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
	
		// Content space left after padding; the drawable is scaled into these bounds, and the
		// reference cap can only lower them.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			
			// Walk up the ancestors looking for the reference view that limits our size; the walk
			// ends at the window's root, which is not a view.
			ViewParent viewParent = getParent();
			View referenceView;
			while ((referenceView = (viewParent instanceof View) ? (View)viewParent : null) != null) {
				if (referenceView.getId() == referenceViewId) {
					ViewGroup.LayoutParams lp;
					if ((lp = referenceView.getLayoutParams()) != null) {
						// An explicit positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative constants, so they, like 0, fall back to the size measured so
						// far.
						double refW = lp.width > 0 ? lp.width : referenceView.getMeasuredWidth();
						double refH = lp.height > 0 ? lp.height : referenceView.getMeasuredHeight();
						// Example: widthRatio 0.5 on a 400-pixel-wide reference with 20 pixels of
						// horizontal padding gives w = 180, which replaces maxWidth only if it is
						// positive and smaller.
						double w = widthRatio * refW - hPadding;
						double h = heightRatio * refH - vPadding;
						if (w > 0 && maxWidth > w) {
							maxWidth = w;
						}
						if (h > 0 && maxHeight > h) {
							maxHeight = h;
						}
					}
					// Stops at the first ancestor with the matching id, even when that ancestor
					// has no layout params.
					break;
				}
				viewParent = referenceView.getParent();
			}

		}

		Drawable d;
		if ((d = getDrawable()) != null) {

			if (matchWidth && matchHeight) {

				double d_w = d.getIntrinsicWidth();
				double d_h = d.getIntrinsicHeight();
				
				// A drawable reporting no positive intrinsic size falls through to ordinary
				// measuring.
				if (d_w > 0 && d_h > 0) {

					double dw_factor = Math.abs(maxWidth / d_w);
					double dh_factor = Math.abs(maxHeight / d_h);
					// The smaller factor keeps the whole drawable inside. Example: a 200x100
					// drawable in 300x300 gives factors 1.5 and 3, so 300x150 plus padding. An
					// unspecified dimension, as in a scroll container, sets no limit.
					double factor = (widthSpecMode == MeasureSpec.UNSPECIFIED) ? dh_factor
							: (heightSpecMode == MeasureSpec.UNSPECIFIED) ? dw_factor : Math.min(dw_factor, dh_factor);
					// Adding 0.5 before truncating rounds to the nearest pixel, so 149.6 becomes
					// 150.
					int w = hPadding + (int)(d_w * factor + 0.5);
					int h = vPadding + (int)(d_h * factor + 0.5);
	
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			}
			else if (matchWidth) {

				double d_w = d.getIntrinsicWidth();
				
				if (d_w > 0) {
					
					double d_h = d.getIntrinsicHeight();
	
					// Only the height is forced and the width spec is kept as given. Example: a
					// 200x100 drawable with maxWidth 300 gives factor 1.5, so the height is 150
					// plus vertical padding.
					double factor = maxWidth / d_w;
					int h = vPadding + (int)(d_h * factor + 0.5);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			}
			else if (matchHeight) {

				double d_h = d.getIntrinsicHeight();
				
				if (d_h > 0) {

					double d_w = d.getIntrinsicWidth();
					
					// Mirror of the width case: the height spec is kept and the width follows from
					// the height factor.
					double factor = maxHeight / d_h;
					int w = hPadding + (int)(d_w * factor + 0.5);
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

}
