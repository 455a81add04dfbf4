/*
 * Places domino tiles in board coordinates and animates their moves. Position holds a centre, a
 * size and a rotation, and caches the four rotated corners. BoneView keeps the bone's resting
 * Position and, while a move runs, an Animation that getDrawPosition asks for an interpolated
 * frame. Connection vectors run outward from a point on a placed bone, and calculatePosition turns
 * such a vector into the Position of the next bone, so chains are built by alternating the two.
 * Larger y counts as top in getVector and getBoundingRect.
 */
package com.syvavex.dominoes.game;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;

import com.syvavex.dominoes.game.model.Bone;
import com.syvavex.dominoes.game.model.GameState;

public class BoneView {

	public static final int WIDTH = DisplayParameters.scale(26);
	public static final int HEIGHT = DisplayParameters.scale(52);

	public static final int OPPONENT_HEIGHT = DisplayParameters.scale(30);
	public static final int OPPONENT_WIDTH = DisplayParameters.scale(15);
	private Bone bone;
	private Position position;
	/**
	 * Non-null only while a move runs; getDrawPosition clears it after the end time, so
	 * isAnimating stays true until draws continue past that time.
	 */
	private Animation animation;

	BoneView(Bone bone) {
		this.bone = bone;
	}

	BoneView(Bone bone, float x, float y, float angle) {
		this.bone = bone;
		this.position = new Position(x, y, angle);
	}

	BoneView(Bone bone, Position position) {
		this.bone = bone;
		this.position = position;
	}

	public void setPosition(Position p) {
		setPosition(p, false);
	}

	/**
	 * When animated, the current position becomes the start of the move, so a position must
	 * already be set. The new position is stored at once, so getPosition reports the destination
	 * while getDrawPosition still returns intermediate frames.
	 */
	public void setPosition(Position p, boolean animated) {
		if (animated) {
			animation = new Animation(position, p);
		}
		position = p;
	}

	/**
	 * Duration and delay are in milliseconds; during the delay each frame equals the start
	 * position.
	 */
	public void setPosition(Position p, boolean animated, long duration, long delayBeforeStart) {
		if (animated) {
			animation = new Animation(position, p, duration, delayBeforeStart);
		}
		position = p;
	}

	public boolean isAnimating() {
		return animation != null;
	}

	/**
	 * Returns the animation's shared frame object, which the next call overwrites, so callers
	 * should not keep it. The frame computed when the end time has passed is still returned before
	 * the animation is dropped.
	 */
	public Position getDrawPosition() {
		Position currentPosition;
		if (animation != null) {
			currentPosition = animation.getCurrentPosition();
			if (animation.isFinished()) {
				animation = null;
			}
		} else {
			currentPosition = position;
		}
		return currentPosition;
	}

	public Position getPosition() {
		return position;
	}

	public Position calculatePosition(VectorF connectionVector, int connectionPips) {
		return calculatePosition(connectionVector, connectionPips, isDouble(),
				bone.getTopPips());
	}

	/**
	 * Builds the Position of a bone that joins at connectionVector.a and extends along the vector.
	 * The vector must lie within 0.1 of an axis, or normalize throws
	 * UnsupportedOperationException. The centre lies half the bone's extent along the vector: half
	 * of WIDTH for a double, which sits crosswise, and half of HEIGHT otherwise. Example: a
	 * non-double and a vector from (100, 50) toward +x, with HEIGHT 52, give centre (126, 50) and
	 * angle 90.
	 */
	public static Position calculatePosition(VectorF connectionVector, int connectionPips,
			boolean isDouble, int topPips) {
		VectorF v = connectionVector;
		VectorF normalized = new VectorF(v.a, v.b).moveToCenter().normalize();
		float gap = isDouble ? WIDTH : HEIGHT;
		PointF center = new PointF(v.a.x + normalized.b.x * gap / 2,
				v.a.y + normalized.b.y * gap / 2);
		
		// Maps the unit direction to a rotation: -y gives 0, +x 90, +y 180, -x 270. At angle 0 the
		// centre is h/2 below a in y, so the edge through corners bl and br lies on the connection
		// point.
		float angle = 0;
		final float eps = 0.1f;
		if (normalized.b.x > eps) {
			angle = 90;
		} else if (normalized.b.y > eps) {
			angle = 180;
		} else if (normalized.b.x < -eps) {
			angle = 270;
		} else if (normalized.b.y < -eps) {
			angle = 0;
		}

		// Doubles turn a further 90 degrees to lie across the line. A non-double whose top value
		// matches keeps its bl–br edge at the joint. Any other value turns it 180 degrees, so in
		// both cases the unmatched value ends up at the free end.
		return isDouble ? new Position(center.x, center.y, angle+90)
				: connectionPips == topPips ? new Position(center.x, center.y, angle)
						: new Position(center.x, center.y, angle+180);
	}

