/*
 * Loads a server-side prize calculator for one tournament into a WebView. The tournament arrives
 * as a serializable extra. Its entry fee and its pairing type's server value fill the two integer
 * slots of the URL.
 */
package com.syvavex.base.tournament;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

import java.util.Locale;

/**
 * Activity that shows calculator for expected tournament return prize.
 */
public class TournamentCalculatorActivity extends BaseActivity 
{
	public static final String INTENT_PARAM_TOURNAMENT = "tournament";
	
	private static final String URL = "http://www.gamesite.example/cgi-bin/calc.plx?fee=%d&ps=%d&app=1";
	
	private Tournament tournament;
	
	private WebView webview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webview_layout);
		
		tournament = (Tournament)getIntent().getSerializableExtra(INTENT_PARAM_TOURNAMENT);
		webview = (WebView)findViewById(R.id.webview);
		// Locale.US keeps the %d digits ASCII whatever the device locale; for example, a fee of 10
		// and a server value of 2 give fee=10&ps=2.
		webview.loadUrl(String.format(Locale.US, URL, this.tournament.getEntryFeeVal(), this.tournament.getPairingType().getServerVal()));
        webview.getSettings().setJavaScriptEnabled(true);
	}

	public void cancelButtonClick(View v)
	{
		finish();
	}
}
