/*
 * Drives the screen for the table the signed-in player currently has open. onCreate finds the
 * views and wires the status line buttons to server play commands. onResume takes the table and
 * game state from the shared client's data provider and gives them to the status line, clock,
 * reconnection view, mini chat and game board, and registers listeners; onPause removes those
 * listeners again. Table, game-state and dialog callbacks send commands over the shared TCP client
 * and refresh which buttons and clocks are visible. The loading overlay stays until the OpenGL
 * board reports it has initialized.
 */
package com.syvavex.dominoes.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.StatusLine;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.mainhall.PreferencesActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.dominoes.DominoesApplication;
import com.syvavex.dominoes.game.model.GameState;
import com.syvavex.dominoes.mainhall.CreateTableActivity;
import com.syvavex.dominoes.model.Table;
import com.zenberel.utils.Log;

/**
 * Board initialization and table changes arrive through the two interfaces named here; game-state
 * callbacks arrive only after onResume registers this activity with the state.
 */
public class GameActivity extends BaseGameActivity implements
		GameBoard.OnInitializedListener, BaseTable.OnTableChangedListener {

	private Button abortButton;
    private Button resignButton;
    private Button chatButton;
	/**
	 * Also listens to position and game-state changes, but only between onResume and onPause.
	 */
	private GameBoard gameBoard;

	/**
	 * The cast holds because onResume only ever stores a Table in the inherited field.
	 */
	@Override
	protected Table getTable() {
		return (Table) table;
	}

	/**
	 * Same cast as getTable, for the state that onResume reads from the table.
	 */
	@Override
	protected GameState getState() {
		return (GameState) state;
	}

	@Override
	protected int getLayout() {
		return R.layout.game;
	}

	/**
	 * Overlay that is made visible on every resume and hidden once the board has finished OpenGL
	 * setup.
	 */
	private View screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameBoard = (GameBoard) findViewById(com.galrodex.dominoeslive.R.id.gameBoard);

        // ARGB value with full alpha.
        statusLine.setTextColor(0xfff2da28);
        statusLine.setTextSize(16.0f);

        // Start and new-game send a play command for the current player and this table, while
        // continue goes through the game state; invite reuses the invite button handler.
        statusLine.setOnStatusLineButtonClickListener(new StatusLine.OnStatusLineClickDefaultListener() {
            @Override
            public void onStartClicked() {
                Log.i("Start button clicked");

                TCPClient client = TCPClient.getSharedClient();
                DataProvider data = client.getDataProvider();
                statusLine.displayMessage(com.galrodex.dominoeslive.R.string.VARI_PLEASE_WAIT);
                client.sendPlay(TCPClient.PlayCommand.START, data.getCurrentPlayer().getPid(), table.getTid());
            }

            @Override
            public void onNewGameClicked() {
                Log.i("New game button clicked");

                TCPClient client = TCPClient.getSharedClient();
                DataProvider data = client.getDataProvider();
                client.sendPlay(TCPClient.PlayCommand.RESTART, data.getCurrentPlayer().getPid(), table.getTid());
                statusLine.displayMessage(com.galrodex.dominoeslive.R.string.PLAY_NO_START);
            }

            @Override
            public void onContinueClicked() {
                Log.i("Continue button clicked");
                statusLine.displayMessage(com.galrodex.dominoeslive.R.string.VARI_PLEASE_WAIT);
                getState().sendContinue();
            }

            @Override
            public void onInviteClicked() {
                onInviteButtonClick(null);
            }

        });

        // Raises the clock and ban button above the column's other children so they are drawn on
        // top.
        rightColumn.bringChildToFront(clockView);
        rightColumn.bringChildToFront(banButton);

        abortButton = (Button) findViewById(R.id.abortButton);
        resignButton = (Button) findViewById(R.id.resignButton);
        chatButton = (Button) findViewById(R.id.chatButton);

        screen = findViewById(com.galrodex.dominoeslive.R.id.screen);
    }

	@Override
	protected void onResume() {
		super.onResume();

		screen.setVisibility(View.VISIBLE);

		// Read again on every resume. A null table means the player has no table: if still
		// connected, the main hall tab is opened, otherwise the login screen.
		table = (Table) TCPClient.getSharedClient().getDataProvider().getMyTable();

		if (table == null) {
			if (TCPClient.getSharedClient().isConnected()) {
				// If a TabBarActivity is already in the task, these flags clear the activities
				// above it and reuse it rather than creating a new one.
				Intent i = new Intent(this, TabBarActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("intent_param_switch_to_tab", TabBarActivity.Tab.MAIN_HALL);
				startActivity(i);
			} else {
				BaseActivity.switchToLoginScreen();
			}
		} else {
			// Each registration in this branch has a matching removal in onPause.
			table.addOnTableChangedListener(this);

			// State must be assigned before the refresh calls below, because they read both state
			// and table.
			state = (GameState) table.getGameState();
			statusLine.setState(state);
			clockView.setState(table, state);
			reconnectionView.setState(state);
			miniChat.setDataSource(table);

			gameBoard.setState(getState());
			getState().addOnPositionChangeListener(gameBoard);
			getState().addOnGameStateChangedListener(gameBoard);
			getState().addOnGameStateChangedListener(this);

			refreshTableDescription();
			refreshGameRules();
			refreshTickets();
			refreshBanButtonVisibility();
			refreshTopClockVisibility();
			refreshInfoBarButtonsVisibility();

			// The board may finish initializing before this point, so the callback is called at
			// once; otherwise it is registered to run later.
			if (gameBoard.isInitialized()) {
				onOpenglFinishedInitialization();
			} else {
				gameBoard.setOnInitializedListener(this);
			}

			SoundEngine.getInstance().setGameTableVisible(true);

			// When board testing is allowed, the chat button's click handler is replaced so that
			// it runs a test position.
			if (((DominoesApplication) DominoesApplication.getInstance()).allowBoardTesting()) {
				chatButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						getState().testPosition();
					}
				});
			}
		}

		// Called in both branches, matching the unconditional gameBoard.onPause.
		gameBoard.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Same guard as onResume: nothing was registered when there was no table.
		if (table != null) {
			// Hides the shared progress indicator and shows the status line again, whether it was
			// raised by connection problems or by an abort request.
			if (connectionProblemsIndicator.getVisibility() == View.VISIBLE) {
				onConnectionProblemsEnd();
			}

			table.removeOnTableChangedListener(this);
			getState().removeOnGameStateChangedListener(this);
			getState().removeOnGameStateChangedListener(gameBoard);
			getState().removeOnPositionChangeListener(gameBoard);
			gameBoard.onDragCancelled();

			// Keeps a late initialization callback from reaching a paused activity.
			gameBoard.setOnInitializedListener(null);

			SoundEngine.getInstance().setGameTableVisible(false);
		}

		gameBoard.onPause();
	}

	/**
	 * Handles the result of the options screen opened from MENU_OPTIONS. requestCode is not
	 * checked, so any OK result that carries TABLE_OPTIONS is sent to the server for this table.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            TableOptions tblOptions = (TableOptions) data.getSerializableExtra("TABLE_OPTIONS");
            if (tblOptions != null) {
                TCPClient.getSharedClient().sendTable(table.getTid(), tblOptions);
            }

        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

	/**
	 * Resign and abort are shown only to a player whose game is in progress.
	 */
	private void refreshInfoBarButtonsVisibility() {
		if (state != null && state.isGameInProgress() && state.imPlaying()) {
			resignButton.setVisibility(View.VISIBLE);
			abortButton.setVisibility(View.VISIBLE);
		} else {
			resignButton.setVisibility(View.GONE);
			abortButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Static, so the limit is shared by all instances and lasts across activity recreation. The
	 * time is kept in whole seconds.
	 */
	private static double inviteLastUse = 0;
	private static int inviteUseCount = 0;

	/**
	 * Because seconds are whole numbers, the "more than 0.5" check means at least one second since
	 * the last accepted send. A gap of more than 5 seconds resets the counter. For example, sends
	 * at 100, 101 and 102 are accepted. At 103 the count is already 3, so it is rejected. At 107
	 * the gap is only 5, so it is rejected too. At 108 the counter resets and the send goes
	 * through.
	 */
	public void onInviteEveryoneButtonClick(View v) {
		if ((System.currentTimeMillis() / 1000L) - inviteLastUse > 0.5) {
			if ((System.currentTimeMillis() / 1000L) - inviteLastUse > 5.0) {
				inviteUseCount = 0;
			}
			if (inviteUseCount++ < 3) {
				inviteLastUse = System.currentTimeMillis() / 1000L;
				TCPClient.getSharedClient().sendInvite(-2, table.getTid(), InviteType.ALL);
				TCPClient
						.getSharedClient()
						.getDataProvider()
						.showMessage(
								"> "
										+ DominoesApplication.getInstance().getString(
												com.galrodex.dominoeslive.R.string.TABLE_INVITATION_SENT), table.getTid(), 0);
			}
		}
	}

	/**
	 * Called with null from the status line. The chat screen is opened limited to players and with
	 * its invite button enabled.
	 */
	public void onInviteButtonClick(View v) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("intent_extra_table_id", table.getTid());
		intent.putExtra("intent_extra_allow_invites_button", true);
		intent.putExtra("intent_extra_players_only", true);
		startActivity(intent);
	}

	public void onJoinButtonClick(View v) {
		TCPClient.getSharedClient().getDataProvider()
				.joinTable(this, table.getTid(), TCPClient.JoinMode.PLAY, false);
	}

	/**
	 * The current player is captured when the dialog is built. Only "yes" sends RESIGN; "no" just
	 * closes the dialog.
	 */
	public void onResignButtonClick(View v) {
		final Player me = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.MB_CONFIRM);
		b.setMessage(R.string.PLAY_ASK_RESIGN);

		b.setNegativeButton(com.galrodex.dominoeslive.R.string.no, null);
		b.setPositiveButton(com.galrodex.dominoeslive.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TCPClient.getSharedClient().sendPlay(TCPClient.PlayCommand.RESIGN, me.getPid(),
						table.getTid());
			}
		});

		Dialog d = b.create();
		d.show();
	}

	/**
	 * After ABORT is sent, the progress indicator stays up until onGameFinished, onRoundFinished,
	 * onReject or onPause hides it.
	 */
	public void onAbortButtonClick(View v) {
		final Player me = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.PLAY_SELF_ABORT);

		b.setNegativeButton(com.galrodex.dominoeslive.R.string.no, null);
		b.setPositiveButton(com.galrodex.dominoeslive.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TCPClient.getSharedClient().sendPlay(TCPClient.PlayCommand.ABORT, me.getPid(), table.getTid());
				statusLine.displayMessage(com.galrodex.dominoeslive.R.string.PLAY_WAIT_CONFIRM);
				showProgressView();
			}
		});

		Dialog d = b.create();
		d.show();
	}

	public void onOtherButtonClick(View v) {
		openOptionsMenu();
	}

	/**
	 * The target is whichever of seats 0 and 1 is not the current player, compared by reference.
	 * If that seat is empty, nothing is sent.
	 */
	public void onBanButtonClick(View v) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(com.galrodex.dominoeslive.R.string.MB_WARNING);
		b.setMessage(R.string.PLAY_ASK_BAR);

		b.setNegativeButton(com.galrodex.dominoeslive.R.string.no, null);
		b.setPositiveButton(com.galrodex.dominoeslive.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TCPClient client = TCPClient.getSharedClient();
                DataProvider provider = client.getDataProvider();
                Player target = table.getPlayer(0) == provider.getCurrentPlayer()
                        ? table.getPlayer(1) : table.getPlayer(0);
                if (target != null) {
                    TCPClient.getSharedClient().sendTableOp(target.getPid(), table.getTid(),
                            TCPClient.TableOpMode.BAR);
                }
            }
        });

		Dialog d = b.create();
		d.show();
	}

	public static final int MENU_OPTIONS = 2;
	public static final int MENU_PREFERENCES = 3;
	public static final int MENU_HELP = 4;
	public static final int MENU_RECONNECT = 5;
	public static final int MENU_CLOSE = 6;

	/**
	 * Added to the menu only in debug builds.
	 */
	public static final int MENU_SIMULATE_CURRENT_TURN_ERROR = 1001;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_OPTIONS, Menu.NONE, R.string.menu_options).setIcon(
				R.drawable.ic_menu_manage);
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, com.galrodex.dominoeslive.R.string.menu_preferences).setIcon(
				com.galrodex.dominoeslive.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, com.galrodex.dominoeslive.R.string.menu_help).setIcon(
				com.galrodex.dominoeslive.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, MENU_RECONNECT, Menu.NONE, com.galrodex.dominoeslive.R.string.menu_reconnect).setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, MENU_CLOSE, Menu.NONE, R.string.menu_close_table).setIcon(
				R.drawable.ic_menu_home);

		if (BaseApplication.getInstance().isDebugBuild()) {
			menu.add(Menu.NONE, MENU_SIMULATE_CURRENT_TURN_ERROR, Menu.NONE,
					"Sim curr trn err").setIcon(R.drawable.ic_menu_home);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Table options can be changed only by a player, and only while isAllPlaying is false.
		menu.findItem(MENU_OPTIONS).setEnabled(state.imPlaying() && !table.isAllPlaying());
		return super.onPrepareOptionsMenu(menu);
	}

	public void onPreferencesClicked(View v) {
		Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
		startActivity(preferencesIntent);
	}

	/**
	 * Every case still falls through to the superclass call after the switch.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_OPTIONS: {
			Intent createIntent = new Intent(this, CreateTableActivity.class);
			createIntent.putExtra("DEFAULT_OPTIONS", table.getOpt());
			startActivityForResult(createIntent, 0);
			break;
		}
		case MENU_PREFERENCES:
			onPreferencesClicked(null);
			break;
		case MENU_HELP: {
			Intent intent = new Intent(this, WebViewActivity.class);
			// WebViewActivity receives the help page path, with its {lang} placeholder, as the
			// extra's key, and true as the value.
			intent.putExtra("file:///android_asset/help/{lang}/help.html", true);
			startActivity(intent);
			break;
		}
		case MENU_RECONNECT:
			Log.d("User requested reconnection");
			reconnect();
			break;
		case MENU_CLOSE:
			showExitDialog();
			break;
		case MENU_SIMULATE_CURRENT_TURN_ERROR:
			getState().simulateCurrentTurnError();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void refreshTableDescription() {
	}

	private void refreshGameRules() {
	}

	private void refreshTickets() {
	}

	/**
	 * Shown only to the table owner while they are playing, between games, and while isAllPlaying
	 * is true. Ownership is checked by comparing the owner id with the current player's pid.
	 */
	private void refreshBanButtonVisibility() {
		Player me = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();

		if (state.imPlaying() && table.getOwner() == me.getPid() && !state.isGameInProgress()
				&& table.isAllPlaying()) {
			banButton.setVisibility(View.VISIBLE);
		} else {
			banButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The top clock is shown to spectators, or whenever isAllPlaying is true.
	 */
	private void refreshTopClockVisibility() {
		if (state.imWatching() || table.isAllPlaying()) {
			clockView.setTopClockVisible(true);
		} else {
			clockView.setTopClockVisible(false);
		}
	}

	private void onOpponentFound() {
		refreshBanButtonVisibility();
		refreshTopClockVisibility();
	}

	private void onOpponentLeft() {
		refreshBanButtonVisibility();
		refreshTopClockVisibility();
	}

	@Override
	public void onPlayersChanged() {
		refreshTableDescription();
		refreshInfoBarButtonsVisibility();

		// An empty black or white seat counts as the opponent having left.
		if (table.getBlackPlayer() == null || table.getWhitePlayer() == null) {
			onOpponentLeft();
		} else {
			onOpponentFound();
		}
	}

	@Override
	public void onPlayersSwap() {
	}

	@Override
	public void onOptionsChanged() {
		refreshGameRules();
		refreshTableDescription();
		refreshTickets();
	}

	@Override
	public void onGameStarted() {
		Log.d("on game started");
		refreshBanButtonVisibility();
		refreshInfoBarButtonsVisibility();
	}

	/**
	 * Also clears the indicator left by an abort request.
	 */
	@Override
	public void onGameFinished() {
		Log.d("on game finished");
		refreshBanButtonVisibility();
		refreshInfoBarButtonsVisibility();
		hideProgressView();
	}

	@Override
	public void onRoundStarted() {
		Log.d("on round started");
	}

	@Override
	public void onRoundFinished() {
		Log.d("on round finished");
		hideProgressView();
	}

	@Override
	public void onTurnChanged(Color playerTurn) {
	}

	@Override
	public void onPhaseChanged() {
	}

	@Override
	public void onScoreChanged() {
	}

	@Override
	public void onOpponentLostConnection() {
	}

	@Override
	public void onOpponentReconnected() {
	}

	/**
	 * Uses the connection-problems indicator, so abort waiting and connection trouble share a
	 * single indicator.
	 */
	private void showProgressView() {
		connectionProblemsIndicator.setVisibility(View.VISIBLE);
	}

	private void hideProgressView() {
		connectionProblemsIndicator.setVisibility(View.GONE);
	}

	@Override
	public void onConnectionProblemsStart() {
		showProgressView();
		// INVISIBLE rather than GONE, so the status line keeps its space in the layout.
		statusLine.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onConnectionProblemsEnd() {
		hideProgressView();
		statusLine.setVisibility(View.VISIBLE);
	}

	@Override
	public void onReject() {
		hideProgressView();
	}

	@Override
	public void onOpenglFinishedInitialization() {
		// Posted with runOnUiThread so the view changes run on the UI thread, whichever thread
		// calls this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusLine.setLayoutParams(gameBoard.getStatusLineLayout());
				screen.setVisibility(View.GONE);
			}
		});
	}
}
