/*
 * Lets the user submit a new email address, prefilled from the EXTRA_EMAIL extra, to the server's
 * "change_email" action on a background task. Code 0 returns RESULT_OK with a refresh flag and
 * finishes. Code 16 shows a wrong-email message, and anything else, including a failed call, asks
 * the user to try again.
 */
package com.syvavex.base.manageaccount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

public class ChangeEmailActivity extends BaseActivity {

	EditText emailEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_email_layout);
		
		emailEdit  = (EditText) findViewById(R.id.emailEdit);
		// The Intent must carry extras, or getString is called on null.
		Bundle extras = getIntent().getExtras();
		emailEdit.setText(extras.getString("EXTRA_EMAIL"));
	}
	
	public void sumbitButtonClick(View v) {
		
		AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {

			ProgressDialog d;
			
			@Override
			protected Map<String, String> doInBackground(Void... arg0) {
				
				Map<String, String> params = new HashMap<String, String>(); 
				// The text is sent as typed, with no local check; problems with the address come
				// back only through the reply's code.
				params.put("new_email", emailEdit.getText().toString());
				
				Map<String, String> map = null;	
				
				try {
					map = ApiWrapper.requestAction("change_email", params);
				} catch (Exception e) {
					
				}
				
				return map;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				d = ProgressDialog.show(ChangeEmailActivity.this, null, getString(R.string.wait));
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				d.dismiss();
				
				// 99 stands for a missing or failed response
				int code =99;
				
				// A reply lacking "code" also keeps 99 and lands in the default branch.
				if (result != null && result.get("code") != null ) {
					 code = Integer.parseInt(result.get("code"));
				}
				
				switch (code) {
				case 0: {

					
					// The caller receives RESULT_OK with EXTRA_ACTIVITY_REFRESH set to true before
					// this screen closes.
					Intent intent = new Intent(ChangeEmailActivity.this, ManageAccountActivity.class);
					intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
					ChangeEmailActivity.this.setResult(RESULT_OK, intent);
					ChangeEmailActivity.this.finish();
					
					break;
				}
				case 16:
					MessageBox.show(ChangeEmailActivity.this, R.string.error,  R.string.change_email_error_wrong_email);
					break;
				default:
					MessageBox.show(ChangeEmailActivity.this, R.string.error,  R.string.try_again);
					break;
				}
			}
		};
		
		async.execute();
	}

	
}
