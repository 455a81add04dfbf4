/*
 * Draws a two-player dominoes board with OpenGL ES and turns touch gestures into moves. Model
 * callbacks (deal, boneyard draw, placement, reveal, score) rebuild or animate lists of BoneView
 * for the four table branches, the boneyard and both hands, then call requestRender; the Renderer
 * draws those lists on the GL thread. Every path that touches the lists holds the fair drawLock
 * that onDrawFrame also holds, so a frame never sees a half-changed list. Table positions are
 * chained bone by bone from the center bone, turning at the edges of the visible table. Camera,
 * TableScroller and BottomBarScroller animate by reposting themselves every 10 ms on a main-looper
 * Handler. Points use three frames: screen with origin bottom-left, table centered between the
 * bars, and hand anchored at the right end of the bottom bar, where hand x values are negative.
 */
package com.syvavex.dominoes.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.syvavex.base.Messenger;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.SoundEngine.Category;
import com.syvavex.base.SoundEngine.Sound;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.TabBarActivity.Tab;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.TCPClient;
import com.syvavex.dominoes.DominoesApplication;
import com.syvavex.dominoes.game.BoneView.Position;
import com.syvavex.dominoes.game.BoneView.VectorF;
import com.syvavex.dominoes.game.model.Bone;
import com.syvavex.dominoes.game.model.Branch;
import com.syvavex.dominoes.game.model.GameState;
import com.syvavex.dominoes.game.model.GameState.Dir;
import com.syvavex.dominoes.game.model.OnPositionChangeListener;
import com.galrodex.dominoeslive.R;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameBoard extends GLSurfaceView implements OnPositionChangeListener, PinchZoomListener.OnGesturesListener, OnGameStateChangedListener {

	/**
	 * Bar heights in pixels; the table area is the strip between the top bar and the bottom bar,
	 * and every table-to-screen transform centers on that strip.
	 */
	static final int TOP_BAR_HEIGHT = DisplayParameters.scale(40);
	static final int BOTTOM_BAR_HEIGHT = DisplayParameters.scale(56);
		
	/**
	 * Game model; almost every method dereferences it, so it must be set before the surface is
	 * sized (refresh throws NullPointerException otherwise).
	 */
	private GameState state;
	/**
	 * Table-space extent of the placed bones, padded by half a bone height; Camera.setOffset and
	 * moveTo keep the offset inside it, so it is recomputed after every table change.
	 */
	private RectF boundingRect = new RectF(0, 0, 0, 0);
	/**
	 * Offset and zoom that map the table frame onto the screen; shared by drawing, hit testing and
	 * coordinate conversion.
	 */
	private Camera camera = new Camera();

	/**
	 * Holds the four branch lists in the order left, right, top, bottom; the renderer and
	 * getBoundingRect iterate it, so the branch lists are only ever cleared in place and never
	 * replaced.
	 */
	private ArrayList<ArrayList<BoneView>> tableBones = new ArrayList<ArrayList<BoneView>>();
	/**
	 * Index 0 is the center bone of the whole layout; right, top and bottom chains attach to it.
	 */
	private ArrayList<BoneView> leftBones = new ArrayList<BoneView>();
	private ArrayList<BoneView> rightBones = new ArrayList<BoneView>();
	private ArrayList<BoneView> topBones = new ArrayList<BoneView>();
	private ArrayList<BoneView> bottomBones = new ArrayList<BoneView>();
	/**
	 * Positions are local to the boneyard panel; the last element is the top bone, which both
	 * drags and onBoneTakenFromBoneyard take.
	 */
	private ArrayList<BoneView> boneyardBones = new ArrayList<BoneView>();
	/**
	 * Positions are in hand coordinates, and at rest the bone at index i sits at
	 * getBonePositionOnMyHand(i).
	 */
	private ArrayList<BoneView> myBones = new ArrayList<BoneView>();
	/**
	 * Positions are in screen coordinates, since the renderer draws these without a translation.
	 */
	private ArrayList<BoneView> hisBones = new ArrayList<BoneView>();
	/**
	 * Where the next bone of each branch would go, in table coordinates; a branch is absent when
	 * getSelectorPosition returned null for it.
	 */
	private Map<Dir, Position> selectorPositions = new EnumMap<Dir, Position>(Dir.class); 

	private TableScroller scroller;
	private BottomBarScroller barScroller;
	private Renderer renderer;
	private PinchZoomListener listener;
	/**
	 * Bound to the main looper so the scroller, camera and error runnables run on the UI thread
	 * rather than the GL thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private OnInitializedListener onInitializedListener;
	
	private GLTextView opponentsBonesLabel;
	private GLTextView boneyardBonesLabel;
	private GLTextView gameRulesLabel;
	private GLTextView gamePriceLabel;
	private GLTextView opponentsRecentScoreLabel;
	private GLTextView myRecentScoreLabel;
	private CompassView compassView;
	
	/**
	 * Builds the scrollers, renderer and touch listener; GL objects themselves are created later
	 * in Renderer.onSurfaceCreated.
	 */
	public GameBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		scroller = new TableScroller(context);
		barScroller = new BottomBarScroller(context);
		renderer = new Renderer();
		// GL error checking is turned on only when logging is enabled.
		if (DominoesApplication.getInstance().isLogEnabled()) {
			setDebugFlags(DEBUG_CHECK_GL_ERROR);
		}
		setRenderer(renderer);
		// Frames are drawn only on requestRender, so each state change ends with one and
		// onDrawFrame re-requests while animations run.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		listener = new PinchZoomListener(getContext());
		setOnTouchListener(listener);
		listener.setListener(this);
		
        // The order left, right, top, bottom sets the drawing order of the branches.
        tableBones.add(leftBones);
        tableBones.add(rightBones);
        tableBones.add(topBones);
        tableBones.add(bottomBones);

        opponentsBonesLabel = new GLTextView();
        opponentsBonesLabel.getTextPaint().setTextAlign(Align.RIGHT);
        opponentsBonesLabel.getTextPaint().setColor(0xFFF2DA28);
        boneyardBonesLabel = new GLTextView();
        boneyardBonesLabel.getTextPaint().setColor(0xFFF2DA28);
        gameRulesLabel = new GLTextView();
        gameRulesLabel.getTextPaint().setTextSize(DIPConvertor.dptopx(16));
        gamePriceLabel = new GLTextView();
        gamePriceLabel.getTextPaint().setTypeface(Typeface.DEFAULT_BOLD);
        gamePriceLabel.getTextPaint().setTextSize(DIPConvertor.dptopx(16));
        gamePriceLabel.getTextPaint().setColor(0xFFF2DA28);
        opponentsRecentScoreLabel = new GLTextView();
        opponentsRecentScoreLabel.getTextPaint().setTextAlign(Align.CENTER);
        opponentsRecentScoreLabel.getTextPaint().setTextSize(DIPConvertor.dptopx(16));
        opponentsRecentScoreLabel.getTextPaint().setColor(0xFFF2DA28);
        opponentsRecentScoreLabel.setBackgroundColor(0xFFFF0000);
        // Both score labels start hidden; onScoreChanged decides which one to show.
        opponentsRecentScoreLabel.setVisible(false);
        myRecentScoreLabel = new GLTextView();
        myRecentScoreLabel.getTextPaint().setTextAlign(Align.CENTER);
        myRecentScoreLabel.getTextPaint().setTextSize(DIPConvertor.dptopx(16));
        myRecentScoreLabel.getTextPaint().setColor(0xFFF2DA28);
        myRecentScoreLabel.setBackgroundColor(0xFFFF0000);
        myRecentScoreLabel.setVisible(false);
        compassView = new CompassView(getContext());
        // The same all -1 call is what clearBoard uses between games; refresh and placements later
        // set the real branch ends.
        compassView.setPips(-1, -1, -1, -1);
	}
	
	public GameState getState() {
		return state;
	}
	
	/**
	 * Resets the camera and bottom-bar labels for the new model, then rebuilds every list through
	 * onSignificantPositionChange and refreshes the score labels.
	 */
	public void setState(GameState state) {
		this.state = state;
		camera.reset();
		gameRulesLabel.setText(state.getTable().getMatchStringLong());
		gamePriceLabel.setText(state.getTable().getTicketsStringLong());
		onSignificantPositionChange();
		onScoreChanged();
	}
	
	/**
	 * Maps a direction to its BoneView list; returns null if the direction matches none of the
	 * four cases.
	 */
	private ArrayList<BoneView> bonesOfBranch(Dir branch) {
		ArrayList<BoneView> bones = null;
		switch (branch) {
		case BOTTOM:
			bones = bottomBones;
			break;
		case LEFT:
			bones = leftBones;
			break;
		case RIGHT:
			bones = rightBones;
			break;
		case TOP:
			bones = topBones;
			break;
		}
		return bones;
	}
	
	/**
	 * The count label is hidden when the opponent holds no bones, otherwise it shows the localized
	 * prefix plus the count.
	 */
	private void refreshOpponentsLabel() {
		if (hisBones.size() == 0) {
			opponentsBonesLabel.setVisible(false);
		} else {
			opponentsBonesLabel.setVisible(true);
			opponentsBonesLabel.setText(getContext().getString(R.string.total_bones) + hisBones.size());
		}
	}
	
	@Override
	public void onSignificantPositionChange() {
		// Full rebuild under the lock; the lock is reentrant, so refresh can take it again on this
		// thread.
		renderer.drawLock.lock();
		refresh();
		// A hand narrower than the view needs no scrolling, so a leftover offset is animated back;
		// e.g. hand 300 px, view 480 px, offset 40 scrolls to 0.
		if ((barScroller.getHandWidth() < renderer.viewWidth) && (barScroller.offset > 0)) {
			barScroller.scrollTo(0);
		}
		// The camera is recentred after the rebuild, and boundingRect is recomputed so the camera
		// offsets are kept inside the new layout.
		camera.reset();
		boundingRect = getBoundingRect();
		renderer.drawLock.unlock();
		requestRender();
	}

	@Override
	public void onDealRecieved() {
		int i = 0;
		renderer.drawLock.lock();
		boneyardBones.clear();
		myBones.clear();
		hisBones.clear();
		for (Bone b : state.getBoneyard()) {
			// Index i keeps counting past the boneyard bones so that dealt bones start on the
			// slots after them.
			boneyardBones.add(new BoneView(b, renderer.boneyard.positionForBone(i++)));
		}
		boneyardBonesLabel.setText(getContext().getString(R.string.boneyard) + boneyardBones.size());
		// Example: 14 boneyard bones and 7 per hand give my bones start slots 14 to 20 and his 21
		// to 27; delay keeps counting across both hands, so mine start at 0 to 300 ms and his at
		// 350 to 650 ms.
		if (leftBones.size() == 0) {			
			for (Bone b : state.getMyHand()) {
				Position p = renderer.boneyard.positionForBone(i++);
				PointF coords = new PointF(p.getX(), p.getY());
				// The boneyard slot is moved into hand coordinates so the slide starts where the
				// bone appears on screen, under the hand translation.
				coords = boneyardToMyBones(coords);
				p.setPosition(coords.x, coords.y, p.getAngle());
				myBones.add(new BoneView(b, p));
			}
			for (Bone b : state.getOpponentsHand()) {
				Position p = renderer.boneyard.positionForBone(i++);
				PointF coords = new PointF(p.getX(), p.getY());
				// Opponent bones are drawn untranslated, so only the boneyard-to-screen shift is
				// applied.
				coords = boneyardToHisBones(coords);
				p.setPosition(coords.x, coords.y, p.getAngle());
				hisBones.add(new BoneView(b, p));
			}
			i = 0;
			int delay = 0;
			for (BoneView bv : myBones) {
				Position p = getBonePositionOnMyHand(i++);
				bv.setPosition(p, true, 250, (delay++)*50);
			}
			i = 0;
			for (BoneView bv : hisBones) {
				Position p = getBonePositionOnHisHand(i++);
				bv.setPosition(p, true, 250, (delay++)*50);
			}
		} else {
			i = 0;
			for (Bone b : state.getMyHand()) {
				myBones.add(new BoneView(b, getBonePositionOnMyHand(i++)));
			}
			i = 0;
			for (Bone b : state.getOpponentsHand()) {
				hisBones.add(new BoneView(b, getBonePositionOnHisHand(i++)));
			}
		}
		refreshOpponentsLabel();
		boundingRect = getBoundingRect();
		renderer.drawLock.unlock();
		requestRender();
	}

	@Override
	public void onBoneTakenFromBoneyard(Bone bone, boolean toMyHand) {
		renderer.drawLock.lock();
		// Requires a non-empty boneyard list, otherwise get throws IndexOutOfBoundsException.
		BoneView boneView = boneyardBones.get(boneyardBones.size() - 1);
		boneView.setBone(bone);
		boneyardBones.remove(boneyardBones.size() - 1);
		Position startPosition = boneView.getPosition();
		PointF handPoint = new PointF(startPosition.getX(), startPosition.getY());
		if (toMyHand) {
			handPoint = boneyardToScreen(handPoint);
			handPoint = screenToHand(handPoint);
		} else {
			handPoint = boneyardToScreen(handPoint);
		}
		startPosition.setPosition(handPoint.x, handPoint.y, startPosition.getAngle());
		// The non-animated set comes first so the following animation starts from the boneyard
		// location in the new frame.
		boneView.setPosition(startPosition);
		Position endPosition;
		if (toMyHand) {
			// The size before add is the index of the new slot.
			endPosition = getBonePositionOnMyHand(myBones.size());
			myBones.add(boneView);
		} else {
			endPosition = getBonePositionOnHisHand(hisBones.size());
			hisBones.add(boneView);
			refreshOpponentsLabel();
		}
		boneView.setPosition(endPosition, true);
		boneyardBonesLabel.setText(getContext().getString(R.string.boneyard) + boneyardBones.size());
		boundingRect = getBoundingRect();
		renderer.drawLock.unlock();
		requestRender();
	}
	
	@Override
	public void onBonePlacedOnTable(Bone bone, boolean fromMyHand, Dir toBranch) {
		renderer.drawLock.lock();
		BoneView boneView = null;
		ArrayList<BoneView> hand;
		if (fromMyHand) {
			hand = myBones;
		} else {
			hand = hisBones;
		}
		for (BoneView bv : hand) {
			if (bv.getBone().equals(bone)) {
				boneView = bv;
			}
		}
		if (boneView == null) {
			boneView = hand.get(hand.size() - 1);
			if (!boneView.getBone().isUnknown()) {
				throw new IllegalStateException();
			}
		}
		boneView.setBone(bone);
		Position startPosition = boneView.getPosition();
		PointF tablePoint = new PointF(startPosition.getX(), startPosition.getY());
		// My hand points go hand to screen to table; opponent views already hold screen
		// coordinates.
		if (fromMyHand) {
			tablePoint = handToScreen(tablePoint);
			tablePoint = screenToTable(tablePoint);
		} else {
			tablePoint = screenToTable(tablePoint);
		}
		startPosition.setPosition(tablePoint.x, tablePoint.y, startPosition.getAngle());
		// Computed before the view joins the branch list, because getBonePosition takes
		// bones.size() as the new bone's index in the branch.
		Position endPosition = getBonePosition(boneView, toBranch);
		hand.remove(boneView);
		ArrayList<BoneView> branch = bonesOfBranch(toBranch);
		branch.add(boneView);
		// The first set snaps the view to the converted start; the second animates it to the table
		// slot.
		boneView.setPosition(startPosition, false);
		boneView.setPosition(endPosition, true);
		// For opponent moves the camera pans so the new bone is inside the view; vh is top minus
		// bottom because y grows upward.
		if (!fromMyHand) {
			RectF visibleArea = camera.getVisibleArea();
			float vw = visibleArea.right - visibleArea.left;
			float vh = visibleArea.top - visibleArea.bottom;
			float x = endPosition.getX();
			float y = endPosition.getY();
			float newX = camera.offsetX;
			float newY = camera.offsetY;
			// Example: visible left -240, vw 480, end x -300: newX = -300 + 240 - HEIGHT, so the
			// new left edge lies at -300 - HEIGHT, one bone height beyond the bone.
			if (x < visibleArea.left) {
				newX = x + vw / 2 - BoneView.HEIGHT;
			}
			if (x > visibleArea.right) {
				newX = x - vw / 2 + BoneView.HEIGHT;
			}
			if (y < visibleArea.bottom) {
				newY = y + vh / 2 - BoneView.HEIGHT;
			}
			if (y > visibleArea.top) {
				newY = y - vh / 2 + BoneView.HEIGHT;
			}
			if ((newX != camera.offsetX) || (newY != camera.offsetY)) {
				camera.moveTo(newX, newY);
			}
			refreshOpponentsLabel();
		}
		// While the left branch has fewer than 3 bones, or the right branch just got its first
		// bone, the ends of all four branches are refreshed; otherwise only the touched branch
		// changes.
		if (((toBranch == Dir.LEFT) && (leftBones.size() < 3)) ||
				((toBranch == Dir.RIGHT) && (rightBones.size() == 1))) {
	        compassView.setPips(getState().getBranchEnd(Dir.LEFT),
	        		getState().getBranchEnd(Dir.TOP), 
	        		getState().getBranchEnd(Dir.RIGHT), 
			        getState().getBranchEnd(Dir.BOTTOM));
		} else {
			compassView.setPips(toBranch, getState().getBranchEnd(toBranch));
		}
		// The next-bone markers move because this branch grew.
		refreshSelectorPositions();
		boundingRect = getBoundingRect();
		renderer.drawLock.unlock();
		requestRender();
        Log.i("board sum = " + getState().getBoardSum());
	}
	
	/**
	 * Rebuilds every view list from the model. Nothing happens until the surface size is known,
	 * because hand and boneyard slots depend on viewWidth and viewHeight. Lists are cleared in
	 * place, hands and boneyard get slot positions, branch views are positioned afterwards by
	 * repositionBonesOnTable.
	 */
	private void refresh() {
		if ((renderer == null) || (renderer.viewWidth == 0)) {
			return;
		}
		renderer.drawLock.lock();
		Log.d(getClass().getSimpleName() + " refresh");
		leftBones.clear();
		rightBones.clear();
		bottomBones.clear();
		topBones.clear();
		boneyardBones.clear();
		myBones.clear();
		hisBones.clear();
		selectorPositions.clear();
		// The state check comes after the size check, so a missing state only fails once the
		// surface is sized.
		if (state == null) {
			throw new NullPointerException();
		}
		int i = 0;
		for (Bone b : state.getMyHand()) {
			myBones.add(new BoneView(b, getBonePositionOnMyHand(i++)));
		}
		i = 0;
		for (Bone b : state.getOpponentsHand()) {
			hisBones.add(new BoneView(b, getBonePositionOnHisHand(i++)));
		}
		refreshOpponentsLabel();
		for (Bone b : state.getBranch(Dir.LEFT)) {
			// Branch views are built without a position; repositionBonesOnTable assigns one in
			// chain order.
			leftBones.add(new BoneView(b));
		}
		for (Bone b : state.getBranch(Dir.RIGHT)) {
			rightBones.add(new BoneView(b));
		}
		for (Bone b : state.getBranch(Dir.TOP)) {
			topBones.add(new BoneView(b));
		}
		for (Bone b : state.getBranch(Dir.BOTTOM)) {
			bottomBones.add(new BoneView(b));
		}
		i = 0;
		for (Bone b : state.getBoneyard()) {
			boneyardBones.add(new BoneView(b, renderer.boneyard.positionForBone(i++)));
		}
		boneyardBonesLabel.setText(getContext().getString(R.string.boneyard) + boneyardBones.size());
		// A missing parent during layout surfaces as IllegalArgumentException; it is rethrown with
		// a dump of the four branches and the left and right spinner pips.
		try {
			repositionBonesOnTable();
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException("LRTBS:" + leftBones.toString() + " " + rightBones.toString() + " " + topBones.toString()
					+ " " + bottomBones.toString() + " " + state.getSpinnerPips(Dir.LEFT) + state.getSpinnerPips(Dir.RIGHT), e);
		}
        compassView.setPips(getState().getBranchEnd(Dir.LEFT),
        		getState().getBranchEnd(Dir.TOP), 
        		getState().getBranchEnd(Dir.RIGHT), 
		        getState().getBranchEnd(Dir.BOTTOM));
		renderer.drawLock.unlock();
		requestRender();
	}
	
	/**
	 * Returns where the next bone of a branch would lie, using getBonePosition with a null bone
	 * and num equal to the branch size. On an empty table only LEFT yields the origin; RIGHT needs
	 * canPutBonesToRightBranch and TOP or BOTTOM need canPutBonesToTopAndBottomBranches, else the
	 * result is null. An empty branch chains off leftBones.get(0).
	 */
	private Position getSelectorPosition(Dir onBranch) {
		Position p0 = null;
		if ((onBranch == Dir.LEFT) && (leftBones.isEmpty())) {
			p0 = new Position(0, 0, 0);
		} else if (!leftBones.isEmpty()) {
			Branch branch = getState().getBranch(onBranch);
			if (onBranch == Dir.LEFT) {
				// An index of size - 1 is the last placed bone; for an empty branch it is -1,
				// which getOpenPips pairs with the spinner pips.
				p0 = getBonePosition(branch.getOpenPips(leftBones.size() - 1, 
						getState().getSpinnerPips(onBranch)), null, leftBones.get(leftBones.size() - 1), Dir.LEFT, leftBones.size());
			} else if ((onBranch == Dir.RIGHT) && (getState().canPutBonesToRightBranch())) {
				p0 = getBonePosition(branch.getOpenPips(rightBones.size() - 1, 
						getState().getSpinnerPips(onBranch)), null, rightBones.isEmpty() ? leftBones.get(0) : rightBones.get(rightBones.size() - 1), Dir.RIGHT, rightBones.size());
			} else if (((onBranch == Dir.TOP) || (onBranch == Dir.BOTTOM)) && (getState().canPutBonesToTopAndBottomBranches())) {
				if (onBranch == Dir.TOP) {
					p0 = getBonePosition(branch.getOpenPips(topBones.size() - 1, 
							getState().getSpinnerPips(onBranch)), null, topBones.isEmpty() ? leftBones.get(0) : topBones.get(topBones.size() - 1), Dir.TOP, topBones.size());
				} else {
					p0 = getBonePosition(branch.getOpenPips(bottomBones.size() - 1, 
							getState().getSpinnerPips(onBranch)), null, bottomBones.isEmpty() ? leftBones.get(0) : bottomBones.get(bottomBones.size() - 1), Dir.BOTTOM, bottomBones.size());
				}
			}
		}
		// After normalizing, angles 0 and 90 are flipped to 180 and 270, so e.g. a marker at 90
		// degrees is drawn at 270; other angles are kept.
		if (p0 != null) {
			p0.normalizeAngle();
			if (p0.getAngle() == 0f) {
				p0.setPosition(p0.getX(), p0.getY(), 180f);
			}
			if (p0.getAngle() == 90f) {
				p0.setPosition(p0.getX(), p0.getY(), 270f);
			}
		}
		return p0;
	}
		
	/**
	 * EMPTY when nothing is being dragged, GREEN when the model accepts the dragged bone on this
	 * branch, RED otherwise.
	 */
	private Selector.Type getSelectorType(Dir branch) {
		return ((boneBeingDragged == null) ? Selector.Type.EMPTY :
			(state.canPutBone(branch, boneBeingDragged.getBone()) ? Selector.Type.GREEN : Selector.Type.RED));
	}

	/**
	 * Slots run leftwards from the hand origin at a pitch of bone width plus 8 dp; with width w
	 * and gap g, slot 2 is centered at x = -w/2 - 2(w+g), y = -HEIGHT/2.
	 */
	private Position getBonePositionOnMyHand(int boneIndex) {	
		int x0 = (-BoneView.WIDTH / 2);
		int y0 = -BoneView.HEIGHT / 2;
		x0 -= (BoneView.WIDTH + DIPConvertor.dptopx(8)) * boneIndex;
		return new Position(x0, y0, 0);
	}
	
	// hand-defined coordinates
	private int getBoneIndexOnMyHand(float x0, float y0) {
		// Inverse of the slot layout: -(int)x0 divided by the pitch, truncated and clamped to [0,
		// size]; size itself is allowed so a bone can be inserted after the last one. Example: x0
		// = -2.5 pitches gives 2.
		int index = -(int)x0 / (BoneView.WIDTH + DIPConvertor.dptopx(8));
		index = Math.max(0, index);
		index = Math.min(myBones.size(), index);
		return index;
	}
	
	/**
	 * Lays the opponent's hand in rows of 4 from the top-right corner, in screen coordinates. A
	 * face-down hand overlaps rows by two thirds of a bone and shifts each row 4 dp left; a known
	 * hand uses full rows with a 2 dp gap. Example: index 5 is row 1, column 1.
	 */
	private Position getBonePositionOnHisHand(int boneIndex) {
		int row = boneIndex / 4;
		int column = boneIndex % 4;
		int x0 = renderer.viewWidth - BoneView.OPPONENT_WIDTH / 2 - DIPConvertor.dptopx(4);
		int y0 = renderer.viewHeight - DIPConvertor.dptopx(2) - BoneView.OPPONENT_HEIGHT / 2;
		if (getState().getOpponentsHand().isUnknown()) {
			x0 = x0 - column * (BoneView.OPPONENT_WIDTH + DIPConvertor.dptopx(4)) - row * DIPConvertor.dptopx(4);
			y0 = y0 - (BoneView.OPPONENT_HEIGHT / 3) * row;
		} else {
			x0 = x0 - column * (BoneView.OPPONENT_WIDTH + DIPConvertor.dptopx(4));
			y0 = y0 - row * (BoneView.OPPONENT_HEIGHT + DIPConvertor.dptopx(2));
		}
		// This Position overload also takes the opponent bone size, which is used instead of the
		// regular bone size.
		return new Position(x0, y0, BoneView.OPPONENT_WIDTH, BoneView.OPPONENT_HEIGHT, 0);
	}
	
	/**
	 * Returns toIndex + 1 directions; element 0 is the branch itself and each later one comes from
	 * getBranchDirection given the previous direction.
	 */
	private ArrayList<Dir> getBranchShape(Dir branch, int toIndex) {
		ArrayList<Dir> shape = new ArrayList<Dir>();
		shape.add(branch);
		Dir prevPrevDir = null;
		Dir prevDir = branch;
		for (int i = 1; i <= toIndex; i++) {
			Dir newDirection = getBranchDirection(branch, i, prevDir, prevPrevDir);
			shape.add(newDirection);
			prevPrevDir = prevDir;
			prevDir = newDirection;
		}
		return shape;
	}
	
	/**
	 * Direction of the bone at boneIndex, chosen from the already-assigned position of the bone
	 * before it, so bones must be laid out in index order. boneIndex may equal the list size, the
	 * not-yet-placed next slot. A double keeps the previous direction; other bones turn once the
	 * previous bone passes a limit set by tableVisibleArea or multiples of HEIGHT, snaking the
	 * branch around the table. Combinations with no rule throw RuntimeException.
	 */
	private Dir getBranchDirection(Dir branch, int boneIndex, Dir prevDir, Dir prevPrevDir) {
		ArrayList<BoneView> bones = bonesOfBranch(branch); 
		if ((boneIndex < 0) || (boneIndex > bones.size())) {
			throw new IllegalArgumentException("Illegal index: " + boneIndex + " (max =" + bones.size() + ")");
		}
		if (boneIndex == 0) {
			return branch;
		} else if ((bones.size() != boneIndex) && (bones.get(boneIndex).isDouble())) {
			return prevDir;
		} else {
			Position prevBonePos = bones.get(boneIndex - 1).getPosition();
			// The straight opening run lies on y = 0; this tolerance detects that the previous
			// bone is still on that center line.
			float eps = 0.01f;
			if (getState().getTable().hasSpinner()) {
				if (branch == Dir.LEFT) {
					// With a spinner the left branch runs left until within 2 heights of the left
					// edge, then up; e.g. for HEIGHT 40 and left edge -240, a previous bone at x =
					// -170 (below -160) turns the next bone TOP.
					if ((prevDir == Dir.LEFT) && (Math.abs(prevBonePos.getY()) < eps)) {
						if (prevBonePos.getX()< renderer.tableVisibleArea.left + BoneView.HEIGHT * 2) {
							return Dir.TOP;
						} else {
							return Dir.LEFT;
						}
					} else if (prevDir == Dir.TOP) {
						// It climbs above 2.6 heights, heads right until beyond the right edge
						// plus 3 heights, then drops below -7 heights and heads left again.
						if (prevBonePos.getY() > BoneView.HEIGHT * 2.6) {
							return Dir.RIGHT;
						} else {
							return Dir.TOP;
						}
					} else if (prevDir == Dir.RIGHT) {
						if (prevBonePos.getX()> renderer.tableVisibleArea.right + BoneView.HEIGHT * 3) {
							return Dir.BOTTOM;
						} else {
							return Dir.RIGHT;
						}
					} else if (prevDir == Dir.BOTTOM) {
						if (prevBonePos.getY() < -BoneView.HEIGHT * 7) {
							return Dir.LEFT;
						} else {
							return Dir.BOTTOM;
						}
					} else if (prevDir == Dir.LEFT) {
						return Dir.LEFT;
					}
				} else if (branch == Dir.RIGHT) {
					// Mirror of the left branch: right along the center line, then down past -2.6
					// heights, left past the left edge minus 3 heights, up past 7 heights.
					if ((prevDir == Dir.RIGHT) && (Math.abs(prevBonePos.getY()) < eps)) {
						if (prevBonePos.getX() > renderer.tableVisibleArea.right - BoneView.HEIGHT * 2) {
							return Dir.BOTTOM;
						} else {
							return Dir.RIGHT;
						}
					} else if (prevDir == Dir.BOTTOM) {
						if (prevBonePos.getY() < -BoneView.HEIGHT * 2.6) {
							return Dir.LEFT;
						} else {
							return Dir.BOTTOM;
						}
					} else if (prevDir == Dir.LEFT) {
						if (prevBonePos.getX() < renderer.tableVisibleArea.left - BoneView.HEIGHT * 3) {
							return Dir.TOP;
						} else {
							return Dir.LEFT;
						}
					} else if (prevDir == Dir.TOP) {
						if (prevBonePos.getY() > BoneView.HEIGHT * 7) {
							return Dir.RIGHT;
						} else {
							return Dir.TOP;
						}
					} else if (prevDir == Dir.RIGHT) {
						return Dir.RIGHT;
					}
				} else if (branch == Dir.TOP) {
					// The top branch turns right straight after its first bone, goes down after
					// passing the right edge plus one height, and runs left once below -4.5
					// heights.
					if (prevDir == Dir.TOP) {
						return Dir.RIGHT;
					} else if (prevDir == Dir.RIGHT) {
						if (prevBonePos.getX() > renderer.tableVisibleArea.right + BoneView.HEIGHT) {
							return Dir.BOTTOM;
						} else {
							return Dir.RIGHT;
						}
					} else if (prevDir == Dir.BOTTOM) {
						if (prevBonePos.getY() < -BoneView.HEIGHT * 4.5) {
							return Dir.LEFT;
						} else {
							return Dir.BOTTOM;
						}
					} else if (prevDir == Dir.LEFT) {
						return Dir.LEFT;
					}
				} else if (branch == Dir.BOTTOM) {
					// Mirror of the top branch: left at once, up past the left edge minus one
					// height, then right once above 4.5 heights.
					if (prevDir == Dir.BOTTOM) {
						return Dir.LEFT;
					} else if (prevDir == Dir.LEFT) {
						if (prevBonePos.getX() < renderer.tableVisibleArea.left - BoneView.HEIGHT) {
							return Dir.TOP;
						} else {
							return Dir.LEFT;
						}
					} else if (prevDir == Dir.TOP) {
						if (prevBonePos.getY() > BoneView.HEIGHT * 4.5) {
							return Dir.RIGHT;
						} else {
							return Dir.TOP;
						}
					} else if (prevDir == Dir.RIGHT) {
						return Dir.RIGHT;
					}
				}
			} else { // no spinner
				// Without a spinner only LEFT and RIGHT have rules, with tighter limits of one,
				// two and four heights; top or bottom reach the throw below.
				if (branch == Dir.LEFT) {
					if ((prevDir == Dir.LEFT) && (Math.abs(prevBonePos.getY()) < eps)) {
						if (prevBonePos.getX()< renderer.tableVisibleArea.left + BoneView.HEIGHT * 2) {
							return Dir.TOP;
						} else {
							return Dir.LEFT;
						}
					} else if (prevDir == Dir.TOP) {
						if (prevBonePos.getY() > BoneView.HEIGHT) {
							return Dir.RIGHT;
						} else {
							return Dir.TOP;
						}
					} else if (prevDir == Dir.RIGHT) {
						if (prevBonePos.getX() > renderer.tableVisibleArea.right + BoneView.HEIGHT * 2) {
							return Dir.BOTTOM;
						} else {
							return Dir.RIGHT;
						}
					} else if (prevDir == Dir.BOTTOM) {
						if (prevBonePos.getY() < -BoneView.HEIGHT * 4) {
							return Dir.LEFT;
						} else {
							return Dir.BOTTOM;
						}
					} else if (prevDir == Dir.LEFT) {
						return Dir.LEFT;
					}
				} else if (branch == Dir.RIGHT) {
					if ((prevDir == Dir.RIGHT) && (Math.abs(prevBonePos.getY()) < eps)) {
						if (prevBonePos.getX() > renderer.tableVisibleArea.right - BoneView.HEIGHT * 2) {
							return Dir.BOTTOM;
						} else {
							return Dir.RIGHT;
						}
					} else if (prevDir == Dir.BOTTOM) {
						if (prevBonePos.getY() < -BoneView.HEIGHT) {
							return Dir.LEFT;
						} else {
							return Dir.BOTTOM;
						}
					} else if (prevDir == Dir.LEFT) {
						if (prevBonePos.getX() < renderer.tableVisibleArea.left - BoneView.HEIGHT * 2) {
							return Dir.TOP;
						} else {
							return Dir.LEFT;
						}
					} else if (prevDir == Dir.TOP) {
						if (prevBonePos.getY() > BoneView.HEIGHT * 4) {
							return Dir.RIGHT;
						} else {
							return Dir.TOP;
						}
					} else if (prevDir == Dir.RIGHT) {
						return Dir.RIGHT;
					}
				}
			} // no spinner
			// Reached when no rule matches; the message carries the branch contents.
			throw new RuntimeException("Branch = " + branch + ", index = " + boneIndex + ", dump = " + getState().getBranch(branch).toString());
		}
	}
	
	/**
	 * If the bone is at index k of the model branch the loop leaves i = k - 1, its predecessor; if
	 * it is absent (not yet added), i ends at size - 1, the last placed bone. That index selects
	 * both the open pips and the parent view, and the list size is the new bone's index.
	 */
	private Position getBonePosition(BoneView bone, Dir onBranch) {
		Branch branch = getState().getBranch(onBranch);
		BoneView spinner = (leftBones.size() == 0 ? null : leftBones.get(0));
		int i = -1;
		for (Bone b : branch) {
			if (b.equals(bone.getBone())) {
				break;
			}
			i++;
		}
		int connectionPips = branch.getOpenPips(i, state.getSpinnerPips(onBranch));
		ArrayList<BoneView> bones = bonesOfBranch(onBranch);
		// An empty list chains off the center bone; on an empty table that is null, which only the
		// LEFT first-bone case tolerates.
		BoneView parent = (bones.size() == 0) ? spinner : bones.get(i);
		return getBonePosition(connectionPips, bone, parent, onBranch, bones.size());
	}
	
	/**
	 * Places a bone from its parent's connection point. The first LEFT bone sits at the origin,
	 * angle 0 for a double or 90/270 by isSpinnedReversed. Otherwise a non-null parent is
	 * required; the last shape entry gives the direction, doubles take the one before, and a bone
	 * is turned when its direction differs from the previous one. A null bone (selector) is
	 * positioned as a non-double.
	 */
	private Position getBonePosition(int connectionPips, BoneView bone, BoneView parent, Dir onBranch, int num) {
		Position position = null;
		if ((onBranch == Dir.LEFT) && (num == 0)) {
			position = new Position(0, 0, (bone.isDouble() ? 0 : (getState().isSpinnedReversed() ? 270 : 90)));
		} else {
			if (parent == null) {
				throw new IllegalArgumentException(bone.getBone().toString() + " " + onBranch.toString() + " " + Integer.toString(num));
			}
			ArrayList<Dir> shape = getBranchShape(onBranch, num);
			Dir dir = shape.get(shape.size() - 1);
			boolean isDouble = (bone == null ? false : bone.isDouble());
			boolean isTurnedBone = false;
			if (isDouble) {
				if (shape.size() > 1) {
					dir = shape.get(shape.size() - 2);
				}
			} else {
				if (shape.size() > 1) {
					Dir prevDir = shape.get(shape.size() - 2);
					isTurnedBone = (prevDir != dir);
				} else {
					isTurnedBone = false;
				}
			}
			VectorF connectionVector;
			// The first bone of top or bottom attaches to the side of the center bone, not its
			// end.
			if ((num == 0) && ((onBranch == Dir.TOP) || (onBranch == Dir.BOTTOM))) {				
				connectionVector = parent.getDoubleAdditionalConnectionVector(dir);
			} else if (isTurnedBone && parent.isDouble()) {
				connectionVector = parent.getDoubleAdditionalConnectionVector(dir);	
			} else if (isTurnedBone) {
				connectionVector = parent.getAdditionalConnectionVector(connectionPips, dir);				
			} else {
				if (parent.isDouble()) {
					connectionVector = parent.getDoubleConnectionVector(dir);	
				} else {
					connectionVector = parent.getConnectionVector(connectionPips);
				}
			}
			position = (bone == null) ? BoneView.calculatePosition(connectionVector, connectionPips, false, -1) :
				bone.calculatePosition(connectionVector, connectionPips);
		}
		return position;
	}
	
	/**
	 * Rebuilt from scratch, so a branch that stops accepting bones loses its marker.
	 */
	private void refreshSelectorPositions() {
		selectorPositions.clear();
		for (Dir dir : Dir.values()) {
			Position p = getSelectorPosition(dir);
			if (p != null) {
				selectorPositions.put(dir, p);
			}
		}
	}
	
	/**
	 * Positions each branch outward from the center bone, each view chained to the one before it,
	 * so getBranchDirection always reads positions already set in this pass. The first bone of
	 * right, top and bottom uses open-pip index -1, the spinner side.
	 */
	private void repositionBonesOnTable() {
		if (leftBones.size() == 0) {
			refreshSelectorPositions();
		} else {
			BoneView prev;
			BoneView centerBone = leftBones.get(0);
			// Connection pips of -1 are not read for the first LEFT bone.
			centerBone.setPosition(getBonePosition(-1, centerBone, null, Dir.LEFT, 0));
			prev = centerBone;
			for (int i = 1; i < leftBones.size(); i++) {
				BoneView v = leftBones.get(i);
				v.setPosition(getBonePosition(state.getBranch(Dir.LEFT).getOpenPips(i - 1, 
						state.getSpinnerPips(Dir.LEFT)), v, prev, Dir.LEFT, i));
				prev = v;
			}
			int i = 0;
			prev = centerBone;
			for (BoneView v: rightBones) {
				v.setPosition(getBonePosition(state.getBranch(Dir.RIGHT).getOpenPips(i - 1, 
						state.getSpinnerPips(Dir.RIGHT)), v, prev, Dir.RIGHT, i));
				prev = v;
				i++;
			}
			i = 0;
			prev = centerBone;
			for (BoneView v : topBones) {
				v.setPosition(getBonePosition(state.getBranch(Dir.TOP).getOpenPips(i - 1, 
						state.getSpinnerPips(Dir.TOP)), v, prev, Dir.TOP, i));
				prev = v;
				i++;
			}
			i = 0;
			prev = centerBone;
			for (BoneView v : bottomBones) {
				v.setPosition(getBonePosition(state.getBranch(Dir.BOTTOM).getOpenPips(i - 1, 
						state.getSpinnerPips(Dir.BOTTOM)), v, prev, Dir.BOTTOM, i));
				prev = v;
				i++;
			}
			refreshSelectorPositions();
			boundingRect = getBoundingRect();
			requestRender();
		}
	}	

	/**
	 * Grows r to include p; y grows upward here, so top is the larger value.
	 */
	private void extendRect(RectF r, Position p) {
		if (p.getX() < r.left) {
			r.left = p.getX();
		}
		if (p.getX() > r.right) {
			r.right = p.getX();
		}
		if (p.getY() < r.bottom) {
			r.bottom = p.getY();
		}
		if (p.getY() > r.top) {
			r.top = p.getY();
		}
	}
	
	/**
	 * Starts from the origin, so the result always contains (0, 0), then pads half a bone height
	 * per side; e.g. bones from x -200 to 150 with HEIGHT 40 give left -220 and right 170.
	 */
	RectF getBoundingRect() {
		RectF r = new RectF(0, 0, 0, 0);
		for (ArrayList<BoneView> branches : tableBones) {
			for (BoneView bone : branches) {
				extendRect(r, bone.getPosition());
			}
		}
		r.left = r.left - BoneView.HEIGHT / 2;
		r.right = r.right + BoneView.HEIGHT / 2;
		r.bottom = r.bottom - BoneView.HEIGHT / 2;
		r.top = r.top + BoneView.HEIGHT / 2;
		return r;
	}

	/**
	 * Flings the camera; the Scroller runs unbounded because Camera.setOffset already refuses
	 * offsets outside boundingRect.
	 */
	private class TableScroller implements Runnable  {
		
    	private Scroller scroller;
    	
    	public TableScroller(Context context) {
    		scroller = new Scroller(context);
    	}
    	
    	public void start(float vX, float vY) {
    		scroller.forceFinished(true);
    		// Horizontal velocity is negated so the table keeps moving with the finger while the
    		// camera moves the other way.
    		scroller.fling((int)camera.offsetX, (int)camera.offsetY, (int)-vX, (int)vY, Integer.MIN_VALUE, 
    				Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
	        handler.post(this);
    	}
    		
		@Override
		public void run() {
	        // Steps the fling every 10 ms until the Scroller reports it finished.
	        if (!scroller.isFinished()) {
	            scroller.computeScrollOffset();
	            camera.setOffset(scroller.getCurrX(), scroller.getCurrY());
	            handler.postDelayed(this, 10);
	        }
		}

		public void pan(float distanceX, float distanceY) {
	        camera.pan(distanceX, distanceY);
		}

		public void forceFinished() {
			if (!scroller.isFinished()) {
				scroller.forceFinished(true);
			}
		}     	
    }
    
	/**
	 * Horizontal scrolling of my hand. offset is in pixels, from 0 (rightmost bone at the bar's
	 * right end) to getMaxOffset; handToScreen adds it, so a larger offset shifts the hand right
	 * and reveals bones further left.
	 */
	private class BottomBarScroller implements Runnable {
    	
		private Scroller scroller;
		private int offset;
		
    	BottomBarScroller(Context context) {
    		scroller = new Scroller(context);
    		offset = 0;
    	}
    	
		/**
		 * Distance from the hand origin to the left edge of the last bone plus one gap; with 3
		 * bones this is 3(w + g).
		 */
		int getHandWidth() {
			return myBones.size() == 0 ? 0 :
				(int)(-myBones.get(myBones.size() - 1).getPosition().getX() + BoneView.WIDTH / 2 + DIPConvertor.dptopx(8));
		}
		
		/**
		 * Zero when the whole hand fits the view, otherwise the overflow.
		 */
		int getMaxOffset() {
			int barWidth = renderer.viewWidth;
			int handWidth = getHandWidth();
			return handWidth < barWidth ? 0 : handWidth - barWidth;
		}
		
    	/**
    	 * Visible when the distance left of the hand origin is positive and less than the bar
    	 * width right of the game rules label.
    	 */
    	boolean isPositionVisible(Position positionOnHand) {
    		int barWidth = (int)(renderer.viewWidth - gameRulesLabel.getFrame().right);
    		float pos = -(positionOnHand.getX() + offset);
    		return (pos > 0) && (pos < barWidth);
    	}
    	
    	void start(float vX) {
    		scroller.forceFinished(true);
    		// Fling limits are 0 and getMaxOffset, so the offset stays in range.
    		scroller.fling(offset, 0, (int)vX, 0, 0, getMaxOffset(), 0, 0);
    		handler.post(this);
    	}

    	/**
    	 * Clamps the target to [0, max offset] and animates there over 200 ms.
    	 */
    	void scrollTo(float x) {
    		x = (x < 0 ? 0 : x);
    		int maxOffset = getMaxOffset();
    		x = (x > maxOffset ? maxOffset : x);
    		scroller.startScroll(offset, 0, (int)(x - offset), 0, 200);
    		handler.post(this);
    	}
    	
		@Override
		public void run() {
	        if (!scroller.isFinished()) {
	            scroller.computeScrollOffset();
	            offset = scroller.getCurrX();
	            requestRender();
	            handler.postDelayed(this, 10);
	        }
		}
    	
		/**
		 * Drag-driven scroll, clamped like scrollTo; positive distanceX (finger moving right)
		 * increases the offset.
		 */
		void pan(float distanceX, float distanceY) {
			int newOffset = offset + (int)distanceX;
			newOffset = (newOffset < 0 ? 0 : newOffset);
			int maxOffset = getMaxOffset();
			newOffset = (newOffset > maxOffset ? maxOffset : newOffset);
			offset = newOffset; 
			requestRender();
		}

		void forceFinished() {
			if (!scroller.isFinished()) {
				scroller.forceFinished(true);
			}
		}     	
    }

    /**
     * Runs on the GL thread. GL objects are made in onSurfaceCreated and view size in
     * onSurfaceChanged; camera.isLocked treats a null tableVisibleArea as not ready.
     */
    private class Renderer implements GLSurfaceView.Renderer {
		
    	private BonePainter bonePainter;
    	private Selector selector;
    	private WoodenPlank plank;
    	private BoneyardView boneyard;
    	private Sprite leftArrow;
    	private Sprite rightArrow;
    	private ZoomButton zoomButton;
    	/**
    	 * Table-space area visible at zoom 1 and zero offset; top is greater than bottom.
    	 */
    	private RectF tableVisibleArea;
    	private int viewWidth;
    	private int viewHeight;
    	private final String TEXTURE = "texture.png";
    	private int margin = DIPConvertor.dptopx(2);
    	/**
    	 * Fair lock shared by the GL thread and the UI thread, taken around every frame and every
    	 * change to the view lists.
    	 */
    	private ReentrantLock drawLock = new ReentrantLock(true);
    	
		/**
		 * Draws in layers: resting table bones, a green preview at a legal target, selectors,
		 * boneyard panel, bottom bar with arrows and labels, my hand, opponent hand, labels,
		 * compass and zoom button, then animating table bones and the dragged bone on top of
		 * everything. Another frame is requested while anything animates.
		 */
		@Override
		public void onDrawFrame(GL10 gl) {
			this.drawLock.lock();
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

			boolean hasRunningAnimations = false;
			
			gl.glPushMatrix();
			// Moves the table origin to the horizontal center and the middle of the strip between
			// bars, minus the camera offset; e.g. height 800, bars 40 and 56: (800 - 96) / 2 + 56
			// = 408.
			gl.glTranslatef(viewWidth/2 - camera.offsetX, (viewHeight - TOP_BAR_HEIGHT - BOTTOM_BAR_HEIGHT)/2 + BOTTOM_BAR_HEIGHT - camera.offsetY, 0f);
			gl.glScalef(camera.zoom, camera.zoom, 1f);
			for (ArrayList<BoneView> branch : tableBones) {
				for (BoneView bv : branch) {
					// Animating bones are skipped here and drawn in the last pass so they fly over
					// the bars.
					if (!bv.isAnimating()) {
						bonePainter.addBone(bv.getBone(), bv.getDrawPosition());
					} else {
						hasRunningAnimations = true;
					}
				}
			}
			bonePainter.renderBones(gl);
			Dir ignoreSelectorDir = null;
			// The preview appears only for bones dragged from my hand to a branch that accepts
			// them; that branch's selector is skipped.
			if ((boneBeingDragged != null) && (dragSource == myBones)) {
				Dir target = getTargetBranch();
				if (target != null && getState().canPutBone(target, boneBeingDragged.getBone())) {
					ignoreSelectorDir = target;
					BoneView.Position p = getBonePosition(boneBeingDragged, target);
					bonePainter.addBone(boneBeingDragged.getBone(), p);
					// The preview is tinted green, then the color is reset so later draws are not
					// tinted.
					gl.glColor4f(0.5f, 1f, 0.5f, 1f);
					bonePainter.renderBones(gl);
					gl.glColor4f(1f, 1f, 1f, 1f);	
				}
			}
			for (Dir dir : selectorPositions.keySet()) {
				if (dir != ignoreSelectorDir) {
					Position p = selectorPositions.get(dir);
					selector.addSelector(gl, getSelectorType(dir), p);
				}
			}
			selector.render(gl);
			gl.glPopMatrix();

			gl.glPushMatrix();
			// The boneyard panel sits at the top-left; boneyardToScreen applies the same vertical
			// shift.
			gl.glTranslatef(0, viewHeight - BoneyardView.HEIGHT, 0);
			plank.render(gl, 0, 0, BoneyardView.WIDTH, BoneyardView.HEIGHT);
			for (BoneView bv : boneyardBones) {
				bonePainter.addBone(bv.getBone(), bv.getDrawPosition());
			}
			bonePainter.renderBones(gl);
			gl.glPopMatrix();

			boneyardBonesLabel.render(gl);
			
			plank.render(gl, 0, 0, viewWidth, BOTTOM_BAR_HEIGHT);
			
			int minHandOffset = 0;
			int maxHandOffset = barScroller.getMaxOffset();
			// The left arrow shows while more hand lies to the left, the right arrow while the
			// hand is scrolled.
			leftArrow.setVisible(barScroller.offset < maxHandOffset);
			leftArrow.render(gl);
			rightArrow.setVisible(barScroller.offset > minHandOffset);
			rightArrow.render(gl);
			
			int handWidth = barScroller.getHandWidth();
			// Labels draw only when the hand leaves room; if the hand reaches them, plank is
			// redrawn from visibleWidth rightwards to cover the overlapped text before the hand is
			// drawn.
			int visibleWidth = GameBoard.this.renderer.viewWidth - handWidth;
			if (visibleWidth > 0) {
				gameRulesLabel.render(gl);
				gamePriceLabel.render(gl);
				if (visibleWidth < gameRulesLabel.getFrame().right) {
					plank.render(gl, visibleWidth, 0, viewWidth - visibleWidth, BOTTOM_BAR_HEIGHT);
				}
			}
			
			gl.glPushMatrix();
			// Same translation as handToScreen, so hand coordinates map onto the bar.
			gl.glTranslatef(viewWidth - DIPConvertor.dptopx(8) + barScroller.offset, (BOTTOM_BAR_HEIGHT + BoneView.HEIGHT)/2, 0);
			for (BoneView bv : myBones) {
				if (bv.isAnimating()) {
					hasRunningAnimations = true;
				}
				bonePainter.addBone(bv.getBone(), bv.getDrawPosition());
			}
			bonePainter.renderBones(gl);
			gl.glPopMatrix();
					
			for (BoneView bv : hisBones) {
				if (bv.isAnimating()) {
					hasRunningAnimations = true;
				}
				bonePainter.addBone(bv.getBone(), bv.getDrawPosition());
			}
			bonePainter.renderBones(gl);

			// offset is the y just below the opponent's lowest row, or the top-row spot when his
			// hand is empty; the count and score labels hang below it.
			int offset = 0;
			if (hisBones.size() == 0) {
				offset = viewHeight - DIPConvertor.dptopx(2) - BoneView.OPPONENT_HEIGHT;
			} else {
				Position p = hisBones.get(hisBones.size() - 1).getPosition();
				offset = (int)(p.getY() - BoneView.OPPONENT_HEIGHT / 2);
			}
			opponentsBonesLabel.setFrame(new RectF(viewWidth - BoneyardView.WIDTH, offset - DIPConvertor.dptopx(4),
					viewWidth - margin, offset - DIPConvertor.dptopx(18)));
			opponentsBonesLabel.render(gl);
			opponentsRecentScoreLabel.setFrame(new RectF(viewWidth - DIPConvertor.dptopx(48), offset - DIPConvertor.dptopx(20), viewWidth, offset - DIPConvertor.dptopx(39)));
			opponentsRecentScoreLabel.render(gl);
			myRecentScoreLabel.setFrame(new RectF(viewWidth - DIPConvertor.dptopx(48), BOTTOM_BAR_HEIGHT + DIPConvertor.dptopx(21), viewWidth, BOTTOM_BAR_HEIGHT+ DIPConvertor.dptopx(2)));
			myRecentScoreLabel.render(gl);
			// Compass and zoom button share the lower-left corner with the left arrow, so they
			// appear only when it is hidden; the zoom button also needs an unlocked camera.
			if (!leftArrow.isVisible()) {
				compassView.render(gl);
				if (!camera.isLocked()) {
					zoomButton.setZoomedIn(camera.isZoomedIn());
					zoomButton.render(gl);
				}
			}			
			
			gl.glPushMatrix();
			gl.glTranslatef(viewWidth/2 - camera.offsetX, (viewHeight - TOP_BAR_HEIGHT - BOTTOM_BAR_HEIGHT)/2 + BOTTOM_BAR_HEIGHT - camera.offsetY, 0f);
			gl.glScalef(camera.zoom, camera.zoom, 1f);
			for (ArrayList<BoneView> branch : tableBones) {
				for (BoneView bv : branch) {
					if (bv.isAnimating()) {
						bonePainter.addBone(bv.getBone(), bv.getDrawPosition());
					}
				}
			}
			bonePainter.renderBones(gl);
			gl.glPopMatrix();

			if (boneBeingDragged != null) {
				bonePainter.addBone(boneBeingDragged.getBone(), boneBeingDragged.getDrawPosition());
			}
			bonePainter.renderBones(gl);

			if (hasRunningAnimations) {
				GameBoard.this.requestRender();
			}
			this.drawLock.unlock();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			Log.d("GL surface changed, new width " + width + " new height " + height);
			gl.glViewport(0, 0, width, height);
			viewWidth = width;
			viewHeight = height;
			// Example: 480 x 800 with bars 40 and 56 gives left -240, top 360, right 240, bottom
			// -344.
			this.tableVisibleArea = new RectF(-width/2, height/2 - TOP_BAR_HEIGHT, width/2, -height/2 + BOTTOM_BAR_HEIGHT);
	        opponentsBonesLabel.setFrame(new RectF(viewWidth - BoneyardView.WIDTH, viewHeight - BoneyardView.HEIGHT - DIPConvertor.dptopx(4),
					viewWidth, viewHeight - BoneyardView.HEIGHT - DIPConvertor.dptopx(18)));
	        boneyardBonesLabel.setFrame(new RectF(DIPConvertor.dptopx(2), viewHeight - BoneyardView.HEIGHT - DIPConvertor.dptopx(4),
					DIPConvertor.dptopx(100), viewHeight - BoneyardView.HEIGHT - DIPConvertor.dptopx(18)));
	        gameRulesLabel.setFrame(new RectF(DIPConvertor.dptopx(2), BOTTOM_BAR_HEIGHT - DIPConvertor.dptopx(4),
					DIPConvertor.dptopx(104), DIPConvertor.dptopx(2)));
	        gamePriceLabel.setFrame(new RectF(DIPConvertor.dptopx(2), BOTTOM_BAR_HEIGHT - DIPConvertor.dptopx(24),
					DIPConvertor.dptopx(104), DIPConvertor.dptopx(2)));
	        int bigMargin = DIPConvertor.dptopx(8);
	        leftArrow.setFrame(new RectF(bigMargin, BOTTOM_BAR_HEIGHT + bigMargin + leftArrow.getHeight(), leftArrow.getWidth() + bigMargin, BOTTOM_BAR_HEIGHT + bigMargin));
	        rightArrow.setFrame(new RectF(viewWidth - leftArrow.getWidth() - bigMargin, BOTTOM_BAR_HEIGHT + bigMargin + leftArrow.getHeight(), viewWidth - bigMargin, BOTTOM_BAR_HEIGHT + bigMargin));
	        compassView.setFrame(new RectF(0, BOTTOM_BAR_HEIGHT + DIPConvertor.dptopx(2) + DIPConvertor.dptopx(64), DIPConvertor.dptopx(64), BOTTOM_BAR_HEIGHT + DIPConvertor.dptopx(2)));
	        compassView.regenerateTexture(gl);
	        float cx = compassView.getFrame().centerX();
	        float cy = compassView.getFrame().centerY();
	        zoomButton.setFrame(new RectF(cx - zoomButton.getWidth()/2, zoomButton.getHeight()/2 + cy, zoomButton.getWidth()/2 + cx, cy - zoomButton.getHeight()/2));
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// One unit per pixel, so all layout values are in pixels.
			gl.glOrthof(0, width, 0, height, -1, 1);
			gl.glMatrixMode(GL10.GL_MODELVIEW);  
			gl.glLoadIdentity();
			refresh();
			if (onInitializedListener != null) {
				onInitializedListener.onOpenglFinishedInitialization();
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			Log.d("GL surface created, initializing objects now...");
			gl.glClearColor(0.23137f, 0.47843f, 0.1686f, 1f);
			gl.glEnable(GL10.GL_TEXTURE_2D);
	
			gl.glEnable(GL10.GL_BLEND);
			// ONE, ONE_MINUS_SRC_ALPHA blending assumes textures with premultiplied alpha.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glFrontFace(GL10.GL_CCW);
			// Back-face culling with counter-clockwise front faces means every quad must be wound
			// counter-clockwise to show.
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glCullFace(GL10.GL_BACK);	
			
			bonePainter = new BonePainter(gl, TEXTURE);
			selector = new Selector(gl);
			plank = new WoodenPlank(gl);
			boneyard = new BoneyardView(gl);
			zoomButton = new ZoomButton(gl, getContext());
			Bitmap arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
			leftArrow = new Sprite(gl, arrow, true, false);
			leftArrow.setVisible(true);
			rightArrow = new Sprite(gl, arrow, false, false);
			rightArrow.setVisible(true);
			// The bitmap is recycled right after both sprites are built, so Sprite must not keep
			// using it.
			arrow.recycle();
		}
    }

    /**
     * UNKNOWN marks a touch on a scrollable hand whose intent, scroll or pick, is not yet known.
     */
    private enum Dragging {
    	TABLE, UNKNOWN, HAND, BONE, ZOOM_BUTTON;
    }
    
    /**
     * The list the dragged bone came from; compared by identity to tell hand drags from boneyard
     * drags.
     */
    private ArrayList<BoneView> dragSource;
    private Dragging dragMode;
    /**
     * Hand index the bone returns to when it is dropped away from the bar.
     */
    private int dragStartingIndex;
 	private BoneView boneBeingDragged;
 	private Position dragStartingPosition;
 	/**
 	 * Touch start in screen coordinates with y up, replayed by startDraggingBone once an UNKNOWN
 	 * gesture resolves.
 	 */
 	private float startX;
 	private float startY;
 	private float movementX;
 	private float movementY;
 	private long startTime;
 	
 	// @param x, y in screen coordinate system (origin in bottom left corner)
    private BoneView startDraggingBone(float x, float y) {
    	// Lifts a bone under the touch during a running game and round. Bar touches take the hand
    	// bone nearest in x if within one bone height and not animating; boneyard touches take the
    	// top bone and tell the model. The bone is removed from its list so its owner no longer
    	// draws it; returns it or null.
    	if (!getState().isGameInProgress() || !getState().isRoundInProgress()) {
    		return null;
    	}
    	renderer.drawLock.lock();
		if ((y <= BOTTOM_BAR_HEIGHT) && getState().canDragFromHand()) {
			PointF touch = new PointF(x, y);
			touch = screenToHand(touch);
			BoneView closestBone = null;
			float closestDistanceX = Float.MAX_VALUE;
			int closestIndex = 0;
			int index = 0;
			for (BoneView bv : myBones) {
				float distance = Math.abs(bv.getPosition().getX() - touch.x);
				if (distance < closestDistanceX) {
					closestBone = bv;
					closestDistanceX = distance;
					closestIndex = index;
				}
				index++;
			}
			// An empty hand leaves the distance at Float.MAX_VALUE, so the null bone is never
			// dereferenced.
			if ((closestDistanceX < BoneView.HEIGHT) && (!closestBone.isAnimating())) {
				if (Log.LOG_ENABLED) {
					Log.d("Start dragging bone " + closestBone.getBone().toString() + " at " + x + ", " + y + " (" + touch.x + ", " + touch.y + ")");
				}
				boneBeingDragged = closestBone;
				dragStartingPosition = closestBone.getPosition();
				dragSource = myBones;
				dragStartingIndex = closestIndex;
				// From now on the dragged bone's position is in screen coordinates.
				boneBeingDragged.setPosition(new Position(x, y, dragStartingPosition.getAngle()));
			}
		} else if ((y >= renderer.viewHeight - BoneyardView.HEIGHT) && (x <= BoneyardView.WIDTH) && getState().canDragFromBoneyard()) {
			// A boneyard touch with no views while the model allows drawing is treated as a broken
			// state.
			if (boneyardBones.size() == 0) {
				throw new IllegalStateException();
			}
			BoneView bv = boneyardBones.get(boneyardBones.size() - 1);
			boneBeingDragged = bv;
			dragStartingPosition = bv.getPosition();
			dragSource = boneyardBones;

			PointF centerOnScreen = new PointF(dragStartingPosition.getX(), dragStartingPosition.getY());
			centerOnScreen = boneyardToScreen(centerOnScreen);
			boneBeingDragged.setPosition(new Position(centerOnScreen.x, centerOnScreen.y, dragStartingPosition.getAngle()));
			
			getState().dragBoneFromBoneyard();
		}
		if (boneBeingDragged != null) {
			Position p = boneBeingDragged.getPosition();
			// Lifted one bone height above the finger and enlarged by 1.5 so it stays visible;
			// e.g. touch y 30 draws it at 30 + HEIGHT.
			p.setPosition(p.getX(), p.getY() + BoneView.HEIGHT, p.getAngle(), Math.round(BoneView.WIDTH * 1.5f), Math.round(BoneView.HEIGHT * 1.5f));
			dragSource.remove(boneBeingDragged);
		}
		renderer.drawLock.unlock();
		requestRender();
		return boneBeingDragged;
    }
    
    private float distance(float x1, float y1, float x2, float y2) {
    	return FloatMath.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }
        
    /**
     * Converts the dragged bone's screen position to table space and returns the branch whose
     * next-bone spot is nearest, within 96 dp; null if none.
     */
    private Dir getTargetBranch() {
    	if (boneBeingDragged == null) {
    		throw new NullPointerException();
    	}
    	PointF pointOnTable = new PointF(boneBeingDragged.getPosition().getX(), boneBeingDragged.getPosition().getY());
    	pointOnTable = screenToTable(pointOnTable);
    	float closestDistance = DIPConvertor.dptopx(96);
    	Dir direction = null;
    	for (Dir dir : Dir.values()) {
    		Position p = getSelectorPosition(dir);
    		if (p != null) {
    			float distanceToSelector = distance(pointOnTable.x, pointOnTable.y, p.getX(), p.getY());
    			if (distanceToSelector < closestDistance) {
    				closestDistance = distanceToSelector;
    				direction = dir;
    			}
    		}
    	}
    	return direction;
    }
    
    // @param finalX, finalY in screen coordinate system
    private void stopDraggingBone(boolean cancelled, float finalX, float finalY) {
    	if (boneBeingDragged != null) {
    		renderer.drawLock.lock();
    		Log.d("Stop dragging bone " + boneBeingDragged.getBone().toString());
    		ArrayList<BoneView> dragDestination = null;
    		Dir dragDirection = null;
    		try {
        		if (!cancelled) {
					// From the hand the destination is the nearest accepting branch; from the
					// boneyard only a release over the bottom bar counts.
					if (dragSource == myBones) {
						dragDirection = getTargetBranch();
						if (dragDirection != null) {
		         			dragDestination = bonesOfBranch(dragDirection);
						}
					} else if ((dragSource == boneyardBones) && pointIsInsideMyHand(finalX, finalY)) {
						dragDestination = myBones;
					}
				}
				if ((dragSource == myBones) && ((dragDestination == null) || ((dragDestination != myBones) && !getState().canPutBone(dragDirection, boneBeingDragged.getBone())))) {
					Position p = boneBeingDragged.getPosition();
					PointF pointOnHand = new PointF(p.getX(), p.getY());
					pointOnHand = screenToHand(pointOnHand);
					p.setPosition(pointOnHand.x, pointOnHand.y, p.getAngle());
					int index;
					// Released over the bar the bone goes where it was dropped, otherwise back to
					// its old index.
					if (finalY < BOTTOM_BAR_HEIGHT) {
						index = getBoneIndexOnMyHand(p.getX(), p.getY());
					} else {
						index = dragStartingIndex;
					}
					dragSource.add(index, boneBeingDragged);
				} else if (dragSource == boneyardBones) {
					dragDestination = myBones;
					Position p = boneBeingDragged.getPosition();
					PointF pointInHand = new PointF(p.getX(), p.getY());
					pointInHand = screenToHand(pointInHand);
					p.setPosition(pointInHand.x, pointInHand.y, p.getAngle());
					// Rounds to the nearest slot and clamps to [0, size]; e.g. x = -1.6 pitches
					// gives 2.
					int index = Math.round(-pointInHand.x / (BoneView.WIDTH + DIPConvertor.dptopx(8)));
					if (index < 0) {
						index = 0;
					}
					if (index > myBones.size()) {
						index = myBones.size();
					}
					Position finalPosition = getBonePositionOnMyHand(index);
					dragDestination.add(index, boneBeingDragged);
					boneBeingDragged.setPosition(p, false);
					boneBeingDragged.setPosition(finalPosition, true);
					// Scrolls the bar so the new slot is in view.
					if (!barScroller.isPositionVisible(finalPosition)) {
						barScroller.scrollTo(-finalPosition.getX());
					}
			        boneyardBonesLabel.setText(getContext().getString(R.string.boneyard) + boneyardBones.size());
				} else {
					Position p = boneBeingDragged.getPosition();
					PointF pointOnTable = new PointF(p.getX(), p.getY());
					pointOnTable = screenToTable(pointOnTable);
					p.setPosition(pointOnTable.x, pointOnTable.y, p.getAngle());
					// Computed before adding to the list and before the model knows the bone, so
					// the lookup finds the last placed bone as parent and the list size as index.
					Position finalPosition = getBonePosition(boneBeingDragged, dragDirection);
					dragDestination.add(boneBeingDragged);
					boneBeingDragged.setPosition(p, false);
					boneBeingDragged.setPosition(finalPosition, true);
					getState().putBoneToTable(boneBeingDragged.getBone(), dragDirection);
				}
				// Closes gaps left by removal or insertion; animating bones are left alone so
				// their current flight is not restarted.
				for (int i = 0; i < myBones.size(); i++) {
					BoneView bv = myBones.get(i);
					if (!bv.isAnimating()) {
						Position handPosition = getBonePositionOnMyHand(i);
						if (bv.getPosition().getX() != handPosition.getX()) {
							bv.setPosition(handPosition, true);
						}
					}
				}
				if (dragDirection != null) {
					refreshSelectorPositions();
					if (((dragDirection == Dir.LEFT) && (leftBones.size() < 3)) ||
							((dragDirection == Dir.RIGHT) && (rightBones.size() == 1))) {
				        compassView.setPips(getState().getBranchEnd(Dir.LEFT), getState().getBranchEnd(Dir.TOP), 
				        		getState().getBranchEnd(Dir.RIGHT), getState().getBranchEnd(Dir.BOTTOM));
					} else {
						compassView.setPips(dragDirection, getState().getBranchEnd(dragDirection));
					}
					// After a placement the hand shrank, so the offset is pulled back into range.
					if ((barScroller.getHandWidth() < renderer.viewWidth) && (barScroller.offset > 0)) {
						barScroller.scrollTo(0);
					} else if (barScroller.offset > barScroller.getMaxOffset()) {
						barScroller.scrollTo(barScroller.getMaxOffset());
					}
				}
				// Clearing these ends the drag for the renderer and getSelectorType.
				boneBeingDragged = null;
				dragStartingPosition = null;
				dragSource = null;
				boundingRect = getBoundingRect();
			} catch (IllegalStateException e) {
				if (Log.LOG_ENABLED) {
					Log.e("Error during stopDraggingBone");
					e.printStackTrace();
				}
				refresh();
				// Posted because this may run on a thread other than the main one, and the tab
				// switch and message belong to the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Messenger.getInstance().postMessage(GameBoard.this.getContext().getString(R.string.error),
									GameBoard.this.getContext().getString(R.string.broken_connection));
							TabBarActivity.setTabVisible(Tab.GAME, false);
							TabBarActivity.switchToTab(Tab.MAIN_HALL);
							TCPClient.getSharedClient().reconnect();
						} catch (Exception e) {}
					}
				});
			}
    		renderer.drawLock.unlock();
    		requestRender();
	        Log.i("board sum = " + getState().getBoardSum());
    	}
    }
    
    /**
     * Adds the boneyard panel's vertical offset; like every converter here it changes and returns
     * the given point.
     */
    private PointF boneyardToScreen(PointF pointInBoneyard) {
    	pointInBoneyard.y += (renderer.viewHeight - BoneyardView.HEIGHT);
    	return pointInBoneyard;
    }
    
    private PointF boneyardToMyBones(PointF pointInBoneyard) {
    	return screenToHand(boneyardToScreen(pointInBoneyard));
    }
    
    private PointF boneyardToHisBones(PointF pointInBoneyard) {
    	return boneyardToScreen(pointInBoneyard);
    }
    
    // @return point in table coordinate system, taking camera offset and zoom into account
    private PointF screenToTable(PointF pointOnScreen) {
    	pointOnScreen.x = (pointOnScreen.x - (renderer.viewWidth/2 - camera.offsetX)) / camera.zoom;
    	pointOnScreen.y = (pointOnScreen.y - ((renderer.viewHeight - TOP_BAR_HEIGHT - BOTTOM_BAR_HEIGHT)/2 + BOTTOM_BAR_HEIGHT - camera.offsetY)) / camera.zoom;
    	return pointOnScreen;
    }

    /**
     * Same shift as the hand translation in onDrawFrame.
     */
    private PointF handToScreen(PointF pointInHand) {
    	pointInHand.x += (renderer.viewWidth - DIPConvertor.dptopx(8) + barScroller.offset);
    	pointInHand.y += (BOTTOM_BAR_HEIGHT + BoneView.HEIGHT) / 2;
    	return pointInHand;
    }
    
    /**
     * Example: view 480, 8 dp = 16 px, offset 0: screen x 400 gives hand x -64.
     */
    private PointF screenToHand(PointF pointOnScreen) {
    	pointOnScreen.x -= (renderer.viewWidth - DIPConvertor.dptopx(8) + barScroller.offset);
    	pointOnScreen.y -= (BOTTOM_BAR_HEIGHT + BoneView.HEIGHT) / 2;
    	return pointOnScreen;
    }
    
    /**
     * Only y matters: the table is the strip between the bars.
     */
    private boolean pointIsInsideTable(float x, float y) {
    	return (y > BOTTOM_BAR_HEIGHT) && (y < renderer.viewHeight - TOP_BAR_HEIGHT);
    }
    
    private boolean pointIsInsideMyHand(float x, float y) {
    	return y < BOTTOM_BAR_HEIGHT;
    }

    /**
     * True when the hand overflows the bar or is currently scrolled.
     */
    private boolean canDragHand() {
    	return (barScroller.offset != 0) || (barScroller.getMaxOffset() != 0);
    }
    
	@Override
	public void onDragStarted(float x, float y) {
		// Stops a pending camera pan; a running zoom continues.
		camera.abortMove();
		y = renderer.viewHeight - y;
		startX = x;
		startY = y;
		movementX = 0;
		movementY = 0;
		startTime = System.currentTimeMillis();
		scroller.forceFinished();
		barScroller.forceFinished();
		if (pointIsInsideTable(x, y)) {
			int tapzone = DIPConvertor.dptopx(48);
			if (renderer.leftArrow.isVisible() && (x < tapzone) && (y < BOTTOM_BAR_HEIGHT + tapzone)) {
				barScroller.scrollTo(barScroller.offset + BoneView.WIDTH + DIPConvertor.dptopx(8));
			} else if (renderer.rightArrow.isVisible() && (x > renderer.viewWidth - tapzone) && (y < BOTTOM_BAR_HEIGHT + tapzone)) {
				barScroller.scrollTo(barScroller.offset - (BoneView.WIDTH + DIPConvertor.dptopx(8)));
			} else if (pointIsInsideRect(compassView.getFrame(), x, y)) {
				renderer.zoomButton.setPressed(true);
				dragMode = Dragging.ZOOM_BUTTON;
			} else {
				dragMode = Dragging.TABLE;
			}
		} else if (y <= BOTTOM_BAR_HEIGHT) {
			if (canDragHand()) {
				dragMode = Dragging.UNKNOWN;
			} else {
				if (startDraggingBone(x, y) != null) {
					dragMode = Dragging.BONE;
				}
			}
		} else if (y >= renderer.viewHeight - BoneyardView.HEIGHT) {
			if (startDraggingBone(x, y) != null) {
				dragMode = Dragging.BONE;
			}
		}
	}
	
	@Override
	public void onDragMoved(float dx, float dy) {
		dy = -dy;
		if (dragMode == Dragging.TABLE) {
			if (!camera.isZooming()) {
				// The camera moves opposite to the finger, so the table follows it.
				scroller.pan(-dx, -dy);
			}
		} else if (dragMode == Dragging.UNKNOWN) {
			movementX += dx;
			movementY += dy;
			long timePassed = System.currentTimeMillis() - startTime; 
			float changeX = (movementX > 0 ? movementX : -movementX);
			float changeY = (movementY > 0 ? movementY : -movementY);
			if (((changeX < DIPConvertor.dptopx(16)) && (changeY > DIPConvertor.dptopx(8))) || (timePassed > 1000)) {
				if (startDraggingBone(startX, startY) != null) {
					dragMode = Dragging.BONE;
				} else {
					dragMode = null;
				}
			} else if (changeX > DIPConvertor.dptopx(8)) {
				dragMode = Dragging.HAND;
			}
		} else if (dragMode == Dragging.HAND) {
			barScroller.pan(dx, dy);
		} else if (dragMode == Dragging.BONE) {
			// The dragged bone moves in screen coordinates, matching its lifted position.
			boneBeingDragged.getPosition().move(dx, dy);
			requestRender();
		}
	}
	
	@Override
	public void onDragCancelled() {
		stopDraggingBone(true, 0, 0);
		dragMode = null;
	}
	
	@Override
	public void onDragStoped(float x, float y, float velocityX, float velocityY) {
		y = renderer.viewHeight - y;
		velocityY = -velocityY;
		if (dragMode == Dragging.TABLE) {
			scroller.start(velocityX, -velocityY);
		} else if (dragMode == Dragging.HAND) {
			barScroller.start(velocityX);
		} else if (dragMode == Dragging.BONE) {
			stopDraggingBone(false, x, y);
		} else if (dragMode == Dragging.ZOOM_BUTTON) {
			renderer.zoomButton.setPressed(false);
			// The zoom toggles only when released inside the frame it was pressed on, centered on
			// the current offset.
			if (pointIsInsideRect(compassView.getFrame(), x, y)) {
				if (camera.isZoomedIn()) {
					camera.zoomOut(camera.offsetX, camera.offsetY);
				} else {
					camera.zoomIn(camera.offsetX, camera.offsetY);
				}				
			}
		}
		dragMode = null;
	}
	
	@Override
	public void onZoomIn(float x, float y) {
		PointF p = new PointF(x, y);
		p = screenToTable(p);
		camera.zoomIn(p.x, p.y);
	}
	
	@Override
	public void onZoomOut(float x, float y) {
		PointF p = new PointF(x, y);
		p = screenToTable(p);
		camera.zoomOut(p.x, p.y);
	}

	/**
	 * Strict test for rectangles with y up, where top is greater than bottom.
	 */
	private boolean pointIsInsideRect(RectF r, float x, float y) {
		return ((x > r.left) && (x < r.right) && (y < r.top) && (y > r.bottom));
	}

	@Override
	public void onBoneRevealed(Bone bone) {
		if (boneBeingDragged == null) {
			for (BoneView bv : myBones) {
				if (bv.getBone().isUnknown()) {
					bv.setBone(bone);
					break;
				}
			}
		} else {
			boneBeingDragged.setBone(bone);
		}
		requestRender();
	}
	
	/**
	 * Resets scroll, camera, score labels and compass; the view lists are left for the next
	 * rebuild.
	 */
	private void clearBoard() {
		renderer.drawLock.lock();
		barScroller.offset = 0;
		camera.reset();
		hideScoreIncreaseLables.run();		
        compassView.setPips(-1, -1, -1, -1);
		renderer.drawLock.unlock();
		requestRender();
	}
	
	@Override
	public void onGameStarted() {
		clearBoard();
		SoundEngine.getInstance().playSound(Sound.DICE, Category.GLOBAL);
	}

	@Override
	public void onGameFinished() {
	}

	@Override
	public void onRoundStarted() {
		clearBoard();
	}
	
	@Override
	public void onRoundFinished() {
		// A drag in progress when the round ends is cancelled so the bone returns to its list.
		if (boneBeingDragged != null) {
			stopDraggingBone(true, 0, 0);
			dragMode = null;
		}
	}

	@Override
	public void onTurnChanged(Color playerTurn) {
	}

	@Override
	public void onPhaseChanged() {
	}
	
	@Override
	public void onScoreChanged() {
		int myIncrease = getState().getScoreIncrease(getState().getMyColor());
		int hisIncrease = getState().getScoreIncrease(getState().getMyColor().reverse());
		handler.removeCallbacks(hideScoreIncreaseLables);
		hideScoreIncreaseLables.run();
		if (myIncrease > 0) {
			myRecentScoreLabel.setText(String.format("+%d", myIncrease));
			myRecentScoreLabel.setVisible(true);
		} else if (hisIncrease > 0) {
			opponentsRecentScoreLabel.setText(String.format("+%d", hisIncrease));
			opponentsRecentScoreLabel.setVisible(true);
		}
		requestRender();
	}
	
	/**
	 * Hides both score labels and redraws.
	 */
	private Runnable hideScoreIncreaseLables = new Runnable() {
		@Override
		public void run() {
			myRecentScoreLabel.setVisible(false);
			opponentsRecentScoreLabel.setVisible(false);
			requestRender();
		}
	};

	@Override
	public void onOpponentLostConnection() {
	}

	@Override
	public void onOpponentReconnected() {
	}

	@Override
	public void onConnectionProblemsStart() {		
	}

	@Override
	public void onConnectionProblemsEnd() {
	}

	@Override
	public void onReject() {
	}

	/**
	 * A status line as wide as the view minus two boneyard widths, starting one boneyard width
	 * from the left; requires a sized surface.
	 */
	public RelativeLayout.LayoutParams getStatusLineLayout() {
		int width = (int)(renderer.viewWidth - BoneyardView.WIDTH * 2);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)BoneyardView.WIDTH;
		return params;
	}

	public boolean isInitialized() {
		return (renderer != null) && (renderer.viewWidth > 0);
	}

	/**
	 * Offset is the table point shown at the center of the table strip; zoom moves between 1 and
	 * 0.5. Moves and zooms step toward their targets every 10 ms by one twentieth of the starting
	 * distance. NOT_SET marks an axis with no target.
	 */
	private class Camera implements Runnable {		
		
		private static final float NOT_SET = Float.MAX_VALUE;
		
		private float offsetX, offsetY;
		private float speedX, speedY;
		private float zoom = 1.0f;
		private float speedZ = 0.08f;
		private float targetX = NOT_SET, targetY = NOT_SET, targetZoom = NOT_SET;
		
		Camera() {
		}
		
		/**
		 * Zoom and any zoom target are kept.
		 */
		void reset() {
			offsetX = 0;
			offsetY = 0;
			targetX = NOT_SET;
			targetY = NOT_SET;
		}
		
		/**
		 * Locked until onSurfaceChanged has sized the table area.
		 */
		boolean isLocked() {
			return (renderer == null) || (renderer.tableVisibleArea == null);
		}
		
		boolean isAnimating() {
			return (targetX != NOT_SET) || (targetY != NOT_SET) || (targetZoom != NOT_SET);
		}
		
		boolean isZooming() {
			return (targetZoom != NOT_SET);
		}
		
		/**
		 * While zooming, the target decides, so the button shows the state being reached.
		 */
		boolean isZoomedIn() {
			return (targetZoom != NOT_SET) ? (targetZoom == 1.0f) : (zoom == 1.0f);
		}
		
		void pan(float dx, float dy) {
			setOffset(offsetX + dx, offsetY + dy);
		}
		
		/**
		 * Each axis moves only if the new value is strictly inside boundingRect, otherwise that
		 * axis keeps its value; e.g. right 170 and newX 180 leaves offsetX unchanged.
		 */
		void setOffset(float newX, float newY) {
			if (!isLocked()) {
				if ((newX > boundingRect.left) && (newX < boundingRect.right)) {
					offsetX = newX;
				}
				if ((newY > boundingRect.bottom) && (newY < boundingRect.top)) {
					offsetY = newY;
				}
				requestRender();
			}
		}
		
		/**
		 * Clamps the target into boundingRect, sets per-axis speeds to a twentieth of the distance
		 * and restarts the loop, removing any pending run so only one loop runs.
		 */
		void moveTo(float newX, float newY) {
			if (newX < boundingRect.left) {
				newX = boundingRect.left;
			}
			if (newX > boundingRect.right) {
				newX = boundingRect.right;
			}
			if (newY < boundingRect.bottom) {
				newY = boundingRect.bottom;
			}
			if (newY > boundingRect.top) {
				newY = boundingRect.top;
			}
			targetX = newX;
			targetY = newY;
			speedX = Math.abs((targetX - offsetX) / 20);
			speedY = Math.abs((targetY - offsetY) / 20);
			handler.removeCallbacks(this);
			handler.postDelayed(this, 10);
		}
		
		void abortMove() {
			targetX = NOT_SET;
			targetY = NOT_SET;
		}
		
		/**
		 * Only starts when not already at full zoom; stops any fling, then moveTo also starts the
		 * animation loop.
		 */
		void zoomIn(float centerX, float centerY) {
			if (!isLocked() && (zoom != 1)) {
				scroller.forceFinished();
				targetZoom = 1;
				speedZ = Math.abs((targetZoom - zoom) / 20);
				moveTo(centerX, centerY);
			}
		}
		
		void zoomOut(float centerX, float centerY) {
			if (!isLocked() && (zoom != 0.5f)) {
				scroller.forceFinished();
				targetZoom = 0.5f;
				speedZ = Math.abs((targetZoom - zoom) / 20);
				moveTo(centerX, centerY);
			}
		}
		
		@Override
		public void run() {
			if (isAnimating()) {
				if (targetX != NOT_SET) {
					float speed = speedX;
					float diff = (targetX - offsetX);
					if (Math.abs(diff) < speed) {
						speed = diff;
						targetX = NOT_SET;
					} else {
						speed = speed * Math.signum(diff);
					}
					offsetX += speed;
				}
				if (targetY != NOT_SET) {
					float speed = speedY;
					float diff = (targetY - offsetY);
					if (Math.abs(diff) < speed) {
						speed = diff;
						targetY = NOT_SET;
					} else {
						speed = speed * Math.signum(diff);
					}
					offsetY += speed;
				}
				if (targetZoom != NOT_SET) {
					float speed = speedZ;
					float diff = (targetZoom - zoom);
					if (Math.abs(diff) < speed) {
						speed = diff;
						targetZoom = NOT_SET;
					} else {
						speed = speed * Math.signum(diff);
					}
					zoom += speed;
				}
				requestRender();
				handler.postDelayed(this, 10);
			}
		}
		
		/**
		 * Scales tableVisibleArea by the zoom and shifts by the offset; e.g. left -240, zoom 0.5,
		 * offset 100 gives -380.
		 */
		RectF getVisibleArea() {
			RectF currentVisibleArea = new RectF(renderer.tableVisibleArea);
			currentVisibleArea.left = currentVisibleArea.left / camera.zoom + camera.offsetX;
			currentVisibleArea.right = currentVisibleArea.right / camera.zoom + camera.offsetX;
			currentVisibleArea.top = currentVisibleArea.top / camera.zoom + camera.offsetY;
			currentVisibleArea.bottom = currentVisibleArea.bottom / camera.zoom + camera.offsetY;
			return currentVisibleArea;
		}
	}

	public OnInitializedListener getOnInitializedListener() {
		return onInitializedListener;
	}

	/**
	 * The listener is called from onSurfaceChanged, which runs on the GL thread.
	 */
	public void setOnInitializedListener(OnInitializedListener onInitializedListener) {
		this.onInitializedListener = onInitializedListener;
	}

	/**
	 * Callback once the surface is sized and the board rebuilt.
	 */
	public interface OnInitializedListener {
		public void onOpenglFinishedInitialization();
	}
}
