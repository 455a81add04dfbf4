/*
 * Routes app log calls by level either to the Android system log or, when file logging is
 * configured, to AdvancedLogger, and drops them entirely when logging is disabled. Both switches
 * are read once from the BaseApplication instance when the class initializes, so they stay fixed
 * afterward and the application object must already exist when Log is first used. The one-argument
 * overloads fill in DEFAULT_TAG, and the Throwable overloads append the printed stack trace before
 * delegating.
 */
package com.zenberel.utils;

import com.syvavex.base.BaseApplication;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Log {
	public static final boolean LOG_ENABLED = BaseApplication.getInstance().isLogEnabled();
    private static final boolean LOG_TO_FILE = BaseApplication.getInstance().logToFile();

	public static final String DEFAULT_TAG = "syvavex";

	static {
        // AdvancedLogger is initialized only when file output is selected, and before any logging
        // method of this class can run.
        if (LOG_TO_FILE) {
            AdvancedLogger.initialize(BaseApplication.getInstance());
        }
	}

	public static final void i(String tag, String string) {
		if (LOG_ENABLED) {
            // In file mode the tag is dropped; only the message text reaches AdvancedLogger.
            if (LOG_TO_FILE) {
                AdvancedLogger.info(string);
            } else {
                android.util.Log.i(tag, string);
            }
		}
	}

	public static final void e(String tag, String string) {
		if (LOG_ENABLED) {
            if (LOG_TO_FILE) {
                AdvancedLogger.error(string);
            } else {
                android.util.Log.e(tag, string);
            }
		}
	}

	public static final void d(String tag, String string) {
		if (LOG_ENABLED) {
            if (LOG_TO_FILE) {
                AdvancedLogger.debug(string);
            } else {
                android.util.Log.d(tag, string);
            }
		}
	}

	public static final void v(String tag, String string) {
		if (LOG_ENABLED) {
            // AdvancedLogger is given no separate verbose level here, so verbose messages are
            // written as debug.
            if (LOG_TO_FILE) {
                AdvancedLogger.debug(string);
            } else {
                android.util.Log.v(tag, string);
            }
		}
	}

	public static final void w(String tag, String string) {
		if (LOG_ENABLED) {
            if (LOG_TO_FILE) {
                AdvancedLogger.warn(string);
            } else {
                android.util.Log.w(tag, string);
            }
		}
	}

	public static final void i(String string) {
        i(DEFAULT_TAG, string);
	}

	public static final void e(String string) {
        e(DEFAULT_TAG, string);
	}

	public static final void d(String string) {
        d(DEFAULT_TAG, string);
	}

	public static final void v(String string) {
        v(DEFAULT_TAG, string);
	}

	public static final void w(String string) {
        w(DEFAULT_TAG, string);
	}
	
	/**
	 * Returns the same text printStackTrace would print: the exception line followed by its stack
	 * frame lines.
	 */
	private static String throwableToString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	public static final void i(String string, Throwable t) {
		// Checked here as well so the stack trace is not formatted when logging is off; the
		// delegated call checks the flag again.
		if (LOG_ENABLED) {
			i(DEFAULT_TAG, string + "\n" + throwableToString(t));
		}
	}
	
	public static final void e(String string, Throwable t) {
		if (LOG_ENABLED) {
			e(DEFAULT_TAG, string + "\n" + throwableToString(t));
		}
	}
	
	public static final void d(String string, Throwable t) {
		if (LOG_ENABLED) {
			d(DEFAULT_TAG, string + "\n" + throwableToString(t));
		}
	}
	
	public static final void v(String string, Throwable t) {
		if (LOG_ENABLED) {
			v(DEFAULT_TAG, string + "\n" + throwableToString(t));
		}
	}
	
	public static final void w(String string, Throwable t) {
		if (LOG_ENABLED) {
			w(DEFAULT_TAG, string + "\n" + throwableToString(t));
		}
	}
}
