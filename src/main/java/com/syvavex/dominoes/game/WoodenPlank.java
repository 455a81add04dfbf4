/*
 * Fills any rectangle with the wood drawable at one texel per unit, so the grain stays fixed in
 * place as the rectangle moves or resizes. The constructor decodes the resource, uploads it to a
 * GL texture and recycles the bitmap. render writes the rectangle's four corners and matching
 * texture coordinates, then draws them as a triangle strip.
 */
package com.syvavex.dominoes.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.syvavex.dominoes.DominoesApplication;
import com.galrodex.dominoeslive.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class WoodenPlank {
	private FloatBuffer textureCoordinates;
	private FloatBuffer vertexCoordinates;

	private int openglTexture;
	private int textureWidth;
	private int textureHeight;

	private void generateBuffers() {
		textureCoordinates = ByteBuffer.allocateDirect(4 * 2 * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		vertexCoordinates = ByteBuffer.allocateDirect(4 * 2 * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	private static int generateTextureId(GL10 gl) {
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		return ids[0];
	}

	WoodenPlank(GL10 gl) {
		generateBuffers();
		Bitmap bitmap = BitmapFactory.decodeResource(DominoesApplication.getInstance().getResources(), R.drawable.wood);
		loadTexture(gl, bitmap);
		bitmap.recycle();
	}

	private void loadTexture(GL10 gl, Bitmap bitmap) {
		textureWidth = bitmap.getWidth();
		textureHeight = bitmap.getHeight();

		openglTexture = generateTextureId(gl);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	void render(GL10 gl, float x, float y, float w, float h) {
		// Each call writes the same eight floats from index 0, because the rewind below resets the
		// position after the puts.
		vertexCoordinates.put(new float[] { x, y, x + w, y, x, y + h, x + w, y + h });
		// For a 256-wide texture, x = 128 and w = 512 give u1 = 0.5 and u2 = 2.5. Values past 1
		// repeat the image under GL's default wrap mode, which this class leaves unchanged.
		float u1 = x / textureWidth;
		float u2 = (x + w) / textureWidth;
		float v1 = y / textureHeight;
		float v2 = (y + h) / textureHeight;
		textureCoordinates.put(new float[] { u1, v1, u2, v1, u1, v2, u2, v2 });

		gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);
		textureCoordinates.rewind();
		vertexCoordinates.rewind();
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
