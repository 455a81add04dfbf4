/*
 * Models one player at a table game: identity, server status bits, table seat, local chat filter,
 * account balance and avatar. The Flag bits in status drive the admin, VIP, money and stake-limit
 * queries, and the stake limit decides which price options are offered. A Stat read from the
 * server stream replaces status and rating and carries the user id that the background avatar
 * download needs. Account and avatar listeners are called synchronously from the matching setters.
 */
package com.syvavex.base.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Player {
	/**
	 * Bit masks tested against the status word; LIMIT50 (49152) is LIMIT10 (16384) plus LIMIT25
	 * (32768), so it stands for both bits set at once.
	 */
	public static enum Flag {
		MUTE( 1  ),
		ADM( 2 ),
		TESTER( 4 ),
		BADGUY( 8 ),
		TD(16 ),
		RESERVED2(  32),
		VIP(64  ),
		MONEY(128  ),
		PROMO(1024  ),
		LIMIT(8192  ),
		LIMIT10( 16384 ),
		LIMIT25(32768  ),
		LIMIT50(49152  ),
		CHEATER(65536  ),
		KID(524288  ),
		CLUB(8192  ),
		ANDRDEBUG(67108864  );

		public final int value;

		Flag( int value ) {
			this.value = value;
		};

	}

	/**
	 * Maximum ticket count per stake; getAvailablePriceOptions stops its ticket loops at value, so
	 * LIMIT_NONE's 200 is the highest count they reach.
	 */
	public static enum Limit {
	    LIMIT_10( 10 ),
	    LIMIT_25( 25 ),
	    LIMIT_50( 50 ),
	    LIMIT_NONE( 200 );
	    
	    public final int value;
	    
	    Limit( int value ){
		    this.value = value;
	    }
	}
	
	/**
	 * Bits of the local filter field; MUTE and IGNORE are independent and may both be set.
	 */
	private static enum Filter {
		NONE   ( 0 ),
		MUTE   ( 1 ),
		IGNORE ( 2 );

		public final int value;

		Filter( int value ) {
			this.value = value;
		}
	}

	/**
	 * Compares by pid only, so two instances with the same pid are equal; false if either is null,
	 * including when both are.
	 */
	public static boolean equal( Player player1, Player player2 ) {
		return player1 != null
			&& player2 != null
			&& player1.getPid() == player2.getPid();
	}

	private int      pid;
	/**
	 * One slot per AvatarSize (three), indexed by AvatarSize.value; holds downloaded or received
	 * custom bitmaps.
	 */
	private Bitmap[] avatarBitmaps = new Bitmap[AvatarSize.values().length];
	private BaseTable table;
	private Stat     statistics;

	/**
	 * Avatar id: 1 to 29 selects a built-in image, any other value (0 after setAvatar) means the
	 * bitmaps in avatarBitmaps.
	 */
	private int     avatar;
	private long    avatarChanged;
	private boolean join;
	private boolean bot;
	private boolean away;

	/**
	 * Bitmask of Filter values, kept on the client only.
	 */
	private int    filter;
	private String country;
	private String countryCode;
	private float  account;
	private long   timeLag;

	/**
	 * Status word holding Flag bits; setStatistics overwrites it.
	 */
	private int     status;
	private int     rating;
	private String  name;

	private List<OnAccountChangedListener> listeners;
	private List<OnAvatarChangedListener> avatarListeners;

	
	/**
	 * Non-null while a custom avatar download runs and cleared in onPostExecute, so getAvatar
	 * starts at most one download per player at a time.
	 */
	private DownloadCustomAvatarTask currentDownloadTask;

	public Player( int pid, String name, int rating, int status, boolean join, boolean away, int avatar ) {
		this.pid    = pid;
		this.name   = name;
		this.rating = rating;
		this.status = status;
		this.join   = join;
		this.away   = away;

		this.avatar = avatar;
	}

	/**
	 * If the player's avatar is one of the built-in ones, takes it.
	 * Else takes the downloaded avatar of the required size, or scales another downloaded size.
	 * When the MEDIUM size is requested and missing, starts its async download.
	 */
	public Bitmap getAvatar( AvatarSize size ) {
		Bitmap bitmap = null;
		// Ids 1 to 29 are built-in avatars. Anything else, including the 0 set by setAvatar, uses
		// the downloaded cache.
		if( this.avatar > 29 || this.avatar < 1) {
			bitmap = avatarBitmaps[size.value];
			if( bitmap == null ) {
				// Takes the first cached bitmap in enum order SMALL, MEDIUM, BIG, whatever its
				// size. The factor converts only between SMALL and MEDIUM, e.g. an 80x80 MEDIUM
				// yields a 60x60 SMALL; any other pair keeps the source dimensions. The result is
				// not stored, so the requested slot stays empty.
				for( int i = 0; i < AvatarSize.values().length; i++ ) {
					AvatarSize bigger = AvatarSize.values()[i];
					if( avatarBitmaps[bigger.value] != null ) {
						float scaleFactor = 1;
						if( size == AvatarSize.SMALL && bigger == AvatarSize.MEDIUM ) {
							scaleFactor = .75f;
						}
						else if( size == AvatarSize.MEDIUM && bigger == AvatarSize.SMALL ) {
							scaleFactor = 1.5f;
						}
						bitmap = avatarBitmaps[bigger.value];
						bitmap = Bitmap.createScaledBitmap( bitmap, Math.round(bitmap.getWidth()*scaleFactor), Math.round(bitmap.getHeight()*scaleFactor), true );
						break;
					}
				}

				// Runs even when a scaled substitute was found, so a missing MEDIUM is still
				// fetched; other sizes are never downloaded here. After a failed download the task
				// is cleared and the next MEDIUM request tries again.
				if( size == AvatarSize.MEDIUM ) {
					if( currentDownloadTask == null ) {
						currentDownloadTask = new DownloadCustomAvatarTask();
						currentDownloadTask.execute(size);
					}
				}
			}
		}
		else {
			bitmap =  Avatar.getAvatar( size, this.avatar );
		}

		return bitmap;
	}

	/**
	 * Setting avatar to 0 switches getAvatar to the cache path; bitmaps of other sizes stay.
	 * Listeners run on the calling thread, which for the download task is the main thread.
	 */
	public void setAvatar( AvatarSize size, Bitmap bitmap ) {
		if(Log.LOG_ENABLED) Log.d( "Recieved avatar of size "+size+ "(" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") for player "+this.getName());
		avatar = 0;
		avatarBitmaps[size.value] = bitmap;
		if( avatarListeners != null ) {
			for( OnAvatarChangedListener listener : avatarListeners ) {
				listener.onNewAvatarDownloaded();
			}
		}
	}
	
	/**
	 * Stores the id without clearing the cached bitmaps, so an id outside 1 to 29 still reads from
	 * the cache. Listeners get the same callback as for a download.
	 */
	public void setStandartAvatar( int resId ) {
		this.avatar = resId;
		if( avatarListeners != null ) {
			for( OnAvatarChangedListener listener : avatarListeners ) {
				listener.onNewAvatarDownloaded();
			}
		}		
	}

	public String getCountry() {
		return country;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountry( String c ) {
		country = c;
	}

	public void setCountryCode( String cC ) {
		countryCode = cC;
	}

	public void setLag( long t ) {
		timeLag = t;
	}

	public long getLag() {
		return timeLag;
	}

	public int getPid() {
		return pid;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Prefixes "$" when the MONEY bit is set, e.g. name "x" gives "$x"; MONEY is 128, so the > 0
	 * test never sees a negative result.
	 */
	public String getMoneyUsername() {
		return (status & Flag.MONEY.value) > 0 ? "$" + name : name;
	}

	public int getRating() {
		return rating;
	}

	public boolean isAway() {
		return away;
	}

	public boolean isBot() {
		return bot;
	}

	public boolean isAdmin() {
		return (status & Flag.ADM.value) != 0;
	}

	/**
	 * True for admins and for players with the ANDRDEBUG bit.
	 */
	public boolean canSendLogs() {
		return (status & Flag.ADM.value) != 0 || (status & Flag.ANDRDEBUG.value) != 0;
	}
	
	/**
	 * LIMIT50 is tested first and needs both of its bits; otherwise a status with LIMIT10 and
	 * LIMIT25 both set would match the LIMIT10 test. Examples: 49152 gives LIMIT_50, 16384
	 * LIMIT_10, 32768 LIMIT_25, neither bit LIMIT_NONE.
	 */
	public Limit getLimit() {
	    return (status & Flag.LIMIT50.value) == Flag.LIMIT50.value ? Limit.LIMIT_50
		    : (status & Flag.LIMIT10.value) != 0 ? Limit.LIMIT_10
		    : (status & Flag.LIMIT25.value) != 0 ? Limit.LIMIT_25
		    // player has no limits at this point	    
			    : Limit.LIMIT_NONE;
	}

    /**
     * A stake choice whose price is twice the ticket count (half a ticket costs 1). It implements
     * CharSequence by delegating to description, so it can be passed where text is expected and
     * shows as its description.
     */
    public static class PriceOption implements CharSequence{
		public final int    price;
		public final String description;
		private PriceOption(int price, String description) {
		    this.price = price;
		    this.description = description;
		}
		@Override
		public char charAt(int location) {return description.charAt(location);}
		@Override
		public int length() {return description.length();}
		@Override
		public CharSequence subSequence(int start, int end) {return description.subSequence(start, end);}
		@Override
		public String toString() {return description;}		
    }

    /**
     * Always adds four fixed options (half, 1, 2, 3 tickets), then 5 to 95 in steps of 5, 100 to
     * 140 in steps of 10 and 150 to 200 in steps of 25, each loop capped at the limit. Example:
     * LIMIT_25 adds 5, 10, 15, 20, 25 tickets priced 10 to 50; LIMIT_NONE adds 19 + 5 + 3 entries,
     * ending at 200 tickets priced 400.
     */
    public List<PriceOption> getAvailablePriceOptions() {
		Context context = BaseApplication.getInstance();

		Limit pLimit = getLimit();

		ArrayList<PriceOption> pricesOptions = new ArrayList<PriceOption>();

		pricesOptions.add(new PriceOption(1, "1/2 "+context.getString(R.string.tickets)));
		pricesOptions.add(new PriceOption(2, "1 "+context.getString(R.string.ticket)));
		pricesOptions.add(new PriceOption(4, "2 "+context.getString(R.string.tickets)));
		pricesOptions.add(new PriceOption(6, "3 "+context.getString(R.string.tickets)));

		for(int i=5; i < 100 && i <= pLimit.value; i+=5) {
			pricesOptions.add(new PriceOption(i * 2, Integer.toString(i) + " "+context.getString(R.string.tickets)));
		}
		for(int i=100; i < 150 && i <= pLimit.value; i+=10) {
			pricesOptions.add(new PriceOption(i * 2,  Integer.toString(i) + " "+context.getString(R.string.tickets)));
		}
		for(int i=150; i <= 200 && i <= pLimit.value; i+=25) {
			pricesOptions.add(new PriceOption(i * 2,  Integer.toString(i) + " "+context.getString(R.string.tickets)));
		}

		return pricesOptions;
    }

	void setBot( boolean bot ) {
		this.bot = bot;
	}

	void setAway( boolean away ) {
		this.away = away;
	}

	/**
	 * Compares by table id, not reference; false when this player has no table or the argument is
	 * null.
	 */
	public boolean isMyTable( BaseTable table ) {
		return table != null
			&& getTable() != null
			&& getTable().getTid() == table.getTid();
	}

	/**
	 * Scans every seat and returns the first index holding this pid, or -1 when the table is null
	 * or the player is not seated.
	 */
	public int getSeat( BaseTable table ) {
		if( table != null ) {
			for( int i = 0; i < BaseTable.MAX_PLAYERS; i++ ) {
				Player player = table.getPlayer( i );
				if( player != null
					&& player.getPid() == getPid() ) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Only seats below GAME_PLAYERS count as playing; higher seats, which getStatus shows as
	 * watching, and -1 give false.
	 */
	public boolean isPlaying( BaseTable table ) {
		boolean playing = false;
		if( table != null ) {
			int seat = getSeat( table );
			playing = seat >= 0 && seat < BaseTable.GAME_PLAYERS;
		}
		return playing;
	}

	/**
	 * False only when the player is at a table, in a playing seat there, and that table's game is
	 * in progress.
	 */
	public boolean isNotPlayer() {
		return table == null || !isPlaying( table ) || !table.getGameState().isGameInProgress();
	}

	public boolean isIdle() {
		return table == null;
	}

	public boolean isMuted() {
		return (filter & Filter.MUTE.value) != 0;
	}

	/**
	 * Changes only the MUTE bit, leaving IGNORE as it was; setIgnored does the same for IGNORE.
	 */
	public void setMuted( boolean muted ) {
		if( muted ) {
			filter |= Filter.MUTE.value;
		}
		else {
			filter &= ~Filter.MUTE.value;
		}
	}

	public boolean isIgnored() {
		return (filter & Filter.IGNORE.value) != 0;
	}

	public void setIgnored( boolean ignored ) {
		if( ignored ) {
			filter |= Filter.IGNORE.value;
		}
		else {
			filter &= ~Filter.IGNORE.value;
		}
	}

	public boolean isMoneyPlayer() {
		return (status & Flag.MONEY.value) != 0;
	}

	public boolean isVip() {
		return (status & Flag.VIP.value) != 0;
	}

	public boolean isTD() {
		return (status & Flag.TD.value) != 0;
	}

	public boolean isTester() {
		return (status & Flag.TESTER.value) != 0;
	}

	public BaseTable getTable() {
		return table;
	}

	void setTable( BaseTable table ) {
		this.table = table;
	}

	public Stat getStatistics() {
		return statistics;
	}

	/**
	 * Overwrites status and rating from the stats; a non-null statistics is also what the avatar
	 * download task waits for.
	 */
	void setStatistics( Stat statistics ) {
		this.statistics = statistics;

		status = statistics.status;
		rating = statistics.rating;
	}

	/**
	 * The first matching case wins: away, then idle, then watching for seats at or above
	 * GAME_PLAYERS, then playing if the table reports all playing, else waiting. A seat of -1 at
	 * the player's own table falls to the last two cases.
	 */
	public String getStatus() {
		Context c = BaseApplication.getInstance();
		return away                                       ? c.getString(R.string.player_status_away)     :
			  table == null                              ? c.getString(R.string.player_status_idle)     :
			  getSeat( table ) >= BaseTable.GAME_PLAYERS                      ? c.getString(R.string.player_status_watching) :
			  table.isAllPlaying()                       ? c.getString(R.string.player_status_playing)  :
		                                                   c.getString(R.string.player_status_waiting);
	}

	public float getAccount() {
		return account;
	}

	/**
	 * Notifies every listener with the new value, even when it equals the old one.
	 */
	public void setAccount( float account ) {
		this.account = account;
		if( listeners != null ) {
			for( OnAccountChangedListener listener : listeners ) {
				listener.onAccountChanged( account );
			}
		}
	}

	@Override
	public String toString() {
	    return name;
	}

	public static class Stat {
		public final long userId;

		public final long lastLogin;
		public final long onlineTime;

		public final int realLevel;
		public final int registration;

		public final int nGames;
		public final int nWin;
		public final int nLost;
		public final int nDraw;

		public final int avgOppRating;
		public final int maxRating;
		public final int nMt;
		public final int nMtWin;

		public final int nTr;
		public final int nTr1;
		public final int nTr2;
		public final int nTr3;

		public final int ladderPos;
		/**
		 * Private, yet Player.setStatistics reads both and copies them into the player.
		 */
		private int status;
		private int rating;

		/**
		 * Reads fields in the exact wire order; reordering any line shifts every later field. For
		 * game ids other than 3 and 4 the id is two ints combined as first*2147483647+second, e.g.
		 * 1 and 5 give 2147483652; otherwise it is one long. Either way the record is 8 id bytes
		 * plus 19 ints, 84 bytes.
		 */
		public Stat(DataInputStream stream) throws IOException {
			if (Game.getInstance().getGameId() != 3 && Game.getInstance().getGameId() != 4) {
				userId = (long)stream.readInt()*2147483647+stream.readInt();
			} else {			
				userId = stream.readLong();
			}

			status        = stream.readInt();
			lastLogin     = stream.readInt();
			onlineTime    = stream.readInt();
			realLevel     = stream.readInt();
			registration  = stream.readInt();
			nGames        = stream.readInt();
			nWin          = stream.readInt();
			nLost         = stream.readInt();
			nDraw         = stream.readInt();
			avgOppRating  = stream.readInt();
			rating        = stream.readInt();
			maxRating     = stream.readInt();
			nMt           = stream.readInt();
			nMtWin        = stream.readInt();
			nTr           = stream.readInt();
			nTr1          = stream.readInt();
			nTr2          = stream.readInt();
			nTr3          = stream.readInt();
			ladderPos     = stream.readInt();
		}
	}

	public interface OnAccountChangedListener {
		public void onAccountChanged( float account );
	}

	/**
	 * The list is created lazily, and contains uses equals, so adding the same listener twice
	 * keeps one entry; avatar listeners follow the same rule.
	 */
	public void addOnAccountChangedListener( OnAccountChangedListener listener ) {
		if( listeners == null ) {
			listeners = new LinkedList<OnAccountChangedListener>();
		}

		if( !listeners.contains( listener ) ) {
			listeners.add( listener );
		}
	}

	public void removeOnAccountChangedListener( OnAccountChangedListener listener ) {
		listeners.remove( listener );
	}

	public interface OnAvatarChangedListener {
		public void onNewAvatarDownloaded();
	}

	public void addOnAvatarChangedListener( OnAvatarChangedListener listener ) {
		if( avatarListeners == null ) {
			avatarListeners = new LinkedList<OnAvatarChangedListener>();
		}

		if( !avatarListeners.contains( listener ) ) {
			avatarListeners.add( listener );
		}
	}

	public void removeOnAvatarChangedListener( OnAvatarChangedListener listener ) {
		avatarListeners.remove( listener );
	}

	/**
	 * value is the index into avatarBitmaps and must stay within 0 to 2.
	 */
	public static enum AvatarSize {
		SMALL(0),
		MEDIUM(1),
		BIG(2);

		private int value;

		AvatarSize( int value ) {
			this.value = value;
		}

		/**
		 * Returns null for a value with no matching size, e.g. 3.
		 */
		public static AvatarSize fromInt( int value ) {
			for( int i = 0; i < values().length; i++ ) {
				AvatarSize size = values()[i];
				if( size.value == value ) {
					return size;
				}
			}

			return null;
		}
	}

	/**
	 * Fetches this player's custom avatar. It needs the user id from statistics, so it first asks
	 * the server for stats when none are loaded and then waits for them.
	 */
	private class DownloadCustomAvatarTask extends AsyncTask<AvatarSize, Void, Bitmap> {
		
		AvatarSize size;
		
		/**
		 * Runs on the main thread before the background step and only sends the request;
		 * doInBackground polls statistics to see it arrive.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(statistics == null) {
				TCPClient.getSharedClient().sendFingerPid(Player.this.getPid());
			}
		}
		
		@Override
		protected Bitmap doInBackground(AvatarSize... params) {
			Bitmap bitmap = null;
			size = params[0];
			
			// wait for the statistics requested in onPreExecute
			int retries = 10;
			try {
				while(retries-- > 0 && statistics == null) {
					Thread.sleep(500);
				}
			} catch(InterruptedException ex) {
				return bitmap;
			}

			if(statistics != null) {
				// MEDIUM maps to size parameter "1", any other size to "2".
				String sizeFlag = size == AvatarSize.MEDIUM ? "1" : "2";
				String url = "http://avatars.example/cgi-bin/get_avatar.plx?size=" + sizeFlag + "&uid=" + statistics.userId;
				Log.v("Downloading custom avatar from " + url);
				bitmap = SharedHTTPClient.downloadBitmap(url);			
			}			
			return bitmap;
		}

		/**
		 * Runs on the main thread; a null result leaves the cache untouched, and clearing the task
		 * lets a later MEDIUM request start a new download.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			if(result != null) {
				setAvatar(size, result);
			}
			currentDownloadTask = null;
		}
	}
}
