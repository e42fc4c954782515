/*
 * Walks the Settings rows as user 13800000002, one row at a time, going back after each so the
 * next tap starts from Settings again. Some rows are checked by their screen (about dialog,
 * account card, web URL), one by a stored preference, and the pay rows by the activity classes
 * that MsApplication reports.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.account.UserAccount;

import com.meta.chat.app.MsApplication;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsFragmentTest extends HostTest {

	/** The settings rows: about, ring mode, feedback (empty, then sent), my account, help, the VIP and recharge rows. */
	@Test
	public void settingsRowsOpenTheirScreens() throws Exception {
		// Logs in by phone number and lands on Settings. This test does not override start.
		host.logInToSettings("13800000002");
		host.act("tap about");
		assertTrue(host.screen(), host.screen().contains("#dialog_title \"关于\""));
		host.act("back");

		host.act("tap tipVoiceMode");
		host.act("tap 关闭");
		// Picking 关闭 stores tip_ring as 1 in the UserAccount preferences; the default 0 passed
		// here means an unwritten key fails the check.
		assertEquals(1, new UserAccount(RuntimeEnvironment.getApplication()).getInt("tip_ring", 0));

		host.act("tap feedback");
		host.act("tap btn_submit");
		// The empty-feedback toast may end the log followed by "(screen unchanged)" or appear
		// anywhere in it; either form passes.
		assertTrue(shown().endsWith("toast: 请填写您宝贵的意见\n(screen unchanged)\n")
				|| shown().contains("toast: 请填写您宝贵的意见\n"));
		host.act("type et_info 很好用");
		host.act("tap btn_submit");
		assertTrue(shown().contains("toast: 提交成功，感谢您宝贵的建议。\n"));
		host.act("back");

		host.act("tap toAccount");
		assertEquals(AccountActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("#cardState \"未开通\""));
		assertTrue(host.screen(), host.screen().contains("#vipState \"普通会员\""));
		host.act("back");

		host.act("tap help");
		assertEquals(WebActivity.class, host.top().getClass());
		// Help is a WebActivity whose "url" extra ends in web/help.html, so the check holds
		// whatever host the URL starts with.
		assertTrue(host.top().getIntent().getStringExtra("url").endsWith("web/help.html"));
		host.act("back");

		host.act("tap server");
		// The expected classes come from MsApplication at run time, so this follows whichever VIP
		// and recharge screens the app is set up with.
		assertEquals(MsApplication.getInstance().getVipPayActivityClass(), host.top().getClass());
		host.act("back");
		host.act("tap serversetting");
		assertEquals(MsApplication.getInstance().getPayActivityClass(), host.top().getClass());
	}
}
