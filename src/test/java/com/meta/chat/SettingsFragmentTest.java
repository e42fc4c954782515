package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.account.UserAccount;

import com.meta.chat.app.MsApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import launcher.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(AppHost.Runner.class)
public class SettingsFragmentTest {

	private StubServer server;
	private AppHost host;
	private ByteArrayOutputStream screens = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		int port = AppHost.freePort();
		server = StubServer.start(port, AppHost.freePort());
		host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(screens, true, "UTF-8"));
		host.launch();
		host.logInToSettings("13800000002");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The settings rows: about, ring mode, feedback (empty, then sent), my account, help, the VIP and recharge rows. */
	@Test
	public void settingsRowsOpenTheirScreens() throws Exception {
		host.act("tap about");
		assertTrue(host.screen(), host.screen().contains("#dialog_title \"关于\""));
		host.act("back");

		host.act("tap tipVoiceMode");
		host.act("tap 关闭");
		assertEquals(1, new UserAccount(RuntimeEnvironment.getApplication()).getInt("tip_ring", 0));

		host.act("tap feedback");
		host.act("tap btn_submit");
		assertTrue(screens.toString("UTF-8").endsWith("toast: 请填写您宝贵的意见\n(screen unchanged)\n")
				|| screens.toString("UTF-8").contains("toast: 请填写您宝贵的意见\n"));
		host.act("type et_info 很好用");
		host.act("tap btn_submit");
		assertTrue(screens.toString("UTF-8").contains("toast: 提交成功，感谢您宝贵的建议。\n"));
		host.act("back");

		host.act("tap toAccount");
		assertEquals(AccountActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("#cardState \"未开通\""));
		assertTrue(host.screen(), host.screen().contains("#vipState \"普通会员\""));
		host.act("back");

		host.act("tap help");
		assertEquals(WebActivity.class, host.top().getClass());
		assertTrue(host.top().getIntent().getStringExtra("url").endsWith("web/help.html"));
		host.act("back");

		host.act("tap server");
		assertEquals(MsApplication.getInstance().getVipPayActivityClass(), host.top().getClass());
		host.act("back");
		host.act("tap serversetting");
		assertEquals(MsApplication.getInstance().getPayActivityClass(), host.top().getClass());
	}
}
