/*
 * Converts between dp and pixels using the display density, read from the application on first use
 * and then cached; with density 2, dptopx(10) = 20 and pxtodp(25) = 13.
 */
package com.zenberel.utils;

import com.syvavex.base.BaseApplication;

public class DIPConvertor {
	private static float scale = 0;
	private static void init() {
		try {
		scale = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
		} catch(NullPointerException npe) {
			scale = 1;
		}
	}
	
	public static int dptopx(int dp) {
		if (scale==0) {
			init();
		}
		return Math.round(dp*scale);
	}
	
	public static int pxtodp(int px) {
		if (scale==0) {
			init();
		}
		return Math.round(px/scale);
	}
}
