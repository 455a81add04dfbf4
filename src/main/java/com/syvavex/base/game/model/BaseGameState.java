/*
 * Keeps the client-side state of one two-seat game table and turns server events into UI updates.
 * Seat 0 is SOUTH and seat 1 is NORTH; subclasses map sides to colors through colorForSide. Server
 * events arrive through onActionRecieved, onMoveRecieved, onReconnectionRecieved, onUrgeRecieved
 * and the join and leave callbacks. Each updates the turn, the game and round flags, the scores,
 * the clock or the status message, then notifies the registered listener lists. Opponent offers to
 * abort, resign or restart become Messenger dialogs whose buttons send PlayCommand replies through
 * the shared TCPClient. A reconnection timer exists only while the opponent is away, and an open
 * exit dialog holds back a restart offer until the dialog closes.
 */
package com.syvavex.base.game.model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.Messenger.MessageBuilder;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.DataProvider.GameCommand;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClient.PlayCommand;
import com.syvavex.base.model.TCPClient.TableOpMode;
import com.zenberel.utils.Log;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseGameState {
	
	/**
	 * The two seats. value is the numeric code, SOUTH 2 and NORTH 1, and str is the text form.
	 */
	protected enum TableSide {
		
		SOUTH(2, "SOUTH"), 
		NORTH(1, "NORTH"); 
		
		public final int value;
		public final String str;
		
		TableSide(int value, String str) {
			this.value = value;
			this.str = str;
		}
		
		/**
		 * Scans every constant and returns null for an unknown code, for example fromInt(0).
		 */
		public static TableSide fromInt(int value) {
			for (int i = 0; i < values().length; i++)
				if (values()[i].value == value)
					return values()[i];
			
			return null;
		}
		
		/**
		 * Trims the input and compares it ignoring case, so " north " gives NORTH. Unknown text
		 * gives null, and a null argument throws at trim.
		 */
		public static TableSide fromString(String str) {
			str = str.trim();
			for (int i = 0; i < values().length; i++)
				if (values()[i].str.compareToIgnoreCase(str) == 0)
					return values()[i];
			
			return null;
		}
		
		/**
		 * Gives the opposing seat. getPlayer and getScore use it to reach the side that is not
		 * mine.
		 */
		public TableSide reverse() {
			return (this == TableSide.SOUTH) ? TableSide.NORTH : TableSide.SOUTH;
		}
	}
	
	/**
	 * Kinds of score report, coded 1 to 3. fromInt returns null for any other code.
	 */
	public enum ScoresType {
		
		LAST(1),
		FULL(2),
		FULL_REV(3);
		
		public final int value;
		
		ScoresType(int value) {
			this.value = value;
		}
		
		public static ScoresType fromInt(int value) {
			for (int i = 0; i < values().length; i++)
				if (values()[i].value == value)
					return values()[i];
			
			return null;
		}
		
	}
	
	/**
	 * Action codes received from the server. The numbers have gaps (15, 23 to 49 and others), so
	 * fromInt returns null for them.
	 */
	public enum Action
	{
	    START        (0),
	    END          (1), 
	    OFFER_DRAW   (2), 
	    OFFER_TAKEBACK(3), 
	    DRAW         (4), 
	    RESIGN       (5), 
	    TAKEBACK     (6), 
		
		START_PRESSED(7), 
		OFFER_ABORT  (8), 
		ABORT        (9), 
		OFFER_RESTART(10),
		RESTART		 (11),
		REFUSED      (12), 
		
		BREAK        (13), 
		CHECK_TIME   (14), 
		KNOCK		 (16),
		CONTINUE	 (17),
		REPEAT		 (18),
		OFFER_RESCUR (19),
		OFFER_RESDBL (20),
		REVIEW       (21),
		TRNID        (22),

		SKIP		 (50),
		DICE		 (51),
		DICE_FIRST	 (52),
		DOUBLE_OK    (53),
		CONFIRM      (54),
		
		GET_FIRST_MOVE(61),
		
		MELD         (305),
		INIT         (400),
		SCORE        (401),
		NEXT         (402),
		BOGUS        (403),
 		 
		;

	    public final int value;

	    Action(int val) {
	    	value = val;
	    }
	    
	    public static Action fromInt(int n) {
	    	for (int i = 0; i < values().length; i++) {
		    	if (values()[i].value == n)
		    		return values()[i];
	    	}
	    	
	    	return null;
	    }
	}

	/**
	 * Commands passed to a subclass's onCommandRecieved. SKIP, DICE, DICE_FIRST, CONFIRM,
	 * GET_FIRST_MOVE and MELD reuse the numbers of the Action constants with the same names.
	 */
	protected enum Command {
		
		INIT_TABLE(521),
		LOAD_DICE(522),
		LOAD_HISTORY(523),
		REPEAT_STATE(524),
		SKIP(50),
		DOUBLE_OK(526), // accept doubling proposal
		DOUBLE_NOK(527), // reject doubling proposal
		GET_DICE(528),
		GET_FIRST_DICE(529),
		SHOW_PRICE(530),
		RESCUR(531), // resign curr
		RESDBL(532), // resign double
		LOAD_STATE(533), // load state
		REPEAT_DICE(534), // repeat dice
		
		DICE(51),
		DICE_FIRST(52), 
		CONFIRM(54),
		
		GET_FIRST_MOVE(61),
		
		FISH (601), 
		MELD(305), 
		OPEN(602), 

		;
		
		public final int value;
		
		Command(int value) {
			this.value = value;
		}
		
	}
	
	/**
	 * In milliseconds: urge popups are shown at most once per 30 seconds.
	 */
	private static final long URGE_MESSAGE_TIMEOUT = 30000;
	
	protected Clock clock;

	/**
	 * Only one of the four conditions that canMove() checks.
	 */
	protected boolean canMove;
	protected TableSide mySide, myOp, currentTurn;
	protected boolean rematch;
	/**
	 * Index 0 holds SOUTH's score and index 1 NORTH's. END, BREAK and REVIEW reset both to zero.
	 */
	protected int[] score = new int[2];
	protected int maxPoints;
	protected String statusMessage;
	protected boolean gameInProgress, roundInProgress;
	
	protected TableSide lastWinnerSide;

	protected boolean waitingForOpponentToStart;
	
	protected Player me;
	
	protected ReconnectionTimer reconnectionTimer;
	
	/**
	 * Bound to the main looper, so the reset runnable runs on the UI thread.
	 */
	protected Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	

	/**
	 * Field initializers run before the constructor body; getContext needs only the application
	 * singleton, so this works before table is set.
	 */
	protected SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
	
	/**
	 * Both lists are filled through the add methods, which skip duplicates.
	 */
	protected List<OnGameStateChangedListener> listeners = new LinkedList<OnGameStateChangedListener>();
	protected List<OnStatusMessageChangedListener> statusListeners = new LinkedList<OnStatusMessageChangedListener>();
	
	protected BaseTable table;
	
	/**
	 * Set by the "don't ask me" checkbox in an abort dialog. While true, later abort offers are
	 * refused with no dialog.
	 */
	private boolean autoRejectAborts;
	/**
	 * The same as autoRejectAborts but for resign offers. It is cleared on every START and at game
	 * end.
	 */
	private boolean autoRejectResigns;

	/**
	 * Milliseconds of the last urge popup. It starts at 0, so the first qualifying urge always
	 * shows.
	 */
	private long lastUrge;

	/**
	 * While true, restart offers are stored in the two fields below instead of being shown.
	 */
	private boolean showingExitDialog;
	/**
	 * Posted 60 seconds after the exit dialog appears. It closes the exit state as if the user
	 * stayed, which can show a stored restart offer.
	 */
	private Runnable reset = new Runnable() {
		
		@Override
		public void run() {
			onExitDialogDisapper(false);
		}
	};
	private boolean shouldShowNewGameDialog;
	private Player playerWhoProposedNewGame;

	public BaseTable getTable() {
		return table;
	}
	
	
	protected Context getContext() {
		return BaseApplication.getInstance();
	}
	
	//initialisation
	public BaseGameState(BaseTable itable) {
		// Reads the current player from the shared client's data provider. Seat 1 becomes NORTH
		// and any other seat value becomes SOUTH, so the seat must already be known here.
		table = itable;
		me = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
		mySide = (me.getSeat(table) == 1) ? TableSide.NORTH : TableSide.SOUTH;
		
		// The clock gets this state and the table's time per move. maxPoints is copied once and
		// does not follow later option changes.
		clock = new Clock(this, table.getOpt().timePerMove);
		
		maxPoints = table.getOpt().maxPoints;
		statusMessage = null;
	}
	
	//status
	
	public Color getMyColor() {
		// Both color getters go through the subclass mapping. getCurrentTurn passes currentTurn
		// as-is, and it is null before the first setCurrentTurn.
		return colorForSide(mySide);
	}
	
	public Color getCurrentTurn() {
		return colorForSide(currentTurn);
	}
	
	protected abstract Color colorForSide(TableSide side);
	
	/**
	 * Finds the side that owns color, then the seat: SOUTH is player 0 and NORTH player 1. With
	 * mySide NORTH and my own color, the side is NORTH and player 1 is returned. Any other color
	 * gives the reverse side.
	 */
	public Player getPlayer(Color color) {
		TableSide side;
		if (mySide == null) {
			side = (colorForSide(TableSide.SOUTH) == color) ? TableSide.SOUTH : TableSide.NORTH;
		}
		else {
			side = (color == getMyColor()) ? mySide : mySide.reverse();
		}
		return table.getPlayer((side == TableSide.SOUTH) ? 0 : 1);
	}
	
	public int getScore(Color color) {
		TableSide side;
		if (mySide == null) {
			side = (colorForSide(TableSide.SOUTH) == color) ? TableSide.SOUTH : TableSide.NORTH;
		}
		else {
			side = (color == getMyColor()) ? mySide : mySide.reverse();
		}
		return score[(side == TableSide.SOUTH) ? 0 : 1];
	}
	
	public Clock getClock() {
		return clock;
	}
	
	protected boolean shouldUrgeOtherPlayer() {
		return true;
	}
	
	/**
	 * Hook for subclasses; the base class only logs.
	 */
	protected void onMyTimeExpired() {
		Log.d("My time expired");
	}
	
	protected void setCurrentTurn(TableSide turn) {
		setCurrentTurn(turn, true);
	}
	
	/**
	 * Stores the turn and notifies listeners with its color before the clock starts for that
	 * color. The one-argument overload always passes true, so the clock starts fresh.
	 */
	protected void setCurrentTurn(TableSide turn, boolean startNewClock) {
		currentTurn = turn;
		
		if (Log.LOG_ENABLED)
			Log.d("Turn changed, it now " + turn + "'s move (" + colorForSide(turn) + ")");
		
		for (OnGameStateChangedListener listener : listeners)
			listener.onTurnChanged(colorForSide(currentTurn));
		
		clock.startClock(colorForSide(turn), startNewClock);
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	protected void setStatusMessage(String message) {
		setStatusMessage(message, 14F);
	}
	
	/**
	 * The one-argument overload uses 14F. Every status listener gets the text and the size, and an
	 * empty string is passed on like any other message.
	 */
	protected void setStatusMessage(String message, float size) {
		Log.d("New status message = " + message);
		statusMessage = message;
		
		for (OnStatusMessageChangedListener listener : statusListeners)
			listener.onStatusMessageChanged(message, size);
	}
	
	public boolean isRematch() {
		return rematch; 
	}

	public boolean imWatching() {
		return !me.isPlaying(table);
	}
	
	public boolean imPlaying() {
		return me.isPlaying(table);
	}
	
	/**
	 * Spectators never have the turn, even when currentTurn equals mySide.
	 */
	public boolean isMyTurn() {
		return !imWatching() && (currentTurn == mySide);
	}

	public boolean isGameInProgress() {
		return gameInProgress;
	}
	
	protected void setGameInProgress(boolean value) {
		gameInProgress = value;
		rematch = true;
		
		if (Log.LOG_ENABLED) {
			if (value)
				Log.d("Game started");
			else
				Log.d("Game finished");
		}
		
		if (value) {
			Intent i = new Intent(getContext(), NotificationService.class);
			i.putExtra("table_num", table.getTableNumber());
			i.putExtra("is_player", imPlaying());
			getContext().startService(i);
			
			if (imWatching())
				setStatusMessage("");
			else
				setStatusMessage(getContext().getString(R.string.MB_GAMESTARTED));
		
			for (OnGameStateChangedListener listener : listeners)
				listener.onGameStarted();
		}
		else {
			Intent i = new Intent(getContext(), NotificationService.class);
			getContext().stopService(i);
			
			if (imPlaying())
				setStatusMessage(getContext().getString(R.string.MB_GAMEENDED) + ". " + getContext().getString(R.string.MB_PRESSNEWGAME));
			else
				setStatusMessage(getContext().getString(R.string.MB_GAMEENDED));
			
			TCPClient.getSharedClient().sendFingerPid(me.getPid());
			
			for (OnGameStateChangedListener listener : listeners)
				listener.onGameFinished();
		}
	}
	
	protected abstract boolean isContinuePressed();

	public boolean isRoundInProgress() {
		return roundInProgress;
	}
	
	/**
	 * There is no check against the old value, so calling it twice with the same value notifies
	 * listeners twice.
	 */
	protected void setRoundInProgress(boolean value) {
		roundInProgress = value;
		
		if (Log.LOG_ENABLED) {
			if (value)
				Log.d("Round started");
			else
				Log.d("Round finished");
		}
		
		if (value) {
			for (OnGameStateChangedListener listener : listeners)
				listener.onRoundStarted();
		}
		else {
			for (OnGameStateChangedListener listener : listeners)
				listener.onRoundFinished();
		}
	}
	
	protected abstract void refreshStatusMessage();
	
	public boolean canMove() {
		return (gameInProgress && imPlaying() && (mySide == currentTurn) && canMove);
	}
	
	public abstract void loadGame(byte status, byte turn, int[] times, String moves);
	
	protected void showNotification(String text) {
		NotificationService.setNotificationText(BaseApplication.getInstance().getString(R.string.app_name), text);
	}
	
	/**
	 * Seat 0 sends as SOUTH and every other seat as NORTH. The data bytes are decoded with the
	 * platform default charset. Any action from another player removes the reconnection timer,
	 * since the opponent has shown they are connected.
	 */
	public void onActionRecieved(final Player player, final Action action, byte[] data) {
		TableSide sender;
		if (player.getSeat(table) == 0)
			sender = TableSide.SOUTH;
		else 
			sender = TableSide.NORTH;
		
		final String dataText = new String(data);
		
		if (Log.LOG_ENABLED)
			Log.d("Action recieved: " + action + " (data = " + dataText + ", sender = " + sender + ")");
		
		if (player.getPid() != me.getPid()) {
    		destroyReconnectionTimer();
    	}
		
		switch (action) {
		
		// The round and game flags go up first, so listeners see a running game. The clock is
		// started for the sender, and setCurrentTurn then restarts it with a new clock, so the
		// sender moves first. Auto-reject flags are cleared; aborts only when the subclass allows
		// it.
		case START:
			setRoundInProgress(true);
			setGameInProgress(true);
			if (imPlaying())
				setStatusMessage(getContext().getString(R.string.MB_GAMESTARTED));
			clock.startClock(colorForSide(sender), true);
			setCurrentTurn(sender);
			if (resetAbortFlagEveryRound()) {
				autoRejectAborts = false;
			}
			autoRejectResigns = false;
			break;
		
		case START_PRESSED:
			if (player.getPid() == me.getPid()) {
				waitingForOpponentToStart = true;
				setStatusMessage(getContext().getString(R.string.waiting_for_opponent_to_start));
			}
			else {
				if (BaseActivity.getCurrentActivity() == null)
					showNotification(player.getName() + getContext().getString(R.string._pressed_start_));
			}
			break;
			
		case CONTINUE:
			if (player.getPid() == me.getPid()) {
				setStatusMessage(String.format("%s '%s'", getContext().getString(R.string.MB_WAITINGFOR), getContext().getString(R.string.MB_CONTINUE)));
			}
			else {
				if (isContinuePressed())
					setStatusMessage(getContext().getString(R.string.please_wait));
				else 
					setStatusMessage(String.format("%s %s", getContext().getString(R.string.MB_PRESS), "CONTINUE"));
			}
			break;
			
		// My own offer echo is ignored. The opponent's offer may be held back while the exit
		// dialog is open.
		case OFFER_RESTART:
			if (player.getPid() != me.getPid()) {
				showNewGameDialog(player);
			}
			break;
			
		// When auto-reject is set, the refusal goes out at once. Otherwise No and dismissing the
		// dialog both refuse, and Yes accepts. The checkbox only changes how later offers are
		// handled.
		case OFFER_ABORT:
			if (player.getPid() != me.getPid()) {
				if (autoRejectAborts) {
					TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
				}
				else {
					MessageBuilder builder = new MessageBuilder();
					builder.setTitle(getContext().getString(R.string.MB_OPPREQ));
					builder.setMessage(String.format(getContext().getString(R.string.PLAY_ASK_ABORT_1s), player.getName()));
					builder.addOption(getContext().getString(R.string.no), new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
						}
						
					});
					
					builder.addOption(getContext().getString(R.string.yes), new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TCPClient.getSharedClient().sendPlay(PlayCommand.ABORT_OK, player.getPid(), table.getTid());
						}
						
					});
					
					builder.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new OnCheckedChangeListener() {
							
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							autoRejectAborts = isChecked;
						}
							
					});
					
					builder.setCancelListener(new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
						}
						
					});
					
					Messenger.getInstance().postMessage(builder.create(), true);
				}
			}
			break;
		
		// Both resign kinds share one dialog, and the data text is the second format argument of
		// the message. Yes picks RESCUR_OK or RESDBL_OK from the final action parameter captured
		// here.
		case OFFER_RESCUR:
		case OFFER_RESDBL:
			if (player.getPid() != me.getPid()) {
				if (autoRejectResigns) {
					TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
				}
				else {
					MessageBuilder builder = new MessageBuilder();
					builder.setTitle(getContext().getString(R.string.MB_OPPREQ));
					builder.setMessage(String.format(getContext().getString(R.string.MBG_RES_THIS), player.getName(), dataText));
					builder.addOption(getContext().getString(R.string.no), new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
						}
						
					});
					
					builder.addOption(getContext().getString(R.string.yes), new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PlayCommand command = (action == Action.OFFER_RESCUR) ? PlayCommand.RESCUR_OK : PlayCommand.RESDBL_OK;
							TCPClient.getSharedClient().sendPlay(command, player.getPid(), table.getTid());
						}
						
					});
					
					builder.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new OnCheckedChangeListener() {
							
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							autoRejectResigns = isChecked;
						}
							
					});
					
					builder.setCancelListener(new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
						}
						
					});
					
					Messenger.getInstance().postMessage(builder.create(), true);
				}
			}
			break;
			
		// Any refusal shows the same status and calls onReject on every listener.
		case REFUSED:
			setStatusMessage(getContext().getString(R.string.PLAY_REFUSED));
			for (OnGameStateChangedListener listener : listeners)
				listener.onReject();
			break;
			
		// Posts a chat line to the table, then falls through to the END handling.
		case REVIEW:
		{
        	destroyReconnectionTimer(); // reviewing, no need to wait for opponent

        	String message = "> " + getContext().getString(R.string.PLAY_REVIEW);
            TCPClient.getSharedClient().getDataProvider().showMessage(message, table.getTid(), 0);
		}
			// falls through: a review also ends the game
			
		case BREAK:
		// The flags go down round first, then game. This fires the finish callbacks and sends the
		// finger request. Auto-reject flags are cleared, the clock stops, and both scores are
		// zeroed before onScoreChanged.
		case END:
			destroyReconnectionTimer();
			setRoundInProgress(false);
			setGameInProgress(false);
			autoRejectAborts = false;
			autoRejectResigns = false;
			
			clock.stopClock();
			score[0] = score[1] = 0;
			for (OnGameStateChangedListener listener : listeners)
				listener.onScoreChanged();
			
			break;
			
		// Any other action is left to other handlers, so nothing happens here.
		default: return;
		}
	}
	
	/**
	 * Hook run after Yes in the restart dialog has sent RESTART_OK.
	 */
	protected void onRestartAccepted() {
		
	}
	
	/**
	 * Hook run after No or cancel in the restart dialog has sent the refusal.
	 */
	protected void onRestartRefused() {
		
	}
	
	public void onMoveRecieved(Player byPlayer, String move) {
		// A null player or my own move leaves the timer running; only an opponent's move removes
		// it.
		if (byPlayer != null && byPlayer.getPid() != me.getPid()) {
			destroyReconnectionTimer(); // move made, don't wait for opponent
		}
	}
	
	public void onScoresRecieved(String moveNotation) {
		
	}
	
	/**
	 * Subclasses can return false to keep the abort auto-reject flag across rounds; the resign
	 * flag is always cleared on START.
	 */
	protected boolean resetAbortFlagEveryRound() {
		return true;
	}
	
	protected abstract boolean onCommandRecieved(Command command, TableSide sender, Object data);

	public void onPlayerJoined(Player player) {
		// With both seats taken and me seated, the status asks to start. The join notification
		// only appears in the background and never for my own join. Otherwise the status asks to
		// invite someone.
		if (table.isAllPlaying() && imPlaying()) {
			setStatusMessage(getContext().getString(R.string.PLAY_NO_START));
			
			if (BaseActivity.getCurrentActivity() == null) {
				if (player != null && me != null && player.getPid() != me.getPid()) {
					showNotification(player.getName() + getContext().getString(R.string._joined_your_table_));
				}
			}
		}
		else {
			setStatusMessage(getContext().getString(R.string.INVITE_PLAYER));
		}
	}
	
	/**
	 * Lowers both flags, which fires the finish callbacks. rematch is cleared last because
	 * setGameInProgress sets it back to true.
	 */
	public void onPlayerLeft(Player player) {
		setRoundInProgress(false);
		setGameInProgress(false);
		
		if (imWatching())
			setStatusMessage("");
		else
			setStatusMessage(getContext().getString(R.string.TABLE_OPPONENT_LEFT) + " INVITE");
		rematch = false;
	}
	
	public ReconnectionTimer getReconnectionTimer() {
		return reconnectionTimer;
	}
	
	/**
	 * Creates the timer only once, so onOpponentLostConnection fires only when a connection loss
	 * begins.
	 */
	protected void ensureReconnectionTimerExists() {
		if (reconnectionTimer == null) {
			reconnectionTimer = new ReconnectionTimer(me.getPid(), table.getTid());
			for (OnGameStateChangedListener listener : listeners)
				listener.onOpponentLostConnection();
		}
	}
	
	/**
	 * Does nothing when no timer exists, so onOpponentReconnected fires only once for each loss.
	 */
	protected void destroyReconnectionTimer() {
		if (reconnectionTimer != null) {
			reconnectionTimer.stopTimer();
			reconnectionTimer = null;
			for (OnGameStateChangedListener listener : listeners)
				listener.onOpponentReconnected();
		}
	}
	
	public void onReconnectionRecieved(GameCommand command, Player orPlayer, int timeout) {
		DataProvider data = TCPClient.getSharedClient().getDataProvider();
		
		switch (command) {
		// The timer is created and marked ready but left stopped, so no countdown runs yet.
		case R_ENABLE:
			if (imPlaying()) {
				ensureReconnectionTimerExists();
				reconnectionTimer.setReady(true);
				reconnectionTimer.stopTimer();
				SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
			}
			break;
			
		// The clock restarts for the current turn with false, which keeps the move time already
		// used instead of granting a new clock.
		case R_STOP:
			if (imPlaying()) {
				destroyReconnectionTimer();
				data.showMessage("> " + getContext().getString(R.string.your_opponent_has_reconnected_to_the_game), table.getTid(), 0);
			}
			else
				data.showMessage("> " + orPlayer.getName() + getContext().getString(R.string._has_reconnected_to_the_game), table.getTid(), 0);
			clock.startClock(getCurrentTurn(), false);
			break;
			
		// Stops any running countdown before starting a new one.
		case R_WAIT:
			if (imPlaying()) {
	    		ensureReconnectionTimerExists();
	    		reconnectionTimer.setReady(true);
	    		reconnectionTimer.stopTimer();
	    		reconnectionTimer.startTimer();
				SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
			}
			break;
			
		// Marks the timer ready and sets its pm flag before starting the countdown.
		case PM_REQ:
			if (imPlaying()) {
				ensureReconnectionTimerExists();
				reconnectionTimer.setReady(true);
				reconnectionTimer.setPm(true);
				reconnectionTimer.startTimer();
				SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
			}
			break;
			
		// Falls back to the generic opponent word when the player is null.
		case PM_INFO:
			setStatusMessage((orPlayer != null ? orPlayer.getName() : getContext().getString(R.string.opponent)) + getContext().getString(R.string._warned_if_no_moves_made_you_will_control_the_game));
			break;
			
		// Removes the timer and starts a fresh clock for the side to move.
		case PM_WAIT:
			if (imPlaying()) {
				destroyReconnectionTimer();
				clock.startClock(getCurrentTurn(), true);
				SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
			}
			break;
			
		// The server timeout value picks the timer type. The clock stops for players and
		// spectators alike.
		case POSTPONE:
			if (imPlaying()) {
	    		ensureReconnectionTimerExists();
	    		reconnectionTimer.setType(ReconnectionTimer.TimerType.fromValue(timeout));
	    		reconnectionTimer.startTimer();
				SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
			}
			else
				data.showMessage("> " + orPlayer.getName() + getContext().getString(R.string._has_lost_connection_to_the_game_server_), table.getTid(), 0);
			
			clock.stopClock();
			
			break;

		default: 
			return;
		}
	}
	
	public abstract void onDealRecieved(int score, String dealNotation);
	
	public abstract void onScoresRecieved(int type, int[] scores);
	
	public void onUrgeRecieved() {
		// Only reacts on my turn. The chat line and sound come every time, but the popup needs the
		// table off screen and 30 seconds since the last one. Urges at 0 s and 10 s give one
		// popup; a third at 31 s gives a second.
		if (isMyTurn()) {
			TCPClient.getSharedClient().getDataProvider().showMessage("> " + getContext().getString(R.string.please_move_), table.getTid(), 0);
			SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
			
			if (!SoundEngine.getInstance().isGameTableVisible() && (lastUrge + URGE_MESSAGE_TIMEOUT) < System.currentTimeMillis()) {
				lastUrge = System.currentTimeMillis();
				MessageBuilder builder = new MessageBuilder();
				builder.setTitle(getContext().getString(R.string.please_move_));
	        	Messenger.getInstance().postMessage(builder.create(), true);
			}
		}
	}
	
	protected abstract void onTableOptionsChanged();
	
	public void addOnGameStateChangedListener(OnGameStateChangedListener listener) {
		// contains uses equals, so adding an equal listener again has no effect.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeOnGameStateChangedListener(OnGameStateChangedListener listener) {
		listeners.remove(listener);
	}
	
	public void addOnStatusMessageChangedListener(OnStatusMessageChangedListener listener) {
		if (!statusListeners.contains(listener))
			statusListeners.add(listener);
	}
	
	public void removeOnStatusMessageChangedListener(OnStatusMessageChangedListener listener) {
		statusListeners.remove(listener);
	}
	
	/**
	 * Each call posts another reset. removeCallbacks in onExitDialogDisapper removes every pending
	 * copy.
	 */
	public void onExitDialogAppear() {
		showingExitDialog = true;
		mainLoopHandler.postDelayed(reset, 60000);
	}
	
	public void onExitDialogDisapper(boolean exit) {
		// Ignored unless the exit dialog is marked open. A stored offer is only shown when the
		// user stays and its proposer still plays here. The stored offer is dropped either way.
		if (showingExitDialog) {
			mainLoopHandler.removeCallbacks(reset);
			showingExitDialog = false;
			
			if (!exit && shouldShowNewGameDialog && playerWhoProposedNewGame != null && playerWhoProposedNewGame.isPlaying(table)) {
				showNewGameDialog(playerWhoProposedNewGame);
			}
			shouldShowNewGameDialog = false;
			playerWhoProposedNewGame = null;
		}
	}

	protected void showNewGameDialog(final Player player) {
		// While the exit dialog is open, only the latest proposer is kept for later.
		if (showingExitDialog) {
			// delay
			shouldShowNewGameDialog = true;
			playerWhoProposedNewGame = player;
		}
		else {
			if (BaseActivity.getCurrentActivity() == null) {
				showNotification(String.format(getContext().getString(R.string.PLAY_OFFER_RESTART_1s), player.getName()));
			}
			
			MessageBuilder builder = new MessageBuilder();
			builder.setTitle(getContext().getString(R.string.MB_OPPREQ));
			builder.setMessage(String.format(getContext().getString(R.string.PLAY_OFFER_RESTART_1s), player.getName()));
			builder.addOption(getContext().getString(R.string.no), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Replies only while both black and white seats are filled. A refusal on my
					// own table also sends a BAR table op: a non-owner moves themself, the owner
					// moves the proposer.
					if (table.getBlackPlayer() != null && table.getWhitePlayer() != null) {
						TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
						
						// let's move to the bar if no new game was selected
						if (me.isMyTable(table)) {
							if (table.getOwner() != me.getPid())
								TCPClient.getSharedClient().sendTableOp(me.getPid(), table.getTid(), TableOpMode.BAR);
							else
								TCPClient.getSharedClient().sendTableOp(player.getPid(), table.getTid(), TableOpMode.BAR);
						}
						
						onRestartRefused();
					}
				}
				
			});
			
			builder.addOption(getContext().getString(R.string.yes), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Also needs both seats filled, so a dialog left open after someone leaves
					// sends nothing.
					if (table.getBlackPlayer() != null && table.getWhitePlayer() != null) {
						TCPClient.getSharedClient().sendPlay(PlayCommand.RESTART_OK, player.getPid(), table.getTid());
						
						onRestartAccepted();
					}
				}
				
			});
			
			builder.setCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing the dialog counts as No: the same refusal, the same BAR move and
					// the same hook.
					if (table.getBlackPlayer() != null && table.getWhitePlayer() != null) {
						TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
						
						// let's move to the bar if no new game was selected
						if (me.isMyTable(table)) {
							if (table.getOwner() != me.getPid())
								TCPClient.getSharedClient().sendTableOp(me.getPid(), table.getTid(), TableOpMode.BAR);
							else
								TCPClient.getSharedClient().sendTableOp(player.getPid(), table.getTid(), TableOpMode.BAR);
						}
						
						onRestartRefused();
					}
				}
				
			});
			Messenger.getInstance().postMessage(builder.create(), true);
		}
		
	}
	
	
	public void onShutdown() {
		// Cancels any pending exit-dialog reset and stops the clock.
		mainLoopHandler.removeCallbacks(reset);
		clock.stopClock();
	}
	
	
}
