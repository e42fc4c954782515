package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import api.ApiClient;
import api.SignedParams;

import app.model.ChatMessage;
import app.model.ConversationItem;

import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

import launcher.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/** The wish wall: pick a paper, open a pushed note, make a wish; seed user 志强 (u10004, male). */
@RunWith(AppHost.Runner.class)
public class LetterWallFragmentTest {

	private StubServer server;
	private int port;
	private ByteArrayOutputStream screens = new ByteArrayOutputStream();
	private AppHost host;

	@Before
	public void startServer() throws Exception {
		port = AppHost.freePort();
		server = StubServer.start(port, 30463);
		host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(screens, true, "UTF-8"));
		host.launch();
		host.act("tap button_Login");
		host.act("type username 13800000004");
		host.act("type password 123456");
		host.act("tap login");
		host.act("back"); // the update offer
		host.act("tap 许愿墙");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private ViewGroup wall() {
		return (ViewGroup) host.top().findViewById(R.id.bottle_Group);
	}

	/** The first paper on the wall whose tag (the sender of a stored note) is tag. */
	private View paper(String tag) {
		for (int i = 0; i < wall().getChildCount(); i++) {
			View v = wall().getChildAt(i);
			if (tag == null ? v.getTag() == null : tag.equals(v.getTag())) {
				return v;
			}
		}
		return null;
	}

	private String output() throws Exception {
		return screens.toString("UTF-8");
	}

	/** Empty papers draw the seed bottles of the other users; accepting opens the chat; when none are left the paper says so. */
	@Test
	public void pickPapers() throws Exception {
		assertEquals(12, wall().getChildCount());
		paper(null).performClick();
		host.act("wait 7");
		String s = host.screen();
		assertTrue(s, s.contains("-- dialog") && s.contains("#btn_ok \"回复\""));
		host.act("tap btn_ok");
		assertEquals(ChatActivity.class, host.top().getClass());
		assertTrue(host.top().getIntent().getStringExtra("user").matches("u1000[125]"));
		host.act("back");

		// the other two seed bottles from women and men other than u10004, then none
		for (int i = 0; i < 2; i++) {
			paper(null).performClick();
			host.act("wait 7");
			host.act("tap btn_cancel");
		}
		assertTrue(output().contains("toast: 愿望已发出"));
		paper(null).performClick();
		host.act("wait 7");
		assertTrue(output(), output().contains("toast: 不好，纸条已被别人抢走了"));
	}

	/** A bottle thrown by a woman reaches this man as a note on the wall; opening it shows it and takes it off. */
	@Test
	public void pushedNoteOpensAndLeavesTheWall() throws Exception {
		SignedParams p = new SignedParams();
		p.setApiKey("u10001");
		p.setSecret("u1000");
		p.setMethod("sendBottle");
		p.addParam("msg", "有人一起看日出吗");
		assertTrue(ApiClient.request(p).startsWith("B"));
		host.act("wait 2");
		View note = paper("u10001");
		assertTrue(note != null);
		assertEquals(1, MsApplication.getInstance().getSettings().getBottleChats(System.currentTimeMillis() + 60000, 20).size());

		note.performClick();
		host.act("screen");
		String s = host.screen();
		assertTrue(s, s.contains("#taname \"小雨\"") && s.contains("有人一起看日出吗"));
		assertNull(paper("u10001"));
		assertEquals(0, MsApplication.getInstance().getSettings().getBottleChats(System.currentTimeMillis() + 60000, 20).size());
		host.act("tap btn_ok");
		assertEquals(ChatActivity.class, host.top().getClass());
		assertEquals("u10001", host.top().getIntent().getStringExtra("user"));
	}

	/** A wish is sent and kept as a conversation; an empty one is refused locally, a banned word by the server. */
	@Test
	public void makeWishes() throws Exception {
		host.act("tap btn_wish");
		host.act("tap btn_ok");
		assertTrue(output().contains("toast: 瓶子是空的，说点什么吧"));
		host.act("type et_uname 想找个人一起跑步");
		host.act("tap btn_ok");
		host.act("wait 3");
		assertTrue(output(), output().contains("toast: 愿望已发出"));
		List<ConversationItem> tas = MsApplication.getInstance().getChatHistory().getTas2();
		assertEquals(1, tas.size());
		assertTrue(tas.get(0).getTitle().matches("B\\d+"));
		assertEquals("许出的愿望", tas.get(0).getSubtitle());
		assertEquals("想找个人一起跑步", tas.get(0).getChatId());
		List<ChatMessage> kept = MsApplication.getInstance().getChatHistory().getChats2(System.currentTimeMillis() + 60000, 20, tas.get(0).getTitle());
		assertEquals("想找个人一起跑步", kept.get(0).getContent());

		host.act("tap btn_wish");
		host.act("type et_uname 加我微信");
		host.act("tap btn_ok");
		host.act("wait 2");
		assertTrue(output(), output().contains("toast: 愿望包含违规信息"));
	}
}
