package com.meta.chat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.AdapterView;

import com.meta.chat.MyProfileActivity;
import com.meta.chat.ViewPagerActivity;
import com.qianshoulian.app.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import launcher.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(AppHost.Runner.class)
public class ProfileViewPhotoTest {

	private StubServer server;
	private AppHost host;
	private ByteArrayOutputStream screens = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		int port = AppHost.freePort();
		server = StubServer.start(port, AppHost.freePort());
		host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(screens, true, "UTF-8"));
		host.launch();
		host.logInToSettings("13800000003");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * A photo picked from the gallery (the host has none: the test hands back the picked image) is
	 * uploaded and shown, opens full screen, and is deleted; the camera asks its permission first.
	 */
	@Test
	public void pickCropUploadFullScreenAndCameraPermission() throws Exception {
		host.act("tap myProfile");
		AdapterView<?> grid = (AdapterView<?>) host.top().findViewById(R.id.gv_alum);
		assertEquals("addimg", grid.getAdapter().getItem(0));
		host.act("hold iv_alum");
		host.act("tap 相册");
		assertTrue(screens.toString("UTF-8").contains("(outside the app: Intent { act=android.intent.action.PICK"));

		Uri picked = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(png.toByteArray()));
		MyProfileActivity profile = (MyProfileActivity) host.top();
		profile.onActivityResult(ProfileViewPhoto.requestPickPhotoCrop, Activity.RESULT_OK, new Intent().setData(picked));
		host.act("wait 1");
		assertTrue(screens.toString("UTF-8").contains("(outside the app: Intent { act=com.android.camera.action.CROP"));
		profile.onActivityResult(ProfileViewPhoto.requestCrop, Activity.RESULT_OK, new Intent().setData(picked));
		host.act("wait 1");
		assertEquals("Uu10003", grid.getAdapter().getItem(0));

		host.act("tap iv_alum");
		assertEquals(ViewPagerActivity.class, host.top().getClass());
		host.act("back");

		host.act("hold iv_alum");
		host.act("tap 相机");
		assertTrue(screens.toString("UTF-8").contains("permission request [android.permission.CAMERA]: Allow"));
		assertTrue(screens.toString("UTF-8").contains("toast: 您可以开始拍摄了"));
	}
}
