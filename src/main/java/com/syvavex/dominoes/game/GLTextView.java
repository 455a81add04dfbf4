package com.syvavex.dominoes.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zenberel.utils.DIPConvertor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A utility class that serves like a simple TextView, but rendering directly 
 * inside an OpenGL context instead of UI thread.
 * 
 */
public class GLTextView {

	/**
	 * Returns a {@link RectF} instance describing the size and location of the
	 * text view on the screen
	 * 
	 * @return the location and size of the text view
	 */
	public RectF getFrame() {
		return frame;
	}

	/**
	 * Specify a new location and size for the text view
	 * 
	 * @param frame
	 *            the location and size of the text view
	 */
	public void setFrame(RectF frame) {
		// Any frame change forces a new texture on the next render, because texture size follows
		// the frame size.
		textureNeedsResize = true;

		// Frame is in GL coordinates with top above bottom. The vertices are taken once from the
		// values here, so later edits to the same RectF do not move the quad.
		this.frame = frame;
		vertexCoordinates.clear();
		vertexCoordinates.put(new float[] { frame.left, frame.bottom,
				frame.right, frame.bottom, frame.left, frame.top, frame.right,
				frame.top });
	}

	/**
	 * Returns the text being displayed in the text view
	 * 
	 * @return the text being displayed in the text view
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text to be displayed in the text view
	 * 
	 * @param text
	 *            text to be displayed in the text view
	 */
	public void setText(String text) {
		this.text = text;
		textureNeedsRedraw = true;
	}

	private FloatBuffer textureCoordinates;
	private FloatBuffer vertexCoordinates;

	private int textureId;

	private RectF frame;
	private String text;

	private TextPaint paint;

	private boolean visible = true;

	private int backgroundColor;

	private static int generateTextureId(GL10 gl) {
		final int[] id = new int[1];
		gl.glGenTextures(1, id, 0);
		return id[0];
	}

	public GLTextView() {
		// 256 bytes hold 64 floats, but a quad only uses eight.
		textureCoordinates = ByteBuffer.allocateDirect(256)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexCoordinates = ByteBuffer.allocateDirect(256)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		paint = new TextPaint();
		paint.setTextSize(DIPConvertor.dptopx(12));
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Align.LEFT);
		paint.setAntiAlias(true);
	}

	/**
	 * Call on the GL thread with frame already set. Deleting the previous texture first means each
	 * view holds at most one texture.
	 */
	void regenerateTexture(GL10 gl) {
		if (textureId != 0) {
			gl.glDeleteTextures(1, new int[] { textureId }, 0);
		}
		textureId = generateTextureId(gl);

		int iw = (int) (frame.right - frame.left);
		int ih = (int) (frame.top - frame.bottom);

		// Texture sides are powers of two no smaller than 32, e.g. a 100x40 frame gets a 128x64
		// texture.
		int textureWidth = 32;
		int textureHeight = 32;

		while (textureWidth < iw) {
			textureWidth *= 2;
		}

		while (textureHeight < ih) {
			textureHeight *= 2;
		}

		// Fraction of the texture the frame covers: for 100x40 in 128x64, tx = 0.78 and ty =
		// 0.625.
		float tx = (float) iw / (float) textureWidth;
		float ty = (float) ih / (float) textureHeight;

		textureCoordinates.clear();
		// Bitmap rows run top-down while frame y runs bottom-up, so ty is paired with the bottom
		// vertices to keep the text upright.
		textureCoordinates.put(new float[] { 0, ty, tx, ty, 0, 0, tx, 0 });

		Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);

		// Zero leaves the bitmap fully transparent behind the text.
		if (backgroundColor != 0) {
			c.drawColor(backgroundColor);
		}

		// Lines wrap at frame width; lines below the frame height fall outside the mapped area and
		// are not shown.
		StaticLayout layout = new StaticLayout(text, paint, iw,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		// The paint's alignment anchors each line at its x position, so the canvas is shifted to
		// keep centred or right-aligned text inside the frame.
		if (paint.getTextAlign() == Align.CENTER) {
			c.translate(iw / 2, 0);
		} else if (paint.getTextAlign() == Align.RIGHT) {
			c.translate(iw, 0);
		}

		layout.draw(c);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// The pixels are already uploaded to GL, so the bitmap can be released at once.
		bitmap.recycle();
	}

	private boolean textureNeedsResize;
	private boolean textureNeedsRedraw;

	/**
	 * Renders the text view on the specified {@link GL10} context
	 * 
	 * @param gl
	 *            the context to render to
	 */
	public void render(GL10 gl) {
		// Empty or hidden views draw nothing and keep pending texture updates until they are shown
		// with text.
		if (TextUtils.isEmpty(text) || !visible) {
			return;
		}

		if (textureNeedsRedraw || textureNeedsResize) {
			regenerateTexture(gl);
			textureNeedsRedraw = false;
			textureNeedsResize = false;
		}

		// GL reads from the buffer position, so both buffers are rewound before drawing and again
		// afterwards for the next frame.
		textureCoordinates.rewind();
		vertexCoordinates.rewind();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		textureCoordinates.rewind();
		vertexCoordinates.rewind();
	}

	/**
	 * Returns the {@link TextPaint} instance used to render text in the text
	 * view. You should modify the properties of this instance in order to
	 * change the text view's color, size and so on
	 * 
	 * @return the text view's text paint
	 */
	public TextPaint getTextPaint() {
		return paint;
	}

	/**
	 * @return the backgroundColor
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * @param backgroundColor
	 *            the backgroundColor to set
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		textureNeedsRedraw = true;

	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible
	 *            the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
