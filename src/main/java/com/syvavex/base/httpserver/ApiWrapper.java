/*
 * Static helpers for the site's HTTP API, sharing one user and session that are set from outside
 * and added to requests. requestAction posts a named action with the credentials and extra
 * parameters to the API script and flattens its JSON reply into a string map; getCaptchaUrl builds
 * on it. changePassword posts a form to a separate secure script through the private request
 * helper. uploadImage sends a JPEG-compressed bitmap as a multipart post. All network calls go
 * through SharedHTTPClient.
 */
package com.syvavex.base.httpserver;

import android.graphics.Bitmap;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ApiWrapper {
	/**
	 * Single endpoint for every action; the action name travels in the do parameter.
	 */
	public static final String BG_A1_SERVER = "http://www.boardgames.example/cgi-bin/api.plx";
	static final String BG_URL_CHANGE_PASSWORD_POST = "https://secure2.boardgames.example/exec/chg.plx";
	static final String CAPTCHA_URL = "https://secure2.boardgames.example/exec/getimage.plx?key=";
	/**
	 * Reply key that holds the server's message text.
	 */
	private static final String DESCRIPTION = "descr";
	
	private static final String SESSION_EXPIRED = "session expired";
	
	/**
	 * Shared by all calls; HTTPClient.setSession and setUser push their values here whenever they
	 * change.
	 */
	private static String session = null;
	private static String user = null;
	
	private ApiWrapper() {}
	
	public static void setSession(String s) {
		session = s;
	}
	
	public static String getSession() {
		return session;
	}
	
	public static void setUser(String u) {
		user  = u;
	}
	public static String getUser() {
		return user;
	}
	
	/**
	 * Posts params as form fields to url without adding any credentials; a null map sends an empty
	 * form.
	 */
	private static HttpResponse request(String url, Map<String, String> params) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		
		if (params != null) {
			for (String pName : params.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(pName, params.get(pName)));
			}
		}
		
		return SharedHTTPClient.executePost(url, nameValuePairs);
	}
	
	@SuppressWarnings("unused")
	public static Map<String, String> requestAction(String actionUrl, Map<String, String> params) throws Exception {		
		// The do field goes first and names the server action.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("do", actionUrl));
		
		// Credentials are added only when both are set, so a call made before login goes out
		// without them.
		if (user != null && session != null) {
			nameValuePairs.add(new BasicNameValuePair("usr", user));
			nameValuePairs.add(new BasicNameValuePair("sid", session));
		}
		
		// Caller parameters follow the credentials; a null map adds none.
		if (params != null) {
			for (String pName : params.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(pName, params.get(pName)));
			}
		}
		
		HttpResponse resp = SharedHTTPClient.executePost(BG_A1_SERVER, nameValuePairs);
		
		Map<String, String> responseMap = new HashMap<String, String>();
		StringBuilder sb = new StringBuilder();
		
		//Process HTTP response
		if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
			InputStream is = resp.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			is.close();
			
			String jsonAsStr = sb.toString();
			
			if (Log.LOG_ENABLED) {
				Log.d("Server responded with: " + jsonAsStr);
			}
			
			// The body must be a single JSON object; a parse error propagates to the caller as a
			// JSONException.
			JSONObject json = new JSONObject(jsonAsStr);
			
			Iterator<String> iter = json.keys();
			
			while(iter.hasNext()) {
				String key = iter.next();
				// getString turns non-string values into text, so numeric fields such as code
				// arrive as strings.
				String value = json.getString(key);
				
				// Replace the server's session-expired text with a localized message
				if (key.equals(DESCRIPTION) && value.equals(SESSION_EXPIRED)) {
					value = BaseApplication.getInstance().getString(R.string.session_expired);
				}
				
				responseMap.put(key, value);
			}
			
		} else {
			throw new Exception(BaseApplication.getInstance().getString(R.string.try_again));
		}
		
		return responseMap;
	}
	
	public static BasicNameValuePair getCaptchaUrl() throws Exception {
		// The reply code must parse as an integer; 0 means success, and any other value throws
		// with the server's description as the message.
		Map<String, String> map = requestAction("get_captcha", null);
		
		Integer code = Integer.parseInt(map.get("code"));
		
		if (code != 0) {
			String message = map.get(DESCRIPTION);
			throw new Exception(message);
		} else {
			String key = map.get("key");
			// Returns the captcha key as the pair's name and the image URL built from that key as
			// its value.
			return new BasicNameValuePair(key, CAPTCHA_URL + key) ;
		}
	}
	
	public static boolean changePassword(String oldPassword, String newPassword1, String newPassword2) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		
		// This script takes the credentials as the a_usr and a_sid form fields rather than the usr
		// and sid fields used by requestAction.
		params.put("partner", "GC");
		params.put("mode", "psw");
		params.put("a_usr", user);
		params.put("a_sid", session);
		params.put("submit", "Submit");
		params.put("oldPassword", oldPassword);
		params.put("newPassword1", newPassword1);
		params.put("newPassword2", newPassword2);
		
		HttpResponse resp = request(BG_URL_CHANGE_PASSWORD_POST, params);
		
		StringBuilder sb = new StringBuilder();
		
		//Process HTTP response
		if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
			InputStream is = resp.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			is.close();
			
			// Returns true on any 200 reply and false otherwise; the body is read to the end and
			// then closed.
			return true;
			
		}
	
		return false;
	}
	
	/**
	 * Compresses b to JPEG at quality 80 and posts it as a multipart part named key, with the
	 * filename key.jpg, alongside usr, sid and do fields. Returns the response for any 2xx status
	 * and throws on an I/O failure or any other status; the byte stream is closed in finally
	 * either way.
	 */
	public static HttpResponse uploadImage(String action, String key, Bitmap b) throws Exception {
		ByteArrayOutputStream bos = null;
		try {
				bos = new ByteArrayOutputStream();
							
				b.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				byte[] data = bos.toByteArray();
							
				HttpPost postRequest = new HttpPost(ApiWrapper.BG_A1_SERVER);
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
						
				ByteArrayBody bab = new ByteArrayBody(data, "image/jpeg", key + ".jpg");
				reqEntity.addPart(key, bab);
					
				reqEntity.addPart("usr", new StringBody(user));
				reqEntity.addPart("sid", new StringBody(session));
				reqEntity.addPart("do", new StringBody(action));
					
				postRequest.setEntity(reqEntity);
					
				HttpResponse resp = null;
				try {
					resp = SharedHTTPClient.getSharedClient().execute(postRequest);
					} catch (IOException e) {
						throw new Exception("cannot upload image to " + BG_A1_SERVER + "?action=change_face", e);
					}
				
				if (resp == null || resp.getStatusLine().getStatusCode() < 200 || resp.getStatusLine().getStatusCode() >= 300) {
					throw new Exception("cannot upload image to " + BG_A1_SERVER + "?action=change_face");
				}
				
				return resp;
			} finally {
				if (bos != null) bos.close();
			}
	}
}
