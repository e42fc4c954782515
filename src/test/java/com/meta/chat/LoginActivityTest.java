package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.account.UserAccount;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.ChatHistory;

import java.lang.reflect.Field;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends HostTest {

	/**
	 * From registration's log-in button (a wrong password first), then Settings → switch account:
	 * each "getAcc" opens the main screen as that user, with the message stores of that user.
	 */
	@Test
	public void logInFromRegistrationThenSwitchAccount() throws Exception {
		host.act("tap button_Login");
		host.act("type username 13800000002");
		host.act("type password 654321");
		host.act("tap login");
		assertTrue(shown(), shown().endsWith("toast: 账号或密码错误\n"));
		assertEquals(shown(), LoginActivity.class, host.top().getClass());
		host.act("type password 123456");
		host.act("tap login");
		assertEquals(shown(), MainActivity.class, host.top().getClass());
		assertEquals(shown(), "u10002", new UserAccount(RuntimeEnvironment.getApplication()).getUsername());
		assertEquals(shown(), "u10002", storesUser());

		host.act("back"); // the update offer
		host.act("tap 我的");
		assertTrue(host.screen(), host.screen().contains("#userNameTitle \"晓晴\""));
		host.act("tap switchAccount");
		host.act("tap 确定");
		host.act("type username 13800000003");
		host.act("type password 123456");
		host.act("tap login");
		host.act("back");
		host.act("tap 我的");
		assertEquals(shown(), MainActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("#userNameTitle \"静怡\""));
		assertEquals(shown(), "u10003", storesUser());
	}

	/** The user whose message stores MsApplication.getChatHistory() has open. */
	private static String storesUser() throws Exception {
		ChatHistory stores = MsApplication.getInstance().getChatHistory();
		Field f = ChatHistory.class.getDeclaredField("currentUsername");
		f.setAccessible(true);
		return (String) f.get(stores);
	}
}
