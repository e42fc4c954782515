package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import launcher.HostTest;

import org.junit.Test;

public class MyProfileEditActivityTest extends HostTest {

	/**
	 * Height and intro edited and saved with "setUserinfo"; an empty intro goes out as the default text.
	 * The traits and hobbies stay through saves that left them, or cancelled their dialogs. A save
	 * that the server fails says so, and the form stays.
	 */
	@Test
	public void editedDetailsAreSavedAndShown() throws Exception {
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

		host.act("tap iv_edit_me");
		assertTrue(host.screen(), host.screen().contains("#s_trait \"温柔 体贴 \"\n  \"兴趣爱好\"\n  #s_hobby \"旅游 电影 \"\n"));
		host.act("tap s_trait");
		host.act("tap 取消");
		host.act("tap s_hobby");
		host.act("tap 取消");
		host.act("tap top_right_button");
		host.act("tap iv_edit_me");
		assertTrue(host.screen(), host.screen().contains("#s_trait \"温柔 体贴 \"\n  \"兴趣爱好\"\n  #s_hobby \"旅游 电影 \"\n"));

		server.stop();
		host.act("tap top_right_button");
		assertTrue(shown(), shown().contains("toast: 基本资料修改失败\n"));
		assertEquals(MyProfileEditActivity.class, host.top().getClass());
	}
}
