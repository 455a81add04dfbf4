/*
 * Draws up to four selector rectangles per frame from one texture atlas. The constructor loads
 * selector.png from assets and uploads it as a mipmapped GL texture. Each addSelector call then
 * appends two triangles of vertex and texture coordinates to direct buffers, and render draws all
 * that was appended since the last render and resets the count. The atlas holds three cells of
 * RAW_WIDTH by RAW_HEIGHT pixels side by side with one-pixel gaps, chosen by Type.
 */
package com.syvavex.dominoes.game;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.syvavex.dominoes.DominoesApplication;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Selector {
	private static final String SELECTORE_TEXTURE = "selector.png";
	private static final float RAW_WIDTH = 32;
	private static final float RAW_HEIGHT = 58;
	public static final float WIDTH = DisplayParameters.scale((int) RAW_WIDTH);
	public static final float HEIGHT = DisplayParameters.scale((int) RAW_HEIGHT);
	/**
	 * The most addSelector calls allowed between two render calls.
	 */
	private static final int MAX = 4;
	private static final int VERTEXES_PER_SELECTOR = 6;

	private FloatBuffer textureCoordinates;
	private FloatBuffer vertexCoordinates;

	private float U;
	private float V;
	private float offsetU1, offsetU2;

	private int selectorsAdded = 0;

	private int openglTexture;
	private int textureWidth;
	private int textureHeight;

	private void generateBuffers() {
		// 1536 bytes hold 384 floats, room for 32 selectors of 12 floats each, more than MAX
		// needs.
		textureCoordinates = ByteBuffer.allocateDirect(1536).order(ByteOrder.nativeOrder())
				.asFloatBuffer();

		vertexCoordinates = ByteBuffer.allocateDirect(1536).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
	}

	private static int generateTextureId(GL10 gl) {
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		return ids[0];
	}

	/**
	 * Any failure to open or decode the asset becomes a RuntimeException; the stream is closed
	 * either way.
	 */
	Selector(GL10 gl) {
		InputStream istream = null;
		Bitmap source;
		try {
			istream = DominoesApplication.getInstance().getAssets().open(SELECTORE_TEXTURE);
			source = BitmapFactory.decodeStream(istream);
		} catch (Exception e) {
			throw new RuntimeException("Cannot load file named " + SELECTORE_TEXTURE);
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		generateBuffers();
		loadTexture(gl, source);
	}

	/**
	 * Uploads each level by halving both sides, never below 1. It stops after the level where both
	 * sides reach 1; e.g. 128x64 gives levels 0-7, ending at 1x1. Each bitmap, including the one passed in, is
	 * recycled once its half-size copy exists.
	 */
	private void buildMipmap(GL10 gl, Bitmap bm, int texture) {
		int level = 0;
		int height = bm.getHeight();
		int width = bm.getWidth();

		while (true) {
			if (height < 1 && width < 1) {
				break;
			}
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bm, 0);

			if (height == 1 && width == 1) {
				break;
			}

			level++;
			height = Math.max(1, height / 2);
			width = Math.max(1, width / 2);
			Bitmap bitmap2 = Bitmap.createScaledBitmap(bm, width, height, true);

			bm.recycle();
			bm = bitmap2;
		}
	}

	private void loadTexture(GL10 gl, Bitmap bitmap) {
		textureWidth = bitmap.getWidth();
		textureHeight = bitmap.getHeight();

		// These are fractions of the texture width. For a 128-pixel-wide texture, U = 32/128 =
		// 0.25, offsetU1 = 33/128 ≈ 0.258 (second cell) and offsetU2 = 66/128 ≈ 0.516 (third
		// cell).
		U = RAW_WIDTH / textureWidth;
		V = RAW_HEIGHT / textureHeight;
		offsetU1 = (RAW_WIDTH + 1) / textureWidth;
		offsetU2 = 2 * (RAW_WIDTH + 1) / textureWidth;

		// x & (x - 1) clears the lowest set bit, so the result is zero only for powers of two: 128
		// & 127 = 0, but 96 & 95 = 64.
		if (textureWidth == 0 || textureHeight == 0 || (textureWidth & (textureWidth - 1)) != 0 || (textureHeight & (textureHeight - 1)) != 0) {
			throw new RuntimeException("Texture size must be a power of 2"); //$NON-NLS-1$
		}

		openglTexture = generateTextureId(gl);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// With GL11, setting GL_GENERATE_MIPMAP before the upload lets GL build the levels.
		// Otherwise buildMipmap builds them, and it recycles the bitmap passed in.
		if (gl instanceof GL11) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		} else {
			buildMipmap(gl, bitmap, openglTexture);
		}

	}

	@SuppressLint("FloatMath")
	void addSelector(GL10 gl, Type type, BoneView.Position position) {
		// The count rises before the check, so the fifth call before a render throws.
		selectorsAdded++;
		if (selectorsAdded > MAX) {
			throw new IllegalStateException(Integer.toString(selectorsAdded) + " " + Integer.toString(MAX)); //$NON-NLS-1$
		}
		float[] textureCoords = new float[VERTEXES_PER_SELECTOR * 2];
		float[] vertexCoords = new float[VERTEXES_PER_SELECTOR * 2];

		// The rectangle is split into two triangles: bottom-left, top-left, top-right, and
		// bottom-left, top-right, bottom-right.
		vertexCoords[0] = position.getBottomLeftCorner().x;
		vertexCoords[1] = position.getBottomLeftCorner().y;

		vertexCoords[2] = position.getTopLeftCorner().x;
		vertexCoords[3] = position.getTopLeftCorner().y;

		vertexCoords[4] = position.getTopRightCorner().x;
		vertexCoords[5] = position.getTopRightCorner().y;

		vertexCoords[6] = position.getBottomLeftCorner().x;
		vertexCoords[7] = position.getBottomLeftCorner().y;

		vertexCoords[8] = position.getTopRightCorner().x;
		vertexCoords[9] = position.getTopRightCorner().y;

		vertexCoords[10] = position.getBottomRightCorner().x;
		vertexCoords[11] = position.getBottomRightCorner().y;

		vertexCoordinates.put(vertexCoords);

		float u1;
		float u2;
		float v1;
		float v2;

		// At 180 degrees u1 and u2 swap, which mirrors the cell horizontally; any other angle
		// draws it unmirrored.
		if (position.getAngle() == 180) {
			u1 = U;
			u2 = 0;
		} else {
			u1 = 0;
			u2 = U;
		}
		v1 = 0;
		v2 = V;

		// Each texture pair goes with the vertex at the same index. EMPTY reads the first cell;
		// RED and GREEN shift by one and two cell widths plus gaps.
		if (type == Type.EMPTY) {
			// top left
			textureCoords[0] = u1;
			textureCoords[1] = v1;

			textureCoords[2] = u1;
			textureCoords[3] = v2;

			textureCoords[4] = u2;
			textureCoords[5] = v2;

			textureCoords[6] = u1;
			textureCoords[7] = v1;

			textureCoords[8] = u2;
			textureCoords[9] = v2;

			textureCoords[10] = u2;
			textureCoords[11] = v1;

			textureCoordinates.put(textureCoords);
		} else if (type == Type.RED) {
			textureCoords[0] = u1 + offsetU1;
			textureCoords[1] = v1;

			textureCoords[2] = u1 + offsetU1;
			textureCoords[3] = v2;

			textureCoords[4] = u2 + offsetU1;
			textureCoords[5] = v2;

			textureCoords[6] = u1 + offsetU1;
			textureCoords[7] = v1;

			textureCoords[8] = u2 + offsetU1;
			textureCoords[9] = v2;

			textureCoords[10] = u2 + offsetU1;
			textureCoords[11] = v1;

			textureCoordinates.put(textureCoords);
		} else if (type == Type.GREEN) {
			textureCoords[0] = u1 + offsetU2;
			textureCoords[1] = v1;

			textureCoords[2] = u1 + offsetU2;
			textureCoords[3] = v2;

			textureCoords[4] = u2 + offsetU2;
			textureCoords[5] = v2;

			textureCoords[6] = u1 + offsetU2;
			textureCoords[7] = v1;

			textureCoords[8] = u2 + offsetU2;
			textureCoords[9] = v2;

			textureCoords[10] = u2 + offsetU2;
			textureCoords[11] = v1;

			textureCoordinates.put(textureCoords);
		}
	}

	/**
	 * The rewind makes GL read from index 0. The second rewind and the reset of the count let the
	 * next addSelector overwrite the buffers from the start.
	 */
	void render(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);
		textureCoordinates.rewind();
		vertexCoordinates.rewind();
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, selectorsAdded * VERTEXES_PER_SELECTOR);

		textureCoordinates.rewind();
		vertexCoordinates.rewind();
		selectorsAdded = 0;
	}

	public enum Type {
		EMPTY, GREEN, RED;
	}

}
