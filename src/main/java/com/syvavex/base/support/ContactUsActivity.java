/*
 * Shows a support contact form and sends it to the server. The name and e-mail fields are
 * pre-filled from the account where possible, and a topic is picked from categories fetched from
 * the server. onResume starts InitializaztionTask until one run succeeds. That task stores the
 * server key and fills categoriesList, and SubmitTask later reads both. submit checks the fields
 * in a fixed order and starts SubmitTask only when all of them pass. selectedCategoryIndex is
 * shared by the picker dialog, submit and SubmitTask; it stays -1 until a topic is chosen, and
 * submit refuses to send while it is -1.
 */
package com.syvavex.base.support;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.GameConfig;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.AdvancedLogger;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.SharedHTTPClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ContactUsActivity extends BaseActivity {
	
	/**
	 * One support topic: the server's key for it, which is sent back as the category field, and
	 * the label shown in the picker.
	 */
	private static class Category {
		String id;
		String name;
		
		Category(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}
	
	private Button submitButton;
	private EditText nameEdit;
	private EditText loginEdit;
	private EditText emailEdit;
	private EditText issueEdit;
	private Button gameEdit; // read-only
	/**
	 * Shows the chosen topic's name; a tap opens the picker rather than editing text.
	 */
	private Button topicEdit; // read-only
	private EditText commentEdit;
	
	/**
	 * Index into categoriesList, or -1 when no topic is chosen yet. It changes as soon as the
	 * picker wheel scrolls, and the picker puts it back on cancel.
	 */
	private int selectedCategoryIndex = -1;
	/**
	 * Filled by InitializaztionTask in the order the server's keys come back. It is empty until
	 * then, so the picker shows nothing and its OK button does nothing.
	 */
	private List<Category> categoriesList = new LinkedList<Category>();
	
	/**
	 * Comes from the initialization response and is sent back unchanged as the key part of each
	 * submission.
	 */
	private String key;
	
	/**
	 * Set only after a full successful load, so each onResume tries again until one run succeeds.
	 */
	private boolean initialized;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us);
		
		submitButton = (Button) findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		loginEdit = (EditText) findViewById(R.id.loginEdit);
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		issueEdit = (EditText) findViewById(R.id.issueEdit);
		gameEdit = (Button) findViewById(R.id.gameEdit);
		topicEdit = (Button) findViewById(R.id.topicEdit);
		commentEdit = (EditText) findViewById(R.id.commentEdit);
		
		// A logged-in user's name is shown locked; with no user, the whole login row is hidden.
		HTTPClient client = HTTPClient.getInstance();
		if (!TextUtils.isEmpty(client.getUser())) {
			loginEdit.setText(client.getUser());
			loginEdit.setFocusable(false);
			loginEdit.setFocusableInTouchMode(false);
			loginEdit.setClickable(false);
			loginEdit.setEnabled(false);
		} else {
			findViewById(R.id.loginContainer).setVisibility(View.GONE);
		}
		
		// The game field always shows this app's name and cannot be edited.
		gameEdit.setText(BaseApplication.getInstance().getString(R.string.game_name));
		gameEdit.setFocusable(false);
		gameEdit.setFocusableInTouchMode(false);
		gameEdit.setClickable(false);
		
		topicEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTopicsPicker();
			}
		});
		
		TextView termsText = ((TextView) findViewById(R.id.terms));

		// The terms text is rendered from an HTML string resource; a tap anywhere on it opens
		// WebViewActivity with the terms URL flag.
		Spanned html = Html.fromHtml(getString(R.string.contact_us_conditions));
		termsText.setText(html);
		
		termsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent termsIntent = new Intent(ContactUsActivity.this, WebViewActivity.class);
				termsIntent.putExtra(WebViewActivity.INTENT_PARAM_USE_TERMS_URL, true);
				startActivity(termsIntent);
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A failed load leaves initialized false, so returning to the activity starts the load
		// again.
		if (!initialized) {
			new InitializaztionTask().execute();
		}
	}
	
	/**
	 * Opens a dialog with a wheel of category names. The index before opening is kept because
	 * scrolling writes selectedCategoryIndex at once; Cancel or back-press puts the old value
	 * back. If the wheel is never scrolled, OK picks the item it started on: for example, -1 is
	 * shown at position 0 and becomes 0 on OK.
	 */
	private void showTopicsPicker() {
		final int previousSelectedPosition = selectedCategoryIndex;
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
		CenteredListView picker = (CenteredListView) v.findViewById(R.id.yearPicker);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_cell);
		for (Category category : categoriesList) adapter.add(category.name);
		
		picker.setAdapter(adapter);
		picker.setCellHeight(DIPConvertor.dptopx(48));
		// -1 maps to position 0, so the wheel starts on the first topic.
		picker.setSelectedIndex(selectedCategoryIndex == -1 ? 0 : selectedCategoryIndex);
		picker.setInfinite(false);
		
		dialogBuilder.setCancelable(true);
		dialogBuilder.setView(v);
		dialogBuilder.setTitle(getString(R.string.contact_us_topic));
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no categories loaded, OK leaves both the index and the label as they were.
				if (categoriesList.isEmpty()) return;
				if (selectedCategoryIndex == -1) selectedCategoryIndex = 0;
				topicEdit.setText(categoriesList.get(selectedCategoryIndex).name);
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedCategoryIndex = previousSelectedPosition;
			}
		});
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				selectedCategoryIndex = previousSelectedPosition;
			}
		});
		picker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(CenteredListView view, int position) {
				selectedCategoryIndex = position;
			}
		});
		
		dialogBuilder.create().show();
	}
	
	private void submit() {
		if (TextUtils.isEmpty(nameEdit.getText())) {
			MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_name);
		}
		else if (TextUtils.isEmpty(emailEdit.getText())) {
			MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_e_mail);
		}
		else {
			Pattern emailPattern = Pattern.compile(".+\\@.+\\..+");
			Matcher m = emailPattern.matcher(emailEdit.getText());
			if(!m.find()) {
				MessageBox.show(this, R.string.error, R.string.contact_us_invalid_e_mail);
			}
			else {
				if (selectedCategoryIndex == -1) {
					MessageBox.show(this, R.string.error, R.string.contact_us_please_select_a_topic);
				}
				else {
					if (TextUtils.isEmpty(commentEdit.getText())) {
						MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_comment);
					}
					else {
						new SubmitTask().execute();
					}
				}
			}
		}
	}
	
	/**
	 * Loads the topic list and the form key. If a session exists, it also loads the account's
	 * e-mail and real name to pre-fill the form. A progress dialog stays up during the load.
	 */
	private class InitializaztionTask extends AsyncTask<Void, Void, Boolean> {
		
		private ProgressDialog dialog;
		private String email;
		private String name;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(ContactUsActivity.this, getString(R.string.wait), null);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("json", "1"));
				params.add(new BasicNameValuePair("lang", getString(R.string.locale).toUpperCase()));
				HttpResponse response = SharedHTTPClient.executeGet("http://www.play-portal.example/cgi-bin/contactus2.plx", params);
				// A missing response, a status outside 200–299 or a nonzero code all throw into
				// the outer catch, which makes the result false.
				if (response == null || response.getStatusLine().getStatusCode() < 200 ||
						response.getStatusLine().getStatusCode() >= 300)
					throw new Exception();
				String str = InputStreamUtils.toString(response.getEntity().getContent());
				JSONObject json = new JSONObject(str);
				if (json.getInt("code") != 0) throw new Exception();
				
				key = json.getString("key");
				JSONObject inner = json.getJSONObject("categories");
				
				Iterator<String> keysIterator = inner.keys();
				while (keysIterator.hasNext()) {
					// This local variable hides the activity's key field, which was already set
					// just above.
					String key = keysIterator.next();
					String category = inner.getString(key);
					categoriesList.add(new Category(key, category));
				}
				
				// Account lookup failures are only logged, so the form still opens. email or name
				// stays null if the failure came before it was read.
				if (!TextUtils.isEmpty(HTTPClient.getInstance().getSession())) {
					try {
						Map<String, String> accountInfo = ApiWrapper.requestAction("account", null);
						for (String key : accountInfo.keySet()) Log.d(key + " = " + accountInfo.get(key));
						email = ParseUtils.objToStr(accountInfo.get("email"));
						// real_name holds a JSON string whose first_name and last_name are joined
						// with a space; for example, "Ann" and "Lee" give "Ann Lee".
						JSONObject j = new JSONObject(accountInfo.get("real_name"));
						name = ParseUtils.objToStr(j.getString("first_name")) + " " + ParseUtils.objToStr(j.getString("last_name"));
					} catch (Exception e) {
						if (Log.LOG_ENABLED) {
							Log.w("Cannot load account information");
							e.printStackTrace();
						}
					}

				}
				
				// Reached only when both the key and the categories loaded.
				initialized = true;
				
				return true;
			} catch (Exception e) {
				if (Log.LOG_ENABLED) e.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dialog.dismiss();
			
			// Values are written only when non-empty, so text the user has typed is not cleared by
			// an empty result.
			if (!TextUtils.isEmpty(email)) emailEdit.setText(email);
			if (!TextUtils.isEmpty(name)) nameEdit.setText(name);
			
			// On failure, notifyUserIfNoConnection runs first. The generic error shows only when
			// that call returns false, and its OK button closes the activity.
			if (!result && !InternetConnection.notifyUserIfNoConnection(ContactUsActivity.this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.contact_us_error);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.create().show();
			}
		}
		
	}
	
	/**
	 * Posts the form as a multipart request and reports the outcome. On success, OK on the
	 * confirmation closes the activity; on failure the form stays open for another try.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Boolean> {
		
		private ProgressDialog dialog;
		private String errorMessage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(ContactUsActivity.this, getString(R.string.wait), null);
		}
		
		@Override
		protected Boolean doInBackground(Void... v) {
			try {
				HTTPClient client = HTTPClient.getInstance();
				String username = client.getUser();
				String session = client.getSession();
				String issue = issueEdit.getText().toString();
				
				HttpPost post = new HttpPost("https://www.play-portal.example/cgi-bin/contactus2.plx");
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("json", new StringBody("1"));
				// User and session are sent only when both are non-empty.
				if (!TextUtils.isEmpty(session) && !TextUtils.isEmpty(username)) {
					entity.addPart("usr", new StringBody(username));
					entity.addPart("sid", new StringBody(session));
				}
				entity.addPart("gameid", new StringBody(Integer.toString(Game.getInstance().getGameId())));
				// The issue part is left out when the field is empty.
				if (!TextUtils.isEmpty(issue))
					entity.addPart("issue", new StringBody(issue));
				entity.addPart("name", new StringBody(nameEdit.getText().toString()));
				entity.addPart("email", new StringBody(emailEdit.getText().toString()));
				// Depends on submit having refused to start this task while the index is -1.
				entity.addPart("category", new StringBody(categoriesList.get(selectedCategoryIndex).id));
				entity.addPart("Your_Comments", new StringBody(commentEdit.getText().toString()));
				entity.addPart("key", new StringBody(key));
				
				// A log file named game.log is attached only when a current player exists and the
				// game config asks for logs.
				Player me = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
				if (me != null && GameConfig.getCurrentConfig().shouldSendLogs()) {
					entity.addPart("log", new FileBody(AdvancedLogger.getCombinedLog(ContactUsActivity.this), 
							"game.log", "text/plain", "UTF-8"));
				}

				post.setEntity(entity);
				
				HttpResponse response = SharedHTTPClient.getSharedClient().execute(post);
				// A status outside 200–299 fails the request.
				if (response == null || response.getStatusLine().getStatusCode() < 200 ||
						response.getStatusLine().getStatusCode() >= 300)
					throw new Exception("Invalid status code " + 
							response.getStatusLine().getStatusCode());
				String str = InputStreamUtils.toString(response.getEntity().getContent());
				JSONObject json = new JSONObject(str);
				// A nonzero code keeps the server's message so the error dialog can show it.
				if (json.getInt("code") != 0){
					errorMessage = json.getString("message");
					throw new Exception("Error: " + errorMessage);
				}
				
				return true;
			} catch (Exception e) {
				Log.e("Cannot submit error report", e);
				e.printStackTrace();
				return false;
			}
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dialog.dismiss();
			
			if (result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
				builder.setTitle(R.string.contact_us_title);
				builder.setMessage(R.string.contact_us_submitted);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.create().show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
				builder.setTitle(R.string.error);
				// Shows the server's message when one came back, otherwise the generic error text.
				builder.setMessage(TextUtils.isEmpty(errorMessage) ? 
						ContactUsActivity.this.getString(R.string.contact_us_error) : 
						errorMessage);
				builder.setPositiveButton(R.string.ok, null);
				builder.create().show();
			}
		}
		
	}

}
