package com.syvavex.dominoes.game;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.syvavex.dominoes.DominoesApplication;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

/**
 * Some general-purpose parameters, calculated based on display characteristics
 * 
 */
public class DisplayParameters {

	/**
	 * Device density multiplied by a size-class factor. It is fixed once, when the class loads, so
	 * later configuration changes never alter it.
	 */
	public static final float DEFAULT_SCALE;

    private DisplayParameters() {
        throw new UnsupportedOperationException();
    }

	static {
		WindowManager wm = (WindowManager) DominoesApplication.getInstance().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();

		display.getMetrics(metrics);

		int w = display.getWidth();
		int h = display.getHeight();

		// width and height in dp
		int wdp = DIPConvertor.pxtodp(w);
		int hdp = DIPConvertor.pxtodp(h);

		// adjust width & height to ignore current orientation,
		// because we don't care about orientation when changing UI scale
		int max, min;
        // Sorting into long and short side gives the same scale in portrait and landscape.
        if (wdp > hdp) {
            max = wdp;
            min = hdp;
        } else {
            max = hdp;
            min = wdp;
        }

		float scale = metrics.density;

		// larger screens get a bigger scale
		if (max >= 900 && min >= 580) {
			scale *= 1.3f;
		}
		else if (max >= 780 && min >= 580) {
			scale *= 1.2f;
		}
		else if (max >= 590 && min >= 350) {
			scale *= 1.1f;
		}

		Log.i("UI scale is set to " + scale + " (" + max + "x" + min + ")");
		
		DEFAULT_SCALE = scale;
	}

    /**
     * Scale size parameter to display resolution<p>
     * Use this method to scale sizes in code only - for XML layouts use appropriate variables
     * 
     * @param size Parameter to scale
     * @return Scaled parameter
     */
	public static int scale(int size) {
		// Rounds to nearest, so scale(10) gives 15 at scale 1.5 and 26 at scale 2.6.
		return Math.round(size * DEFAULT_SCALE);
	}

    /**
     * Scale size parameter to display resolution<p>
     * Use this method to scale sizes in code only - for XML layouts use appropriate variables
     * 
     * @param size Parameter to scale
     * @return Scaled parameter
     */
	public static float scale(float size) {
		return size * DEFAULT_SCALE;
	}
}
