package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import com.qianshoulian.app.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The video players, opened from the registration screen. */
public class VideoActivityTest extends HostTest {

	private void open(Class<?> type, String dataPath) {
		host.top().startActivity(new Intent(host.top(), type).putExtra("dataPath", dataPath));
		host.act("wait 0");
	}

	/**
	 * The surface player plays on when its surface is made again (the user comes back), and its
	 * player is released when it closes; a source that can't be read, or none, closes it.
	 */
	@Test
	public void surfacePlayerPlaysOnAfterReturnAndIsReleased() {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // throws as a device does
				players.add(shadow);
			}
		});
		open(VideoSurfaceActivity.class, "/sdcard/v.mp4");
		VideoSurfaceActivity video = (VideoSurfaceActivity) host.top();
		SurfaceHolder holder = ((SurfaceView) video.findViewById(R.id.surfaceView)).getHolder();
		video.surfaceCreated(holder);
		host.act("wait 1");
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		video.surfaceDestroyed(holder);
		video.surfaceCreated(holder);
		host.act("wait 0");
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		host.act("back");
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.mp4"), new IOException("unreadable"));
		open(VideoSurfaceActivity.class, "/sdcard/gone.mp4");
		assertNotEquals(VideoSurfaceActivity.class, host.top().getClass());
		open(VideoSurfaceActivity.class, null); // no source named
		assertNotEquals(VideoSurfaceActivity.class, host.top().getClass());
	}

	/** A tap (down and up) on the video starts it; the next pauses it. */
	@Test
	public void tapTogglesPlayOnce() throws Exception {
		File file = new File(host.top().getCacheDir(), "v.mp4");
		Files.write(file.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		open(VideoViewActivity.class, file.getPath());
		VideoView video = (VideoView) host.top().findViewById(R.id.video_view);
		tap(video);
		assertTrue(video.isPlaying());
		tap(video);
		assertFalse(video.isPlaying());
	}

	private void tap(VideoView v) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
		}
		host.act("wait 0");
	}
}
