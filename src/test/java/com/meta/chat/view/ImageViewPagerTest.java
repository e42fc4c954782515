/*
 * Checks, against the test server at port, that the picture pager returns to index 0 when given
 * fewer pictures after a later page was shown, and that its page timer holds still while the pager
 * is off the window and turns pages again once it is back on.
 */
package com.meta.chat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.qianshoulian.app.R;

import java.util.LinkedHashMap;

import launcher.HostTest;

import org.junit.Test;

/** The sliding pictures, put on the first screen. */
public class ImageViewPagerTest extends HostTest {

	/**
	 * Builds count entries in insertion order, each a label mapped to an image URL on the test
	 * server; for count 3 the keys end 1, 2 and 3.
	 */
	private LinkedHashMap<String, String> pictures(int count) {
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		for (int i = 1; i <= count; i++) {
			data.put("图" + i, "http://127.0.0.1:" + port + "/img.ashx?key=Uu1000" + i);
		}
		return data;
	}

	/** New data with fewer pictures after a later page is shown; the timer stops off the window and starts again on it. */
	@Test
	public void fewerPicturesAndTimerOffTheWindow() throws Exception {
		Activity screen = host.top();
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		ImageViewPager pager = new ImageViewPager(screen);
		content.addView(pager);
		ViewPager pages = (ViewPager) pager.findViewById(R.id.vp);
		pager.setDataSource(pictures(3));
		pages.setCurrentItem(2);
		// Index 2 was valid for three pictures but not for two, and the next assertion expects the
		// pager back at 0.
		pager.setDataSource(pictures(2));
		assertEquals(0, pager.getCurrentIndex());
		pages.setCurrentItem(1);
		assertEquals(1, pager.getCurrentIndex());

		pager.setDataSource(pictures(3));
		content.removeView(pager);
		int index = pager.getCurrentIndex();
		// After three seconds off the window, the index must not have moved.
		host.act("wait 3");
		assertEquals(index, pager.getCurrentIndex());
		content.addView(pager);
		// Two seconds back on the window must be enough for the timer to change the index.
		host.act("wait 2");
		assertNotEquals(index, pager.getCurrentIndex());
		content.removeView(pager);
	}
}