	public void setBone(Bone bone) {
		this.bone = bone;
	}

	public Bone getBone() {
		return bone;
	}

	public boolean isDouble() {
		return bone.isDouble();
	}

	/**
	 * Returns a vector that starts at the midpoint of the end edge used for pip and points
	 * outward, as long as the bone. The bottom value uses the tl–tr midpoint and the top value the
	 * bl–br midpoint, which matches the orientation calculatePosition gives. reverseDirection
	 * mirrors the opposite midpoint through the start.
	 */
	public VectorF getConnectionVector(int pip) {
		if (bone.isDouble())
			throw new UnsupportedOperationException();

		if (pip != bone.getTopPips() && pip != bone.getBottomPips()) {
			throw new IllegalArgumentException(Integer.toString(pip) + " " + bone.toString());
		}

		PointF topConnectionPoint = new PointF((position.getTopLeftCorner().x + position
				.getTopRightCorner().x) / 2, (position.getTopLeftCorner().y + position
				.getTopRightCorner().y) / 2);
		PointF bottomConnectionPoint = new PointF((position.getBottomLeftCorner().x + position
				.getBottomRightCorner().x) / 2, (position.getBottomLeftCorner().y + position
				.getBottomRightCorner().y) / 2);

		return pip != bone.getTopPips() ? new VectorF(topConnectionPoint, bottomConnectionPoint)
				.reverseDirection() : new VectorF(bottomConnectionPoint, topConnectionPoint)
				.reverseDirection();

	}

	/**
	 * Both points sit a quarter of the bone's length in from the end that getConnectionVector uses
	 * for pip, one on each long side. getVector then keeps the one facing dir. Example: with bl at
	 * y 0 and tl at y 52, weights 1 and 3 give y 39 for the bottom value.
	 */
	public VectorF getAdditionalConnectionVector(int pip, GameState.Dir dir) {
		if (bone.isDouble()) {
			throw new IllegalArgumentException(bone.toString() + " " + pip + " " + dir.toString());
		}
		if (dir == null)
			throw new NullPointerException();

		PointF connectionPoint1, connectionPoint2;

		if (pip != bone.getTopPips()) {
			connectionPoint1 = new PointF((position.getBottomLeftCorner().x * 1 + position
					.getTopLeftCorner().x * 3) / 4,
					(position.getBottomLeftCorner().y * 1 + position.getTopLeftCorner().y * 3) / 4);
			connectionPoint2 = new PointF((position.getBottomRightCorner().x * 1 + position
					.getTopRightCorner().x * 3) / 4,
					(position.getBottomRightCorner().y * 1 + position.getTopRightCorner().y * 3) / 4);
		} else {

			connectionPoint1 = new PointF((position.getBottomLeftCorner().x * 3 + position
					.getTopLeftCorner().x * 1) / 4,
					(position.getBottomLeftCorner().y * 3 + position.getTopLeftCorner().y * 1) / 4);
			connectionPoint2 = new PointF((position.getBottomRightCorner().x * 3 + position
					.getTopRightCorner().x * 1) / 4,
					(position.getBottomRightCorner().y * 3 + position.getTopRightCorner().y * 1) / 4);

		}

		return getVector(connectionPoint1, connectionPoint2, dir);

	}

