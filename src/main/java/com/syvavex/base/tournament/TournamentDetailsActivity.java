/*
 * Shows one tournament's details, lets the user sign up or withdraw, and lets them enter or leave
 * its live room. The tournament arrives as a serialized intent extra; onCreate binds the views and
 * draws it once with updateInterface. Each onResume starts an UpdateTask that fetches bracket
 * JSON, merges it into the same Tournament object and redraws. ToggleTask sends a signup or
 * withdraw action and, on success, starts that same refresh. Two flags, set in each task's
 * onPreExecute and cleared in its onPostExecute on the UI thread, stop a second task of the same
 * kind from starting while one is pending.
 */
package com.syvavex.base.tournament;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.Tournament;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SharedHTTPClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TournamentDetailsActivity extends BaseActivity {
	
	/**
	 * Extra key under which the caller must put a Serializable Tournament; onCreate reads it with
	 * getSerializableExtra and updateInterface dereferences it at once, so the extra is required.
	 */
	public static final String INTENT_PARAM_TOURNAMENT = "tournament";
	
	/**
	 * Single Tournament instance for the screen; UpdateTask mutates it in place through
	 * updateWithJson, and updateInterface, imParticipating and both tasks all read this same
	 * object.
	 */
	private Tournament tournament;
	/**
	 * True between UpdateTask.onPreExecute and onPostExecute; onRefreshClicked checks it, so a
	 * resume or click during a pending fetch starts no second request.
	 */
	private boolean updateInProgress;
	/**
	 * Same guard for ToggleTask, checked by toggleSignup so repeated taps send only one signup or
	 * withdraw request at a time.
	 */
	private boolean toggleSignupInProgress;
	
	private Button signupButton;
	private ProgressBar signupProgress;
	
	private Button refreshButton;
	private ProgressBar refreshProgress;
	
	private Button enterRoomButton;
	private Button exitRoomButton;
	
	
	private TextView startTimeView;
	private TextView pairingView;
	private TextView timeControlView;
	private TextView entryFeeView;
	private TextView descriptonView;
	
	private TextView login;
	private ImageView avatarImage;
	
	private ViewGroup participantsContainer;
	
	private TextView finalsTitle;
	private ViewGroup finalsViewContainer;
	private TournamentGridView finalsView;
	
	private TextView winnerTitle;
	private ViewGroup winnerViewContainer;
	private TournamentGridView winnerView;
	
	private TextView losersTitle;
	private ViewGroup losersViewContainer;
	private TournamentGridView losersView;
	
	private ViewGroup tournamentTableViewContainer;
	private TournamentTableView tournamentTableView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tournament_details_activity);
		
		signupButton = (Button) findViewById(R.id.signupButton);
		signupProgress = (ProgressBar) findViewById(R.id.signupProgress);
		
		refreshButton = (Button) findViewById(R.id.refreshButton);
		refreshProgress = (ProgressBar) findViewById(R.id.refreshProgress);
		
		enterRoomButton = (Button) findViewById(R.id.enterRoomButton);
		// Both room buttons get the same multiply tint on their backgrounds, so they look alike
		// whichever one updateInterface shows.
		enterRoomButton.getBackground().setColorFilter(0x33FF0000, PorterDuff.Mode.MULTIPLY);
		
		exitRoomButton = (Button) findViewById(R.id.exitRoomButton);
		exitRoomButton.getBackground().setColorFilter(0x33FF0000, PorterDuff.Mode.MULTIPLY);
		
		startTimeView = (TextView) findViewById(R.id.startTimeView);
		pairingView = (TextView) findViewById(R.id.pairingView);
		timeControlView = (TextView) findViewById(R.id.timeControlView);
		entryFeeView = (TextView) findViewById(R.id.entryFeeView);
		
		descriptonView = (TextView) findViewById(R.id.descriptionView);
		
		login = (TextView) findViewById(R.id.login);
		avatarImage = (ImageView) findViewById(R.id.avatarImage);
		
		participantsContainer = (ViewGroup) findViewById(R.id.participantsContainer);
		
		finalsTitle = (TextView) findViewById(R.id.finalsBracketTitle);
		finalsViewContainer = (ViewGroup) findViewById(R.id.finalsGraphViewContainer);
		finalsView = (TournamentGridView) findViewById(R.id.finalsGraphView);
		
		winnerTitle = (TextView) findViewById(R.id.winnersBracketTitle);
		winnerViewContainer = (ViewGroup) findViewById(R.id.winnersGraphViewContainer);
		winnerView = (TournamentGridView) findViewById(R.id.winnersGraphView);
		
		losersTitle = (TextView) findViewById(R.id.losersBracketTitle);
		losersViewContainer = (ViewGroup) findViewById(R.id.losersGraphViewContainer);
		losersView = (TournamentGridView) findViewById(R.id.losersGraphView);
		
		// display tournament tables
		tournamentTableViewContainer = (ViewGroup) findViewById(R.id.tournamentTableViewContainer);
		tournamentTableView = (TournamentTableView) findViewById(R.id.tournamentTableGraphView);
		
		tournament = (Tournament) getIntent().getSerializableExtra(INTENT_PARAM_TOURNAMENT);
		
		// First render uses the data passed in the intent; fresher data comes from the UpdateTask
		// that onResume starts right after.
		updateInterface();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume follows onCreate and every return to this screen, so the tournament is
		// refetched each time it becomes visible; null is passed because no view triggered it.
		onRefreshClicked(null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Rebuilds every view from tournament and can be called repeatedly: it clears old participant
	 * cells and hides all bracket views before showing the ones the current grid needs. Called
	 * from onCreate and after each UpdateTask.
	 */
	private void updateInterface() {
		startTimeView.setText(tournament.getStartTime());
		// INVISIBLE rather than GONE, so the pairing slot keeps its space in the layout when there
		// is no pairing type.
		if (tournament.getPairingType() == null) {
			pairingView.setVisibility(View.INVISIBLE);
		}
		else {
			pairingView.setVisibility(View.VISIBLE);
			pairingView.setText(tournament.getPairingType().getTitle());
		}
		
		timeControlView.setText(tournament.getTimeControl());
		entryFeeView.setText(tournament.getEntryFee());
		descriptonView.setText(tournament.getDescription());
		login.setText(tournament.getTournamentDirectorName());
		// Director avatar is loaded by id; the image is set only when the listener is called back.
		AvatarsManager.INSTANCE.loadAvatar(tournament.getTournamentDirectorId(), new AvatarsManager.OnAvatarLoadedListener() {
			public void onAvatartLoaded(long playerId, Bitmap avatar) {
				avatarImage.setImageBitmap(avatar);
			}
		});
		
		if (tournament.getParticipants().size() == 0) {
			participantsContainer.setVisibility(View.GONE);
		}
		else {
			participantsContainer.setVisibility(View.VISIBLE);
			// Keeps the first child and removes every cell from an earlier render, so refreshes do
			// not duplicate rows; with the first child plus 4 old cells, childCount is 5 and 4
			// views are removed starting at index 1.
			participantsContainer.removeViews(1, participantsContainer.getChildCount()-1);
			LayoutInflater inflater = LayoutInflater.from(this);
			for (Tournament.Participant p : tournament.getParticipants()) {
				// Inflated against the container to get its layout params but not attached
				// (false), because the cell is added explicitly on the next lines.
				ParticipantCell cell = (ParticipantCell) inflater.inflate(R.layout.tournament_participant_cell, participantsContainer, false);
				cell.setParticipant(p);
				participantsContainer.addView(cell);
			}
		}
		
		// Signup and withdraw are only possible while the tournament is PENDING; the label follows
		// the current membership, so after a successful toggle and refresh it flips.
		if (tournament.getStatus() == Tournament.Status.PENDING) {
			signupButton.setVisibility(View.VISIBLE);
			if (imParticipating()) {
				signupButton.setText(R.string.tournament_withdraw);
			}
			else {
				signupButton.setText(R.string.tournament_signup);
			}
		}
		else {
			signupButton.setVisibility(View.GONE);
		}
		
		// Everything bracket-related is hidden first, so a grid type change between refreshes
		// leaves no stale view visible.
		finalsTitle.setVisibility(View.GONE);
		finalsView.setVisibility(View.GONE);
		finalsViewContainer.setVisibility(View.GONE);
		winnerTitle.setVisibility(View.GONE);
		winnerView.setVisibility(View.GONE);
		winnerViewContainer.setVisibility(View.GONE);
		losersTitle.setVisibility(View.GONE);
		losersView.setVisibility(View.GONE);
		losersViewContainer.setVisibility(View.GONE);
		tournamentTableViewContainer.setVisibility(View.GONE);
		tournamentTableView.setVisibility(View.GONE);
		
		
		// A grid replaces the participant list. If the grid is none of the three known types, the
		// participants stay hidden and no bracket is shown.
		if (tournament.getGrid() != null) {
			participantsContainer.setVisibility(View.GONE);

			// Single elimination uses only the winners view and its container; the winners title
			// stays hidden.
			if (tournament.getGrid() instanceof Tournament.SingleElimGrid) {
				Tournament.SingleElimGrid trn = (Tournament.SingleElimGrid) tournament.getGrid();
				winnerView.setVisibility(View.VISIBLE);
				winnerViewContainer.setVisibility(View.VISIBLE);
				winnerView.setGrid(trn);
			}
			else if (tournament.getGrid() instanceof Tournament.DoubleElimGrid) {
				Tournament.DoubleElimGrid trn = (Tournament.DoubleElimGrid) tournament.getGrid();
				finalsTitle.setVisibility(View.VISIBLE);
				finalsView.setVisibility(View.VISIBLE);
				finalsViewContainer.setVisibility(View.VISIBLE);
				winnerTitle.setVisibility(View.VISIBLE);
				winnerView.setVisibility(View.VISIBLE);
				winnerViewContainer.setVisibility(View.VISIBLE);
				losersTitle.setVisibility(View.VISIBLE);
				losersView.setVisibility(View.VISIBLE);
				losersViewContainer.setVisibility(View.VISIBLE);
				
				finalsView.setGrid(trn.getFinalsBracket());
				winnerView.setGrid(trn.getWinnersBracket());
				losersView.setGrid(trn.getLosersBracket());
				// Only losersView is given setLosersBracket(true); the finals and winners views
				// are not given this flag here.
				losersView.setLosersBracket(true);
			} else if (tournament.getGrid() instanceof Tournament.RoundRobinGrid) {
				tournamentTableViewContainer.setVisibility(View.VISIBLE);
				tournamentTableView.setVisibility(View.VISIBLE);
				tournamentTableView.setGrid((Tournament.RoundRobinGrid) tournament.getGrid());
			}
		}
		// Current player may be null; the admin check below guards against that.
		Player player = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
		
		// Room buttons appear for a participant while the tournament is not FINISHED, or for an
		// admin in any status; a participant of a finished tournament who is not an admin sees
		// neither.
		if ((imParticipating() && tournament.getStatus() != Tournament.Status.FINISHED) || (player != null && player.isAdmin())) {
			TCPClient client = TCPClient.getSharedClient();
			// Compares ids with the tournament the shared TCP client is currently in: a match
			// shows exit, otherwise enter, so exactly one of the two is visible.
			if (client.getTournament() != null && client.getTournament().getTourneyId() == tournament.getTourneyId()) {
				exitRoomButton.setVisibility(View.VISIBLE);
				enterRoomButton.setVisibility(View.GONE);
			}
			else {
				enterRoomButton.setVisibility(View.VISIBLE);
				exitRoomButton.setVisibility(View.GONE);
			}
		}
		else {
			enterRoomButton.setVisibility(View.GONE);
			exitRoomButton.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Takes a View so it fits a click-handler signature; onResume calls it with null. Does nothing
	 * while a refresh is already running.
	 */
	public void onRefreshClicked(View v) {
		if (!updateInProgress) {
			new UpdateTask().execute();
		}
	}
	
	/**
	 * Linear scan matching the logged-in user id from HTTPClient against each participant's
	 * userId; an empty list gives false.
	 */
	private boolean imParticipating() {
		long myId = HTTPClient.getInstance().getUserId();
		for (Tournament.Participant p : tournament.getParticipants()) {
			if (p.userId == myId) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A first withdraw is always sent unforced; the forced retry only comes from the dialog in
	 * showWidthdrawWarning.
	 */
	public void toggleSignup(View v) {
		if (!toggleSignupInProgress) {
			if (imParticipating()) {
				withdraw(false);
			}
			else {
				signup();
			}
		}
	}
	
	private void signup() {
		new ToggleTask("tourney_signup", false).execute();
	}
	
	/**
	 * When forced is true, ToggleTask adds "force" = "1" to the request.
	 */
	private void withdraw(boolean forced) {
		new ToggleTask("tourney_withdraw", forced).execute();
	}
	
	/**
	 * Shown only while this activity is the current one, because the task can finish after the
	 * user has left the screen.
	 */
	private void proposeTickets() {
		if (BaseActivity.getCurrentActivity() == this) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.tournament_error_no_money);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.buy_tickets, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Context context = TournamentDetailsActivity.this;
					MainHallActivity.buyTickets(context);
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Shown for result code 74; confirming resends the withdraw with forced set to true.
	 */
	private void showWidthdrawWarning() {
		if (BaseActivity.getCurrentActivity() == this) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.tournament_error_loose_half);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					withdraw(true);
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Sends one action named by method ("tourney_signup" or "tourney_withdraw") for this
	 * tournament and maps the numeric result code to UI feedback.
	 */
	private class ToggleTask extends AsyncTask<Void, Void, Integer> {
		private String method;
		private boolean forced;
		
		public ToggleTask(String method, boolean forced) {
			this.method = method;
			this.forced = forced;
		}
		
		@Override
		protected void onPreExecute() {
			toggleSignupInProgress = true;
			signupButton.setVisibility(View.INVISIBLE);
			signupProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... x) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("tid", Long.toString(tournament.getTourneyId()));
				if (forced) {
					params.put("force", "1");
				}
				// Any failure here, whether from the request, a missing "code" entry or a
				// non-numeric value, turns into 999, which falls to the default case and shows the
				// unknown-error message.
				return Integer.parseInt(ApiWrapper.requestAction(method, params).get("code"));
			}
			catch (Exception e) {
				return 999;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Balance is refreshed on every result, failures included, before the UI is restored.
			HTTPClient.getInstance().refreshBalance();
			toggleSignupInProgress = false;
			signupButton.setVisibility(View.VISIBLE);
			signupProgress.setVisibility(View.INVISIBLE);
			
			// Unboxing cannot fail because doInBackground always returns a non-null Integer.
			int code = result;
			// Code 0 is success; the refresh reloads the participant list so the button label and
			// room buttons update.
			if (code == 0) {
				onRefreshClicked(null);
			} else {
				int titleRes = R.string.error;
				// 0 means no message box: codes 60 and 65 open the buy-tickets dialog and 74 opens
				// the withdraw warning, and all three leave messageRes at 0.
				int messageRes = 0;
				switch (code) {
				case 59:
					messageRes = R.string.tournament_error_no_tourney_id;
					break;
				case 60:
					proposeTickets();
					break;
				case 61:
					messageRes = R.string.tournament_error_tourney_is_locked;
					break;
				case 62:
					messageRes = R.string.tournament_error_tourney_not_found;
					break;
				case 63:
					messageRes = R.string.tournament_error_tourney_not_pendinig;
					break;
				case 64:
					messageRes = R.string.tournament_error_already_signed_up;
					break;
				case 65:
					proposeTickets();
					break;
				case 68:
					messageRes = R.string.tournament_error_already_started;
					break;
				case 69:
					messageRes = R.string.tournament_error_no_tourney_id;
					break;
				case 70:
					messageRes = R.string.tournament_error_incorrect_tourney_id;
					break;
				case 71:
					messageRes = R.string.tournament_error_tourney_not_pendinig;
					break;
				case 72:
					messageRes = R.string.tournament_error_not_signed_up;
					break;
				case 73:
					messageRes = R.string.tournament_error_already_started;
					break;
				case 74:
					showWidthdrawWarning();
					break;
				default:
					messageRes = R.string.tournament_error_unknown;
					break;
				}
				// Message box is only shown if this activity is still in front.
				if (messageRes != 0 && BaseActivity.getCurrentActivity() == TournamentDetailsActivity.this) {
					MessageBox.show(TournamentDetailsActivity.this, titleRes, messageRes);
				}
			}
		}
	}
	
	/**
	 * Fetches the tournament's bracket data as a raw JSON string over HTTP GET and applies it on
	 * the UI thread.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateInProgress = true;
			refreshButton.setVisibility(View.INVISIBLE);
			refreshProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... x) {
			// Query carries the tournament id, game id, user name, session id and the
			// "tourney_brackets" action.
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tid", Long.toString(tournament.getTourneyId())));
			params.add(new BasicNameValuePair("gameid", Integer.toString(Game.getInstance().getGameId())));
			params.add(new BasicNameValuePair("usr", HTTPClient.getInstance().getUser()));
			params.add(new BasicNameValuePair("sid", HTTPClient.getInstance().getSession()));
			params.add(new BasicNameValuePair("do", "tourney_brackets"));
			
			try {
				HttpResponse response = SharedHTTPClient.executeGet("https://www.boardgames.example/cgi-bin/api.plx", params);
				// A null response or any status other than 200 falls through to return null.
				if (response != null && response.getStatusLine().getStatusCode() == 200) {
					InputStream content = response.getEntity().getContent();
					String json = InputStreamUtils.toString(content);
					return json;
				}
			}
			catch (Exception e) {
				if (Log.LOG_ENABLED) {
					e.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			updateInProgress = false;
			refreshButton.setVisibility(View.VISIBLE);
			refreshProgress.setVisibility(View.INVISIBLE);
			
			try {
				// A null result or malformed JSON throws here and is caught, leaving tournament
				// unchanged.
				JSONObject obj = new JSONObject(result);
				tournament.updateWithJson(obj);
			}
			catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Cannot update tournament");
					e.printStackTrace();
				}
			}
			
			// Redraws even when the update failed, so the refresh button state and views stay
			// consistent with the unchanged data.
			updateInterface();
		}
	}
	
	/**
	 * Joins the tournament on the shared TCP client, then brings TabBarActivity forward; CLEAR_TOP
	 * with SINGLE_TOP reuses an existing instance and finishes the activities above it.
	 */
	public void enterTournamentRoom(View v) {
		TCPClient client = TCPClient.getSharedClient();
		client.connectToTournament(tournament);
		
		Intent i = new Intent(this, TabBarActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
	}
	
	
	/**
	 * Mirror of enterTournamentRoom: leaves the room on the shared client, then returns to
	 * TabBarActivity with the same flags.
	 */
	public void exitTournamentRoom(View v) {
		TCPClient client = TCPClient.getSharedClient();
		client.leaveTournamentRoom();
		
		Intent i = new Intent(this, TabBarActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
	}
}
