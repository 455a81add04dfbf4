/*
 * Changes the account's first and last names. Both fields are prefilled from extras, and on submit
 * the two texts are sent as "firstname" and "lastname" under the "change_name" action on a
 * background task. Code 0 finishes with RESULT_OK plus a refresh flag, code 10 reports an invalid
 * name, and any other outcome asks the user to try again.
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

public class ChangeNameActivity extends BaseActivity {
    EditText firstName;
    EditText lastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_name_layout);        
        firstName = (EditText) findViewById(R.id.firstNameEdit);
        lastName = (EditText) findViewById(R.id.lastNameEdit);
        
        // The caller must pass extras carrying EXTRA_FIRSTNAME and EXTRA_LASTNAME.
        Bundle b = getIntent().getExtras();
        
        firstName.setText(b.getString("EXTRA_FIRSTNAME"));
        lastName.setText(b.getString("EXTRA_LASTNAME"));
    }

    public void sumbitButtonClick( View v ) {
        

        AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {
            ProgressDialog d;


            @Override
            protected Map<String, String> doInBackground(Void... params) {
                Map <String, String> postParams = new HashMap<String, String>();
                postParams.put("firstname", firstName.getText().toString());
                postParams.put("lastname", lastName.getText().toString());
                Map <String, String> res = null;

                // Exceptions are swallowed, leaving res null so that the default branch runs.
                try {
                    res = ApiWrapper.requestAction("change_name", postParams);
                }
                catch (Exception e) {               
                }

                return res;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Title and message here are literal strings rather than string resources.
                d = ProgressDialog.show(ChangeNameActivity.this, "Updating", "Please wait");
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                super.onPostExecute(result);
                d.dismiss();
                // Stays 99 when the result or its "code" is missing, which selects the try-again
                // branch.
                int resCode = 99;

                if (result != null && result.get("code") != null) resCode = Integer.parseInt(result.get("code"));

                switch(resCode) { 
	        	case 0:
	        		Intent intent = new Intent(ChangeNameActivity.this, ManageAccountActivity.class);
	        		intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
	        		setResult(RESULT_OK, intent);
	        		finish();
	        		break;
            	case 10:
            		MessageBox.show(ChangeNameActivity.this, R.string.error, 
            				R.string.change_name_error_invalid);
            		break;
            	default:
            		MessageBox.show(ChangeNameActivity.this, R.string.error, 
            				R.string.try_again);
            	

                }
                

            }
        };
        async.execute();

           

       
    }
}
