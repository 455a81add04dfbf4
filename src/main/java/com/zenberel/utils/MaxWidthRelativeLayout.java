/*
 * Extends RelativeLayout so that the maxWidth and maxHeight attributes from the MaxWidth styleable
 * cap the size offered by the parent. Unlike the linear variant, it lowers the incoming spec sizes
 * before RelativeLayout measures, so the children are laid out within the capped size. The
 * original spec modes are kept.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.syvavex.base.R;

/**
 * Layout, supporting additional maximum width and height attributes.
 */
public class MaxWidthRelativeLayout extends RelativeLayout {
	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;
	
	public MaxWidthRelativeLayout(Context context) {
		super(context);
	}
	
	public MaxWidthRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidth);
		maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidth_maxWidth, Integer.MAX_VALUE);
		maxHeight = a.getDimensionPixelSize(R.styleable.MaxWidth_maxHeight, Integer.MAX_VALUE);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// Example: a parent offering AT_MOST 1080 with maxWidth 600 becomes AT_MOST 600 for the
		// superclass.
		if (widthSize > maxWidth) {
			widthSize = maxWidth;
		}
		
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (heightSize > maxHeight) {
			heightSize = maxHeight;
		}
		
		super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
	}
}
