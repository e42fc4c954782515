package launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;

import stubserver.StubServer;

/**
 * The start command (see README): the replacement server on a free HTTP port and the incoming
 * channel's port, then the app under Robolectric, driven from standard input.
 */
@RunWith(AppHost.Runner.class)
public class Start {

	public static void main(String[] args) throws Exception {
		int port = AppHost.freePort();
		StubServer server = StubServer.start(port, StubServer.CHANNEL_PORT);
		System.setProperty("launcher.server", "http://127.0.0.1:" + port + "/");
		System.out.println("server: http://127.0.0.1:" + port + "/api.ashx, channel port " + StubServer.CHANNEL_PORT);
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		AppHost host = new AppHost(System.getProperty("launcher.server"), System.out);
		host.launch();
		host.run(new BufferedReader(new InputStreamReader(System.in, "UTF-8")));
	}
}
