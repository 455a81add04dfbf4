package com.syvavex.dominoes.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLUtils;

import com.syvavex.dominoes.DominoesApplication;
import com.syvavex.dominoes.game.model.Bone;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * This class is created to speed up rendering of bones on screen. The idea is 
 * to generate a texture on the fly and put mapping of similar bones to one texture. 
 * The opengl can simply take from the buffer all part of the texture that match
 * to the place to render.
 */
public class BonePainter {
	// bones' rendering
	private FloatBuffer vertexCoordinates;
	/**
	 * Filled in lockstep with vertexCoordinates by addBone, 12 floats per bone in each, and
	 * rewound after every draw.
	 */
	private FloatBuffer textureCoordinates;
	// numbers of rendered objects
	private int bonesAdded;
	// texture handler in opengl
	private int openglTexture;
	// texture size
	private int textureHeight, textureWidth;
	// size of bone's texture size
	private float U, V;
	// number of rendered bones per frame
	private static final int MAX_BONES = ((DominoesApplication) DominoesApplication.getInstance()).allowBoardTesting() ? 300 : 28;
	// on 1 bone exists 6 verticies
	private static final int VERTEXES_PER_BONE = 6;

	// size of the bone image
	public static final float BONE_IMAGE_HEIGHT = 82f;
	/**
	 * Each atlas cell is the image plus a 1 px gap, 44 x 83. Six columns span 264 px and five rows
	 * span 415 px, both within the 512 px texture.
	 */
	public static final float BONE_IMAGE_WIDTH = 43f;

	/**
	 * Builds the 512x512 atlas at runtime. The 28 distinct faces go in getBonewIndex order, six
	 * per row, with the back in cell 28.
	 */
	private class Texture {

		private final String POINT_PATH = "point.png";
		private final String FRONT_PATH = "v.png";
		private final String BACK_PATH = "back.png";
		private static final int WIDTH = 512;
		private static final int HEIGHT = 512;
		private static final int POINT_SIZE = 12;
		private Bitmap texture;
		private Canvas textureCanvas;
		private Bitmap point;
		private Bitmap front;
		private Bitmap back;

		public Bitmap generate() {
			texture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
			textureCanvas = new Canvas(texture);

			// load usual dominoes components
			InputStream istream = null;
			// Any failure to open or decode an asset aborts atlas generation with a
			// RuntimeException.
			try {
				istream = DominoesApplication.getInstance().getAssets().open(POINT_PATH);
				point = BitmapFactory.decodeStream(istream);
				istream.close();
				istream = DominoesApplication.getInstance().getAssets().open(FRONT_PATH);
				front = BitmapFactory.decodeStream(istream);
				istream.close();
				istream = DominoesApplication.getInstance().getAssets().open(BACK_PATH);
				back = BitmapFactory.decodeStream(istream);
			} catch (Exception e) {
				throw new RuntimeException("Cannot load assets");
			} finally {
				if (istream != null)
					try {
						istream.close();
					} catch (Exception e) {
						// nothing to do here
					}
			}
			
			// draw all standard dominoes tiles
			for (int i = 0; i <= 6; i++)
				for (int j = 0; j <= 6; j++) {
					// Pairs with i > j also map to cell 28. Drawing the back after this loop is
					// what leaves the back image in that cell.
					drawBone(i, j);
					drawPoints(i, j);
				}

			// draw back side of the bone
			drawBone(-1, -1);

			return texture;
		}

		private void drawMarker(int x, int y) {
			int cellY = (getBonewIndex(x, y) - getBonewIndex(x, y) % 6) / 6;
			int cellX = getBonewIndex(x, y) % 6;
			Paint p = new Paint();
			p.setColor(Color.RED);
			textureCanvas.drawCircle(cellX * (BONE_IMAGE_WIDTH + 1) + 2f, cellY * (BONE_IMAGE_HEIGHT + 1) + 2f, 2f, p);
		}

		private void drawBone(int x, int y) {
			// (index - index % 6) / 6 is index / 6. For example, index 14 gives row 2, column 2
			// and origin (88, 166).
			int cellY = (getBonewIndex(x, y) - getBonewIndex(x, y) % 6) / 6;
			int cellX = getBonewIndex(x, y) % 6;
			if ((x == -1) && (y == -1))
				textureCanvas.drawBitmap(back, cellX * (BONE_IMAGE_WIDTH + 1), cellY * (BONE_IMAGE_HEIGHT + 1), null);
			else
				textureCanvas.drawBitmap(front, cellX * (BONE_IMAGE_WIDTH + 1), cellY * (BONE_IMAGE_HEIGHT + 1), null);
		}

