/*
 * Drives seed user u10005 from Settings through setting an account name and password, then logging
 * off with a wrong and then the right password, reading the stored credentials through UserAccount
 * after each try.
 */
package com.meta.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.account.UserAccount;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LogoffActivityTest extends HostTest {

	@Override
	protected void start() throws Exception {
		launchToSettings("u10005");
	}

	/** Once the account is set, Settings offers log-off: a wrong password is refused, the right one clears the credentials and closes every screen. */
	@Test
	public void logOffClearsCredentialsAndClosesEveryScreen() throws Exception {
		// Before the account is set, Settings shows no log-off row, so the account form has to be
		// filled first.
		assertFalse(shown(), host.screen().contains("#logoutAccount"));
		host.act("tap settingsAccount");
		host.act("type username 13922223333");
		host.act("type password 54321");
		host.act("type password2 54321");
		host.act("tap ok");

		host.act("tap logoutAccount");
		host.act("type password 11111");
		host.act("tap login");
		assertTrue(shown(), shown().endsWith("toast: 账号或密码错误\n"));
		// A refused password leaves the stored username in place.
		assertTrue(shown(), new UserAccount(RuntimeEnvironment.getApplication()).hasUsername());
		host.act("type password 54321");
		host.act("tap login");
		// A null top activity means every screen has been closed.
		assertNull(shown(), host.top());
		assertFalse(shown(), new UserAccount(RuntimeEnvironment.getApplication()).hasUsername());
	}
}
