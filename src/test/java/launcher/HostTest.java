package launcher;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import api.SignedParams;

import app.account.UserAccount;

import com.meta.chat.app.ApiConfig;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A job test: the replacement server on a free port, then the app launched against it ({@link #start()}). */
@RunWith(AppHost.Runner.class)
public abstract class HostTest {

	protected StubServer server;
	protected int port;
	protected AppHost host;
	/** Everything the host printed. */
	protected final ByteArrayOutputStream screens = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		port = AppHost.freePort();
		server = StubServer.start(port, channelPort());
		start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The incoming channel's port: a free one, or StubServer.CHANNEL_PORT where the app must reach the channel. */
	protected int channelPort() throws Exception {
		return AppHost.freePort();
	}

	/** What each test starts from once the server runs: the app launched on a new install. */
	protected void start() throws Exception {
		launch(null);
	}

	/** Launches the app; user (when not null) is the account stored on the device before, as after an earlier session. */
	protected void launch(String user) throws Exception {
		launch(user, null);
	}

	/** As launch(user); top (when not null) is the screen that the system restores in a new process, in place of the launcher's. */
	protected void launch(String user, Intent top) throws Exception {
		if (user != null) {
			new UserAccount(RuntimeEnvironment.getApplication()).setUsername(user);
		}
		host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(screens, true, "UTF-8"));
		if (top == null) {
			host.launch();
		} else {
			host.launch(top);
		}
	}

	/** Launches the app with user's account stored, closes the update offer and opens the "我的" tab. */
	protected void launchToSettings(String user) throws Exception {
		launch(user);
		host.act("back"); // the update offer
		host.act("tap 我的");
	}

	/** Everything the host printed so far. */
	protected String shown() throws Exception {
		return screens.toString("UTF-8");
	}

	/** Another user's phone: calls the server's method signed as that user and returns the reply. */
	protected String call(String from, String method, String... pairs) throws Exception {
		SignedParams signed = new SignedParams();
		signed.setServer(ApiConfig.API_VERSION);
		signed.addParam("appid", ApiConfig.APP_ID);
		signed.setApiKey(from);
		signed.setSecret(from.substring(0, 5));
		signed.setCallId(String.valueOf(System.nanoTime()));
		for (int i = 0; i < pairs.length; i += 2) {
			signed.addParam(pairs[i], pairs[i + 1]);
		}
		signed.setMethod(method);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api.ashx").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(signed.toSignedString().getBytes("UTF-8"));
		out.close();
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		String reply = in.hasNext() ? in.next() : "";
		in.close();
		return reply;
	}

	protected void sendAs(String from, String to, String msg) throws Exception {
		assertEquals("1", call(from, "send", "target", to, "msg", msg));
	}
}