		private void drawPoints(int x, int y) {
			// Only faces 0-6 get pips, so the back (-1, -1) returns here.
			if ((x < 0) || (y < 0) || (x > 6) || (y > 6)) return;
			int cellY = (getBonewIndex(x, y) - getBonewIndex(x, y) % 6) / 6;
			int cellX = (int) ((BONE_IMAGE_WIDTH + 1) * (getBonewIndex(x, y) % 6));
			int top = (int) ((BONE_IMAGE_HEIGHT + 1) * cellY);
			// Pip anchors within a cell's upper half. The x offsets are 4, 15 and 26, and the y
			// offsets are 4, 14 and 24.
			int p1x = cellX + POINT_SIZE / 3, p1y = top + POINT_SIZE / 3;
			int p2x = cellX + POINT_SIZE + 3, p2y = top + POINT_SIZE + 2;
			int p3x = cellX + POINT_SIZE * 2 + 2, p3y = top + POINT_SIZE * 2;

			// x pips go in the upper half of the face. A value of 0 matches no case and leaves
			// that half blank.
			switch (x) {
				case 1:
					textureCanvas.drawBitmap(point, p2x, p2y, null);
					break;
				case 2:
					textureCanvas.drawBitmap(point, p1x, p3y, null);
					textureCanvas.drawBitmap(point, p3x, p1y, null);
					break;
				case 3:
					textureCanvas.drawBitmap(point, p1x, p3y, null);
					textureCanvas.drawBitmap(point, p3x, p1y, null);
					textureCanvas.drawBitmap(point, p2x, p2y, null);
					break;
				case 4:
					textureCanvas.drawBitmap(point, p1x, p1y, null);
					textureCanvas.drawBitmap(point, p1x, p3y, null);
					textureCanvas.drawBitmap(point, p3x, p1y, null);
					textureCanvas.drawBitmap(point, p3x, p3y, null);
					break;
				case 5:
					textureCanvas.drawBitmap(point, p1x, p1y, null);
					textureCanvas.drawBitmap(point, p1x, p3y, null);
					textureCanvas.drawBitmap(point, p3x, p1y, null);
					textureCanvas.drawBitmap(point, p3x, p3y, null);
					textureCanvas.drawBitmap(point, p2x, p2y, null);
					break;
				case 6:
					textureCanvas.drawBitmap(point, p1x, p1y, null);
					textureCanvas.drawBitmap(point, p1x, p3y, null);
					textureCanvas.drawBitmap(point, p3x, p1y, null);
					textureCanvas.drawBitmap(point, p3x, p3y, null);
					textureCanvas.drawBitmap(point, p1x, p2y, null);
					textureCanvas.drawBitmap(point, p3x, p2y, null);
					break;
			}

			// Same layout as for x, shifted down by half the bone image (41 px) into the lower
			// half.
			switch (y) {
				case 1:
					textureCanvas.drawBitmap(point, p2x, p2y + BONE_IMAGE_HEIGHT / 2, null);
					break;
				case 2:
					textureCanvas.drawBitmap(point, p1x, p3y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p3x, p1y + BONE_IMAGE_HEIGHT / 2, null);
					break;
				case 3:
					textureCanvas.drawBitmap(point, p1x, p3y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p3x, p1y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p2x, p2y + BONE_IMAGE_HEIGHT / 2, null);
					break;
				case 4:
					textureCanvas.drawBitmap(point, p1x, p1y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p1x, p3y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p3x, p1y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p3x, p3y + BONE_IMAGE_HEIGHT / 2, null);
					break;
				case 5:
					textureCanvas.drawBitmap(point, p1x, p1y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p1x, p3y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p3x, p1y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p3x, p3y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p2x, p2y + BONE_IMAGE_HEIGHT / 2, null);
					break;
				case 6:
					textureCanvas.drawBitmap(point, p1x, p1y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p1x, p3y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p3x, p1y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p3x, p3y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p1x, p2y + BONE_IMAGE_HEIGHT / 2, null);
					textureCanvas.drawBitmap(point, p3x, p2y + BONE_IMAGE_HEIGHT / 2, null);
					break;
			}
		}

	}

