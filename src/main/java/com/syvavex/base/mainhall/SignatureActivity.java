/*
 * Collects a handwritten signature on a custom touch view and uploads it as an image. PaintView
 * keeps strokes in an offscreen bitmap that grows with the view, and joins each pointer's touch
 * samples into line segments. On submit the activity renders that view onto a white bitmap and
 * uploads it in an AsyncTask. On a zero result code it clears the client's signature requirement
 * and offers to continue to ticket buying.
 */
package com.syvavex.base.mainhall;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * 
 * Activity that allows user to draw signature.
 * 
 */
public class SignatureActivity extends BaseActivity {
	private PaintView mView;

	/**
	 * The paint view is built in code rather than inflated, so it is added to the layout's
	 * container here; it is focusable, which lets requestFocus take effect.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature_activity);
		mView = new PaintView(this);
		FrameLayout paintContainer = (FrameLayout) findViewById(R.id.paintContainer);
		// The drawing surface fills the container in both directions.
		paintContainer.addView(mView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mView.requestFocus();
	}

	/* clear button handler */
	public void clearButtonClick(View v) {
		mView.clear();
	}

	/* upload signature */
	public void sumbitButtonClick(View v) {
		// get bitmap of drawing
		final Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
		// The snapshot uses the view's current size and is filled white first, because the stroke
		// bitmap starts transparent; draw() then renders the strokes through onDraw. The bitmap is
		// final so the background task can read it.
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xFFFFFFFF);
		mView.draw(canvas);

		// upload it to server

