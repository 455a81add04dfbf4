/*
 * Shows the terms page in a WebView with JavaScript off, and enables the play button only while
 * the agree box is ticked. onResume unticks the box each time the screen returns. Play accepts an
 * invite or joins a table, chosen by an intent extra, and on success opens TabBarActivity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.syvavex.base.authorization;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.model.TCPClient;

public class TermsActivity extends BaseActivity {
	public static final String INTENT_EXTRA_TABLE_ID = "table_id";
	public static final String INTENT_EXTRA_IS_INVITE = "is_invite";

	private WebView terms;
	private CheckBox agreeCheckbox;
	private Button playButton;

	public TermsActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);

		terms = (WebView) findViewById(R.id.terms);
		agreeCheckbox = (CheckBox) findViewById(R.id.agreeCheckbox);
		playButton = (Button) findViewById(R.id.playButton);

		agreeCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						playButton.setEnabled(isChecked);
					}
				});

		// The page language comes from the app's locale string resource.
		String url = "http://www.boardgames-portal.example/cgi-bin/termsandcond.plx?lang=" + getString(R.string.locale);
		terms.getSettings().setJavaScriptEnabled(false);
		terms.loadUrl(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reset on every resume, so agreement has to be given again after leaving the screen.
		agreeCheckbox.setChecked(false);
		playButton.setEnabled(false);
	}

	public void onPlayClicked(View v) {
		int tid = getIntent().getIntExtra(INTENT_EXTRA_TABLE_ID, -1);
		boolean isInvite = getIntent().getBooleanExtra(INTENT_EXTRA_IS_INVITE, false);

		// A missing table id is a caller error and throws instead of passing -1 on.
		if (tid == -1) {
			throw new RuntimeException("You must pass INTENT_EXTRA_TABLE_ID param while starting "
					+ getClass().toString());
		}

		boolean success;
		if (isInvite) {
			success = TCPClient.getSharedClient().getDataProvider().acceptInvite(this, tid, true);
		} else {
			success = TCPClient.getSharedClient().getDataProvider()
					.joinTable(this, tid, TCPClient.JoinMode.PLAY, true);
		}
		// On failure nothing is started and this screen stays open.
		if (success) {
			Intent intent = new Intent(this, TabBarActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	public void onCancelClicked(View v) {
		finish();
	}
}
