package util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import api.SignedParams;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式、尺寸换算、缓存文件名等小工具
 */
public class DateFormatter {

	public static String format(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
	}

	/**
	 * A message time: "HH:mm" for today, "MM月dd日 HH:mm" this year, "yyyy年MM月dd日 HH:mm"
	 * before.
	 */
	public static String formatTime(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			return format(millis, "yyyy年MM月dd日 HH:mm");
		}
		if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			return format(millis, "MM月dd日 HH:mm");
		}
		return format(millis, "HH:mm");
	}

	/** Position of item in the collection's iteration order, -1 when absent. */
	public static int indexOf(String item, Collection<String> items) {
		int i = 0;
		for (String s : items) {
			if (s.equals(item)) return i;
			i++;
		}
		return -1;
	}

	/** Density-independent pixels to pixels of this screen. */
	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * The cache file name of a URL: its MD5 in hex. One URL always gives the same name, so a
	 * cached file can be found and deleted again from its URL.
	 */
	public static String encodeName(String url) {
		return SignedParams.md5(url);
	}

	/** PNG bytes of a BitmapDrawable; null for null or any other kind of drawable. */
	public static byte[] toBytes(Drawable drawable) {
		if (!(drawable instanceof BitmapDrawable)) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
