/*
 * Lets a newly signed-up player confirm the account by entering the emailed code and a password,
 * with the username taken from the shared HTTP client and locked. Submit requires both fields,
 * then a background task sends them as the confirm_email action, and the UI thread maps the
 * returned code to a message. On success, pressing OK starts a login with the credentials and
 * session the shared client currently holds.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the activity, which is shown when new VIP player
 * receives the confirmation code via email.
 */
public class ConfirmSignupActivity extends BaseActivity {

  private EditText codeEdit;
  private EditText passEdit;
  private EditText userNameEdit;
  /**
   * Read once in onCreate from the shared client; it is only displayed and is not sent with the
   * confirm request.
   */
  private String username;

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.confirm_signup_layout);
    codeEdit = (EditText) findViewById(R.id.codeEdit);
    passEdit = (EditText) findViewById(R.id.passEdit);
    userNameEdit = (EditText) findViewById(R.id.usernameEdit);
    username = HTTPClient.getInstance().getUser();
    userNameEdit.setText(username);
    userNameEdit.setEnabled(false);
  }

  /**
   * Handle "Cancel" button click.
   */
  public void cancelButtonClick(View v) {
    finish();
  }

  /**
   * Handle "Submit" button click.
   */
  public void submitButtonClick(View v) {

    /* Check user input */
    if (codeEdit.getText().toString().length() == 0 || passEdit.getText().toString().length() == 0) {
      MessageBox.show(this, R.string.error, R.string.vip_signup_validation);
      return;
    }

    // start confirm task
    AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {
      private ProgressDialog dialog;
      // Set from the exception text when the request fails; on code 0 it is overwritten with the
      // completion text before it is shown.
      private String message;

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        dialog = ProgressDialog.show(ConfirmSignupActivity.this, getString(R.string.wait), null);
      }

      @Override
      protected Map<String, String> doInBackground(Void... unused) {
        // Stays null when the request throws, which onPostExecute treats as the fallback code.
        Map<String, String> result = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put("password", passEdit.getText().toString());
        params.put("num", codeEdit.getText().toString());
        try {
          result = ApiWrapper.requestAction("confirm_email", params);
        } catch (Exception e) {
          message = e.getMessage();
        }
        return result;
      }

      @Override
      protected void onPostExecute(Map<String, String> result) {
        super.onPostExecute(result);
        dialog.dismiss();
        // 99 is the fallback when there is no result or no code key, so it lands in the default
        // branch; for example a failed request gives a null result, code 99 and a try-again
        // message.
        int code = 99;

        if (result != null && result.get("code") != null) {
          code = Integer.parseInt(result.get("code"));
        }

        switch (code) {
          case 0:
            message = getString(R.string.confirm_signup_complete);
            AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmSignupActivity.this);
            // Not cancelable, so the dialog closes only through OK, which always starts the login.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

                HTTPClient client = HTTPClient.getInstance();
                // Logs in with the user, password and session held by the shared client, not with
                // the password typed into this screen.
                LoginTask task = new LoginTask(ConfirmSignupActivity.this, client.getUser(), client.getPassword(),
                                               client.getSession(), null
                );
                task.setShowsProgressDialog();
                task.execute();

              }
            }).setMessage(message).setTitle(R.string.success).create().show();
            break;

          case 18:
            MessageBox.show(ConfirmSignupActivity.this, R.string.error, R.string.confirm_email_error_wrong_code);
            break;

          case 19:
          case 20:
            MessageBox.show(ConfirmSignupActivity.this, R.string.error, R.string.confirm_email_error_wrong_auth);
            break;

          default:
            MessageBox.show(ConfirmSignupActivity.this, R.string.error, R.string.try_again);
            break;
        }
      }
    };

    async.execute();
  }
}
