/*
 * Lets the user edit a postal address, prefilled from the starting Intent's extras, and posts it
 * to the server's "change_address" action. Country and US state are chosen through two picker
 * dialogs built once in initPickers. Choosing a country switches between the state button and a
 * free-text province field and changes the postal-code label. sumbitButtonClick reads the fields
 * on a background task and maps the reply's numeric code to an error message. On code 0 it returns
 * RESULT_OK with a refresh flag to the caller and finishes. The literal country name "USA" selects
 * the US branch in initControls, the country dialog and the submission.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.utils.StringListCell;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeAddressActivity extends BaseActivity {

	/**
	 * Holds the chosen country's display name; submission and every US check read this text, not a
	 * stored code.
	 */
	Button countryButton;
	Button stateButton;
	EditText addressEdit;
	EditText cityEdit;
	EditText postalCodeEdit;
	EditText provinceEdit;
	TextView postalCodeLabel;
	FrameLayout stateFrame;
	FrameLayout provinceFrame;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_address_layout);
		initControls();
		initPickers();
	}
	
	
	public void sumbitButtonClick (View v) {
		// A new task is created on each click; the reply's code alone decides the outcome in
		// onPostExecute.
		AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void , Void , Map<String, String>>() {

			ProgressDialog d;
			@Override
			protected Map<String, String> doInBackground(Void... arg0) {
				// CountriesManager.getCode turns the visible country name into the value sent as
				// "country".
				String cCode = CountriesManager.getCode(countryButton.getText().toString());
				
				Map<String, String> params = new HashMap<String, String>(); params.put("country", cCode);
				                                                           params.put("street", addressEdit.getText().toString());
																		   params.put("city", cityEdit.getText().toString());
																		   params.put("zip", postalCodeEdit.getText().toString());
																		   // US addresses send region "us" with the state
																		   // button's text, and every other country sends
																		   // region "int" with the province text, so only one
																		   // of state or province is sent.
																		   if (countryButton.getText().toString().equals("USA"))
																		   {
																			   params.put("region","us");
																			   params.put("state", stateButton.getText().toString());
																		   }
																		   else 
																		   {
																			   params.put("region","int");
																			   params.put("province", provinceEdit.getText().toString());
																		   }
																		   
				// An exception from the request leaves map null, which onPostExecute treats as
				// code 99.
				Map<String, String> map = null;		
				try {
					map = ApiWrapper.requestAction("change_address", params);
				} catch (Exception e) {
				}
				return map;
			}
			
			@Override 
			protected void onPreExecute() {
				super.onPreExecute();
				d = ProgressDialog.show(ChangeAddressActivity.this, null, getString(R.string.wait));
			}
		
			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				d.dismiss();
				
				// 99 stands for a missing or failed response
				int code =99;
				
				// A reply without "code" also keeps 99 and falls to the default message.
				if (result != null && result.get("code") != null ) {
					 code = Integer.parseInt(result.get("code"));
				}
				
				switch (code) {
				case 0: {
					
					
					// The caller receives RESULT_OK and EXTRA_ACTIVITY_REFRESH set to true before
					// this screen closes.
					Intent intent = new Intent(ChangeAddressActivity.this, ManageAccountActivity.class);
					intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
					ChangeAddressActivity.this.setResult(RESULT_OK, intent);
					ChangeAddressActivity.this.finish();
					
					break;
				}
				// Codes 13 and 15 share the wrong-address message, 14 gets the wrong-zip message,
				// and any other code, including 99, asks the user to try again.
				case 13:
				case 15:
					MessageBox.show(ChangeAddressActivity.this, R.string.error,  R.string.change_address_error_wrong_address);
					break;
				case 14: 
					MessageBox.show(ChangeAddressActivity.this, R.string.error,  R.string.change_address_error_wrong_zip);
					break;
				default:
					MessageBox.show(ChangeAddressActivity.this, R.string.error,  R.string.try_again);
					break;
			}
			}
		};
		
		async.execute();
		
	}
	/**
	 * Binds views and fills them from the Intent extras; the Intent must carry extras and a
	 * non-null EXTRA_COUNTRY, since equals is called on it.
	 */
	private void initControls() {
		countryButton = (Button) findViewById(R.id.countryButton);
		stateButton = (Button) findViewById(R.id.stateButton);
		cityEdit  = (EditText) findViewById(R.id.cityEdit);
		
		provinceEdit = (EditText) findViewById(R.id.provinceEdit);
		postalCodeEdit = (EditText) findViewById(R.id.postalCodeEdit);
		addressEdit = (EditText) findViewById(R.id.addressEdit);
		postalCodeLabel = (TextView) findViewById(R.id.postalCodeLabel);
		provinceFrame =  (FrameLayout) findViewById(R.id.provinceFrame);
		stateFrame = (FrameLayout) findViewById(R.id.stateFrame);
		
		
		Bundle extras = getIntent().getExtras();
		countryButton.setText(extras.getString("EXTRA_COUNTRY"));
		stateButton.setText(extras.getString("EXTRA_STATE"));
		cityEdit.setText(extras.getString("EXTRA_CITY"));
		provinceEdit.setText(extras.getString("EXTRA_PROVINCE"));
		addressEdit.setText(extras.getString("EXTRA_ADDRESS"));
		postalCodeEdit.setText(extras.getString("EXTRA_POSTAL_CODE"));
		
		// Only a US country switches to the state picker and its postal-code label here; for other
		// countries the layout's own visibility and label stay in effect.
		if (extras.getString("EXTRA_COUNTRY").equals("USA"))
		{
			postalCodeLabel.setText(getResources().getString(R.string.change_address_3));
			stateFrame.setVisibility(View.VISIBLE);
			provinceFrame.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Each picker stores its selection in its adapter, and the dialog's OK button reads it back
	 * from there.
	 */
	Adapter countryAdapter;
	CenteredListView countryPicker;
	Adapter stateAdapter;
	CenteredListView statePicker;
	/**
	 * Builds two reusable dialogs, each wrapping a CenteredListView from centered_list_layout, and
	 * sets the country and state buttons to open them. Because the dialogs are created once, each
	 * picker keeps its scroll position between openings.
	 */
	private void initPickers()
	{
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this); 
		View v = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
		countryPicker = (CenteredListView) v.findViewById(R.id.yearPicker);
		countryAdapter = new Adapter(this, CountriesManager.countryList()); 
		countryPicker.setAdapter(countryAdapter);
		countryPicker.setCellHeight(DIPConvertor.dptopx(48));
		// The picker and the adapter's remembered position both start at 0, so pressing OK without
		// scrolling picks the first country, whatever is already on the button.
		countryPicker.setSelectedIndex(0);
		countryAdapter.setCurrentPosition(0);
		countryPicker.setInfinite(false);
		
		dialogBuilder.setCancelable(true); 
		dialogBuilder.setView(v); 
		
		Dialog countryDialog = dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			             				@Override
			             				public void onClick(DialogInterface dialog, int which)
			             				{
			             					// OK copies the selected name to the button and
			             					// applies the same US or non-US layout switch, with
			             					// the province field shown for non-US choices; Cancel
			             					// changes nothing.
			             					countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPoition()));
			             					if (countryAdapter.getItem(countryAdapter.getCurrentPoition()).equals("USA"))
			             					{
			             						stateFrame.setVisibility(View.VISIBLE);
			             						provinceFrame.setVisibility(View.GONE);
			             						postalCodeLabel.setText(getResources().getString(R.string.change_address_3));
			             						
			             					}
			             					else
			             					{
			             						provinceFrame.setVisibility(View.VISIBLE);
			             						stateFrame.setVisibility(View.GONE);
			             						postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5));
			             					}
			             				}
		 }).setNegativeButton(R.string.cancel, null).create();
		
		// Scrolling only records the position; nothing on screen changes until OK is pressed.
		countryPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(CenteredListView view, int position)
			{
				countryAdapter.setCurrentPosition(position); 
			}
		});
		
		
		AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(this); 
		View v2 = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
		statePicker = (CenteredListView) v2.findViewById(R.id.yearPicker);
		// The state list comes from CountriesManager.USAStates and starts at its first entry.
		stateAdapter = new Adapter(this, CountriesManager.USAStates()); 
		statePicker.setAdapter(stateAdapter);
		statePicker.setCellHeight(DIPConvertor.dptopx(48));
		statePicker.setSelectedIndex(0);
		stateAdapter.setCurrentPosition(0);
		statePicker.setInfinite(false);
		
		dialogBuilder2.setCancelable(true); 
		dialogBuilder2.setView(v2);
		
		Dialog stateDialog = dialogBuilder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			             				@Override
			             				public void onClick(DialogInterface dialog, int which)
			             				{
			             					// Writes the selected state name to the button;
			             					// submission sends this text as "state" for US
			             					// addresses.
			             					stateButton.setText(stateAdapter.getItem(stateAdapter.getCurrentPoition()));
			             				}
		 }).setNegativeButton(R.string.cancel, null).create();
		
		statePicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(CenteredListView view, int position)
			{
				stateAdapter.setCurrentPosition(position); 
			}
		});
		
		//Init buttons
		
		countryButton.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				// countryDialog and stateDialog are locals captured by these listeners, so every
				// click reopens the same dialog instance.
				countryDialog.show();
			}
		});
		

		stateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stateDialog.show();
			}
		});
	}
	
	/**
	 * ArrayAdapter that also remembers the picker's current position, kept apart from the per-row
	 * position that getView receives.
	 */
	private class Adapter extends ArrayAdapter<String> {

		int position;
		public Adapter(Context context, List<String> objects) {
			super(context, R.layout.year_list_cell, objects);
		}
		
		public int getCurrentPoition() {
			return position;
		}
		
		public void setCurrentPosition(int p) {
			this.position = p;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StringListCell cell;
			// Reuses a recycled StringListCell when one is passed in and otherwise inflates
			// string_list_cell, so this method never uses the year_list_cell layout given to the
			// constructor.
			if (convertView != null) {
				cell = (StringListCell) convertView;
			} else { 
				 cell = (StringListCell) getLayoutInflater().inflate(R.layout.string_list_cell, null);
			}
			String item = getItem(position);
			cell.setItem(item);
			return cell;
		}
	}
}
