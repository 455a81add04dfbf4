/*
 * Receives a broadcast that may carry a "referrer" extra and logs every extra it holds. It splits
 * that string on & into key=value pairs and saves the utm_source value in private preferences
 * named referrer. getReferrer reads the stored value back; setReferrer writes it, or removes it
 * when it is empty.
 */
package com.syvavex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenberel.utils.Log;

public class ReferrerReciever extends BroadcastReceiver {

	private static final String REFERRER = "referrer";

	private static final String PREFERENCES_NAME = "referrer";

	public static String getReferrer(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(REFERRER, null);
	}

	public static void setReferrer(Context context, String referrer) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		// A null or empty referrer removes the key, so getReferrer returns null again. commit
		// writes synchronously.
		if (TextUtils.isEmpty(referrer)) {
			prefs.edit().remove(REFERRER).commit();
		} else {
			prefs.edit().putString(REFERRER, referrer).commit();
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Recieved install intent");
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {

				for (String key : extras.keySet()) {
					Log.d(key + " = " + extras.getString(key));
				}

				String str = extras.getString("referrer");

				if (!TextUtils.isEmpty(str)) {
					// For "utm_source=abc&x=1", abc is saved. "a=b=c" splits into three parts and
					// is skipped. "utm_source=" is skipped too, because split drops the trailing
					// empty part and leaves length 1.
					String[] vals = str.split("&");
					for (String val : vals) {
						if (!TextUtils.isEmpty(val)) {
							String[] keyVal = val.split("=");
							if (keyVal.length == 2 && !TextUtils.isEmpty(keyVal[0]) && !TextUtils.isEmpty(keyVal[1])) {
								Log.d(keyVal[0] + " = " + keyVal[1]);
								// The key is matched case-insensitively, and when several
								// utm_source pairs appear the last one wins.
								if (keyVal[0].equalsIgnoreCase("utm_source")) {
									setReferrer(context, keyVal[1]);
								}
							}
						}
					}
				}

			}
		}
	}

}
