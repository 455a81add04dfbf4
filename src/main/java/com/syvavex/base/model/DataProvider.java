/*
 * Holds the client session's shared state and turns incoming server events into changes to it.
 * Package-private handlers update maps of players and tables keyed by id, the lobby chat list, the
 * invitation list and the reference to the table the current player sits at, then bump a version
 * counter that list views read through the ChatDataSource and TableListDataSource getters. Game
 * events for the current table are checked and passed to that table's game state, with moves
 * decoded by a decoder whose base a TRNID action sets. Public join, invite and leave methods send
 * requests through the shared TCPClient and drive tabs, dialogs and sounds. setIAm must arrive
 * before the current player's own join for that player to be recognized.
 */
package com.syvavex.base.model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.authorization.TermsActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.game.model.ReconnectionTimer;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.support.WebViewActivity;
import com.ijsbrandslob.appirater.Appirater;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data provider is universal state object for the application.
 * It stores all data associated with current user session: player info,
 * current table info, players and tables lists.
 * 
 */
public class DataProvider implements ChatDataSource, TableListDataSource {
	
	// decoder instance
	private Decoder decoder = new Decoder();

    // my player ID
    private int myPid;
    
    // my player
	private Player me;
	
	// player of the last activity (player joined/left etc.)
	private Player lastPlayer;
			
	// hash table of joined players
	private Map<Integer,Player> players = new HashMap<Integer,Player>();
	
	/**
	 * Incremented whenever the players map or a player's shown state changes; list views read it
	 * through getPlayersListVersion and compare it with the value they last drew to decide whether
	 * to reload. Only changes matter; the number itself means nothing.
	 */
	private int playersListVersion;
	
	// list of chat lines
	private List<ChatLine> lobbyChatLines = new LinkedList<ChatLine>();
	
	/**
	 * Counter for the lobby chat list, bumped on every appended line and by resetState; chat views
	 * read it through getMessagesListVersion.
	 */
	private int messagesListVersion;
	
	// hash table of open tables associated with tid's
	private Map<Integer,BaseTable> tables = new HashMap<Integer,BaseTable>();
	
	/**
	 * Counter for the tables map, bumped after a table is added, updated, seated, vacated or
	 * removed, so table lists know to call getTables again.
	 */
	private int tablesListVersion;
	
	// my table. this is quick access to the table i am currently playing on
	private BaseTable myTable;
	
	/**
	 * Kind of the latest change to the players map, paired with lastPlayer; it stays UNKNOWN until
	 * a join or leave is seen, and returns to it after resetState.
	 */
	private PlayerListActivity lastActivity = PlayerListActivity.UNKNOWN;
	
	private boolean bTickAllow;
	
	/**
	 * Reconnections left, as passed to setIAm; resetState sets it back to zero.
	 */
	private int rcLeft;
	private int rcTimeLeft;
	
	// my current trid
	private long trid;
	
	// don't disturb mode
	private boolean doNotDisturb;
	
	// list of incoming invitations
    private List<BaseTable> activeIncomingInvitations = new LinkedList<BaseTable>();
    
    // country listeners
    private List<CountryListener> countryListeners = new ArrayList<CountryListener>();
    
    /**
     * Listeners told, without arguments, that some player's lag changed; addLagListener skips
     * duplicates.
     */
    private List<LagListener> lagListeners = new ArrayList<LagListener>();
    
    // current player listener
	private List<OnCurrentPlayerChangeListener>	currentPlayerListener = new ArrayList<OnCurrentPlayerChangeListener>();
	
	// invintation listener
	private List<OnInvitationsListChangeListener> invintationListeners = new LinkedList<OnInvitationsListChangeListener>();
	
	// localize incoming chat messages
	private final boolean shouldAttemptToLocalize = 
		!BaseApplication.getInstance().getString(R.string.locale).equals("en");
	
	/**
	 * Resolves a string resource through the application singleton, so it works without an
	 * activity context.
	 */
	private String getString(int resId) {
		return BaseApplication.getInstance().getString(resId);
	}
	
    /**
     * Kinds of balance change reported to gotMoney; each constant carries the integer code that
     * fromValue matches against.
     */
    public enum MoneyMessageType {
    	WIN(6),
    	START(9),
    	ABORT(15),
    	OK(0);
    	
    	public final int value;
    	
    	private MoneyMessageType(int value) {
    		this.value = value;
    	}
    	
    	/**
    	 * Linear search over the constants; an unmatched code gives null, which gotMoney turns
    	 * into OK.
    	 */
    	public static MoneyMessageType fromValue(int value) {
    		for(int i = 0; i < values().length; i++) {
    			if (values()[i].value == value) return values()[i];
    		}
    		return null;
    	}
    }
	
    /**
     * Chat message kinds keyed by the negative type byte given to gotChatMessage. INDIV's value,
     * -4, is also used as a showMessage target, where -4 selects the lobby.
     */
    public enum MessageType {
		ALL(-2),
		TABLE(-3),
		INDIV(-4),
		COMMAND(-5),
		YOU(-6),
		GOD(-7),
		INFO(-8);
		public int value;

    	private MessageType(int value) {
    		this.value = value;
    	}
    	
    	/**
    	 * The byte is widened to int before comparing, so (byte)-3 finds TABLE; an unknown byte
    	 * gives null.
    	 */
    	public static MessageType fromByte(byte val) {
    		for(int i = 0; i < values().length; i++) {
    			if (values()[i].value == val) return values()[i];
    		}
    		return null;
    	}
    }
    
    /**
     * Presence states reported for a player to gotAliveMode; the only one that makes the client
     * reply is NORMAL for the current player.
     */
    private enum AliveMode {
    	NORMAL((byte)1),
    	SLEEP((byte)2),
    	WAKEUP((byte)3),
    	BOT((byte)4);

    	byte value;
    	
    	AliveMode(byte b) {
    		value = b;
    	}
    	
    	/**
    	 * Returns the constant whose byte equals b, or null when none does.
    	 */
    	private static AliveMode fromByte(byte b) {
    		for (int i = 0; i < values().length; i++) {
    			if (values()[i].value == b) return values()[i];
    		}
    		return null;
    	}
    }
    
	/**
	 * Each constant holds the string resource that describes the change; UNKNOWN holds 0 because
	 * it has no text.
	 */
	public enum PlayerListActivity {
		UNKNOWN(0),
		PLAYER_JOINED(R.string.main_hall_player_in),
		PLAYER_LEFT(R.string.main_hall_player_out);
		
		public final int textResId;
		
		private PlayerListActivity(int resId) {
			textResId = resId;
		}
	}
	
	/**
	 * Command codes handled by gotCommand. The codes have gaps, so fromValue searches instead of
	 * indexing values(); MUTE having code 0 is what gotCommand's cmd == 0 test relies on.
	 */
	public enum GameCommand {
		MUTE(0),
		UNMUTE(1),
		IGNORE(2),
		UNIGNORE(3),
		HELP(4),	
		POSTPONE(7),
		R_ENABLE(8),
		R_STOP(9),
		R_WAIT(10),
		PM_REQ(11),
		PM_WAIT(12),
		PM_URGE(13),
		AVATAR(14),
		COLORED(15),
		UNCOLORED(16),
		PM_INFO(17),
		ALERT(18),
		RECONNECTION_TIME(21),
		PING_TIME(22);
		
		public final int value;
		
		private GameCommand(int val) {
			value = val;
		}
		
		/**
		 * Returns null for a code without a constant; gotCommand then logs the code and ignores
		 * the command.
		 */
		public static GameCommand fromValue(int val) {
			for(int i = 0; i < values().length; i++) {
				if (values()[i].value == val) return values()[i];
			}
			return null;
		}
	}
	
	/**
	 * Commands that carry a string, for gotStringCommand; SCORE is acted on and OS is only logged.
	 */
	public enum GameStringCommand {
		OS(1),
		SCORE(2);
		
		public final int value;
		
		private GameStringCommand(int val) {
			value = val;
		}
		
		public static GameStringCommand fromValue(int val) {
			for(int i = 0; i < values().length; i++) {
				if (values()[i].value == val) return values()[i];
			}
			return null;
		}
	}
	
	/**
	 * Result codes passed to gotWin as cmd. LEAVE has no text case there, so a leave result shows
	 * only its reason line.
	 */
	public enum WinAction {
		WIN(6),			// player won
		LOST(14),		// player lost
		DRAW_OK(10),	// both draw
		LEAVE(20);		// player left
		
		public final int value;
		
		private WinAction(int value) {
			this.value = value;
		}
		
		/**
		 * An unknown code gives null; gotWin logs it but still builds what text it can from the
		 * reason.
		 */
		public static WinAction fromValue(int val) {
			for(int i = 0; i < values().length; i++) {
				if (values()[i].value == val) return values()[i];
			}
			return null;
		}
	}
	
	/**
	 * Reason codes passed to gotWin as arg, each turned there into a localized reason line.
	 */
	public enum WinReason {
		CHECK_TIME(13),
		CHECK_TIME_DR(26),
		LEAVE(20),
		STALEMATE(4),
		RESIGN(1);
		
		public final int value;
		
		private WinReason(int value) {
			this.value = value;
		}
		
		public static WinReason fromValue(int val) {
			for(int i = 0; i < values().length; i++) {
				if (values()[i].value == val) return values()[i];
			}
			return null;
		}
	}
	
