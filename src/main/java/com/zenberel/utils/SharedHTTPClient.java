/*
 * Builds Apache HTTP clients with 10-second connect and read timeouts and a five-connection pool
 * for http and https, and wraps GET and POST so that any failure returns null instead of throwing.
 * The first downloadBitmap runs a GET through executeGet, accepts only 2xx statuses, decodes the
 * body with BitmapFactory and closes the stream in a finally block. The second takes an already
 * executed response and shows the image in a view of the given activity, hiding the view or
 * showing a fallback when the response is missing or fails.
 */
package com.zenberel.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SharedHTTPClient {
	private SharedHTTPClient() {
	}

	/*
	 * Creates a new HttpClient with timeouts and a thread safe connection manager
	 */
	public static HttpClient getSharedClient() {
		// Each call builds a new parameter set, connection manager and client, so separate calls
		// to executeGet or executePost do not share connections.
		HttpParams params = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, 10000);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(params, 10000);

		ConnManagerParams.setMaxTotalConnections(params, 5);

		// Plain sockets are registered on port 80 and SSL sockets on port 443, so both http and
		// https URLs have a socket factory.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}

	public static HttpResponse executePost(String url, List<NameValuePair> params) {
		// The query-style string built here goes only to the debug log and holds raw, unencoded
		// values; the request body is encoded separately below.
		if (Log.LOG_ENABLED) {
			StringBuilder builder = new StringBuilder();

			if (params != null) {
				for (NameValuePair param : params) {
					if (builder.length() != 0) {
						builder.append('&');
					}
					builder.append(param.getName());
					builder.append('=');
					builder.append(param.getValue());
				}
			}

			Log.d("Executing post request with url: " + url + " with params: " + builder.toString());
		}

		HttpResponse response = null;

		try {
			HttpPost httppost = new HttpPost(url);

			// A null or empty list sends a POST with no body; otherwise the pairs are form-encoded
			// as UTF-8.
			if (params != null && params.size() > 0) {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				httppost.setEntity(entity);
			}

			// Any exception thrown while building or executing the request is caught below, so
			// callers get null on failure and must check it before reading the status.
			response = SharedHTTPClient.getSharedClient().execute(httppost);

		} catch (Exception e) {
			if (Log.LOG_ENABLED) {
				Log.e("Failed to perform post http request for url: " + url);
				e.printStackTrace();
			}
		}

		return response;
	}

	public static HttpResponse executeGet(String url, List<NameValuePair> params) {

		if (Log.LOG_ENABLED) {
			StringBuilder builder = new StringBuilder();

			if (params != null) {
				for (NameValuePair param : params) {
					if (builder.length() != 0) {
						builder.append('&');
					}
					builder.append(param.getName());
					builder.append('=');
					builder.append(param.getValue());
				}
			}

			Log.d("Executing get request with url: " + url + " with params: " + builder.toString());
		}

		if (params != null && params.size() > 0) {
			StringBuilder sb = new StringBuilder(64);
			sb.append(url);
			sb.append('?');
			boolean first = true;
			for (NameValuePair param : params) {
				if (!first) {
					sb.append("&");
				}

				first = false;

				sb.append(param.getName());
				sb.append("=");
				sb.append(URLEncoder.encode(param.getValue()));
			}

			url = sb.toString();
		}

		HttpResponse response = null;

		try {
			HttpGet httpget = new HttpGet(url);
			response = SharedHTTPClient.getSharedClient().execute(httpget);
		} catch (Exception e) {
			if (Log.LOG_ENABLED) {
				Log.e("Failed to perform get http request for url: " + url);
				e.printStackTrace();
			}

		}

		return response;
	}

	/**
	 * Static function that downloads bitmap from web.
	 * Synchronous operation. Must not be executed from UI thread.
	 * 
	 * @param url
	 *            address of the image
	 * @return the decoded bitmap or null on failure
	 */
	public static Bitmap downloadBitmap(String url) {
		Log.d("Downloading bitmap from " + url);
		HttpResponse response = SharedHTTPClient.executeGet(url, null);
		// Only 2xx statuses are decoded; a null response or a code such as 304 or 404 returns null
		// without reading the body.
		if (response == null || response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
			return null;
		}

		InputStream content = null;
		try {
			content = response.getEntity().getContent();
			Bitmap bitmap = BitmapFactory.decodeStream(content);
			if (bitmap != null) {
				// Every decoded bitmap gets density 160, which changes how Android scales it when
				// it is drawn.
				bitmap.setDensity(160);
			}
			return bitmap;

		} catch (IllegalStateException e) {

		} catch (IOException e) {

		} finally {
			InputStreamUtils.closeQuietly(content);
		}
		// Reached only when reading or decoding threw an IllegalStateException or IOException,
		// both of which are swallowed.
		return null;
	}

	public static void downloadBitmap(HttpResponse response, Activity activity, int imageViewId, Bitmap alternativeBitmap, int density) {

		ImageView banner = (ImageView) activity.findViewById(imageViewId);

		if (response == null || response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
			// With no fallback the view is hidden; otherwise the fallback is shown and the view's
			// visibility is left unchanged.
			if (alternativeBitmap == null) {
				banner.setVisibility(View.GONE);
			} else {
				banner.setImageBitmap(alternativeBitmap);
			}

			return;
		}

		InputStream content = null;
		try {
			content = response.getEntity().getContent();
			Bitmap bitmap = BitmapFactory.decodeStream(content);
			// A density of zero or less keeps the decoder's density; if decoding yields null and
			// density is positive, setDensity throws and the generic catch below hides the view.
			if (density > 0) {
				bitmap.setDensity(density);
			}
			banner.setImageBitmap(bitmap);
		} catch (IllegalStateException e) {
			banner.setVisibility(View.GONE);

			if (Log.LOG_ENABLED) {
				// Only the response is at hand, so its Location header is logged in place of a
				// URL; getLastHeader gives null when that header is absent.
				Log.e("Failed to perform http request for url: " + response.getLastHeader("Location"));
				e.printStackTrace();
			}
		} catch (IOException e) {
			banner.setVisibility(View.GONE);

			if (Log.LOG_ENABLED) {
				Log.e("Failed to perform http request for url: " + response.getLastHeader("Location"));
				e.printStackTrace();
			}
		} catch (Exception e) {
			banner.setVisibility(View.GONE);

			if (Log.LOG_ENABLED) {
				Log.e("Failed to perform http request for url: " + response.getLastHeader("Location"));
				e.printStackTrace();
			}
		} finally {
			InputStreamUtils.closeQuietly(content);
		}

	}
}
