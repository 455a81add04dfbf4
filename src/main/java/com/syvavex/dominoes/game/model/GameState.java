/*
 * Keeps the client-side model of a two-player dominoes table: two hands, a boneyard of unknown
 * placeholder bones, four branches laid out around a spinner, and the phase, turn, scores and
 * round number. The server updates it through loadGame (a full snapshot), onDealRecieved,
 * onActionRecieved, onCommandRecieved and onMoveRecieved. Local moves are sent through
 * putBoneToTable and dragBoneFromBoneyard and applied through the same onMoveRecieved path. After
 * each placement the branches are rearranged so a double can lead the left branch, the board is
 * scored, and the turn and phase advance, with position and state listeners notified along the
 * way. setPhase refreshes the status text, and in INIT that text refresh also schedules an
 * automatic continue.
 */
package com.syvavex.dominoes.game.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.BuyTicketsBanner;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.dominoes.Dominoes;
import com.syvavex.dominoes.DominoesApplication;
import com.syvavex.dominoes.model.Table;
import com.galrodex.dominoeslive.R;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class GameState extends BaseGameState {
	/**
	 * Size of a double-six set; bonesInBoneyard subtracts every hand and branch count from this
	 * total.
	 */
	public static final int TOTAL_BONES = 28;

	/**
	 * Each value mirrors the numbers in the phase field parsed by loadGame; no phase uses 3.
	 */
	public static enum Phase {
		MOVE_TAKE(0), 
		MOVE_DROP(1), 
		STOP(2), 
		INIT(4);
	    
	    public final int value;

	    private Phase(int value) {
	    	this.value = value;
	    }
	    
	    /**
	     * Linear scan over values(); a number with no matching phase, such as 3, returns null.
	     */
	    public final static Phase fromInt(int value) {
	    	for (int i = 0; i < Phase.values().length; i++) {
	    		Phase phase = Phase.values()[i];
	    		if (phase.value == value) {
	    			return phase;
	    		}
	    	}
	    	return null;
	    }
	}
	
	/**
	 * serverNotation is the destination character written into outgoing moves by putBoneToTable
	 * and matched back in onMoveRecieved (L, U, R, D).
	 */
	public static enum Dir {
		LEFT('L'), TOP('U'), RIGHT('R'), BOTTOM('D');
		
		private char serverNotation;
		Dir(char serverNotation) {
			this.serverNotation = serverNotation;
		}
	};

	/**
	 * Starts at INIT, so the drag checks stay false until a deal or loaded game sets a playing
	 * phase.
	 */
	private Phase phase = Phase.INIT;
	/**
	 * Set by the scoring code and by loadGame; roundScore leaves it null when pip sums tie.
	 */
	private TableSide lastWinner;    
	/**
	 * Points from the last scoring event, index 0 for south and 1 for north; cleared before each
	 * placement is scored and before round scoring.
	 */
	private int[] scoreIncrease = new int[2];
	
	private Dominoes.GameType gameType = Dominoes.GameType.FIVE_UP;

	/**
	 * Derived from the first two digits of the opening left-branch bone; true when the first is
	 * larger, e.g. "53", and used by getSpinnerPips to pick which half faces left.
	 */
	private boolean spinnerIsReversed = false; // spinner is flipped upside down
	/**
	 * Cleared while a boneyard request waits for the server; setPhase, START and loadGame set it
	 * back to true.
	 */
	private boolean canMove = true;
	/**
	 * Limits CONTINUE to one send per phase: sendContinue sets it and setPhase clears it only when
	 * the phase actually changes.
	 */
	private boolean continuePressed = false;
	private Hand southBones = new Hand();
	private Hand northBones = new Hand();
	/**
	 * Boneyard contents are never known locally; it holds placeholders, refilled to the count
	 * given by bonesInBoneyard.
	 */
	private Hand boneyardBones = new Hand();

	/**
	 * The first bone of the left branch is the spinner that getSpinnerPips reads; the other
	 * branches grow from it.
	 */
	private Branch leftBranch = new Branch();
	private Branch topBranch = new Branch();
	private Branch rightBranch = new Branch();
	private Branch bottomBranch = new Branch();
	
	/**
	 * Hand number within a game, starting at 0: setGameInProgress resets it and setRoundInProgress
	 * advances it when a round ends.
	 */
	private int round;
	private int maxScore = getTable().getMaxScore();

	private ArrayList<OnPositionChangeListener> positionListeners = new ArrayList<OnPositionChangeListener>();
	
	/**
	 * Posted by refreshStatusMessage in INIT; it re-checks the phase when it fires, so if the
	 * phase changed in the meantime it does nothing.
	 */
	private Runnable sendContinue = new Runnable() {
		public void run() {
			if (phase == Phase.INIT) {
				Log.d("Sending auto-continue");
				sendContinue();
			}
		};
	};

	public GameState(BaseTable table) {
		super(table); // Subclass should always call super(table)
		// Left-branch marking is tied to the object, so loadGame and rearrangeBones set it again
		// whenever they replace leftBranch.
		leftBranch.setIsLeftBranch(true);
		gameType = getTable().getGameType();
	}

	public Table getTable() {
		return (Table) table;
	}

	@Override
	protected void onTableOptionsChanged() {
		gameType = getTable().getGameType();
	}
	
	public String getString(int stringResId) {
		return BaseApplication.getInstance().getString(stringResId);
	}
	
	/**
	 * With no seat (mySide null), the colour maps through colorForSide, white meaning south; when
	 * seated, my colour maps to mySide and any other colour to the opposite side.
	 */
	public int getScoreIncrease(Color playerColor) {
		TableSide side;
		if (mySide == null) {
			if (colorForSide(TableSide.SOUTH) == playerColor) {
				side = TableSide.SOUTH;
			} else {
				side = TableSide.NORTH;
			}
		} else {
			if (playerColor == getMyColor()) {
				side = mySide;
			} else {
				side = mySide.reverse();
			}
		}

		return scoreIncrease[side == TableSide.SOUTH ? 0 : 1];
	}

	@Override
	protected Color colorForSide(TableSide side) {
		return side == TableSide.SOUTH ? Color.WHITE : Color.BLACK;
	}

	/**
	 * Seat 0 is south; a null player or an empty seat 0 yields NORTH.
	 */
	private TableSide getPlayerSide(Player player) {
		return (table.getPlayer(0) != null && player != null) ? 
				(player.getPid() == table.getPlayer(0).getPid() ? TableSide.SOUTH : TableSide.NORTH) : TableSide.NORTH;
	}

	/**
	 * Seat 1 is taken as north; an empty seat here throws on getName.
	 */
	private String getPlayerName(TableSide side) { // assuming that each player sits against his side always
		return (side == TableSide.SOUTH) ? 
				table.getPlayer(0).getName() : table.getPlayer(1).getName();
	}

	public Branch getBranch(Dir orientation) {
		if (null == orientation) {
			throw new NullPointerException();
		}

		Branch result;
		switch (orientation) {
		case TOP:
			result = topBranch; break;
		case LEFT:
			result = leftBranch; break;
		case RIGHT:
			result = rightBranch; break;
		case BOTTOM:
			result = bottomBranch; break;
		default:
			throw new RuntimeException();
		}
		return result;
	}

	/**
	 * Returns -1 while the board is empty. Example: spinner with top 5 and bottom 3, not reversed:
	 * LEFT gets 5, and RIGHT, TOP and BOTTOM get 3; when reversed, LEFT gets 3 and the rest get 5.
	 */
	public int getSpinnerPips(Dir forBranch) {
		int pips = -1;
		if (!leftBranch.isEmpty()) {
			Bone spinner = leftBranch.getBone(0);
			if (spinnerIsReversed) {
				pips = (forBranch == Dir.LEFT) ? 
					spinner.getBottomPips() : spinner.getTopPips();
			} else {
				pips = (forBranch == Dir.LEFT) ? 
					spinner.getTopPips() : spinner.getBottomPips();

			}
		}
		return pips;
	}

	public Hand getBoneyard() {
		return boneyardBones;
	}

	/**
	 * Spectators are shown the south hand as their own.
	 */
	public Hand getMyHand() {
		return imPlaying() ? 
				((mySide == TableSide.SOUTH) ? southBones : northBones)
				: southBones;
	}

	/**
	 * Identity comparison, so the result is always the other of the two hand objects.
	 */
	public Hand getOpponentsHand() {
		Hand myHand = getMyHand();
		return (myHand == southBones ? northBones : southBones);
	}

	/**
	 * Needs canMove, my turn and MOVE_DROP, so a pending boneyard request blocks placing bones.
	 */
	public boolean canDragFromHand() {
		return canMove && currentTurn == mySide 
				&& phase == Phase.MOVE_DROP; 
	}

	public boolean canDragFromBoneyard() {
		return canMove && currentTurn == mySide 
				&& phase == Phase.MOVE_TAKE; 
	}

	/**
	 * Cancelling the timer here keeps the auto-continue from sending a second CONTINUE for the
	 * same phase.
	 */
	public void sendContinue() {
		if (false == continuePressed) {
			Log.d("Sending continue to server");
			continuePressed = true;
			mainLoopHandler.removeCallbacks(sendContinue);
			
			TCPClient client = TCPClient.getSharedClient();
			client.sendPlay(TCPClient.PlayCommand.CONTINUE, me.getPid(), table.getTid());
		} else {
			Log.w("Ignoring send continue: message already sent in this round");
		}
	}
	
	@Override
	protected void refreshStatusMessage() {
		String mes = "";
		switch (phase) {
		case INIT:
			if (imPlaying()) { // I'm an active player ..
				if (lastWinner != null && lastWinner == mySide) { // I won
					mes = getContext().getString(R.string.you_won_the_hand) + " CONTINUE";
				} else {
					mes = getContext().getString(R.string.opponent_won_the_hand) + " CONTINUE";
				}
				// Removing first keeps a single pending callback across repeated refreshes; the
				// delay is timePerMove seconds, e.g. 30 gives 30000 ms.
				mainLoopHandler.removeCallbacks(sendContinue);
				mainLoopHandler.postDelayed(
						sendContinue, getTable().getOpt().timePerMove * 1000);
			} else { // I'm a spectator or watcher
				if (lastWinner != null) {
					mes = String.format(getContext().getString(R.string.won_the_hand), 
							getPlayerName(lastWinner));
				}
			}
			break;
		case MOVE_DROP:
			// Opening move of the first hand on a forced-double table: the hint depends on whether
			// my highest bone is a double.
			if (isPlacingFirstBone() && getTable().isForcedDouble() && round == 0) {
				Bone maxBone = getMyHand().getMaxBone();
				if (maxBone.isDouble()) {
					mes = getString(R.string.place_the_highest_double);
				} else {
					mes = getString(R.string.place_the_highest_bone);
				}
			} else {
				if (imPlaying()) {
					mes = getContext().getString(R.string.place_bone_on_table);
				} else {
					mes = getContext().getString(R.string.waiting_for_move);
				}
			}
			break;
		case MOVE_TAKE:
			mes = getContext().getString(R.string.draw_bone_from_boneyard);
			break;
		case STOP:			
			if (imPlaying()) {
				mes = getContext().getString(com.syvavex.base.R.string.wait_for_opponent_s_move);
			} else {
				mes = String.format(getContext().getString(R.string.turn_to_move), 
						getPlayerName(currentTurn));
			}
			break;
		}
		this.setStatusMessage(mes);
	}

	/**
	 * Placeholder bones in hands are counted too, so this works before hands are revealed.
	 * Example: fresh 7-bone deal with empty branches gives 28 - 14 = 14; nine-bone gives 28 - 18 =
	 * 10.
	 */
	private int bonesInBoneyard() {
		int bones = TOTAL_BONES;
		bones -= leftBranch.getBonesCount();
		bones -= rightBranch.getBonesCount();
		bones -= topBranch.getBonesCount();
		bones -= bottomBranch.getBonesCount();
		bones -= southBones.getBonesCount();
		bones -= northBones.getBonesCount();
		return bones;
	}

	private boolean isPlacingFirstBone() {
		return phase == Phase.MOVE_DROP && leftBranch.getBonesCount() == 0;
	}

	/**
	 * For spectators this always returns false; their round ends through the scoring in openBones.
	 */
	private boolean checkRoundFinished() { // return true if round is complete
		boolean result = false;
		if (phase != Phase.INIT) {
			if (imPlaying()) {
				if (southBones.getBonesCount() == 0 || northBones.getBonesCount() == 0) {
					setPhase(Phase.STOP);
					result = true;
				}
			}
		}
		return result;
	}

	public boolean canPutBonesToRightBranch() {
		// it's allowed to put bones to right brach if my left branch isn't empty
		return (leftBranch.getBonesCount() > 0);
	}
	
	/**
	 * The spinner opens up and down only when the left branch holds the spinner plus one more
	 * bone, the right branch holds a bone, the table has a spinner, and the first left bone is a
	 * double.
	 */
	public boolean canPutBonesToTopAndBottomBranches() {
		return (leftBranch.getBonesCount() > 1 && rightBranch.getBonesCount() > 0
				&& getTable().hasSpinner() && leftBranch.getBone(0).isDouble());
	}
	
	/**
	 * An opening bone is free, except in the first hand on a forced-double table, where it must
	 * equal the highest bone in my hand. Later bones pass the branch-order gates and are then
	 * checked against that branch's end, using the spinner pips for its direction.
	 */
	public boolean canPutBone(Dir branch, Bone bone) {
		boolean result = false;
		if (branch == Dir.LEFT && leftBranch.isEmpty()) {
			if (round == 0 && getTable().isForcedDouble()) {
				Bone maxBone = getMyHand().getMaxBone();
				result = bone.equals(maxBone);
			} else {
				result = true;
			}
		} else {
			if (branch != Dir.RIGHT || canPutBonesToRightBranch()) { // enforce rights branches order 
				if (!(branch == Dir.TOP || branch == Dir.BOTTOM) || canPutBonesToTopAndBottomBranches()) {
					result = getBranch(branch).canPutBone(bone, getSpinnerPips(branch));
				} 
			}
		}
		return result;
	}
	
	/**
	 * An empty board counts as playable because any bone can open it. Otherwise the result is true
	 * as soon as one bone fits an allowed branch; top and bottom are checked against the spinner's
	 * RIGHT pips, which getSpinnerPips gives for every non-left direction.
	 */
	private boolean hasMoves(TableSide player) {
		boolean result = true;
		if (!leftBranch.isEmpty()) {
			Hand hand = (player == TableSide.SOUTH) ? southBones : northBones;
			int spinnerPipsLeft = getSpinnerPips(Dir.LEFT);
			int spinnerPipsRight = getSpinnerPips(Dir.RIGHT);
			boolean rightAvailable = canPutBonesToRightBranch();
			boolean topBottomAvailable = canPutBonesToTopAndBottomBranches();

			result = false;
			for (Bone bone : hand) {
				if (!leftBranch.canPutBone(bone, spinnerPipsLeft)) {
					if ((!rightAvailable || !rightBranch.canPutBone(bone, spinnerPipsRight)) &&
						(!topBottomAvailable || (!topBranch.canPutBone(bone, spinnerPipsRight) &&
						 !bottomBranch.canPutBone(bone, spinnerPipsRight)))) {
						continue;
					} 
				}
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Each branch string chains pairs end to end: every pair starts with the previous pair's
	 * second digit, 27 pairs per branch, and the left chain is prefixed with "66". Top and bottom
	 * chains are built only on spinner tables, and everything is fed through loadGame as a
	 * snapshot.
	 */
	public void testPosition() {
		String leftBones, rightBones;
		{
			StringBuilder bonesBuilder = new StringBuilder();
			bonesBuilder.append("66");
			int bone1 = 6, bone2 = 6;
			for (int i = 0; i < GameState.TOTAL_BONES - 1; ++i) {
				int t = bone1;
				do {
					bone1 = (int) Math.floor(Math.random() * 7);
				} while (bone1 == bone2);
				bone2 = t;

				bonesBuilder.append(bone2);
				bonesBuilder.append(bone1);
			}

			leftBones = bonesBuilder.toString();
		}

		{
			StringBuilder bonesBuilder = new StringBuilder();
			int bone1 = 6, bone2 = 6;
			for (int i = 0; i < GameState.TOTAL_BONES - 1; ++i) {
				int t = bone1;
				do {
					bone1 = (int) Math.floor(Math.random() * 7);
				} while (bone1 == bone2);
				bone2 = t;
				bonesBuilder.append(bone2);
				bonesBuilder.append(bone1);
			}

			rightBones = bonesBuilder.toString();
		}
		
		String topBones = "";
		String bottomBones = "";
		if (getTable().hasSpinner()) {
			StringBuilder bonesBuilder = new StringBuilder();
			int bone1 = 6, bone2 = 6;
			for (int i = 0; i < GameState.TOTAL_BONES - 1; ++i) {
				int t = bone1;
				do {
					bone1 = (int) Math.floor(Math.random() * 7);
				} while (bone1 == bone2);
				bone2 = t;
				bonesBuilder.append(bone2);
				bonesBuilder.append(bone1);
			}

			topBones = bonesBuilder.toString();

			bonesBuilder = new StringBuilder();
			bone1 = 6;
			bone2 = 6;
			for (int i = 0; i < GameState.TOTAL_BONES - 1; ++i) {
				int t = bone1;
				do {
					bone1 = (int) Math.floor(Math.random() * 7);
				} while (bone1 == bone2);
				bone2 = t;
				bonesBuilder.append(bone2);
				bonesBuilder.append(bone1);
			}

			bottomBones = bonesBuilder.toString();
		}

		loadGame((byte)1, (byte)1, new int[]{600, 600}, 
				"1:1:25:#### :20:004550 :" + leftBones + " :" +
						rightBones + " :" + topBones + " :" + bottomBones + " :North:2:0:0");
	}
	
	/**
	 * Fields are colon-separated in a fixed order: side, phase, south score, south hand, north
	 * score, north hand, left, right, top and bottom branches, current turn, round, south
	 * increase, north increase; any further field stops parsing. A parse error is rethrown with
	 * the whole string.
	 */
	@Override
	public void loadGame(byte status, byte turn, int[] times, String moves) { 

		Log.i("Load game: status: " + status + ", turn: " + turn + ", moves: " + moves);
	
		int newRound = 0;
		StringTokenizer tok = new StringTokenizer(moves, ":");
		int i = 0;
		done:
		while (tok.hasMoreTokens()) {
			try {
				switch (i) {
				case 0: //Side side;
					// A side number other than 0 or 1 leaves mySide as it was.
					switch (Integer.parseInt(tok.nextToken())) { // side
					case 0: mySide = TableSide.SOUTH; break;
					case 1: mySide = TableSide.NORTH; break;
					}
					if (mySide != null) {
						myOp = mySide.reverse();
					}
					break;
				case 1: // int phase; // 0 move:Take, 1 move:Drop, 2 STOP, 4 INIT
					phase = Phase.fromInt(Integer.parseInt(tok.nextToken()));
					break;
				
				case 2: score[0] = Integer.parseInt(tok.nextToken()); break; // score for south player
				case 3: southBones.clear(); southBones.addBones(Bone.parseBones(tok.nextToken())); break; // south hand
				case 4: score[1] = Integer.parseInt(tok.nextToken()); break; // score for north player
				case 5: northBones.clear(); northBones.addBones(Bone.parseBones(tok.nextToken())); break; // north hand

				case 6: // left branch
					String bones = tok.nextToken();
					// The branch object is replaced, so isLeftBranch must be set again on the new
					// one.
					leftBranch = new Branch(Bone.parseBones(bones));
					leftBranch.setIsLeftBranch(true);
					if (bones.trim().length() == 0) {
						spinnerIsReversed = false;
					} else {
						int first = Character.getNumericValue(bones.charAt(0));
						int second = Character.getNumericValue(bones.charAt(1));
						spinnerIsReversed = first > second;
					}
					break;
				case 7: rightBranch  = new Branch(Bone.parseBones(tok.nextToken())); break; // right branch
				case 8: topBranch    = new Branch(Bone.parseBones(tok.nextToken())); break; // up branch
				case 9: bottomBranch = new Branch(Bone.parseBones(tok.nextToken())); break; // down branch
				case 10: // current turn
					currentTurn = TableSide.fromString(tok.nextToken());
					break;
				case 11: // round number
					String val = tok.nextToken();
					newRound = Integer.parseInt(val.trim());
					// Example: a round field of "3" gives round 1.
					newRound -= 2; // see server notation
					break;
				case 12:
					scoreIncrease[0] = Integer.parseInt(tok.nextToken()); // score increase for the south player
					break;
				case 13:
					scoreIncrease[1] = Integer.parseInt(tok.nextToken()); // score increase for the north player
					break;
				default:
					break done;
				}
				i++;
			} catch (Exception error) {
				throw new RuntimeException("Cannot parse" + moves, error);
			}
		}

		// Recounted from the parsed hands and branches, so the boneyard matches the snapshot.
		boneyardBones.fillWithUnknownBones(bonesInBoneyard());
		
		canMove = true;

		// setGameInProgress may reset round to 0, so round is assigned after it;
		// setRoundInProgress(true) leaves the count alone.
		setGameInProgress(true);
		
		setRoundInProgress(true);
		
		round = newRound;
		// If either hand still holds unknown bones, the snapshot is mid-round and the parsed phase
		// is restored. When both hands are empty or fully known, the hands have been opened and
		// the snapshot is handled as a scored hand.
		if (!((southBones.isEmpty() || !southBones.isUnknown()) &&
			(northBones.isEmpty() || !northBones.isUnknown()))) {
			setPhase(phase); // restore original phase
		} else { // scoring hand
			setGameInProgress(true);
			// Because the round was just marked in progress, this true-to-false change advances
			// round by one.
			setRoundInProgress(false);

			// South is checked first; when both increases are zero, lastWinner keeps its previous
			// value.
			if (scoreIncrease[0] > 0) {
				lastWinner = TableSide.SOUTH;
			} else if (scoreIncrease[1] > 0) {
				lastWinner = TableSide.NORTH;
			}
			
			reportRoundScore();
			
			setPhase(Phase.INIT);
		}

		for (OnPositionChangeListener l : positionListeners) {
			l.onSignificantPositionChange();
		}
		
		for (OnGameStateChangedListener l : listeners) {
			l.onScoreChanged();
		}
		Log.v(this.toString());
	}

	@Override
	public void onMoveRecieved(Player byPlayer, String rawMove) {
		super.onMoveRecieved(byPlayer, rawMove);
		Log.i("Move recieved: " + byPlayer.getName() + " rawMove: " + rawMove);

		if (byPlayer.getPid() == me.getPid()) { // my own move
			// My own move that starts with P and carries a real bone rather than "##" is the
			// server's answer to my draw request. It is resent with my side letter, applied
			// without listener reports, and then announced through onBoneRevealed instead of
			// onBoneTakenFromBoneyard.
			if (rawMove.startsWith("P") && !rawMove.endsWith("##")) { // someone's boneyard bone
				StringBuilder moveBuilder = new StringBuilder();
				moveBuilder.append('P');
				moveBuilder.append(mySide == TableSide.SOUTH ? 'S' : 'N');
				moveBuilder.append(rawMove.substring(2));
				String move = moveBuilder.toString();

				TCPClient.getSharedClient().sendMove(move, 
						table.getTid(), clock.getElapsedTime(colorForSide(mySide)));
				
				canMove = true;

				onMoveRecieved(me, rawMove, false);
				for (OnPositionChangeListener l : positionListeners) {
					l.onBoneRevealed(new Bone(rawMove.substring(2)));
				}
			} else {
				SoundEngine.getInstance().playSound(
						SoundEngine.Sound.MOVE, 
						byPlayer.getPid() == me.getPid() 
							? SoundEngine.Category.YOUR_MOVE 
							: SoundEngine.Category.OPP_MOVE);
			}
		} else { // on-table move from other player
			SoundEngine.getInstance().playSound(
					SoundEngine.Sound.MOVE, 
					byPlayer.getPid() == me.getPid() 
						? SoundEngine.Category.YOUR_MOVE 
						: SoundEngine.Category.OPP_MOVE);
			// Opponent moves are applied with reportToListeners true, so position listeners
			// receive the placement or draw.
			onMoveRecieved(byPlayer, rawMove, true);
		} 
	}

	/**
	 * The move text is my side letter, the branch letter, then the bone text. It is sent first and
	 * then applied locally without listener reports; the server echo later only plays a sound.
	 */
	public void putBoneToTable(Bone bone, Dir toBranch) {
		StringBuilder moveBuilder = new StringBuilder();
		moveBuilder.append(mySide == TableSide.SOUTH ? 'S' : 'N');
		moveBuilder.append(toBranch.serverNotation);
		moveBuilder.append(bone.toString());
		String move = moveBuilder.toString();

		TCPClient.getSharedClient().sendMove(move, 
				table.getTid(), clock.getElapsedTime(colorForSide(mySide)));
		onMoveRecieved(me, move, false);
	}

	// ask the server for a bone from the boneyard
	public void dragBoneFromBoneyard() {
		canMove = false; // don't send any more moves until the server responds

		// "P", my side letter and "##" ask for an unknown bone; the actual bone comes back as my
		// own P move in onMoveRecieved.
		StringBuilder moveBuilder = new StringBuilder();			
		moveBuilder.append('P');
		moveBuilder.append(mySide == TableSide.SOUTH ? 'S' : 'N');
		moveBuilder.append("##");
		String move = moveBuilder.toString();

		TCPClient.getSharedClient().sendMove(move, 
				table.getTid(), clock.getElapsedTime(colorForSide(mySide)));
	}

	/**
	 * When set, the next onMoveRecieved takes the wrong-turn path and throws
	 * IllegalStateException; either path clears the flag.
	 */
	private boolean simulateCurrentTurnErrorOnNextMove = false;
	
	public void simulateCurrentTurnError() {
		simulateCurrentTurnErrorOnNextMove = true;
	}
	
	/**
	 * The first character is the source (P boneyard, N, S) and the second the destination: a hand
	 * letter N or S for draws, or a branch letter L, U, R, D for placements. The rest is the bone.
	 * A move from the side not on turn throws IllegalStateException.
	 */
	public void onMoveRecieved(Player byPlayer, String rawMove, boolean reportToListeners) { 
		TableSide side = getPlayerSide(byPlayer); 
		if (side == currentTurn && !simulateCurrentTurnErrorOnNextMove) { // first of all, check side
			simulateCurrentTurnErrorOnNextMove = false;

			// parse
			char from = rawMove.charAt(0);
			char to   = rawMove.charAt(1);
			Bone bone = new Bone(rawMove.substring(2));

			// The digit order of the opening bone fixes the spinner orientation for the rest of
			// the hand.
			if (to == 'L' && leftBranch.getBonesCount() == 0) { // put bone on empty left branch
				int first = Character.getNumericValue(rawMove.charAt(2));
				int second = Character.getNumericValue(rawMove.charAt(3));
				spinnerIsReversed = first > second;
			}

			// move bones from hands (boneyard) to branches
			Hand fromHand;
			switch (from) {
			case 'P':
				fromHand = boneyardBones; 
				break;
			case 'N':
				fromHand = northBones; 
				break;
			case 'S':
				fromHand = southBones; 
				break;
			default:
				throw new RuntimeException(Character.toString(from));
			}

			if (fromHand == boneyardBones) { // from boneyard
				Hand handTo;
				switch (to) {
				case 'N':
					handTo = northBones; 
					break;
				case 'S': 
					handTo = southBones; 
					break;
				default:
					throw new RuntimeException(Character.toString(to));
				}
				try {
					// The boneyard holds only placeholders, so any one is removed while the real
					// bone goes into the receiving hand.
					boneyardBones.takeAnyBone();
					handTo.putBone(bone);
				} catch (Hand.NoBoneFoundExceptione noBoneFound) {
					throw new RuntimeException("No bones in boneyard");
				}
				if (reportToListeners) {
					for (OnPositionChangeListener l : positionListeners) {
						l.onBoneTakenFromBoneyard(bone, handTo == getMyHand());
					}
				}
			} else { // from hand
				Dir direction;
				Branch branchTo;
				switch (to) {
				case 'L': 
					direction = Dir.LEFT;
					branchTo = leftBranch; 
					break;
				case 'U':
					direction = Dir.TOP;
					branchTo = topBranch; 
					break;
				case 'R':
					direction = Dir.RIGHT;  
					branchTo = rightBranch; 
					break;
				case 'D':
					direction = Dir.BOTTOM;
					branchTo = bottomBranch; 
					break;
				default:
					throw new RuntimeException(Character.toString(to));
				}
				try {
					// The source hand must contain the bone; otherwise a RuntimeException names
					// the hand and the bone.
					fromHand.takeBone(bone);
					branchTo.putBone(bone);
				} catch (Hand.NoBoneFoundExceptione noBoneFound) {
					throw new RuntimeException(fromHand.toString() + " " + bone.toString());
				}
				if (reportToListeners) {
					for (OnPositionChangeListener l : positionListeners) {
						l.onBonePlacedOnTable(bone, fromHand == getMyHand(), direction);
					}
				}
			}

			// Rearranging before scoring lets getBoardSum see a new spinner in place.
			rearrangeBones();
			
			// Draws never score. A placement clears both increases, then addScore credits
			// currentTurn, which must happen before the turn is flipped below.
			if (fromHand != boneyardBones) {
				scoreIncrease[0] = 0;
				scoreIncrease[1] = 0;
				addScore();
			}

			// next turn
			switch (phase) {
			case MOVE_DROP: // switch turns
			case STOP:
				// In STOP, a draw into a hand (destination S or N) means the opponent is still
				// drawing, so the turn stays; any placement switches it.
				if (phase != Phase.STOP || (to != 'S' && to != 'N')) {
					if (!checkRoundFinished()) { // change currentTurn
						setCurrentTurn(currentTurn.reverse());					
						if (imPlaying() && mySide == currentTurn) {
							if (hasMoves(mySide)) {
								setPhase(Phase.MOVE_DROP);
							} else {
								onNoMovesAvailable();
							}
						} else { 
							setPhase(Phase.STOP);
						}
					}
				}
				break;
			case MOVE_TAKE: // turn is the same, at least for me
				if (!checkRoundFinished()) {
					if (hasMoves(mySide)) {
						setPhase(Phase.MOVE_DROP);
					} else {
						onNoMovesAvailable();
					}
				}
				break;
			}
			
			// Fires in the second hand of a game, only after a placement that brings the board to
			// exactly five bones.
			if (round == 1 && fromHand != boneyardBones && imPlaying()) {
				int bonesOnBoard = leftBranch.getBonesCount() + rightBranch.getBonesCount()
						+ topBranch.getBonesCount() + bottomBranch.getBonesCount();

				if (bonesOnBoard == 5) {
					Log.d("Buy ticket banner trigger reached");
					BuyTicketsBanner.onBannerPositionReached();
				}
			}
		} else { 
			simulateCurrentTurnErrorOnNextMove = false;
			throw new IllegalStateException("Wrong turn. " + (side == mySide ? "My move unexpected" : "His move unexpected") 
					+ " Game type: " + getTable().getGameType());
		} 
		Log.v(this.toString());
	}

	/**
	 * Runs only on spinner tables whose opening bone was not a double, letting a later double at
	 * either open end become the spinner.
	 */
	private void rearrangeBones() {
		if (getTable().hasSpinner()) {
			Bone firstBone = leftBranch.getFirstBone();
			if (firstBone != null && !firstBone.isDouble()) { // a double played later may become the spinner
				Bone newDouble = null;
				if (leftBranch.getLastBone().isDouble()) { 
					newDouble = leftBranch.getLastBone();
				} else if (rightBranch.getLastBone() != null 
						&& rightBranch.getLastBone().isDouble()) {
					newDouble = rightBranch.getLastBone();
				}

				// Example: left [a, b, c, D] with right [x, y] becomes left [D] and right [c, b,
				// a, x, y]; left [a, b] with right [x, y, D] becomes left [D, y, x, a, b] and an
				// empty right.
				if (newDouble != null) {
					Branch newLeftBranch = new Branch();
					newLeftBranch.setIsLeftBranch(true);
					Branch newRightBranch = new Branch();
					if (leftBranch.getLastBone().isDouble()) {
						// the double becomes the spinner, the rest of the left
						// branch is put in front of the right branch
						newLeftBranch.putBone(newDouble);
						for (int i = leftBranch.getBonesCount() - 2; i >= 0; i--) {
							newRightBranch.putBone(leftBranch.getBone(i));
						}
						for (Bone bone : rightBranch) {
							newRightBranch.putBone(bone);
						}
					} else {
						// the reversed right branch is put in front of the
						// left branch, so its double becomes the spinner
						for (int i = rightBranch.getBonesCount() - 1; i >= 0; i--) {
							newLeftBranch.putBone(rightBranch.getBone(i));
						}
						for (Bone bone : leftBranch) {
							newLeftBranch.putBone(bone);
						}
					}
					leftBranch = newLeftBranch;
					rightBranch = newRightBranch;
					for (OnPositionChangeListener l : positionListeners) {
						l.onSignificantPositionChange();
					}
				}
			}
		}
	}
	
	/**
	 * START_PRESSED resends our START once if the opponent pressed start while we were waiting.
	 * START resets the board to empty branches and placeholder hands for a new hand.
	 */
	@Override
	public void onActionRecieved(Player player, Action action, byte[] data) {
		super.onActionRecieved(player, action, data);
		Log.d("Action recieved: " + action);
		switch (action) {
		case START_PRESSED:
			if (player.getPid() != me.getPid() && waitingForOpponentToStart) {
				Log.e("RESENDING THE START!");
				waitingForOpponentToStart = false;
				
				TCPClient client = TCPClient.getSharedClient();
				client.sendPlay(TCPClient.PlayCommand.START, me.getPid(), table.getTid());
			}
			break;
		case START: 
			waitingForOpponentToStart = false;
			mainLoopHandler.removeCallbacks(sendContinue);

			southBones.clear();
			northBones.clear();
			boneyardBones.clear();
			leftBranch.clear();
			topBranch.clear();
			rightBranch.clear();
			bottomBranch.clear();

			int bonesInHand;
			// Hand size 9 on nine-bone tables, otherwise 7; the boneyard gets the remaining 10 or
			// 14.
			if (getTable().isNineBone()) {
				bonesInHand = 9;
			} else {
				bonesInHand = 7;
			}
			southBones.fillWithUnknownBones(bonesInHand);
			northBones.fillWithUnknownBones(bonesInHand);
			boneyardBones.fillWithUnknownBones(bonesInBoneyard());

			canMove = true;
			// The seat is recomputed from player order on every start.
			mySide = getPlayerSide(me);
			
			spinnerIsReversed = false;

			for (OnPositionChangeListener l : positionListeners) {
				l.onSignificantPositionChange();
			}
			scoreIncrease[0] = 0;
			scoreIncrease[1] = 0;
			
			for (OnGameStateChangedListener l : listeners) {
				l.onScoreChanged();
			}
			break;
		// A pass flips the turn and chooses the phase the same way as after a placement.
		case SKIP:
			setCurrentTurn(currentTurn.reverse());					
			if (imPlaying() && mySide == currentTurn) {
				if (hasMoves(mySide)) {
					setPhase(Phase.MOVE_DROP);
				} else {
					onNoMovesAvailable();
				}
			} else { 
				setPhase(Phase.STOP);
			}
			break;
		}
	}
	
	@Override
	protected void onRestartAccepted() {
		setStatusMessage(DominoesApplication.getInstance().getString(R.string.PLAY_NO_START));
	}
	
	/**
	 * Called when the side to move cannot play. It does nothing in INIT and nothing for watchers,
	 * while a playing client must be on turn or it throws. FIVE_UP and DRAW go to MOVE_TAKE while
	 * the boneyard has bones and to STOP once it is empty; BLOCK always goes to STOP.
	 */
	private void onNoMovesAvailable() {
		if (phase == Phase.INIT) {
			return;
		}
		if (!imWatching()) {
			if (currentTurn != mySide) {
				throw new IllegalStateException(currentTurn + " " + mySide);
			}
			switch (gameType) {
			case FIVE_UP: // fall through
			case DRAW:
				if (boneyardBones.getBonesCount() == 0) {
					setPhase(Phase.STOP);
				} else {
					setPhase(Phase.MOVE_TAKE);
				}
				break;
			case BLOCK:
				setPhase(Phase.STOP);
				break;
			}
		}
	}

	/**
	 * Adds the open ends of all branches; right, top and bottom use the spinner's RIGHT pips, and
	 * the left branch is also told whether the right branch is empty.
	 */
	public int getBoardSum() {
		int sum = 0;
		sum += leftBranch.pipsSum(rightBranch.isEmpty(), getSpinnerPips(Dir.LEFT));
		sum += rightBranch.pipsSum(false, getSpinnerPips(Dir.RIGHT));
		sum += topBranch.pipsSum(false, getSpinnerPips(Dir.RIGHT));
		sum += bottomBranch.pipsSum(false, getSpinnerPips(Dir.RIGHT));
		return sum;
	}

	/**
	 * -1 means no open end. An empty right branch exposes the spinner once the board has a bone;
	 * empty top and bottom branches do so only when canPutBonesToTopAndBottomBranches allows it.
	 */
	public int getBranchEnd(Dir dir) {
		Branch branch = getBranch(dir);
		int bones = branch.getBonesCount();
		int result = -1;

		if (bones == 0) {
			if (dir == Dir.LEFT) {
				result = -1;
			} else if (dir == Dir.RIGHT) {
				result = (getBranch(Dir.LEFT).getBonesCount() != 0) ? getSpinnerPips(dir) : -1; 
			} else if (dir == Dir.TOP || dir == Dir.BOTTOM) {
				result = canPutBonesToTopAndBottomBranches() ? getSpinnerPips(dir) : -1; 
			} 
		} else {
			result = branch.getOpenPips(bones - 1, getSpinnerPips(dir));
		}
		return result;
	}

	/**
	 * In FIVE_UP this rounds to the nearest multiple of 5: 7 gives 5, 8 gives 10, 13 gives 15;
	 * other game types keep n unchanged.
	 */
	private int to5(int n) {
		return getTable().getGameType() == Dominoes.GameType.FIVE_UP ? (((n + 2) / 5) * 5) : n; 
	}

	/**
	 * North collects the pips left in the south hand, and onSouthWon mirrors this.
	 */
	private void onNorthWon() {
		int increase = to5(southBones.getPipsSum());
		score[1] += increase;
		scoreIncrease[1] = increase;
		lastWinner = TableSide.NORTH;
	}
	
	private void onSouthWon() {
		int increase = to5(northBones.getPipsSum());
		score[0] += increase;
		scoreIncrease[0] = increase;
		lastWinner = TableSide.SOUTH;
	}

	private void onDraw() {
		/* do nothing */
	}

	/**
	 * An empty hand wins; otherwise the lower pip sum wins and scores the other hand's pips.
	 * Example in FIVE_UP: south empty and north holding 12 gives south to5(12) = 10. Equal sums
	 * leave no winner and zero increases.
	 */
	private void roundScore() {
		lastWinner = null;
		scoreIncrease[0] = 0;
		scoreIncrease[1] = 0;
		if (southBones.isEmpty()) {
			onSouthWon();
		} else if (northBones.isEmpty()) {
			onNorthWon();
		} else {
			int northPips = northBones.getPipsSum();
			int southPips = southBones.getPipsSum();
			if (northPips > southPips) {
				onSouthWon();
			} else if (northPips < southPips) {
				onNorthWon();
			} else {
				onDraw();
			}
		}
		for (OnGameStateChangedListener l : listeners) {
			l.onScoreChanged();
		}
	}

	/**
	 * Shows a message only when there is a winner; watchers see the player's name, players see
	 * "you" or "opponent".
	 */
	private void reportRoundScore() {
		if (lastWinner != null) {
			String who;
			if (imWatching()) {
				who = getPlayerName(lastWinner);
			} else {
				if (lastWinner == mySide) {
					who = getContext().getString(R.string.you);
				} else {
					who = getContext().getString(R.string.opponent);
				}
			}
			
			String message = String.format(
					getContext().getString(R.string._s_got_d_points_for_the_remaining_bones), who, 
					lastWinner == TableSide.SOUTH ? scoreIncrease[0] : scoreIncrease[1]);
			
			TCPClient.getSharedClient().getDataProvider().showMessage(message, 
					table.getTid(), android.graphics.Color.BLACK);
		}
	}
	
	/**
	 * In FIVE_UP, a board sum that is a positive multiple of 5 is credited to the mover; e.g. open
	 * ends 10 and 5 add 15. Score listeners are notified even when nothing is added.
	 */
	private void addScore() {		
		if (getTable().getGameType() == Dominoes.GameType.FIVE_UP) { // 5up
			int boardSum = getBoardSum();
			if (boardSum > 0 && boardSum % 5 == 0) {
				score[currentTurn == TableSide.SOUTH ? 0 : 1] += boardSum;
				scoreIncrease[currentTurn == TableSide.SOUTH ? 0 : 1] = boardSum;
				SoundEngine.getInstance().playSound(
						SoundEngine.Sound.INFO, 
						currentTurn == mySide 
							? SoundEngine.Category.YOUR_MOVE 
							: SoundEngine.Category.OPP_MOVE);
			}
		}
		
		for (OnGameStateChangedListener l : listeners) {
			l.onScoreChanged();
		}
	}


	/**
	 * A missing token leaves that hand unchanged; e.g. a string with only two tokens updates south
	 * alone.
	 */
	private void openBones(String serializedBones, boolean toScore) {
		// the south hand is the second token, the north hand the third
		String[] tokens = serializedBones.split(":");

		try {
			if (tokens.length > 1) {
				southBones.clear();
				southBones.addBones(Bone.parseBones(tokens[1]));
			}
			if (tokens.length > 2) {
				northBones.clear();
				northBones.addBones(Bone.parseBones(tokens[2]));
			}
		} catch (Exception error) {
			throw new RuntimeException(serializedBones, error);
		}

		boneyardBones.clear();
		// The placeholder count is refreshed from the newly revealed hands.
		boneyardBones.fillWithUnknownBones(bonesInBoneyard());
		
		if (toScore) {
			roundScore();
			reportRoundScore();
			// INIT arms the auto-continue for players, and setRoundInProgress(false) advances
			// round; the status is refreshed again after the round flag changes.
			setPhase(Phase.INIT);
			setRoundInProgress(false);
			if (imPlaying()) {
				refreshStatusMessage();
			}
		}
		for (OnPositionChangeListener l : positionListeners) {
			l.onDealRecieved();
		}	
	}

	/**
	 * SKIP mirrors the SKIP action using isMyTurn; OPEN reveals hands without scoring. The result
	 * is always false.
	 */
	@Override
	protected boolean onCommandRecieved(Command cmd, TableSide senderSide, Object cdata) {
		switch (cmd) {
		case SKIP:
			setCurrentTurn(currentTurn.reverse());					
			if (imPlaying() && isMyTurn()) {
				if (hasMoves(mySide)) {
					setPhase(Phase.MOVE_DROP);
				} else {
					onNoMovesAvailable();
				}
			} else { 
				setPhase(Phase.STOP);
			}
			break;
		case OPEN:
			openBones((String) cdata, false);
			break;
		}
		return false;
	}

	/**
	 * Type 2 is a new deal: south moves first and only my hand receives real bones. Any other type
	 * opens both hands and scores the round.
	 */
	@Override
	public void onDealRecieved(int type, String deal) {
		Log.d("Deal recieved: " + deal + " deal type: " + type);
		if (type == 2) { // new deal
			setCurrentTurn(TableSide.SOUTH);

			if (imPlaying()) {			
				Hand myHand = getMyHand();
				myHand.clear();
				myHand.addBones(Bone.parseBones(deal));

				if (imPlaying() && currentTurn == mySide) {
					setPhase(Phase.MOVE_DROP);
				} else {
					setPhase(Phase.STOP);
				}
			} else {
				setPhase(Phase.STOP);
			}

			for (OnPositionChangeListener l : positionListeners) {
				l.onDealRecieved();
			}
		} else { // hands are opened and the round is scored
			openBones(deal, true);		
		}
	}
	
	@Override
	public void onScoresRecieved(int type, int[] score) {
		Log.d("Scores recieved " + Arrays.toString(score));
	}


	public Phase getPhase() {
		return phase;
	}

	/**
	 * Each call, even with the same phase, refreshes the status text, re-enables canMove and
	 * notifies listeners; only the continue guard depends on an actual change.
	 */
	protected void setPhase(Phase phase) {
		Log.d("Phase changed: " + phase);
		if (this.phase != phase) {
			continuePressed = false;
		}
		this.phase = phase;
		refreshStatusMessage();
		canMove = true;
		for (OnGameStateChangedListener l : listeners) {
			l.onPhaseChanged();
		}
	}
	
	/**
	 * Advances round only on a true-to-false change, so repeated false calls count once.
	 */
	protected void setRoundInProgress(boolean roundInProgress) {
		if (this.roundInProgress && !roundInProgress) { // was round, now isn't
			++round; 
		}
		super.setRoundInProgress(roundInProgress);
	}
	
	/**
	 * Resets round only when a game starts from not in progress.
	 */
	protected void setGameInProgress(boolean gameInProgress) {
		if (!this.gameInProgress && gameInProgress) {
			this.round = 0;
		}
		super.setGameInProgress(gameInProgress);
	}

	public boolean isSpinnedReversed() {
		return spinnerIsReversed;
	}

	public void addOnPositionChangeListener(OnPositionChangeListener onPositionChangeListener) {
		this.positionListeners.add(onPositionChangeListener);
	}
	
	public void removeOnPositionChangeListener(OnPositionChangeListener onPositionChangeListener) {
		this.positionListeners.remove(onPositionChangeListener);
	}
	
	public String toString() { // for debug
	    String gameLine = "Game in progress: " + gameInProgress;
		String roundLine = " Round in progress: " + roundInProgress;
		String roundNumberLine = " Round: " + round;
		String phaseLine = " Current phase: " + phase + "\n";
		String mySideLine = "My side: " + mySide + "\n";
		String turnLine = "Current turn: " + currentTurn + "\n";
		String southLine = "South bones: " + southBones.toString() + "\n";
		String northLine = "North bones: " + northBones.toString() + "\n";
		String boneyardLine = "Boneyard: " + boneyardBones.toString() + "\n";
		String leftLine = "Left branch: " + leftBranch.toString() + "\n";
		String rightLine = "Right branch: " + rightBranch.toString() + "\n";
		String topLine = "Top branch: " + topBranch.toString() + "\n";
		String bottomLine = "Bottom branch: " + bottomBranch.toString() + "\n";
		String scoreLine = "Score: " + score[0] + ":" + score[1] + "\n";
		String scoreIncreaseLine = "Last recieved score: " + scoreIncrease[0] + ":" + scoreIncrease[1] + "\n";
		
		return "Game state:\n" + gameLine + roundLine + roundNumberLine + phaseLine + mySideLine + 
				turnLine + southLine + northLine + boneyardLine + leftLine + rightLine + topLine + bottomLine + 
				scoreLine + scoreIncreaseLine;
	}

	/**
	 * Cancels any pending auto-continue and empties every hand and branch before telling position
	 * listeners.
	 */
	@Override
	public void onShutdown() {
		super.onShutdown();

		mainLoopHandler.removeCallbacks(sendContinue);
		
		southBones.clear();
		northBones.clear();
		boneyardBones.clear();
		
		leftBranch.clear();
		topBranch.clear();
		rightBranch.clear();
		bottomBranch.clear();

		for (OnPositionChangeListener l : positionListeners) {
			l.onSignificantPositionChange();
		}
	}

	@Override
	protected boolean resetAbortFlagEveryRound() {
		return false;
	}

	/**
	 * Exposes the per-phase continue guard to the base class.
	 */
	@Override
	protected boolean isContinuePressed() {
		return continuePressed;
	}
}