	/* **** CHAT MESSAGES **** */
	private enum LocalizableMessage {
		/**
		 * Server chat texts that can be swapped for localized resources. Each pattern is anchored
		 * with ^ and $ so it must match the whole line, and its capture groups become format
		 * arguments in localize. localizeChatText tries the constants in declaration order and
		 * uses the first match.
		 */
		PRESSED_START(R.string.chat_message_pressed_start, "^Pressed 'Start'$"),
		PRESSED_CONTINUE(R.string.chat_message_pressed_continue, "^Pressed 'Continue'$"),
		I_RESIGN(R.string.chat_message_i_resign, "^I resign!$"),
		PLEASE_MOVE(R.string.chat_message_please_move, "^Please move!$"),
		I_RECONNECTED(
			R.string.chat_message_i_reconnected, 
			"^Reconnection completed. (\\d+) reconnections left. Time remaining for reconnections (\\d+) min.(\\d+) sec.$"),
		I_RECONNECTED_LAST(
			R.string.chat_message_i_reconnected_disallowed, 
			"^Reconnection completed. Next reconnection disallowed. Reason: (.+)$"),
		GREETINGS(R.string.chat_message_greetings, 
			"^Hi ([^,]+), welcome to SyvaVex (\\w+)!$"),
		RANDOM_DEALER(R.string.chat_message_random_dealer, 
			"^Random selection of the dealer$"),
		LADDER_GAME_STARTED(R.string.chat_message_ladder_game_started, 
			"^Ladder game started$"),
		LADDER_POSITION(R.string.chat_message_ladder_position,
			"^Your current Ladder ranking:(.+)$"),
		LADDER_WINNER(R.string.chat_message_ladder_game_winner,
			"^(.+) won in ladder game$"),
		OPPONENTS_USE_THE_SAME_COMPUTER(R.string.chat_message_opponents_use_the_same_computer,
			"^Opponents use the same computer. Game changed to non-rated.$"),
		SCORE(R.string.chat_message_score,
			"^Score:\\s*(\\d+)\\s*-\\s*(\\d+)\\s*$");
		
		private final int stringId;
		private final Pattern regex;
		
		/**
		 * Patterns are compiled once, when the enum class is first initialized, and reused for
		 * every chat line.
		 */
		private LocalizableMessage(int stringRes, String regex) {
			this.stringId = stringRes;
			this.regex = Pattern.compile(regex);
		}
		
		private String getString() {
			return BaseApplication.getInstance().getString(stringId);
		}
		
		/**
		 * Whole-string match, so a line with extra text before or after a known phrase is left
		 * unlocalized.
		 */
		public boolean matches(String text) {
			return this.regex.matcher(text).matches();
		}
		
		/**
		 * Runs the regex again to pull capture groups into the localized format string. Example:
		 * with SCORE, the text Score: 3 - 2 yields groups 3 and 2, passed as the two arguments of
		 * the score resource. GREETINGS uses group 1, the player name, but puts this app's name in
		 * place of the server's group 2. Messages without groups return the resource text as it
		 * is.
		 */
		public String localize(String text) {
			String result;
			Matcher matcher = this.regex.matcher(text);
			// group cannot be read before a find or match; when called after matches returned
			// true, as localizeChatText does, this finds that same whole-string match.
			matcher.find();
			switch (this) {
			case GREETINGS:
				result = String.format(getString(), 
					matcher.group(1), BaseApplication.getInstance().getString(R.string.app_name));
				break;
			case I_RECONNECTED:
				result = String.format(getString(), 
					matcher.group(1), matcher.group(2), matcher.group(3));
				break;
			case I_RECONNECTED_LAST:
			case LADDER_POSITION:
			case LADDER_WINNER:
				result = String.format(getString(), 
					matcher.group(1));
				break;
			case SCORE:
				result = String.format(getString(), 
					matcher.group(1), matcher.group(2));
				break;
			default:
				result = getString();
				break;
			}
			return result;
		}
	}

    /**
	 * Constructs new instance of DataProvider
	 */
	DataProvider() {
	}
	
	/**
	 * Every session field returns to its initial value, but the list versions go on counting, so
	 * that views which kept the old session's version redraw. Any table is reset before it is
	 * dropped. Invites are cleared last, so listeners see an empty list. Listeners and the decoder
	 * are kept.
	 */
	void resetState() {
		myPid = 0;
		me = null;
		if (myTable != null) {
			myTable.resetGameState();
			myTable = null;
		}
		bTickAllow = false;
		rcLeft = 0;
		rcTimeLeft = 0;
		trid = 0;
		players.clear();
		lobbyChatLines.clear();
		tables.clear();
		++playersListVersion;
		++messagesListVersion;
		++tablesListVersion;
		lastActivity = PlayerListActivity.UNKNOWN;
		lastPlayer = null;
		doNotDisturb = false;
		clearInvites();
	}
	
	/**
	 * Just sets player pid
	 * @param pid		my player pid
	 */
	void setIAm(int pid, int rcLeft) {
		// Only stores the id; me stays null until joinPlayer receives a player with this pid, so
		// this call must come before that join for the current player to be recognized.
		Log.d("I am recieved, my pid = " + pid);
		myPid = pid;
		this.rcLeft = rcLeft;
	}
	
	/**
	 * Adds a joined player, do nothing if player is null
	 * @param player	new joined player
	 */
	void joinPlayer(Player player) {
		// A null player is ignored and no version changes.
		if (player != null) {
			// The current-player listeners run before the player is put into the map, so a
			// listener calling getPlayer(myPid) at that moment still sees the previous entry,
			// while getCurrentPlayer already returns the new one.
			if (player.getPid() == myPid) {
				me = player;
				for (OnCurrentPlayerChangeListener listener : currentPlayerListener) {
					listener.onCurrentPlayerChange();
				}
			}
			// A repeated pid replaces the stored object; the list version is bumped either way.
			players.put(player.getPid(), player);
			++playersListVersion;
			lastActivity = PlayerListActivity.PLAYER_JOINED;
			lastPlayer = player;
		}
	}
	
	/**
	 * Removes player from storage
	 * @param pid	pid of player who left
	 */
	void leavePlayer(int pid, int reason) {
		Player player;
		// An unknown pid changes nothing, so lastActivity, lastPlayer and the version keep their
		// previous values.
		player = players.get(pid);
		if (player != null) {
			players.remove(pid);
			++playersListVersion;
			lastActivity = PlayerListActivity.PLAYER_LEFT;
			lastPlayer = player;
		}
	}
	
    /**
     * Add/update specified table information. If there is no such table then table will be added,
     * otherwise table options will be updated.
     * 
     * @param tid		table id
     * @param opt		table options
     */
    void joinTable(int tid, TableOptions opt) {
    	BaseTable table;
    	// if there is no such table, create new one
    	table = tables.get(tid);
    	// A new tid gets a table built by the model factory with the given options; a known tid
    	// keeps its object, seats and game state, and only its options are replaced.
    	if (table == null) {
    		table = AbstractModelFactory.getInstance().createTable(tid, opt);
    		tables.put(tid, table);
    	} else {
    		table.setOpt(opt);
    	}
    	// The warning appears only when the current player is known, this is their table,
    	// isPlaying is true for them and isAllPlaying reports every game seat taken; watchers and
    	// tables with free seats get no dialog.
    	if (me != null) {
    		if (table != null) {
    			if (me.isMyTable(table)) {
    				if (table.isAllPlaying()) {
    					if (me.isPlaying(table)) {
    			    		// show messagebox
    						Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
    						builder.setTitle(getString(R.string.MB_WARNING));
    						builder.setMessage(getString(R.string.TABLE_OPTIONS_CHANGED));
    						Messenger.getInstance().postMessage(builder.create(), false);
    			    	}
    				}
    			}
    		}
    	}
    	// notify table list
    	++tablesListVersion;
    }

    /**
     * Just changes the owner of the specified table
     * 
     * @param tid
     * @param pid
     */
    void tableOwnerChanged(int tid, int pid) {
    	// Negative ids, an unknown table or an unknown player are logged and ignored, leaving the
    	// owner and the list version as they were.
    	if (tid < 0 || pid < 0) {
    		Log.w("Error on tableOwnerChanged: invalid params: " + tid + ", " + pid);
    		return;
    	}
    	BaseTable table = tables.get(tid);
    	if (table == null) {
    		Log.w("Error on tableOwnerChanged: table doesn't exist: " + tid + ", " + pid);
    		return;
    	}
    	Player player = players.get(pid);
    	if (player == null) {
    		Log.w("Error on tableOwnerChanged: player doesn't exist: " + tid + ", " + pid);
    		return;
    	}
    	// Only the pid is stored; the player was looked up just to make sure the pid is known.
    	table.setOwner(pid);
    	++tablesListVersion;
    }
    
