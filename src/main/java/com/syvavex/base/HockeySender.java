/*
 * Sends each ACRA crash report as a form post to the crash service, under the app id that
 * BaseApplication returns. send builds the URL and packs four form fields. createCrashLog builds
 * the "raw" field from the version and device fields plus the stack trace. Any reply that is not a
 * success becomes a ReportSenderException.
 */
package com.syvavex.base;

import com.zenberel.utils.SharedHTTPClient;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads ACRA crash reports to HockeyApp's crash API as a form post. Runs on ACRA's sender
 * thread, so the blocking request is fine.
 */
public class HockeySender implements ReportSender {

	private static final String BASE_URL = "https://rink.hockeyapp.net/api/2/apps/";
	private static final String CRASHES_PATH = "/crashes";

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		// The app id sits between BASE_URL and CRASHES_PATH, so the slash at the end of one and at
		// the start of the other are both needed.
		String url = BASE_URL + BaseApplication.getInstance().getHockeyAppId() + CRASHES_PATH;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The four field names are the ones the crash endpoint reads, and "raw" carries the whole
		// text log.
		params.add(new BasicNameValuePair("raw", createCrashLog(report)));
		params.add(new BasicNameValuePair("userID", report.getProperty(ReportField.INSTALLATION_ID)));
		params.add(new BasicNameValuePair("contact", report.getProperty(ReportField.USER_EMAIL)));
		params.add(new BasicNameValuePair("description", report.getProperty(ReportField.USER_COMMENT)));

		HttpResponse response = SharedHTTPClient.executePost(url, params);
		// A null response is treated as a failed upload, the same as a bad status.
		if (response == null) {
			throw new ReportSenderException("Crash report upload failed: " + url);
		}
		int status = response.getStatusLine().getStatusCode();
		// Any 2xx code counts as delivered: 201 passes, while 302 or 422 throw.
		if (status < 200 || status >= 300) {
			throw new ReportSenderException("Crash report upload failed with HTTP " + status);
		}
	}

	/**
	 * Seven "Label: value" lines, a blank line, then the stack trace. HockeySenderTest looks for
	 * the "Package: " line with its newline and for the exception text in the trace.
	 */
	private String createCrashLog(CrashReportData report) {
		StringBuilder log = new StringBuilder();
		log.append("Package: ").append(report.getProperty(ReportField.PACKAGE_NAME)).append("\n");
		log.append("Version: ").append(report.getProperty(ReportField.APP_VERSION_CODE)).append("\n");
		log.append("Version Name: ").append(report.getProperty(ReportField.APP_VERSION_NAME)).append("\n");
		log.append("Android: ").append(report.getProperty(ReportField.ANDROID_VERSION)).append("\n");
		log.append("Manufacturer: ").append(report.getProperty(ReportField.BRAND)).append("\n");
		log.append("Model: ").append(report.getProperty(ReportField.PHONE_MODEL)).append("\n");
		log.append("Date: ").append(report.getProperty(ReportField.USER_CRASH_DATE)).append("\n");
		log.append("\n");
		log.append(report.getProperty(ReportField.STACK_TRACE));
		return log.toString();
	}
}
