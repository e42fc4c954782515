package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.account.UserAccount;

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
public class PayTypeActivityTest {

	private StubServer server;
	private final ByteArrayOutputStream screens = new ByteArrayOutputStream();
	private AppHost host;

	@Before
	public void startServer() throws Exception {
		int port = AppHost.freePort();
		server = StubServer.start(port, AppHost.freePort());
		new UserAccount(RuntimeEnvironment.getApplication()).setUsername("u10003");
		host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(screens, true, "UTF-8"));
		host.launch();
		host.act("back"); // the update offer
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String shown() throws Exception {
		return screens.toString("UTF-8");
	}

	/** From the search's VIP gate: WeChat and Alipay end unpaid; afterwards the gate still stops the user and the account is unchanged. */
	@Test
	public void wechatAndAlipayEndUnpaid() throws Exception {
		host.act("tap search");
		host.act("tap advanced_search");
		assertEquals(PayVipActivity.class, host.top().getClass());
		host.act("tap VIP会员3个月");
		host.act("tap paytype_weixin");
		assertTrue(shown(), shown().contains("toast: 你还没有安装微信,请使用其他方式支付"));
		host.act("tap paytype_alipay");
		host.act("wait 2");
		assertTrue(shown(), shown().contains("toast: 支付失败"));

		host.act("back");
		host.act("back");
		assertEquals(MainActivity.class, host.top().getClass());
		host.act("tap search");
		host.act("tap advanced_search");
		assertEquals(PayVipActivity.class, host.top().getClass());
		host.act("tap top_right_button");
		String account = host.screen();
		assertTrue(account, account.contains("#vipState \"普通会员\"") && account.contains("#cardState \"未开通\"")
				&& account.contains("#goldRemains \"0\"") && account.contains("#goodsEmpty"));
	}
}
