package com.zenberel.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File logger behind Log when the application logs to file. Lines go to game.log in the app's
 * files dir; past MAX_SIZE that file becomes game.old.log and a new one is started. Until
 * initialize runs, lines are dropped. It must not use Log, which calls it.
 */
public class AdvancedLogger {

	private static final String LOG_NAME = "game.log";
	private static final String OLD_LOG_NAME = "game.old.log";
	private static final String COMBINED_LOG_NAME = "game.combined.log";
	private static final long MAX_SIZE = 512 * 1024;

	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	private static File logFile;
	private static File oldLogFile;
	private static PrintWriter writer;

	private AdvancedLogger() {
	}

	public static synchronized void initialize(Context context) {
		File dir = context.getFilesDir();
		logFile = new File(dir, LOG_NAME);
		oldLogFile = new File(dir, OLD_LOG_NAME);
		if (writer != null) {
			writer.close();
		}
		open();
	}

	public static void info(String message) {
		write("I", message);
	}

	public static void error(String message) {
		write("E", message);
	}

	public static void debug(String message) {
		write("D", message);
	}

	public static void warn(String message) {
		write("W", message);
	}

	/**
	 * Returns a file holding the old log followed by the current one.
	 */
	public static synchronized File getCombinedLog(Context context) throws IOException {
		File dir = context.getFilesDir();
		if (writer != null) {
			writer.flush();
		}
		File combined = new File(dir, COMBINED_LOG_NAME);
		OutputStream out = new FileOutputStream(combined);
		try {
			append(new File(dir, OLD_LOG_NAME), out);
			append(new File(dir, LOG_NAME), out);
		} finally {
			out.close();
		}
		return combined;
	}

	private static void append(File file, OutputStream out) throws IOException {
		if (!file.exists()) {
			return;
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
	}

	private static void open() {
		try {
			writer = new PrintWriter(new FileWriter(logFile, true));
		} catch (IOException e) {
			writer = null;
			android.util.Log.e("AdvancedLogger", "Cannot open " + logFile, e);
		}
	}

	private static synchronized void write(String level, String message) {
		if (writer == null) {
			return;
		}
		if (logFile.length() > MAX_SIZE) {
			writer.close();
			oldLogFile.delete();
			logFile.renameTo(oldLogFile);
			open();
			if (writer == null) {
				return;
			}
		}
		writer.println(FORMAT.format(new Date()) + " " + level + "/" + Thread.currentThread().getName() + ": " + message);
		writer.flush();
	}
}
