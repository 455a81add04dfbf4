/*
 * Plays a looping coin animation from drawables named coin_01, coin_02 and so on, loaded when the
 * view is constructed. While attached to a window, a main-thread Runnable moves one frame forward
 * every 200 ms and invalidates the view. The view's size is fixed to that of the first frame.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CoinView extends View {
	private List<Bitmap> frames;
	private int currentFrame;

	public CoinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String packageName = getContext().getPackageName();
		frames = new ArrayList<Bitmap>(8);
		// The loop stops at the first missing index: coin_01 to coin_08 give 8 frames, and a gap
		// ends the sequence there.
		for (int i = 1; ; ++i) {
			String name = String.format(Locale.US, "coin_%02d", i);
			int id = getResources().getIdentifier(name, "drawable", packageName);
			if (id == 0) {
				break;
			}

			Bitmap frame = BitmapFactory.decodeResource(getResources(), id);
			frames.add(frame);
		}
	}

	private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	private Runnable changeFrame = new Runnable() {

		@Override
		public void run() {
			currentFrame++;
			// Wraps back to the first frame after the last one.
			if (currentFrame == frames.size()) {
				currentFrame = 0;
			}

			invalidate();
			// Reposts itself, so the animation keeps running until onDetachedFromWindow removes
			// the callback.
			mainLoopHandler.postDelayed(changeFrame, 200);
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mainLoopHandler.postDelayed(changeFrame, 200);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mainLoopHandler.removeCallbacks(changeFrame);
	}

	@Override
	public void draw(Canvas canvas) {
		// Draws the current frame unscaled at the top-left corner.
		canvas.drawBitmap(frames.get(currentFrame), 0, 0, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and takes the first frame's width and height.
		Bitmap frame = frames.get(0);
		setMeasuredDimension(
				MeasureSpec.makeMeasureSpec(frame.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(frame.getHeight(), MeasureSpec.EXACTLY));
	}
}
