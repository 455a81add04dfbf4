/*
 * Draws a clickable banner: a ticket image on black, with two text lines that take turns in the
 * centre, each sliding up as the other replaces it. A click calls MainHallActivity.buyTickets.
 * onSizeChanged lays the text out to fit the width. onDraw places the lines from the elapsed time
 * and, while animating, reposts a redraw every 10 ms. startAnimating and stopAnimating switch that
 * loop on and off.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.R;
import com.zenberel.utils.DIPConvertor;

public class SyvaVexBanner extends View {

	private StaticLayout topLayout;

	private StaticLayout bottomLayout;

	private Drawable ticket;

	private Paint backgroundPaint;

	private TextPaint textPaint;

	private Rect backgroundRect;

	private long animationStartTime;

	private String topLine;

	private String bottomLine;

	private Runnable tickRunnable = new Runnable() {

		@Override
		public void run() {
			SyvaVexBanner.this.invalidate();
		}
	};

	private boolean animating;

	/**
	 * One main-looper handler for all banners; removeCallbacks stays per banner because each
	 * instance posts its own runnable.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	private static final long ANIMATION_DURATION = 600;

	/**
	 * Each cycle holds still for 5000 ms, then slides for 600 ms.
	 */
	private static final long CYCLE_DURATION = 5000 + ANIMATION_DURATION;

	public SyvaVexBanner(Context context) {
		this(context, null);
	}

	public SyvaVexBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		ticket = getResources().getDrawable(R.drawable.banner_ticket);
		ticket.setBounds(0, 0, ticket.getIntrinsicWidth(), ticket.getIntrinsicHeight());
		backgroundPaint = new Paint();
		backgroundPaint.setColor(getResources().getColor(android.R.color.black));

		textPaint = new TextPaint();
		textPaint.setColor(getResources().getColor(android.R.color.white));
		textPaint.setTextSize(DIPConvertor.dptopx(18));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setAntiAlias(true);
		topLine = getResources().getString(R.string.buy_tickets_banner_first_line);
		bottomLine = getResources().getString(R.string.buy_tickets_banner_second_line);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainHallActivity.buyTickets(getContext());
			}
		});
	}

	private boolean isEven(long n) {
		return (n % 2) == 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Both layouts are built only here, once the size is non-zero; onDraw's matching guard
		// keeps it from using them before they exist.
		if (w != 0 && h != 0) {
			// Text width is the view width minus the ticket width and 16dp. For example, a 600px
			// view with an 80px ticket at 2x density leaves 600 - 80 - 32 = 488px.
			int tw = w - ticket.getIntrinsicWidth() - DIPConvertor.dptopx(16);
			backgroundRect = new Rect(0, 0, w, h);
			topLayout = new StaticLayout(topLine, textPaint, tw, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
			bottomLayout = new StaticLayout(bottomLine, textPaint, tw, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();

		if (w != 0 && h != 0) {

			canvas.drawRect(backgroundRect, backgroundPaint);
			ticket.draw(canvas);

			long timeElapsed = System.currentTimeMillis() - animationStartTime;
			// The parity of the cycle number picks which line starts in the centre. For example,
			// 12000 ms elapsed is cycle 2, which is even, so the top line is centred; the
			// remainder of 800 ms gives no slide yet.
			boolean drawTopLine = isEven(timeElapsed / CYCLE_DURATION);
			timeElapsed %= CYCLE_DURATION;

			int offset = 0;

			// In the last 600 ms of a cycle the offset grows from 0 to -h, lifting both lines by
			// one view height. With h = 80 and a remainder of 5300, the offset is -round(80 * 300
			// / 600) = -40.
			if (timeElapsed > 5000) {
				offset = -Math.round((float) h * ((float) (timeElapsed - 5000) / (float) ANIMATION_DURATION));
			}

			canvas.save();
			// The line for this cycle sits one height lower when it is not the current line, which
			// puts it just below the view, ready to slide in.
			canvas.translate(ticket.getIntrinsicWidth() + DIPConvertor.dptopx(8),
			        (drawTopLine ? 0 : h) + (h - topLayout.getHeight()) / 2 + offset);

			topLayout.draw(canvas);
			canvas.restore();

			canvas.save();
			canvas.translate(ticket.getIntrinsicWidth() + DIPConvertor.dptopx(8), (drawTopLine ? h : 0)
			        + (h - bottomLayout.getHeight()) / 2 + offset);
			bottomLayout.draw(canvas);
			canvas.restore();
			
			// Each frame schedules the next one, so the loop runs only while animating stays true.
			if (animating) {
				handler.postDelayed(tickRunnable, 10);
			}
		}
	}

	/**
	 * The guard avoids double-posting, and the fresh start time makes the top line show first.
	 */
	public void startAnimating() {
		if (!animating) {
			animating = true;
			animationStartTime = System.currentTimeMillis();
			handler.post(tickRunnable);
		}
	}
	
	public void stopAnimating() {
		if (animating) {
			animating = false;
			handler.removeCallbacks(tickRunnable);
		}
	}

	/**
	 * Asks for at least 300dp by 40dp.
	 */
	@Override
	protected int getSuggestedMinimumWidth() {
		return DIPConvertor.dptopx(300);
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return DIPConvertor.dptopx(40);
	}
}
