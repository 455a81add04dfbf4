// Stand-in for com.google.ads.AdView of the legacy AdMob SDK 6.x (not served by any registry).
// An empty view that loads no ad.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
