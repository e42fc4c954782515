package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.ChatMessage;
import app.model.ConversationItem;

import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The wish wall: pick a paper, open a pushed note, make a wish; seed user 志强 (u10004, male). */
public class LetterWallFragmentTest extends HostTest {

	@Override
	protected int channelPort() {
		return StubServer.CHANNEL_PORT;
	}

	/** Logs 志强 in and opens the wish wall. */
	private void enter() throws Exception {
		host.logIn("13800000004");
		host.act("tap 许愿墙");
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

	/** Empty papers draw the seed bottles of the other users; accepting opens the chat; when none are left the paper says so. */
	@Test
	public void pickPapers() throws Exception {
		enter();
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
		assertTrue(shown().contains("toast: 愿望已发出"));
		paper(null).performClick();
		host.act("wait 7");
		assertTrue(shown(), shown().contains("toast: 不好，纸条已被别人抢走了"));
	}

	/** While the server is slow to answer, the pulsing paper asks it for one bottle only. */
	@Test
	public void slowPickAsksOnce() throws Exception {
		enter();
		server.stop();
		final ServerSocket slow = new ServerSocket(port);
		final List<Socket> asked = Collections.synchronizedList(new ArrayList<Socket>());
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						asked.add(slow.accept()); // never answered
					}
				} catch (Exception e) {
					// closed
				}
			}
		}.start();
		paper(null).performClick();
		host.act("wait 8");
		assertEquals(1, asked.size());
		slow.close();
		for (Socket a : asked) {
			a.close();
		}
		host.act("wait 1");
		server = StubServer.start(port, StubServer.CHANNEL_PORT);
	}

	/** Closing the app stops the wall's 30 s top-up: the closed wall is not refilled. */
	@Test
	public void closedWallIsNotRefilled() throws Exception {
		enter();
		ViewGroup closed = wall();
		host.act("back");
		host.act("back");
		assertNull(host.top());
		closed.removeAllViews();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(0, closed.getChildCount());
	}

	/** A bottle thrown by a woman reaches this man as a note on the wall; opening it shows it and takes it off. */
	@Test
	public void pushedNoteOpensAndLeavesTheWall() throws Exception {
		enter();
		assertTrue(call("u10001", "sendBottle", "msg", "有人一起看日出吗").startsWith("B"));
		host.act("wait 2");
		View note = paper("u10001");
		assertTrue(note != null);
		assertEquals(1, MsApplication.getInstance().getChatHistory().getBottleChats(System.currentTimeMillis() + 60000, 20).size());

		note.performClick();
		host.act("screen");
		String s = host.screen();
		assertTrue(s, s.contains("#taname \"小雨\"") && s.contains("有人一起看日出吗"));
		assertNull(paper("u10001"));
		assertEquals(0, MsApplication.getInstance().getChatHistory().getBottleChats(System.currentTimeMillis() + 60000, 20).size());
		host.act("tap btn_ok");
		assertEquals(ChatActivity.class, host.top().getClass());
		assertEquals("u10001", host.top().getIntent().getStringExtra("user"));
	}

	/** A wish is sent and kept as a conversation; an empty one is refused locally, a banned word by the server. */
	@Test
	public void makeWishes() throws Exception {
		enter();
		host.act("tap btn_wish");
		host.act("tap btn_ok");
		assertTrue(shown().contains("toast: 瓶子是空的，说点什么吧"));
		host.act("type et_uname 想找个人一起跑步");
		host.act("tap btn_ok");
		host.act("wait 3");
		assertTrue(shown(), shown().contains("toast: 愿望已发出"));
		List<ConversationItem> tas = MsApplication.getInstance().getChatHistory().getTas();
		assertEquals(1, tas.size());
		assertTrue(tas.get(0).getUsername().matches("B\\d+"));
		assertEquals("许出的愿望", tas.get(0).getName());
		assertEquals("想找个人一起跑步", tas.get(0).getLastMessage());
		List<ChatMessage> kept = MsApplication.getInstance().getChatHistory().getChats(System.currentTimeMillis() + 60000, 20, tas.get(0).getUsername());
		assertEquals("想找个人一起跑步", kept.get(0).getContent());

		host.act("tap btn_wish");
		host.act("type et_uname 加我微信");
		host.act("tap btn_ok");
		host.act("wait 2");
		assertTrue(shown(), shown().contains("toast: 愿望包含违规信息"));
	}

	/** When the server's config says so, a wish is picked from the phrases of GetBottleWords and kept the same way; without them it is written. */
	@Test
	public void wishFromPhrases() throws Exception {
		server.setConfig("sendsty", "3");
		enter();
		host.act("tap btn_wish");
		String s = host.screen();
		assertTrue(s, s.contains("今天心情很好，想找人聊聊") && s.contains("周末一起去爬山吧") && !s.contains("写下你想说的话"));
		TemplateSendDialog phrases = (TemplateSendDialog) ShadowDialog.getLatestDialog();
		for (int i = 1; i <= 10; i++) {
			phrases.items.add("短语" + i); // more phrases than the list shows at once
		}
		phrases.adapter.notifyDataSetChanged();
		host.act("tap 周末一起去爬山吧");
		host.act("tap btn_ok");
		host.act("wait 3");
		assertTrue(shown(), shown().contains("toast: 愿望已发出"));
		List<ConversationItem> tas = MsApplication.getInstance().getChatHistory().getTas();
		assertEquals(1, tas.size());
		assertEquals("周末一起去爬山吧", tas.get(0).getLastMessage());

		server.stop(); // no phrases to be had: the wish is written instead
		host.act("tap btn_wish");
		assertTrue(host.screen(), host.screen().contains("写下你想说的话"));
		server = StubServer.start(port, StubServer.CHANNEL_PORT);
	}
}
