/*
 * Runs a login request in the background and, back on the main thread, turns the response map into
 * session state and navigation. doInBackground builds the request parameters and calls the login
 * action. onPostExecute checks the error code, stores session, user and status flag bits in the
 * shared HTTPClient, and parses pager messages. It then either stops with a pager screen or ban
 * message, or goes on to the bonus and registration checks. Incomplete registration triggers a
 * second background account request before the task finishes. The listener hears start, then
 * cancelled, failed or complete.
 */
package com.syvavex.base.authorization;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.Messenger.MessageBuilder;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.TabBarActivity.Tab;
import com.syvavex.base.authorization.PagerActivity.Challenge;
import com.syvavex.base.authorization.PagerActivity.PagerMessage;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.httpserver.HTTPUserInfo;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player.Flag;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.UDID;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class LoginTask extends AsyncTask<Void, Void, Map<String,String>> {
	/**
	 * Action of the broadcast sent by onLoginCompelte, carrying the user name and session under
	 * the two extra keys below.
	 */
	public static final String ACTION_SET_SESSION = "com.galrodex.gamesuite.SET_SESSION";
	public static final String INTENT_PARAM_SESSION = "session";
	public static final String INTENT_PARAM_USER_NAME = "user";

	/**
	 * Stays null unless setShowsProgressDialog was called before execute, so every hide call has
	 * to tolerate null.
	 */
	private ProgressDialog progressDialog;
	private Context context;
	private String login;
	private String passwd;
	private String session;
	private boolean showProgressDialog;
	/**
	 * Filled by checkPager and passed as Serializable extras to PagerActivity, either on the stop
	 * path or after a completed login.
	 */
	private ArrayList<PagerMessage> messages = new ArrayList<PagerMessage>();
	private ArrayList<Challenge> challenges = new ArrayList<Challenge>();
	/**
	 * Set only when checkPager parses both arrays to the end and finds at least one message or one
	 * challenge for the current game.
	 */
	private boolean hasPagerMessages;
	private boolean hasBonus;
	private String bonusExpiration;
	private String host;
	private int port;
	/**
	 * Stays 0 when the response has no numeric tries value; -1 marks registration complete, and
	 * values above 3 can send the user to VIP signup.
	 */
	private int tries;
	private boolean registrationComplete;
	private OnLoginListener listener;
	
	public LoginTask(Activity context, String login, String password, String session, OnLoginListener listener) {
		this.context = context;
		this.login = login;
		this.passwd = password;
		this.session = session;
		this.listener = listener;
	}

	/**
	 * Has an effect only when called before execute(), because onPreExecute is the only place that
	 * reads the flag.
	 */
	public void setShowsProgressDialog() {
		this.showProgressDialog = true;
	}

	private void showProgressDialog() {
		progressDialog = ProgressDialog.show(context, context.getString(R.string.wait), context.getString(R.string.loading));
	}
	
	private void hideProgressDialog() {
		// Swallowing the exception lets every exit path call this whether or not a dialog was
		// shown or is still attached.
		try { progressDialog.dismiss(); } catch (Exception e) {}
		finally {progressDialog = null;}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if (showProgressDialog) {
			showProgressDialog();
		}
		
		if (listener != null) {
			listener.onLoginStarted();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		hideProgressDialog();
		
		if (listener != null) {
			listener.onLoginCancelled();
		}
	}
	
	/**
	 * Canned login response for testing.
	 */
	private Map<String,String> createTestResponse() {
		HashMap<String, String> response = new HashMap<String, String>();
		response.put("tries", "-1");
		response.put("status", "16704");
		response.put("acct_value", "0.13");
		response.put("name", "Main Hall");
		response.put("bonus", "2012-04-02");
		response.put("port", "15041");
		response.put("host", "203.0.113.27");
		response.put("session", "37926527720338");
		response.put("pager", "{\"messages\":[{\"Message\":\"You've been banned!\", \"TimeStamp\":\"test\"}],\"challenges\":[]}");
		response.put("sign_needed", "0");
		response.put("user_id", "810004173342");
		response.put("usr", "test_user");
		response.put("code", "0");
		response.put("stop", "1");
		return response;
	}
	
	@Override
	protected Map<String,String> doInBackground(Void... params) {
		Map<String,String> result = null;
		
		Map<String,String> p = new HashMap<String,String>();
		p.put("usr", login);
		// A non-empty password means a password login; otherwise the stored session id is sent as
		// sid, e.g. an empty password with session "abc" sends sid=abc.
		if (!TextUtils.isEmpty(passwd)) {
			p.put("password", passwd);
		} else {
			p.put("sid", session);
		}
		p.put("game_id", Integer.toString(Game.getInstance().getGameId()));
		p.put("app", Game.getInstance().getAppIdentifier());
		p.put("lang", BaseApplication.getInstance().getString(R.string.locale));
		p.put("udid", UDID.id());

		
		try {
			// Any exception leaves result null, which onPostExecute reports as a connection
			// problem.
			result = ApiWrapper.requestAction("login", p);
		} catch (Exception e) {
			if (Log.LOG_ENABLED) {
				Log.e("Failed to login");
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Map<String, String> result) {
		super.onPostExecute(result);
		
		if (result == null) {
			hideProgressDialog();
			showConnectionProblemsDialog(context);
			if (listener != null) {
				listener.onLoginFailed();
			}
		} else {
			// A positive code, or a missing or empty session, counts as failure; code 0 (or any
			// non-positive code) with a session goes on to the success path.
			int code = Integer.parseInt(result.get("code"));
			if (code > 0 || !result.containsKey("session") || result.get("session").length() == 0) {
				hideProgressDialog();
				
				// Code 2 reports an expired session and code 75 offers an update through the
				// google_play URL. For other codes a message is shown only when descr is present:
				// codes 22 and 23 get the auth error text, all others the connection error text.
				// The descr text itself is never displayed.
				if (code == 2) {
					MessageBox.show(R.string.error, R.string.login_session_expired);
				} else if (code == 75) {
					showUpdateDialog(context, result.get("google_play"));
				} else if (result.containsKey("descr")) {
					String message;
					if (code == 22 || code == 23) {
						message = context.getString(R.string.login_error_auth);
					} else {
						message = context.getString(R.string.login_connection_error);
					}
					
					MessageBox.show(R.string.error, message);
				}
				
				if (listener != null) {
					listener.onLoginFailed();
				}
			} else {
				// status is a bit field; each Player.Flag mask below is tested with a bitwise AND.
				long flags = Long.parseLong(result.get("status"));
				
				HTTPClient client = HTTPClient.getInstance();
				client.setSession(result.get("session"));
				client.setUser(result.get("usr"));
				// Stores the local input, which is empty or null on a session-id login.
				client.setPassword(passwd);
				client.setUserId(Long.parseLong(result.get("user_id")));
				if (result.containsKey("sign_needed")) {
					int signNeeded = Integer.parseInt(result.get("sign_needed"));
					client.setNeedsSignature(signNeeded != 0);
				} else {
					client.setNeedsSignature(false);
				}
				// Both start false and are set true only by checkRegistrationComplete or by the
				// follow-up account request.
				client.setEmailConfirmed(false);
				client.setRegistrationComplete(false);
				
				HTTPUserInfo info = client.currentUserInfo;
				// A missing acct_value or the literal text "null" leaves the balance null; "0.13"
				// becomes 0.13f.
				info.accountBalance = result.containsKey("acct_value") && !"null".equals(result.get("acct_value")) ? Float.valueOf(Float.parseFloat(result.get("acct_value"))) : null;
				info.userName = client.getUser();
				info.badGuy = ((flags & Flag.BADGUY.value) > 0); 
				info.bonusTickets = ((flags & Flag.PROMO.value) > 0);
				info.isVip = ((flags & Flag.VIP.value) > 0);
				info.canSendLogs = (flags & Flag.ANDRDEBUG.value) > 0;
				info.uid = result.get("user_id");
				info.flags = flags;

				// A stop value of "1" ends the login here, even though the session has already
				// been stored in HTTPClient.
				boolean stop = result.get("stop") != null && result.get("stop").equals("1");
				
				// Parsed before the stop check because the stop path shows these messages instead
				// of the generic ban text.
				checkPager(result);
				
				if (stop) {
					hideProgressDialog();

					if (hasPagerMessages) {
						Intent i  = new Intent(context, PagerActivity.class);
						i.putExtra(PagerActivity.INTENT_PARAM_MESSAGES, messages);
						i.putExtra(PagerActivity.INTENT_PARAM_CHALLENGES, challenges);
						context.startActivity(i);
					} else {
						MessageBox.show(R.string.error, R.string.LOGIN_BANNED);
					}

					if (listener != null) {
						listener.onLoginFailed();
					}

				} else {
					// Bonus state must be recorded before checkRegistrationComplete, which can
					// call onLoginCompelte at once and read hasBonus there.
					checkBonus(result);
					checkRegistrationComplete(result);
				}
			}
		}
	}
	
	
	/**
	 * pager holds a JSON string with messages and challenges arrays. A failure at any point,
	 * including a missing pager key, is only logged. If the messages parse and the challenges then
	 * fail, messages keeps its entries but hasPagerMessages stays false.
	 */
	private void checkPager(Map<String,String> result) {
		try {
			String json = result.get("pager");
			JSONObject obj = new JSONObject(json);
			
			JSONArray arr = obj.getJSONArray("messages");
			for (int i = 0; i < arr.length(); i++) {
				PagerMessage m = new PagerMessage(arr.getJSONObject(i));
				messages.add(m);
			} 
			
			arr = obj.getJSONArray("challenges");
			for (int i = 0; i < arr.length(); i++) {
				Challenge c = new Challenge(arr.getJSONObject(i));
				// Challenges for other games are dropped, so they neither count toward
				// hasPagerMessages nor reach PagerActivity.
				if (c.isRelatedToCurrentGame()) {
					challenges.add(c);
				}
			}
			
			if (challenges.size() > 0 || messages.size() > 0) {
				hasPagerMessages = true;
			}
			
		} catch (Exception e) {
			if (Log.LOG_ENABLED) {
				Log.e("Cannot parse pager messages");
				e.printStackTrace();
			}
		}
	}

	private void checkBonus(Map<String,String> result) {
		if (result.containsKey("bonus")) {
			bonusExpiration = result.get("bonus");
			// Any non-empty value counts as a bonus and is passed unchanged to PromotionActivity
			// as its end_date extra.
			if (!TextUtils.isEmpty(bonusExpiration)) {
				hasBonus = true;
			}
		}
		
	}
	
	private void checkRegistrationComplete(Map<String,String> result) {
		host = result.get("host");
		// host and port are kept for the TCP connection opened in onLoginCompelte.
		port = Integer.parseInt(result.get("port"));
		try {
			// On a missing or non-numeric value tries keeps its previous value (0 at first), so
			// registration counts as incomplete and the account check runs.
			tries = Integer.parseInt(result.get("tries"));
		} catch (NumberFormatException e) {
			Log.w("No tries flag in login response");
		}
		registrationComplete = tries == -1;
		
		if (registrationComplete) {
			hideProgressDialog();

			HTTPClient.getInstance().setRegistrationComplete(registrationComplete);
			HTTPClient.getInstance().setEmailConfirmed(registrationComplete);
			onLoginCompelte();
			if (listener != null) {
				listener.onLoginComplete();
			}
		} else {
			// Runs a second, parameterless account request to learn the email state before
			// finishing.
			new AsyncTask<Void,Void,Map<String,String>>() {

				@Override
				protected Map<String, String> doInBackground(Void... params) {
					Map<String, String> response = null;
					try {
						response = ApiWrapper.requestAction("account", null);
					} catch (Exception e) {
						Log.w("Cannot check registration after login");
					}
					return response;
				}

				@Override
				protected void onPostExecute(Map<String, String> result) {
					super.onPostExecute(result);

					hideProgressDialog();

					// A failed account request is treated as a complete registration with
					// confirmed email, and the login still finishes.
					if (result == null) {
						HTTPClient.getInstance().setRegistrationComplete(true);
						HTTPClient.getInstance().setEmailConfirmed(true);
						onLoginCompelte();
						if (listener != null) {
							listener.onLoginComplete();
						}

					} else {
						String emailVerified = result.get("email_verified");

						// Any email_verified value other than null or "null" means confirmed.
						// Otherwise the presence of email_new marks registration complete with the
						// email still unconfirmed. With neither key, registrationComplete stays
						// false.
						if (emailVerified != null && !emailVerified.equals("null")) {
							HTTPClient.getInstance().setEmailConfirmed(true);
							registrationComplete = true;
						} else if (result.containsKey("email_new")) {
							HTTPClient.getInstance().setEmailConfirmed(false);
							MainHallActivity.IS_EMAIL_CONFIRM = false;
							registrationComplete = true;
						}
						
						HTTPClient.getInstance().setRegistrationComplete(registrationComplete);

						// For example, tries 4 with neither email key opens VipSignupActivity and
						// fails, while tries 2 in the same case still completes the login.
						if (tries > 3 && !registrationComplete) {
							Intent i = new Intent(context, VipSignupActivity.class);
							context.startActivity(i);
							if (listener != null) {
								listener.onLoginFailed();
							}
						} else {
							onLoginCompelte();
							if (listener != null) {
								listener.onLoginComplete();
							}
						}
					}
				}


			}.execute();

		}
	}

	
	/**
	 * Completes a successful login: it broadcasts the session, connects the shared TCP client,
	 * opens the tab bar on the main hall, then stacks the pager and promotion screens on top when
	 * they apply.
	 */
	private void onLoginCompelte() {
		try {
			Intent i = new Intent(ACTION_SET_SESSION);
			i.putExtra(INTENT_PARAM_USER_NAME, HTTPClient.getInstance().getUser());
			i.putExtra(INTENT_PARAM_SESSION, HTTPClient.getInstance().getSession());
			// Only receivers holding the named permission get this broadcast; a failure to send is
			// logged and does not stop the login.
			BaseApplication.getInstance().sendBroadcast(i, "com.galrodex.gamesuite.SINGLE_SIGN_ON");
		} catch (Exception e) {
			Log.w("Cannot send single sign-on notification", e);
		}

		try {
			// If host or connect throws, a connection error is shown and the tab bar is not
			// opened, but the pager and bonus screens below still start.
			TCPClient.getSharedClient().setHost(host, port);
			TCPClient.getSharedClient().connect();

			MainHallActivity.JUST_CONNECTED = true;
			
			Intent tabBar = new Intent(context, TabBarActivity.class);
		    // CLEAR_TOP with SINGLE_TOP reuses an existing tab bar instance and drops the
		    // activities above it, rather than stacking a new copy.
		    tabBar.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    tabBar.putExtra("intent_param_add_screens", EnumSet.of(Tab.MAIN_HALL, Tab.INVITES));
		    tabBar.putExtra("intent_param_switch_to_tab", Tab.MAIN_HALL);
		    context.startActivity(tabBar);
		} catch (Exception e) {
			MessageBox.show(R.string.error, R.string.login_connection_error);
		}

		if (hasPagerMessages) {
			Intent i  = new Intent(context, PagerActivity.class);
			i.putExtra(PagerActivity.INTENT_PARAM_MESSAGES, messages);
			i.putExtra(PagerActivity.INTENT_PARAM_CHALLENGES, challenges);
			context.startActivity(i);
		}

		if (hasBonus) {
			Intent i = new Intent(context, PromotionActivity.class);
			i.putExtra("end_date", bonusExpiration);
			context.startActivity(i);
		}
	}
	

	private void showUpdateDialog(Context context, final String updateUrl) {
		// With a null context no dialog appears, and the caller still reports the login as failed.
		if (context != null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(R.string.login_old_version_title);
			dialog.setMessage(R.string.login_old_version_message);
			dialog.setPositiveButton(R.string.login_old_version_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openMarket(context, updateUrl);
				}
			});
			dialog.setNeutralButton(R.string.login_old_verison_cancel, null);			
			dialog.show();
		}
	}

	private boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity can handle the intent as a default action.
		return list.size() > 0;
	}

	private void openMarket(Context context, String updateUrl) {
		Uri marketUri = Uri.parse(updateUrl);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		// If nothing can open the update URL, a fixed web page is opened instead, chosen by
		// whether the os.name property equals qnx.
		if (isIntentAvailable(context, marketIntent)) {
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			context.startActivity(marketIntent);
		} else {
			if (System.getProperty("os.name").equalsIgnoreCase("qnx")) {
				String url = "http://appworld.blackberry.com/webstore/search/" + URLEncoder.encode(context.getString(R.string.app_name)) + "/";
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); 
			} else {
				context.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("http://games.example/andr/mobile.shtml"))); 
			}
		}
	}



	/**
	 * Posts through Messenger with two options: Settings opens the wireless settings (showing an
	 * error if no activity handles them) and Cancel only dismisses.
	 */
	private void showConnectionProblemsDialog(final Context context) {
		MessageBuilder builder = new MessageBuilder();
		builder.setTitle(context.getString(R.string.error));
		builder.setMessage(context.getString(R.string.login_connection_error));

		builder.addOption(context.getString(R.string.settings), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try { 
					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					MessageBox.show(R.string.error, R.string.settings_error);
				}
			}        	
		});
		builder.addOption(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}        	
		});	

		Messenger.getInstance().postMessage(builder.create());
	}
	
	
	public interface OnLoginListener {
		void onLoginStarted();
		void onLoginCancelled();
		void onLoginComplete();
		/**
		 * Exactly one of the last three callbacks follows onLoginStarted on the paths above.
		 */
		void onLoginFailed(); // either due to login details or connection problems
	}
}
