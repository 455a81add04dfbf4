/*
 * A password recovery screen: the user enters a login and an email, and recoverPassword checks
 * that both are non-empty, shows a progress dialog and queries the recovery service in a
 * background task. The integer code in the JSON reply decides the outcome on the UI thread. A code
 * of 0 shows a confirmation that closes the screen, 101 reports a wrong user or email, and
 * anything else, including -1 for any failure, shows a generic error. A contact line opens the
 * support contact screen.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.support.ContactUsActivity;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.MessageBox;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {
    private EditText loginEdit;
    private EditText emailEdit;
    private TextView contactusView;

    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_activity);
        loginEdit = (EditText) findViewById(R.id.loginEdit);
        emailEdit = (EditText) findViewById(R.id.emailEdit);
        contactusView = (TextView) findViewById(R.id.contactusView);
        // The about:blank target is never followed, since no movement method is set on this view.
        // The click listener on the whole view opens ContactUsActivity, and the anchor only gives
        // the label its link styling.
        Spanned html = Html.fromHtml(
                String.format("%s <a href=\"about:blank\">%s</a>",
                        getString(R.string.recover_password_contactus_hint),
                        getString(R.string.recover_password_contactus)));
        contactusView.setText(html);
        contactusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactUsIntent = new Intent(ResetPasswordActivity.this, ContactUsActivity.class);
                startActivity(contactUsIntent);
            }
        });
    }

    public void recoverPassword(View v) {
        // Both inputs are read and trimmed on the UI thread and kept as finals so the background
        // task and the result dialog can use them.
        final String user = loginEdit.getText().toString().trim();
        final String email = emailEdit.getText().toString().trim();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(email)) {
            MessageBox.show(this, R.string.error, R.string.recover_password_fill_all_fields);
            return;
        }
        // Shown before the task starts and dismissed in onPostExecute whatever the result.
        final Dialog progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.wait));
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // -1 signals a network or parse failure
                int code = -1;
                try {
                    // Both values are URL-encoded so that spaces or an ampersand in them cannot
                    // break the query string; the reply is then parsed as JSON.
                    URL url = new URL(String.format("https://a1.game-site.example/cgi-bin/lostpwd.plx?usr=%s&email=%s&json=1", URLEncoder.encode(user), URLEncoder.encode(email)));
                    URLConnection connection = url.openConnection();
                    // Allows up to 20 seconds to connect and 40 seconds to read. A timeout throws,
                    // which leaves code at -1.
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(40000);
                    String response = InputStreamUtils.toString(connection.getInputStream());
                    JSONObject obj = new JSONObject(response);
                    // A reply without an integer code field throws, so it is reported as -1 as
                    // well.
                    code = obj.getInt("code");
                } catch (Exception e) {
                }
                return code;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                switch (result) {
                    case 0:
                        AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
                        builder.setTitle(String.format("%s %s", getString(R.string.recover_password_restored_title), user));
                        builder.setMessage(String.format("%s %s", getString(R.string.recover_password_restored_message), email));
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.show();
                        break;
                    case 101:
                        MessageBox.show(ResetPasswordActivity.this, R.string.error, R.string.recover_wrong_user_or_email);
                        break;
                    default:
                        MessageBox.show(ResetPasswordActivity.this, R.string.error, R.string.recover_password_not_restored);
                        break;
                }
            }
        }.execute();
    }
}