		AsyncTask<Void, Void, Integer> uploadSignatureTask = new AsyncTask<Void, Void, Integer>() {

			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(SignatureActivity.this, null,
						SignatureActivity.this.getString(R.string.please_wait));
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					// Runs off the UI thread. Only a 2xx status leads to reading the body, and its
					// JSON "code" field becomes the result.
					HttpResponse uploadResponse = ApiWrapper.uploadImage("set_sign", "sign", bitmap);
					if (uploadResponse.getStatusLine().getStatusCode() >= 200
							&& uploadResponse.getStatusLine().getStatusCode() < 300) {
						String response = InputStreamUtils.toString(uploadResponse.getEntity().getContent());
						Log.d("Signature uplaod response: " + response);
						return new JSONObject(response).getInt("code");
					}
				} catch (Exception e) {
					if (Log.LOG_ENABLED) {
						Log.w("Cannot upload signture!");
						e.printStackTrace();
					}

				}
				// Reached on a non-2xx status or on any thrown exception, so every failure yields
				// a non-zero result and the error branch below.
				return 99;
			}

			@Override
			protected void onPostExecute(Integer result) {
				dialog.dismiss();
				// Runs on the UI thread after the upload; only code 0 counts as success.
				if (result == 0) {
					// remember that we have signature
					HTTPClient.getInstance().setNeedsSignature(false);
					// go to ticket buy
					Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
					builder.setTitle(SignatureActivity.this.getString(R.string.success));
					builder.setMessage(SignatureActivity.this.getString(R.string.signature_sent));
					// Cancelling the message and pressing OK both continue to ticket buying.
					builder.setCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							showBuyTicketsActivity();
						}
					});
					builder.addOption(SignatureActivity.this.getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									showBuyTicketsActivity();
								}
							});
					Messenger.getInstance().postMessage(builder.create());
				} else {
					MessageBox.show(SignatureActivity.this, R.string.error, R.string.signature_not_sent);
				}

			}
		};
		uploadSignatureTask.execute();

	}

	private void showBuyTicketsActivity() {
		Intent i = new Intent(this, BuyTicketsActivity.class);
		startActivity(i);
	}

	/**
	 * 
	 * This class handles drawing of signature
	 * 
	 * 
	 */
	class PaintView extends View {
		/**
		 * Offscreen store of every stroke; onDraw only copies it, so strokes survive redraws. It
		 * is null until the first size change, and mCanvas draws into it.
		 */
		private Bitmap mBitmap;
		private Canvas mCanvas;
		// we need to remember for each pointer, where it was prevoisuly moved
		private HashMap<Integer, PointF> previousCoordinates = new HashMap<Integer, PointF>();
		private final Paint mPaint;

		/**
		 * The paint keeps its default opaque black color for strokes; the width is 2 dp converted
		 * to pixels, and round caps make joined segments look continuous.
		 */
		public PaintView(Context c) {
			super(c);
			setFocusable(true);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(DIPConvertor.dptopx(2));
			mPaint.setStrokeCap(Paint.Cap.ROUND);
		}

		/**
		 * Fills the whole bitmap with white, then switches the paint back to black for later
		 * strokes. Does nothing before the first size change, since no canvas exists yet.
		 */
		public void clear() {
			if (mCanvas != null) {
				mPaint.setColor(0xFFFFFFFF);
				mCanvas.drawPaint(mPaint);
				mPaint.setColor(0xFF000000);
				invalidate();
			}
		}

		/**
		 * Only grows the bitmap, never shrinks it, and copies old strokes to the top-left corner.
		 * Example: a 400x300 bitmap and a new size of 300x500 give a 400x500 bitmap with the old
		 * content copied in; a new size of 300x200 returns early.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			int curW = mBitmap != null ? mBitmap.getWidth() : 0;
			int curH = mBitmap != null ? mBitmap.getHeight() : 0;
			if (curW >= w && curH >= h) {
				return;
			}

			if (curW < w)
				curW = w;
			if (curH < h)
				curH = h;

			Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
			if (mBitmap != null) {
				newCanvas.drawBitmap(mBitmap, 0, 0, null);
			}
			mBitmap = newBitmap;
			mCanvas = newCanvas;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, 0, 0, null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// getAction keeps the pointer-index bits, so the checks below match a first finger
			// going down and any move. A second finger's own down event draws nothing, and its
			// first point is taken from the next move event.
			int action = event.getAction();
			int N = event.getHistorySize();
			int P = event.getPointerCount();
			// Draw only if moving or pressed
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				// for all pointers
				for (int j = 0; j < P; j++) {
					// get their previous coordinate
					PointF previousPoint = previousCoordinates.get(event.getPointerId(j));
					// Historical samples are the batched positions between the last event and this
					// one, oldest first, and each is joined to the point before it. A pointer with
					// no remembered point starts from its first sample, so no line runs in from an
					// unrelated spot.
					for (int i = 0; i < N; i++) {
						if (previousPoint != null) {
							// and line to this place
							paintLine(event.getHistoricalX(j, i), event.getHistoricalY(j, i), previousPoint.x,
									previousPoint.y);
							previousPoint.set(event.getHistoricalX(j, i), event.getHistoricalY(j, i));
						} else {
							// first coordinate of pointer, just remember it
							previousPoint = new PointF(event.getHistoricalX(j, i), event.getHistoricalY(j, i));
						}
					}
					if (previousPoint != null) {
						paintLine(event.getX(j), event.getY(j), previousPoint.x, previousPoint.y);
					}
					// remember last coordinate of pointer
					previousCoordinates.remove(event.getPointerId(j));
					// Stores the current position as the start of this pointer's next segment.
					previousCoordinates.put(event.getPointerId(j), new PointF(event.getX(j), event.getY(j)));
				}
			}
			// if pointer is released, then forget about it,
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// On up or cancel, every pointer in the event is forgotten, so the next touch
				// starts a fresh stroke instead of joining to the old one.
				for (int j = 0; j < P; j++) {
					previousCoordinates.remove(event.getPointerId(j));
				}
			}
			// a single pointer lifted while others stay down is forgotten too
			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				previousCoordinates.remove(event.getPointerId(event.getActionIndex()));
			}
			// Returning true claims the gesture, so move and up events keep arriving.
			return true;
		}

		/**
		 * paint line
		 */
		private void paintLine(float x1, float y1, float x2, float y2) {
			// Lines drawn before the bitmap exists are dropped.
			if (mBitmap != null) {
				mCanvas.drawLine(x1, y1, x2, y2, mPaint);
			}
			invalidate();

		}
	}

}
