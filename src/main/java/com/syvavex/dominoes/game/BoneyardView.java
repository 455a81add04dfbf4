/*
 * Computes where each boneyard bone is drawn inside a WIDTH by HEIGHT strip. It spreads the bones
 * over ten slots with varying tilts, then shifts each one so its rotated box stays inside the
 * strip.
 */
package com.syvavex.dominoes.game;

import android.graphics.RectF;

import com.zenberel.utils.DIPConvertor;

import javax.microedition.khronos.opengles.GL10;

public class BoneyardView {

	public static final float WIDTH = DisplayParameters.scale(100);
	public static final float HEIGHT = DisplayParameters.scale(36);

	BoneyardView(GL10 gl) {
	}

	BoneView.Position positionForBone(int boneIndex) {
		float x = DIPConvertor.dptopx(4) + (WIDTH - DIPConvertor.dptopx(8)) / 10 * boneIndex;
		float y = HEIGHT / 2 + DIPConvertor.dptopx(1);
		// Example: index 3 gives 39, folded to -11, which normalizeAngle turns into 349. Folding
		// keeps each tilt within (-25, 25].
		float angle = boneIndex * 13;
		while (x > WIDTH - BoneView.OPPONENT_WIDTH / 2)
			x -= WIDTH;
		while (angle > 25)
			angle -= 50;
		
		BoneView.Position p = new BoneView.Position(x, y, BoneView.OPPONENT_WIDTH, BoneView.OPPONENT_HEIGHT, angle);
		p.normalizeAngle();
		RectF box = p.getBoundingRect();

		// check box.left > 0
		if (box.left < 0) {
			p.move(-box.left, 0);
		} else if (box.right > WIDTH) {
			p.move(WIDTH - box.right, 0);
		}
		if (box.bottom < 0) {
			p.move(0, -box.bottom);
		} else if (box.top > HEIGHT) {
			p.move(0, HEIGHT - box.top);
		}

		return p;
	}
}
