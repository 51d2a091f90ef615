/*
 * Measures an ImageView so its drawable keeps the drawable's own width-to-height ratio. The
 * constructor reads which dimensions to fit, plus an optional ancestor id with width and height
 * ratios. onMeasure takes the spec sizes minus padding and may cap them by that ancestor's size
 * times the ratios. It then scales the drawable to fit and hands the derived size or sizes to
 * ImageView as EXACTLY specs. Without a drawable, without a usable intrinsic size, or with no
 * dimension flag set, ImageView measures as usual.
 */
package com.SydaZo.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * With only useWidth, the width spec passes through and the height follows the drawable's
	 * ratio; useHeight mirrors that; with both set, the drawable is fitted inside both limits.
	 */
	private final boolean useWidth;
    private final boolean useHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
		super(context, attrs, defStyle);
		
        // All values are read into final fields, and the TypedArray is recycled before the
        // constructor ends.
        TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyle, 0);
       
        // Dimension flags: bit 0 = width, bit 1 = height
        useWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectDimensions, 0) & 0x1) == 0x1;
        useHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectDimensions, 0) & 0x2) == 0x2;
		
		// NO_ID means no ancestor cap.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, View.NO_ID);
		// With both ratios at 1.0, the ancestor cap is skipped even when parentId is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
       
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
		// Only the spec sizes are used and the mode is ignored, so the same arithmetic runs for
		// EXACTLY, AT_MOST and UNSPECIFIED.
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
       
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
       
		double containerWidth = widthSpecSize - horizontalPadding;
		double containerHeight = heightSpecSize - verticalPadding;
		
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
	   		View parent = null;
	   		for (ViewParent p=getParent(); p!=null; p=p.getParent())
	   		{
	   			if (p instanceof View && ((View)p).getId() == parentId)
	   			{
	   				parent = (View)p;
		   			break;
	   			}
	   		}
	   		
	   		if (parent != null)
	   		{
	   			ViewGroup.LayoutParams lp = parent.getLayoutParams();
	   			if (lp != null)
	   			{
	   				// A positive layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
	   				// the ancestor's last measured size is used instead, and a zero measure yields
	   				// a non-positive limit that applies no cap. For example, lp.width 400,
	   				// widthRatio 0.5 and padding 20 give maxWidth 180, which shrinks a 300
	   				// container to 180.
	   				double parentWidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
	   				double maxWidth = (parentWidth * widthRatio) - horizontalPadding;
	   				double maxHeight = (lp.height > 0 ? (lp.height * heightRatio) : (parent.getMeasuredHeight() * heightRatio)) - verticalPadding;
	   				if (maxWidth > 0.0 && containerWidth > maxWidth)
	   					containerWidth = maxWidth;
	   				if (maxHeight > 0.0 && containerHeight > maxHeight)
	   					containerHeight = maxHeight;
	   			}
	   		}
		}
       
		Drawable d = getDrawable();
		if (d != null)
		{
			if (useWidth && useHeight) // Width & height supplied by the XML
			{
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				double intrinsicHeight = (double) d.getIntrinsicHeight();
               
				// Intrinsic sizes are -1 for drawables that have none; those fall back to normal
				// measuring.
				if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0)
				{
					double scaleX = Math.abs(containerWidth / intrinsicWidth);
					double scaleY = Math.abs(containerHeight / intrinsicHeight);
					// Container 300x400 and drawable 100x50 give scaleX 3, scaleY 8 and scale 3,
					// so the result is 300x150 plus padding; adding 0.5 before the int cast
					// rounds.
					double scale = Math.min(scaleX, scaleY);
                       
					int width = (int) ((intrinsicWidth * scale) + 0.5) + horizontalPadding;
					int height = (int) ((intrinsicHeight * scale) + 0.5) + verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useWidth)
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0.0)
				{
					// Container width 300 and drawable 100x50 give scale 3 and height 150 plus
					// vertical padding, while the width spec is passed on unchanged.
					double scale = containerWidth / intrinsicWidth;
                           
					int height = (int) ((scale * d.getIntrinsicHeight()) + 0.5) + verticalPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useHeight)
			{
				double intrinsicHeight = d.getIntrinsicHeight();
                   
				if (intrinsicHeight > 0.0) 
				{
					double scale = containerHeight / intrinsicHeight;
                           
					int width = (int) ((scale * d.getIntrinsicWidth()) + 0.5) + horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
