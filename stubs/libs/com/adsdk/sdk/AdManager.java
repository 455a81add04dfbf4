// Stand-in for com.adsdk.sdk.AdManager of the MobFox AdSdk jar (not served by any registry).
// No ad service is contacted: each request tells the listener, on the main thread and after the
// caller has returned, that no ad was found.
package com.adsdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdManager {
	private AdListener listener;

	public AdManager(Context context, String requestUrl, String publisherId, boolean includeLocation) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void requestAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.noAdFound();
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return false;
	}

	public void showAd() {
	}
}
