/*
 * Serves as the app's Application object and stores itself in a static field during onCreate,
 * where getInstance and isLargeScreen read it. Abstract getters let each concrete app supply its
 * build switches, its factory classes, the game class and the create-table activity. Startup logs
 * the device model and version code, installs ACRA with a HockeySender report sender when the
 * subclass enables it, applies the default preferences and creates the SoundEngine singleton.
 * isLargeScreen measures the default display once and caches the answer for the life of the
 * process.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.model.AbstractModelFactory;
import com.zenberel.utils.Log;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public abstract class BaseApplication extends Application {

	// Intent params
	public static final String INTENT_PARAM_LOGIN_SSO = "sso_login";
	public static final String INTENT_PARAM_SESSION_SSO = "sso_session";
	public static final String INTENT_PARAM_LOGIN_MORE_GAMES = "login";
	public static final String INTENT_PARAM_PASSWORD_MORE_GAMES = "password";

	public abstract boolean isHockeyAppUpdatesEnabled();

	public abstract String getHockeyAppId();

	public abstract boolean isDebugBuild();

	public abstract boolean isACRAEnabled();

	public abstract boolean logToFile();

	public abstract boolean isLogEnabled();

	public abstract Class<? extends AbstractModelFactory> getModelFactoryClass();

	public abstract Class<? extends AbstractGameFactory> getGameFactoryClass();

	public abstract Class<? extends Game> getGameClass();

	public abstract Class<? extends Activity> getCreateTableActivity();

	/**
	 * Null until onCreate runs, so getInstance returns null and isLargeScreen cannot lock before
	 * that point.
	 */
	private static BaseApplication instance;

	/**
	 * Returns this package's versionCode. If the package manager cannot find the package, the
	 * error is logged and -1 is returned.
	 */
	private int getVersion() {
		int version = -1;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Error retrieving app version code", e);
		}

		return version;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any other setup, so any getInstance call made during the rest of
		// onCreate already sees this object.
		instance = this;

		Log.d("Application started...");
		Log.d("Model: " + Build.MODEL);
		Log.d("App version: " + getVersion());

		// Crash reporting is installed only when the subclass enables it, and its report sender is
		// then replaced with HockeySender.
		if (isACRAEnabled()) {
			ACRA.init(this);
			ACRA.getErrorReporter().setReportSender(new HockeySender());
		}

		// With readAgain false, the defaults from the preferences XML are applied only if they
		// have not been applied before, so values the user changed are kept.
		PreferenceManager.setDefaultValues(instance, R.xml.preferences, false);

		// Called only to create the sound engine singleton at startup; the returned instance is
		// discarded.
		SoundEngine.getInstance();

	}

	public static BaseApplication getInstance() {
		return instance;
	}

	/**
	 * Defaults to false; a subclass can override it to report true.
	 */
	public boolean isAdMobEnabled() {
		return false;
	}

	/**
	 * Uses a boxed Boolean so that null can mean not yet computed.
	 */
	private static Boolean isLargeScreen = null;

	/**
	 * Computed once and cached. Call only after onCreate, since instance is both the lock and the
	 * context. longerSide is in pixels. The screen counts as large when what remains
	 * after a banner strip exceeds 600 × density. Example: density 1 and 1280x800 give longerSide 1280
	 * and adWidth max(120, 128) = 128; 1152 > 600, so the result is true.
	 */
	public static boolean isLargeScreen() {
		synchronized (instance) {
			if (isLargeScreen == null) {
				WindowManager wm = (WindowManager) instance.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();

				// Using the longer side makes the answer the same in portrait and landscape.
				int longerSide = Math.max(width, height);

				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				float density = metrics.density;

				// The banner width is the larger of 120 × density and 0.1 × longerSide × density,
				// rounded.
				int adWidth = (int) Math.round(Math.max(120 * density, 0.1 * longerSide * density));

				isLargeScreen = (longerSide - adWidth > 600 * density);
			}
		}

		// After the first call, every call returns the cached value unchanged, even if the display
		// later changes.
		return isLargeScreen;
	}

}
