// Stand-in for com.adsdk.sdk.Ad of the MobFox AdSdk jar (not served by any registry).
package com.adsdk.sdk;

public interface Ad {
}
