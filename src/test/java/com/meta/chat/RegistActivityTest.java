/*
 * Registers a new user through the registration screen, with start choosing female and confirming
 * before each test. One test reads the sent code back from the server and types a wrong code
 * first; the other checks refused phone numbers.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.account.UserAccount;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RegistActivityTest extends HostTest {

	@Override
	protected void start() throws Exception {
		launch(null);
		host.act("tap button_female");
		host.act("tap dialog_btn_ok");
	}

	/** Sex, age, number, SMS code (a wrong one first), password: "regist" opens the main screen as the new user. */
	@Test
	public void registerWithSmsCodeOpensMainScreen() throws Exception {
		host.act("type et_phone_num 13912345678");
		host.act("type et_password 123456");
		host.act("tap btn_verification_code");
		// The server keeps the code it sent for this number, so the test can read it back.
		String code = server.getLastCode("13912345678");
		// After the request, the code button's text is digits only.
		assertTrue(host.screen(), host.screen().matches("(?s).*#btn_verification_code \"\\d+\".*"));
		// The wrong code is whichever of 1000 and 1001 differs from the real one: a real code of
		// 1000 gets 1001 typed, any other code gets 1000.
		host.act("type et_verification_code " + (code.equals("1000") ? "1001" : "1000"));
		host.act("tap btn_regist");
		assertTrue(shown(), shown().contains("toast: 验证码错误"));
		assertEquals(shown(), RegistActivity.class, host.top().getClass());

		host.act("type et_verification_code " + code);
		host.act("tap btn_regist");
		assertEquals(shown(), MainActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("\"缘分墙\"\n  \"许愿墙\"\n  \"约会\"\n  \"消息\"\n  \"我的\"\n"));
		UserAccount account = new UserAccount(RuntimeEnvironment.getApplication());
		assertTrue(shown(), account.getUsername().startsWith("u"));
		assertEquals("the wheel's default age", 22, account.getInt("age", 0));
	}

	/** A bad number is refused by the screen itself; a number already registered gets the server's answer. */
	@Test
	public void badOrTakenNumberIsRefused() throws Exception {
		// A seven-digit number is refused by the screen before any code is requested.
		host.act("type et_phone_num 1391234");
		host.act("tap btn_verification_code");
		assertTrue(shown(), shown().endsWith("toast: 输入手机号\n"));
		host.act("type et_verification_code 1234");
		host.act("type et_password 123456");
		host.act("tap btn_regist");
		assertTrue(shown(), shown().endsWith("toast: 输入正确的手机号\n"));

		// 13800000001 is already registered, so the refusal comes from the server and no username
		// is stored.
		host.act("type et_phone_num 13800000001");
		host.act("tap btn_regist");
		assertTrue(shown(), shown().contains("toast: 该号码已注册，请登陆或者使用其他号码"));
		assertEquals(shown(), RegistActivity.class, host.top().getClass());
		assertFalse(shown(), new UserAccount(RuntimeEnvironment.getApplication()).hasUsername());
	}
}
