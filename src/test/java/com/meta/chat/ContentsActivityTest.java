/*
 * Drives the voice book flow from settings into the contents grid and into a book's chapter list.
 * A locked chapter leads to the VIP pay screen, and a free one starts playback with one
 * notification. After the chapter screen closes, reflection checks that its seek bar left
 * VoiceService's static listeners list and that the bar's progress timer was cancelled.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.VoiceService;
import com.qianshoulian.app.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContentsActivityTest extends HostTest {

	/**
	 * The book list, a book's chapters and text; the free chapter plays with its notification, the
	 * other one asks for VIP; the chapters' screen, once closed, leaves no player bar behind.
	 */
	@Test
	public void freeChapterPlaysOtherAsksForVip() throws Exception {
		host.logInToSettings("13800000002");
		host.act("tap voice");
		assertEquals(ContentsActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("#grid_title \"睡前故事\""));
		host.act("tap 情感电台");
		assertEquals(DetailActivity.class, host.top().getClass());
		String detail = host.screen();
		assertTrue(detail, detail.contains("第一季：相遇与心动"));
		assertTrue(detail, detail.contains("#title \"第2集 心动\""));

		host.act("tap 第2集 心动");
		host.act("wait 1");
		assertEquals(MsApplication.getInstance().getVipPayActivityClass(), host.top().getClass());
		host.act("back");

		host.act("tap 第1集 相遇");
		host.act("wait 1");
		assertTrue(host.screen(), host.screen().contains("情感电台--"));
		assertTrue(VoiceService.isPlaybackActive());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification, the one for the playing chapter.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		View bar = host.top().findViewById(R.id.seekbar);
		host.act("back");
		assertEquals(ContentsActivity.class, host.top().getClass());
		// listeners is a private static field, so it is read by reflection with a null receiver.
		Field listeners = VoiceService.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertFalse(((List<?>) listeners.get(null)).contains(bar));
		Field timer = bar.getClass().getDeclaredField("timer");
		timer.setAccessible(true);
		// Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
		// fail means the closed bar's timer is still live.
		try {
			((Timer) timer.get(bar)).schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 0);
			fail("the closed bar's progress timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}
}
