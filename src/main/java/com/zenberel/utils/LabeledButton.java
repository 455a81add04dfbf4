/*
 * Button that draws a text label from the title attribute at its left, using the button's own text
 * size and color. The constructor measures the label, widens the left padding by that width plus
 * 8dp, and right-aligns the button text so the two never overlap. onDraw then paints the prepared
 * layout, centered vertically.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.syvavex.base.R;

public class LabeledButton extends Button {

    private String title;
    private TextPaint titlePaint;
	private StaticLayout titleLayout;	
	private int textWidth;
	
	public LabeledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
				
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LabeledView);
		title = a.getString(R.styleable.LabeledView_android_title);
		a.recycle();
		
		if ( isInEditMode() ) { 
			title = "Edit mode";
		}
        
		titlePaint = new TextPaint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(getTextSize());
        titlePaint.setColor(getCurrentTextColor());
        
        textWidth = (int)titlePaint.measureText(title) + DIPConvertor.dptopx(8);
        
        titleLayout = new StaticLayout(title, titlePaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);
        
        setPadding(getPaddingLeft() + textWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());	
        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	}

	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		// Centers the label within the padded content height. Height 48 with top and bottom
		// padding of 8 and a label height of 20 gives (32 - 20) / 2 + 8 = 14.
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		int ch = titleLayout.getHeight();
		
		canvas.translate(
						getPaddingRight(),
						(h - ch) / 2 + getPaddingTop()
						);
		titleLayout.draw(canvas);
		canvas.restore();
	}
}
