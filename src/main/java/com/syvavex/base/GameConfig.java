/*
 * Holds one server-supplied switch, shouldSendLogs, as a process-wide singleton that is persisted
 * to a private file. On first access getCurrentConfig restores the object from the file. If
 * nothing was stored, it creates a new one and calls update(), which is inherited and reaches
 * performUpdate. performUpdate sends a GET with the package name, accepts only a 2xx status and a
 * JSON code of 0, copies should_send_logs and saves the object back to the same file.
 */
package com.syvavex.base;

import android.content.Context;

import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.Serializer;
import com.zenberel.utils.SharedHTTPClient;
import com.zenberel.utils.Updatable;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GameConfig extends Updatable {

	/**
	 * A fixed id keeps configs saved earlier readable by Java serialization as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 8976904034722024589L;

	private boolean shouldSendLogs;

	public boolean shouldSendLogs() {
		return shouldSendLogs;
	}

	/**
	 * Writes the whole object under the name game_config, the same name getCurrentConfig restores
	 * from.
	 */
	private void save() {
		Context context = BaseApplication.getInstance();
		Serializer.serializeToFile(context, this, "game_config");
	}

	private static GameConfig currentConfig;

	/**
	 * Synchronized so that two first calls cannot each restore or create a separate instance.
	 */
	public static synchronized GameConfig getCurrentConfig() {
		if (currentConfig == null) {
			currentConfig = (GameConfig) Serializer.restoreFromFile(BaseApplication.getInstance(), "game_config");
			if (currentConfig == null) {
				currentConfig = new GameConfig();
				// Only a freshly created config is updated here; a restored one is returned
				// without calling update.
				currentConfig.update();
			}
			Log.i("Current game config: " + currentConfig);
		}
		return currentConfig;
	}

	/**
	 * Private, so instances come only from getCurrentConfig or from deserialization.
	 */
	private GameConfig() {

	}

	@Override
	protected long getTimeBetweenUpdates() {
		// 8 × 60 × 60 × 1000 = 28,800,000 ms, which is eight hours.
		return 8 * 60 * 60 * 1000;
	}

	@Override
	protected int performUpdate() {
		int waitTime = 0;

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("json", "1"));
			params.add(new BasicNameValuePair("do", "conf"));
			params.add(new BasicNameValuePair("app", BaseApplication.getInstance().getPackageName()));

			HttpResponse response = SharedHTTPClient.executeGet("http://www.games.example/cgi-bin/api.plx", params);

			// Each failure check throws to the single catch below, which logs the error and
			// returns 0. In that case shouldSendLogs keeps its old value and nothing is saved.
			if (response == null)
				throw new Exception("Server haven't responded");

			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300)
				throw new Exception("Server responded with code " + response.getStatusLine().getStatusCode());

			String str = InputStreamUtils.toString(response.getEntity().getContent());
			Log.d("Server responded with string: " + str);

			JSONObject json = new JSONObject(str);

			if (json.getInt("code") != 0)
				throw new Exception("Server responded with code " + json.getInt("code"));

			// json.get throws if should_send_logs is absent, and that path ends in the same catch.
			shouldSendLogs = ParseUtils.objToBoolean(json.get("should_send_logs"));

			save();

			// Reached only after a successful save, so Integer.MIN_VALUE marks success and 0 marks
			// failure.
			waitTime = Integer.MIN_VALUE;
		} catch (Exception e) {
			Log.e("Cannot update game config", e);
		}

		return waitTime;
	}

	@Override
	public String toString() {
		return "GameConfig [shouldSendLogs=" + shouldSendLogs + "]";
	}

}
