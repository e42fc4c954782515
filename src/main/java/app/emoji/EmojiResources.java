package app.emoji;

import com.qianshoulian.app.R;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Drawable ids of the emoji faces, one array per FaceView tab. An emoji drawable is named by the
 * lowercase hex code of its character, as RichText looks it up (e001 for U+E001).
 */
public class EmojiResources {

	private static final Pattern EMOJI_NAME = Pattern.compile("e[0-5][0-9a-f]{2}");

	/**
	 * Group 0 is the recently used tab, which FaceView fills from its history; group 1 holds every
	 * emoji drawable in code order.
	 */
	public static final int[][] groups = { new int[0], loadEmojiIds() };

	private static int[] loadEmojiIds() {
		Map<String, Integer> found = new TreeMap<String, Integer>();
		for (Field field : R.drawable.class.getFields()) {
			if (EMOJI_NAME.matcher(field.getName()).matches()) {
				try {
					found.put(field.getName(), field.getInt(null));
				} catch (IllegalAccessException e) {
					// public static fields of R are always readable
				}
			}
		}
		int[] ids = new int[found.size()];
		int i = 0;
		for (int id : found.values()) {
			ids[i++] = id;
		}
		return ids;
	}
}
