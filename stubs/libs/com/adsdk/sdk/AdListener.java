// Stand-in for com.adsdk.sdk.AdListener of the MobFox AdSdk jar (not served by any registry).
package com.adsdk.sdk;

public interface AdListener {
	public void adClicked();

	public void adClosed(Ad ad, boolean completed);

	public void adLoadSucceeded(Ad ad);

	public void adShown(Ad ad, boolean succeeded);

	public void noAdFound();
}