	/**
	 * Uses the midpoints of the two long sides, bl–tl and br–tr.
	 */
	public VectorF getDoubleConnectionVector(GameState.Dir dir) {
		if (!bone.isDouble())
			throw new IllegalArgumentException();
		if (dir == null)
			throw new NullPointerException();

		PointF connectionPoint1 = new PointF((position.getBottomLeftCorner().x + position
				.getTopLeftCorner().x) / 2,
				(position.getBottomLeftCorner().y + position.getTopLeftCorner().y) / 2);
		PointF connectionPoint2 = new PointF((position.getBottomRightCorner().x + position
				.getTopRightCorner().x) / 2,
				(position.getBottomRightCorner().y + position.getTopRightCorner().y) / 2);

		return getVector(connectionPoint1, connectionPoint2, dir);

	}

	/**
	 * Uses the midpoints of the two short end edges, bl–br and tl–tr.
	 */
	public VectorF getDoubleAdditionalConnectionVector(GameState.Dir dir) {
		if (!bone.isDouble())
			throw new IllegalArgumentException(bone.toString());
		if (dir == null)
			throw new NullPointerException();

		PointF connectionPoint1 = new PointF((position.getBottomLeftCorner().x + position
				.getBottomRightCorner().x) / 2,
				(position.getBottomLeftCorner().y + position.getBottomRightCorner().y) / 2);
		PointF connectionPoint2 = new PointF(
				(position.getTopLeftCorner().x + position.getTopRightCorner().x) / 2,
				(position.getTopLeftCorner().y + position.getTopRightCorner().y) / 2);

		return getVector(connectionPoint1, connectionPoint2, dir);
	}

	/**
	 * Of two opposite points, starts at the one lying further in vectorDirection and points
	 * further that way, over the distance between them. BOTTOM and LEFT pick the smaller y or x,
	 * TOP and RIGHT the larger. On a tie, each case's else branch decides which point is used.
	 */
	private VectorF getVector(PointF connectionPoint1, PointF connectionPoint2, GameState.Dir vectorDirection) {

		VectorF f;

		switch (vectorDirection) {
		case BOTTOM:
			f = connectionPoint1.y > connectionPoint2.y ? new VectorF(connectionPoint2,
					connectionPoint1).reverseDirection() : new VectorF(connectionPoint1,
					connectionPoint2).reverseDirection();

			break;
		case LEFT:
			f = connectionPoint1.x < connectionPoint2.x ? new VectorF(connectionPoint1,
					connectionPoint2).reverseDirection() : new VectorF(connectionPoint2,
					connectionPoint1).reverseDirection();

			break;
		case RIGHT:
			f = connectionPoint1.x < connectionPoint2.x ? new VectorF(connectionPoint2,
					connectionPoint1).reverseDirection() : new VectorF(connectionPoint1,
					connectionPoint2).reverseDirection();

			break;
		case TOP:
			f = connectionPoint1.y > connectionPoint2.y ? new VectorF(connectionPoint1,
					connectionPoint2).reverseDirection() : new VectorF(connectionPoint2,
					connectionPoint1).reverseDirection();

			break;
		default:
			throw new IllegalArgumentException();
		}

		return f;

	}

	/**
	 * The constructor copies both points, so the mutating methods below never change the caller's
	 * PointF objects.
	 */
	public static class VectorF {
		public final PointF a;
		public final PointF b;

		public VectorF(PointF start, PointF direction) {
			a = new PointF(start.x, start.y);
			b = new PointF(direction.x, direction.y);
		}

		/**
		 * Mirrors b through a, which flips the direction and keeps the length: a (10, 0) with b
		 * (12, 0) becomes b (8, 0).
		 */
		public VectorF reverseDirection() {
			b.x = a.x * 2 - b.x;
			b.y = a.y * 2 - b.y;
			return this;
		}

		public VectorF moveToCenter() {
			b.x = b.x - a.x;
			b.y = b.y - a.y;

			a.x = 0;
			a.y = 0;

			return this;
		}

		/**
		 * Snaps b to a unit step along the axis the vector nearly follows, and throws
		 * UnsupportedOperationException for diagonal vectors. It sets one coordinate of b to zero
		 * outright, so the result is a unit vector from a only when a is the origin, that is after
		 * moveToCenter. A zero-length vector becomes (0, -1).
		 */
		public VectorF normalize() {
			final float eps = 0.1f;
			if (Math.abs(a.x - b.x) < eps) {
				b.x = 0;
				if (b.y > a.y) {
					b.y = a.y + 1;
				} else {
					b.y = a.y - 1;
				}
			} else if (Math.abs(a.y - b.y) < eps) {
				b.y = 0;
				if (b.x > a.x) {
					b.x = a.x + 1;
				} else {
					b.x = a.x - 1;
				}
			} else
				throw new UnsupportedOperationException();

			return this;
		}

