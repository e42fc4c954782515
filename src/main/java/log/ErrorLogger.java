/*
 * Writes a throwable's text and stack trace to the Android error log.
 */
package log;

import android.util.Log;

/**
 * 错误日志
 */
public final class ErrorLogger {
	private static final String TAG = "ErrorLogger";

	/** 记录异常 */
	public static void log(Throwable e) {
		Log.e(TAG, String.valueOf(e), e);
	}
}
