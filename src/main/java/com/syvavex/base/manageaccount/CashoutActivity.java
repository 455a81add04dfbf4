/*
 * Lets the user view, create or cancel a cash-out request through ApiWrapper. Each onResume hides
 * every panel and runs RetrieveInfoTask, which asks "cout_list" for the current request and then
 * shows either the amount input or the pending-request panel. sendRequest and cancelRequest each
 * run their own task behind a non-cancelable progress dialog. On success those tasks swap the two
 * panels and update pendingRequest through setPendingRequest. All three tasks build CashOutRequest
 * from the server's key/value reply.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

public class CashoutActivity extends BaseActivity
{
	private ProgressBar progressBar;

//Input container

	private ViewGroup inputContainer;
	private EditText amountField;
	
//PendingRequest container

	private ViewGroup pendingRequestContainer;
	/**
	 * The request shown in the pending panel, and the one cancelRequest sends; it is set whenever
	 * that panel is shown after a successful load or send.
	 */
	private CashOutRequest pendingRequest;
	private TextView amountValue;
	private TextView timeValue;
	
	/**
	 * Snapshot of a server reply, filled from the keys "wr", "tm" and "amt" into requestId,
	 * requestDate and requestAmount; a key absent from the map leaves its field null.
	 */
	private static class CashOutRequest
	{
		public final String requestId;
		public final String requestDate;
		public final String requestAmount;
		
		public CashOutRequest(Map<String, String> values)
		{
			requestId = values.get("wr");
			requestDate = values.get("tm");
			requestAmount = values.get("amt");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cashout_layout);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		inputContainer = (ViewGroup) findViewById(R.id.inputContainer);
		amountField = (EditText) findViewById(R.id.amountField);
		pendingRequestContainer = (ViewGroup) findViewById(R.id.pendingRequestContainer);
		amountValue = (TextView) findViewById(R.id.amountValue);
		timeValue = (TextView) findViewById(R.id.timeValue);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// All three views start hidden so the previous visit's panel is not shown during the
		// reload; RetrieveInfoTask then shows the progress bar and, after loading, at most one
		// panel.
		inputContainer.setVisibility(View.GONE);
		pendingRequestContainer.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		
		new RetrieveInfoTask().execute();
	}
	
	/**
	 * Passing null clears the stored request but leaves the old amount and time texts in place;
	 * the only such caller hides the pending panel at the same time.
	 */
	private void setPendingRequest(CashOutRequest request)
	{
		pendingRequest = request;
		if (request != null)
		{
			amountValue.setText(request.requestAmount);
			timeValue.setText(request.requestDate);
		}
	}
	
	public void sendRequest(View view)
	{
		float val;
		try
		{
			// An empty or non-numeric field throws NumberFormatException and gets the same message
			// as an amount that is too small.
			val = Float.parseFloat(amountField.getText().toString());
		}
		catch (NumberFormatException e)
		{
			MessageBox.show(this, R.string.error, R.string.cashout_error4);
			return;
		}
		// Amounts below 2 are rejected locally: "1.5" shows cashout_error4, while "2" starts
		// SendRequestTask with 2.0.
		if (val < 2)
		{
			MessageBox.show(this, R.string.error, R.string.cashout_error4);
		}
		else
		{
			new SendRequestTask().execute(val);
		}
	}
	
	public void cancelRequest(View view)
	{
		// Sends pendingRequest; if it were null, reading its fields in doInBackground would throw,
		// the exception is caught, and the user sees the cashout_error5 message.
		new CancelRequestTask().execute(pendingRequest);
	}
	
	/**
	 * Posts the request's id and date under "wr" and "tm" to the cout_req action; a zero "code" in
	 * the reply counts as success.
	 */
	private class CancelRequestTask extends AsyncTask<CashOutRequest, Void, Map<String, String>>
	{
		private ProgressDialog dialog;
		private int errorCode;
		private String description;
	
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Blocks input until onPostExecute dismisses it.
			dialog = ProgressDialog.show(CashoutActivity.this, getString(R.string.VARI_PLEASE_WAIT), null);
			dialog.setCancelable(false);
		}
		
		@Override
		protected Map<String, String> doInBackground(CashOutRequest... params)
		{
			Map<String, String> map;
			try 
			{
				Map<String, String> servParams = new HashMap<String, String>();
				servParams.put("wr", params[0].requestId);
				servParams.put("tm", params[0].requestDate);
				map = ApiWrapper.requestAction("cout_req", servParams);
				
				// A missing or non-numeric "code" throws here and is caught, which turns the whole
				// result into null so onPostExecute reports an error.
				errorCode = Integer.parseInt(map.get("code"));
				description = map.get("descr");
			}
			catch (Exception e)
			{
				map = null;
			}
			return map;
		}
		
		@Override
		protected void onPostExecute(Map<String, String> result)
		{
			super.onPostExecute(result);
			dialog.dismiss();
			// Failure covers both a caught exception (null map) and a non-zero code; the server's
			// "descr" text is shown when present, otherwise cashout_error5.
			if (result == null || errorCode != 0)
			{
				if (TextUtils.isEmpty(description))
				{
					description = getString(R.string.cashout_error5);
				}
				
				MessageBox.show(CashoutActivity.this, R.string.error, description);	
			}
			else
			{
				// On success the input form comes back and the stored request is cleared.
				inputContainer.setVisibility(View.VISIBLE);
				pendingRequestContainer.setVisibility(View.GONE);
				setPendingRequest(null);
			}
		}
	}
	
	/**
	 * Sends a new amount under "amt" to cout_req and turns the reply into a CashOutRequest; code
	 * and descr are kept in fields for onPostExecute.
	 */
	private class SendRequestTask extends AsyncTask<Float, Void, CashOutRequest>
	{
		private ProgressDialog dialog;
		private int errorCode;
		private String description;
	
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dialog = ProgressDialog.show(CashoutActivity.this, getString(R.string.VARI_PLEASE_WAIT), null);
			dialog.setCancelable(false);
		}
		
		@Override
		protected CashOutRequest doInBackground(Float... params)
		{
			CashOutRequest request = null;
			try 
			{
				Map<String, String> servParams = new HashMap<String, String>();
				// Float.toString formats the value, so an input of 2 is sent as "2.0".
				servParams.put("amt", params[0].toString());
				Map<String, String> result = ApiWrapper.requestAction("cout_req", servParams);
				
				errorCode = Integer.parseInt(result.get("code"));
				description = result.get("descr");
				// The request is built even when code is non-zero, so onPostExecute can still read
				// its date.
				request = new CashOutRequest(result);
			}
			catch (Exception e)
			{}
			
			return request;
		}
		
		@Override
		protected void onPostExecute(CashOutRequest result)
		{
			super.onPostExecute(result);
			dialog.dismiss();

			if (result == null || errorCode != 0)
			{
				if (TextUtils.isEmpty(description))
				{
					description = getString(R.string.cashout_error1);
				}
				
				// When an error reply also carries a "tm" date, the cashout_last_transaction text
				// and that date are appended to the message.
				if (result != null && !TextUtils.isEmpty(result.requestDate))
				{
					description += getString(R.string.cashout_last_transaction) + result.requestDate;
				}
				
				MessageBox.show(CashoutActivity.this, R.string.error, description);
			}
			else
			{
				// Success swaps to the pending panel, showing the new request's amount and time.
				inputContainer.setVisibility(View.GONE);
				pendingRequestContainer.setVisibility(View.VISIBLE);
				setPendingRequest(result);
			}
		}	
	}
		
	/**
	 * Loads the current request from cout_list, with no parameters, while the progress bar is
	 * visible; any exception yields null.
	 */
	private class RetrieveInfoTask extends AsyncTask<Void, Void, CashOutRequest>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected CashOutRequest doInBackground(Void... params)
		{
			CashOutRequest request = null;
			
			try
			{
				request = new CashOutRequest(ApiWrapper.requestAction("cout_list", null));
			}
			catch (Exception e)
			{}
			
			return request;
		}
		
		@Override
		protected void onPostExecute(CashOutRequest result)
		{
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			
			// A failed load shows an error dialog whose OK button closes the activity, since
			// neither panel can be filled.
			if (result == null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(CashoutActivity.this);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.cashout_error2);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						CashoutActivity.this.finish();
					}
				});
				builder.create().show();
			}
			else if (TextUtils.isEmpty(result.requestId))
			{
				// An empty or missing "wr" id means no request is pending, so only the input form
				// is offered.
				inputContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				// A non-empty id means a request is pending; it is displayed and stored for
				// cancelRequest.
				pendingRequestContainer.setVisibility(View.VISIBLE);
				setPendingRequest(result);
			}
		}
	}
}
