package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import api.SignedParams;

import com.meta.chat.app.ApiConfig;
import com.qianshoulian.app.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Pattern;

import launcher.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/** The message tab: conversations with last message and unread count, recent visitors, delete. */
@RunWith(AppHost.Runner.class)
public class MessageFragmentTest {

	private StubServer server;
	private int port;
	private AppHost host;
	private final ByteArrayOutputStream screens = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		port = AppHost.freePort();
		server = StubServer.start(port, StubServer.CHANNEL_PORT);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs the seed user in from the registration screen and closes the update prompt. */
	private void login(String mobile) throws Exception {
		host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(screens, true, "UTF-8"));
		host.launch();
		host.act("tap button_Login");
		host.act("type username " + mobile);
		host.act("type password 123456");
		host.act("tap login");
		host.act("back");
	}

	/** Another user's phone: calls the server's method signed as that user and returns the reply. */
	private String call(String from, String method, String... pairs) throws Exception {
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

	private void sendAs(String from, String to, String msg) throws Exception {
		assertEquals("1", call(from, "send", "target", to, "msg", msg));
	}

	/** Two senders and a visitor arrive; long press deletes one conversation, then all. */
	@Test
	public void listsConversationsAndVisitorsThenDeletes() throws Exception {
		login("13800000002");
		sendAs("u10004", "u10002", "你好");
		sendAs("u10005", "u10002", "在吗");
		sendAs("u10005", "u10002", "回我");
		call("u10006", "getUserinfo", "username", "u10002", "format", "{'name':'{name}'}<Relate>");
		host.act("wait 2");
		host.act("tap 消息");
		String s = host.screen();
		assertTrue(s, Pattern.compile("#unread \"1\"\n  #name \"志强\"\n  #time \"[^\"]*\"\n  #content \"你好\"").matcher(s).find());
		assertTrue(s, Pattern.compile("#unread \"2\"\n  #name \"浩然\"\n  #time \"[^\"]*\"\n  #content \"回我\"").matcher(s).find());
		assertTrue(s, s.contains("#msgView \"子轩正在看你\"") && s.contains("\"消息\"\n  \"3\""));
		assertEquals(1, ((GridView) host.top().findViewById(R.id.visitList)).getAdapter().getCount());
		host.act("hold 你好");
		host.act("tap 删除对话");
		ListView list = (ListView) host.top().findViewById(R.id.taList);
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(host.screen().contains("#content \"你好\""));
		host.act("hold 回我");
		host.act("tap 删除全部");
		assertEquals(0, list.getAdapter().getCount());
	}
}
