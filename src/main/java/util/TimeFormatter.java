package util;

/**
 * 播放时长
 */
public class TimeFormatter {

	/** Milliseconds as m:ss, or h:mm:ss from one hour on; 65000 gives "1:05". */
	public static String format(int millis) {
		int total = Math.max(millis, 0) / 1000;
		int h = total / 3600;
		int m = total / 60 % 60;
		int s = total % 60;
		if (h > 0) return String.format("%d:%02d:%02d", h, m, s);
		return String.format("%d:%02d", m, s);
	}
}
