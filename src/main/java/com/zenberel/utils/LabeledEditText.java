/*
 * EditText that draws a fixed 16dp black label from the title attribute before its input,
 * reserving the label's width plus 8dp as extra left padding. onDraw replaces the canvas matrix
 * with the identity and translates by the view's location in the window. The label's position
 * therefore comes from that window location rather than from the canvas transform the view was
 * given.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.syvavex.base.R;

public class LabeledEditText extends EditText {

	/** The label text drawn before the input */
    private String title;

    /** reusable paint properties */
    private TextPaint titlePaint;
	
	/** layout used to draw the label */
	private StaticLayout titleLayout;	
	
	/**
	 * Label width plus an 8dp gap; the same amount is added to the left padding.
	 */
	private int textWidth;
	/**
	 * Buffer reused by getLocationInWindow on every draw, so drawing allocates nothing.
	 */
	private int[] coordinates = new int[2];
	private Matrix identityMatrix = new Matrix();

	public LabeledEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
				
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LabeledView);
		title = a.getString(R.styleable.LabeledView_android_title);
		a.recycle();
		
		if ( isInEditMode() ) { 
			title = "Edit mode";
		}
        
		titlePaint = new TextPaint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(DIPConvertor.dptopx(16));
        titlePaint.setColor(getResources().getColor(android.R.color.black));
        
        textWidth = (int)titlePaint.measureText(title) + DIPConvertor.dptopx(8);
        
        titleLayout = new StaticLayout(title, titlePaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);
        
        setPadding(getPaddingLeft() + textWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());	
	}

	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		getLocationInWindow(coordinates);
		canvas.setMatrix(identityMatrix);
		// Centering uses the full view height, not the padded area: a height of 50 and a label
		// height of 20 put the label 15px below the view's top.
		int h = getHeight();
		int ch = titleLayout.getHeight();
		
		canvas.translate(
						coordinates[0] + getPaddingRight(),
						coordinates[1] + (h - ch) / 2 
						);
		titleLayout.draw(canvas);
		canvas.restore();
	}
}
