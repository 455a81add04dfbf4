/*
 * Loads the avatar sprite strips from the app assets once, slices them into icons by index, and
 * serves them by size. For indices outside the cached range it downloads the avatar from the
 * server instead. initAvatars must run before a cached index is requested, because it fills the
 * two static arrays that later lookups read. setAvatar puts the chosen bitmap into a view.
 */
package com.syvavex.base.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.SharedHTTPClient;

public class Avatar {

	private static final String ALL_AVATAR_IMG_SMALL = "faces_x20.png";
	private static final String ALL_AVATAR_IMG_MEDIUM = "faces_x30.png";

	public static final String BG_BASE_SERVER_GET_AVATAR = "http://www.avatars-host.example/cgi-bin/get_avatar.plx";

	/**
	 * Each strip holds this many icons side by side, so icon i starts at x = i times the icon
	 * width.
	 */
	private static final int avatarCount = 30;
	
	private static boolean initialized = false;
	private static Bitmap avatarsSmall[] = new Bitmap[avatarCount];
	private static Bitmap avatarsMedium[] = new Bitmap[avatarCount];

	public static void initAvatars(Context appContext) {


		// initialized is set only after every slice succeeds, so a failed load leaves it false and
		// a later call retries the whole load.
		if (!initialized) {
			try {

				Bitmap allAvatarsMedium = BitmapFactory.decodeStream(appContext.getAssets().open(ALL_AVATAR_IMG_MEDIUM));

				for (int i=0; i < avatarCount; i++) {
					avatarsMedium[i] = getIcon(allAvatarsMedium, i * 31, 31);
				}

				Bitmap allAvatarsSmall;
				// LDPI-MDPI screens slice the 20 px strip. Denser screens reuse the 31 px strip
				// marked as high density, so Android scales it when drawing: 31 px at 240 dpi
				// shows at about 20.7 dp, close to 20 px at 160 dpi.
				if (BaseApplication.getInstance().getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_MEDIUM) { // x20 size for LDPI-MDPI
					allAvatarsSmall = BitmapFactory.decodeStream(appContext.getAssets().open(ALL_AVATAR_IMG_SMALL));

					for (int i=0; i < avatarCount; i++) {
						avatarsSmall[i] = getIcon(allAvatarsSmall, i * 20, 20);
					}
				} else { // x31 size for HDPI and higher
					allAvatarsSmall = BitmapFactory.decodeStream(appContext.getAssets().open(ALL_AVATAR_IMG_MEDIUM));

					for (int i=0; i < avatarCount; i++) {
						avatarsSmall[i] = getIcon(allAvatarsSmall, i * 31, 31);
						avatarsSmall[i].setDensity(DisplayMetrics.DENSITY_HIGH);
					}
				}
			} catch (Exception ex) {
				throw new RuntimeException("Cannot init avatars");
			}

			initialized = true;
		}
		
	}
	

	/**
	 * Copies the full-height band of columns starting at startOffsetX into a new ARGB_8888 bitmap;
	 * for example, medium index 3 covers x 93 to 123.
	 */
	private static Bitmap getIcon(Bitmap bmp, int startOffsetX, int width) {

		int[] pixels = new int[width * bmp.getHeight()];
		bmp.getPixels(pixels, 0, width, startOffsetX, 0, width, bmp.getHeight());
		Bitmap iconBitmap = Bitmap.createBitmap(width, bmp.getHeight(), Bitmap.Config.ARGB_8888);
		iconBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		iconBitmap.setPixels(pixels, 0, width, 0, 0, width, bmp.getHeight());
		
		return iconBitmap;
	}


	public static Bitmap getAvatar(Player.AvatarSize size, int idx) {
		Bitmap result;

		// Index 0, negatives and anything from 30 up skip the cache and download the current
		// user's avatar over the network.
		if (idx >= 1 && idx < avatarCount) {
			if (!initialized) {
				throw new NullPointerException("Please invoke Avatar.initAvatars()");
			}

			if ( size == Player.AvatarSize.SMALL ) {
				result = avatarsSmall[idx];
			}
			else {
				result = avatarsMedium[idx];
			}
		} else {
			result = downloadImage();
		}

		return result;
	}

	public static Bitmap downloadImage() {
		String url = BG_BASE_SERVER_GET_AVATAR + "?size=3&uid=" + HTTPClient.getInstance().currentUserInfo.uid;
		return SharedHTTPClient.downloadBitmap(url);
	}

	public static void setAvatar(Player.AvatarSize size, ImageView view, int idx) {
		view.setImageBitmap(getAvatar(size, idx));
	}
}
