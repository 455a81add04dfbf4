// Stand-in for com.google.ads.AdSize of the legacy AdMob SDK 6.x (not served by any registry).
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
