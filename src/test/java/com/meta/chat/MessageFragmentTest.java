/*
 * Logs seed user u10002 in and has other users send messages and view the profile through the
 * server. It then checks the message tab's conversation rows, unread counts and visitor grid
 * before deleting conversations and switching accounts.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import com.qianshoulian.app.R;

import java.util.regex.Pattern;

import launcher.HostTest;

import org.junit.Test;

import stubserver.StubServer;

/** The message tab: conversations with last message and unread count, recent visitors, delete. */
public class MessageFragmentTest extends HostTest {

	@Override
	protected int channelPort() {
		return StubServer.CHANNEL_PORT;
	}

	/** Two senders and a visitor arrive; long press deletes one conversation, then all; another account's empty visitors empty the grid. */
	@Test
	public void listsConversationsAndVisitorsThenDeletes() throws Exception {
		host.logIn("13800000002");
		sendAs("u10004", "u10002", "你好");
		sendAs("u10005", "u10002", "在吗");
		sendAs("u10005", "u10002", "回我");
		// This profile read by u10006 is what shows up as the visitor 子轩 and fills the visitor
		// grid.
		call("u10006", "getUserinfo", "username", "u10002", "format", "{'name':'{name}'}<Relate>");
		host.act("wait 2");
		host.act("tap 消息");
		String s = host.screen();
		// Each row must read in this order: unread count, name, any time, content; u10004 sent one
		// message, so its count is 1.
		assertTrue(s, Pattern.compile("#unread \"1\"\n  #name \"志强\"\n  #time \"[^\"]*\"\n  #content \"你好\"").matcher(s).find());
		// u10005 sent two messages, so its row shows the later one, 回我, with count 2.
		assertTrue(s, Pattern.compile("#unread \"2\"\n  #name \"浩然\"\n  #time \"[^\"]*\"\n  #content \"回我\"").matcher(s).find());
		// The tab label is followed by 3, the unread total 1 + 2.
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
		// The grid is kept before switching so it can be checked after u10003 logs in, whose
		// visitors are empty.
		GridView visits = (GridView) host.top().findViewById(R.id.visitList);
		host.act("tap 我的");
		host.act("tap switchAccount");
		host.act("tap 确定");
		host.act("type username 13800000003");
		host.act("type password 123456");
		host.act("tap login");
		assertEquals(0, visits.getCount());
	}
}
