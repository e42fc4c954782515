package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.VoiceService;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContentsActivityTest extends HostTest {

	/**
	 * The book list, a book's chapters and text; the free chapter plays with its notification, the
	 * other one asks for VIP.
	 */
	@Test
	public void freeChapterPlaysOtherAsksForVip() {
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
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}
}