		@Override
		public String toString() {
			return "VectorF [a=" + a.x + ", " + a.y + ", b=" + b.x + ", "
					+ b.y + "]";
		}

	}

	private static class Animation {
		public static final long STANDART_DURATION = 300; // * 1 000 000
															// nanoseconds
		private final Position startPosition;
		private final Position endPosition;
		private final Position currentPosition;
		private final long startTime;
		private final long endTime;
		/**
		 * Signed turn in degrees, folded into [-180, 180] so the bone rotates the short way.
		 */
		private float angleChange;

		public Animation(Position startPosition, Position endPosition) {
			this(startPosition, endPosition, STANDART_DURATION, 0);
		}

		public Animation(Position startPosition, Position endPosition, long duration,
				long delayBeforeStart) {
			this.startPosition = startPosition;
			this.endPosition = endPosition;
			// Converts milliseconds to nanoseconds, so the 300 ms default spans 300,000,000 ns
			// after the delay.
			this.startTime = System.nanoTime() + delayBeforeStart * 1000000;
			this.endTime = startTime + duration * 1000000;
			this.currentPosition = new Position(startPosition.x, startPosition.y,
					startPosition.angle);

			// adjusting startAngle and endAngle - to have smallest rotating
			// angle
			currentPosition.normalizeAngle();
			// endPosition is the object BoneView stores as its position, so this changes that
			// stored angle in place.
			endPosition.normalizeAngle();
			angleChange = endPosition.angle - currentPosition.angle;

			// Example: a start of 350 and an end of 10 give -340, folded to +20, a 20-degree turn.
			if (angleChange > 180)
				angleChange -= 360;
			if (angleChange < -180)
				angleChange += 360;
		}

		public Position getCurrentPosition() {
			// Progress t runs from 0 to 1 across the window. It is clamped to 0 before startTime,
			// during a delay, and to 1 after endTime.
			float t = (float) (System.nanoTime() - startTime) / (endTime - startTime);
			if (t < 0)
				t = 0;
			if (t > 1)
				t = 1;

			currentPosition.x = (endPosition.x * t + startPosition.x * (1 - t));
			currentPosition.y = (endPosition.y * t + startPosition.y * (1 - t));
			currentPosition.w = (endPosition.w * t + startPosition.w * (1 - t));
			currentPosition.h = (endPosition.h * t + startPosition.h * (1 - t));
			// Adds the turn to the unnormalized start angle, which differs from the normalized
			// copy only by whole turns, so the drawn rotation is the same.
			currentPosition.angle = (startPosition.angle + angleChange * t);

			// The corners are cached, so they must be recomputed after x, y, w, h and angle
			// change.
			currentPosition.calculateCorners();

			return currentPosition;
		}

		public boolean isFinished() {
			return System.nanoTime() > endTime;
		}
	}

	/**
	 * Centre, size and rotation in degrees, with the corners cached; each method that changes
	 * these recomputes them.
	 */
	public static class Position {
		private float x, y, w, h, angle;
		private PointF bl, br, tl, tr; // bottom-left etc

		public Position(float x, float y, float angle) {
			this.x = x;
			this.y = y;
			this.w = WIDTH;
			this.h = HEIGHT;
			this.angle = angle;
			calculateCorners();
		}

		public Position(float x, float y, float w, float h, float angle) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.angle = angle;
			calculateCorners();
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public float getW() {
			return w;
		}

		public float getH() {
			return h;
		}

		public float getAngle() {
			return angle;
		}

		public void move(float dx, float dy) {
			x += dx;
			y += dy;
			calculateCorners();
		}

		public void setPosition(float x, float y, float angle) {
			this.x = x;
			this.y = y;
			this.angle = angle;
			calculateCorners();
		}

