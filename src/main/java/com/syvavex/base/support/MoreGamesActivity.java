/*
 * Shows a grid of other games; a tap launches an installed game or opens its store page. The list
 * is first built from a JSON string cached in the more_games preferences, or from a built-in
 * default, and then UpdateGamesTask fetches a fresh copy. A fresh copy is shown and written back
 * to the cache only if it parses. parseJson is the single check both paths go through: it requires
 * code 0 and a Games array.
 */
package com.syvavex.base.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreGamesActivity extends BaseActivity {
	
	private GridView gridView;
	private GamesAdapter adapter;
	
	/**
	 * Built from one entry of the Games array. Only Icon, Package and Name are read, other keys
	 * such as GameID are ignored, and a missing key throws.
	 */
	public static class Game {
		private String iconUrl;
		private String packageName;
		private String name;
		
		public Game(JSONObject json) throws JSONException {
			iconUrl = json.getString("Icon");
			packageName = json.getString("Package");
			name = json.getString("Name");
		}
		
		public String getIconUrl() {
			return iconUrl;
		}
		
		public String getPackageName() {
			return packageName;
		}
		
		public String getName() {
			return name;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_games_activity);
		
		gridView = (GridView) findViewById(R.id.gridView);
		adapter = new GamesAdapter(this);
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Game game = adapter.getItem(position);
				try {
					PackageManager manager = getPackageManager();
					// For a game that is not installed, getLaunchIntentForPackage returns null.
					// The next call then throws, and the catch opens the market page instead.
					Intent i = manager.getLaunchIntentForPackage(game.getPackageName());
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					HTTPClient currentUser = HTTPClient.getInstance();
					// The stored login and password are added only for a package signed with the
					// same certificate as this app, and only when both are non-empty.
					if (manager.checkSignatures(MoreGamesActivity.this.getPackageName(), game.getPackageName()) == PackageManager.SIGNATURE_MATCH &&
							!TextUtils.isEmpty(currentUser.getUser()) && 
							!TextUtils.isEmpty(currentUser.getPassword())) {
						i.putExtra("login", currentUser.getUser());
						i.putExtra("password", currentUser.getPassword());
					}
					startActivity(i);
				} catch (Exception e) {
					Uri marketUri = Uri.parse("market://details?id=" + game.getPackageName());
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					startActivity(marketIntent);
				}
			}
			
		});
		
		// The cache is only ever written with text that parsed, so a failure here means the
		// built-in default did not parse; it is raised as a RuntimeException.
		try {
			List<Game> games = parseJson(getCache());
			refresh(games);
		} catch (Exception e) {
			// default json is broken?
			throw new RuntimeException();
		}
		
		// Runs after the cached list is shown, so the grid is never empty while the network
		// request is in flight.
		new UpdateGamesTask().execute();
	}
	
	/**
	 * Replaces the whole adapter contents with the new list.
	 */
	private void refresh(List<Game> newGames) {
		adapter.clear();
		for (Game game : newGames) adapter.add(game);
		adapter.notifyDataSetChanged();
	}
	
	private SharedPreferences getPreferences() {
		// Mode 0 is private mode: the preferences file can be read only by this app.
		return BaseApplication.getInstance().getSharedPreferences("more_games", 0);
	}
	
	private String getCache() {
		// Used only when nothing is cached yet; it has the same shape as the server reply.
		String defaultJson = "{" +
				"\"Games\":[" +
					"{" +
					"\"Icon\":\"http://play-portal.example/andr/BG_GAME.png\"," +
					"\"Package\":\"com.studioa.backgammonlive\"," +
					"\"Name\":\"Backgammon Live\",\"GameID\":5" +
					"}," +
					"{" +
					"\"Icon\":\"http://play-portal.example/andr/mahjong_icon.png\"," +
					"\"Package\":\"com.studiob.mahjongsolitaire\"," +
					"\"Name\":\"Mahjong Solitaire\",\"GameID\":28" +
					"}," +
					"{" +
					"\"Icon\":\"http://play-portal.example/andr/crib/crib_icon.jpg\"," +
					"\"Package\":\"com.studioa.cribbage\"," +
					"\"Name\":\"Cribbage Live\",\"GameID\":4" +
					"}," +
					"{" +
					"\"Icon\":\"http://play-portal.example/andr/pyr/pyr_android.jpg\"," +
					"\"Package\":\"com.studiob.pyramids\"," +
					"\"Name\":\"Pyramids Rush\",\"GameID\":25" +
					"}" +
				"]," +
				"\"code\":0" +
				"}";
		return getPreferences().getString("cache", defaultJson);
	}
	
	private void setCache(String jsonStr) {
		SharedPreferences pr = getPreferences();
		// commit writes to storage before it returns.
		pr.edit().putString("cache", jsonStr).commit();
	}
	
	/**
	 * Throws on a nonzero code, a missing key or text that does not parse. For example,
	 * {"code":0,"Games":[]} gives an empty list.
	 */
	private List<Game> parseJson(String jsonStr) throws JSONException {
		List<Game> games = new ArrayList<Game>();
		JSONObject json = new JSONObject(jsonStr);
		if (json.getInt("code") != 0) throw new JSONException("Code is not equal to 0");
		JSONArray arr = json.getJSONArray("Games");
		for (int i = 0; i < arr.length(); i++) {
			games.add(new Game(arr.getJSONObject(i)));
		}
		return games;
	}
	
	private class UpdateGamesTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... x) {		
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("do", "other_games"));
				HttpResponse response = SharedHTTPClient.executeGet("http://www.play-portal.example/cgi-bin/api.plx", params);
				// Statuses from 200 to 399 are accepted; any other status gives null.
				if (response == null || response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 400)
					return null;
				return InputStreamUtils.toString(response.getEntity().getContent());
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Cannot update more games list");
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A null or unparsable result throws before refresh, so the list already shown stays
			// and the cache is not overwritten.
			try {
				List<Game> games = parseJson(result);
				refresh(games);
				setCache(result);
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Cannot update more games list");
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Passes layout id 0 because getView inflates more_games_cell itself and reuses a recycled
	 * cell when one is passed in.
	 */
	private static class GamesAdapter extends ArrayAdapter<Game> {

		public GamesAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MoreGamesCell cell = (MoreGamesCell) convertView;
			if (cell == null) {
				cell = (MoreGamesCell) LayoutInflater.from(getContext()).inflate(
						R.layout.more_games_cell, parent, false);
			}
			cell.setGame(getItem(position));
			return cell;
		}
		
	}

}
