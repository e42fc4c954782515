package com.meta.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
public class LogoffActivityTest {

	private StubServer server;
	private int port;
	private final ByteArrayOutputStream screens = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		port = AppHost.freePort();
		server = StubServer.start(port, AppHost.freePort());
	}

	/** Everything the host printed so far. */
	private String shown() throws Exception {
		return screens.toString("UTF-8");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Once the account is set, Settings offers log-off: a wrong password is refused, the right one clears the credentials and closes every screen. */
	@Test
	public void logOffClearsCredentialsAndClosesEveryScreen() throws Exception {
		new UserAccount(RuntimeEnvironment.getApplication()).setUsername("u10005");
		AppHost host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(screens, true, "UTF-8"));
		host.launch();
		host.act("back"); // the update offer
		host.act("tap 我的");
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
		assertTrue(shown(), new UserAccount(RuntimeEnvironment.getApplication()).hasUsername());
		host.act("type password 54321");
		host.act("tap login");
		assertNull(shown(), host.top());
		assertFalse(shown(), new UserAccount(RuntimeEnvironment.getApplication()).hasUsername());
	}
}
