// Stand-in for com.google.ads.AdRequest of the legacy AdMob SDK 6.x (not served by any registry).
// Ads are not rebuilt: a request carries nothing.
package com.google.ads;

public class AdRequest {
	public AdRequest addTestDevice(String deviceId) {
		return this;
	}
}
