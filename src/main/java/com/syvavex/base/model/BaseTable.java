/*
 * Holds the client-side model of one table: up to twelve seated players, its options, owner, chat
 * history and a game state built on first use. Package code changes it through package-private
 * setters, which bump version counters or notify the registered OnTableChangedListeners. Changes
 * on the two game seats are also forwarded to the game state. As a ChatDataSource it lists the
 * table's own players once both game seats are filled and the server-wide list otherwise.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.model.BaseGameState;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseTable implements ChatDataSource {

	public static final int GAME_PLAYERS = 2;
	public static final int MAX_PLAYERS = 12;

	public interface OnTableChangedListener {
		public void onPlayersChanged();
		public void onPlayersSwap();
		public void onOptionsChanged();
	}

	protected int tid;
	
	/**
	 * Seats 0 and 1 are the game seats (white and black). GAME_PLAYERS bounds every check that
	 * concerns them.
	 */
	protected Player[] players = new Player[MAX_PLAYERS];
	protected TableOptions opt;

	private String cachedTicketString;
	protected int ownerId;
	protected int playersListVersion;
	private int messagesVersion;

	private List<ChatLine> chatLines = new LinkedList<ChatLine>();
	private List<OnTableChangedListener> listeners = new LinkedList<OnTableChangedListener>();
	private BaseGameState gameState;

	public BaseTable(int tableId, TableOptions options) {
		this.tid = tableId;
		this.opt = options;
	}

	public int getTid() {
		return tid;
	}
	
	/**
	 * tid is zero-based, so table 0 is shown as "1".
	 */
	public String getTableNumber() {
		return Integer.toString(tid + 1);
	}

	public Player getWhitePlayer() {
		return players[0];
	}

	public Player getBlackPlayer() {
		return players[1];
	}
	
	public Player getPlayer(int seat) {
		if ( seat >= BaseTable.MAX_PLAYERS ) {
			throw new IndexOutOfBoundsException("Only " + BaseTable.MAX_PLAYERS + " available per table. Accessed index: " + seat);
		}
		
		return players[seat]; 
	}

	void setPlayer(int seat, Player p) {
		if ( seat >= BaseTable.MAX_PLAYERS ) {
			throw new IndexOutOfBoundsException("Only " + BaseTable.MAX_PLAYERS + " available per table. Accessed index: " + seat);
		}
		
		Player oldp = players[seat];
		players[seat] = p;
		playersListVersion++;
		
		// Only seats below GAME_PLAYERS reach the game state. A null player reports the previous
		// occupant as having left, while replacing one player with another reports only the join.
		if ( gameState!=null && seat < BaseTable.GAME_PLAYERS ) {
			if ( p == null ) {
				gameState.onPlayerLeft(oldp);
			} else {
				gameState.onPlayerJoined(p);
			}
		}
		
		for (OnTableChangedListener l : listeners) {
			l.onPlayersChanged();
		}
	}

	/**
	 * Writes both game seats directly and notifies listeners; unlike setPlayer, it leaves
	 * playersListVersion and the game state untouched.
	 */
	void swapPlayers(Player top, Player bottom) {
		players[0] = top;
		players[1] = bottom;

		for (OnTableChangedListener l : listeners) {
			l.onPlayersSwap();
		}
	}

	boolean hasPlayers() {
		for (int i=0; i<MAX_PLAYERS; i++) {
			if ( players[i] != null )
				return true;
		}
		
		return false;
	}

	public String getWhitePlayerName() {
		return players[0] != null ? players[0].getMoneyUsername() : "";
	}

	public String getWhitePlayerRating() {
		return players[0] != null ? Integer.toString(players[0].getRating()) : "";
	}

	public String getBlackPlayerName() {
		return players[1] != null ? players[1].getMoneyUsername() : "";
	}

	public String getBlackPlayerRating() {
		return players[1] != null ? Integer.toString(players[1].getRating()) : "";
	}

	public abstract String getMatchString();

	public abstract String getMatchStringLong();

	/**
	 * Values below clearInt print as a half, others as the truncated quotient. With clearInt 2,
	 * cost 1 gives "1/2" and cost 5 gives "2".
	 */
	protected static String convertInt(int val, int clearInt, boolean isDec) {
		if (val < clearInt) {
			return isDec ? "0.5" : "1/2";
		} else {
			return Integer.toString(val / clearInt);
		}
	}

	public boolean isTicketGame() {
		return opt.cost > 0;
	}

	public String getTicketString() {
		if (opt.cost == 0) {
			return "";
		}

		// The cached string stays valid until setOpt replaces the options and clears it.
		if ( cachedTicketString == null ) {
			cachedTicketString = convertInt(opt.cost, 2, false);
		}

		return cachedTicketString;
	}

	public boolean isLadderGame() {
		return opt.ladder;
	}

	public String getLadderString() {
		return opt.ladder ? "L" : "";
	}

	public TableOptions getOpt() {
		return opt;
	}

	void setOpt(TableOptions opt) {
		this.opt = opt;
		cachedTicketString = null;
		
		for (OnTableChangedListener l : listeners) {
			l.onOptionsChanged();
		}
	}

	public int getOwner() {
		return ownerId;
	}

	void setOwner(int id) {
		this.ownerId = id;
	}

	public boolean isAllPlaying() {
		for (int i=0; i<GAME_PLAYERS; i++) {
			if ( players[i] == null ) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public int getPlayersListVersion() {
		// Uses the same isAllPlaying test as getPlayersList, so the version always matches the
		// list it describes.
		return isAllPlaying() ? playersListVersion : TCPClient.getSharedClient().getDataProvider().getPlayersListVersion();
	}

	@Override
	public List<Player> getPlayersList() {
		List<Player> result;
		
		if ( isAllPlaying() == true ) {
			result = new LinkedList<Player>();
			for(Player p : players) {
				if ( p!=null ) {
					result.add(p);
				}
			}
		} else {
			result = TCPClient.getSharedClient().getDataProvider().getPlayersList();
		}
		
		return result;
	}
		
	void chatLineRecieved(ChatLine line) {
		chatLines.add(line);
		messagesVersion++;
	}

	@Override
	public int getMessagesListVersion() {
		return messagesVersion;
	}

	@Override
	public List<ChatLine> getMessages() {
		// Returns a copy, so callers can iterate over it while new lines are added to chatLines.
		return new ArrayList<ChatLine>(chatLines);
	}

	@Override
	public String getChatTitle() {
		return String.format(BaseApplication.getInstance().getString(R.string.chat_title_table), tid + 1);
	}
	
	@Override
	public int getChatTableId() {
		return tid;
	}

	public boolean canWatch(Player p) {
		boolean result = false;
		
		// A null player is refused and admins are always allowed. Everyone else is refused at
		// ticket tables and at tables with noWatchers set.
		if ( p==null ) {
			result = false;
		} else if ( p.isAdmin() ) {
			result = true;
		} else if ( ( opt.cost > 0 ) 
				|| ( opt.noWatchers == true ) ) {
			result = false;
		} else {
			result = true;
		}
		
		return result;
	}

	public boolean canJoin(Player p) {
		if ( (p == null) || isAllPlaying() ) {
			return false;
		}

		// Free tables accept anyone. Ticket tables need a money player whose account covers the
		// cost; for example, cost 4 with account 4 may join.
		return opt.cost == 0 || (p.isMoneyPlayer() && p.getAccount() >= opt.cost);
	}

	public BaseGameState getGameState() {
		if ( gameState == null ) {
			Log.d("Creating new game state for table " + tid);
			gameState = AbstractGameFactory.getInstance().createGameState( this );
		}
		return gameState;
	}

	/**
	 * Clearing the chat also bumps messagesVersion so chat views notice the emptied list. The next
	 * getGameState call builds a fresh state.
	 */
	public void resetGameState() {
		if ( gameState != null ) {
			Log.d("Reseting game state for table " + tid);
			gameState.onShutdown();
			gameState = null;
		}
		
		chatLines.clear();
		messagesVersion++;
	}
	
	public void addOnTableChangedListener(OnTableChangedListener listener) {
		// Duplicates are ignored, so each listener is notified once per change.
		if ( !listeners.contains(listener) ) {
			listeners.add(listener);
		}
	}

	public void removeOnTableChangedListener(OnTableChangedListener listener) {
		listeners.remove(listener);
	}
}
