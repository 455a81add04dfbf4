/*
 * Downloads the top-players HTML page, cuts out up to three result tables and shows one of them at
 * a time in a WebView. onCreate shows a progress dialog, and onResume starts DownloadPageTask when
 * a connection is available. The task fills the tables array in the background. On the UI thread
 * it then configures the WebView with the first table and dismisses the dialog. The three button
 * handlers switch the displayed table through showTable, which does nothing until the WebView has
 * been set up.
 */
package com.syvavex.base.highscore;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SharedHTTPClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public class TopPlayersActivity extends BaseActivity{
	public static final int GC_GAMEID = 5;
	public static final String GC_URL_TOP_PLAYERS = "http://www.boardgames.example/cgi-bin/top_players.plx?gameid=" + GC_GAMEID + "&partner=GC";
	ProgressDialog progressDialog; 
	WebView webview;
	Button tourneysButton;
	Button miniTourneysButton;
	Button freeGamesButon;
	/**
	 * Filled in the order the tables appear in the page; index 0 is the one shown first.
	 */
	String tables[] = new String[3]; // three tables
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_players_layout);	
		// Dismissed at the end of DownloadPageTask.onPostExecute.
		progressDialog = ProgressDialog.show(TopPlayersActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.wait));
	}

	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The download runs on each resume, but only when notifyUserIfNoConnection returns false.
		if (!InternetConnection.notifyUserIfNoConnection(TopPlayersActivity.this))
			new DownloadPageTask().execute();
	}
	private class DownloadPageTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
		
			try {
				HttpResponse resp = SharedHTTPClient.executeGet(GC_URL_TOP_PLAYERS, null);
				// Only an HTTP 200 reply is parsed; any other status falls through to return
				// false.
				if (resp.getStatusLine().getStatusCode() == 200) {
					
					StringBuilder sb = new StringBuilder();
					InputStream is = resp.getEntity().getContent();
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line = null;
					while((line = reader.readLine()) != null) {
						// Lines are joined without separators, so the HTML is searched as one long
						// string.
						sb.append(line);
					}
					reader.close();
					is.close();
				  
					String response = sb.toString();
					
					//Handle window opening screen
					response = response.replaceAll("',300,40\\)", "");
					// Together with the line above, removes the OpenW popup call around each link
					// so only its target URL stays in the markup.
					response = response.replaceAll("javascript:OpenW\\('", "");				
				
					int startIndex = -1;
					int endIndex = -1;			
					// Start tag that marks each ranking table; the search below resumes one
					// character past each hit, so every occurrence is found in page order.
					String match = "<table border=\"1\" leftmargin=\"20\" align=center>";
					
					int	i = 0;
					while((startIndex = response.indexOf(match, startIndex + 1)) != -1){
				 			// Each fragment runs from the start tag up to, but not including, its
				 			// closing tag, and line-break tags are dropped from it.
				 			endIndex = response.indexOf("</table>", startIndex + 1);
				 			String currentTable = response.substring(startIndex, endIndex).replaceAll("<BR>", "");
				 			//Strip the table caption from each HTML fragment
			 				int captionTagIndex = currentTable.indexOf("caption");
			 				if(captionTagIndex > -1 ){ 
			 					tables[i] = currentTable.substring(0 ,captionTagIndex );
			 					captionTagIndex = currentTable.indexOf("</caption");
			 					tables[i] +=  currentTable.substring(captionTagIndex +  7);
			 				} else {	
			 					tables[i] = currentTable;
			 				}
			 				i++;														
					}				
					return true;
				}			
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Cannot download top players");
					e.printStackTrace();
				}
			}
			return false;
		}
			
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (result) {
				// The WebView is assigned only here, so the table buttons have no effect until a
				// download succeeds.
				webview = (WebView) findViewById(R.id.webview);
				webview.setWebViewClient(new UserProfileWebViewClient());
				// JavaScript stays off; the popup wrappers were already stripped from the links
				// during parsing.
				webview.getSettings().setJavaScriptEnabled(false);
				webview.getSettings().setLoadWithOverviewMode(true);
				webview.getSettings().setUseWideViewPort(true);
				webview.getSettings().setSupportZoom(true);
				webview.getSettings().setBuiltInZoomControls(true);
				
				// The base URL lets relative links and images in the fragment resolve against the
				// site.
				webview.loadDataWithBaseURL("http://www.boardgames.example/", tables[0] , "text/html", "UTF-8", null);
				
			} else {
				// On failure an error box asks the user to retry; the progress dialog is dismissed
				// in both cases.
				MessageBox.show(TopPlayersActivity.this, getString(R.string.error), getString(R.string.try_again));
			}
			
			progressDialog.dismiss();
		}
	
	}
	
	/**
	 * Loads the table at index into the WebView with the same base URL as the first load; the
	 * buttons pass 0 to 2, matching the three array slots.
	 */
	private void showTable(int index ){
		if (webview == null)
			return;
		webview.loadDataWithBaseURL("http://www.boardgames.example/", tables[ index ] , "text/html", "UTF-8", null);	
	}
	
	public void showMiniTourneys(View view){
		showTable(0);		
	}	
	public void showTourneys(View view ){
		showTable(1);
	}
	public void showFreeGames(View view ){
		showTable(2);
	}

	
	/**
	 * Keeps link navigation inside the WebView by loading each clicked URL itself and reporting
	 * the load as handled.
	 */
	class UserProfileWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;

		}
	}
	
}
