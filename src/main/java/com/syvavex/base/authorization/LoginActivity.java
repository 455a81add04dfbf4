/*
 * Drives the login screen: it restores a remembered username, picks a bundled banner image by
 * screen width, and on login validates input, saves or clears the remembered name and runs a
 * LoginTask while a progress bar replaces the login button. The remembered name and a first-launch
 * flag share one preferences file. On the very first resume the new-player button text starts
 * fading between its normal color and red, driven by a runnable reposted on the main looper until
 * onPause removes it. The options menu offers help and password recovery, plus a crash item in
 * debug builds.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import net.hockeyapp.android.UpdateManager;

import java.io.InputStream;

public class LoginActivity extends BaseActivity {

    private static final String PREFERANCES_NAME = "LOGIN_USERNAME";
    private static final String LOGIN_USERNAME = "LOGIN_USERNAME";
    /**
     * Absent on first run, so getBoolean defaults to true until onResume writes false.
     */
    private static final String FIRST_LAUNCH = "FIRST_LAUNCH";

	private EditText passwd, login;
    private CheckBox remember;
	private ProgressBar progressImg;
    private Button loginButton, newPlayerButton;
    private static final String BANNER_MEDIUM = "http://www.boardgames.example/ads/android_ad_480.jpg";
    private static final String BANNER_HIGH = "http://www.boardgames.example/ads/android_ad_800.jpg";
    private static final String BANNER_HIGH2 = "http://www.boardgames.example/ads/android_ad_854.jpg";
    /**
     * Bound to the main looper, so blinkRunnable always runs on the UI thread, where it may change
     * the button.
     */
    private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    /**
     * Zero until the first blink frame stores the start time; every later frame measures elapsed
     * time from it.
     */
    private long blinkAnimationStart;
    /**
     * Milliseconds for one fade in one direction, so a full there-and-back takes 1200 ms.
     */
    private final long ANIMATION_CYCLE_DURATION = 600;
    /**
     * Replaced in onCreate by the button's own text color, so the fade returns the button to its
     * layout color.
     */
    private int COLOR_NORMAL = Color.WHITE;
    private int COLOR_HIGHLIGHT = Color.RED;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		passwd = (EditText) findViewById(R.id.passwdEdit);
		login = (EditText) findViewById(R.id.loginEdit);
        remember = (CheckBox) findViewById(R.id.rememberCheckbox);
		progressImg = (ProgressBar) findViewById(R.id.progress);
        loginButton = (Button) findViewById(R.id.loginButton);
        newPlayerButton = (Button) findViewById(R.id.newPlayerButton);
        findViewById(R.id.LoginBanner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.boardgames.example"));
                startActivity(browserIntent);
            }
        });


        // Read before any blinking changes the text color; onResume restores this value.
        COLOR_NORMAL = loginButton.getCurrentTextColor();


        // A remembered username pre-ticks the box, so the name stays saved on the next login
        // unless the user unticks it.
        SharedPreferences prefs = getSharedPreferences(PREFERANCES_NAME, 0);
        String strLogin = prefs.getString(LOGIN_USERNAME, "");
        login.setText(strLogin);
        if (!TextUtils.isEmpty(strLogin)) {
            remember.setChecked(true);
        }

        passwd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Acts only on key release; it hides the keyboard and reports the key as handled.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwd.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

		getBanner();

        if (BaseApplication.getInstance().isHockeyAppUpdatesEnabled()) {
            UpdateManager.register(this, BaseApplication.getInstance().getHockeyAppId());
        }

        if (BaseApplication.getInstance().isDebugBuild()) {
            findViewById(R.id.testMark).setVisibility(View.VISIBLE);
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the normal color in case a pause stopped the blink mid-fade.
        newPlayerButton.setTextColor(COLOR_NORMAL);

        SharedPreferences prefs = getSharedPreferences(PREFERANCES_NAME, MODE_PRIVATE);
        boolean isFirstLaunch = prefs.getBoolean(FIRST_LAUNCH, true);

        // The flag is written before posting, so the blink starts only on the first resume ever;
        // later resumes, even after pausing mid-animation, do not restart it.
        if (isFirstLaunch) {
            prefs.edit().putBoolean(FIRST_LAUNCH, false).commit();
            mainLoopHandler.post(blinkRunnable);
        }

        TabBarActivity.setProgressViewVisible(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainLoopHandler.removeCallbacks(blinkRunnable);
    }

    /**
     * Stores the name under the key onCreate reads, so it is pre-filled on the next launch; commit
     * writes synchronously.
     */
    public static void saveLogin(String username, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERANCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LOGIN_USERNAME, username);
        editor.commit();
    }

    private static void deleteSavedLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERANCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(LOGIN_USERNAME);
        editor.commit();
    }

    public void fillInCredentials(String login, String password) {
        this.login.setText(login);
        this.passwd.setText(password);
    }

	/**
	 * When test users are enabled, an empty login selects the first test user, and a login with an
	 * empty password looks up that test user; a found user replaces both values. For example,
	 * blank fields in a test build log in as the first test user. An empty password after this
	 * shows an error and stops.
	 */
	public void Login(View button) {

        TestUser user = null;

        // Only the login is trimmed; the password is used exactly as typed.
        String login = this.login.getText().toString().trim();
        String passwd = this.passwd.getText().toString();

        if (TestUser.areTestUsersEnabled()) {
            if (TextUtils.isEmpty(login)) {
                user = TestUser.getTestUsers().get(0);
            }
            else if (TextUtils.isEmpty(passwd)) {
                user = TestUser.getTestUser(login);
            }

            if (user != null) {
                login = user.getLogin();
                passwd = user.getPassword();
            }
        }

        if (TextUtils.isEmpty(passwd)) {
            MessageBox.show(this, R.string.error, R.string.login_empty_password);
        }
        else {

            if (remember.isChecked()) {
                saveLogin(login, this);
            } else {
                deleteSavedLogin(this);
            }

            Login(login, passwd, null);
        }
    }

    /**
     * Proceeds only when notifyUserIfNoConnection returns false; the progress bar then replaces
     * the login button until the task reports failure, completion or cancellation, each of which
     * swaps them back.
     */
    public void Login(String login, String passwd, String session) {

		if (!InternetConnection.notifyUserIfNoConnection(this)) {


            progressImg.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.INVISIBLE);

			// Clears the shared client's user and session before the new attempt.
			HTTPClient.getInstance().setUser(null);
			HTTPClient.getInstance().setSession(null);

           LoginTask task = new LoginTask(this, login, passwd, session, new LoginTask.OnLoginListener() {
                @Override
                public void onLoginStarted() {

                }

               private void hideProgressIndicator() {
                   progressImg.setVisibility(View.INVISIBLE);
                   loginButton.setVisibility(View.VISIBLE);
               }

                @Override
                public void onLoginFailed() {
                    hideProgressIndicator();
                }

                @Override
                public void onLoginComplete() {
                    hideProgressIndicator();
                }

                @Override
                public void onLoginCancelled() {
                    hideProgressIndicator();
                }
            });

            task.execute();
		}
	}

	public void Signup(View button) {
		if (!InternetConnection.notifyUserIfNoConnection(this)) {
			Intent intent = new Intent(this, SignupActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Exact widths map directly: 480 gives the medium image, while 800 and 854 give the high ones.
	 * Other widths fall back by size, so 1080 gets the 854 image at high density and 720 gets the
	 * 480 image at medium density. The image is read from a per-locale assets folder.
	 */
	private void getBanner() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int screen_width = metrics.widthPixels;
		String banner = null;

		String path = null;
		int density = DisplayMetrics.DENSITY_DEFAULT;
		switch (screen_width) {
		case 480:
			banner = BANNER_MEDIUM;
			density = DisplayMetrics.DENSITY_MEDIUM;
			break;

		case 800:
			banner = BANNER_HIGH;
			density = DisplayMetrics.DENSITY_HIGH;
			break;

		case 854:
			banner = BANNER_HIGH2;
			density = DisplayMetrics.DENSITY_HIGH;
			break;

		default:
			break;
		}

		if (banner == null) {
			if (screen_width > 854) {
				banner = BANNER_HIGH2;
				density = DisplayMetrics.DENSITY_HIGH;
			} else {
				banner = BANNER_MEDIUM;
				density = DisplayMetrics.DENSITY_MEDIUM;
			}
		}

        // Only the file name of the chosen banner is used; the image itself comes from local
        // assets.
        path = "ad/" + getString(R.string.locale) + "/";

        if (banner.equals(BANNER_MEDIUM)) {
			path += "android_ad_480.jpg";
		} else if (banner.equals(BANNER_HIGH)) {
			path += "android_ad_800.jpg";
		} else if (banner.equals(BANNER_HIGH2)) {
			path += "android_ad_854.jpg";
		}

		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = this.getAssets().open(path);
			bitmap = BitmapFactory.decodeStream(is);

		} catch (Exception e) {
			Log.e("No cached banner in assets: " + path);
		} finally {
			InputStreamUtils.closeQuietly(is);
		}

		if (bitmap != null) {
			// Sets the density matching the chosen image so the bitmap is scaled for that density.
			bitmap.setDensity(density);
			ImageView banner_view = (ImageView) findViewById(R.id.LoginBanner);
			banner_view.setImageBitmap(bitmap);
		}
	}

	public static final int MENU_HELP = Menu.FIRST;
	public static final int MENU_FORGOT_PASSWORD = Menu.FIRST + 1;
    public static final int MENU_TEST_CRASH = Menu.FIRST + 2;

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_HELP, Menu.NONE, getString(R.string.help)).setIcon(R.drawable.ic_menu_help);
		menu.add(0, MENU_FORGOT_PASSWORD, Menu.NONE, getString(R.string.login_forgot_password)).setIcon(
				R.drawable.ic_menu_login);
        if (BaseApplication.getInstance().isDebugBuild()) {
            menu.add(0, MENU_TEST_CRASH, Menu.NONE, "Test crash").setIcon(android.R.drawable.ic_menu_delete);
        }
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_HELP:
			showHelp(null);
			break;

		case MENU_FORGOT_PASSWORD:
			recoverPassword(null);
			break;

        case MENU_TEST_CRASH:
            // Deliberate unchecked exception for testing crash handling; the item exists only in
            // debug builds.
            throw new RuntimeException("Test crash");

		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	public void openMenu(View v) {
		openOptionsMenu();
	}

	public void recoverPassword(View v) {
		Intent i = new Intent(this, ResetPasswordActivity.class);
		startActivity(i);
	}

	public void showHelp(View v) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("file:///android_asset/help/{lang}/help.html", true);
		startActivity(intent);
	}

    /**
     * Rounds a blended channel and keeps it within 0..255 for Color.argb; for example 255.4
     * becomes 255 and -0.3 becomes 0.
     */
    private int clamp(float val) {
        int roundedVal = Math.round(val);
        return Math.max(0, Math.min(255, roundedVal));
    }

    // Fades the new player button text back and forth between the normal and highlight colors.
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {

            if (blinkAnimationStart == 0) {
                blinkAnimationStart = System.currentTimeMillis();
            }

            long elapsed = System.currentTimeMillis() - blinkAnimationStart;
            // Even cycles fade from normal toward highlight and odd cycles fade back; for example
            // 900 ms elapsed is cycle 1, which is odd, with phase 300, so the factor is 1 - 0.5 =
            // 0.5, halfway back.
            long phase = elapsed % ANIMATION_CYCLE_DURATION;
            boolean isOddCycle = ((elapsed / ANIMATION_CYCLE_DURATION) % 2) == 1;

            float fadeToEndFactor = phase / (float)ANIMATION_CYCLE_DURATION;
            float fadeToColorFactor = isOddCycle ? 1 - fadeToEndFactor : fadeToEndFactor;

            int inA = Color.alpha(COLOR_NORMAL);
            int inR = Color.red(COLOR_NORMAL);
            int inG = Color.green(COLOR_NORMAL);
            int inB = Color.blue(COLOR_NORMAL);

            int outA = Color.alpha(COLOR_HIGHLIGHT);
            int outR = Color.red(COLOR_HIGHLIGHT);
            int outG = Color.green(COLOR_HIGHLIGHT);
            int outB = Color.blue(COLOR_HIGHLIGHT);


            // Linear blend per channel, where factor 0 gives the normal color and 1 the highlight;
            // with a white normal color at 0.5, green is 255 * 0.5 = 127.5, rounded to 128.
            int a = clamp(inA * (1 - fadeToColorFactor) + outA * fadeToColorFactor);
            int r = clamp(inR * (1 - fadeToColorFactor) + outR * fadeToColorFactor);
            int g = clamp(inG * (1 - fadeToColorFactor) + outG * fadeToColorFactor);
            int b = clamp(inB * (1 - fadeToColorFactor) + outB * fadeToColorFactor);

            newPlayerButton.setTextColor(Color.argb(a, r, g, b));

            // Reschedules itself about every 10 ms with no end condition; only removeCallbacks in
            // onPause stops it.
            mainLoopHandler.postDelayed(blinkRunnable, 10);
        }
    };
}
