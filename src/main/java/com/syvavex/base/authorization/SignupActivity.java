/*
 * Runs a new-account form. On creation it fills the recommender field from the install referrer or
 * a bundled asset, builds a birth-year picker dialog and starts a captcha download. Typing a user
 * name queues a server availability check, and its reply colours the note under the field.
 * Pressing sign-up runs the local checks in quickCheck. When they pass, a RegitrationTask sends
 * the fields with the captchaKey fetched by refreshCaptcha to the register action. A zero reply
 * code offers to log in with the new credentials, and other codes map to error messages.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.ReferrerReciever;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.utils.YearListCell;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SharedHTTPClient;
import com.zenberel.utils.UDID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class SignupActivity extends BaseActivity {

	private ViewGroup captchaContainer;
	private ProgressBar captchaProgress;
	private TextView captchaError;
	private EditText userName;
	private ImageView captcha;
	private TextView note;
	private TextView captchaText;
	private TextView captchaNote;
	private TextView passNote;
	private TextView passText;
	private TextView passConfirmText;
	private TextView yobNote;
	private Button editYear;
	/**
	 * Registration in flight, kept so onPause can cancel it; set back to null when the task
	 * finishes or is cancelled.
	 */
	private RegitrationTask registrationTask;
	/**
	 * Year list adapter that also remembers the index last centred in the picker, which the
	 * dialog's OK button reads back.
	 */
	private Adapter adapter;
	/**
	 * Key that came with the current captcha image; refreshCaptcha sets it on a background thread
	 * and registration sends it as "key" next to the typed code.
	 */
	private String captchaKey = null;
	private EditText recommenderEdit;
	/**
	 * Name check in flight, kept so a newer check can cancel it; reset to null once its result has
	 * been shown.
	 */
	private AsyncTask<Void, Void, Map<String, String>> checkNameTask;

	public SignupActivity() {
		super();
	}

	/**
	 * Created with the activity, so it queues checkNameRunnable on that thread; removeCallbacks on
	 * it lets a newer post replace a queued one.
	 */
	private final Handler handler = new Handler();
	// Asks the server whether the entered user name is still free
	final Runnable checkNameRunnable = new Runnable() {
		public void run() {
			// Cancelling the earlier check keeps its late reply from overwriting the note after a
			// newer name was typed.
			if (checkNameTask != null)
				checkNameTask.cancel(true);

			checkNameTask = new AsyncTask<Void, Void, Map<String, String>>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					note.setText("");
					note.setTextColor(Color.BLACK);
				}

				@Override
				protected Map<String, String> doInBackground(Void... args) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("name", userName.getText().toString());
					Map<String, String> result;

					// Any request failure becomes a code "11" map with a localized description, so
					// onPostExecute handles it like a server error.
					try {
						result = ApiWrapper.requestAction("is_name_available",
								params);
					} catch (Exception e) {
						result = new HashMap<String, String>();
						result.put("code", "11");
						result.put("descr", getString(R.string.signup_note1_failed));
					}

					return result;
				}

				@Override
				protected void onPostExecute(Map<String, String> result) {
					super.onPostExecute(result);

					// Code 0 means the name is free and the note turns green; any other code turns
					// it red.
					int code = Integer.parseInt(result.get("code"));
					if (code == 0) {
						note.setText(String.format(
								getString(R.string.signup_note1_available),
								userName.getText().toString()));
						note.setTextColor(Color.argb(255, 0, 128, 0));					
					} else {						
						String message = result.get("descr");
						// A description containing "Name" is replaced with the localized
						// unavailable text that includes the entered name; any other description
						// is shown as sent.
						if (message.contains("Name")) {
							note.setText(String.format(
									getString(R.string.signup_note1_unavailable),
									userName.getText().toString()));
						} else {
							note.setText(message);
						}
						note.setTextColor(Color.RED);						
					}
					
					// Cleared so the next run finds no task to cancel.
					checkNameTask = null;
				}
			};

			checkNameTask.execute();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_user_layout);
		captchaContainer = (ViewGroup) findViewById(R.id.captchaContainer);
		captchaProgress = (ProgressBar) findViewById(R.id.captchaProgress);
		captchaError = (TextView) findViewById(R.id.errorCaptchaMessage);
		userName = (EditText) findViewById(R.id.username);
		captcha = (ImageView) findViewById(R.id.captcha);
		note = (TextView) findViewById(R.id.checkLoginNote);
		editYear = (Button) findViewById(R.id.year);
		note.setText(getResources().getString(R.string.signup_note1));
		note.setTextColor(Color.BLACK);
		captchaText = (TextView) findViewById(R.id.captchaText);
		captchaNote = (TextView) findViewById(R.id.captchaNote);
		passNote = (TextView) findViewById(R.id.passNote);
		passText = (TextView) findViewById(R.id.passwd);
		passConfirmText = (TextView) findViewById(R.id.confirm_passwd);
		yobNote = (TextView) findViewById(R.id.yobNote);
		recommenderEdit = (EditText) findViewById(R.id.recommender);
		// The install referrer wins; only when it is empty is the bundled recommender.txt asset
		// read, and a missing or unreadable asset leaves recommender null.
		String recommender = ReferrerReciever.getReferrer(this);
		if (TextUtils.isEmpty(recommender)) {
			recommender = null;
			try {
				recommender = InputStreamUtils.toString(getAssets().open("recommender.txt"));
			} catch (Exception e) {
			}
		}
		
		// A found recommender is shown and locked so the user cannot edit it.
		if (!TextUtils.isEmpty(recommender)) {
			recommenderEdit.setText(recommender);
			recommenderEdit.setEnabled(false);
		}

		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SignupActivity.this);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View v = layoutInflater.inflate(R.layout.centered_list_layout, null);

		CenteredListView yearPicker = (CenteredListView) v.findViewById(R.id.yearPicker);

		int YEAR_END = new GregorianCalendar().get(Calendar.YEAR);

		List<Integer> years = new ArrayList<Integer>();
		// Years run from 1923 up to and including the current year, so the list holds YEAR_END -
		// 1922 entries.
		for (int i = 1923; i <= YEAR_END; i++) {
			years.add(Integer.valueOf(i));
		}

		adapter = new Adapter(this, years);
		yearPicker.setAdapter(adapter);
		yearPicker.setCellHeight(DIPConvertor.dptopx(48));
		// Starts at the middle of the list by integer division; e.g. if YEAR_END - 1923 is 101,
		// the index is 50, the 51st year.
		yearPicker.setSelectedIndex((YEAR_END - 1923) / 2);
		// The adapter gets the same index because OK reads the adapter's position even if the user
		// never scrolls.
		adapter.setCurrentPosition((YEAR_END - 1923) / 2);
		yearPicker.setInfinite(false);

		dialogBuilder.setCancelable(true);
		dialogBuilder.setView(v);
		dialogBuilder.setTitle(getString(R.string.signup_birth_label));
		final Dialog d = dialogBuilder
				.setPositiveButton(getString(R.string.ok), new Dialog.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						// OK writes the remembered year into the button text, which quickCheck and
						// the registration read back; Cancel leaves the text as it was.
						editYear.setText(adapter.getItem(adapter.getCurrentPoition()).toString());
					}
				}).setNegativeButton(R.string.cancel, null).create();

		// Keeps the adapter's remembered position in step with the centred row as the user
		// scrolls.
		yearPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final CenteredListView parent, final int position) {
				adapter.setCurrentPosition(position);
			}
		});

		// Tapping the captcha error text retries the download.
		captchaError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshCaptcha();
			}
		});

		editYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				d.show();
			}
		});

		userName.addTextChangedListener(new TextWatcher() {
			// Last text seen, so an edit that leaves the name the same starts no new check.
			String prevName = null;

			public void afterTextChanged(Editable s) {
				// Emptying the field drops any queued check and restores the hint note in dark
				// grey.
				if (s.length() == 0) {
					handler.removeCallbacks(checkNameRunnable);
					note.setText(getResources().getString(R.string.signup_note1));
					note.setTextColor(Color.DKGRAY);
				} else {
					if (!s.toString().equals(prevName)) {
						handler.removeCallbacks(checkNameRunnable);
						// The check is posted rather than run here, and the queued one is removed
						// first, so at most one check waits in the queue during a burst of edits.
						handler.post(checkNameRunnable);
					}
				}

				prevName = s.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// Finishing the confirm-password field hides the keyboard and opens the year dialog as the
		// next input.
		passConfirmText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				// Accepts the Next and Done IME actions, or hardware Enter on key-down only, so
				// one key press opens the dialog once.
				if (actionId == EditorInfo.IME_ACTION_NEXT
						|| (actionId == EditorInfo.IME_ACTION_DONE)
						|| (event != null && 
							event.getKeyCode() == KeyEvent.KEYCODE_ENTER && 
							event.getAction() == KeyEvent.ACTION_DOWN)) {
					InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(passConfirmText.getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					editYear.performClick();

					handled = true;
				}

				return handled;
			}
		});

		// Loads the first captcha as the screen opens.
		refreshCaptcha();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A cancelled task skips onPostExecute, so its result is never shown; its onCancelled
		// dismisses the wait dialog.
		if (registrationTask != null)
			registrationTask.cancel(true);
	}

	/**
	 * Gets a captcha URL and key from the server, downloads the image in the background and shows
	 * it, or shows the tappable error text if either step fails. Each call starts a new task and
	 * replaces captchaKey.
	 */
	public void refreshCaptcha() {
		(new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				captchaError.setVisibility(View.GONE);
				captcha.setVisibility(View.VISIBLE);
				captchaProgress.setVisibility(View.VISIBLE);
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap;
				try {
					BasicNameValuePair response = ApiWrapper.getCaptchaUrl();
					// The key is stored before the download, so a failed download still replaces
					// the previous key.
					captchaKey = response.getName();
					bitmap = SharedHTTPClient.downloadBitmap(response.getValue());
				} catch (Exception e) {
					if (Log.LOG_ENABLED) {
						Log.e("Cannot downlaod captcha");
						e.printStackTrace();
					}
					bitmap = null;
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				captchaProgress.setVisibility(View.GONE);

				if (result != null) {
					captchaError.setVisibility(View.INVISIBLE);
					captcha.setVisibility(View.VISIBLE);
					captcha.setImageBitmap(result);
				} else {
					// On failure the image is made invisible rather than gone, so it keeps its
					// space in the layout.
					captchaError.setVisibility(View.VISIBLE);
					captcha.setVisibility(View.INVISIBLE);
				}
			}
		}).execute();
	}

	public void closeButtonClick(View view) {
		finish();
	}

	public void signupButtonClick(View view) {
		if (quickCheck()) {
			registrationTask = new RegitrationTask();
			registrationTask.execute();
		}

		// The keyboard is hidden whether or not the checks passed.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
	}

	/**
	 * Checks name, password length, confirmation, birth year and captcha in that order and stops
	 * at the first failure, turning the matching note red and showing a message box. Notes of
	 * fields that passed are reset. Returns true only when all five pass.
	 */
	private boolean quickCheck() {
		if (userName.getText().length() == 0) {
			note.setText(getResources().getString(R.string.signup_reg_username_error));
			note.setTextColor(Color.argb(255, 255, 0, 0));
			MessageBox.show(this, R.string.error, R.string.signup_fill_all);
			return false;
		}

		// Passwords under 4 characters fail; e.g. "abc" (length 3) is rejected and "abcd" passes.
		if (passText.getText().length() < 4) {
			passNote.setText(getResources().getString(R.string.signup_reg_passwd_error));
			passNote.setTextColor(Color.argb(255, 255, 0, 0));
			MessageBox.show(this, R.string.error, R.string.signup_reg_passwd_error);
			return false;
		} else {
			passNote.setText(getResources().getString(R.string.signup_note2));
			passNote.setTextColor(Color.BLACK);
		}

		// The confirmation must match exactly, case included.
		if (passText.getText().toString()
				.compareTo(passConfirmText.getText().toString()) != 0) {
			passNote.setText(getResources().getString(R.string.signup_reg_passwd_confirm_error));
			passNote.setTextColor(Color.argb(255, 255, 0, 0));
			MessageBox.show(this, R.string.error, R.string.signup_reg_passwd_confirm_error);
			return false;
		} else {
			passNote.setText(getResources().getString(R.string.signup_note2));
			passNote.setTextColor(Color.BLACK);
		}

		// The year button's text is set only by the picker's OK, so this checks that a year was
		// put there.
		if (editYear.getText().length() == 0) {
			yobNote.setVisibility(View.VISIBLE);
			yobNote.setText(getResources().getString(R.string.signup_reg_yob_error));
			yobNote.setTextColor(Color.argb(255, 255, 0, 0));
			MessageBox.show(this, R.string.error, R.string.signup_fill_all);
			return false;
		} else {
			yobNote.setVisibility(View.GONE);
			yobNote.setText("");
			yobNote.setTextColor(Color.BLACK);
		}

		if (captchaText.getText().length() == 0) {
			captchaNote.setTextColor(Color.argb(255, 255, 0, 0));
			MessageBox.show(this, R.string.error, R.string.signup_reg_captcha_error);
			return false;
		} else {
			captchaNote.setTextColor(Color.BLACK);
		}

		return true;
	}

	/**
	 * Shows a blocking progress dialog and posts the form to the register action in the
	 * background. Afterwards it dismisses the dialog and maps the reply code to an error message
	 * or a success dialog. A failed request is turned into code "11" with a generic failure text.
	 */
	class RegitrationTask extends AsyncTask<Void, Void, Map<String, String>> {

		ProgressDialog waitDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			waitDialog = ProgressDialog.show(SignupActivity.this,
					getString(R.string.loading), getString(R.string.wait));
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Errors from dismissing are swallowed so that registrationTask is still cleared.
			try {
				waitDialog.dismiss();
			} catch (Exception e) {
			}
			registrationTask = null;
		}

		@Override
		protected Map<String, String> doInBackground(Void... args) {
			// Reads the views from the background thread and sends nine values: six from the form
			// and captcha, plus the app identifier, game id and device id.
			Map<String, String> params = new HashMap<String, String>();
			params.put("key", captchaKey);
			params.put("newusr", userName.getText().toString());
			params.put("recommender", recommenderEdit.getText().toString());
			params.put("password", passText.getText().toString());
			params.put("yob", editYear.getText().toString());
			params.put("code", captchaText.getText().toString());
			params.put("app", Game.getInstance().getAppIdentifier());
			params.put("game_id", Integer.toString(Game.getInstance().getGameId()));
			params.put("udid", UDID.id());
			Map<String, String> result;

			try {
				result = ApiWrapper.requestAction("register", params);
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Failed to register");
					e.printStackTrace();
				}
				result = new HashMap<String, String>();
				result.put("code", "11");
				result.put("descr", getString(R.string.signup_failed));
			}

			return result;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);
			try {
				waitDialog.dismiss();
			} catch (Exception ignore) {
			}

			registrationTask = null;
			// A null result counts as code 99 and falls to the default failure message; otherwise
			// "code" is parsed as an integer.
			int code = (result == null ?  99 : Integer.parseInt(result.get("code")));

			if (code > 0) {
				switch (code) {
				case 26:
					// login already exists. error code 26
					String name = userName.getText().toString();
					MessageBox.show(
							SignupActivity.this,
							R.string.error,
							String.format(getString(R.string.signup_failed_user_name), name));
					// Besides the dialog, the name note turns red with the unavailable text and
					// focus goes back to the name field.
					note.setText(String.format(
							getString(R.string.signup_note1_unavailable), name));
					note.setTextColor(Color.RED);
					userName.requestFocus();					
					break;
				case 28:
					// bad password error code 28
					MessageBox.show(SignupActivity.this, R.string.error,
							R.string.signup_failed_bad_password);
					break;
				case 29:
					// bad captcha code error code 29
					MessageBox.show(SignupActivity.this, R.string.error,
							R.string.signup_failed_bad_captcha);
					break;
				case 30:
					// too young error code 30
					MessageBox.show(SignupActivity.this, R.string.error,
							R.string.signup_failed_too_yong);
					break;
				default:
					MessageBox.show(SignupActivity.this, R.string.error,
							R.string.signup_failed);
					break;
				}

			} else {
				
				// Any code of zero or below counts as success. A dialog that cannot be cancelled
				// appears, and its OK starts a LoginTask with the just-entered name and password,
				// showing a progress dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginTask task = new LoginTask(SignupActivity.this,
								userName.getText().toString(),
								passText.getText().toString(), null, null);
						task.setShowsProgressDialog();
						task.execute();
						
					}
				}).setMessage(R.string.signup_success_message).setTitle(R.string.signup_success_title).create().show();
			}
		}

	}

	/**
	 * Year adapter with a position field that tracks the picker's centred row. getView reuses a
	 * recycled cell when one is passed in and otherwise inflates one, then sets its year.
	 */
	private class Adapter extends ArrayAdapter<Integer> {
		int position;

		public Adapter(Context context, List<Integer> objects) {
			super(context, R.layout.year_list_cell, objects);
		}

		public int getCurrentPoition() {
			return position;
		}

		public void setCurrentPosition(int p) {
			position = p;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			YearListCell cell;

			if (convertView != null) {
				// A recycled view is cast straight to YearListCell, since every cell is inflated
				// from the same layout.
				cell = (YearListCell) convertView;
			} else {
				cell = (YearListCell) getLayoutInflater().inflate(
						R.layout.year_list_cell, null);
			}

			Integer year = getItem(position);
			cell.setYear(year);

			return cell;
		}
	}
}
