/*
 * Turns raw touch events on a view into drag and zoom callbacks on an OnGesturesListener. Each
 * event goes first to a ScaleGestureDetector and then to a VelocityTracker, and then the action
 * switch drives a two-state mode. ACTION_DOWN starts a pan, MOVE reports deltas, UP reports the
 * release velocity and CANCEL reports cancellation. A pinch that begins within one second of touch
 * down ends the pan, so drag and zoom callbacks are not mixed in one gesture. setListener must be
 * called before the first event reaches onTouch, because the callbacks are invoked directly.
 */
package com.syvavex.dominoes.game;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class PinchZoomListener implements View.OnTouchListener {
	private Mode mode = Mode.UNDEFINED;
	private float mX;
	private float mY;
	private final int mScaledMaximumFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private long startTime;
	private OnGesturesListener listener;

	public PinchZoomListener(Context context) {
		mScaledMaximumFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
		// zoomedIn and zoomedOut belong to one pinch and are cleared in onScaleBegin.
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			private boolean zoomedIn;
			private boolean zoomedOut;

			@Override
			public boolean onScaleBegin(ScaleGestureDetector scaleDetector) {
				zoomedIn = false;
				zoomedOut = false;
				// A pinch shortly after touch down cancels the pan in progress
				if (System.currentTimeMillis() - startTime < 1000) {
					if (mode == Mode.PAN) {
						// Passing 1000 gives pixels per second, capped at the platform's maximum
						// fling speed; the listener gets half of that.
						mVelocityTracker.computeCurrentVelocity(1000, mScaledMaximumFlingVelocity);
						listener.onDragStoped(scaleDetector.getFocusX(), scaleDetector.getFocusY(), mVelocityTracker.getXVelocity() * 0.5f, mVelocityTracker.getYVelocity() * 0.5f);
					}
					mVelocityTracker.recycle();
					mVelocityTracker = null;
					mode = Mode.UNDEFINED;
					return true;
				}
				// Returning false makes the detector ignore a pinch that starts one second or more
				// after touch down, so it gives no zoom callbacks.
				return false;
			}

			@Override
			public boolean onScale(ScaleGestureDetector scaleDetector) {
				// Each direction fires once until the opposite one fires. For example, spreading
				// to 1.6 calls onZoomIn once, pinching back to 0.6 calls onZoomOut, and spreading
				// past 1.5 again calls onZoomIn again.
				if (!zoomedIn && scaleDetector.getScaleFactor() > 1.5f) {
					zoomedIn = true;
					zoomedOut = false;
					listener.onZoomIn(scaleDetector.getFocusX(), scaleDetector.getFocusY());
				}
				if (!zoomedOut && scaleDetector.getScaleFactor() < 0.66f) {
					zoomedOut = true;
					zoomedIn = false;
					listener.onZoomOut(scaleDetector.getFocusX(), scaleDetector.getFocusY());
				}
				// Returning false keeps the detector accumulating, so getScaleFactor stays
				// relative to the span at pinch start. For example, fingers moving from 100 to 160
				// px apart give 1.6.
				return false;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector scaleDetector) {

			}
		});
	}

	private ScaleGestureDetector scaleDetector;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Masking drops the pointer-index bits, so multi-touch events compare against the base
		// action codes.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		final float x = event.getX();
		final float y = event.getY();

		// The detector runs first, so onScaleBegin may end the pan and recycle the tracker before
		// the switch runs; the check below then obtains a fresh one.
		scaleDetector.onTouchEvent(event);

		if (mVelocityTracker == null) {
			// Retrieve a new VelocityTracker object to watch the velocity of a motion.
			mVelocityTracker = VelocityTracker.obtain();
		}

		// Add a user's movement to the tracker.
		mVelocityTracker.addMovement(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startTime = System.currentTimeMillis();

			mX = x;
			mY = y;
			mode = Mode.PAN;
			listener.onDragStarted(x, y);
			break;

		case MotionEvent.ACTION_UP:
			if (mode == Mode.PAN) {
				mVelocityTracker.computeCurrentVelocity(1000, mScaledMaximumFlingVelocity);
				listener.onDragStoped(x, y, mVelocityTracker.getXVelocity() * 0.5f, mVelocityTracker.getYVelocity() * 0.5f);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// Mode is now UNDEFINED, so the shared MOVE code below only updates mX and mY and
			// reports no drag.
			mode = Mode.UNDEFINED;
			// falls through

		case MotionEvent.ACTION_MOVE:
			final float dx = x - mX;
			final float dy = y - mY;
			if (mode == Mode.PAN)
				listener.onDragMoved(dx, dy);
			mX = x;
			mY = y;
			break;

		case MotionEvent.ACTION_CANCEL:
			if (mode == Mode.PAN)
				listener.onDragCancelled();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mode = Mode.UNDEFINED;
			break;
		}

		return true;
	}

	/**
	 * Coordinates are view pixels, and the vx and vy of onDragStoped are half the tracked
	 * pixels-per-second velocity.
	 */
	public static interface OnGesturesListener {
		public void onDragMoved(float dx, float dy);

		public void onDragStarted(float x, float y);

		public void onDragStoped(float x, float y, float vx, float vy);

		public void onDragCancelled();

		public void onZoomIn(float x, float y);

		public void onZoomOut(float x, float y);
	}

	public OnGesturesListener getListener() {
		return listener;
	}

	public void setListener(OnGesturesListener listener) {
		this.listener = listener;
	}

	private enum Mode {
		UNDEFINED, PAN
	}

}
