/*
 * Draws four pip values, one per side, around a compass image into an OpenGL texture, then renders
 * it as a quad over frame. setPips records the values and marks the changed sides for bold text.
 * render rebuilds the texture lazily after a change, so bitmap and texture work happens only
 * inside render on the GL thread. setFrame must be called before render, because the vertex buffer
 * is filled only there.
 */
package com.syvavex.dominoes.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.text.TextPaint;

import com.syvavex.dominoes.game.model.GameState;
import com.galrodex.dominoeslive.R;
import com.zenberel.utils.DIPConvertor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CompassView {
	public static final int COMPASS_WIDTH = DIPConvertor.dptopx(48);
	public static final int COMPASS_HEIGHT = DIPConvertor.dptopx(48);

	/**
	 * A side holding UNKNOWN draws no number.
	 */
	public static final int UNKNOWN = -1;

	/**
	 * Bold flags mark the sides changed by the latest setPips call.
	 */
	private boolean lb = false;
	private int left = UNKNOWN;
	private boolean tb = false;
	private int top = UNKNOWN;
	private boolean rb = false;
	private int right = UNKNOWN;
	private boolean bb = false;
	private int bottom = UNKNOWN;

	private int textureId;

	private RectF frame;
	private boolean textureNeedsRedraw = true;

	/**
	 * Direct buffers in native order, which GL10 pointer calls need; 256 bytes hold 64 floats, of
	 * which eight are used.
	 */
	private FloatBuffer textureCoordinates = ByteBuffer.allocateDirect(256)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	private FloatBuffer vertexCoordinates = ByteBuffer.allocateDirect(256)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	private TextPaint paint, boldPaint;
	private Bitmap compassImage;

	public CompassView(Context context) {
		paint = new TextPaint();
		paint.setTextSize(DIPConvertor.dptopx(10));
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);

		paint.setTypeface(Typeface.DEFAULT);
		paint.setColor(0xFFF2DA28);
		boldPaint = new TextPaint(paint);
		boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
		compassImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass);
	}

	private static int generateTextureId(GL10 gl) {
		int[] textureIds = new int[1];

		gl.glGenTextures(1, textureIds, 0);
		return textureIds[0];
	}

	public void regenerateTexture(GL10 gl) {
		// A textureId of 0 means no texture has been generated yet, so there is nothing to delete.
		if (textureId != 0) {
			int[] textureIds = new int[1];
			textureIds[0] = textureId;
			gl.glDeleteTextures(1, textureIds, 0);
		}

		textureId = generateTextureId(gl);
		// The used area is 6s square. The image is drawn at offset (s, s), and the numbers sit in
		// the margins at 1dp and at 5s. The bitmap is rounded up to a power of two, at least 32,
		// and u and v crop to the used part. Example: s of 12 px gives w 72, po2w 128 and u
		// 0.5625.
		int s = DIPConvertor.dptopx(8);
		int w = s * 6, h = s * 6;
		int po2w = 32, po2h = 32;
		while (po2w < w)
			po2w *= 2;
		while (po2h < h)
			po2h *= 2;
		float u = (float) w / po2w;
		float v = (float) h / po2h;
		textureCoordinates.clear();
		// The order matches setFrame's vertices (left-bottom, right-bottom, left-top, right-top),
		// which pairs bitmap row 0 with frame.top.
		textureCoordinates.put(new float[] { 0, v, u, v, 0, 0, u, 0 });
		Bitmap bitmap = Bitmap.createBitmap(po2w, po2h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawBitmap(compassImage, s, s, null);

		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so subtracting half of it moves the baseline below the middle and
		// centres the digits vertically.
		int textHeight2 = (int) (fm.ascent / 2);

		if (left != UNKNOWN) {
			canvas.drawText(Integer.toString(left), 0 + DIPConvertor.dptopx(1), h / 2 - textHeight2
					- DIPConvertor.dptopx(1), lb ? boldPaint : paint);
		}

		if (top != UNKNOWN) {
			canvas.drawText(Integer.toString(top), w / 2 - DIPConvertor.dptopx(3),
					DIPConvertor.dptopx(9), tb ? boldPaint : paint);
		}

		if (right != UNKNOWN) {
			canvas.drawText(Integer.toString(right), s * 5 + DIPConvertor.dptopx(1), h / 2
					- textHeight2 - DIPConvertor.dptopx(1), rb ? boldPaint : paint);
		}

		if (bottom != UNKNOWN) {
			canvas.drawText(Integer.toString(bottom), w / 2 - DIPConvertor.dptopx(3), h
					- DIPConvertor.dptopx(2), bb ? boldPaint : paint);
		}

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// texImage2D has copied the pixels into GL, so the bitmap can be released.
		bitmap.recycle();
	}

	public RectF getFrame() {
		return frame;
	}

	public void setFrame(RectF frame) {
		this.frame = frame;
		vertexCoordinates.clear();
		vertexCoordinates
				.put(new float[] { frame.left, frame.bottom, frame.right, frame.bottom, frame.left,
						frame.top, frame.right, frame.top });
	}

	public void render(GL10 gl) {
		if (textureNeedsRedraw) {
			regenerateTexture(gl);
			textureNeedsRedraw = false;
		}

		// put left each buffer's position at its end, and GL reads from the current position, so
		// both are rewound before use.
		textureCoordinates.rewind();
		vertexCoordinates.rewind();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		textureCoordinates.rewind();
		vertexCoordinates.rewind();
	}

	public void setPips(int left, int top, int right, int bottom) {
		// Any change clears all bold flags, then each changed side is bolded and triggers a
		// redraw. An identical call keeps the previous highlights and skips the redraw. Example:
		// going from (3, 5, -1, -1) to (3, 6, -1, -1) bolds only top.
		if (this.left != left || this.top != top || this.right != right || this.bottom != bottom) {
			lb = false;
			rb = false;
			tb = false;
			bb = false;
		}
		if (this.left != left) {
			this.left = left;
			lb = true;
			textureNeedsRedraw = true;
		}
		if (this.top != top) {
			this.top = top;
			tb = true;
			textureNeedsRedraw = true;
		}
		if (this.right != right) {
			this.right = right;
			rb = true;
			textureNeedsRedraw = true;
		}
		if (this.bottom != bottom) {
			this.bottom = bottom;
			bb = true;
			textureNeedsRedraw = true;
		}
	}

	/**
	 * Sets one side and bolds only that side. It always requests a redraw, even when the value is
	 * unchanged, and a null dir throws NullPointerException at the switch.
	 */
	public void setPips(GameState.Dir dir, int pips) {
		lb = false;
		rb = false;
		tb = false;
		bb = false;
		switch (dir) {
		case LEFT:
			lb = true;
			left = pips;
			break;
		case TOP:
			tb = true;
			top = pips;
			break;
		case RIGHT:
			rb = true;
			right = pips;
			break;
		case BOTTOM:
			bb = true;
			bottom = pips;
			break;
		}

		textureNeedsRedraw = true;
	}
}
