package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.model.ChatMessage;
import app.model.RedPacket;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.PullToRefreshView;
import com.qianshoulian.app.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Chat jobs: history paging, send and resend, receive, copy, media, theme, quota and locked rows. */
public class ChatActivityTest extends HostTest {

	@Override
	protected int channelPort() {
		return StubServer.CHANNEL_PORT;
	}

	private String screen() {
		return host.screen();
	}

	private void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
		host.act("wait 0");
	}

	/** The device's recorder: start fails unless prepared or while the microphone is busy, stop throws when nothing was recorded. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		public static boolean busy, empty;
		public static Recorder last;

		@Implementation
		protected void start() {
			last = this;
			if (busy || getState() != STATE_PREPARED) {
				throw new IllegalStateException("start failed");
			}
			super.start();
		}

		@Implementation
		protected void stop() {
			if (empty) {
				throw new RuntimeException("stop failed");
			}
			super.stop();
		}
	}

	private void send(String text) {
		host.act("type textbox " + text);
		host.act("tap send");
	}

	/** Job 1: 21 sent messages; the chat opened from the message tab shows the newest 20, a pull shows the 21st. */
	@Test
	public void openChatShowsTwentyAndOlderOnPull() throws Exception {
		host.logIn("13800000002");
		host.act("tap 志强");
		host.act("tap btn_chat");
		Activity chat = host.top();
		for (int i = 1; i <= 21; i++) {
			((TextView) chat.findViewById(R.id.textbox)).setText("m" + i);
			chat.findViewById(R.id.send).performClick();
			ShadowSystemClock.advanceBy(Duration.ofMillis(5));
		}
		host.act("wait 2");
		host.act("tap top_left_button");
		host.act("tap top_left_button");
		host.act("tap 消息");
		host.act("tap m21");
		ChatActivity opened = (ChatActivity) host.top();
		assertEquals(20, opened.messages.size());
		assertEquals("m2", opened.messages.get(0).getContent());
		opened.onHeaderRefresh((PullToRefreshView) opened.findViewById(R.id.freshView));
		assertEquals(21, opened.messages.size());
		assertEquals("m1", opened.messages.get(0).getContent());
	}

	/** Job 2: text with emoji from the face panel and its recent tab; a send while the server is down fails, resend delivers it. */
	@Test
	public void sendTextAndEmojiAndResendAFailedOne() throws Exception {
		host.logIn("13800000002");
		host.act("tap 志强");
		host.act("tap btn_chat");
		host.act("type textbox 你好");
		host.act("tap face");
		host.act("tap face_tab1");
		host.act("tap face_05");
		host.act("tap face_tab0");
		host.act("tap face_00"); // the recent emoji: the one just used
		host.act("tap send");
		assertTrue(screen(), Pattern.compile("#chatcontent \"(.)\\1你好\"").matcher(screen()).find());
		ChatActivity chat = (ChatActivity) host.top();
		String face = chat.messages.get(chat.messages.size() - 1).getContent().substring(0, 1);
		server.stop();
		send("在吗");
		assertTrue(screen(), screen().contains("#reSend"));
		server = StubServer.start(port, StubServer.CHANNEL_PORT);
		host.act("tap reSend");
		assertFalse(screen(), screen().contains("#reSend"));
		assertTrue(screen(), screen().contains("#chatcontent \"在吗\""));
		host.act("back");
		host.act("back");
		host.act("tap btn_chat"); // a new chat: its recent tab still holds the emoji used before
		host.act("tap face");
		host.act("tap face_tab0");
		host.act("tap face_00");
		host.act("tap send");
		chat = (ChatActivity) host.top();
		assertEquals(face, chat.messages.get(chat.messages.size() - 1).getContent());
	}

	/** Job 3: a message arrives on the channel: tip bar and badge on the main screen, then shown in the open chat. */
	@Test
	public void receivedMessageShowsInTipBarBadgeAndOpenChat() throws Exception {
		host.logIn("13800000002");
		sendAs("u10004", "u10002", "晚上好");
		host.act("wait 2");
		assertTrue(screen(), screen().contains("#msgView \"志强发了私信\"\n  \"缘分墙\"\n  \"许愿墙\"\n  \"约会\"\n  \"消息\"\n  \"1\""));
		host.act("tap msgView");
		assertEquals(ChatActivity.class, host.top().getClass());
		assertTrue(screen(), screen().contains("#chatcontent \"晚上好\""));
		sendAs("u10004", "u10002", "在忙吗");
		sendAs("u10004", "u10002", "振动了一下！");
		sendAs("u10005", "u10002", "别人的"); // another sender: not in this chat
		host.act("wait 2");
		assertFalse(screen(), screen().contains("别人的"));
		assertTrue(screen(), screen().contains("#chatcontent \"在忙吗\""));
		assertTrue(screen(), screen().contains("#msgwarning \"振动了一下！\""));
	}

	/** Job 4: long press on a sent and on a received row, 复制 puts its text on the clipboard. */
	@Test
	public void longPressCopiesMessage() throws Exception {
		host.logIn("13800000002");
		sendAs("u10004", "u10002", "收到的");
		host.act("wait 2");
		host.act("tap msgView");
		send("复制我");
		ClipboardManager cm = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
		host.act("hold 复制我");
		host.act("tap 复制");
		assertEquals("复制我", cm.getText().toString());
		host.act("hold 收到的");
		host.act("tap 复制");
		assertEquals("收到的", cm.getText().toString());
	}

	/** Job 5: nudge, a held voice recording, a picture from the gallery (the host's), a video from the camera, a red packet (unpaid, then paid) and opening one received; the voice comes back and plays. */
	@Test
	@Config(qualifiers = "w400dp-h2000dp", shadows = Recorder.class) // room for all the rows
	public void nudgeVoicePictureVideoAndRedPacket() throws Exception {
		host.logIn("13800000002");
		host.act("tap 志强");
		host.act("tap btn_chat");
		host.act("tap sendmore");
		host.act("tap vibration");
		assertTrue(screen(), screen().contains("#chatcontent \"振动了一下！\""));
		ChatActivity chat = (ChatActivity) host.top();
		View mic = chat.findViewById(R.id.text_mic);
		touch(mic, MotionEvent.ACTION_DOWN); // the first press asks for the record permission
		touch(mic, MotionEvent.ACTION_UP);
		Recorder.busy = true; // a press while the microphone is busy fails and frees its recorder
		touch(mic, MotionEvent.ACTION_DOWN);
		touch(mic, MotionEvent.ACTION_UP);
		Recorder.busy = false;
		assertEquals("录音时遇到错误", ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorder.last.getState());
		touch(mic, MotionEvent.ACTION_DOWN); // a press that a parent takes over ends the recording unsent
		touch(mic, MotionEvent.ACTION_CANCEL);
		assertFalse(screen(), screen().contains("松开发送"));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorder.last.getState());
		Recorder.empty = true; // let go at once: stop finds nothing recorded, the recorder is freed all the same
		touch(mic, MotionEvent.ACTION_DOWN);
		touch(mic, MotionEvent.ACTION_UP);
		Recorder.empty = false;
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorder.last.getState());
		touch(mic, MotionEvent.ACTION_DOWN);
		host.act("wait 2");
		touch(mic, MotionEvent.ACTION_UP);
		host.act("wait 1");
		assertTrue(screen(), screen().contains("#send_audio"));
		File png = new File("stubs/server/stubserver/photo_purple.png").getAbsoluteFile();
		host.act("tap btn_append_atta");
		host.act("wait 2");
		assertTrue(screen(), screen().contains("#send_img"));
		Uri doc = Uri.parse("content://com.example.documents/document/7"); // a picture whose provider gives no file path
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList("_display_name"));
		row.setResults(new Object[][] { { "a.png" } });
		shadowOf(chat.getContentResolver()).setCursor(doc, row);
		chat.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(doc));
		assertEquals("文件出错，请重试。", ShadowToast.getTextOfLatestToast());
		File video = new File(chat.getCacheDir(), "v.mp4");
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		File frame = new File(chat.getCacheDir(), "f.png");
		Files.copy(png.toPath(), frame.toPath());
		chat.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("videoUrl", video.getPath())
				.putExtra("duration", "3000").putExtra("firstFrame", frame.getPath()));
		host.act("wait 2");
		assertTrue(screen(), screen().contains("#send_video_layout_data"));
		host.act("tap redpack");
		host.act("type redpack_amount 5");
		host.act("tap redpack_send");
		assertEquals("金币不足，请先充值", ShadowToast.getTextOfLatestToast());
		server.setBalance("u10002", 100);
		host.act("tap redpack_send");
		assertTrue(screen(), screen().contains("#send_redpack_title"));
		server.setBalance("u10004", 100);
		String pack = call("u10004", "SetPack", "ta", "u10002", "amount", "8", "title", "恭喜发财");
		sendAs("u10004", "u10002", "<u opt=utype::redpack;redpackobj::" + new RedPacket(pack) + "></u>");
		host.act("wait 2");
		host.act("tap 查看红包");
		host.act("tap tv_amount");
		assertTrue(screen(), screen().contains("#tv_amount \"8金币\""));
		host.act("back");
		for (ChatMessage m : new ArrayList<ChatMessage>(chat.messages)) { // the other phone sends the same picture, video and voice back
			if (m.getContent().contains("utype::picture") || m.getContent().contains("utype::video") || m.getContent().contains("utype::audio")) {
				sendAs("u10004", "u10002", m.getContent());
			}
		}
		host.act("wait 2");
		assertTrue(screen(), screen().contains("#rec_audio"));
		host.act("tap rec_audio");
		host.act("wait 2");
		host.act("tap rec_video_layout_data");
		assertEquals(VideoViewActivity.class, host.top().getClass());
		host.act("back");
		host.act("tap rec_img");
		assertEquals(ViewPagerActivity.class, host.top().getClass());
	}

	/** Job 6: the theme store is unpaid without coins (the pay screen opens); with coins the bought theme becomes the background. */
	@Test
	public void chatThemeNeedsCoinsThenBecomesBackground() throws Exception {
		host.logIn("13800000002");
		host.act("tap 志强");
		host.act("tap btn_chat");
		ChatActivity chat = (ChatActivity) host.top();
		chat.findViewById(R.id.sendView).findViewById(R.id.bg_theme).performClick(); // the store button, not the background
		host.act("wait 1");
		host.act("tap 粉色聊天主题");
		assertEquals(PayActivity.class, host.top().getClass());
		host.act("back");
		server.setBalance("u10002", 100);
		chat.findViewById(R.id.sendView).findViewById(R.id.bg_theme).performClick();
		host.act("wait 1");
		host.act("tap 粉色聊天主题");
		assertTrue(chat.conversation.getRemark(), chat.conversation.getRemark().contains("G_theme"));
		host.act("tap 听书"); // carries no theme
		assertEquals(chat, host.top());
	}

	/** Job 6 in the chat with the admin, which has no stored relation: the bought theme becomes the background. */
	@Test
	public void adminChatThemeBecomesBackground() throws Exception {
		host.logIn("13800000002");
		server.setBalance("u10002", 100);
		host.top().startActivity(new Intent(host.top(), ChatActivity.class).putExtra("user", "admin").putExtra("name", "admin"));
		host.act("wait 0");
		ChatActivity chat = (ChatActivity) host.top();
		chat.findViewById(R.id.sendView).findViewById(R.id.bg_theme).performClick();
		host.act("wait 1");
		host.act("tap 粉色聊天主题");
		assertTrue(chat.conversation.getRemark(), chat.conversation.getRemark().contains("G_theme"));
	}

	/** Job 3: a chat that the system destroys without finishing it is no longer the open chat: the peer's next message counts as unread. */
	@Test
	public void chatDestroyedUnfinishedLeavesTheService() throws Exception {
		host.logIn("13800000002");
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(host.top(), ChatActivity.class).putExtra("user", "u10004").putExtra("name", "志强")).setup();
		chat.pause().stop().destroy();
		sendAs("u10004", "u10002", "还在吗");
		host.act("wait 2");
		assertTrue(screen(), screen().contains("\"消息\"\n  \"1\""));
	}

	/** Job 7: a man without a card past the daily free sends gets the limit dialog, nothing is sent, 确定 opens the packages. */
	@Test
	public void freeQuotaStopsSendingAndLeadsToPackages() throws Exception {
		host.logIn("13800000004");
		host.act("tap 小雨");
		host.act("tap btn_chat");
		for (int i = 1; i <= 9; i++) {
			send("hi" + i);
		}
		ChatActivity chat = (ChatActivity) host.top();
		assertEquals(9, chat.messages.size());
		send("hi10");
		assertEquals(9, chat.messages.size());
		assertTrue(screen(), screen().contains("您今日的发信体验次数已经用完"));
		host.act("tap 确定");
		assertEquals(MsApplication.getInstance().getPayPackageActivityClass(), host.top().getClass());
	}

	/** Job 7: a locked row opens the packages; the gift prompt buys a rose (unpaid first) and unlocks the rows. */
	@Test
	public void lockedMessageUnlocksWithPaidGift() throws Exception {
		host.logIn("13800000004");
		sendAs("u10001", "u10004", "秘密");
		host.act("wait 2");
		host.act("tap msgView");
		assertTrue(screen(), screen().contains("收到一条新消息，开通看信卡后查看"));
		host.act("tap btn_ok");
		host.act("tap 确定");
		assertEquals(MsApplication.getInstance().getPayActivityClass(), host.top().getClass());
		host.act("back");
		server.setBalance("u10004", 100);
		((ChatActivity) host.top()).showGiftDialog();
		host.act("tap btn_ok");
		host.act("tap 确定");
		assertTrue(screen(), screen().contains("#chatcontent \"秘密\""));
	}
}