	/**
	 * allows to create buffers to operating test image of the tile
	 */
	private void generateBuffers() {
		// Direct native-order buffers, as GL pointer calls need. At 28 bones each buffer gets
		// 10752 bytes, and one bone writes 12 floats (48 bytes).
		textureCoordinates = ByteBuffer.allocateDirect(MAX_BONES * 32 * VERTEXES_PER_BONE * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexCoordinates = ByteBuffer.allocateDirect(MAX_BONES * 32 * VERTEXES_PER_BONE * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	private static int generateTextureId(GL10 gl) {
		int num[] = new int[1];
		gl.glGenTextures(1, num, 0);
		return num[0];
	}

	/**
	 * Register Opengl texture in the making textures table.
	 * Also it build Mipmap to make possible to display
	 * large textures on the small images.
	 * @param gl the main openGL object
	 * @param texture the image to register in the texture tables
	 * @param textureID OpenGL texture ID
	 */
	private void buildMipmap(GL10 gl, Bitmap texture, int textureID) {
		// Mip chain for plain GL10. Each level is uploaded, then both sides are halved until one
		// reaches 1, so 512x512 gives levels 0-9. The break is the real exit.
		int level = 0;
		int height = texture.getHeight();
		int width = texture.getWidth();

		while (height >= 1 || width >= 1) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, texture, 0);

			if (height == 1 || width == 1) {
				break;
			}

			level++;
			height /= 2;
			width /= 2;
			Bitmap bitmap2 = Bitmap.createScaledBitmap(texture, width, height, true);
			// Recycles each level once it is uploaded, including the bitmap passed in, so the
			// caller must not use it afterwards.
			texture.recycle();
			texture = bitmap2;
		}
	}

	/**
	 * Put fabric texture to the opengl table of textures
	 * @param gl the main openGl class
	 * @param image the bitmap of theresulting texture
	 */
	private void loadTexture(GL10 gl, Bitmap image) {
		textureWidth = image.getWidth();
		textureHeight = image.getHeight();
		// Size of one face in texture space: 43/512 ≈ 0.084 and 82/512 ≈ 0.160.
		U = BONE_IMAGE_WIDTH / textureWidth;
		V = BONE_IMAGE_HEIGHT / textureHeight;
		// OpenGL can use only table with a size equal to multi 2
		if ((textureWidth == 0) || (textureHeight == 0) || (textureWidth & (textureWidth - 1)) != 0 || (textureHeight & (textureHeight - 1)) != 0) {
			// n & (n - 1) clears the lowest set bit, so it is zero only for powers of two (512 &
			// 511 == 0, 500 & 499 != 0). Zero is tested separately because 0 & -1 == 0.
			throw new RuntimeException("Texture size must be a power of 2");
		}
		openglTexture = generateTextureId(gl);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);
		// The trilinear min filter samples mip levels, so they must exist. GL11 generates them
		// from level 0; otherwise buildMipmap uploads each one.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);


		if (gl instanceof GL11) {
			// Set before the level 0 upload so that the upload triggers generation.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
		} else {
			buildMipmap(gl, image, openglTexture);
		}

	}

	/**
	 * Basic constructor.
	 * @param gl the main openGL object
	 * @param textureFile the image to load to the openGL tables
	 */
	public BonePainter(GL10 gl, String textureFile) {
		// Creates and uploads a GL texture, so it needs the GL context current. The buffers must
		// exist before any addBone.
		generateBuffers();
		loadTexture(gl, new Texture().generate());
	}
	
	/**
	 * Append one building tile to the table for rendering
	 * it to the screen.
	 * @param bone defines what kind of image should be associated to current place
	 * @param position defines the place of the tile
	 */
	public void addBone(Bone bone, BoneView.Position position) {
		// The counter rises before the check, so the bone past MAX_BONES throws with bonesAdded
		// already incremented.
		bonesAdded++;
		if (bonesAdded > MAX_BONES) 
			throw new RuntimeException("You can't add more than " + MAX_BONES + " bones per render. Change MAX_BONES field in " + BonePainter.class.getSimpleName() + " class.");
		
		// simple quad made from two triangles
		vertexCoordinates.put(new float[] { 
				position.getBottomLeftCorner().x, position.getBottomLeftCorner().y, 
				position.getTopLeftCorner().x, position.getTopLeftCorner().y, 
				position.getTopRightCorner().x, position.getTopRightCorner().y, 
				position.getBottomLeftCorner().x, position.getBottomLeftCorner().y, 
				position.getTopRightCorner().x, position.getTopRightCorner().y, 
				position.getBottomRightCorner().x, position.getBottomRightCorner().y });
		
		// Looks up the face as (top, bottom). getBonewIndex maps only pairs with top <= bottom;
		// reversed pairs fall to the back cell 28.
		UV corner = getLeftCorner(bone.getTopPips(), bone.getBottomPips());
		// Same vertex order as above: bottom corners take v, top corners v + V, left corners u and
		// right corners u + U.
		textureCoordinates.put(new float[] { corner.u, corner.v, 
				corner.u, corner.v + V, corner.u + U, corner.v + V, 
				corner.u, corner.v, corner.u + U, corner.v + V,
				corner.u + U, corner.v });
	}

