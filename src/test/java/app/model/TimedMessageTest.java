package app.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedMessageTest {

	/** Two messages of the same millisecond compare as equal, either way round. */
	@Test
	public void sameTimeComparesEqual() {
		TimedMessage first = new TimedMessage();
		first.setTime(1000);
		TimedMessage second = new TimedMessage();
		second.setTime(1000);
		assertEquals(0, first.compareTo(second));
		assertEquals(0, second.compareTo(first));
	}
}
