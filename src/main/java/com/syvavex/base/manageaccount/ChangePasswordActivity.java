/*
 * Changes the account password by posting a multipart form with the user and session taken from
 * HTTPClient, then reading the reply message out of the returned HTML. Local validation in check
 * runs first, and the request is sent only if it passes. Whatever text results, either the scraped
 * message or a fallback string, is shown in a message box, and the screen stays open.
 */
package com.syvavex.base.manageaccount;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SharedHTTPClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class ChangePasswordActivity extends BaseActivity {
    EditText oldPassword;
    EditText newPassword;
    EditText confirmNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_layout);        
        oldPassword = (EditText) findViewById(R.id.oldPasswordEdit);
        newPassword = (EditText) findViewById(R.id.newPasswordEdit);
        confirmNewPassword = (EditText) findViewById(R.id.confirmNewPasswordEdit);
    }

    public void sumbitButtonClick( View v ) {
    	// check shows its own error, so a failed check needs nothing more here.
    	if (check()) {

            AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {
                ProgressDialog d;

                
                @Override
                protected String doInBackground(Void... params) {        
                	String res;
                	try {
                		HTTPClient client = HTTPClient.getInstance();

                	
                		// User and session come from the shared HTTPClient singleton, so they
                		// reflect the current sign-in.
                		String a_usr = client.getUser();
                		String a_sid = client.getSession();
                		String oldPass = oldPassword.getText().toString();
                		String pass = newPassword.getText().toString();
                		HttpPost httppost = new HttpPost("https://secure.site.example/exec/chg.plx");
                		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);         
                		multipartEntity.addPart("partner", new StringBody("GC"));
                		multipartEntity.addPart("mode", new StringBody("psw"));
                		multipartEntity.addPart("a_usr", new StringBody(a_usr));
                		multipartEntity.addPart("a_sid", new StringBody(a_sid));
                		multipartEntity.addPart("submit", new StringBody("Submit"));

                		multipartEntity.addPart("oldPassword", new StringBody(oldPass));
                		multipartEntity.addPart("newPassword1", new StringBody(pass));
                		// The new password fills both fields; the confirmation field was only
                		// compared locally in check.
                		multipartEntity.addPart("newPassword2", new StringBody(pass));
                		
                		httppost.setEntity(multipartEntity);

                		HttpResponse uploadResponse = SharedHTTPClient.getSharedClient().execute(httppost);
                		// Only a 2xx status is read. Any other status throws into the catch below.
                		if (uploadResponse != null && uploadResponse.getStatusLine().getStatusCode() >= 200 && uploadResponse.getStatusLine().getStatusCode() < 300) {
                			
                			String content = InputStreamUtils.toString(uploadResponse.getEntity().getContent());
                			
                			// Takes the first paragraph with class b4. The text must sit on one
                			// line, because . does not match line breaks.
                			Pattern p = Pattern.compile("<p class=b4>\\s*?(.+)\\s*?</p>");			    		
            				Matcher m = p.matcher(content);

            				if (m.find()) {

            					res = m.group(1);
            					// Line-break tags become newlines before the general tag strip, so
            					// "Done<br/>Saved" becomes "Done\nSaved" rather than "DoneSaved".
            					res = res.replaceAll("<br/?>", "\n");
            					res = res.replaceAll("</dev>", "\n");
            					res = res.replaceAll("<.*?>", "");
            					res = res.trim();

            				} else {
            					throw new Exception("Cannot find message in " + content);            				
            				}
                		} else {
                			throw new Exception("Invalid status code " + uploadResponse.getStatusLine().getStatusCode());
                		}
                	}
                	catch (Exception e) {
                		// Any failure, including a page without the message, is logged and
                		// replaced by the change_password5 string, so onPostExecute always gets
                		// text.
                		Log.e("Cannot change password", e);
                		res = getString(R.string.change_password5);
                	}
                	return res;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    d = ProgressDialog.show(ChangePasswordActivity.this, null, getString(R.string.wait));
                }

                @Override
                protected void onPostExecute(String result) {
                	super.onPostExecute(result);
                	d.dismiss();
                	// Shows the message with no title, whether it came from the server or is the
                	// fallback.
                	MessageBox.show(ChangePasswordActivity.this, null, result);    		            	
                }                                
            }; 	
        
            async.execute();
        }    	

    } 
    
    /**
     * Returns true only when all three fields are non-empty and both new-password fields match,
     * and shows the matching error otherwise.
     */
    private boolean check() {
    	boolean res;
    	
    	// Emptiness is checked first, so an empty old password reports error1 even if the new
    	// fields differ.
    	if (oldPassword.getText().length() == 0 ||      	
		newPassword.getText().length() == 0 ||
		confirmNewPassword.getText().length() == 0) {
			MessageBox.show(ChangePasswordActivity.this, R.string.error, 
					R.string.change_password_error1);
			res = false;				
		}

		else if (!newPassword.getText().toString().equals(confirmNewPassword.getText().toString()))
		{
			MessageBox.show(ChangePasswordActivity.this, R.string.error, 
					R.string.change_password_error2);
			res = false;				
		}    

		else res = true;    	
    	
    	return res;
    }
    


}
