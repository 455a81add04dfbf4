/*
 * Draws a zoom button from one drawable that holds four states in a 2x2 grid. The constructor pads
 * the drawable into a power-of-two texture, at least 8 per side, and uploads it. setFrame fixes
 * the rectangle, and render picks the quarter matching pressed (column) and zoomedIn (row) and
 * draws it as a triangle strip. getWidth and getHeight report one cell, half the drawable on each
 * side.
 */
package com.syvavex.dominoes.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLUtils;

import com.galrodex.dominoeslive.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ZoomButton {
	/**
	 * 256 bytes, or 64 floats; 8 of each are used.
	 */
	private FloatBuffer textureCoordinates = ByteBuffer.allocateDirect(4 * 2 * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private FloatBuffer vertexCoordinates = ByteBuffer.allocateDirect(4 * 2 * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	private RectF frame;
	/**
	 * Visible from construction.
	 */
	private boolean visible = true;
	private boolean pressed;

	private int textureId;
	private Point actualSize;
	private Point textureSize = new Point();
	private boolean zoomedIn;

	public ZoomButton(GL10 gl, Context context) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_button);
		actualSize = new Point(bitmap.getWidth(), bitmap.getHeight());
		createTexture(gl, bitmap);
	}

	private void createTexture(GL10 gl, Bitmap origin) {
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		textureId = ids[0];

		// For example, a 120x60 drawable gets a 128x64 texture.
		textureSize.x = 8;
		textureSize.y = 8;
		while (textureSize.x < actualSize.x) {
			textureSize.x *= 2;
		}
		while (textureSize.y < actualSize.y) {
			textureSize.y *= 2;
		}

		Bitmap bitmap = Bitmap.createBitmap(textureSize.x, textureSize.y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(origin, 0, 0, null);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		bitmap.recycle();
	}

	public RectF getFrame() {
		return frame;
	}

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
		float startX = (float) actualSize.x / (float) textureSize.x;
		float startY = (float) actualSize.y / (float) textureSize.y;

		// The texture holds four states: columns for pressed, rows for zoomed in
		float u1 = pressed ? startX / 2 : 0;
		// With neither flag set, u runs 0 to startX/2 and v runs 0 to startY/2, the top-left cell.
		float u2 = pressed ? startX : startX / 2;
		float v1 = zoomedIn ? startY / 2 : 0;
		float v2 = zoomedIn ? startY : startY / 2;

		// Rebuilt on each render, so setPressed and setZoomedIn show on the next frame with no
		// other call.
		textureCoordinates.clear();
		// The bottom vertices take v2, so the cell's lower rows meet the frame's bottom edge.
		textureCoordinates.put(new float[] { u1, v2, u2, v2, u1, v1, u2, v1 });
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
	 * One column of the grid; for a 120-pixel-wide drawable this is 60.
	 */
	public int getWidth() {
		return actualSize.x / 2;
	}

	public int getHeight() {
		return actualSize.y / 2;
	}

	public boolean isZoomedIn() {
		return zoomedIn;
	}

	/**
	 * Only changes which row the next render draws.
	 */
	public void setZoomedIn(boolean zoomedIn) {
		this.zoomedIn = zoomedIn;
	}

	public boolean isPressed() {
		return pressed;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

}
