package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import launcher.HostTest;

import org.junit.Test;

public class MyProfileEditActivityTest extends HostTest {

	/** Height and intro edited and saved with "setUserinfo"; an empty intro goes out as the default text. */
	@Test
	public void editedDetailsAreSavedAndShown() {
		host.logInToSettings("13800000002");
		host.act("tap myProfile");
		host.act("tap iv_edit_me");
		assertEquals(MyProfileEditActivity.class, host.top().getClass());
		host.act("tap height");
		host.act("tap 156");
		host.act("type et_profile 爱好摄影");
		host.act("tap top_right_button");
		assertEquals(MyProfileActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("#tv_height \"156cm\"\n"));
		assertTrue(host.screen(), host.screen().contains("#tv_profile \"爱好摄影\"\n"));

		host.act("tap iv_edit_me");
		host.act("type et_profile ");
		host.act("tap top_right_button");
		assertTrue(host.screen(), host.screen().contains("#tv_profile \"这人很懒，什么都没写\"\n"));
		assertTrue(host.screen(), host.screen().contains("#tv_height \"156cm\"\n"));
	}
}
