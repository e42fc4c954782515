/*
 * Checks Settings' account form as user u10004: two local input errors and a username that is
 * already taken, then a successful save. The Settings row's text before and after each attempt
 * shows whether the account counts as set. Toasts are read from the last line of the shown log, so
 * each assertion must follow its action directly.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import launcher.HostTest;

import org.junit.Test;

public class SettingsAccountActivityTest extends HostTest {

	@Override
	protected void start() throws Exception {
		// Every test here begins on the Settings screen as u10004.
		launchToSettings("u10004");
	}

	/**
	 * Takes the text after the last newline of the trimmed log; with no newline, lastIndexOf gives
	 * -1 and the whole text is returned.
	 */
	private String lastLine() throws Exception {
		String s = shown().trim();
		return s.substring(s.lastIndexOf('\n') + 1);
	}

	/** The screen's checks, then a name taken by another user, then "setAcc" saves and Settings shows the account as set. */
	@Test
	public void setAccountNameAndPassword() throws Exception {
		assertTrue(shown(), host.screen().contains("#icon_info \"未设置\""));
		host.act("tap settingsAccount");
		host.act("type username 13911112222");
		host.act("type password 1234");
		host.act("type password2 1234");
		host.act("tap ok");
		// A 4-digit password fails the 5–12 digit rule before the two passwords are compared, even
		// though both fields match.
		assertEquals(shown(), "toast: 密码为5-12位数字", lastLine());
		host.act("type password 12345");
		host.act("tap ok");
		// The password is now 12345 while password2 still holds 1234, so the mismatch check is the
		// one that fires.
		assertEquals(shown(), "toast: 两次密码输入不一致", lastLine());
		host.act("type username 13800000001");
		host.act("type password2 12345");
		host.act("tap ok");
		assertEquals(shown(), "toast: 用户名已存在", lastLine());
		// After the rejected name the form is gone and MainActivity is on top, with the account
		// still shown as unset.
		assertEquals(shown(), MainActivity.class, host.top().getClass());
		assertTrue(shown(), host.screen().contains("#icon_info \"未设置\""));

		host.act("tap settingsAccount");
		host.act("type username 13911112222");
		host.act("type password 12345");
		host.act("type password2 12345");
		host.act("tap ok");
		assertEquals(shown(), "toast: 设置成功", lastLine());
		assertFalse(host.screen(), host.screen().contains("未设置"));
		assertTrue(shown(), host.screen().contains("#logoutAccount"));
	}
}
