// Stand-in for com.google.ads.InterstitialAd of the legacy AdMob SDK 6.x (not served by any
// registry). It loads no ad, so it is never ready.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd {
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isReady() {
		return false;
	}

	public void show() {
	}
}
