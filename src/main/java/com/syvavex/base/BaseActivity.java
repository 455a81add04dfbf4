/*
 * Keeps track of which activity is in the foreground and tells registered listeners whenever that
 * changes. onResume stores the activity in a static field and onPause clears it, and each change
 * notifies every listener. Any code can ask for a jump to the login tab through
 * switchToLoginScreen. That call sets a static pending flag and, if an activity is showing, acts
 * at once; otherwise the next subclass to resume carries it out.
 */
package com.syvavex.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseActivity extends Activity {

	/**
	 * Shared by all subclasses. It holds the resumed activity, or null between a pause and the
	 * next resume.
	 */
	private static BaseActivity currentActivity;

	/**
	 * Listeners are notified in the order they were added. A listener added twice is called twice,
	 * and remove drops only its first entry.
	 */
	private static List<OnCurrentActivityChangedListener> listeners = new LinkedList<OnCurrentActivityChangedListener>();

	public interface OnCurrentActivityChangedListener {
		public void onActivityDidAppear(Activity activity);

		public void onActivityDidDisappear();
	}

	/**
	 * A non-null activity sends onActivityDidAppear to each listener; null sends
	 * onActivityDidDisappear.
	 */
	private static void setCurrentActivity(BaseActivity activity) {
		currentActivity = activity;

		if (currentActivity != null) {
			for (OnCurrentActivityChangedListener l : listeners)
				l.onActivityDidAppear(activity);
		} else {
			for (OnCurrentActivityChangedListener l : listeners)
				l.onActivityDidDisappear();
		}
	}

	public static BaseActivity getCurrentActivity() {
		return currentActivity;
	}

	public static void addOnCurrentActivityChangedListener(OnCurrentActivityChangedListener l) {
		listeners.add(l);
	}

	public static void removeOnCurrentActivityChangedListener(OnCurrentActivityChangedListener l) {
		listeners.remove(l);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The activity registers before the flag is checked, so a pending login switch is launched
		// from the activity that is now visible.
		setCurrentActivity(this);

		if (switchToMainScreen) {
			switchToLogin();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The identity check keeps the pause of an activity that is no longer current from
		// clearing another activity's registration.
		if (currentActivity == this)
			setCurrentActivity(null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only a change to landscape locks the orientation; other changes leave the requested
		// orientation as it is.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Stays true until switchToLogin runs, so a request made while no activity is showing is
	 * carried out by the next onResume of any subclass.
	 */
	private static boolean switchToMainScreen = false;

	public static void switchToLoginScreen() {
		switchToMainScreen = true;
		if (getCurrentActivity() != null)
			getCurrentActivity().switchToLogin();
	}

	private void switchToLogin() {
		switchToMainScreen = false;
		// The flag is cleared first so the next onResume does not start the switch again. With
		// CLEAR_TOP plus SINGLE_TOP, activities above an existing TabBarActivity in the task are
		// finished and that instance receives the intent instead of a new one being created. The
		// extras carry a clear flag, a set holding only LOGIN, and LOGIN as the tab to select.
		Intent intent = new Intent(this, TabBarActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("intent_param_clear", true);
		intent.putExtra("intent_param_add_screens", EnumSet.of(TabBarActivity.Tab.LOGIN));
		intent.putExtra("intent_param_switch_to_tab", TabBarActivity.Tab.LOGIN);
		startActivity(intent);
	}

}
