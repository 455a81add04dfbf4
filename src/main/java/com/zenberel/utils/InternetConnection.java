package com.zenberel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvavex.base.R;

public class InternetConnection {

	private InternetConnection() {
	}

	/**
	 * Returns true, after telling the user so, when there is no connected network.
	 */
	public static boolean notifyUserIfNoConnection(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return false;
		}
		MessageBox.show(ctx, R.string.error, R.string.no_internet);
		return true;
	}
}
