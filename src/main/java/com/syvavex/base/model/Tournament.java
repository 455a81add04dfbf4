/*
 * Holds one tournament as the server describes it, built from JSON and later refreshed in place by
 * updateWithJson. A full payload under "TOURNEY" is handled in a fixed order: the general fields
 * first, then the competitor list, then a bracket chosen by pairing type. The bracket classes are
 * inner classes and look competitors up by name through the enclosing tournament, so the
 * competitor list must already be in place when a bracket is built. The getters turn stored values
 * into display text through application string resources, and compareTo orders tournaments for
 * listing.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.zenberel.utils.Log;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tournament implements Serializable, Comparable<Tournament> {
	private static final long serialVersionUID = 1;
	
	/**
	 * Elimination bracket stored as levels, where each level is the list of matches in one round.
	 * The JSONArray form takes one inner array per level. The JSONObject form holds a single final
	 * and always yields two levels: the final, then one match pairing its winner with null so the
	 * champion shows as a level of its own.
	 */
	public class SingleElimGrid extends TournamentGrid {
		private static final long serialVersionUID = 1;
		private ArrayList<ArrayList<Match>> matches = new ArrayList<ArrayList<Match>>();
		public SingleElimGrid(JSONArray jsonArr) throws JSONException {
			int levelsCount = jsonArr.length();
			for (int i = 0; i < levelsCount; ++i) {
				ArrayList<Match> levelArray = new ArrayList<Match>();
				JSONArray subarray = jsonArr.getJSONArray(i);
				for (int j = 0; j < subarray.length(); j++) {
					JSONObject obj = subarray.getJSONObject(j);
					levelArray.add(matchFromJson(obj));					
				}
				matches.add(levelArray);
			}
		}
		
		public SingleElimGrid(JSONObject obj) throws JSONException {
			ArrayList<Match> levelArray = new ArrayList<Match>();
			Match finals = matchFromJson(obj);
			levelArray.add(finals);
			matches.add(levelArray);
			ArrayList<Match> finalsLevel = new ArrayList<Match>();		
			// The synthetic match has the final's winner as both first participant and winner. If
			// the final has no winner yet, all three slots are null.
			finalsLevel.add(new Match(finals.getWinner(), null, finals.getWinner()));
			matches.add(finalsLevel);
		}
		
		/**
		 * Reads slots "0", "1" and "W" by name. A JSON null gives a null participant. "bye" in any
		 * letter case gives a fresh dummy participant. A name not in the current competitor list
		 * also gives null.
		 */
		private Match matchFromJson(JSONObject obj) throws JSONException {
			Participant first = null;
			if (!obj.isNull("0")) {
				first = getParticipant(obj.getString("0"));
			}
			Participant second = null;
			if (!obj.isNull("1")) {
				second = getParticipant(obj.getString("1"));
			}
			Participant winner = null;
			if (!obj.isNull("W")) {
				winner = getParticipant(obj.getString("W"));
			}
			return new Match(first, second, winner);
		}
		
		public int getLevelsCount() {
			return matches.size();
		}
		
		public List<Match> getMatches(int level) {
			return matches.get(level);
		}
	}
	
	/**
	 * Built from three keys of one object: "WINNERS" and "LOSERS" are level arrays, while "FINAL"
	 * is a single match that goes through the two-level constructor.
	 */
	public class DoubleElimGrid extends TournamentGrid {
		private static final long serialVersionUID = 1L;
		private SingleElimGrid winnersBracket;	
		private SingleElimGrid losersBracket;
		private SingleElimGrid finalsBracket;
		public DoubleElimGrid(JSONObject json) throws JSONException {
			winnersBracket = new SingleElimGrid(json.getJSONArray("WINNERS"));
			losersBracket = new SingleElimGrid(json.getJSONArray("LOSERS"));
			finalsBracket = new SingleElimGrid(json.getJSONObject("FINAL"));
		}
		
		public SingleElimGrid getWinnersBracket() {
			return winnersBracket;
		}
		
		public SingleElimGrid getLosersBracket() {
			return losersBracket;
		}
		
		public SingleElimGrid getFinalsBracket() {
			return finalsBracket;
		}
	}
	
	/**
	 * Grid and scores are sized from the list given at construction and are indexed in that list's
	 * order. Any cell or score that parseJSON never writes stays null.
	 */
	public class RoundRobinGrid extends TournamentGrid {
		private static final long serialVersionUID = 5871899650402143399L;
		
		/** Участники турнира. */
		private ArrayList<Participant> participants;
		
		/** Исходы поединков турнира: [участник][соперник]. */
		private Integer[][] grid;
		
		/** Очки участников. */
		private Integer[] scores;
		
		/**
		 * Создает турнирную сетку для турнира "По круговой системе".
		 * @param participants участники турнира
		 */
		public RoundRobinGrid(List<Participant> participants) {
			// Copies the given list, so later changes to the tournament's participants do not
			// shift these indexes.
			this.participants = new ArrayList<Participant>(participants);
			grid = new Integer[participants.size()][participants.size()];
			scores = new Integer[participants.size()];
		}
		
		/**
		 * Разбирает ответ сервера.
		 * @param json ответ сервера.
		 * @throws JSONException
		 */
		public void parseJSON(JSONObject json) throws JSONException {
			// "RIVALS" maps a user id, as a string key, to an object holding that player's "Score"
			// and an "Opponents" map. That map goes from each opponent's id to the outcome against
			// that opponent.
			JSONObject rivals = json.getJSONObject("RIVALS");
			
			for (Iterator<String> i = rivals.keys(); i.hasNext(); ) {
				String rivalId = i.next();
				// Linear search from the id to a list position. If no participant has that id, the
				// index ends at participants.size(), past the end of the arrays, and the store
				// below throws. updateWithJson catches and logs that failure.
				int index = 0;
				for (Participant participant : participants) {
					if (participant.userId == Long.parseLong(rivalId)) {
						break;
					}
					index++;
				}
				scores[index] = rivals.getJSONObject(rivalId).getInt("Score");
				JSONObject opponents = rivals.getJSONObject(rivalId).getJSONObject("Opponents");
				for (Iterator<String> ii = opponents.keys(); ii.hasNext(); ) {
					String opponentId = ii.next();
					int oppIndex = 0;
					for (Participant participant : participants) {
						if (participant.userId == Long.parseLong(opponentId)) {
							break;
						}
						oppIndex++;
					}
					// Row is the rival and column the opponent. With participants A, B in that
					// order, an entry under A's id for opponent B's id lands in grid[0][1].
					grid[index][oppIndex] = opponents.getInt(opponentId);
				}
			}
		}
		
		/**
		 * Возвращает участников.
		 * @return участники турнира.
		 */
		public ArrayList<Participant> getParticipants() {
			return participants;
		}
		
		/**
		 * Возвращает исходы поединков участников.
		 * @return исходы поединков участников.
		 */
		public Integer[][] getGrid() {
			return grid;
		}
		
		/**
		 * Очки участников.
		 * @return очки участников
		 */
		public Integer[] getScores() {
			return scores;
		}
	}
	
	public abstract class TournamentGrid implements Serializable {
		private static final long serialVersionUID = 1;
	}
	
	/**
	 * Участник турнира.
	 */
	public static class Participant implements Serializable {
		private static final long serialVersionUID = 1;
		public final String name;
		public final int rating;
		public final long userId;
		/**
		 * userId -1 and rating 0 mark the dummy.
		 */
		public Participant() {
			// A default constructor creates a dummy participant with name "bye".
			// It is used to represent a bye in the tournament grid. 
			this.name = "bye";
			this.rating = 0;
			this.userId = -1;
		}
		
		/**
		 * Expects a positional array of name, rating and userId, in that order.
		 */
		public Participant(JSONArray json) throws JSONException {
			this.name = json.getString(0);
			this.rating = json.getInt(1);
			this.userId = json.getLong(2);
		}

		@Override
		public String toString() {
			return name;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Participant other = (Participant) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			else if (name.equals("bye")) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Поединок турнира. Здесь описывается тот факт, что по сетке
	 * турнира два участника должны играть друг против друга, насколько
	 * это известно. Кто-то (winner), возможно, выиграл.
	 */
	public static class Match implements Serializable {
		private static final long serialVersionUID = 1;
		private final Participant firstParticipant;
		private final Participant secondParticipant;
		private final Participant winner;
		
		/**
		 * Any slot may be null, for an unknown or still undecided participant.
		 */
		Match(Participant first, Participant second, Participant winner) {
			firstParticipant = first; 
			secondParticipant = second;
			this.winner = winner;
		}
		
		/**
		 * Only 0 (first) and 1 (second) are valid indexes.
		 */
		public Participant getParticipant(int index) {
			if (index < 0 || index > 1) 
				throw new IndexOutOfBoundsException("Invalid index: " + index);
			return index == 0 ? firstParticipant : secondParticipant;						
		}
		
		public long getParticipantId(int index) {
			Participant participant = getParticipant(index);
			// A missing participant reports id 0. A bye reports -1.
			return participant == null ? 0 : participant.userId;
		}
		
		public Participant getWinner() {
			return winner; 
		}
		
		public Participant getLooser() { 
			// The result is null until there is a winner. The check is by reference, so it relies
			// on the winner being the same object as one of the two participants. That holds for
			// names found in the competitor list, since getParticipant returns the list's own
			// instances.
			if (winner == null) return null;
			return firstParticipant == winner ? secondParticipant : firstParticipant; 
		}
		
		@Override
		public String toString() {
			return firstParticipant + " vs. " + secondParticipant;
		}
	}
	
    /**
     * Declaration order PENDING, STARTED, FINISHED is also the order compareTo uses between
     * different statuses.
     */
    public enum Status {
        /**
         * Oцидается начало турнира.
         */
        PENDING('P'),
        
        /**
         * Турнир проходит.
         */
        STARTED('S'),
        
        /**
         * Турнир завершен.
         */
        FINISHED('F');
        
        private final char serverVal;
        Status(char serverVal) {
            this.serverVal = serverVal; 
        }

        /**
         * Unknown codes give null, which leaves the tournament with a null status.
         */
        private static Status fromServerVal(char serverVal) {
            for (Status v :values())
                if (v.serverVal == serverVal)
                    return v;
            return null;
        }
    }
    
    public enum PairingType {
        /**
         * Прямое выбывание.
         */
        SINGLE_ELIMINATION(1, R.string.tournaments_single_elim),
        
        /**
         * С выбыванием после двух проигрышей.
         */
        DOUBLE_ELIMINATION(2, R.string.tournaments_double_elim),
        
        /**
         * Швейцарская система.
         */
        SWISS(3, R.string.tournaments_swiss),

        /**
         * Круговая система.
         */
        ROUND_ROBIN(4, R.string.tournaments_round_robin);

        private final int serverVal;
        private final int title;
        PairingType(int serverVal, int title) {
            this.serverVal = serverVal; 
            this.title = title;
        }
        
        public int getServerVal() {
        	return serverVal;
        }
        
        public int getTitle() {
        	return title;
        }

        /**
         * Unknown codes give null. A null pairing type, like SWISS, builds no bracket.
         */
        private static PairingType fromServerVal(int serverVal) {        	
            for (PairingType v : values())
                if (v.serverVal == serverVal)
                    return v;
            return null;
        }
    }
    
    private Status status;		// Статус турнира
    private String name;			// Название турнира
    private String mobileName;
    private String description;	// Описание турнира
    private String timeControl;	// Контроль времени игры
    private PairingType pairingType;				// Тип пары 
    private long tournamentDirectorId;			// Id директора турнира
    private String tournamentDirectorName;		// Имя директора турнира
    private long tourneyId;
    private int entryFee;							// Стоимость участия в турнире			
    private BigDecimal extraBonus;				// Дополнительный бонус
    private BigDecimal firstPrizeValue;			// Размер первого приза
    private BigDecimal secondPrizeValue;			// Размер второго приза
    
    private Date startTime;			// Время начала турнира  
    private Date finishTime;		// Время конца турнира

 
    /** 
     * Информация об участниках.
     * Представляет собой список сведений об участниках в формате:<br>
     *     userLogin<br>
     *     userRating<br>
     *     userId
     */
    private ArrayList<Participant> participants = new ArrayList<Participant>();
    
    /** 
     * "Сетка" - состояние турнира: кто проиграл, кто выиграл. 
     */
    private TournamentGrid grid;
    
    /**
     * Sets only the id. Every other field stays at its default until updateWithJson runs.
     */
    public Tournament(long id) {
    	this.tourneyId = id;
    }
    
    /**
     * Sets only the room address.
     */
    public Tournament(String host, int port) {
    	this.host = host;
    	this.port = port;
    }
    
	public Tournament(JSONObject json) throws JSONException {
		updateWithJson(json);
	}

	/**
	 * A payload without "TOURNEY" refreshes general fields only and keeps the current participants
	 * and grid. The grid is parsed last because it resolves names against the participants just
	 * parsed. Its failures, including runtime ones, are logged and swallowed, so the other fields
	 * still update.
	 */
	public void updateWithJson(JSONObject json) throws JSONException {
		if (json.has("TOURNEY")) {
			parseGeneralInfo(json.getJSONObject("TOURNEY"));
			parseParticipants(json.getJSONArray("COMPETITORS"));		
			try {
				parseTournamentGrid(json);
			} catch (Exception e) {
				Log.e("Cannot parse tournament grid");
				e.printStackTrace();
			}
		} else {
			parseGeneralInfo(json);
		}
	}

	/**
	 * Returns the list's own instance for an exact, case-sensitive name match. For "bye" it
	 * returns a new dummy on every call.
	 */
	private Participant getParticipant(String name) {
		if (!name.equalsIgnoreCase("bye")) {
			for (Participant participant : participants) {
				if (participant.name.equals(name)) return participant;
			}
		} else {
			return new Participant();
		}
		return null;
	}
	
	/**
	 * Fields are assigned as they are read, so a failure partway through leaves earlier fields
	 * already updated.
	 */
	private void parseGeneralInfo(JSONObject json) throws JSONException {
		status = Status.fromServerVal(json.getString("Status").charAt(0));
		name = json.getString("Name");
		if (!json.isNull("MobileName")) {
			mobileName = json.getString("MobileName");
		}
		description = json.getString("Description");
		timeControl = json.getString("TimeControl");
		// Splits "base/increment/rules" into three groups. For example, "15/10/0" gives "15", "10"
		// and "0", and the rules value "0" becomes an empty string. If the text does not match,
		// matcher.group throws IllegalStateException, which is not a JSONException.
		Pattern regex = Pattern.compile("^([0-9]+(?:\\.[0-9]*)?)/([0-9]+(?:\\.[0-9]*)?)/(.*)$");
		Matcher matcher = regex.matcher(this.timeControl);
		matcher.find();
		String rules = null;
		if (matcher.group(3).equals("0")) {
			rules = "";
		} else {
			rules = matcher.group(3);
		}
		timeControl = String.format(
				getString(R.string.tournament_time_control_pattern),
				matcher.group(1), matcher.group(2), rules);
		try {
			if (!json.isNull("StartTime")) {
				// Server times are read with the US-English pattern "MMM dd yyyy h:mma" in the New
				// York zone. A parse error is rethrown below as a JSONException.
				startTime = dateFormat.parse(json.getString("StartTime"));
			}
			if (!json.isNull("FinishTime")) {
				finishTime = dateFormat.parse(json.getString("FinishTime"));
			}
		} catch (Exception e) {
			throw new JSONException(e.toString());
		}
		pairingType = PairingType.fromServerVal(json.getInt("PairingType"));
		tournamentDirectorId = json.getLong("Director");
		if (!json.isNull("DirectorName")) {
			tournamentDirectorName = json.getString("DirectorName");
		}
		tourneyId = json.getLong("TourneyID");
		entryFee = json.getInt("EntryFee");
		// The amounts are scaled to two decimals. The bonus and first prize round up, while the
		// second prize rounds down: "10.125" becomes 10.13 with UP and 10.12 with DOWN.
		extraBonus = new BigDecimal(json.getString("ExtraBonus")).setScale(2, RoundingMode.UP);
		firstPrizeValue = new BigDecimal(json.getString("FirstPrizeAmt")).setScale(2, RoundingMode.UP);		
		secondPrizeValue = new BigDecimal(json.getString("SecondPrizeAmt")).setScale(2, RoundingMode.DOWN);
		// Host and port change only when present, so earlier values survive partial payloads.
		if (json.has("Host")) {
			host = json.getString("Host");
		}
		if (json.has("Port")) {
			port = json.getInt("Port");
		}		
	}
	
	/**
	 * Builds a new list and swaps it in only after every entry has parsed, so a malformed entry
	 * leaves the previous list in place.
	 */
	private void parseParticipants(JSONArray json) throws JSONException {
		ArrayList<Participant> newParticipants = new ArrayList<Participant>();
		for (int i = 0; i < json.length(); ++i) {
			Participant participant = new Participant(json.getJSONArray(i));
			newParticipants.add(participant);
		}
		participants = newParticipants;
	}
	
	private void parseTournamentGrid(JSONObject json) throws
			JSONException {
		// A SWISS or unknown pairing type leaves the grid unchanged.
		if (pairingType == PairingType.SINGLE_ELIMINATION) {
			grid = new SingleElimGrid(json.getJSONArray("WINNERS"));
		} else if (pairingType == PairingType.DOUBLE_ELIMINATION) {
			grid = new DoubleElimGrid(json);
		}  else if (pairingType == PairingType.ROUND_ROBIN) {
			// Gets the unmodifiable view, which the grid copies, so its indexes follow the
			// COMPETITORS order.
			RoundRobinGrid robinGrid = new RoundRobinGrid(getParticipants());
			robinGrid.parseJSON(json);
			grid = robinGrid;
		}
	}
	
	/**
	 * Resolves through the application singleton, so this class needs a running application
	 * instance.
	 */
	public String getString(int resId) {
		return BaseApplication.getInstance().getString(resId);
	}
	
    public Status getStatus() {
        return status;
    }
    
    public String getName() {
        return name;
    }

    public String getMobileName() {
    	return mobileName;
    }
    
    public String getDescription() {
    	return description;
    }
    
    public String getTimeControl() {
    	return timeControl;
    }
    
	public String getStartTime() {		
		// Formats as month and day, a line break, then the time, in the device's default zone.
		return outputFormat.format(startTime);
	}	
    
	public PairingType getPairingType() {
		return pairingType;
	}
    
    public long getTournamentDirectorId() {
    	return tournamentDirectorId;
    }
    
    public String getTournamentDirectorName() {
    	return tournamentDirectorName;
    }
    
    public long getTourneyId() {
    	return tourneyId;
    }
    
    public int getEntryFeeVal() {
    	return entryFee;
    }

    public String getEntryFee() {
        return String.format(getString(R.string.tournaments_entry_fee_d), entryFee);
    }
    
    public BigDecimal getExtraBonus() {
		return extraBonus;
	}
    
    public BigDecimal getFirstPrizeValue() {
		return firstPrizeValue;
	}
    
    public BigDecimal getSecondPrizeValue() {
		return secondPrizeValue;
	}
    
    public int getSecondsUntilStart() {
    	Date now = new Date();
    	// Whole seconds, truncated. The value is negative once the start has passed, and startTime
    	// must be set.
    	return (int)((startTime.getTime() - now.getTime()) / 1000);
    }
    
    /**
     * For example, 3725 seconds left gives hours=1, minutes=2, seconds=5, which prints as 1, the
     * hour suffix, then ":02" with the minute suffix, then ":05". At least one whole day, as with
     * 90061 seconds, shows only "1" and the day word.
     */
    public String getStartsIn() {    	
		try {
	    	Date now = new Date();
			// A set finish time means finished, whatever the status field says.
			if (finishTime != null) {
				return getString(R.string.tournaments_status_finished);
			}
			if (startTime.after(now)) {			
				int seconds = getSecondsUntilStart();			
				int days = seconds / 3600 / 24;
				seconds -= days * 3600 * 24;
				int hours = seconds / 3600;
				seconds -= hours * 3600;
				int minutes = seconds / 60;
				seconds -= minutes * 60;
				if (days > 0) {
					StringBuilder builder = new StringBuilder();
					builder.append(Integer.toString(days));					
					builder.append(" ");
					builder.append(getString(days == 1 ? R.string.day : R.string.days));
					return builder.toString();
				} else {
					StringBuilder builder = new StringBuilder();
					if (hours > 0) {
						builder.append(hours);
						builder.append(hours == 1 ? getString(R.string.hour_short) : getString(R.string.hours_short));
						builder.append(':');						
					}
					if (minutes < 10) builder.append('0');					
					builder.append(minutes);
					builder.append(getString(R.string.minutes_short));
					builder.append(':');
					if (seconds < 10) builder.append('0');					
					builder.append(seconds);
					return builder.toString(); 
				}				
			} else {											
				// A past start with status FINISHED and no finish time matches neither branch and
				// falls through to the empty string.
				if (status == Status.PENDING) {
					return getString(R.string.tournaments_status_pending_time_unknown);
				} else if (status == Status.STARTED) {
					return getString(R.string.tournaments_status_in_progress);
				}
			}
		} catch (Exception e) {
			// A null startTime fails here and also ends in an empty string.
			if (Log.LOG_ENABLED) {
				Log.w("Cannot print time: " + startTime);
				e.printStackTrace();
			}
		}
		return "";
	}
    
    public List<Participant> getParticipants() {
    	// Read-only view. Callers cannot change the list, but updateWithJson may later replace it.
    	return Collections.unmodifiableList(participants);
    }
    
    public TournamentGrid getGrid() {
    	return grid;
    }
    
    private String host;    
    public String getRoomHost() {
    	return host;
    }
    
    private int port;
    public int getRoomPort() {
    	return port;
    }
    
	/**
	 * Used to parse server dates.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy h:mma", Locale.US);
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
	}
	
	private static SimpleDateFormat outputFormat;
	static {
		// Runs when the class loads and reads the locale code from application resources, so the
		// application must exist first.
		String locale = BaseApplication.getInstance().getString(R.string.locale);
		outputFormat = new SimpleDateFormat("MMM dd'\n'h:mma", new Locale(locale));
		outputFormat.setTimeZone(TimeZone.getDefault());
	}

	@Override
	public int compareTo(Tournament another) {
		// Within the same status, finished tournaments sort newest first and the others soonest
		// first. Across statuses, the order is PENDING, STARTED, FINISHED. A null status on this
		// tournament throws when the statuses differ.
		if (getStatus() == another.getStatus()) {
			if (getStatus() == Status.FINISHED) {
				return compareDates(another.startTime, startTime);
			} else {
				return compareDates(startTime, another.startTime);
			} 
		} else {
			return getStatus().compareTo(another.status);
		}
	}	

	/**
	 * Null dates sort after any real date, and two nulls compare equal.
	 */
	private static int compareDates(Date first, Date second) {
		if (first == second) return 0;
		if (first == null) return 1;
		if (second == null) return -1;
		return first.compareTo(second);
	}
}
