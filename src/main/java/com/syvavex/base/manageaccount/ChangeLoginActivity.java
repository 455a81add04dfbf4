/*
 * Changes the account login. The field is prefilled from the EXTRA_LOGIN extra, and on submit the
 * entered text is sent as "new_login" under the "change_login" action on a background task. The
 * returned code picks the outcome: 0 saves the new login locally and finishes with RESULT_OK plus
 * a refresh flag, codes 4 to 7 show specific errors, and anything else asks the user to try again.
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
import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

public class ChangeLoginActivity extends BaseActivity {
	EditText loginEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_login_layout);		
		loginEdit = (EditText) findViewById(R.id.loginEdit);
		// The caller must pass extras; a missing EXTRA_LOGIN just leaves the field empty.
		loginEdit.setText(getIntent().getExtras().getString("EXTRA_LOGIN"));
	}

	public void sumbitButtonClick( View v ) {
		AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {
			ProgressDialog d;


			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map <String, String> postParams = new HashMap<String, String>();
				postParams.put("new_login", loginEdit.getText().toString());
				Map <String, String> res = null;

				// Exceptions are swallowed, so res stays null and falls through to the default
				// branch.
				try {
					res = ApiWrapper.requestAction("change_login", postParams);
				}
				catch (Exception e) {               
				}

				return res;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				d = ProgressDialog.show(ChangeLoginActivity.this, null, getString(R.string.wait));
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				d.dismiss();
				// Fallback code that reaches the default branch: a null result or a missing "code"
				// keeps 99 and shows try-again.
				int resCode = 99;

				if (result != null && result.get("code") != null) resCode = Integer.parseInt(result.get("code"));

				switch(resCode) { 
				case 0:
					// Saves the field's current text locally only after the server accepted it.
					LoginActivity.saveLogin(loginEdit.getText().toString(), ChangeLoginActivity.this);
					Intent intent = new Intent(ChangeLoginActivity.this, ManageAccountActivity.class);
					intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 4:
					MessageBox.show(ChangeLoginActivity.this, R.string.error, 
							R.string.change_login_error_once_per_7);    		

					break;
				case 5:
					MessageBox.show(ChangeLoginActivity.this, R.string.error, 
							R.string.change_login_error_restrictions);    		

					break;

				case 6:
					MessageBox.show(ChangeLoginActivity.this, R.string.error, 
							R.string.change_login_error_not_available);    		

					break;

				case 7:
					MessageBox.show(ChangeLoginActivity.this, R.string.error, 
							R.string.change_login_error_is_already_in_use);    		

					break;

				default:
					MessageBox.show(ChangeLoginActivity.this, R.string.error, 
							R.string.try_again);    				
				}

			}
		};

		async.execute();		   	
	}
}
