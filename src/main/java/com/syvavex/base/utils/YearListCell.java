/*
 * Row view that shows one year number in its yearLabel child in opaque white text; the label is
 * looked up in onFinishInflate, so that must run before setYear.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;

public class YearListCell extends RelativeLayout 
{
	TextView yearLabel;
	Integer year;
		
	public YearListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Integer getYear() {
		return year;
	}

	/**
	 * A null year throws NullPointerException when it is unboxed for Integer.toString.
	 */
	public void setYear(Integer y) {
		this.year = y;
		yearLabel.setText(Integer.toString(y));
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		yearLabel = (TextView)findViewById(R.id.yearLabel);
		yearLabel.setTextColor(Color.argb(255, 255, 255, 255));
	}
}