    /**
     * Sets this player on the table. 
     * If the player was watching this table, he is removed from his watcher seat.
     * 
     * @param tid	table id
     * @param pid	player id
     * @param seat	player seat
     */
    void tablePlayerJoined(int tid, int pid, int seat) {
    	// Same checks as tableOwnerChanged: bad ids, an unknown table or an unknown player end
    	// here with a warning.
    	if (tid < 0 || pid < 0) {
    		Log.w("Error on tablePlayerJoined: invalid params: " + tid + ", " + pid);
    		return;
    	}
    	BaseTable table = tables.get(tid);
    	if (table == null) {
    		Log.w("Error on tablePlayerJoined: table doesn't exist: " + tid + ", " + pid);
    		return;
    	}
    	Player player = players.get(pid);
    	if (player == null) {
    		Log.w("Error on tablePlayerJoined: player doesn't exist: " + tid + ", " + pid);
    		return;
    	}
    	
    	// drastic measure to prevent duplicate players on the table
    	boolean wasWatcher = false;
    	boolean wasReconnect = false;
    	// Scans every seat, game seats first, for this same player object. Finding it below
    	// GAME_PLAYERS means the player already plays here and counts as a reconnect; finding it
    	// in a higher, watcher seat clears that seat, so a watcher who moves to play does not hold
    	// two seats. The scan stops at the first hit.
    	for(int i=0; i<BaseTable.MAX_PLAYERS; i++) {
    		if (table.getPlayer(i) != null) {
    			if (table.getPlayer(i) == player) {
    				if (i < BaseTable.GAME_PLAYERS) {
	    				wasReconnect = true;
    				} else {
	    				table.setPlayer(i, null);
	    				wasWatcher = true;
    				}
    				break;
    			}
    		}
    	}
    	
    	// The player's own table link is set only when it does not already point to this table.
    	if (!player.isMyTable(table)) {
    		player.setTable(table);
    	}
    	// Puts the player into the given seat; the range test below applies only to invitation
    	// cleanup.
    	table.setPlayer(seat, player);
    	// Once a game seat fills the table, a pending invitation to it is dropped; acceptInvite
    	// would refuse a full table anyway.
    	if (seat >= 0 && seat < BaseTable.GAME_PLAYERS) {
    		if (table.isAllPlaying()) {
    			removeInvite(table);
    		}
    	}
    	// The current player's own arrival: the table becomes myTable, and a joined line goes to
    	// this table's chat, because showMessage's default branch treats the tid as a target.
    	if (player == me) {
    		Log.d("I'm joining table: " + table.tid);
    		myTable = table;
    		showMessage(String.format("%s <%s>.", BaseApplication.getInstance().getString(R.string.TABLE_JOINED), table.getTableNumber()), table.getTid(), 0);
    		// Switching tabs and calling the game state's onPlayerJoined happen only on a fresh
    		// join; a reconnect, or a watcher taking a game seat, keeps the current tab and game
    		// state.
    		if (!wasWatcher && !wasReconnect) {
    			TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, true);
    			TabBarActivity.switchToTab(TabBarActivity.Tab.GAME);
    			myTable.getGameState().onPlayerJoined(me);
    		}
    		// Hides the progress view that onJoinStarted showed when the join request was sent.
    		onJoinFinished();
    	}
    	// Other players arriving at a table where the current player plays ring a bell; the
    	// current player's own arrival makes no sound.
    	if (me != null) {
	    	if (me.isMyTable(table) && me.isPlaying(table)) {
	    		// send play sound
	    		if (player != me) {
	    			SoundEngine.getInstance().playSound(SoundEngine.Sound.BELL, SoundEngine.Category.JOIN_TABLE);
	    		}
	    	}
    	}
    	// update tables list
    	++tablesListVersion;
    }
    
    /**
     * Just removes this player from table
     * 
     * @param tid	table id
     * @param pid	player id
     */
    void tablePlayerLeft(int tid, int pid, int seat) {
    	// Same validation as the join handler: bad ids, an unknown table or an unknown player stop
    	// here.
    	if (tid < 0 || pid < 0) {
    		Log.w("Error on tablePlayerLeft: invalid params: " + tid + ", " + pid);
    		return;
    	}
    	BaseTable table = tables.get(tid);
    	if (table == null) {
    		Log.w("Error on tablePlayerLeft: table doesn't exist: " + tid + ", " + pid);
    		return;
    	}
    	Player who = players.get(pid);
    	if (who == null) {
    		Log.w("Error on tablePlayerLeft: player doesn't exist: " + tid + ", " + pid);
    		return;
    	}
    	// A valid seat wins over the pid: whoever sits in that seat is the one leaving, and may be
    	// null if the seat is empty. An out-of-range seat such as -1 is replaced by the seat the
    	// pid's player holds.
    	if (seat >= 0 && seat < BaseTable.MAX_PLAYERS) {
    		who = table.getPlayer(seat);
    	} else {
    		seat = who.getSeat(table);
    	}
    	if (who == null) {
    		Log.w("Error on tablePlayerLeft: cannot find the player who left the table: " + tid + ", " + pid);
    		return;
    	}
    	// The current player leaving their own table ends the game session locally: the
    	// notification service stops, the game tab is hidden, the seat is cleared and the game
    	// state is reset.
    	if (who == me && me.isMyTable(table)) {
    		// i am leaving
    		if (myTable != null) {
    		    // stop notification service
    		    Intent service = new Intent(BaseApplication.getInstance(), NotificationService.class);
       			BaseApplication.getInstance().stopService(service);
       		  	
    			showMessage(String.format("%s <%s>.", BaseApplication.getInstance().getString(R.string.TABLE_YOU_LEFT), myTable.getTableNumber()), MessageType.INDIV.value, 0);
    			
    			TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, false);
    			TabBarActivity.switchToTab(TabBarActivity.Tab.MAIN_HALL);
    			
    			// The current player's seat is cleared only when getSeat gives an index inside the
    			// seat array.
    			int s = me.getSeat(myTable);
    			me.setTable(null);
    			if (s >= 0 && s < BaseTable.MAX_PLAYERS) {
    				myTable.setPlayer(s, null);
    			}
	    		// A table left empty is removed from the map and from the invitation list, so it
	    		// disappears from both lists.
	    		if (!myTable.hasPlayers()) {
	    			// i am the last one leaving table
	    			// remove this table out of tables list
	    			removeInvite(myTable);
	    			tables.remove(myTable.getTid());
	    		}
	    		// reset gamestate
            	myTable.resetGameState();
	    		// resetGameState has already run on the table, so its state is cleared even when
	    		// the table stays in the map for others.
	    		myTable = null;
	    		// update tables list
	    		++tablesListVersion;
    		}
    	} else {
    		// somebody else left
    		if (who != me && me.isMyTable(table)) {
    			// A line goes to the table chat only when the current player has this table as
    			// theirs; it names the leaver as player or watcher by seat.
    			String playerStr = BaseApplication.getInstance().getString(R.string.MB_PLAYER);
    			String watcherStr = BaseApplication.getInstance().getString(R.string.MB_WATCHER);
    			
    			// Seats below GAME_PLAYERS are playing seats and the rest are watcher seats; a
    			// seat of -1, meaning getSeat found none, counts as watcher.
    			String whoStr = (seat >=0 && seat < BaseTable.GAME_PLAYERS) ? playerStr : watcherStr;
    			
    			String leftBoard = BaseApplication.getInstance().getString(R.string.MB_LEFTBOARD);
    			String sChatLine = String.format("%s%s (%s) %s", "> ", who.getName(), whoStr, leftBoard);
    			showMessage(sChatLine, table.getTid(), 0);
    		}
    		// The leaver's table link is cleared even when the seat could not be resolved.
    		who.setTable(null);

    		if (seat >= 0 && seat < BaseTable.MAX_PLAYERS) {
    			table.setPlayer(seat, null);
    		}

    		// An emptied table leaves both the map and the invitation list, as on the own-leave
    		// path above.
    		if (!table.hasPlayers()) {
    			removeInvite(table);
    			tables.remove(tid);
    		}
    		
    		// update tables list
    		++tablesListVersion;
    	}
    }

    /**
     * Appends to the lobby list only; each BaseTable keeps its own chat lines.
     */
    private void chatLineRecieved(ChatLine line) {
		lobbyChatLines.add(line);
    	++messagesListVersion;
    }
    
    /**
     * Short form with no sender, receiver or name, for system text in the given color.
     */
    public void showMessage(String msg, int target, int color) {
    	showMessage(-1, -1, null, 0, msg, target, color);
    }
    
    public void showMessage(String name, int nameColor, String msg, int target, int color) {
    	showMessage(-1, -1, name, nameColor, msg, target, color);
    }

    /**
     * Routes a chat line by target: -2 goes to the current player's table, -3 to that table and
     * the lobby, -4 to the lobby only, and any other value is treated as a tid. A pid of -1, as
     * the short forms pass, means no sender or receiver.
     */
    public void showMessage(int senderPid, int recieverPid, String senderName, int nameColor, String msg, int target, int color) {
    	ChatLine line = new ChatLine(senderPid, recieverPid, senderName, nameColor, msg, color);
    	switch(target) {
    	
    		 // my table only
    	case -2:
    		// Reaches the table through the current player's own table link rather than myTable;
    		// with no table the line is dropped.
    		if (me.getTable() != null) {
    			me.getTable().chatLineRecieved(line);
    		}
    		break;
    		
    		// both
    	case -3:
    		// Falls through to the lobby case, so the same ChatLine object is added to both lists.
    		if (me.getTable() != null) {
    			me.getTable().chatLineRecieved(line);
    		}
    		// no break here
    		
    		// post message to lobby
    	case -4:
    		chatLineRecieved(line);
    		break;
    		
    	// For a tid, an unknown table drops the line. With the disallowChatMessagesPref preference
    	// on, the line is dropped only when isNotPlayer is false for the current player, so
    	// watchers still see it.
    	default:
    		BaseTable table = tables.get(target);
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
    		// disallow messages from other players boolean setting
    		boolean disallow = preferences.getBoolean("disallowChatMessagesPref", false);
    		// post to the table unless i am a player and messages are disallowed
    		if (table != null) {
    			if (me.isNotPlayer() || !disallow) {
    				table.chatLineRecieved(line);
    			}
    		}
    		break;
    	}
    }

    /**
     * Accepts the forms Integer.decode understands (decimal, 0x or # hex, octal with a leading 0)
     * and forces the top byte to 0xFF so the Android color is opaque. Example: #FF0000 decodes to
     * 0x00FF0000 and becomes 0xFFFF0000, opaque red. Malformed text throws NumberFormatException.
     */
    private static int parseColor(String color) {
    	Integer iColor = Integer.decode(color);
    	iColor |= 0xFF000000;
    	return iColor;
    }
    
    private String localizeChatText(String text) {
    	// Skipped entirely when the locale resource is en, so the server text is shown as sent.
    	if (shouldAttemptToLocalize) {
    		Log.d("Trying to localize chat message: " + text);
    		LocalizableMessage[] localizableMessages = LocalizableMessage.values();
    		// Tries each pattern in declaration order; if a matching constant's localize throws,
    		// the error is logged and the search goes on with the next constant.
    		for (LocalizableMessage message : localizableMessages) {
    			if (message.matches(text)) {
    				try {
		    			text = message.localize(text);
		    			return text;
    				} catch (Exception exc) {
    					if (Log.LOG_ENABLED) {
    						Log.e("Cannot localize " + text);
    						exc.printStackTrace();
    					}
    				}
    			}
    		}
    		// No pattern worked, so the original text is returned unchanged.
    		Log.w("Cannot localize chat message: " + text);
    	}
    	return text;
    }
	
	void gotChatMessage(byte type, int senderPid, int recieverPid, int tableId, String message, String color) {
		Log.d("Recieved chat messag of type " + MessageType.fromByte(type).toString() + ": " + message);
		// The color is parsed before the type switch, so it is parsed even for COMMAND lines,
		// which show nothing.
		int iColor = parseColor(color);
		Player player;
		String sChatLine;
		switch(MessageType.fromByte(type)) {
		
			// chat message for the table player sits on
		case TABLE:
			// Lines from unknown or muted senders are dropped. Of the player-sent kinds, only
			// TABLE lines go through localizeChatText.
			player = players.get(senderPid);
			if (player != null) {
				if (!player.isMuted()) {
				    sChatLine = String.format("%s %s", "> ", localizeChatText(message));
				    // Sender names are blue for money players and black otherwise; every branch
				    // below uses the same rule.
				    int nameColor = player.isMoneyPlayer() ? Color.BLUE : Color.BLACK;
					showMessage(player.getName(), nameColor, sChatLine, tableId, iColor);
				}
			}
			break;
			
			// chat message for you (from someone on the table you are playing or watching)
		case YOU:
			// YOU echoes the current player's own line: to its table when tableId is non-negative,
			// to table and lobby when a receiver pid is given, otherwise to the lobby. Every
			// branch assigns target, so the initial -4 never survives on its own.
			int target = -4;
			if (tableId >= 0) {
				target = tableId;
			} else if (recieverPid != -1) {
				target = -3;
			} else {
				target = -4;
			}
			sChatLine = String.format(": %s", message);
			// Uses the current player's name and myPid as sender, and keeps the receiver pid on
			// the line.
			int nameColor = me.isMoneyPlayer() ? Color.BLUE : Color.BLACK;
			showMessage(myPid, recieverPid, me.getName(), nameColor, sChatLine, target, iColor);
			break;
			
			// chat command
		case COMMAND:
			
			break;
			
			// out of table
		case INDIV:
			// chat line for you (from anybody on the lobby)
			player = players.get(senderPid);
			// INDIV lines come from a lobby player to the current player; they go to both table
			// and lobby, with myPid as receiver.
			if (player != null) {
				if (!player.isMuted()) {
					sChatLine = String.format(": %s", message);
					nameColor = player.isMoneyPlayer() ? Color.BLUE : Color.BLACK;
					showMessage(senderPid, myPid, player.getName(), nameColor, sChatLine, -3, iColor);
				}
			}
			break;
			
			// chat message for anybody on the lobby
		case ALL:
			// ALL is a lobby-wide line, prefixed with the localized label for all.
			player = players.get(senderPid);
			if (player != null) {
				if (!player.isMuted()) {
					sChatLine = String.format("%s%s: %s", "> ", BaseApplication.getInstance().getString(R.string.chat_target_all), message);
					
					nameColor = player.isMoneyPlayer() ? Color.BLUE : Color.BLACK;
					showMessage(player.getName(), nameColor, sChatLine, -4, iColor);
					
					// show message on all tables if tournament message
					boolean tournament = TCPClient.getSharedClient().getTournament() != null;
					if (tournament && player.isTD()) {
						List<BaseTable> tables = new ArrayList<BaseTable>(this.tables.values());
						for (BaseTable table : tables) {
							gotChatMessage((byte)MessageType.TABLE.value, senderPid, recieverPid, table.tid, message, color);
						}
					}
				}
			}
			break;
			
		case GOD:
			// Server lines are shown only when they start with one of these three prefixes; the
			// rest are discarded.
			if (message.startsWith("Hi ") ||
				message.startsWith("Reconnection ") ||
				message.startsWith("You")) {
				String cutAllTextAfter = "TIP OF THE DAY:";
				int pos = message.indexOf(cutAllTextAfter);
				// Cuts off the tip and the one character before it. The message starts with a
				// non-empty prefix, so the marker cannot be at index 0 and pos-1 is never
				// negative. Example: Hi X, welcome TIP OF THE DAY: ... keeps Hi X, welcome without
				// the space before the marker.
				if (pos != -1) {
					message = message.substring(0, pos-1);
				}
				showMessage("> " + localizeChatText(message), -3, iColor);
			}
			break;
			
		case INFO:
			// INFO lines go only to the current player's table, localized first.
			showMessage(localizeChatText(message), -2, iColor);
			break;
		}
	}
	
	void updatePlayerStat(int playerId, Player.Stat stat) {
		// Negative ids and unknown players are logged; even a successful update leaves every
		// version counter unchanged.
		if (playerId < 0) {
			Log.e("Cannot update stat: invalid player " + playerId);
			return;
		}
		
		Player player = players.get(playerId);
		
		if (player == null) {
			Log.e("Cannot update stat: player does not exist " + playerId);
			return;
		}
		
		player.setStatistics(stat);
	}
	
	void updatePlayerAvatar(int playerId, int size, byte[] data) {
		// Unknown players are skipped before any decoding.
		Player curPlayer = players.get(playerId);
		if (curPlayer == null) {
			Log.w("Cannot update avatar: cannot find player " + playerId);
			return;
		}
		Bitmap bitmap;
		try {
			// decodeByteArray returns null for bytes it cannot decode, so setDensity then throws
			// and the catch returns without touching the player. DENSITY_DEFAULT makes Android
			// treat the pixels as baseline density and scale them up on denser screens.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		} catch (Exception exc) {
			if (Log.LOG_ENABLED) {
				Log.w("Cannot update avatar: cannot decode avatar for player " + playerId);
				exc.printStackTrace();
			}
			return;
		}
		// Player.AvatarSize.fromInt maps the size code; the player list version is bumped so
		// avatars redraw.
		curPlayer.setAvatar(Player.AvatarSize.fromInt(size), bitmap);
		++playersListVersion;
	}

	void gotAliveMode(int playerId, byte mode) {
		// Reports about unknown players are ignored.
		Player player = players.get(playerId);
    	if (player != null) {
	    	AliveMode m = AliveMode.fromByte(mode);
	    	switch(m) {
	    	case NORMAL:
	    		// NORMAL about the current player is answered by sending the same mode byte back;
	    		// NORMAL about anyone else changes nothing.
	    		if (playerId == myPid) {
	    			// send response if normal
	    			TCPClient.getSharedClient().sendAlive(mode);
	    		}
	        	break;
	        	
	    	case SLEEP:
	    	case WAKEUP:
	    		// SLEEP sets away and WAKEUP clears it, and both bump the player list version; BOT
	    		// below sets its flag without a bump.
	    		player.setAway(m == AliveMode.SLEEP);
	    		++playersListVersion;
	    		break;
	    		
	    	case BOT:
	    		player.setBot(true);
	    		break;
	    		
	   		}
    	}
	}
    
    /**
     * Recieving player invite
     * 
     * @param tblid		table id to invite to
     * @param cmd		invinte command
     */
    void gotInvite(int tblid, InviteType cmd) {
    	// A negative tid or an unknown table ends with a warning, before the do-not-disturb check.
    	if (tblid < 0) {
    		Log.w("Error on gotInvite: invalid params: " + tblid);
    		return;
    	}
    	BaseTable table = tables.get(tblid);
    	if (table == null) {
    		Log.w("Error on gotInvite: table doesn't exist: " + tblid);
    		return;
    	}
    	// In do-not-disturb mode any invite other than a decline is answered with a decline to the
    	// table owner and is not stored.
    	if (doNotDisturb && (cmd != InviteType.DECLINE)) {
    		TCPClient.getSharedClient().sendInvite(table.getOwner(), tblid, InviteType.DECLINE);
    		return;
    	}
    	switch(cmd) {
    	case ALL:
    	case IND:
    	case SIMILAR:
    		// Invites to a full table are ignored. ALL and SIMILAR invites are also ignored while
    		// this is the current player's table or isNotPlayer is false; an IND invite passes
    		// that second test.
    		if (!table.isAllPlaying()) {
    			if ((me.isMyTable(table) || !me.isNotPlayer()) &&
    				(cmd != InviteType.IND)) {
    				break;
    			}
    			addInvite(table);
    			// Only an ALL invite whose owner is known and not ignored also writes a chat line,
    			// and it goes to the lobby because INDIV's value is -4.
    			if (cmd == InviteType.ALL && table.getOwner() > -1) {
    				// show message
    				Player him = players.get(table.getOwner());
    				if (him != null) {
    					if (!him.isIgnored()) {
	    					int color = him.isMoneyPlayer() ? Color.BLUE : Color.BLACK;
	    					showMessage(him.getName(), color, String.format(">>%s: %s <%s>.", BaseApplication.getInstance().getString(R.string.chat_target_all), BaseApplication.getInstance().getString(R.string.chat_you_are_invited), table.getTableNumber()), MessageType.INDIV.value, 0);
    					}
    				}
    			}
    			// The sound plays for each accepted invite, including a repeat that addInvite does
    			// not store again.
    			SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.INVITATION);
    		}
    		break;
    		
    	case DECLINE:
    		// A decline of the current player's invite is announced in that table's chat.
    		showMessage(BaseApplication.getInstance().getString(R.string.chat_your_invitation_declined), tblid, 0);
    		break;
    		
    	default:
    		break;
    	}
    }
    
    /**
     * Posts message about game results.
     * 
     * @param tid	id of the table
     * @param pid	id of the player
     * @param cmd	what happened to the player
     * @param arg	reason
     */
    void gotWin(int tid, int pid, int cmd, int arg) {
    	// Negative ids or an unknown table end here with a warning.
    	if (tid < 0 || pid < 0) {
    		Log.w("Error on gotWin: invalid params: " + tid + ", " + pid);
    		return;
    	}
    	BaseTable table = tables.get(tid);
    	if (table == null) {
    		Log.w("Error on gotWin: table doesn't exist: " + tid + ", " + pid);
    		return;
    	}
    	
    	// don't show messages for tables that are not mine
    	if (table != myTable) {
    		return;
    	}
    	
    	Player player = players.get(pid);
    	if (player == null) {
    		Log.w("Error on gotWin: player doesn't exist: " + tid + ", " + pid);
    		return;
    	}
    	if (!player.isMyTable(table)) {
    		Log.w("Error on gotWin: player is not playing on the table: " + tid + ", " + pid);
    		return;
    	}
    	
    	// Either code may be unknown; the text is then built from whichever part is known.
    	WinAction action = WinAction.fromValue(cmd);
    	WinReason reason = WinReason.fromValue(arg);
    	if (action == null) {
    		Log.w("Unknown win action: " + cmd);
    	}
    	if (reason == null) {
    		Log.w("Unknown win reason: " + arg);
    	}
    	
        // Builds the localized you, or the player's name, followed by won or lost and a period,
        // then an optional newline and reason line. Example: the opponent with LOST and RESIGN
        // gives the name, lost, then the reason label and the resign text.
        StringBuilder text = new StringBuilder();
    	if (action != null) {
	    	switch(action) {
	    	case WIN:
	    		if (player.getPid() == myPid)
	    			text.append(getString(R.string.you));
	    		else
	    			text.append(player.getName());
	    		text.append(getString(R.string.MB_WON).toLowerCase());
	    		text.append('.');
	    		break;
	    	case LOST:
	    		if (player.getPid() == myPid)
	    			text.append(getString(R.string.you));
	    		else
	    			text.append(player.getName());
	    		text.append(getString(R.string.MB_LOST).toLowerCase());
	    		text.append('.');
	    		break;
	    	case DRAW_OK:
	    		text.append(getString(R.string.MB_DRAW));
	    		text.append('.');
	    		break;
	    	};
    	}
    	
    	if (reason != null) {
    		
    		text.append('\n');
    		text.append(getString(R.string.MB_REASON));
    		text.append(' ');
	    	switch(reason) {
	    	case CHECK_TIME:
	    		text.append(getString(R.string.MB_TIME));
	    		break;
	    	case CHECK_TIME_DR:
	    		text.append(getString(R.string.MB_TIME));
	    		text.append(",\n");
	    		text.append(getString(R.string.MB_NO_MATING));
	    		break;
	    	// The leaver is inferred from the result: if an opponent won or the current player
	    	// lost, the current player left; otherwise the opponent left.
	    	case LEAVE:
	    		// TODO: make reason sign based on player seat
	    		if ((action == WinAction.WIN && player.getPid() != me.getPid()) ||
	        			(action == WinAction.LOST && player.getPid() == me.getPid())) {
	    			text.append(getString(R.string.TABLE_YOU_LEFT));
	    		} else {
	    			text.append(getString(R.string.TABLE_OPPONENT_LEFT));
	    		}
	    		break;
	    	case STALEMATE:
	    		text.append(getString(R.string.MB_DRAW));
	    		break;
	    	case RESIGN:
	    		text.append(getString(R.string.MB_RESIGN));
	    		break;
	    	}
    	}
    	
    	// check if i won
    	boolean imWinner = false;
    	
    	// The current player won when the result is WIN for them or LOST for someone else; for
    	// example, the opponent's pid with LOST sets imWinner.
    	if ((action == WinAction.WIN && player == me) ||
    		(action == WinAction.LOST && player != me)) {
    		imWinner = true;
    	}
    	
    	// show tips if necessary
    	boolean freeCase = false;
    	
    	// A win at a table with cost 0 sets freeCase, adds the free-win tip and plays the coin
    	// sound here. The Appirater event counts every win while isPlaying is true, free or paid.
    	if (me.isPlaying(table) && imWinner) {
    		if (table.getOpt().cost == 0) {
    			freeCase = true;
        		text.append('\n');
        		text.append('\n');
        		text.append(getString(R.string.PLAY_FREE_WIN));
        		SoundEngine.getInstance().playSound(SoundEngine.Sound.COIN, SoundEngine.Category.GLOBAL);
    		}
    		
    		// counting appirater user event
    		Appirater appirater = new Appirater(BaseActivity.getCurrentActivity());
    		appirater.userDidSignificantEvent(false);
    	}
    	
    	// free game played by a non-money player
    	if (me.isPlaying(table) && table.getOpt().cost == 0 && !me.isMoneyPlayer()) {
    		// A free game where isPlaying is true and the current player is not a money player:
    		// one FreeWinMessage whose title depends on win, draw or loss, with the get-tickets
    		// text at the end in each case.
    		String title;
    		StringBuilder builder = new StringBuilder();
    		if (imWinner) {
    			title = String.format("%s%s!", getString(R.string.you), getString(R.string.MB_WON));
    			builder.append(getString(R.string.PLAY_MY_FREE_WIN));
    		} else if (action == WinAction.DRAW_OK) {
    			title = getString(R.string.MB_DRAW);
    			builder.append(text.toString());
    		} else {
    			Player him = null;
    			// The opponent is found by comparing pids in seats 0 and 1; if neither seat holds
    			// the current player, the generic results title is used.
    			if (table.players[0] != null && table.players[0].getPid() == me.getPid()) {
    				him = table.players[1];
    			} else if (table.players[1] != null && table.players[1].getPid() == me.getPid()) {
    				him = table.players[0];
    			}
    			if (him != null) {
    				title = String.format("%s%s", him.getName(), getString(R.string.MB_WON).toLowerCase());
    			} else {
    				title = getString(R.string.MB_RESULTSOF);
    			}
    			builder.append(getString(R.string.PLAY_HIS_FREE_WIN));
    		}
    		builder.append("\n\n");
    		builder.append(getString(R.string.PLAY_GET_TICKETS));
    		Messenger.FreeWinMessage message = new Messenger.FreeWinMessage(title, builder.toString());
    		Messenger.getInstance().postMessage(message);
    	} else {
    		// A paid win plays the coin sound and posts a TicketWinMessage. A money player's free
    		// win already played the coin above, so it falls to the plain results dialog, which
    		// then gains OK and buy-tickets options.
    		if (imWinner && !freeCase) {
    			SoundEngine.getInstance().playSound(SoundEngine.Sound.COIN, SoundEngine.Category.GLOBAL);
    			Messenger.TicketWinMessage message = 
    				new Messenger.TicketWinMessage(getString(R.string.MB_RESULTSOF), text.toString());
    			Messenger.getInstance().postMessage(message, false);
    		} else {
    			// Losses, draws and unknown results show the plain results dialog, except a LEAVE
    			// action, which posts nothing.
    			if (action != WinAction.LEAVE) {
    				Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
    				builder.setTitle(getString(R.string.MB_RESULTSOF));
    				builder.setMessage(text.toString());
    				if (freeCase) {
    					builder.addOption(getString(R.string.ok), null);
    					builder.addOption(getString(R.string.buy_tickets), new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int which) {
	    							MainHallActivity.buyTickets(BaseActivity.getCurrentActivity());
	    						}
    					});
    				}
    				Messenger.getInstance().postMessage(builder.create(), false);
    			}
    		}
    	}
    }
    
    /**
     * Updates country information of the player
     * @param pid
     * @param countryFullName
     * @param countryCode
     */
	public void goFingerPlayer(int pid, String countryFullName, String countryCode) {
		// Negative pids are only logged.
		if (pid < 0) {
			Log.w("stat for player " + pid);
		} else {
			// Looks the player up through the shared TCPClient's data provider rather than this
			// instance's map.
			Player player = TCPClient.getSharedClient().getDataProvider().getPlayer(pid);
    		if (player == null) {
    			Log.w("player doesn't exist, pid=" + pid);
    		} else {
    			player.setCountry(countryFullName);
    			player.setCountryCode(countryCode);
	    		// notify country listeners
	    		for (CountryListener listener : countryListeners) {
	    			// Listeners get no pid, so they must read again the players they show.
	    			listener.countryChange();
	    		}
    		}
		}
	}

	public void gotLagMode(byte mode, int pid, int tid, long ping) {
		// Lag is stored and lag listeners are notified only for a known player in a report with a
		// negative tid; reports that name a table change nothing here.
		Player player = players.get(pid);
    	if (player != null) {
    		if (tid >= 0) {
    			BaseTable table = tables.get(tid);
    			if (table != null) {
    				if (pid == myPid) {
    				}
    			}
    		} else {
    			player.setLag(ping);
        		for (LagListener listener : lagListeners) {
        			listener.lagChange();
        		}
    		}
    	}
	}
 
	/**
	 * Notifies gamestate about recieved action.
	 * 
	 * @param pid	id of the player
	 * @param tid	id of the table
	 * @param action	action id
	 * @param data		action data
	 */
	void gotGame(int pid, int tid, int action, byte[] data) {
		// A game action needs an active table; the tid must then name a known table and the code a
		// known BaseGameState.Action.
		if (myTable == null) {
			Log.w("Got game, but no table is currently active: " + tid + ", " + pid + ", " + action);
			return;
		}
		if (tid < 0) {
			Log.w("Error on gotGame: invalid params: " + tid + ", " + pid + ", " + action);
			return;
		}
		BaseTable table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotGame: table doesn't exist: " + tid + ", " + pid + ", " + action);
			return;
		}
		BaseGameState.Action cmd = BaseGameState.Action.fromInt(action);
		if (cmd == null) {
			Log.w("Error on gotGame: unknown action: " + tid + ", " + pid + ", " + action);
			return;
		}
		Player player;
		// A negative pid stands for the current player.
		if (pid <= -1) {
			player = me;
		} else {
			player = players.get(pid);
		}
		if (player == null || !player.isMyTable(table)) {
			Log.w("Error on gotGame: player doesn't exist or is not playing on table: " + tid + ", " + pid + ", " + action);
			return;
		}
		// END and BREAK set trid to -1 and rebase the decoder on the text -1; TRNID sets both from
		// the ASCII digits in data. This happens before the game state sees the action, and
		// gotMove decodes each later move with that base.
		if (cmd == BaseGameState.Action.END || cmd == BaseGameState.Action.BREAK) {
			// strip tag
			trid = -1;
			decoder.setStringBase(String.format("%d", trid));
		} else if (cmd == BaseGameState.Action.TRNID) {
			// set decoder
			try {
				// Java guarantees US-ASCII support, so the catch below is not expected to run; the
				// decoded digits are parsed as a long.
				String strTrid = new String(data, "US-ASCII");
				trid = Long.parseLong(strTrid);
				decoder.setStringBase(strTrid);
			} catch (UnsupportedEncodingException exc) {
				// impossible exception
				throw new RuntimeException();
			}
		}
		// Passed to myTable's game state with the resolved player and the raw data.
		myTable.getGameState().onActionRecieved(player, cmd, data);
	}
	
	/** Processes loading the game from progress string.
	 * 
	 * @param status	status of the game
	 * @param tid		table id
	 * @param turn	current turn
	 * @param times	times
	 * @param progress	game progress string
	 */
	void gotGameProgress(byte status, int tid, byte turn, int[] times, String progress) {
		// Progress is accepted only for the current player's table; status, turn, times and the
		// progress string go to loadGame unchanged.
		if (tid < 0) {
			Log.w("Error on gotGameProgress: invalid params: " + tid);
			return;
		}
		BaseTable table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotGameProgress: table doesn't exist: " + tid);
			return;
		}
		if (table != myTable) {
			Log.w("Error on gotGameProgress: i'm not playing on table: " + tid);
			return;
		}
		if (Log.LOG_ENABLED) {
			Log.d("Game progress recieved: " + progress);
		}
		if (me.isPlaying(table) && table.isAllPlaying() && status == 1) {
		}
		myTable.getGameState().loadGame(status, turn, times, progress);
	}
	
	/** Gets decoder instance
	 * 
	 * @return decoder object associated with DataProvider
	 */
	Decoder getDecoder() {
		return decoder;
	}
	
	/** Processes move action recieved
	 * 
	 * @param pid	id of the player who moved
	 * @param tid	id of the table where player moved
	 * @param timeLeft	time left to think
	 * @param move array of bytes representing the move
	 */
	void gotMove(int pid, int tid, int timeLeft, byte[] move) {
		// The move is decoded with the current trid base before any check, so a move that is then
		// rejected still passes through the decoder.
		String sMove = decoder.decode(move);
		// -3 is the only negative pid accepted; it delivers the move with a null player.
		if ((pid < 0 && pid != -3) || tid < 0) {
			Log.w("Error on gotMove: invalid params: " + tid + ", " + pid);
			return;
		}
		BaseTable table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotMove: table doesn't exist: " + tid + ", " + pid);
			return;
		}
		if (table != myTable) {
			Log.w("Error on gotMove: i'm not playing on this table: " + tid + ", " + pid);
			return;
		}
		if (pid == -3) {
			myTable.getGameState().onMoveRecieved(null, sMove);
		} else {
			Player player = players.get(pid);
			if (player == null) {
				Log.w("Error on gotMove: player doesn't exist: " + tid + ", " + pid);
				return;
			}
			if (!player.isMyTable(table)) {
				Log.w("Error on gotMove: player is not playing on the table: " + tid + ", " + pid);
				return;
			}
			myTable.getGameState().onMoveRecieved(player, sMove);
		}
	}
	
	/** Process score which is own int array
	 * 
	 * @param type	score type
	 * @param tid	id of the table
	 * @param score	score values
	 */
	void gotScore(int type, int tid, int[] score) {
		// Scores are passed on only when the tid names myTable.
		if (tid < 0) {
			Log.w("Error on gotScore: invalid params: " + tid);
			return;
		}
		BaseTable table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotScore: table doesn't exist: " + tid);
			return;
		}
		if (table != myTable) {
			Log.w("Error on gotScore: i'm not playing on this table: " + tid);
			return;
		}
		table.getGameState().onScoresRecieved(type, score);
	}
	
	/** Process deal string
	 * 
	 * @param type	deal type
	 * @param tid	id of the table
	 * @param deal	deal string
	 */
	void gotDeal(int type, int tid, String deal) {
		// Same checks as gotScore, then the deal string goes to the table's game state.
		if (tid < 0) {
			Log.w("Error on gotScore: invalid params: " + tid);
			return;
		}
		BaseTable table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotScore: table doesn't exist: " + tid);
			return;
		}
		if (table != myTable) {
			Log.w("Error on gotScore: i'm not playing on this table: " + tid);
			return;
		}
		table.getGameState().onDealRecieved(type, deal);
	}
	
	void gotCommand(int cmd, int pid, int tid, int param) {
		// The player and table lookups may give null, and each case decides whether that matters;
		// an unknown command code is logged and dropped.
		Player player = players.get(pid);
		BaseTable table = tables.get(tid);
		GameCommand command = GameCommand.fromValue(cmd);
		
		if (command == null) {
			Log.e("Unknown game command: " + cmd);
			return;
		}
		
		Log.d("Got game command: " + command);
		
		switch(command) {
		case MUTE:
		case UNMUTE:
			// no player specified
			if (player == null) {
				// With no player found, the mute or unmute line is about the room.
				if (command == GameCommand.MUTE) {
					showMessage(String.format("%sroom%s%s", "> ", getString(R.string.MB_MUTE), getString(R.string.COMMAND_ASK_HELP)), 
						-3, 0);
				} else {
					showMessage(String.format("%sroom%s%s", "> ", getString(R.string.MB_UNMUTE), getString(R.string.COMMAND_ASK_HELP)), 
						-3, 0);
				}
			} else {
				// MUTE's code is 0, so cmd == 0 mutes and UNMUTE's code 1 unmutes.
				player.setMuted(cmd == 0);
				if (command == GameCommand.MUTE) {
					// Muting writes two lines: the bare name, then the name with the mute text and
					// the help hint.
					showMessage("> " + player.getName(), -3, 0);
				}
				showMessage(String.format("%s%s%s%s", "> ", player.getName(), command == GameCommand.MUTE ? getString(R.string.MB_MUTE) : getString(R.string.MB_UNMUTE), getString(R.string.COMMAND_ASK_HELP)), -3, 0);
			}
			break;
			
		case IGNORE:
		case UNIGNORE:
			if (player != null) {
				// Ignoring also mutes and unignoring unmutes, so an ignored player's chat is
				// dropped by gotChatMessage's mute checks.
				player.setIgnored(command == GameCommand.IGNORE);
				player.setMuted(command == GameCommand.IGNORE);
				showMessage(String.format("%s%s%s%s", "> ", player.getName(), command == GameCommand.IGNORE ? getString(R.string.MB_IGNORE) : getString(R.string.MB_UNIGNORE), getString(R.string.COMMAND_ASK_HELP)), -3, 0);
			}
			break;
			
		case HELP:
			showMessage("> " + getString(R.string.COMMAND_HELP), -3, 0);
			// Admins get the extra help text after the common one.
			if (me.isAdmin()) {
				showMessage("> " + getString(R.string.COMMAND_HELP_TD), -3, 0);
			}
			break;
			
		case COLORED:
		case UNCOLORED:
			if (command == GameCommand.COLORED) {
				showMessage(String.format("%s%s%s", "> ", getString(R.string.MB_COLORED), getString(R.string.COMMAND_ASK_HELP)), tid, 0);
			} else {
				showMessage(String.format("%s%s%s", "> ", getString(R.string.MB_UNCOLORED), getString(R.string.COMMAND_ASK_HELP)), tid, 0);
			}
			break;
			
		// These four fall through to the PM cases, so all seven go to the game state's
		// onReconnectionRecieved with the command, the player (possibly null) and param, and only
		// for the current player's table.
		case POSTPONE:
		case R_ENABLE:
		case R_STOP:
		case R_WAIT:
			
		case PM_REQ:
		case PM_WAIT:
		case PM_INFO:
			if (table == null || !me.isMyTable(table)) {
				Log.e("Discarding command: " + command + " (wrong table" + tid + ")");
				return;
			}
			table.getGameState().onReconnectionRecieved(command, player, param);
			break;
			
		case PM_URGE:
			if (table == null || !me.isMyTable(table)) {
				Log.e("Discarding command: " + command + " (wrong table" + tid + ")");
				return;
			}
			table.getGameState().onUrgeRecieved();
			break;
			
		case ALERT:
			SoundEngine.getInstance().playSound(SoundEngine.Sound.BEEP, SoundEngine.Category.GLOBAL);
			break;
			
		case RECONNECTION_TIME:
			// param is in seconds; 30, for example, becomes 30000 ms.
			ReconnectionTimer.setDefaultReconnectionTime(param * 1000);
			Log.d("Reconnection time changed to " + param);
			break;
			
		case PING_TIME:
			// Converted from seconds to milliseconds, as for RECONNECTION_TIME.
			TCPClient.getSharedClient().setPingInterval(param * 1000);
			Log.d("Ping time changed to " + param);
			break;
			
		// AVATAR is accepted and does nothing.
		case AVATAR:
			break;
			
		}
	}
	
	void gotStringCommand(int cmd, String str) {
		// SCORE text goes to myTable's game state; other known commands, such as OS, are only
		// logged.
		GameStringCommand strCmd = GameStringCommand.fromValue(cmd);
		if (strCmd == null) {
			Log.e("Unknown game string command: " + cmd);
			return;
		}
		Log.d("Got game string command: " + str);
		switch(strCmd) {
		case SCORE:
			myTable.getGameState().onScoresRecieved(str);
			break;
			
		default:
			Log.d("Recieved string command " + strCmd + ": " + str);
			break;
		}
	}
	
	void gotMoney(float account, int pid, int type) {
		// An unknown type becomes OK, which adds only the balance line; only money messages about
		// the current player are processed.
		Player player = players.get(pid);
		MoneyMessageType moneyMessageType =
			MoneyMessageType.fromValue(type);
		if (moneyMessageType == null) {
			moneyMessageType = MoneyMessageType.OK;
		}
		if (player == null) {
			Log.w("Cannot parse money message for player: " 
				+ pid + " reason: player not found");
			return;
		}
		if (pid != myPid) {
			Log.w("Recieved money for other player: " + pid);
			return;
		}
		// Rounds to cents before comparing: Math.round(7.126f * 100) is 713, giving 7.13.
		account = Math.round(account * 100) / 100f;
		final StringBuilder builder = new StringBuilder();
		builder.append("> ");
		// Differences use the stored account before it is replaced: WIN and ABORT show new minus
		// old, START shows old minus new as the fee. Example: old 10.00 and new 8.50 with START
		// prints 1.50.
		switch (moneyMessageType) {
		case WIN: 
			builder.append(String.format(
				getString(R.string.chat_message_mini_tourney_win),
				String.format("%.2f", account - player.getAccount())
			));
			break;
		case START:
			builder.append(String.format(
				getString(R.string.chat_message_mini_tourney_fee),
				String.format("%.2f", player.getAccount() - account)
			));
			break;
		case ABORT:
			builder.append(String.format(
				getString(R.string.chat_message_mini_tourney_refunded),
				String.format("%.2f", account - player.getAccount())
			));
			break;
		}
		builder.append(String.format(
			getString(R.string.chat_message_balance),
			String.format("%.2f", account)
		));
		// The new balance goes to both the player and HTTPClient's current user info, which
		// haveSufficientFunds reads.
		player.setAccount(account);
		HTTPClient.getInstance().currentUserInfo.accountBalance = account;
		showMessage(builder.toString(), -3, 0);
	}

	/**
	 * Process swap players request
	 * @param tid
	 * @param players
	 */
	void gotPlayersSwap(int tid, int[] players) {
		// Swaps the players found for the first two pids in the array on table tid.
		BaseTable table = getTable(tid);
		table.swapPlayers(getPlayer(players[0]), getPlayer(players[1]));
	}
	
	@Override
	public int getPlayersListVersion() {
		// Views compare this with the version they last drew.
		return playersListVersion;
	}
	
	@Override
	public List<Player> getPlayersList() {
		// Returns a new list on each call, in HashMap order, so callers can sort or walk it while
		// the map changes; the Player objects themselves are shared.
		return new ArrayList<Player>(players.values());
	}

	@Override
	public int getMessagesListVersion() {
		return messagesListVersion;
	}
	
	@Override
	public String getChatTitle() {
		TCPClient client = TCPClient.getSharedClient();
		// Tournament chat gets its own title while the shared client reports a tournament.
		return client.getTournament() != null ? BaseApplication.getInstance().getString(R.string.chat_title_tournament) : BaseApplication.getInstance().getString(R.string.chat_title);
	}
	
	@Override
	public List<ChatLine> getMessages() {
		// A copy of the lobby lines in arrival order.
		return new ArrayList<ChatLine>(lobbyChatLines);
	}
	
	@Override
	public int getChatTableId() {
		// The lobby chat belongs to no table, so -1 is reported instead of a tid.
		return -1;
	}

	@Override
	public int getTablesListVersion() {
		return tablesListVersion;
	}
	
    public BaseTable getTable(int tableId) {
        // Null for an unknown tid.
        return tables.get(tableId);
    }
	
	@Override
	public List<BaseTable> getTables() {
		return new ArrayList<BaseTable>(tables.values());
	}
    
    public boolean getDoNotDisturb() {
    	return doNotDisturb;
    }
    
    public void setDoNotDisturb(boolean value) {
    	// Switching either way drops all pending invitations, and listeners are notified if there
    	// were any.
    	doNotDisturb = value;
    	clearInvites();
    }
    
    /**
	 * Sets the on current player change listener
	 *
     * @param listener The listener to be added
     */
    public void setOnCurrentPlayerChangeListener(OnCurrentPlayerChangeListener listener) {
        // Adds without a duplicate check, so a listener added twice is called twice.
        currentPlayerListener.add(listener);
    }

    /**
     * Removes on current player change listener
     * @param listener
     */
    public void removeOnCurrentPlayerChangeListener(OnCurrentPlayerChangeListener listener) {
        currentPlayerListener.remove(listener);
    }

    /**
     * Methods that control incoming invitations
     */

    private void addInvite(BaseTable table){
        // A table already invited is not added again and listeners are not called. Listeners get a
        // copy, so they may keep it.
        if(!activeIncomingInvitations.contains(table)){
            activeIncomingInvitations.add(table);
            List<BaseTable> invitations = new ArrayList<BaseTable>(activeIncomingInvitations);
            for(OnInvitationsListChangeListener l : invintationListeners){
                l.onInvitationsListChanged(invitations);
            }
        }
    }

    private void removeInvite(BaseTable table){
        // A table with no pending invitation is ignored without notice.
        int index = activeIncomingInvitations.indexOf(table);
        if(index != -1){
            activeIncomingInvitations.remove(index);
            List<BaseTable> invitations = new ArrayList<BaseTable>(activeIncomingInvitations);
            for(OnInvitationsListChangeListener l : invintationListeners){
                l.onInvitationsListChanged(invitations);
            }
        }
    }

    public void clearInvites(){
        // Listeners are called only when something was actually removed.
        if(activeIncomingInvitations.size() > 0){
            activeIncomingInvitations.clear();
            // Collections.emptyList is immutable, so listeners must not modify the list they get.
            List<BaseTable> invitations = Collections.emptyList();
            for(OnInvitationsListChangeListener l : invintationListeners){
                l.onInvitationsListChanged(invitations);
            }
        }
    }

    public boolean canAcceptInvite(BaseTable table){
        // True only for a non-null table with a pending invitation that canJoin accepts for the
        // current player.
        return table != null && (activeIncomingInvitations.contains(table)) && table.canJoin(me);
    }
    
    private void showInsufficientTicketsDialog(final Context context, String title) {
		// Dialog with OK, which does nothing, and buy tickets, which opens the purchase flow from
		// the given context.
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(title);
		builder.setMessage(getString(R.string.join_table_too_poor));
		// ok
		builder.addOption(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});
		// buy tickets
		builder.addOption(getString(R.string.buy_tickets),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainHallActivity.buyTickets(context);
				}
			});
		Messenger.getInstance().postMessage(builder.create());
    }
    
    private boolean haveSufficientFunds(final Context context, final BaseTable table) {
		// Returns true only when didBalanceChange is false, the user is a money player and the
		// balance is at least half the table cost; each false result has already shown a dialog.
		boolean sufficient = false;
    	
   		HTTPClient client = HTTPClient.getInstance();
   		// A changed balance shows the reconnection dialog instead of checking funds.
   		if (client.didBalanceChange()) {
   			// reconnection required dialog
   			HTTPClient.showReconnectionRequaredDialog();
   		} else {
   			// Table numbers in titles are tid + 1.
   			final String title = String.format(context.getString(R.string.join_table_error_1s_2s),
   				context.getString(R.string.join_l), table.tid + 1);
   			// Users without money status get a dialog offering to buy tickets or to read the help
   			// page about tickets.
   			if (!client.currentUserInfo.isMoneyPlayer()) {
   				Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
   				builder.setTitle(title);
   				builder.setMessage(context.getString(R.string.join_table_not_money));
    	    	builder.addOption(context.getString(R.string.buy_tickets),
    	    		new DialogInterface.OnClickListener(){
    	    			public void onClick(DialogInterface dialog, int which) {
    	    				MainHallActivity.buyTickets(context);
    	    			}
    	    		});
    	    	builder.addOption(context.getString(R.string.what_are_tickets),
    	    		new DialogInterface.OnClickListener(){
    	    			public void onClick(DialogInterface dialog, int which) {
    	    				Intent intent = new Intent(context, WebViewActivity.class);
    	    		        intent.putExtra("file:///android_asset/help/{lang}/ontickets.html", true);
    	    		        context.startActivity(intent);
    	    			}
    	    		});
    	    	Messenger.getInstance().postMessage(builder.create());
    		} else if (client.currentUserInfo.accountBalance < (table.getOpt().cost / 2)) {
    			showInsufficientTicketsDialog(context, title);
    		} else {
    			sufficient = true;
    		}
   		}
   		
   		return sufficient;
    }

    /**
     * Sends accept command to the server if the table can be joined.
     * 
     * @param tid
     * @return true if the join command was sent
     */
    public boolean acceptInvite(Context context, int tid, boolean eulaAccepted) {
    	// Checks run in order: the table exists, it is not full, funds suffice for a paid table,
    	// then the EULA. Only the last branch sends the join and shows the progress view.
    	BaseTable table;

        boolean result = false;
    	table = tables.get(tid);
		String title = String.format(context.getString(R.string.join_table_error_1s_2s),
			context.getString(R.string.join_l), tid + 1);
    	if (table == null) {
    		MessageBox.show(context, title, R.string.join_table_not_found);
    	} else if (table.isAllPlaying()) {
    		MessageBox.show(context, title, R.string.join_table_too_full);
    	} else if (table.getOpt().cost > 0 && !haveSufficientFunds(context, table)) {
    		// just a message, everything is done in 'haveSufficientFunds' method
    	} else if (table.getOpt().cost > 0 && !eulaAccepted) {
            // A paid table without an accepted EULA opens the terms screen with the tid and an
            // invite flag; nothing is sent and false is returned.
            Intent terms = new Intent(context, TermsActivity.class);
            terms.putExtra("table_id", tid);
            terms.putExtra("is_invite", true);
            context.startActivity(terms);
    	} else {
	    	// Joins in INVITED mode. The invitation stays in the list here; tablePlayerJoined
	    	// drops it once the table fills, or it goes when the table empties.
	    	TCPClient.getSharedClient().sendJoinTable(tid, TCPClient.JoinMode.INVITED);
	    	onJoinStarted();
            result = true;
    	}
        return result;
    }

    public boolean rejectInvite(BaseTable table){
    	// Only a pending invitation can be rejected: a decline goes to the owner, the table leaves
    	// the list and listeners get a copy.
    	if ((table != null) && activeIncomingInvitations.contains(table)) {
	    	TCPClient.getSharedClient().sendInvite(table.getOwner(), table.getTid(), InviteType.DECLINE);
	    	activeIncomingInvitations.remove(table);
	        List<BaseTable> invitations = new ArrayList<BaseTable>(activeIncomingInvitations);
	        for(OnInvitationsListChangeListener l : invintationListeners){
	            l.onInvitationsListChanged(invitations);
	        }
	        return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Joins table if it is already in the pool of the client.
     *
     * @param context			context from which method was called
     * @param tableNumber		number of the table to join
     * @param joinMode			join mode: 'play' or 'watch'
     * @param eulaAccepted		end user license agreement is accepted
     * 
     * @return true if the join command was sent
     */
    public boolean joinTable(final Context context, final int tid, final TCPClient.JoinMode joinMode, boolean eulaAccepted) {
    	BaseTable table;
    	
        boolean result;
    	table = tables.get(tid);
    	// An unknown tid shows a not-found dialog titled with join or watch, as requested.
    	if (table == null) {
    		String title = String.format(context.getString(R.string.join_table_error_1s_2s),
    			context.getString(joinMode == TCPClient.JoinMode.PLAY ? R.string.join_l : R.string.watch_l), tid + 1);
    		MessageBox.show(context, title, R.string.join_table_not_found);
    		result = false;
    	} else {
    		// PLAY refuses full, invite-only or unaffordable tables; WATCH refuses paid tables and
    		// tables with noWatchers; other modes skip both checks. Each refusal returns false
    		// after its dialog.
    		switch (joinMode) {
        	case PLAY:
        		String title = String.format(context.getString(R.string.join_table_error_1s_2s),
        			context.getString(R.string.join_l), table.getTableNumber());
        		if (table.isAllPlaying()) {
        			MessageBox.show(context, title, R.string.join_table_too_full);
        			return false;
        		}
        		if (table.getOpt().inviteOnly) {
        			MessageBox.show(context, title, R.string.join_table_invite_only);
        			return false;
        		}
        		if (table.getOpt().cost > 0 && !haveSufficientFunds(context, table)) {
        			return false;
        		}
        		break;
        	case WATCH:
        		title = String.format(context.getString(R.string.join_table_error_1s_2s),
        			context.getString(R.string.watch_l), table.getTableNumber());
        		if (table.getOpt().cost > 0) {
        			MessageBox.show(context, title, R.string.join_table_no_watch_ticket);
        			return false;
        		}
        		if (table.getOpt().noWatchers) {
        			MessageBox.show(context, title, R.string.join_table_no_watch_allowed);
        			return false;
        		}
        		break;
    		}
    		// WATCH has already returned for paid tables, so the terms screen is reached only for
    		// other modes at a paid table without an accepted EULA; this intent has no invite
    		// flag.
    		if (table.getOpt().cost > 0 && !eulaAccepted) {
    			Intent terms = new Intent(context, TermsActivity.class);
    			terms.putExtra("table_id", tid);
    			context.startActivity(terms);
    			result = false;
        	} else {
		    	TCPClient.getSharedClient().sendJoinTable(tid, joinMode);
		    	onJoinStarted();
		    	result = true;
    		}
    	}
    	
    	return result;
    }

    /**
     * Called when some 'join' message was sent
     */
    private void onJoinStarted() {
    	// The progress view stays until onJoinFinished or onJoinError hides it.
    	TabBarActivity.setProgressViewVisible(true);
    }
    
    /**
     * Called when join was performed without an error
     */
    private void onJoinFinished() {
        // Called from tablePlayerJoined when the current player is seated.
        TabBarActivity.setProgressViewVisible(false);
    }
    
    /**
     * Called when server returns some error for JOIN message
     */
    void onJoinError() {
        // Hides the progress view when the server rejects a join.
        TabBarActivity.setProgressViewVisible(false);
    }

    /**
     * Removes user from his current table
     */
    public void leaveTable() {
       if (myTable != null) {
           // The LEAVE request goes out first, then the local state is cleared at once, without
           // waiting for the server, by the same steps as tablePlayerLeft's own-leave path, except
           // that the main hall tab is also made visible.
           TCPClient.getSharedClient().sendJoinTable(myTable.getTid(), TCPClient.JoinMode.LEAVE);

           // stop notification service
           Intent service = new Intent(BaseApplication.getInstance(), NotificationService.class);
           BaseApplication.getInstance().stopService(service);

           showMessage(String.format("%s <%s>.", BaseApplication.getInstance().getString(R.string.TABLE_YOU_LEFT), myTable.getTableNumber()), MessageType.INDIV.value, 0);
           TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, false);
           TabBarActivity.setTabVisible(TabBarActivity.Tab.MAIN_HALL, true);
           TabBarActivity.switchToTab(TabBarActivity.Tab.MAIN_HALL);

           // The seat is cleared only when getSeat gives an index inside the seat array.
           int s = me.getSeat(myTable);
           me.setTable(null);
           if (s >= 0 && s < BaseTable.MAX_PLAYERS) {
               myTable.setPlayer(s, null);
           }

           // An emptied table is removed together with its invitation.
           if (!myTable.hasPlayers()) {
               // i am the last one leaving table
               // remove this table out of tables list
               removeInvite(myTable);
               tables.remove(myTable.getTid());
           }
           // reset gamestate
           myTable.resetGameState();
           myTable = null;
           // update tables list
           ++tablesListVersion;
       }
    }

    /**
     * Gives a copy of the list of invites
     * @return
     */
    public List<BaseTable> getInvitationsList() {
    	// A copy, so callers cannot change the pending list through it.
    	return new ArrayList<BaseTable>(activeIncomingInvitations);
    }
    
    /**
     * Adds new listener of invitation's list change
     * @param listener    listener
     */
    public void addOnInvitationsListChangeListener(OnInvitationsListChangeListener listener) {
        // Adds without a duplicate check; each call adds one more notification.
        invintationListeners.add(listener);
    }

    /**
     * removes listener of invitation's list change
     * @param listener    listener
     */
    public void removeOnInvitationsListChangeListener(OnInvitationsListChangeListener listener) {
        invintationListeners.remove(listener);
    }

    /**
     * Receives the whole current invitation list after each change, not just the table that
     * changed.
     */
    public interface OnInvitationsListChangeListener {
        public void onInvitationsListChanged(List<BaseTable> invitations);
    }

    /*
     * Methods getting information about data
     */

	/** Number of joined players.
	 * 
	 * @return	number of joined players
	 * 
	 * @see DataProvider#getPlayer(int)
	 */
    public int getPlayersCount() {
		// Counts all joined players, the current player included once joinPlayer has seen them.
		return players.size();
    }
    
    public int getCurrentPlayerPid() {
    	return myPid;
    }
    
    public Player getCurrentPlayer() {
    	return me;
    }

	/**
	 * Read together with getLastActivityPlayer to describe the latest join or leave.
	 */
	public PlayerListActivity getLastActivity() {
		return lastActivity;
	}
    
    public Player getLastActivityPlayer() {
    	return lastPlayer;
    } 
    
    /**
     * Returns joined player by his pid.
     * 
     * @param pid	id of the player
     * @return			player instance or null
     */
    public Player getPlayer(int pid) {
    	// Null for pids that never joined or have left.
    	return players.get(pid);
    }
    
    /** Get current player's table
     * 
     * @return my table or null
     */
    public BaseTable getMyTable() {
		// Null while not at a table; tablePlayerJoined sets it, and leaving or resetState clears
		// it.
		return myTable;
    }
    
    /**
     * Adds listener for country changes, supports ONLY change of country but not any other
     * @param   listener    CountryListener
     */
    public void addCountryListener(CountryListener listener) {
    	// Duplicates are ignored; listeners only learn that some country changed.
    	if(!countryListeners.contains(listener)){
    		countryListeners.add(listener);
    	}
    }
    
    /**
     * Removes listener of country changes
     * @param   l   CountryListener
     */
    public void removeCountryListener(CountryListener l) {
    	countryListeners.remove(l);
    }
    
    /**
     * Adds listener for lag timers
     * @param listener LagListener to be added
     */
    public void addLagListener(LagListener listener) {
    	// Duplicates are ignored.
    	if (!lagListeners.contains(listener)) {
    		lagListeners.add(listener);
    	}
    }
    
    public void removeLagListener(LagListener l) {
    	lagListeners.remove(l);
    }
    
    /**
     * Called by goFingerPlayer after a player's country is stored.
     */
    public interface CountryListener {
    	public void countryChange();
    }
    
    /**
     * Called by joinPlayer when the joined pid equals the current player's pid.
     */
    public interface OnCurrentPlayerChangeListener {
    	public void onCurrentPlayerChange();
    }
    
    /**
     * Called by gotLagMode after a player's lag is stored.
     */
    public interface LagListener {
    	public void lagChange();
    }
}
