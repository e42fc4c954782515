package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import launcher.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

@RunWith(AppHost.Runner.class)
public class TaProfileEditActivityTest {

	private StubServer server;
	private AppHost host;

	@Before
	public void startServer() throws Exception {
		int port = AppHost.freePort();
		server = StubServer.start(port, AppHost.freePort());
		host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
		host.launch();
		host.logInToSettings("13800000002");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Region, lower age and message go out with "setCond" and come back shown under the partner I look for. */
	@Test
	public void conditionsAreSavedAndShown() {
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
	}
}
