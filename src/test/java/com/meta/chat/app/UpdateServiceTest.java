package com.meta.chat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.model.UpdateInfo;

import com.meta.chat.MainActivity;
import com.qianshoulian.app.R;

import api.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

	/** The network gone before the offer is accepted: the download fails before it connects, and the app goes on. */
	@Test
	public void downloadWithoutNetworkFails() throws Exception {
		launch("u10006");
		File[] left = new File(UpdateService.UPDATE_DIR).listFiles();
		for (int i = 0; left != null && i < left.length; i++) {
			left[i].delete(); // an earlier test's download
		}
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.act("tap dialog_btn_left");
		host.act("wait 2");
		assertEquals(shown(), MainActivity.class, host.top().getClass());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(33333333));
	}

	/** A download cancelled while it runs tells its listeners it was cancelled, not that it is done. */
	@Test
	public void cancelledDownloadIsReportedAsCancelled() throws Exception {
		final List<String> told = new CopyOnWriteArrayList<String>();
		ServerSocket silent = new ServerSocket(0); // takes the request and sends nothing yet
		DownloadTask task = new DownloadTask("http://127.0.0.1:" + silent.getLocalPort() + "/download/update.apk",
				new FileOutputStream(File.createTempFile("UPDATE_2", ".apk")));
		task.addListener(new DownloadTask.TaskCallback<Void>() {
			public void onStart() {
			}

			public void onSuccess(Void result) {
				told.add("success");
			}

			public void onError(Throwable e) {
				told.add("error");
			}

			public void onCancel() {
				told.add("cancel");
			}
		});
		task.start();
		Thread.sleep(500);
		task.cancel();
		Thread.sleep(500);
		silent.close();
		assertEquals(Arrays.asList("cancel"), told);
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

	/** The download URL keeps the case of its path, as a case-sensitive server names the file. */
	@Test
	public void updateUrlKeepsItsCase() {
		assertEquals("http://host/download/Update_2.apk",
				new UpdateInfo("{'url':'http://host/download/Update_2.apk'}").getUrl());
	}
}
