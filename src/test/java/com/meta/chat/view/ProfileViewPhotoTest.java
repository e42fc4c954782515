package com.meta.chat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.AdapterView;

import app.account.UserAccount;

import com.meta.chat.ViewPagerActivity;
import com.qianshoulian.app.R;

import java.net.HttpURLConnection;
import java.net.URL;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ProfileViewPhotoTest extends HostTest {

	/**
	 * A photo picked from the gallery (the host hands back its picture) is uploaded and shown, opens
	 * full screen, and is deleted; the camera asks its permission first.
	 */
	@Test
	public void pickCropUploadFullScreenAndCameraPermission() throws Exception {
		host.logInToSettings("13800000003");
		host.act("tap myProfile");
		AdapterView<?> grid = (AdapterView<?>) host.top().findViewById(R.id.gv_alum);
		assertEquals("addimg", grid.getAdapter().getItem(0));
		host.act("hold iv_alum");
		host.act("tap 相册");
		assertTrue(shown().contains("(gallery: handed back "));
		assertTrue(shown().contains("(crop: handed back ")); // slot 0 goes through the crop
		host.act("wait 1");
		assertEquals("Uu10003", grid.getAdapter().getItem(0));

		host.act("tap iv_alum");
		assertEquals(ViewPagerActivity.class, host.top().getClass());
		host.act("back");

		host.act("hold iv_alum");
		host.act("tap 相机");
		assertTrue(shown().contains("permission request [android.permission.CAMERA]: Allow"));
		assertTrue(shown().contains("toast: 您可以开始拍摄了"));
	}

	/**
	 * A photo added to the album is deleted with a long press: gone from the grid and from the
	 * server. A delete that fails (no network) says so and keeps the photo.
	 */
	@Test
	public void addAndDeleteAnAlbumPhoto() throws Exception {
		host.logInToSettings("13800000001"); // has a photo (Uu10001) and one album photo (A1)
		host.act("tap myProfile");
		AdapterView<?> grid = (AdapterView<?>) host.top().findViewById(R.id.gv_alum);
		assertEquals("A1", grid.getAdapter().getItem(1));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
		host.act("screen");
		host.act("tap 删除照片");
		assertTrue(shown().endsWith("toast: 删除失败!\n"));
		assertEquals("A1", grid.getAdapter().getItem(1));
		shadowOf(cm).setActiveNetworkInfo(network);
		grid.performItemClick(grid.getChildAt(2), 2, 2); // taps the third slot, empty
		host.act("screen");
		host.act("tap 相册");
		host.act("wait 1");
		String key = (String) grid.getAdapter().getItem(2);
		assertEquals(HttpURLConnection.HTTP_OK, image(key));

		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2); // holds it
		host.act("screen");
		host.act("tap 删除照片");
		assertEquals("addimg", grid.getAdapter().getItem(2));
		assertEquals("A1", grid.getAdapter().getItem(1));
		assertEquals(HttpURLConnection.HTTP_NOT_FOUND, image(key));
	}

	/**
	 * An upload that fails (no network) ends the pending upload: the next pick goes ahead. Without an
	 * avatar, an album photo leaves slot 0 and the avatar flag to the avatar.
	 */
	@Test
	public void pickAgainAfterAFailedUpload() throws Exception {
		host.logInToSettings("13800000003");
		host.act("tap myProfile");
		AdapterView<?> grid = (AdapterView<?>) host.top().findViewById(R.id.gv_alum);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		host.act("screen");
		host.act("tap 相册");
		host.act("wait 1");
		assertEquals("addimg", grid.getAdapter().getItem(0));

		shadowOf(cm).setActiveNetworkInfo(network);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		host.act("screen");
		assertFalse(shown().contains("toast: 正在上传图，稍后再试")); // the pick is refused while one is pending
		host.act("tap 相册");
		host.act("wait 1");
		assertEquals("addimg", grid.getAdapter().getItem(0));
		assertTrue(((String) grid.getAdapter().getItem(1)).startsWith("F"));
		assertFalse(new UserAccount(host.top()).loadUserInfo().hasAvatar());
	}

	/** The server's answer for an image key: 200, or 404 when it holds none. */
	private int image(String key) throws Exception {
		return ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/img.ashx?key=" + key).openConnection())
				.getResponseCode();
	}
}
