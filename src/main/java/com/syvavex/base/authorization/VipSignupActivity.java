/*
 * Collects a VIP registration form, checks it on the device, then sends it to the server as the
 * "vip_register" action on a background task. onCreate binds the views and calls initPickers,
 * which builds the country, state, gender and secret question dialogs once and attaches them to
 * their buttons. Each choice is stored only as the button's text, and sumbitButtonClick reads that
 * text back to build the request parameters. Confirming a country switches between the state
 * picker and the free province field. On server code 0 a LoginTask runs with the user, password
 * and session held by the HTTPClient singleton; other codes show an error message.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.manageaccount.CountriesManager;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.base.utils.StringListCell;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VipSignupActivity extends BaseActivity {
	
	/**
	 * These buttons also hold the chosen values, so validation treats empty button text as nothing
	 * picked.
	 */
	Button confirmButton, genderButton,
		      countryButton, stateButton,
			  secretQuestionButton, termsButton;
	
	EditText firstNameEdit, 
			 lastNameEdit, 
			 emailEdit, 
			 emailConfirmEdit,
			 answerEdit, 
			 cityEdit,
			 addressEdit,
			 postalCodeEdit,
			 provinceEdit;
	
	CheckBox termsCheckBox;
	TextView postalCodeLabel;
	
	/**
	 * Each picker sits inside a dialog built once in initPickers, so it keeps its last scroll
	 * position between openings.
	 */
	CenteredListView statePicker, countryPicker;
	
	/**
	 * The adapters remember the selected position themselves, because the picker reports a
	 * selection only through its listener.
	 */
	Adapter stateAdapter, countryAdapter;
			
	/**
	 * Which of these frames are visible is decided when a country is confirmed in the country
	 * dialog.
	 */
	FrameLayout cityFrame, addressFrame, stateFrame, provinceFrame, postalCodeFrame;
	
	/**
	 * The first character of the chosen entry is what gets sent as the gender.
	 */
	String[] genderList;
	String termsUrl = "";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_registration_layout);
		
		// This is assigned before initPickers because the gender dialog is built from this array.
		genderList = new String[] { getString(R.string.male), getString(R.string.female) };
		
		confirmButton = (Button) findViewById(R.id.confirmButton);
		genderButton  = (Button) findViewById(R.id.genderButton);
		countryButton = (Button) findViewById(R.id.countryButton);
		stateButton   = (Button) findViewById(R.id.stateButton);
		secretQuestionButton = (Button) findViewById(R.id.secretQuestionButton);
		termsButton   = (Button) findViewById(R.id.termsButton);
				
		firstNameEdit    = (EditText) findViewById(R.id.firstNameEdit);
		lastNameEdit     = (EditText) findViewById(R.id.lastNameEdit);
		emailEdit        = (EditText) findViewById(R.id.emailEdit);
		emailConfirmEdit = (EditText) findViewById(R.id.emailConfirmEdit);
		answerEdit       = (EditText) findViewById(R.id.answerEdit);
		
		cityEdit         = (EditText) findViewById(R.id.cityEdit);
		addressEdit      = (EditText) findViewById(R.id.addressEdit);
		postalCodeEdit   = (EditText) findViewById(R.id.postalCodeEdit);
		provinceEdit     = (EditText) findViewById(R.id.provinceEdit);
		
		
		termsCheckBox    = (CheckBox) findViewById(R.id.termsCheckBox);
		postalCodeLabel  = (TextView) findViewById(R.id.postalCodeLabel);
		
		cityFrame        = (FrameLayout) findViewById(R.id.cityFrame);
		addressFrame     = (FrameLayout) findViewById(R.id.addressFrame);
		stateFrame       = (FrameLayout) findViewById(R.id.stateFrame);
		provinceFrame    = (FrameLayout) findViewById(R.id.provinceFrame);
		postalCodeFrame  = (FrameLayout) findViewById(R.id.postalCodeFrame);
		
		
		// Pressing next, done or Enter on the last name field hides the keyboard and opens the
		// gender dialog, since the next field is a button filled from a dialog rather than a text
		// field.
		lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    boolean handled = false;
			    // The event is null for plain IME actions, and checking ACTION_DOWN keeps one
			    // Enter press from being handled on both key down and key up.
			    if (actionId == EditorInfo.IME_ACTION_NEXT || 
			    	actionId == EditorInfo.IME_ACTION_DONE || 
			    	(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {						    	
			    	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			        inputManager.hideSoftInputFromWindow(lastNameEdit.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			    	genderButton.performClick();
			    	
			    	handled = true;
			    }
			    // Returning false lets the system handle any other action.
			    return handled;
			}
		});
		// This must run after every findViewById above, because it attaches listeners to these
		// buttons.
		initPickers();		
   }
	
	public void cancelButtonClick(View v)
	{				
		finish();
	}
	
	/**
	 * The three checks run in order, and each later check runs only while result is still true, so
	 * only the first failure's message is shown.
	 */
	public void sumbitButtonClick(View v) {
		boolean result = true;
		
		String message = null;		
		
		// State, province and postal code are not required here.
		if (genderButton.getText().length() > 0 &&
			countryButton.getText().length() > 0 &&
			secretQuestionButton.getText().length() > 0 &&
			firstNameEdit.getText().length() > 0 &&
			lastNameEdit.getText().length() > 0 &&
			emailEdit.getText().length() > 0 &&
			emailConfirmEdit.getText().length() > 0 &&
			answerEdit.getText().length() > 0 &&
			cityEdit.getText().length() > 0 &&
			addressEdit.getText().length() > 0) {
			result = true;
		} else {
			message = getResources().getString(R.string.vip_signup_validation);
			result = false;
		}
		
		if (result) {
			// The two email addresses must match exactly, including case.
			if (!emailConfirmEdit.getText().toString().equals(emailEdit.getText().toString())) {
				result = false;
				message = getResources().getString(R.string.vip_signup_validation2);
			}
		}
				
		if (result) {
			if (!termsCheckBox.isChecked()) {
				result = false;
				message = getResources().getString(R.string.vip_signup_validation3);
			}
		}
		
		if (result) {
			// This captures the activity so the task callbacks and dialogs can use it as their
			// context.
			VipSignupActivity activity = this;
			
			AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {

				private ProgressDialog dialog;

				protected void onPreExecute() {
					super.onPreExecute();
					// The progress dialog opens on the UI thread before the request starts and is
					// dismissed in onPostExecute.
					this.dialog = ProgressDialog.show(activity, getString(R.string.wait), null);
				}

				protected Map<String, String> doInBackground(Void... arg1) {
					Map<String, String> result = null;
					
					// Converts the displayed country name back to the code the server receives.
					String cCode = CountriesManager.getCode(countryButton.getText().toString());
					// This stays -1 if the button text matches no question. Otherwise the text is
					// mapped to the entry at the same position in the parallel
					// secretQuestionIndexes array, so a match at position 2 sends
					// secretQuestionIndexes[2]; if several entries match, the last one wins.
					int questionIndex = -1;
					for (int i = 0; i < ManageAccountActivity.secretQuestionsList.length; ++i)
					{
						if (ManageAccountActivity.secretQuestionsList[i].compareTo(secretQuestionButton.getText().toString()) == 0)
							questionIndex = ManageAccountActivity.secretQuestionIndexes[i];
					}
					
					Map<String, String> params = new HashMap<String, String>();
					
					params.put("first_name", firstNameEdit.getText().toString());
					
					params.put("last_name", lastNameEdit.getText().toString());
					
					// Validation has already guaranteed the label is not empty, so taking its
					// first character is safe from an empty string.
					params.put("gender", genderButton.getText().toString().substring(0, 1));
					
					params.put("country", cCode);
					
					params.put("city", cityEdit.getText().toString());
					
					params.put("address", addressEdit.getText().toString());
					
					// State and province are both sent whatever country was picked, including the
					// one whose frame is hidden.
					params.put("state", stateButton.getText().toString());
					
					params.put("province", provinceEdit.getText().toString());
					
					params.put("zip", postalCodeEdit.getText().toString());
					
					params.put("email", emailEdit.getText().toString());
					
					params.put("question", Integer.toString(questionIndex));
					
					params.put("answer", answerEdit.getText().toString());
					
					// This is always 1, because this code is reached only with the terms box
					// checked.
					params.put("terms", Integer.toString(1));
					
					try{
						// Any exception leaves result null, and onPostExecute then treats it as
						// code 99.
						result = ApiWrapper.requestAction("vip_register", params);
					} catch (Exception e) {}

					return result;
				}

				protected void onPostExecute(Map<String, String> r) {
					super.onPostExecute(r);
					this.dialog.dismiss();
					
					// Code 99 stands for "no response or no code field" and is reported as a
					// general failure.
					int code = 99;
					if (r != null && r.get("code") != null) {
						code = Integer.parseInt(r.get("code"));
					}
					
					// The default label shares case 99's block, so any unlisted code shows the
					// general failure message. Only 33 (bad email) and 38 (bad zip) have their own
					// messages.
					switch (code) {
						case 0:
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					        
							// The dialog cannot be cancelled, so the user must press OK, and OK
							// starts the login.
							builder.setCancelable(false)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									HTTPClient httpClient = HTTPClient.getInstance();
									LoginTask loginTask = new LoginTask(
											activity, httpClient.getUser(),
											httpClient.getPassword(), httpClient.getSession(), null);
									loginTask.setShowsProgressDialog();
									loginTask.execute();						
								}
							})
							.setMessage(R.string.vip_signup_congratulations)
							.setTitle(R.string.success)
							.create()
							.show();
							break;
						}
						default:
						case 99:
						{
				        	MessageBox.show(activity, R.string.error, R.string.vip_signup_failed);
							break;
						}
						case 33:
						{
				        	MessageBox.show(activity, R.string.error, R.string.vip_signup_failed_bad_email);
							break;
						}
						case 38:
						{
				        	MessageBox.show(activity, R.string.error, R.string.vip_signup_failed_bad_zip);
							break;
						}
					}
				}
				
			};

			async.execute();
		} else {
			// The message is one of the local validation texts, shown under a literal "Error"
			// title.
			MessageBox.show(this, "Error", message);
		}		
		
	}
	
	/**
	 * Opens WebViewActivity with the flag that asks it to show the terms page.
	 */
	public void termsButtonClick(View v)	
	{
		Intent termsIntent = new Intent(this, WebViewActivity.class);	
		
		termsIntent.putExtra(WebViewActivity.INTENT_PARAM_USE_TERMS_URL, true);
		startActivity(termsIntent);
	}
	
	/**
	 * Opens ConfirmSignupActivity, where a code can be entered instead.
	 */
	public void codeClick(View v)
	{
		Intent confirmIntent = new Intent(this, ConfirmSignupActivity.class);	
		startActivity(confirmIntent);
	}
	
	/**
	 * Builds the four selection dialogs once and makes each button show its dialog, so every click
	 * reuses the same dialog and picker.
	 */
	private void initPickers()
	{
		AlertDialog.Builder countryDialogBuilder = new AlertDialog.Builder(this);
		
		// The same layout is inflated again later for the state picker, and each inflation is a
		// separate view tree that reuses the yearPicker id.
		View rootView = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
		
		countryPicker = (CenteredListView)rootView.findViewById(R.id.yearPicker);
		
		countryAdapter = new Adapter(this, CountriesManager.countryList());
		
		countryPicker.setAdapter(countryAdapter);
		countryPicker.setCellHeight(DIPConvertor.dptopx(48));	
		// The picker and its adapter both start at 0, so pressing OK without scrolling picks the
		// first entry.
		countryPicker.setSelectedIndex(0);
		countryAdapter.setCurrentPosition(0);
		countryPicker.setInfinite(false);
		
		countryDialogBuilder.setCancelable(true);
		countryDialogBuilder.setView(rootView);
		
		final AlertDialog countryDialog = countryDialogBuilder
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// The adapter's position is kept current by the selection listener set further
					// down.
					countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPoition()));
					// The comparison ignores case; "USA" shows the state picker, and any other
					// country shows the province field and the other postal code label.
					if (countryAdapter.getItem(countryAdapter.getCurrentPoition()).equalsIgnoreCase("USA"))
					{
						stateFrame.setVisibility(View.VISIBLE);
						provinceFrame.setVisibility(View.GONE);
						postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5_2));
					}
					else
					{
						provinceFrame.setVisibility(View.VISIBLE);
						stateFrame.setVisibility(View.GONE);
						postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5));
					}
					// After any country is confirmed, the city, address and postal code fields are
					// shown.
					cityFrame.setVisibility(View.VISIBLE);
					addressFrame.setVisibility(View.VISIBLE);
					postalCodeFrame.setVisibility(View.VISIBLE);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
		
		countryPicker.setOnItemSelectedListener( new CenteredListView.OnItemSelectedListener() {
			
			public void onItemSelected(CenteredListView view, int position) {
				countryAdapter.setCurrentPosition(position);
			}
		});
		
		AlertDialog.Builder stateDialogBuilder = new AlertDialog.Builder(this);
		
		rootView = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
		
		statePicker = (CenteredListView)rootView.findViewById(R.id.yearPicker);
		
		stateAdapter = new Adapter(this, CountriesManager.USAStates());
		
		statePicker.setAdapter(stateAdapter);
		statePicker.setCellHeight(DIPConvertor.dptopx(48));	
		statePicker.setSelectedIndex(0);
		stateAdapter.setCurrentPosition(0);
		statePicker.setInfinite(false);
		
		stateDialogBuilder.setCancelable(true);
		stateDialogBuilder.setView(rootView);
		
		
		
		final AlertDialog stateDialog = stateDialogBuilder
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {
					stateButton.setText(stateAdapter.getItem(stateAdapter.getCurrentPoition()));
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
		
		statePicker.setOnItemSelectedListener( new CenteredListView.OnItemSelectedListener() {
			
			public void onItemSelected(CenteredListView view, int position) {
				stateAdapter.setCurrentPosition(position);
			}
		});
		
		AlertDialog.Builder genderDialogBuilder = new AlertDialog.Builder(this);
		final AlertDialog genderDialog = genderDialogBuilder
		.setSingleChoiceItems(genderList, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				genderButton.setText(genderList[which]);
				dialog.dismiss();
			}
		})
		.create();
		
		AlertDialog.Builder questionDialogBuilder = new AlertDialog.Builder(this);
		final AlertDialog questionDialog = questionDialogBuilder
		.setSingleChoiceItems(ManageAccountActivity.secretQuestionsList, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				secretQuestionButton.setText(ManageAccountActivity.secretQuestionsList[which]);
				dialog.dismiss();
			}
		})
		.create();
		
		countryButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				countryDialog.show();
			}
		});
		
		stateButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				stateDialog.show();
			}
		});
		
		secretQuestionButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				questionDialog.show();
			}
		});
		
		genderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				genderDialog.show();
			}
		});
	}
	
	/**
	 * Adds a remembered selected position to an ArrayAdapter of strings and draws each item in a
	 * StringListCell. Inside getView, the parameter named position hides the field of the same
	 * name.
	 */
	private class Adapter extends ArrayAdapter<String> {
		
		int position;
		
		public Adapter(Context context, List<String> objects) {
			super(context, R.layout.year_list_cell, objects);
		}
		
		public int getCurrentPoition() {
			return position;
		}
		
		public void setCurrentPosition(int newPosition) {
			position = newPosition;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StringListCell cell;
			// A recycled view is reused as is, which relies on this adapter only ever producing
			// StringListCell views.
			if (convertView != null) {
				cell = (StringListCell) convertView;
			} else {
				cell = (StringListCell) VipSignupActivity.this.getLayoutInflater().inflate(R.layout.string_list_cell, null);
			}
			String item = this.getItem(position);
			cell.setItem(item);
			return cell;
		}
	   
   }
	
}
