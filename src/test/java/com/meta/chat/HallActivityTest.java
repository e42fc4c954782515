package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.MsService;

import java.lang.reflect.Field;
import java.util.List;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The chat hall, reached from the wall's right tab; seed user 志强 (u10004, male, no VIP). */
public class HallActivityTest extends HostTest {

	@Override
	protected int channelPort() {
		return StubServer.CHANNEL_PORT;
	}

	@Override
	protected void start() throws Exception {
		launch(null);
		host.logIn("13800000004");
	}

	/** Another (VIP) user's message to room 0, sent as that user's app sends it. */
	private void roomMessage(String user, String msg, int top) throws Exception {
		assertEquals("1", call(user, "send", "target", "#0", "msg", msg, "top", String.valueOf(top)));
	}

	/** History and carousel from stored room messages, a live one, 置顶 cost, a user's profile, unpaid send → pay, back → the wall. */
	@Test
	public void hallShowsTheRoomAndSendsTheUnpaidToPay() throws Exception {
		server.setVip("u10001", true);
		roomMessage("u10001", "大家好", 0);
		roomMessage("u10001", "置顶的话", 1);
		host.act("wait 2");
		host.act("tap tab_right");
		assertEquals(HallActivity.class, host.top().getClass());
		String hall = host.screen();
		assertTrue(hall, hall.contains("大家好") && hall.contains("置顶的话") && hall.contains("消耗1个小喇叭=15金币"));

		roomMessage("u10001", "新来的", 0);
		host.act("wait 2");
		assertTrue(host.screen().contains("新来的"));
		host.act("tap btn_msgTop");
		assertTrue(host.screen().contains("消耗1个大喇叭=300金币"));

		host.act("tap head");
		assertEquals(TaProfileActivity.class, host.top().getClass());
		assertEquals("u10001", host.top().getIntent().getStringExtra("user"));
		host.act("back");

		host.act("tap send"); // nothing typed
		assertEquals(HallActivity.class, host.top().getClass());
		assertTrue(shown().contains("toast: 发送信息不能为空"));
		host.act("type textbox 你好");
		host.act("tap send");
		assertEquals(PayActivity.class, host.top().getClass());
		host.act("back");
		host.act("back");
		assertEquals(MainActivity.class, host.top().getClass());
		assertTrue(host.screen().contains("#tab_left \"缘分墙\""));
	}

	/** A VIP's room messages with an apostrophe show as written, received or sent. */
	@Test
	public void apostrophesInRoomMessagesShow() throws Exception {
		server.setVip("u10001", true);
		server.setVip("u10004", true);
		roomMessage("u10001", "I'm here", 0);
		host.act("wait 2");
		host.act("tap tab_right");
		host.act("type textbox It's me");
		host.act("tap send");
		String hall = host.screen();
		assertTrue(hall, hall.contains("I'm here") && hall.contains("It's me"));
	}

	/** A hall that the system destroys without finishing it is no longer called by the service. */
	@Test
	public void hallDestroyedUnfinishedLeavesTheService() throws Exception {
		ActivityController<HallActivity> hall = Robolectric.buildActivity(HallActivity.class).setup();
		hall.pause().stop().destroy();
		Field callbacks = MsService.class.getDeclaredField("callbacks");
		callbacks.setAccessible(true);
		assertFalse(((List<?>) callbacks.get(MsApplication.getInstance().getService())).contains(hall.get()));
	}
}
