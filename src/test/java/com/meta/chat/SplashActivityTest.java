package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import api.ApiTaskManager;

import com.meta.chat.app.MsApplication;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

public class SplashActivityTest extends HostTest {

	/** Each test launches the app itself. */
	@Override
	protected void start() {
	}

	@Override
	protected int channelPort() {
		return StubServer.CHANNEL_PORT;
	}

	/** Fresh install: the splash asks for the permissions, logs the device in, and -3 (unknown device) opens registration. */
	@Test
	public void freshInstallGoesFromSplashToRegistration() throws Exception {
		launch(null);
		assertEquals(RegistActivity.class, host.top().getClass());
		assertTrue(shown().startsWith("== " + SplashActivity.class.getName()));
	}

	/** A stored account skips the device log-in: the splash opens the main screen as that user. */
	@Test
	public void storedAccountGoesStraightToMainScreen() throws Exception {
		launch("u10001");
		assertEquals(shown(), MainActivity.class, host.top().getClass());
		assertFalse(shown().contains(RegistActivity.class.getName()));
		assertEquals("u10001", ApiTaskManager.getInstance().getUserId());
	}

	/**
	 * The system brings the app back in a new process with a chat on top, before the service is
	 * bound: the chat opens and sends, and the peer's answer reaches the stored user as unread.
	 */
	@Test
	public void chatRestoredBeforeTheBindSendsAndReceives() throws Exception {
		launch("u10002", new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("user", "u10004").putExtra("name", "志强"));
		host.act("type textbox 你好");
		host.act("tap send");
		assertTrue(host.screen(), host.screen().contains("#chatcontent \"你好\""));
		assertFalse(host.screen(), host.screen().contains("#reSend"));
		sendAs("u10004", "u10002", "还在吗");
		host.act("wait 2");
		assertEquals(1, MsApplication.getInstance().getChatHistory().getTotalUnreadCount());
	}
}
