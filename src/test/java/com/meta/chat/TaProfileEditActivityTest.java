package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import launcher.HostTest;

import org.junit.Test;

public class TaProfileEditActivityTest extends HostTest {

	/**
	 * Region, lower age and message go out with "setCond" and come back shown under the partner I look for;
	 * a save that the server fails says so, and the form stays.
	 */
	@Test
	public void conditionsAreSavedAndShown() throws Exception {
		host.logInToSettings("13800000002");
		host.act("tap myProfile");
		host.act("tap iv_edit_ta");
		assertEquals(TaProfileEditActivity.class, host.top().getClass());
		host.act("tap region_prov");
		host.act("tap 北京");
		host.act("tap age1");
		host.act("tap 20");
		host.act("type et_ta_profile 真诚");
		host.act("tap top_right_button");
		assertEquals(MyProfileActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("#tv_taRegion \"北京"));
		assertTrue(host.screen(), host.screen().contains("#tv_taProfile \"真诚\"\n"));
		assertTrue(host.screen(), host.screen().matches("(?s).*#tv_taAge \"20 - [^\"]*\".*"));

		host.act("tap iv_edit_ta");
		server.stop();
		host.act("tap top_right_button");
		assertTrue(shown(), shown().contains("toast: 希望的Ta修改失败\n"));
		assertEquals(TaProfileEditActivity.class, host.top().getClass());
	}
}