		public void setPosition(float x, float y, float angle, float w, float h) {
			this.x = x;
			this.y = y;
			this.angle = angle;
			this.w = w;
			this.h = h;
			calculateCorners();
		}

		/**
		 * Wraps angle into [0, 360) without recomputing corners, since a whole-turn shift leaves
		 * them where they were.
		 */
		public void normalizeAngle() {
			while (angle < 0)
				angle += 360;
			while (angle >= 360)
				angle -= 360;
		}

		/**
		 * Rotates the unrotated corners about the centre. Before rotation bl and br lie at y +
		 * h/2, and tl and tr at y - h/2. Example: at 90 degrees sin is 1 and cos is 0, so bl's
		 * offset (-w/2, h/2) becomes (-h/2, -w/2).
		 */
		private void calculateCorners() {
			float x1, x2, y1, y2;

			x1 = x - w / 2;
			y1 = y + h / 2;
			x2 = x - w / 2;
			y2 = y - h / 2;
			float x4 = x + w / 2;
			float y4 = y - h / 2;
			float x3 = x + w / 2;
			float y3 = y + h / 2;
			float angle1 = (float) Math.toRadians(getAngle());
			float sin = FloatMath.sin(angle1);
			float cos = FloatMath.cos(angle1);

			// rotating corners around center
			x1 -= x;
			y1 -= y;
			bl = new PointF(x1 * cos - y1 * sin + x, x1 * sin + y1 * cos + y); // points to bottom-left

			x2 -= x;
			y2 -= y;
			tl = new PointF(x2 * cos - y2 * sin + x, x2 * sin + y2 * cos + y); // points to top-left

			x4 -= x;
			y4 -= y;
			tr = new PointF(x4 * cos - y4 * sin + x, x4 * sin + y4 * cos + y); // points to top-right

			x3 -= x;
			y3 -= y;
			br = new PointF(x3 * cos - y3 * sin + x, x3 * sin + y3 * cos + y); // points to bottom-right

		}

		public PointF getBottomLeftCorner() {
			return bl;
		}

		public PointF getBottomRightCorner() {
			return br;
		}

		public PointF getTopLeftCorner() {
			return tl;
		}

		public PointF getTopRightCorner() {
			return tr;
		}

		private float min(float... args) {
			if (args.length == 0)
				throw new IllegalArgumentException();
			float min = Float.MAX_VALUE;
			for (int i = 0; i < args.length; i++) {
				if (args[i] < min)
					min = args[i];
			}
			return min;
		}

		private float max(float... args) {
			if (args.length == 0)
				throw new IllegalArgumentException();
			float max = -Float.MAX_VALUE;
			for (int i = 0; i < args.length; i++) {
				if (args[i] > max)
					max = args[i];
			}
			return max;
		}

		/**
		 * Tests against the axis-aligned box of the rotated corners using strict inequalities. A
		 * tilted bone therefore matches the whole box around it, and points exactly on the box
		 * edge do not match.
		 */
		public boolean containsPoint(float x, float y) {
			return x > min(bl.x, br.x, tl.x, tr.x) && x < max(bl.x, br.x, tl.x, tr.x)
					&& y < max(bl.y, br.y, tl.y, tr.y) && y > min(bl.y, br.y, tl.y, tr.y);
		}

		/**
		 * top is the largest y and bottom the smallest, so top is greater than bottom here.
		 */
		public RectF getBoundingRect() {
			RectF box = new RectF();
			box.left = min(bl.x, br.x, tl.x, tr.x);
			box.right = max(bl.x, br.x, tl.x, tr.x);
			box.top = max(bl.y, br.y, tl.y, tr.y);
			box.bottom = min(bl.y, br.y, tl.y, tr.y);
			return box;
		}

		@Override
		public String toString() {
			return "Position [x=" + getX() + ", y=" + getY() + ", w=" + getW() + ", h=" + getH()
					+ ", angle=" + getAngle() + ", bl=" + bl.x + ", " + bl.y + ", br=" + br.x
					+ ", " + br.y + ", tl=" + tl.x + ", " + tl.y + ", tr=" + tr.x + ", " + tr.y
					+ "]";
		}
	}

	@Override
	public String toString() {
		return bone.toString();
	}
}
