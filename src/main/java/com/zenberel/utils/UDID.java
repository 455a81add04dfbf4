/*
 * Returns a per-installation identifier that is written once as text to the app's files directory,
 * then read back and cached for the process. It comes from ANDROID_ID, else the telephony device
 * id, else a random UUID, and a prefix names the source.
 */
package com.zenberel.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.syvavex.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class UDID {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	/**
	 * Synchronized so that concurrent first calls cannot both create the file; any I/O failure
	 * becomes a RuntimeException.
	 */
	public synchronized static String id() {
		if (sID == null) {
			File installation = new File(BaseApplication.getInstance().getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {

		String parsedAndroidId = null;

		try {
			String androidId = Settings.Secure.getString(BaseApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
			// An empty ANDROID_ID or this one specific value falls through to the device id;
			// nameUUIDFromBytes stores a name-based UUID instead of the raw id.
			if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
				parsedAndroidId = "androidid|" + UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
			} else {
				final String imei = ((TelephonyManager) BaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();

				if (imei != null) {
					parsedAndroidId = "androidimei|" + UUID.nameUUIDFromBytes(imei.getBytes("utf8")).toString();
				}
			}

		} catch (Exception e) {

		}

		// Exceptions in the lookups are swallowed, so a failure or a null device id ends in a
		// random UUID.
		if (parsedAndroidId == null) {
			parsedAndroidId = "androidguid|" + UUID.randomUUID().toString();
		}

		Log.d("UDID", "Device udid is " + parsedAndroidId);

		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(parsedAndroidId.getBytes());
		} finally {
			out.close();
		}
	}
}
