package util;

/**
 * 数字工具
 */
public class NumberUtils {

	/** An optional '-' and at least one digit, e.g. "-3". */
	public static boolean isNumeric(String s) {
		return s != null && s.matches("-?\\d+");
	}

	/** 11 digits starting with 1. */
	public static boolean isMobileNumber(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	/** The value of s, or def when s is null or not a number. */
	public static int parseIntOrDefault(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static short parseShort(String s, short def) {
		try {
			return Short.parseShort(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static double parseDouble(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
