package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberUtilsTest {

	/** HttpTask turns a short numeric reply such as "-3" (not registered) into that code. */
	@Test
	public void negativeReplyIsACode() {
		assertTrue(NumberUtils.isNumeric("-3"));
		assertEquals(-3, NumberUtils.parseIntOrDefault("-3", 0));
		assertFalse(NumberUtils.isNumeric("-"));
		assertFalse(NumberUtils.isNumeric("ok"));
	}

	/** Spinner texts such as "不限" and missing values fall back to the given default. */
	@Test
	public void unparsableGivesDefault() {
		assertEquals(-1, NumberUtils.parseIntOrDefault("不限", -1));
		assertEquals(-1, NumberUtils.parseIntOrDefault(null, -1));
	}
}
