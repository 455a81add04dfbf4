// Stand-in for net.hockeyapp.android.UpdateManager of HockeySDK (not served by any registry).
// The update service is not rebuilt: registering does nothing.
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {
	public static void register(Activity activity, String appId) {
	}
}
