package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.account.UserAccount;

import com.meta.chat.app.MsApplication;

import java.io.File;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ManageActivityTest extends HostTest {

	/** The feedback code opens the panel: clear cache empties the cache folder, OK with a server and clear login restarts at the splash. */
	@Test
	public void manageCodeClearsCacheAndLogin() throws Exception {
		host.logInToSettings("13800000002");
		File marker = new File(MsApplication.getCachePath(), "images/marker");
		marker.getParentFile().mkdirs();
		assertTrue(marker.createNewFile());
		host.act("tap feedback");
		host.act("type et_info MANAGE_CODE_PLACEHOLDER");
		host.act("tap btn_submit");
		assertEquals(ManageActivity.class, host.top().getClass());

		host.act("tap tv_meet_pay_2");
		assertFalse(marker.exists());

		host.act("tap top_right_button"); // no server chosen: stays
		assertEquals(ManageActivity.class, host.top().getClass());
		UserAccount user = new UserAccount(RuntimeEnvironment.getApplication());
		host.act("tap tv_meet_time_1");
		host.act("tap tv_meet_pay_1");
		screens.reset();
		host.act("tap top_right_button");
		assertTrue(shown().contains("== " + SplashActivity.class.getName()));
		assertEquals("", user.getString("url_host", null)); // the chosen server's host (a blank literal)
	}
}
