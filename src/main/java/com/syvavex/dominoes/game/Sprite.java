/*
 * Draws one bitmap as a textured rectangle. The constructor copies the bitmap into a power-of-two
 * texture, at least 16 per side, and stores texture coordinates covering only the bitmap's area,
 * optionally mirrored. setFrame supplies the rectangle, and render draws it as a four-vertex
 * triangle strip when visible. setFrame must be called before the first visible render, because
 * render reads the vertex buffer it fills.
 */
package com.syvavex.dominoes.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Sprite {
	/**
	 * 256 bytes, or 64 floats; only 8 are used.
	 */
	private FloatBuffer textureCoordinates = ByteBuffer.allocateDirect(4 * 2 * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	private FloatBuffer vertexCoordinates = ByteBuffer.allocateDirect(4 * 2 * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	private RectF frame;
	private boolean visible;
	private int textureId;
	private Point actualSize;

	public Sprite(GL10 gl, Bitmap bitmap, boolean mirroredX, boolean mirroredY) {
		actualSize = new Point(bitmap.getWidth(), bitmap.getHeight());
		createTexture(gl, bitmap, mirroredX, mirroredY);
	}

	private void createTexture(GL10 gl, Bitmap origin, boolean mirroredX, boolean mirroredY) {
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		textureId = ids[0];

		int w = actualSize.x;
		int h = actualSize.y;
		// For example, a 100x40 bitmap gets a 128x64 texture, so startX = 100/128 = 0.78125 and
		// startY = 40/64 = 0.625.
		int textureWidth = 16;
		while (textureWidth < w) {
			textureWidth *= 2;
		}
		int textureHeight = 16;
		while (textureHeight < h) {
			textureHeight *= 2;
		}
		float startX = (float) w / (float) textureWidth;
		float startY = (float) h / (float) textureHeight;

		// Mirroring swaps the ends. Without it, the frame's bottom edge gets the bitmap's last row
		// (v = startY) and its top edge gets row 0.
		float u1 = mirroredX ? startX : 0;
		float u2 = mirroredX ? 0 : startX;
		float v1 = mirroredY ? 0 : startY;
		float v2 = mirroredY ? startY : 0;

		textureCoordinates.clear();
		textureCoordinates.put(new float[] { u1, v1, u2, v1, u1, v2, u2, v2 });

		// The bitmap sits at the padded texture's origin; the texture coordinates never reach the
		// padding.
		Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(origin, 0, 0, null);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// Only the padded copy is recycled here, not the caller's bitmap.
		bitmap.recycle();
	}

	public RectF getFrame() {
		return frame;
	}

	/**
	 * The vertices are copied now, so later edits to the same RectF have no effect until setFrame
	 * is called again.
	 */
	public void setFrame(RectF frame) {
		this.frame = frame;
		vertexCoordinates.clear();
		vertexCoordinates.put(new float[] { frame.left, frame.bottom, frame.right, frame.bottom, frame.left, frame.top, frame.right, frame.top });
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void render(GL10 gl) {
		if (!visible) return;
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
	 * This is the bitmap's size, not the padded texture's.
	 */
	public int getWidth() {
		return actualSize.x;
	}

	public int getHeight() {
		return actualSize.y;
	}

}
