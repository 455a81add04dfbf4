/*
 * Holds the logged-in user's credentials and account flags in a single enum instance, and copies
 * user and session into ApiWrapper and the shared TCP client whenever they are set. It also polls
 * the account balance: startBalanceAutorefresh schedules a runnable on the main looper that calls
 * refreshBalance every 30 seconds while user and session are set. refreshBalance fetches the
 * account action in the background. On the UI thread it then updates the stored balance and the
 * current player's account, and offers a reconnect when the balance moved by more than half a
 * unit.
 */
package com.syvavex.base.httpserver;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;

import java.util.Map;

public enum HTTPClient {
	INSTANCE;
	
	/**
	 * Bound to the main looper, so the refresh runnable, and the AsyncTask it starts, run from the
	 * UI thread.
	 */
	private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	
	private String user = null;
	private String session = null;
	private String passwd = null;
	private long userId;
	
	private boolean registrationComplete;
	private boolean emailConfirmed;
	private boolean needsSignature;
	
	private boolean balanceChangedSignificantly;
	
	/**
	 * Reschedules itself only after a refresh made while both user and session are non-null, so
	 * clearing either one stops the polling at its next tick.
	 */
	private Runnable refreshBalanceRunnable = new Runnable() {
		@Override
		public void run() {
			if (user != null && session != null) {
				refreshBalance();
				mainLoopHandler.postDelayed(refreshBalanceRunnable, 30 * 1000); //30 seconds
			}
		}
	};
	
	/**
	 * Public and non-final; refreshBalance null-checks it before reading or updating the stored
	 * balance.
	 */
	public HTTPUserInfo currentUserInfo = new HTTPUserInfo();
	
	public static HTTPClient getInstance() {
		return INSTANCE;
	}
	
	public void setSession(String session) {
		this.session = session;
		ApiWrapper.setSession(session);
		TCPClient.getSharedClient().setSession(session);
		
		// A new session resets the significant-change flag that refreshBalance sets.
		balanceChangedSignificantly = false;
	}
	
	public void setUser(String user) {
		this.user = user;
		ApiWrapper.setUser(user);
		TCPClient.getSharedClient().setUser(user);
	}
	
	public void setPassword(String passwd) {
		this.passwd = passwd;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public long getUserId() {
		return userId;
	}
	
	public String getSession() {
		return session;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getPassword() {
		return passwd;
	}

	public boolean isRegistrationComplete() {
		return registrationComplete;
	}

	public void setRegistrationComplete(boolean registrationComplete) {
		this.registrationComplete = registrationComplete;
	}

	public boolean isEmailConfirmed() {
		return emailConfirmed;
	}

	public void setEmailConfirmed(boolean emailConfirmed) {
		this.emailConfirmed = emailConfirmed;
	}

	public boolean needsSignature() {
		return needsSignature;
	}

	public void setNeedsSignature(boolean needsSignature) {
		this.needsSignature = needsSignature;
	}
	
	public void startBalanceAutorefresh() {
		// Removing pending callbacks first keeps repeated calls from starting parallel polling
		// loops; the first refresh runs 30 seconds later, not immediately.
		mainLoopHandler.removeCallbacks(refreshBalanceRunnable);
		mainLoopHandler.postDelayed(refreshBalanceRunnable, 30 * 1000); //30 seconds
	}
	
	/**
	 * Posts a warning through Messenger with a reconnect option, which calls TCPClient.reconnect
	 * and ignores any failure, and a cancel option with no action.
	 */
	public static void showReconnectionRequaredDialog() {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(BaseApplication.getInstance().getString(R.string.warning));
		builder.setMessage(BaseApplication.getInstance().getString(R.string.reconnection_balance_outdated));
		builder.addOption(BaseApplication.getInstance().getString(R.string.menu_reconnect), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					TCPClient.getSharedClient().reconnect();
				} catch (Exception ignore) {}
			}
		});
		builder.addOption(BaseApplication.getInstance().getString(R.string.cancel), null);
		
		Messenger.getInstance().postMessage(builder.create());
	}
	
	public void setBalanceDidChange(boolean didChange) {
		balanceChangedSignificantly = didChange;
	}
	
	public boolean didBalanceChange() {
		return balanceChangedSignificantly;
	}
	
	public void refreshBalance() {
		new AsyncTask<Void, Void, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> map = null;
				
				try {
					// Any request failure yields null, and onPostExecute then changes nothing.
					map = ApiWrapper.requestAction("account", null);
				} catch (Exception ignore) {}
				
				return map;
			}
			
			@Override
			protected void onPostExecute(Map<String, String> result) {
				if (result != null) {
					float balance = 0;
					try {
						// A missing or non-numeric acct_value falls back to the stored balance, so
						// the delta below is 0 and no dialog appears.
						balance = Float.parseFloat(result.get("acct_value"));
					} catch (Exception ex) {
						balance = HTTPClient.this.currentUserInfo == null ? 0 : HTTPClient.this.currentUserInfo.accountBalance;
					}
					
					if (HTTPClient.this.currentUserInfo != null) {
						float delta = Math.abs(balance - HTTPClient.this.currentUserInfo.accountBalance);
						
						final float TICKETS_COMPARISON_THRESHOLD = 0.5f;
						
						// Example: a stored 10.0 and a fetched 10.4 give a delta of 0.4 and no
						// dialog; a fetched 11.0 gives 1.0, which sets the flag and shows the
						// reconnect dialog.
						if (delta > TICKETS_COMPARISON_THRESHOLD) {
							HTTPClient.this.balanceChangedSignificantly = true;
							showReconnectionRequaredDialog();
						}
						
						// The new balance is stored even after a dialog, so the next poll compares
						// against it and the same change does not prompt twice.
						HTTPClient.this.currentUserInfo.accountBalance = balance;
					}
					
					// The current player's account mirrors the fetched balance whenever the data
					// provider has a current player.
					Player me = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
					
					if (me != null) {
						me.setAccount(balance);
					}
				}
			}
		}.execute();
	}
}
