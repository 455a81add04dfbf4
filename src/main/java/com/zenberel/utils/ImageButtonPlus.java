/*
 * Tints the button's image with a colour filter chosen from its state: disabled takes precedence
 * over pressed, pressed over focused, and normal covers the rest. drawableStateChanged picks the
 * state, and each changeTo method sets the filter on the stored image and records the state. The
 * setImage overrides keep originalImage pointing at the drawable being shown.
 */
package com.zenberel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button that tints its image with a colour filter depending on its state.
 */
public class ImageButtonPlus extends ImageButton {

	protected enum State {
		UNDEFINED, NORMAL, DISABLED, FOCUSED, PRESSED
	}

	protected Drawable originalImage;
	/**
	 * Last applied state, so the filter is set and the view invalidated only when the state
	 * actually changes.
	 */
	protected State previousState = State.NORMAL;

	public ImageButtonPlus(Context context) {
		super(context);
	}

	public ImageButtonPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButtonPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawableStateChanged() {
		if (!isEnabled()) {
			if (previousState != State.DISABLED) {
				changeToDisabledState();
			}
		} else if (isPressed()) {
			if (previousState != State.PRESSED) {
				changeToPressedState();
			}
		} else if (isFocused()) {
			if (previousState != State.FOCUSED) {
				changeToFocusedState();
			}
		} else {
			if (previousState != State.NORMAL) {
				changeToNormalState();
			}
		}
		// The base state handling still runs after the tint, so the background and other drawables
		// follow the new state too.
		super.drawableStateChanged();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The base class wraps the bitmap in a new drawable, so the stored image is read back from
		// getDrawable.
		this.originalImage = this.getDrawable();
		// mutate gives this drawable its own state, so the colour filter does not tint other users
		// of the same image.
		this.originalImage.mutate();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		this.originalImage = drawable;
		if (this.originalImage != null) this.originalImage.mutate();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		this.originalImage = this.getDrawable();
		if (this.originalImage != null) this.originalImage.mutate();
	}

	protected void changeToNormalState() {
		if (originalImage != null) originalImage.setColorFilter(null);
		previousState = State.NORMAL;
		this.invalidate();
	}

	protected void changeToFocusedState() {
		// SRC_ATOP draws the colour only over the image's opaque pixels, so transparent areas stay
		// clear.
		if (originalImage != null) originalImage.setColorFilter(0x4A000000, PorterDuff.Mode.SRC_ATOP);
		previousState = State.FOCUSED;
		this.invalidate();
	}

	protected void changeToPressedState() {
		if (originalImage != null) originalImage.setColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP);
		previousState = State.PRESSED;
		this.invalidate();
	}

	protected void changeToDisabledState() {
		if (originalImage != null) originalImage.setColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP);
		previousState = State.DISABLED;
		this.invalidate();
	}

}
