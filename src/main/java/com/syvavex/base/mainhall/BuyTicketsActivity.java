/*
 * Shows a ticket-purchase web page in a WebView, signed in with the user name and session taken
 * from the shared HTTPClient. A progress bar is shown while each page loads. One specific link is
 * intercepted and opens a help page in WebViewActivity; every other link gets the WebViewClient
 * default handling. The back key steps back through the web history before it leaves the activity.
 */
package com.syvavex.base.mainhall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Log;

public class BuyTicketsActivity extends BaseActivity {

	private WebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_tickets_activity);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView = (WebView) findViewById(R.id.webView);

		// Stays hidden until onPageStarted shows it; onPageFinished and onReceivedError both hide
		// it again, so a failed load does not leave it spinning.
		progressBar.setVisibility(View.INVISIBLE);
		
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				
				// The match ignores case. Returning true stops the WebView from loading this
				// address itself, so the help page opens in its own activity instead.
				if (url.equalsIgnoreCase("http://www.boardhall.example/ontickets.html")) {
					Intent intent = new Intent(BuyTicketsActivity.this, WebViewActivity.class);
					intent.putExtra("file:///android_asset/help/{lang}/ontickets.html", true);
					startActivity(intent);
					handled = true;
				} else {
					// The base WebViewClient returns false, which lets the WebView load the link
					// in place.
					handled = super.shouldOverrideUrlLoading(view, url);
				}
				
				return handled;
			}
			
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// The query string carries the user's session, so it is kept out of the log
				Log.d("Loading url: " + (url == null ? null : url.replaceAll("\\?.*$", "")));
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				progressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				progressBar.setVisibility(View.INVISIBLE);
			}
		};
		
		webView.setWebViewClient(webViewClient);

		WebChromeClient webChromeClient = new WebChromeClient();
		webView.setWebChromeClient(webChromeClient);

		HTTPClient httpClient = HTTPClient.getInstance();
		httpClient.startBalanceAutorefresh();

		webView.getSettings().setJavaScriptEnabled(true);
		// Both values are URI-encoded, so an '&' or '=' inside a name or session cannot break the
		// query string.
		webView.loadUrl(String.format(
				"https://secure2.boardhall.example/exec/add.plx?partner=AA&a_usr=%s&a_sid=%s",
				Uri.encode(httpClient.getUser()), Uri.encode(httpClient.getSession())));

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// While the WebView has history, Back only goes back a page. Only once there is no history
		// does the default handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	/**
	 * Ends the activity at once, whatever web history remains.
	 */
	public void onCloseClicked(View v) {
		finish();
	}

}
