/*
 * Shows the pager messages and challenges that LoginTask passes as Serializable list extras, in
 * one list with optional section headers. PagerMessage and Challenge are built from the login
 * response JSON. The Adapter maps list positions to them and to header rows. Tapping a challenge
 * opens a web page carrying the game id, challenge id, user and session. Timestamps are parsed in
 * a fixed US Eastern zone and shown in the device zone, using the app's locale string.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.support.ContactUsActivity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PagerActivity extends BaseActivity {
	public static final String INTENT_PARAM_MESSAGES = "messages";
	public static final String INTENT_PARAM_CHALLENGES = "challenges";
	
	private TextView titleView;
	private ListView listView;
	
	private Adapter adapter;
	private ArrayList<PagerMessage> messages;
	private ArrayList<Challenge> challenges;
	
	/**
	 * Parses incoming TimeStamp values: month abbreviation, day, year and 12-hour time with an
	 * AM/PM marker, in English month names. It is a shared static instance used from the
	 * PagerMessage constructor.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy h:mma", Locale.US);
	/**
	 * Assigned in the static block below; it omits the year and uses the app's locale string for
	 * month names.
	 */
	private static SimpleDateFormat outputFormat;
	
	
	public static class PagerMessage implements Serializable {
		private static final long serialVersionUID = 1L;

		private int age;
		private String text;
		private Date timestamp;
		
		public PagerMessage(JSONObject json) throws JSONException {
			// Age is optional and defaults to 0. Message is required and throws JSONException when
			// absent. An unparseable TimeStamp, such as the text "test", falls back to the current
			// time.
			if(json.has("Age")) {
				this.age = json.getInt("Age");
			}
			this.text = json.getString("Message");
			
			try {
				this.timestamp = dateFormat.parse(json.getString("TimeStamp"));
			} catch (ParseException e) {
				this.timestamp = new Date();
			}
		}

		public int getAge() {
			return age;
		}

		public String getText() {
			return text;
		}

		public Date getTimestamp() {
			return timestamp;
		}
		
		public String formatTimestamp() {
			return outputFormat.format(timestamp);
		}
	}
	
	public static class Challenge implements Serializable {
		private static final long serialVersionUID = 1L;

		private String id;
		private String issuerName;
		private int gameId;
		
		/**
		 * All three keys are required; a missing one throws JSONException, which in checkPager
		 * stops parsing the rest of the pager.
		 */
		public Challenge(JSONObject json) throws JSONException, ParseException {
			this.id = json.getString("ChallengeID");
			this.issuerName = json.getString("IssuerName");
			this.gameId = json.getInt("GameID");
		}
		
		public boolean isRelatedToCurrentGame() {
			return Game.getInstance().getGameId() == gameId;
		}

		public String getIssuerName() {
			return issuerName;
		}

		public String getId() {
			return id;
		}
	}
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both extras are read without checks, so the launching intent must carry both lists, even
		// if one of them is empty.
		messages = (ArrayList<PagerMessage>) getIntent().getSerializableExtra(INTENT_PARAM_MESSAGES);
		challenges = (ArrayList<Challenge>) getIntent().getSerializableExtra(INTENT_PARAM_CHALLENGES);
		
		setContentView(R.layout.pager_activity);
		
		titleView = (TextView) findViewById(R.id.titleView);
		listView = (ListView) findViewById(R.id.listView);
		
		// Only messages decide the plural title; challenges are not counted.
		if (messages.size() > 1) {
			titleView.setText(R.string.pager_title_multiple);
		} else {
			titleView.setText(R.string.pager_title);
		}
		
		adapter = new Adapter(this, messages, challenges);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = adapter.getItem(position);
				
				// Only challenge rows act on a tap; isEnabled already disables header and message
				// rows.
				if (item instanceof Challenge) {
					Challenge challenge = (Challenge) item;
					String format = "http://www.games.example/cgi-bin/challenge.plx?gid=%d&chid=%s&partner=AA&a_usr=%s&a_sid=%s";
					HTTPClient client = HTTPClient.getInstance();
					// The user name is URL-encoded, while the session id is inserted unchanged.
					String url = String.format(format, Game.getInstance().getGameId(), challenge.getId(), Uri.encode(client.getUser()), client.getSession());
				    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    startActivity(browserIntent);
				}				
			}
		});
	}
	
	public void showContactUs(View v) {
		 Intent intent = new Intent(this, ContactUsActivity.class);
		 startActivity(intent);
	}
	
	public void close(View v) {
		finish();
	}
	
	static {
		// Runs when PagerActivity is first initialised, which a PagerMessage's use of dateFormat
		// also triggers, so the zone is set before the first parse. It needs the BaseApplication
		// instance to read the locale string.
		dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));

		String locale = BaseApplication.getInstance().getString(R.string.locale);
		outputFormat = new SimpleDateFormat("MMM dd h:mma", new Locale(locale));
		outputFormat.setTimeZone(TimeZone.getDefault());
	}
	
	
	/**
	 * With both lists non-empty the rows are: a message header, the messages, a challenge header,
	 * then the challenges. When only one list has entries, just its items are shown, with no
	 * header.
	 */
	private class Adapter extends BaseAdapter {
		private static final int VIEW_TYPE_MESSAGE_HEADER = 0;
		private static final int VIEW_TYPE_MESSAGE_CELL = 1;
		private static final int VIEW_TYPE_CHALLENGE_HEADER = 2;
		private static final int VIEW_TYPE_CHALLENGE_CELL = 3;
		
		private Context context;
		private ArrayList<PagerMessage> messages;
		private List<Challenge> challenges;
		
		public Adapter(Context context, List<PagerMessage> messages, List<Challenge> challenges) {
			this.context = context;
			// Copies the lists, so later changes to the activity's lists do not change the rows.
			this.messages = new ArrayList<PagerMessage>(messages);
			this.challenges = new ArrayList<Challenge>(challenges);
		}

		@Override
		public int getCount() {
			// For example, 2 messages and 1 challenge give (2+1)+(1+1)=5 rows, while 2 messages
			// and no challenges give 2.
			int count = 0;
			
			if (showHeaders()) {
				if (messages.size() > 0) {
					count += messages.size() + 1;
				}
				if (challenges.size() > 0) {
					count += challenges.size() + 1;
				}
			} else {
				count += messages.size();
				count += challenges.size();
			}
			return count;
		}

		private boolean showHeaders() {
			return messages.size() > 0 && challenges.size() > 0;
		}

		@Override
		public Object getItem(int position) {
			
			// Header positions return null. With 2 messages and 1 challenge: position 0 becomes
			// -1, so null (message header). Position 3 becomes 2, then 0 after the messages, then
			// -1, so null (challenge header). Position 4 ends at 0, so the challenge.
			if (messages.size() > 0) {
				if (showHeaders()) {
					position--;
				}
				if (position >= 0 && position < messages.size()) {
					return messages.get(position);
				}
				position -= messages.size();
			}
			
			if (challenges.size() > 0) {
				if (showHeaders()) {
					position--;
				}
				if (position >= 0 && position < challenges.size()) {
					return challenges.get(position);
				}
				position -= challenges.size();
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getItemViewType(int position) {
			int type;
			
			Object item = getItem(position);
			// A null item is a header row: position 0 is the message header whenever messages
			// exist, and any other null is the challenge header.
			if (item == null) {
				if (messages.size() > 0 && position == 0) {
					type = VIEW_TYPE_MESSAGE_HEADER;
				} else {
					type = VIEW_TYPE_CHALLENGE_HEADER;
				}
			}
			
			else if (item instanceof PagerMessage) {
				type = VIEW_TYPE_MESSAGE_CELL;
			} else if (item instanceof Challenge) {
		    	type = VIEW_TYPE_CHALLENGE_CELL;
		    }
		    
		    else {
		    	throw new RuntimeException("Position " + position + " messages: " + messages.size() + " challenges: " + challenges.size());
		    }
			return type;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the four types above so ListView recycles rows only between views of the
			// same type.
			return 4;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position) instanceof Challenge;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int viewType = getItemViewType(position);
			
			switch (viewType) {
	        case VIEW_TYPE_MESSAGE_HEADER:
	        	view = convertView;
		    	if (view == null) {
		    		view = (TextView) LayoutInflater.from(context).inflate(R.layout.message_header, parent, false);
		    	}
		    	((TextView) view).setText(R.string.pager_messages_section_header);
		    	break;
	
		    case VIEW_TYPE_MESSAGE_CELL:
		    	// ListView hands back convertView only from a row of the same view type, so this
		    	// cast matches the layout inflated below.
		    	PagerMessageCell cell = (PagerMessageCell) convertView;
		    	if (cell == null) {
		    		cell = (PagerMessageCell) LayoutInflater.from(context).inflate(R.layout.pager_message_cell, parent, false);
		    	}
		    	cell.setMessage((PagerMessage) getItem(position));
		    	view = cell;
		    	break;

		    case VIEW_TYPE_CHALLENGE_HEADER:
		    	view = convertView;
		    	if (view == null) {
		    		view = (TextView) LayoutInflater.from(context).inflate(R.layout.message_header, parent, false);
		    	}
		    	((TextView) view).setText(R.string.pager_challenges_section_header);
		    	break;
		    	
		    case VIEW_TYPE_CHALLENGE_CELL:
		    	ChallengeCell challengeCell = (ChallengeCell) convertView;
		    	if (challengeCell == null) {
		    		challengeCell = (ChallengeCell) LayoutInflater.from(context).inflate(R.layout.challenge_cell, parent, false);
		    	}
		    	challengeCell.setChallenge((Challenge) getItem(position));
		    	view = challengeCell;
		    	break;

		    default:
		    	throw new RuntimeException("Position " + position + " messages: " + messages.size() + " challenges: " + challenges.size());
			}
			return view;
		}
		
	}
}
