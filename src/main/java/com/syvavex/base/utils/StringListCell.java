/*
 * Row view that shows one string in its itemLabel child in opaque white text; setItem works only
 * after onFinishInflate has looked up that label.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;

public class StringListCell extends RelativeLayout 
{
	TextView itemLabel;
	String item;
		
	public StringListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getItem() {
		return item;
	}

	/**
	 * Stores the value and updates the label together, so getItem always matches the text shown.
	 */
	public void setItem(String i) {
		this.item = i;
		itemLabel.setText(i);
	}
	
	public TextView getTextView(){
		return itemLabel;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		itemLabel = (TextView)findViewById(R.id.itemLabel);
		itemLabel.setTextColor(Color.argb(255, 255, 255, 255));
	}
}
