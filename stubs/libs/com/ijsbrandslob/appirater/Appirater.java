// Stand-in for com.ijsbrandslob.appirater.Appirater, the Android port of Appirater (MIT), which no
// registry serves. It counts launches and significant events in SharedPreferences and, once
// either passes its threshold, offers to rate the app (layout R.layout.appirater).
package com.ijsbrandslob.appirater;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

public class Appirater {
	private static final int USES_UNTIL_PROMPT = 20;
	private static final int SIG_EVENTS_UNTIL_PROMPT = 10;

	private static final String PREFS_NAME = "appirater";
	private static final String USE_COUNT = "useCount";
	private static final String EVENT_COUNT = "significantEventCount";
	private static final String RATED = "rated";
	private static final String DECLINED = "declinedToRate";

	private final Context context;

	/**
	 * With a null context nothing is counted or shown.
	 */
	public Appirater(Context context) {
		this.context = context;
	}

	public void appEnteredForeground(boolean canPromptForRating) {
		increment(USE_COUNT, canPromptForRating);
	}

	public void userDidSignificantEvent(boolean canPromptForRating) {
		increment(EVENT_COUNT, canPromptForRating);
	}

	private void increment(String key, boolean canPromptForRating) {
		if (context == null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(RATED, false) || prefs.getBoolean(DECLINED, false)) {
			return;
		}
		prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit();

		boolean due = prefs.getInt(USE_COUNT, 0) >= USES_UNTIL_PROMPT
				|| prefs.getInt(EVENT_COUNT, 0) >= SIG_EVENTS_UNTIL_PROMPT;
		if (canPromptForRating && due && context instanceof Activity && !((Activity) context).isFinishing()) {
			showRatingAlert(prefs);
		}
	}

	private void showRatingAlert(final SharedPreferences prefs) {
		String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(context.getString(R.string.APPIRATER_MESSAGE_TITLE, appName));
		dialog.setContentView(R.layout.appirater);

		((TextView) dialog.findViewById(R.id.appirater_message_area))
				.setText(context.getString(R.string.APPIRATER_MESSAGE, appName));

		TextView rate = (TextView) dialog.findViewById(R.id.appirater_rate_button);
		rate.setText(context.getString(R.string.APPIRATER_RATE_BUTTON, appName));
		rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean(RATED, true).commit();
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())));
				} catch (ActivityNotFoundException e) {
					// No store app: nothing to open.
				}
				dialog.dismiss();
			}
		});

		TextView later = (TextView) dialog.findViewById(R.id.appirater_rate_later_button);
		later.setText(R.string.APPIRATER_RATE_LATER);
		later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counting starts again, so the offer comes back later.
				prefs.edit().putInt(USE_COUNT, 0).putInt(EVENT_COUNT, 0).commit();
				dialog.dismiss();
			}
		});

		TextView cancel = (TextView) dialog.findViewById(R.id.appirater_cancel_button);
		cancel.setText(R.string.APPIRATER_CANCEL_BUTTON);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean(DECLINED, true).commit();
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
