/*
 * Presents chat for either the global data provider or a single table, with a sortable player list
 * beside a message list, and sends chat text and table invites through the shared TCP client.
 * While the screen is resumed, refreshLists polls the data source once a second and rebuilds each
 * adapter only when its version counter has moved. Selecting a player row points the send and
 * invite buttons at that player, while the leading null row stands for everyone. Static counters
 * shared by every instance of this screen throttle invites and messages, and global broadcasts
 * also pass through a PressingTracker.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.BuyTicketsBanner;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.ChatDataSource;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.utils.SortedTable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatActivity extends BaseActivity implements BaseTable.OnTableChangedListener
{
	private static final int NON_VIP_MULTIPLIER = 5;

	public static final String INTENT_EXTRA_TABLE_ID = "intent_extra_table_id";
	public static final String INTENT_EXTRA_PLAYERS_ONLY = "intent_extra_players_only";
	public static final String INTENT_EXTRA_ALLOW_INVITES_BUTTON = "intent_extra_allow_invites_button";

	/**
	 * Static so the invite throttle carries over when the screen is closed and reopened;
	 * inviteLastUse holds whole seconds since the epoch.
	 */
	private static int inviteUseCount = 0;
	private static double inviteLastUse = 0;
	static final int MAX_CHAT_STR_LEN = 1000;
	/**
	 * Same throttle scheme as the invite fields, applied in sendMessage.
	 */
	private static int sendMessageUseCount = 0;
	private static double sendMessageLastUse = 0;

	private ChatDataSource dataSource;

	ViewGroup rootElement;

	TextView titleView;
	Button inviteButton;
	Button sendMessageButton;
	ListView messageListView;
	EditText messageText;

	private int tableId;

	private static final int DEFAULT_DELAY = 10;

	SortedTable<Player> mainTable;

	/**
	 * Compared by reference against adapter items; null means the everyone row is selected, which
	 * is also the starting state.
	 */
	private Player selectedPlayer = null;
	private View selectedRow = null;

	private PressingTracker tracker = new PressingTracker();

	private boolean playersOnly;
	private boolean showInviteButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// -1 means no table was given, so the global data provider itself is the chat source; any
		// other id must resolve to a table, or the screen closes before any views are set up.
		tableId = getIntent().getIntExtra(INTENT_EXTRA_TABLE_ID, -1);
		if ( tableId == -1 )
			dataSource = TCPClient.getSharedClient().getDataProvider();
		else
		{
			dataSource = TCPClient.getSharedClient().getDataProvider().getTable(tableId);
			if ( dataSource == null )
			{
				finish();
				return;
			}
		}
		playersOnly = getIntent().getBooleanExtra(INTENT_EXTRA_PLAYERS_ONLY, false);
		showInviteButton = getIntent().getBooleanExtra(INTENT_EXTRA_ALLOW_INVITES_BUTTON, false);
		setContentView(R.layout.chat_layout);

		initControls();
		Avatar.initAvatars(ChatActivity.this);
		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					ChatLineRow lineView = (ChatLineRow)view;
					CharSequence text = lineView.getChatLine().text;
					// Tapping an invitation line joins that table; the shown number is one above
					// the internal id, so "Please join table <7>" yields tid 6. A line that does
					// not match does nothing, and any exception from the cast or the parse is
					// ignored.
					Pattern pattern = Pattern.compile("Please join table <(\\d+)>");
					Matcher matcher = pattern.matcher(text);
					if ( matcher.find() )
					{
						int tid = Integer.parseInt(matcher.group(1))-1;
						// The screen closes only when acceptInvite reports success.
						if ( TCPClient.getSharedClient().getDataProvider().acceptInvite(ChatActivity.this, tid, false) )
							ChatActivity.this.finish();
					}
				}
				catch (Exception e)
				{
				}
			}
		});
		// These lookups follow initControls; the invite listener reads selectedPlayer at click
		// time, not when it is registered.
		titleView = (TextView)findViewById(R.id.titleView);
		inviteButton = (Button)findViewById(R.id.inviteButton);

		titleView.setText(dataSource.getChatTitle());
		inviteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ( selectedPlayer == null )
					invite(true, 0);
				else
					invite(false, selectedPlayer.getPid());
			}
		});

		// Hides the message pane and raises the player table's weight from the 50 set in
		// initControls to 100, so the table fills the row.
		if ( playersOnly )
		{
			View delimeter = findViewById(R.id.delimeter);
			ViewGroup messagesListContainer = (ViewGroup)findViewById(R.id.messagesListContainer);
			delimeter.setVisibility(View.GONE);
			messagesListContainer.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mainTable.getLayoutParams();
			params.weight = 100;
			mainTable.requestLayout();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs once at once; the runnable then reposts itself every second until onPause removes
		// it.
		refreshLists.run();
		// Only table sources are BaseTable instances, so the cast and the listener are limited to
		// a real table id; onPause mirrors both conditions.
		if ( tableId != -1 )
			((BaseTable)dataSource).addOnTableChangedListener(this);
		refreshInviteButtonVisibility();
		// Posted so the jump to the last message happens after the list has laid out the freshly
		// loaded items.
		messageListView.post(new Runnable()
		{
			@Override
			public void run()
			{
				messageListView.setSelection(mAdapter.getCount() - 1);
			}
		});
		if ( tableId != -1 )
			SoundEngine.getInstance().setGameTableVisible(true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		handler.removeCallbacks(refreshLists);
		if ( tableId != -1 )
			((BaseTable)dataSource).removeOnTableChangedListener(this);
		if ( tableId != -1 )
			SoundEngine.getInstance().setGameTableVisible(false);
	}

	/**
	 * The button shows only when the intent allowed it, the current player has a table, and that
	 * table is not all playing.
	 */
	private void refreshInviteButtonVisibility()
	{
		if ( !showInviteButton )
			inviteButton.setVisibility(View.GONE);
		else
		{
			BaseTable myTable = TCPClient.getSharedClient().getDataProvider().getMyTable();
			if ( myTable == null )
				inviteButton.setVisibility(View.GONE);
			else
			{
				if ( myTable.isAllPlaying() )
					inviteButton.setVisibility(View.GONE);
				else
					inviteButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void invite(boolean inviteEveryone, int pid)
	{
		// Times are whole seconds because the long division happens before the comparison, so ">
		// 0.5" means at least one second later and "> 5.0" at least six. Example: last use 100,
		// now 100 is ignored, now 101 passes, now 106 resets the count.
		if ( (System.currentTimeMillis())/1000 - inviteLastUse > 0.5 )
		{
			if ( (System.currentTimeMillis())/1000 - inviteLastUse > 5.0 )
				inviteUseCount = 0;
			// Three invites pass per burst; the count still rises on refused attempts, while
			// inviteLastUse moves only when an invite is sent.
			if ( inviteUseCount++ < 3 )
			{
				inviteLastUse = (System.currentTimeMillis())/1000;
				if ( inviteEveryone )
					TCPClient.getSharedClient().sendInvite(-2, tableId, InviteType.ALL);
				else
					TCPClient.getSharedClient().sendInvite(pid, tableId, InviteType.IND);
				// Echoes a local confirmation into this table's chat; the players-only layout has
				// no message pane, so it also shows a toast.
				TCPClient.getSharedClient().getDataProvider().showMessage("> " + BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT), tableId, 0);
				if ( playersOnly )
					Toast.makeText(this, R.string.TABLE_INVITATION_SENT, Toast.LENGTH_LONG).show();
			}
		}
	}

	final Handler handler = new Handler();
	final Runnable refreshLists = new Runnable()
	{
		public void run()
		{
			if ( playersVersion != dataSource.getPlayersListVersion() )
			{
				adapter.clear();
				// This null entry is the everyone row that the player adapter and itemListener
				// treat as a broadcast target.
				adapter.add(null);
				for ( Player player : dataSource.getPlayersList() )
					adapter.add(player);
				playersVersion = dataSource.getPlayersListVersion();
				// Sorting after each rebuild keeps the table's chosen order across refreshes.
				if ( mainTable.getComparator() != null )
					adapter.sort(mainTable.getComparator());
			}

			if ( messageVersion != dataSource.getMessagesListVersion() )
			{
				mAdapter.clear();
				for ( ChatLine message : dataSource.getMessages() )
					mAdapter.add(message);
				messageVersion = dataSource.getMessagesListVersion();
			}

			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Last players-list version copied into the adapter; -1 forces a rebuild on the first refresh
	 * unless the source itself reports -1.
	 */
	int playersVersion = -1;

	List<Player> list;

	ChatPlayerAdapter adapter;

	List<ChatLine> messageList;
	ChatMessageAdapter mAdapter;

	/**
	 * Reuses the recycled row when one is given, otherwise inflates one; every row is a
	 * ChatLineRow, so the click handler in onCreate can read its ChatLine.
	 */
	public static class ChatMessageAdapter extends ArrayAdapter<ChatLine>
	{
		public ChatMessageAdapter(Context context, List<ChatLine> objects)
		{
			super(context, R.layout.chat_line_layout, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ChatLineRow row;
			if ( convertView != null )
				row = (ChatLineRow)convertView;
			else
				row = (ChatLineRow)LayoutInflater.from(getContext()).inflate(R.layout.chat_line_layout, null);
			ChatLine item = getItem(position);
			row.setChatLine(item);
			return row;
		}
	}

	public class ChatPlayerAdapter extends ArrayAdapter<Player>
	{
		/**
		 * Alpha 0 makes unselected rows transparent; the selected color is nearly opaque.
		 */
		public final static int NORMAL_COLOR = 0x00FFFFFF;
		public final static int SELECTED_COLOR = 0xF018B6DE;

		public ChatPlayerAdapter(Context context, List<Player> objects)
		{
			super(context, R.layout.chat_players_table_row, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PlayerTableRow row;
			if ( convertView != null )
				row = (PlayerTableRow)convertView;
			else
				row = (PlayerTableRow)LayoutInflater.from(getContext()).inflate(R.layout.chat_players_table_row, parent, false);
			final Player item = getItem(position);
			row.setItem(item);

			// Reference comparison, so the null everyone row matches when nothing is selected; the
			// matched row is remembered so itemListener can clear its highlight later.
			if ( item == selectedPlayer )
			{
				selectedRow = row;
				row.setBackgroundColor(SELECTED_COLOR);
				if ( item != null )
				{
					// The info icon opens player details and adds the invite flag when this screen
					// is players-only.
					row.getMoreInfoIcon().setVisibility(View.VISIBLE);
					row.getMoreInfoIcon().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent playerInfoIntent = new Intent(ChatActivity.this, ChatPlayerInfoActivity.class);
							playerInfoIntent.putExtra("PLAYER_EXTRA", item.getPid());
							if ( playersOnly )
								playerInfoIntent.putExtra("show_invite_button", true);
							startActivity(playerInfoIntent);
						}
					});
				}
			}
			else
			{
				row.setBackgroundColor(NORMAL_COLOR);
			}

			return row;
		}
	}

	/**
	 * Moves the highlight, then relabels both buttons with the player's name or the everyone
	 * string; inviting yourself is disabled. notifyDataSetChanged rebinds the rows so getView
	 * reapplies colors and the info icon.
	 */
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if ( selectedRow != null )
				selectedRow.setBackgroundColor(ChatPlayerAdapter.NORMAL_COLOR);
			selectedRow = view;
			selectedPlayer = ((PlayerTableRow)view).getItem();
			selectedRow.setBackgroundColor(ChatPlayerAdapter.SELECTED_COLOR);

			if ( selectedPlayer != null )
			{
				sendMessageButton.setText(getResources().getString(R.string.send) + " " + selectedPlayer.getName());
				inviteButton.setText(getResources().getString(R.string.MB_INVITE) + " " + selectedPlayer.getName());
				if ( selectedPlayer == TCPClient.getSharedClient().getDataProvider().getCurrentPlayer() )
					inviteButton.setEnabled(false);
				else
					inviteButton.setEnabled(true);
			}
			else
			{
				sendMessageButton.setText(getResources().getString(R.string.send) + " " + getResources().getString(R.string.char_everyone));
				inviteButton.setText(getResources().getString(R.string.MB_INVITE) + " " + getResources().getString(R.string.char_everyone));
				inviteButton.setEnabled(true);
			}
			adapter.notifyDataSetChanged();
		}
	};

	private void initControls()
	{
		list = new ArrayList<Player>();
		messageList = new ArrayList<ChatLine>();

		sendMessageButton = (Button)findViewById(R.id.sendMessageButton);
		messageText = (EditText)findViewById(R.id.messageText);

		rootElement = (ViewGroup)findViewById(R.id.rootElement);

		// Inflated against rootElement only to get LinearLayout parameters, then added by hand at
		// index 0 so it sits before the message pane; width 0 with weight 50 lets the weights
		// split the row.
		mainTable = (SortedTable)LayoutInflater.from(this).inflate(R.layout.sorted_table_layout, rootElement, false);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mainTable.getLayoutParams();
		params.weight = 50;
		params.width = 0;
		mainTable.setLayoutParams(params);

		mainTable.setFocusableInTouchMode(true);
		mainTable.getListView().setItemsCanFocus(true);

		adapter = new ChatPlayerAdapter(ChatActivity.this, list);
		mAdapter = new ChatMessageAdapter(ChatActivity.this, messageList);

		rootElement.addView(mainTable, 0);

		mainTable.setAdapter(adapter);

		// The header is handed to the table and also added as its first child view.
		PlayerTableHeader header = (PlayerTableHeader)LayoutInflater.from(this).inflate(R.layout.chat_players_table_header, null);
		mainTable.setHeader(header);
		mainTable.addView(header, 0);

		mainTable.getListView().setOnItemClickListener(itemListener);

		messageListView = (ListView)findViewById(R.id.messageList);
		// Normal transcript mode follows new lines only while the list is already scrolled to the
		// bottom.
		messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		messageListView.setStackFromBottom(false);
		messageListView.setAdapter(mAdapter);
	}

	/**
	 * Non-money players get limits of 2 and 50,000 ms; admins, TDs and testers are then overridden
	 * with 10,000 ms and false, since that check runs last. Money players without those roles keep
	 * the tracker's existing settings.
	 */
	private void updatePressingTrackerRules()
	{
		Player me = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
		if ( me != null )
		{
			if ( !me.isMoneyPlayer() )
				tracker.setParams(2, 50*1000L);
			if ( me.isAdmin() || me.isTD() || me.isTester() )
				tracker.setParams(2, 10*1000L, false);
		}
	}


	int messageVersion = -1;

	/**
	 * Wired from the layout. During a tournament the burst count and the PressingTracker are
	 * bypassed, but the one-second gap still applies.
	 */
	public void sendMessage(View v)
	{
		boolean allowSpam = false;
		if ( TCPClient.getSharedClient().getTournament() != null )
			allowSpam = true;

		if ( (System.currentTimeMillis())/1000 - sendMessageLastUse > 0.5 )
		{
			if ( (System.currentTimeMillis())/1000 - sendMessageLastUse > 5.0 )
				sendMessageUseCount = 0;
			if ( allowSpam || sendMessageUseCount++ < 3 )
			{
				sendMessageLastUse = (System.currentTimeMillis())/1000;
				int tid = dataSource.getChatTableId();
				if ( messageText.getText().length() != 0 )
				{
					String s = messageText.getText().toString();
					// The field is cleared before routing, so text refused by later checks is
					// dropped rather than left for editing.
					messageText.setText("");
					// A 1200-character input sends only its first 1000 characters.
					if ( s.length() > MAX_CHAT_STR_LEN )
						s = s.substring(0, MAX_CHAT_STR_LEN);
					// A lone "/" is sent as ordinary chat text.
					if ( s.startsWith("/") && (s.length() > 1) )
					{
						if ( !s.equals("/err") && !s.equals("/ver") && !s.equals("/dbg") ) // These commands are never sent.
							TCPClient.getSharedClient().sendMessage(tid, s, DataProvider.MessageType.COMMAND.value);
					}
					else
					{
						if ( selectedPlayer != null )
						{
							// A message addressed to yourself is dropped without any notice.
							if ( selectedPlayer != TCPClient.getSharedClient().getDataProvider().getCurrentPlayer() )
							{
								if ( possibleTo(selectedPlayer.getPid()) )
									TCPClient.getSharedClient().sendMessage(tid, s, selectedPlayer.getPid());
								else
								{
									Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
									builder.setTitle(getString(R.string.MB_WARNING));
									builder.setMessage(getString(R.string.VARI_FOR_VIP_ONLY));
									builder.addOption(getString(R.string.ok), null);
									Messenger.getInstance().postMessage(builder.create());
								}
							}
						}
						else
						{
							// A negative chat table id means global chat, where broadcasts must
							// pass the PressingTracker; table chat sends with TABLE type and no
							// extra limit.
							if ( dataSource.getChatTableId() < 0 )
							{
								updatePressingTrackerRules();

								if ( allowSpam || tracker.pressedOk() )
									TCPClient.getSharedClient().sendMessage(tid, s, DataProvider.MessageType.ALL.value);
								else
								{
									Player me = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
									// Money players are told to send a direct message instead;
									// others see the ticket banner.
									if ( me != null && me.isMoneyPlayer() )
									{
										Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
										builder.setTitle(getString(R.string.MB_WARNING));
										StringBuilder message = new StringBuilder();
										message.append(me.isMoneyPlayer() ? getString(R.string.VARI_TO_ALL_FREQUENT) : getString(R.string.VARI_NOT_VIP));
										message.append(getString(R.string.VARI_SEND_DIRECT));
										builder.setMessage(message.toString());
										Messenger.getInstance().postMessage(builder.create());
									}
									else
										BuyTicketsBanner.show(this);
								}
							}
							else
								TCPClient.getSharedClient().sendMessage(tid, s, DataProvider.MessageType.TABLE.value);
						}
					}
				}
			}
		}
	}

	/**
	 * Limits only non-money senders, who may not message a money player that is neither playing at
	 * the sender's table nor idle. Unknown pids and money senders are allowed.
	 */
	private boolean possibleTo(int pid)
	{
		if ( !(TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().isMoneyPlayer()) )
		{
			Player him = TCPClient.getSharedClient().getDataProvider().getPlayer(pid);
			if ( him == null )
				return true;
			if ( him.isMoneyPlayer() )
				if ( !him.isPlaying(TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().getTable()) )
					if ( !him.isIdle() )
						return false;
		}
		return true;
	}

	@Override
	public void onPlayersChanged()
	{
		// Refreshed because a player change can alter whether the table is all playing;
		// players-only mode closes on any change.
		refreshInviteButtonVisibility();
		if ( playersOnly )
			finish();
	}

	@Override
	public void onPlayersSwap()
	{
	}

	@Override
	public void onOptionsChanged()
	{
	}
}
