package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import launcher.HostTest;

import org.junit.Test;

import app.model.UserInfo;

import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

/** Another user's profile: seed user 小雨 (u10001, female, with an avatar) opens 志强 (u10004) from the wall. */
public class TaProfileActivityTest extends HostTest {

	private WallFragment wall;

	@Override
	protected void start() throws Exception {
		launch(null);
		host.logIn("13800000001");
		wall = (WallFragment) ((MainActivity) host.top()).getSupportFragmentManager()
				.findFragmentByTag(MainActivity.tagWall);
		host.act("tap 志强");
	}

	/** Details, the VIP-only fields, more, the album in full screen, the next user (the server's, then a list's), a failed refresh. */
	@Test
	public void profileAlbumVipGateMoreAndNext() throws Exception {
		assertEquals(TaProfileActivity.class, host.top().getClass());
		String s = host.screen();
		assertTrue(s, s.contains("#app_title \"志强\"") && s.contains("\"26岁\"") && s.contains("\"天津\"")
				&& s.contains("\"176cm\"") && s.contains("#tv_title_logindate \"升级VIP会员可见 \""));
		host.act("tap tv_title_logindate");
		assertEquals(PayVipActivity.class, host.top().getClass());
		host.act("back");
		host.act("tap lay_userinfo");
		assertEquals(ProfileMoreActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("#app_title \"志强\""));
		host.act("back");
		host.act("tap iv_title_head");
		assertEquals(ViewPagerActivity.class, host.top().getClass());
		assertEquals(2, ((ViewPagerActivity) host.top()).urls.size()); // the avatar and his one album photo
		host.act("back");
		host.act("tap btn_next");
		assertTrue(host.screen(), host.screen().contains("#app_title \"浩然\""));
		MsApplication.getInstance().browseUsers.add(new UserInfo("{\"username\":\"u10004\"}"));
		MsApplication.getInstance().browseUsers.add(new UserInfo("{\"username\":\"u10006\"}"));
		for (String name : new String[] { "志强", "子轩", "志强", "子轩" }) { // a list of users: through it, and round again
			host.act("tap btn_next");
			assertTrue(host.screen(), host.screen().contains("#app_title \"" + name + "\""));
		}
		server.stop();
		host.act("tap top_right_button"); // a refresh that fails: no album cells are left of the emptied album
		assertEquals(0, ((GridView) host.top().findViewById(R.id.gv_alum)).getChildCount());
	}

	/** Follow and unfollow; block (the wall drops him) and unblock; a report, where an empty one is not sent. */
	@Test
	public void followBlockAndReport() throws Exception {
		host.act("tap btn_att");
		assertTrue(shown(), shown().endsWith("toast: 设置成功!\n"));
		assertTrue(host.screen(), host.screen().contains("#btn_att \"取消关注\""));
		host.act("tap btn_att");
		assertFalse(host.screen(), host.screen().contains("取消关注"));
		host.act("tap blacklistReport");
		host.act("tap 屏蔽");
		assertTrue(shown(), shown().endsWith("toast: 设置成功!\n"));
		assertEquals("[子轩]", wallNames());
		host.act("tap blacklistReport");
		host.act("tap 取消屏蔽");
		assertEquals("[志强, 子轩]", wallNames());
		host.act("tap blacklistReport");
		host.act("tap 举报");
		host.act("tap btn_submit");
		assertEquals(ReportActivity.class, host.top().getClass());
		host.act("type et_info 发广告");
		host.act("tap btn_submit");
		assertTrue(shown(), shown().contains("toast: 举报成功\n"));
		assertEquals(TaProfileActivity.class, host.top().getClass());
	}

	/** The names on the wall below, reloaded. */
	private String wallNames() {
		wall.refresh();
		host.act("wait 1");
		List<String> names = new ArrayList<String>();
		for (UserInfo u : wall.users) {
			names.add(u.getName());
		}
		return names.toString();
	}

	/** A tag greets him with the impression, shown in one row as tall as its tag; a second greeting is not offered. */
	@Test
	public void greetWithImpression() throws Exception {
		host.act("tap btn_praise");
		host.act("tap 成熟稳重");
		assertTrue(shown(), shown().contains("toast: 已发送：【印象】“成熟稳重”，期待回复。\n"));
		assertTrue(host.screen(), host.screen().contains("\"成熟稳重 x1\""));
		ViewGroup flow = (ViewGroup) host.top().findViewById(R.id.tv_wordflow);
		assertEquals(flow.getChildAt(0).getBottom(), host.top().findViewById(R.id.wordsflow).getLayoutParams().height);
		host.act("tap btn_praise");
		assertFalse(host.screen(), host.screen().contains("#btn_cancel"));
	}

	/** Without coins the gift is confirmed and then goes to recharge; with coins set by the server it is sent. */
	@Test
	public void sendGift() throws Exception {
		host.act("tap btn_gift");
		host.act("tap 一朵玫瑰花");
		assertTrue(host.screen(), host.screen().contains("确认购买一朵玫瑰花并送给志强"));
		host.act("tap 确定");
		assertEquals(MsApplication.getInstance().getPayActivityClass(), host.top().getClass());
		host.act("back");
		server.setBalance("u10001", 100);
		host.act("tap btn_gift");
		host.act("tap 一朵玫瑰花");
		host.act("tap 确定");
		assertEquals(TaProfileActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("#gv_gift (GridView)\n  #tv_name \"1\""));
	}

	/** The album's last cell asks him for photos (once); chat opens the chat with him. */
	@Test
	public void askForPhotosAndChat() throws Exception {
		GridView album = (GridView) host.top().findViewById(R.id.gv_alum);
		int last = album.getAdapter().getCount() - 1;
		assertEquals("obtain_photo", album.getAdapter().getItem(last));
		album.performItemClick(null, last, last);
		host.act("wait 1");
		assertTrue(shown(), shown().contains("toast: 已发送:嗨,想跟你认识下;求照片 求照片啦！\n"));
		assertFalse(((TaProfileActivity) host.top()).albumPhotos.contains("obtain_photo"));
		host.act("tap btn_chat");
		assertEquals(ChatActivity.class, host.top().getClass());
	}
}
