// Stand-in for com.adsdk.sdk.banner.AdView of the MobFox AdSdk jar (not served by any registry).
// An empty view that loads no ad: once it is attached it tells its listener that none was found.
package com.adsdk.sdk.banner;

import android.content.Context;
import android.widget.RelativeLayout;

import com.adsdk.sdk.AdListener;

public class AdView extends RelativeLayout {
	private AdListener listener;

	public AdView(Context context, String requestUrl, String publisherId, boolean includeLocation, boolean animation) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
		post(new Runnable() {
			@Override
			public void run() {
				if (AdView.this.listener != null) {
					AdView.this.listener.noAdFound();
				}
			}
		});
	}
}
