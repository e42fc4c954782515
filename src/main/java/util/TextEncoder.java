package util;

/**
 * 发送前的文本处理
 */
public class TextEncoder {

	/**
	 * Escapes the characters that Html.fromHtml would read as markup, so a message shows as it was
	 * typed. null gives "".
	 */
	public static String encode(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
