/*
 * Checks the cache file name built from a URL and the way message times are shown for today and
 * for other days.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.Calendar;

import org.junit.Test;

import app.account.FileLoader;
import app.account.ImageLoader;

public class DateFormatterTest {

	/** A cached file is written and later deleted under the name of its URL. */
	@Test
	public void cacheNameIsStableAndFlat() {
		// The URL holds '/', '?', '&' and '=', none of which may leak into a flat file name.
		String url = "http://host/img.ashx?type=1&key=abc&a=3";
		String name = ImageLoader.toFileName(url);
		assertEquals(name, FileLoader.toFileName(url));
		assertEquals(name, DateFormatter.encodeName(url));
		assertFalse(name.contains("/"));
		// Adding one character must give another name, so different URLs never share a cache file.
		assertNotEquals(name, ImageLoader.toFileName(url + "4"));
	}

	@Test
	public void messageTimeShowsDateOnlyForOtherDays() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 5);
		assertEquals("09:05", DateFormatter.formatTime(c.getTimeInMillis()));
		// Going back a year makes sure the time falls on another day, which adds a year, month and
		// day in front, with month and day zero-padded.
		c.add(Calendar.YEAR, -1);
		c.set(Calendar.MONTH, Calendar.MARCH);
		c.set(Calendar.DAY_OF_MONTH, 7);
		assertEquals(c.get(Calendar.YEAR) + "年03月07日 09:05",
				DateFormatter.formatTime(c.getTimeInMillis()));
	}
}
