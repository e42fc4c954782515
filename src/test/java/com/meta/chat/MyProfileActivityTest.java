package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import launcher.HostTest;

import org.junit.Test;

public class MyProfileActivityTest extends HostTest {

	/** A new name is saved with "setUserinfo"; back on Settings the header shows it, and the shown ID stays. */
	@Test
	public void renameShowsOnSettingsHeader() {
		host.logInToSettings("13800000002");
		host.act("tap myProfile");
		assertTrue(host.screen(), host.screen().contains("#tv_uname \"晓晴\"\n"));
		assertTrue(host.screen(), host.screen().contains("#iuseridtxt \"3610002\"\n"));
		host.act("tap iv_edit_name");
		host.act("type et_uname 晴天");
		host.act("tap btn_ok");
		assertTrue(host.screen(), host.screen().contains("#tv_uname \"晴天\"\n"));
		host.act("back");
		assertEquals(MainActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("#userNameTitle \"晴天\"\n"));
		assertTrue(host.screen(), host.screen().contains("#iuseridtxt \"3610002\"\n"));
	}
}
