/*
 * Base screen for a game table: subclasses supply the layout, and onCreate binds the shared views
 * from it and turns a short tap on the mini chat into opening the full chat for the current table.
 * The table and game-state fields are read by the chat, exit, reconnect and menu handlers. Leaving
 * goes through showExitDialog, which tells the game state when the dialog appears and, when it
 * closes, whether the player left. The options menu adds debug-only tools for simulating
 * connection trouble and win dialogs, plus a log item that copies the combined log to external
 * storage and hands it to a mail app.
 */
package com.syvavex.base.game;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.chat.MiniChatView;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.AdvancedLogger;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseGameActivity extends BaseActivity implements BaseTable.OnTableChangedListener, OnGameStateChangedListener
{
	/**
	 * Runs once, when the class is first loaded, and reads the display size from the application's
	 * window service; orientation changes later in the process do not update these values.
	 */
	static
	{
		WindowManager wm = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		VIEW_WIDTH = metrics.widthPixels;
		VIEW_HEIGHT = metrics.heightPixels;
	}

	/**
	 * Screen width and height in pixels as measured by the static block above; Java lets that
	 * block assign them even though it appears earlier in the source.
	 */
	protected static final int VIEW_WIDTH;
	protected static final int VIEW_HEIGHT;

	/**
	 * Game state for the table; null is allowed, and showExitDialog checks for it before each use.
	 */
	protected BaseGameState state;
	protected abstract int getLayout();

	protected BaseTable table;
	protected BaseGameState getState()
	{
		return state;
	}
	protected BaseTable getTable()
	{
		return table;
	}

	/**
	 * Base game views & widgets
	 */
	protected ViewGroup rootElement;
	protected ViewGroup rightColumn;
	protected StatusLine statusLine;
	protected ClockView clockView;
	protected ReconnectionView reconnectionView;
	protected MiniChatView miniChat;
	protected ProgressBar connectionProblemsIndicator;
	protected Button banButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must contain every id looked up below; without R.id.miniChatView,
		// findViewById returns null and the listener setup below throws.
		setContentView(getLayout());

		rootElement = (ViewGroup) findViewById(R.id.rootElement);
		rightColumn = (ViewGroup) findViewById(R.id.rightColumn);
		statusLine = (StatusLine) findViewById(R.id.statusLine);
		clockView = (ClockView) findViewById(R.id.clock);
		reconnectionView = (ReconnectionView) findViewById(R.id.reconnectionDialog);

		miniChat = (MiniChatView) findViewById(R.id.miniChatView);
		connectionProblemsIndicator = (ProgressBar) findViewById(R.id.connectionProblemsIndicator);
		banButton = (Button) findViewById(R.id.banButton);

		// A short tap on the mini chat opens the full chat
		miniChat.setOnTouchListener(new View.OnTouchListener()
		{
			// Position and time of the last ACTION_DOWN, used on ACTION_UP to tell a tap from a
			// drag or a long press.
			private long startTime;

			private float startX;

			private float startY;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					this.startX = event.getX();
					this.startY = event.getY();
					startTime = System.currentTimeMillis();
				} else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// Counts as a tap only if the finger moved less than 10 pixels on each axis
					// within 500 ms. For example, down at (100, 50) and up at (105, 48) after 300
					// ms opens the chat, but moving 12 pixels or holding for 600 ms does not.
					if (Math.abs(event.getX() - this.startX) < 10 && Math.abs(event.getY() - this.startY) < 10
							&& System.currentTimeMillis() - startTime < 500)
						BaseGameActivity.this.onChatButtonClick(null);
				}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}
		});
	}

	/**
	 * The View argument is not used, so the tap handler above can pass null. This dereferences
	 * table, so it needs a table to be set.
	 */
	public void onChatButtonClick(View v)
	{
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("intent_extra_table_id", table.getTid());
		intent.putExtra("intent_extra_allow_invites_button", true);
		startActivity(intent);
	}

	public void onMenuButtonClick(View v)
	{
		openOptionsMenu();
	}

	protected void showExitDialog()
	{
		// The three-option dialog appears only while this player is seated and a game is in
		// progress; choosing to leave here forfeits the game.
		if ((this.state != null) && state.imPlaying() && state.isGameInProgress())
		{
			state.onExitDialogAppear();
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(getString(R.string.MB_WARNING));
			builder.setMessage(getString(R.string.TABLE_ASK_CLOSE) + getString(R.string.LOGIN_RC_FORCE));
			builder.addOption(getString(R.string.MB_CLOSE_FORFEIT), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					leaveTable();
					// True is passed only by the options that leave the table. Reconnect, cancel
					// and a back-key dismissal all pass false.
					state.onExitDialogDisapper(true);
				}

			});
			builder.addOption(getString(R.string.MB_RECONNECTION), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					reconnect();
					state.onExitDialogDisapper(false);
				}

			});
			builder.addOption(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					state.onExitDialogDisapper(false);
				}
			});
			builder.setCancelListener(new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel(DialogInterface dialog)
				{
					state.onExitDialogDisapper(false);
				}
			});
			Messenger.Message message = builder.create();
			// Marks the message as having three options.
			message.threeButtons = true;
			Messenger.getInstance().postMessage(message);
		} else
		{
			// Here state may be null, so each callback below checks it again before use.
			if (this.state != null)
				state.onExitDialogAppear();
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(getString(R.string.TABLE_CLOSE_TITLE));
			builder.setMessage(getString(R.string.TABLE_WARN_NORMAL));
			builder.addOption(getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					leaveTable();
					if (state != null)
						state.onExitDialogDisapper(true);
				}
			});
			builder.addOption(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (state != null)
						state.onExitDialogDisapper(false);
				}
			});
			builder.setCancelListener(new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (state != null)
						state.onExitDialogDisapper(false);
				}
			});

			Messenger.getInstance().postMessage(builder.create());
		}

	}

	protected void leaveTable()
	{
		DataProvider dp = TCPClient.getSharedClient().getDataProvider();
		dp.leaveTable();
	}

	protected void reconnect()
	{
		// A watcher's notification service is stopped before reconnecting.
		if (table.getGameState().imWatching())
		{
			Intent intent = new Intent(this, NotificationService.class);
			stopService(intent);
		}
		try
		{
			// Order matters: the game state is reset and the game tab hidden before the main hall
			// is shown and the client reconnects. Any exception ends the sequence at that step
			// without being reported.
			table.resetGameState();
			TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, false);
			TabBarActivity.switchToTab(TabBarActivity.Tab.MAIN_HALL);
			TCPClient.getSharedClient().reconnect();
		} catch (Exception x)
		{
		}
	}

	/**
	 * Menu item ids; each must be distinct so the checks in onMenuItemSelected match at most one
	 * item.
	 */
	private final int MENU_SENDLOGS = 101;
	private final int MENU_SIM_PROBLEMS = 102;
	private final int MENU_SIM_ERROR = 103;
	private final int MENU_SIM_URGE = 104;
	private final int MENU_SHOW_FREE_WIN = 105;
	private final int MENU_SHOW_TICKET_WIN = 106;
	private final int MENU_SIM_PROBLEMS_DELAYED = 107;
	private final int MENU_SIM_CONTINUE = 108;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The simulation items exist only in debug builds.
		if (BaseApplication.getInstance().isDebugBuild())
		{
			menu.add(Menu.NONE, MENU_SIM_PROBLEMS, Menu.NONE, "Simulate conn. problems");
			menu.add(Menu.NONE, MENU_SIM_ERROR, Menu.NONE, "Simulate conn. error");
			menu.add(Menu.NONE, MENU_SIM_URGE, Menu.NONE, "Simulate urge message");
			menu.add(Menu.NONE, MENU_SHOW_FREE_WIN, Menu.NONE, "Show free win dialog");
			menu.add(Menu.NONE, MENU_SHOW_TICKET_WIN, Menu.NONE, "Show ticket win dialog");
			menu.add(Menu.NONE, MENU_SIM_PROBLEMS_DELAYED, Menu.NONE, "Break conn. after 5s");
			menu.add(Menu.NONE, MENU_SIM_CONTINUE, Menu.NONE, "Send continue");
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// This runs each time the menu opens. Removing the item first stops duplicates and drops
		// it when the player may no longer send logs.
		menu.removeItem(MENU_SENDLOGS);

		Player me = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
		if (me != null && me.canSendLogs())
		{
			menu.add(Menu.NONE, MENU_SENDLOGS, Menu.NONE, "Send logs").setIcon(R.drawable.ic_menu_send);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// The checks are independent ifs, and the distinct ids mean only one can match. The
		// selection is always passed on to super afterwards.
		if (item.getItemId() == MENU_SENDLOGS)
		{
			sendLog("logs@reports.example", Game.getInstance().getAppIdentifier() + " logs", "");
		}
		if (item.getItemId() == MENU_SIM_PROBLEMS)
			TCPClient.getSharedClient().testConnectionError();
		if (item.getItemId() == MENU_SIM_ERROR)
			TCPClient.getSharedClient().testConnectionFailure();
		if (item.getItemId() == MENU_SIM_URGE)
			this.getState().onUrgeRecieved();
		if (item.getItemId() == MENU_SHOW_FREE_WIN)
		{
			final String title = String.format("%s%s!", getString(R.string.you), getString(R.string.MB_WON));
			final String s = getString(R.string.PLAY_MY_FREE_WIN);
			final String s2 = getString(R.string.PLAY_GET_TICKETS);
			Messenger.getInstance().postMessage(new Messenger.FreeWinMessage(title, s + "\n\n" + s2));
		}
		if (item.getItemId() == MENU_SHOW_TICKET_WIN)
		{
			final String reason = "You won.\nReason: resign.";
			SoundEngine.getInstance().playSound(SoundEngine.Sound.COIN, SoundEngine.Category.GLOBAL);
			final Messenger.TicketWinMessage coinMessage = new Messenger.TicketWinMessage(getString(R.string.MB_RESULTSOF), reason);
			Messenger.getInstance().postMessage(coinMessage, false);
		}
		if (item.getItemId() == MENU_SIM_PROBLEMS_DELAYED)
		{
			// The Handler is bound to the calling thread's looper and runs the simulated error
			// once, after 5000 ms.
			Handler h = new Handler();
			h.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					TCPClient.getSharedClient().testConnectionError();
				}
			}, 5000);
		}
		if (item.getItemId() == MENU_SIM_CONTINUE)
		{
			TCPClient client = TCPClient.getSharedClient();
			DataProvider data = client.getDataProvider();
			// Needs both a current player and a table; either one being null throws here.
			client.sendPlay(TCPClient.PlayCommand.CONTINUE, data.getCurrentPlayer().getPid(), table.getTid());
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private static void copyFile(File sourceFile, File destFile) throws IOException
	{
		if (!destFile.exists())
		{
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try
		{
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			// Copies source.size() bytes into the destination from position 0. Opening a
			// FileOutputStream truncates an existing file, so no old bytes remain past the end.
			destination.transferFrom(source, 0, source.size());
		}
		finally
		{
			// Both channels are closed whether or not the copy succeeds.
			if (source != null)
			{
				source.close();
			}
			if (destination != null)
			{
				destination.close();
			}
		}
	}

	private void sendLog(String emailAddress, String subject, String body)
	{
		File log = null;
		try
		{
			File filesDir = this.getExternalFilesDir(null);
			// The pattern uses kk, which gives hours 1–24, so midnight appears as 24 in the file
			// name.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
			String fname = format.format(new Date()) + ".log";
			log = new File(filesDir, fname);

			// Puts a timestamped copy of the combined log in the app's external files directory
			// and reports its path in a toast.
			copyFile(AdvancedLogger.getCombinedLog(this), log);

			Toast.makeText(this, log.getAbsolutePath() + " saved.", Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			MessageBox.show(this, R.string.error, "Cannot save logs to file. " + e.getMessage());
			Log.e("Cannot save log to file!");
			e.printStackTrace();
		}

		try
		{
			// This second step runs even when saving failed, and it attaches the saved file to a
			// mail intent.
			final Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + log.getAbsolutePath()));
			i.setType("text/plain");
			startActivity(i);
		}
		catch (ActivityNotFoundException e)
		{
			// Only a missing mail app is caught here; the user sees a message box and the error is
			// logged.
			MessageBox.show(this, R.string.error, "No mail application found. Cannot send logs.");
			Log.e("Cannot send log by mail!");
			e.printStackTrace();
		}
	}
}
