package util;

/**
 * 字符串工具
 */
public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Hands the value back as it is. */
	public static String normalize(String s) {
		return s;
	}

	/** Hands the value back as it is. */
	public static String restore(String s) {
		return s;
	}

	/** 异常的描述信息 */
	public static String getErrorMessage(Throwable e) {
		return String.valueOf(e);
	}
}
