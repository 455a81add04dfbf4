/*
 * Holds a table's game settings and moves them to and from the server as a fixed binary record.
 * Rule variants live as bits in the private signs mask, read and changed through Sign values. New
 * settings come from Builder, whose defaults and setters feed the private constructor in create;
 * the stream constructor and writeToStream use the same field order, and the copy constructor
 * duplicates every field.
 */
package com.syvavex.base.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class TableOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean inviteOnly;
	public int     timeGame;
	public int     timeGameAdd;
	public int     timePerMove;
	public boolean ratingGame;
	public int     cost;
	/**
	 * Carried in the record; the private constructor sets it to 0, and only a stream or a copy
	 * fills it otherwise.
	 */
	public int     reserved1;
	public int     gameColor;
	public int     maxPoints;
	public int     minPoints;
	public boolean withTime;
	public boolean withTimePerMove;
	public boolean ladder;
	public boolean noWatchers;

	/**
	 * Bitmask of Sign values.
	 */
	private int signs;

	/**
	 * A bit test; > 0 suffices because every Sign value is a positive single bit below the int
	 * sign bit.
	 */
	public boolean getSign( Sign sign ) {
		return (signs & sign.value) > 0;
	}

	public void setSign( Sign sign, boolean on ) {
		if( on ) {
			signs |= sign.value;
		}
		else {
			signs &= ~sign.value;
		}
	}

	/**
	 * Each value is a distinct power of two from 1 to 8192, so any set of rules combines with |.
	 */
	public static enum Sign {
		NOTAKEB(1),
		LOSDEAL(2),
		SPIN(4),
		DBL1(8),
		DOM9(16),
		TOPMLD(32),
		FROZ(64),
		FROZ2(128),
		RED3(256),
		WILD(512),
		BANK(1024),
		MANUAL(2048),
		DISCARD(4096),
		SANDBAG(8192);

		private int value;

		Sign( int value ) {
			this.value = value;
		}
	}

	/**
	 * Parameter order differs from the wire order; create is the only caller. reserved1 has no
	 * parameter and starts at 0.
	 */
	private TableOptions(
		boolean inviteOnly,
		int timeGame,
		int timeGameAdd,
		int timePerMove,
		boolean ratingGame,
		int cost,
		int gameColor,
		int maxPoints,
		int minPoints,
		boolean withTime,
		boolean optSet,
		boolean withTimePerMove,
		boolean ladder,
		boolean noWatchers,
		int signs
		) {
		this.inviteOnly = inviteOnly;
		this.timeGame = timeGame;
		this.timeGameAdd = timeGameAdd;
		this.timePerMove = timePerMove;
		this.ratingGame = ratingGame;
		this.cost = cost;
		this.gameColor = gameColor;
		this.maxPoints = maxPoints;
		this.minPoints = minPoints;
		this.withTime = withTime;
		this.withTimePerMove = withTimePerMove;
		this.ladder = ladder;
		this.noWatchers = noWatchers;
		this.signs = signs;

		this.reserved1 = 0;
	}

	// copy constructor
	public TableOptions( TableOptions copy ) {
		this.inviteOnly      = copy.inviteOnly;
		this.timeGame        = copy.timeGame;
		this.timeGameAdd     = copy.timeGameAdd;
		this.timePerMove     = copy.timePerMove;
		this.ratingGame      = copy.ratingGame;
		this.cost            = copy.cost;
		this.reserved1       = copy.reserved1;
		this.gameColor       = copy.gameColor;
		this.maxPoints       = copy.maxPoints;
		this.minPoints       = copy.minPoints;
		this.withTime        = copy.withTime;
		this.withTimePerMove = copy.withTimePerMove;
		this.ladder          = copy.ladder;
		this.noWatchers      = copy.noWatchers;
		this.signs           = copy.signs;
	}

	/**
	 * Layout: six one-byte booleans, eight shorts and one int, 26 bytes. readShort sign-extends,
	 * so a minPoints of -1 reads back as -1, but a value above 32767 written as a short comes back
	 * negative.
	 */
	public TableOptions( DataInputStream stream ) throws IOException {
		inviteOnly      = stream.readBoolean();
		timeGame        = stream.readShort();
		timeGameAdd     = stream.readShort();
		ratingGame      = stream.readBoolean();
		cost            = stream.readShort();
		reserved1       = stream.readShort();
		gameColor       = stream.readShort();
		withTime        = stream.readBoolean();
		timePerMove     = stream.readShort();
		withTimePerMove = stream.readBoolean();
		maxPoints       = stream.readShort();
		minPoints       = stream.readShort();
		ladder          = stream.readBoolean();
		noWatchers      = stream.readBoolean();
		signs           = stream.readInt();
	}

	/**
	 * Must keep the stream constructor's order; timePerMove follows withTime here, unlike the
	 * field order. writeShort keeps only the low 16 bits of each int.
	 */
	public void writeToStream( DataOutputStream ostream ) throws IOException {
		ostream.writeBoolean( inviteOnly );
		ostream.writeShort( timeGame );
		ostream.writeShort( timeGameAdd );
		ostream.writeBoolean( ratingGame );
		ostream.writeShort( cost );
		ostream.writeShort( reserved1 );
		ostream.writeShort( gameColor );
		ostream.writeBoolean( withTime );
		ostream.writeShort( timePerMove );
		ostream.writeBoolean( withTimePerMove );
		ostream.writeShort( maxPoints );
		ostream.writeShort( minPoints );
		ostream.writeBoolean( ladder );
		ostream.writeBoolean( noWatchers );
		ostream.writeInt( signs );
	}

	/**
	 * Examples: maxPoints 5 with minPoints -1 gives "5pt./Cr"; maxPoints 1 with minPoints -1 gives
	 * "1pt."; maxPoints 3 with minPoints 0 gives "3pt./noDbl"; any other minPoints adds nothing.
	 */
	public String tableScore()
	{
		return String.format("%dpt.%s", maxPoints, (minPoints == -1 && maxPoints != 1) ? "/Cr" : (minPoints == 0 ? "/noDbl" : ""));
	}

	/**
	 * Mutable defaults for a new table: game time 5, 30 per move with the per-move timer on,
	 * rated, 1 point. Each setter returns this for chaining.
	 */
	public static class Builder {
		boolean inviteOnly      = false;
		int     timeGame        = 5;
		int     timeGameAdd     = 0;
		int     timePerMove     = 30;
		boolean ratingGame      = true;
		int     cost            = 0;
		int     reserved1 ;
		int     gameColor       = 0;
		int     maxPoints  	   = 1;
		int     minPoints       = 0;
		boolean withTime        = false;
		boolean withTimePerMove = true;
		boolean ladder          = false;
		boolean noWatchers      = false;

		boolean optSet;

		/**
		 * Default rule mask SPIN|DBL1|DISCARD|SANDBAG|FROZ|LOSDEAL, which is 4+8+4096+8192+64+2 =
		 * 12366.
		 */
		private int signs =
			Sign.SPIN.value |
			Sign.DBL1.value |
			Sign.DISCARD.value |
			Sign.SANDBAG.value |
			Sign.FROZ.value |
			Sign.LOSDEAL.value;

		public boolean isInviteOnly() {
			return inviteOnly;
		}
		public int getTimeGame() {
			return timeGame;
		}
		public int getTimeGameAdd() {
			return timeGameAdd;
		}
		public int getTimePerMove() {
			return timePerMove;
		}
		public boolean isRatingGame() {
			return ratingGame;
		}
		public int getCost() {
			return cost;
		}

		public int getGameColor() {
			return gameColor;
		}
		public int getMaxPoints() {
			return maxPoints;
		}
		public int getMinPoints() {
			return minPoints;
		}
		public boolean isWithTime() {
			return withTime;
		}
		public boolean isWithTimePerMove() {
			return withTimePerMove;
		}
		public boolean isLadder() {
			return ladder;
		}
		public boolean isNoWatchers() {
			return noWatchers;
		}
		public int getSigns() {
			return signs;
		}

		public Builder setInviteOnly( boolean inviteOnly ) {
			this.inviteOnly = inviteOnly;
			return this;
		}
		public Builder setTimeGame( int timeGame ) {
			this.timeGame = timeGame;
			return this;
		}
		public Builder setTimeGameAdd( int timeGameAdd ) {
			this.timeGameAdd = timeGameAdd;
			return this;
		}
		public Builder setTimePerMove( int timePerMove ) {
			this.timePerMove = timePerMove;
			return this;
		}
		public Builder setRatingGame( boolean ratingGame ) {
			this.ratingGame = ratingGame;
			return this;
		}
		public Builder setCost( int cost ) {
			this.cost = cost;
			return this;
		}

		public Builder setGameColor( int gameColor ) {
			this.gameColor = gameColor;
			return this;
		}
		public Builder setMaxPoints( int maxPoints ) {
			this.maxPoints = maxPoints;
			return this;
		}
		public Builder setMinPoints( int minPoints ) {
			this.minPoints = minPoints;
			return this;
		}
		public Builder setWithTime( boolean withTime ) {
			this.withTime = withTime;
			return this;
		}
		public Builder setWithTimePerMove( boolean withTimePerMove ) {
			this.withTimePerMove = withTimePerMove;
			return this;
		}
		public Builder setLadder( boolean ladder ) {
			this.ladder = ladder;
			return this;
		}
		public Builder setNoWatchers( boolean noWatchers ) {
			this.noWatchers = noWatchers;
			return this;
		}
		/**
		 * Replaces the whole mask, defaults included, while setSign changes one bit.
		 */
		public Builder setSigns( int signs ) {
			this.signs = signs;
			return this;
		}

		public Builder setSign( Sign sign, boolean on ) {
			if( on ) {
				signs |= sign.value;
			}
			else {
				signs &= ~sign.value;
			}
			return this;
		}

		/**
		 * Each call builds a new TableOptions from the current values, so the builder can be
		 * reused; reserved1 is not passed on, and the result always holds 0 there.
		 */
		public TableOptions create() {
			return new TableOptions(
				inviteOnly,
				timeGame,
				timeGameAdd,
				timePerMove,
				ratingGame,
				cost,
				gameColor,
				maxPoints,
				minPoints,
				withTime,
				optSet,
				withTimePerMove,
				ladder,
				noWatchers,
				signs
				);
		}
	}
}
