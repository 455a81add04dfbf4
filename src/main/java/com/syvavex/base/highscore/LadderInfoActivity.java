/*
 * Shows the ladder rank of the current player next to that of another player whose id arrives in
 * the launching intent. onCreate binds the views and renders the rules text. It closes the screen
 * unless the shared TCP client is connected and both players resolve from its data provider;
 * otherwise it fills in names and avatars and calls loadRating. loadRating makes one background
 * API request for both ranks and swaps the progress bars for the rank labels when it finishes. The
 * click handlers open the ladder or forum page in a browser with the HTTP client's user and
 * session, or open the ticket purchase screen.
 */
package com.syvavex.base.highscore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.BuyTicketsActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class LadderInfoActivity extends BaseActivity {
	/**
	 * Intent extra carrying the id of the other player; when it is absent, getIntExtra yields -1,
	 * which is passed to getPlayer as is.
	 */
	public static final String INTENT_PARAM_OTHER_PLAYER_ID = "intent_param_other_player_id";
	
	private TextView otherPlayerName;
	private TextView otherPlayerPosition;
	private ProgressBar otherPlayerPositionProgress;
	
	private TextView myName;
	private TextView myPosition;
	private ProgressBar myPositionProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ladder_info);
		
		otherPlayerName = (TextView) findViewById(R.id.otherPlayerName);
		otherPlayerPosition = (TextView) findViewById(R.id.otherPlayerPosition);
		otherPlayerPositionProgress = (ProgressBar) findViewById(R.id.otherPlayerProgress);
		myName = (TextView) findViewById(R.id.myName);
		myPosition = (TextView) findViewById(R.id.myPosition);
		myPositionProgress = (ProgressBar) findViewById(R.id.myPositionProgress);
		
		TextView rulesText = (TextView) findViewById(R.id.rulesText);
		// The rules string is HTML, so it is parsed into styled text before it is shown.
		Spanned htmlRules = Html.fromHtml(getString(R.string.ladder_rules));
		rulesText.setText(htmlRules);
		// A tap anywhere on the rules text opens the full rules page in the browser.
		rulesText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.boardgames.example/ladder_rules.shtml"));
			    startActivity(browserIntent);
			}
		});
		
		TCPClient client = TCPClient.getSharedClient();
		DataProvider provider = client.getDataProvider();
		
		// Without a live connection the screen closes at once and no view below is filled.
		if (!client.isConnected()) {
			finish();
		} else {
			final Player me = provider.getCurrentPlayer();
			final Player him = provider.getPlayer(getIntent().getIntExtra(INTENT_PARAM_OTHER_PLAYER_ID, -1));
			
			// If either lookup returns null the screen closes before any name, avatar or rank is
			// set.
			if (me == null || him == null) {
				finish();
			} else {
				otherPlayerName.setText(him.getMoneyUsername());
				setAvatar(otherPlayerName, him.getAvatar(Player.AvatarSize.MEDIUM));
				myName.setText(me.getMoneyUsername());
				setAvatar(myName, me.getAvatar(Player.AvatarSize.MEDIUM));
				
				// Names and avatars are set synchronously; only the ranks need a network round
				// trip.
				loadRating(him, me);
			}
		}
	}

	/**
	 * Puts the avatar on the left side of the label; a null bitmap clears any earlier left
	 * drawable so no stale picture stays.
	 */
	private void setAvatar(TextView text, Bitmap bitmap) {
		if (bitmap == null) {
			text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
			text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void loadRating(final Player him, final Player me) {
		// The anonymous task keeps both ranks in its own fields: doInBackground writes them off
		// the UI thread and onPostExecute reads them on it.
		new AsyncTask<Void, Void, Void>() {
			String hisRank;
			String myRank;
			
			@Override
			protected void onPreExecute() {
				// Spinners replace the rank labels while the request runs.
				otherPlayerPositionProgress.setVisibility(View.VISIBLE);
				myPositionProgress.setVisibility(View.VISIBLE);
				otherPlayerPosition.setVisibility(View.GONE);
				myPosition.setVisibility(View.GONE);
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Names are lower-cased before sending; rank1 in the reply belongs to
					// player_name1 (the other player) and rank2 to player_name2 (this player).
					Map<String, String> data = new HashMap<String, String>();
					data.put("game_id", Integer.toString(Game.getInstance().getGameId()));
					data.put("player_name1", him.getName().toLowerCase());
					data.put("player_name2", me.getName().toLowerCase());
					
					Map<String, String> response = ApiWrapper.requestAction("get_ladder_rank2", data);
					hisRank = response.get("rank1");
					myRank = response.get("rank2");
				} catch (Exception ignore) {
					if (Log.LOG_ENABLED) {
						Log.e("Cannot get ranking");
						ignore.printStackTrace();
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// Spinners are hidden on failure too, so the screen does not stay in the loading
				// state.
				otherPlayerPositionProgress.setVisibility(View.GONE);
				myPositionProgress.setVisibility(View.GONE);
				otherPlayerPosition.setVisibility(View.VISIBLE);
				myPosition.setVisibility(View.VISIBLE);
				
				// A dash from the server means no ladder rank and shows a localized text; any
				// other value gets a hash prefix, so 12 becomes #12; an empty or null rank leaves
				// the label unchanged.
				if (!TextUtils.isEmpty(hisRank)) {
					if (hisRank.equals("-")) {
						otherPlayerPosition.setText(getString(R.string.ladder_rank_none));
					} else {
						otherPlayerPosition.setText("#" + hisRank);
					}
				}
				
				if (!TextUtils.isEmpty(myRank)) {
					if (myRank.equals("-")) {
						myPosition.setText(getString(R.string.ladder_rank_none));
					} else {
						myPosition.setText("#" + myRank);
					}
				}	
			}
		}.execute();
	}

	/**
	 * Opens the ladder page in the browser, passing the HTTP client's user URL-encoded and its
	 * session as query values.
	 */
	public void onLadderClicker(View v) {
		HTTPClient client = HTTPClient.getInstance();
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.boardgames.example/cgi-bin/ladder.plx?gid=5&partner=AA&a_usr=%s&a_sid=%s", Uri.encode(client.getUser()), client.getSession())));
	    startActivity(browserIntent);
	}
	
	/**
	 * Works like onLadderClicker but opens the forum, with the forum number taken from the current
	 * game id.
	 */
	public void onForumClicker(View v) {
		HTTPClient client = HTTPClient.getInstance();
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.boardgames.example/cgi-bin/forum.plx?partner=AA&forum=%d&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), Uri.encode(client.getUser()), client.getSession())));
		startActivity(browserIntent);
	}
	
	public void onBuyClicker(View v) {
		Intent i = new Intent(this, BuyTicketsActivity.class);
		startActivity(i);
	}
}
