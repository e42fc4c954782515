/*
 * Thin static wrappers over android.util.Log: debug, info, error and log write at the d, i, e and
 * v levels, and the Object overloads turn the message into text with String.valueOf, so null logs
 * as "null".
 */
package util;

import android.util.Log;

/**
 * 日志工具，写到系统日志
 */
public class Logger {

	public static void debug(String tag, Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void info(String tag, String msg, Throwable e) {
		Log.i(tag, msg, e);
	}

	/** An exception given as the message is logged with its stack trace. */
	public static void error(String tag, Object msg) {
		if (msg instanceof Throwable) {
			// The message is left empty so the stack trace carries the detail.
			Log.e(tag, "", (Throwable) msg);
		} else {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}

	public static void log(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void log(String tag, String msg, Throwable e) {
		Log.v(tag, msg, e);
	}
}
