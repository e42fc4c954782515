package com.meta.chat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meta.chat.MainActivity;
import com.qianshoulian.app.R;

import java.io.File;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UpdateServiceTest extends HostTest {

	/** Each test launches the app itself. */
	@Override
	protected void start() {
	}

	/** A newer version at start: accepting downloads it, the notification shows it done, the md5 matches and the install is offered; accepting it again offers the downloaded one. */
	@Test
	public void newerVersionIsDownloadedAndOffered() throws Exception {
		launch("u10006");
		assertTrue(host.screen(), host.screen().contains("发现新版本！修正了一些问题"));
		host.act("tap dialog_btn_left");
		host.act("wait 2");
		String s = shown();
		assertTrue(s, new File(UpdateService.UPDATE_DIR, "UPDATE_2.apk").isFile());
		assertTrue(s, s.contains("toast: 更新下载完成,准备安装"));
		assertTrue(s, s.contains("(outside the app: Intent { act=android.intent.action.VIEW dat=file:///... typ=application/vnd.android.package-archive"));
		Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(33333333);
		TextView state = (TextView) n.contentView.apply(RuntimeEnvironment.getApplication(),
				new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(R.id.tvState);
		assertEquals(shown(), "下载完成", state.getText().toString());

		host.act("tap 我的"); // again: the downloaded apk is found and its install is offered
		host.act("tap update");
		host.act("tap dialog_btn_left");
		host.act("wait 1");
		assertTrue(host.screen(), host.screen().contains("更新包下载完成，退出程序进行安装"));
	}

	/** No newer version: nothing is offered at start, and Settings → update says so. */
	@Test
	public void sameVersionIsNotOffered() throws Exception {
		server.setAppVersion(1);
		launch("u10006");
		assertEquals(shown(), MainActivity.class, host.top().getClass());
		assertTrue(host.screen(), !host.screen().contains("-- dialog"));
		host.act("tap 我的");
		host.act("tap update");
		assertTrue(shown(), shown().endsWith("toast: 没有检查到更新版本\n"));
	}
}
