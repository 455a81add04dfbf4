/*
 * Extends LinearLayout with optional min and max width and height, read from the MaxWidth
 * styleable and applied after the normal measurement pass. The superclass measures the children
 * first. onMeasure then replaces the resulting size on each axis: an exact parent size wins
 * outright, otherwise the measured size is clamped into the configured range and, under an AT_MOST
 * spec, capped again by the parent limit.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syvavex.base.R;

/**
 * Layout, supporting additional maximum and minimum width and height attributes.
 */
public class MaxWidthLinearLayout extends LinearLayout {
	/**
	 * These extreme defaults leave an axis unclamped when its attribute is absent.
	 */
	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;
	private int minWidth = Integer.MIN_VALUE;
	private int minHeight = Integer.MIN_VALUE;
	
	public MaxWidthLinearLayout(Context context) {
		super(context);
	}
	
	public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidth);
		maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidth_maxWidth, Integer.MAX_VALUE);
		maxHeight = a.getDimensionPixelSize(R.styleable.MaxWidth_maxHeight, Integer.MAX_VALUE);
		minWidth = a.getDimensionPixelSize(R.styleable.MaxWidth_minWidth, Integer.MIN_VALUE);
		minHeight = a.getDimensionPixelSize(R.styleable.MaxWidth_minHeight, Integer.MIN_VALUE);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured with the original specs, so the clamping below changes only this
		// view's own size, not how its children were sized.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthLimit = MeasureSpec.getSize(widthMeasureSpec);
		int heightLimit = MeasureSpec.getSize(heightMeasureSpec);
		
		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthLimit;
		} else {
			width = getMeasuredWidth();
			if (width < minWidth) {
				width = minWidth;
			}
			if (width > maxWidth) {
				width = maxWidth;
			}
			// The parent limit is applied last, so it wins over minWidth: with minWidth 300 and an
			// AT_MOST limit of 200, the result is 200.
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthLimit);
			}
		}
		
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightLimit;
		} else {
			height = getMeasuredHeight();
			if (height < minHeight) {
				height = minHeight;
			}
			if (height > maxHeight) {
				height = maxHeight;
			}			
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightLimit);
			}
		}
		
		setMeasuredDimension(width, height);
	}
}
