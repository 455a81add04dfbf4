/*
 * Shows the player's account details and launches one editor screen per field, passing current
 * values through the EXTRA_ keys. `refresh` fetches the "account" action in the background and
 * fills the labels and the flat `user_info` map; the change methods later read from that map. Most
 * editors are started for a result under `CHANGE_INFO`. When one returns RESULT_OK with
 * `EXTRA_ACTIVITY_REFRESH` set to true, `onActivityResult` runs `refresh` again. Question ids from
 * the server are turned into display text through the static arrays `secretQuestionsList` and
 * `secretQuestionIndexes`, which `ChangeQuestionActivity` also uses.
 */
package com.syvavex.base.manageaccount;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageAccountActivity extends BaseActivity {

	static final String GET_AVATAR_URL = "http://www.portal.example/cgi-bin/get_avatar.plx?size=6&uid=";
	
	/**
	 * A single request code shared by all result-returning editors, so a return from any of them
	 * can trigger the reload.
	 */
	final int CHANGE_INFO = 0;
	
	Button iconButton;
    Button loginButton;
    Button passwdButton;
    Button questionButton;
    Button nameButton;
    Button addressButton;
    Button emailButton;
    Button buyTicketsButton;
    Button cashoutButton;
    Button viewAccButton;
    Button verifyButton;
    ImageView userIcon;
    TextView loginLabel;
    TextView passwdLabel;
    TextView questionLabel;
    TextView nameLabel;
    TextView addressLabel;
    TextView emailLabel;
    TextView verifyLabel;
    
    /**
     * Keyed by server field names, with nested objects flattened. Each successful refresh
     * overwrites entries but never clears the map, so keys missing from a later response keep
     * their old values.
     */
    Map<String, String> user_info = new HashMap<String, String>();
    
    public static final String EXTRA_ACTIVITY_REFRESH = "EXTRA_ACTIVITY_REFRESH";
    public static final String EXTRA_LOGIN = "EXTRA_LOGIN";
    public static final String EXTRA_OLD_PASSWD = "EXTRA_OLD_PASSWD";
    public static final String EXTRA_NEW_PASSWD = "EXTRA_NEW_PASSWD";
    public static final String EXTRA_CONFIRM_NEW_PASSWD = "EXTRA_CONFIRM_NEW_PASSWD";
    public static final String EXTRA_QUESTION = "EXTRA_QUESTION";
    public static final String EXTRA_ANSWER = "EXTRA_ANSWER";
    public static final String EXTRA_FIRSTNAME = "EXTRA_FIRSTNAME";
    public static final String EXTRA_LASTNAME = "EXTRA_LASTNAME";
    public static final String EXTRA_COUNTRY = "EXTRA_COUNTRY";
    public static final String EXTRA_CITY = "EXTRA_CITY";
    public static final String EXTRA_PROVINCE = "EXTRA_PROVINCE";
    public static final String EXTRA_POSTAL_CODE = "EXTRA_POSTAL_CODE";
    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
    public static final String EXTRA_STATE = "EXTRA_STATE";
    public static final String EXTRA_EMAIL = "EXTRA_EMAIL";

	/**
	 * Loaded when the class is initialised, from the application instance's resources, so that
	 * instance must already exist by then. Position i in this array pairs with id
	 * `secretQuestionIndexes[i]`.
	 */
	public static final String[] secretQuestionsList = BaseApplication.getInstance().getResources().getStringArray(R.array.secret_questions);
	/**
	 * The server question id for each list position. For example, position 1 is id 3, and id 5
	 * sits at position 3.
	 */
	public static final int[] secretQuestionIndexes = new int[] { 1, 3, 2, 5, 4 };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.manage_account_layout);
		
        initControls();
        
        // The load is asynchronous, so `onCreate` returns and `initAvatars` runs before
        // `user_info` is filled.
        refresh();
        
        Avatar.initAvatars(this);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
        // Screens started with plain `startActivity`, such as the password and cash-out screens,
        // never reach this method.
        if (requestCode == CHANGE_INFO && resultCode == Activity.RESULT_OK && intent.getBooleanExtra(EXTRA_ACTIVITY_REFRESH, false)) {
            refresh();
        }
    }
    
	private void initControls() {
		
		iconButton = (Button) findViewById(R.id.iconButton);
		loginButton = (Button) findViewById(R.id.loginButton);
		passwdButton = (Button) findViewById(R.id.passwdButton);
		questionButton = (Button) findViewById(R.id.questionButton);
		nameButton = (Button) findViewById(R.id.nameButton);
		addressButton = (Button) findViewById(R.id.addressButton);
		emailButton = (Button) findViewById(R.id.emailButton);
        buyTicketsButton = (Button) findViewById(R.id.buyTicketsButton);
        cashoutButton = (Button) findViewById(R.id.cashoutButton);
        viewAccButton = (Button) findViewById(R.id.viewAccButton);
        verifyButton = (Button) findViewById(R.id.verifyButton);
		
		userIcon = (ImageView) findViewById(R.id.userIcon);
		loginLabel = (TextView) findViewById(R.id.loginLabel);
		passwdLabel = (TextView) findViewById(R.id.passwdLabel);
		questionLabel = (TextView) findViewById(R.id.questionLabel);
		nameLabel = (TextView) findViewById(R.id.nameLabel);
		addressLabel = (TextView) findViewById(R.id.addressLabel);
		emailLabel = (TextView) findViewById(R.id.emailLabel);
		verifyLabel = (TextView) findViewById(R.id.verifyLabel);
		
		// Ticket buying is delegated to the main hall's static helper, with this activity passed
		// in.
		buyTicketsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainHallActivity.buyTickets(ManageAccountActivity.this);
                }
            });
		viewAccButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent balanceIntent = new Intent(ManageAccountActivity.this, BalanceActivity.class);
                    startActivity(balanceIntent);
                }
            });
	}
	
	public void changeAvatar(View view) {
		Intent intent = new Intent(this, ChangeIconActivity.class);
		// 2 is used when `avatar_id` is absent or not numeric. Otherwise the server id is made
		// zero-based, so "5" becomes 4.
		int avatarId = 2;
		try {
			avatarId = Integer.parseInt(user_info.get("avatar_id")) - 1;
		} catch (Exception e) {
		}
		intent.putExtra("avatar_id", avatarId);
		startActivityForResult(intent, CHANGE_INFO);
	}
	
	public void changeLogin(View view) {
		Intent intent = new Intent(this, ChangeLoginActivity.class);
		intent.putExtra(EXTRA_LOGIN, user_info.get("login_name"));
		startActivityForResult(intent, CHANGE_INFO);
	}
	
	/**
	 * Started without a result, so returning from the password screen never reloads the account.
	 */
	public void changePassword(View view) {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivity(intent);
	}
	
	public void changeSecretQuestion(View view) {
		Intent intent = new Intent(this, ChangeQuestionActivity.class);

		intent.putExtra(EXTRA_ANSWER, user_info.get("question_answer"));
		// The server sends the question id as text. It is passed on as an int, and the receiving
		// screen converts it to a list position.
		intent.putExtra(EXTRA_QUESTION, Integer.parseInt(user_info.get("question_question")));
		
		startActivityForResult(intent, CHANGE_INFO);
	}
	
	public void changeName(View view) {

		Intent intent = new Intent(this, ChangeNameActivity.class);
		intent.putExtra(EXTRA_FIRSTNAME, user_info.get("real_name_first_name"));
		intent.putExtra(EXTRA_LASTNAME, user_info.get("real_name_last_name"));
		
		startActivityForResult(intent, CHANGE_INFO);
	}
	
	public void changeAddress(View view) {

		Intent intent = new Intent(this, ChangeAddressActivity.class);
		intent.putExtra(EXTRA_COUNTRY, user_info.get("address_country"));
		intent.putExtra(EXTRA_CITY, user_info.get("address_city"));
		intent.putExtra(EXTRA_ADDRESS, user_info.get("address_street"));
		intent.putExtra(EXTRA_PROVINCE, user_info.get("address_province"));
		intent.putExtra(EXTRA_POSTAL_CODE, user_info.get("address_zip"));
		intent.putExtra(EXTRA_STATE, user_info.get("address_state"));
		
		startActivityForResult(intent, CHANGE_INFO);
	}
	
	public void changeEmail(View view) {
		Intent intent = new Intent(this, ChangeEmailActivity.class);
		intent.putExtra(EXTRA_EMAIL, user_info.get("email"));
		startActivityForResult(intent, CHANGE_INFO);
	}
	
    public void verifyEmail(View view) {
        Intent intent = new Intent(this, ConfirmSignupActivity.class);
        // Uses the same request code, so a confirm screen that returns RESULT_OK with the refresh
        // extra reloads the account.
        startActivityForResult(intent, CHANGE_INFO);
    }
	
    public void cashOut(View view) {

        Intent intent = new Intent(this, CashoutActivity.class);
        startActivity(intent);
    }
	
	private void refresh() {
		AsyncTask<Void, Void, Map<String, String> > async = new AsyncTask<Void, Void, Map<String, String> >() {

			ProgressDialog pD;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Kept in `pD` so that `onPostExecute` can dismiss it once the response arrives.
				pD = ProgressDialog.show(ManageAccountActivity.this, getString(R.string.loading), getString(R.string.wait));
			}
			
			@Override
			protected Map<String, String> doInBackground(Void... params) {

				Map<String, String> resMap = null;

				try {
					// Sent with no parameters. A failure yields null, which leads to the try-again
					// message.
					resMap = ApiWrapper.requestAction("account", null);
				} catch (Exception e) {
				}
				return resMap;
			}

			@Override
			protected void onPostExecute(Map<String, String> result)
			{
				super.onPostExecute(result);
				ManageAccountActivity ma = ManageAccountActivity.this;
				
				// Any exception from dismissing is ignored, so the rest of the result handling
				// still runs.
				try { pD.dismiss(); } catch (Exception e) {}
				if (result != null) {
					// A code of 0 means success; any other code shows the server's descr text.
					if (Integer.parseInt(result.get("code")) == 0) {
						ma.loginLabel.setText(result.get("login_name"));
						ma.emailLabel.setText(result.get("email"));
						
						JSONObject json;
						Iterator<String> iter;
						
						// Nested JSON objects are flattened into keys like "address_city"
						for (String key : result.keySet()) {
							// Only these four keys are parsed. A value that is not a valid JSON
							// object adds nothing, leaving entries from earlier loads in place.
							if (key.equals("address") || key.equals("real_name") || key.equals("question") || key.equals("avatar")) {
								try {
									json = new JSONObject(result.get(key));
									iter = json.keys();
									while(iter.hasNext()){
										String key2 = iter.next();
										user_info.put(key + "_" + key2, json.getString(key2));
									}
								} catch (JSONException e) {
								}
							} else user_info.put(key, result.get(key));
						}
						int i;
						// Linear search for the server id. For example, id 2 stops at i = 2,
						// because `secretQuestionIndexes[2]` is 2.
						int index = Integer.parseInt(user_info.get("question_question"));
						for (i = 0; i < secretQuestionsList.length; ++i) {
							if (secretQuestionIndexes[i] == index) break;
						}
						ma.questionLabel.setText(secretQuestionsList[i]);
						
						ma.nameLabel.setText(user_info.get("real_name_first_name") + " " + user_info.get("real_name_last_name"));
						ma.addressLabel.setText(user_info.get("address_street") + ", " + user_info.get("address_city"));
						// Server avatar ids start at 1, and `Avatar.getAvatar` takes the
						// zero-based form, so "7" becomes 6.
						int avatarId = Integer.parseInt(user_info.get("avatar_id")) - 1;
						Bitmap avatar = Avatar.getAvatar(Player.AvatarSize.MEDIUM, avatarId);
						ma.userIcon.setImageBitmap(avatar);
						// With no current player, only the on-screen icon is updated.
						Player player = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
						if (player != null) {
							// Indexes 1 to 29 are set on the player as standard avatars. Any other
							// index, including 0 from server id 1, stores the bitmap itself.
							if (avatarId >= 1 && avatarId <= 29) player.setStandartAvatar(avatarId);
							else player.setAvatar(Player.AvatarSize.MEDIUM, avatar);
						}
                        // "N" means the email is unverified, so the verify row shows the current
                        // address. Otherwise a pending "email_new" is shown. With neither, the row
                        // is hidden until a later refresh has an address to verify.
                        ma.verifyButton.setVisibility(View.VISIBLE);
                        ma.verifyLabel.setVisibility(View.VISIBLE);
                        // The `email_new` test looks at this response instead of `user_info`, so a
                        // pending address kept from an earlier load does not keep the row visible.
                        if (user_info.get("email_verified").equals("N")) {
                            ma.verifyLabel.setText(user_info.get("email"));
                        } else if(result.containsKey("email_new")) {
                            ma.verifyLabel.setText(user_info.get("email_new"));
                        } else {
                            ma.verifyButton.setVisibility(View.GONE);
                            ma.verifyLabel.setVisibility(View.GONE);
                        }
					} else MessageBox.show(ManageAccountActivity.this, R.string.error, result.get("descr"));
				} else MessageBox.show(ManageAccountActivity.this, R.string.error, R.string.try_again);
			}
		};
		async.execute();
	}

}