	/**
	 * Renders all bones added since the previous call.
	 * @param gl the main openGL class to render things
	 */
	public void renderBones(GL10 gl) {
		// nothing to do in case of no bones
		if (bonesAdded == 0) return;
		// assign current bones picture
		gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);
		// rewind buffers to display data
		textureCoordinates.rewind();
		// After addBone the position sits past the last bone. glDrawArrays reads from the start,
		// so both buffers must be rewound first.
		vertexCoordinates.rewind();
		// build binding arrays of texture mapping and vertex mapping
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		// draw all bones that were added
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, bonesAdded * VERTEXES_PER_BONE);
		// rewind buffers to make pure buffer from the beginning
		textureCoordinates.rewind();
		vertexCoordinates.rewind();
		// set zero counter of bones
		bonesAdded = 0;
	}
  
	/**
	 * Top-left corner of a cell in 0-1 texture space, gaps included. For example, (2, 4) gives
	 * index 15, column 3 and row 2, so u = 132/512 ≈ 0.258 and v = 166/512 ≈ 0.324.
	 */
	private UV getLeftCorner(int x, int y){
		UV result = new UV();
		// calculate  similar i position and j position in texture
		int index = getBonewIndex(x, y);
		// x --> column of image
		int columnIndex = index % 6;
		// y --> row of image
		int rowIndex = (index - index % 6) / 6;
		// calculating (now U is in the range 0-1)
		result.u = (BONE_IMAGE_WIDTH + 1) * columnIndex / textureWidth;
		result.v = (BONE_IMAGE_HEIGHT + 1) * rowIndex / textureHeight;
		return result;
	}
	
	/**
	 * Packs a pair with x <= y, both 0-6, into 0-27 in row-major triangular order. Any other pair,
	 * such as (-1, -1) or (3, 1), gives 28, the back cell.
	 */
	private int getBonewIndex(int x, int y){
		int result = 28;
		if ((x == 0) && (y == 0)) result = 0;
		else if ((x == 0) && (y == 1)) result = 1;
		else if ((x == 0) && (y == 2)) result = 2;
		else if ((x == 0) && (y == 3)) result = 3;
		else if ((x == 0) && (y == 4)) result = 4;
		else if ((x == 0) && (y == 5)) result = 5;
		else if ((x == 0) && (y == 6)) result = 6;
		else if ((x == 1) && (y == 1)) result = 7;
		else if ((x == 1) && (y == 2)) result = 8;					
		else if ((x == 1) && (y == 3)) result = 9;
		else if ((x == 1) && (y == 4)) result = 10;
		else if ((x == 1) && (y == 5)) result = 11;
		else if ((x == 1) && (y == 6)) result = 12;
		else if ((x == 2) && (y == 2)) result = 13;
		else if ((x == 2) && (y == 3)) result = 14;
		else if ((x == 2) && (y == 4)) result = 15;
		else if ((x == 2) && (y == 5)) result = 16;					
		else if ((x == 2) && (y == 6)) result = 17;
		else if ((x == 3) && (y == 3)) result = 18;
		else if ((x == 3) && (y == 4)) result = 19;
		else if ((x == 3) && (y == 5)) result = 20;					
		else if ((x == 3) && (y == 6)) result = 21;
		else if ((x == 4) && (y == 4)) result = 22;
		else if ((x == 4) && (y == 5)) result = 23;					
		else if ((x == 4) && (y == 6)) result = 24;
		else if ((x == 5) && (y == 5)) result = 25;					
		else if ((x == 5) && (y == 6)) result = 26;
		else if ((x == 6) && (y == 6)) result = 27;
		return result;
	}
	
	private class UV {
		float u, v;
	}
	
}
