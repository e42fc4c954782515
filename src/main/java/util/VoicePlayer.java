package util;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

/**
 * Plays one voice clip at a time and runs the speaker animation while it plays.
 */
public class VoicePlayer {

	private MediaPlayer player;
	private AnimationDrawable animation;

	public VoicePlayer(AnimationDrawable animation) {
		this.animation = animation;
	}

	/** The animation that stop and the end of a clip rewind. */
	public void setAnimation(AnimationDrawable animation) {
		this.animation = animation;
	}

	public boolean isPlaying() {
		try {
			return player != null && player.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/** Plays the file at path from position milliseconds on; a clip that can't be read is skipped. */
	public void play(int position, String path) {
		stop();
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
		try {
			player.setDataSource(path);
			player.prepare();
			player.seekTo(position);
			player.start();
		} catch (Exception e) {
			Logger.error("VoicePlayer", e);
			stop();
		}
	}

	public void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
			}
			player.release();
			player = null;
		}
		if (animation != null) {
			animation.stop();
			animation.selectDrawable(0);
		}
	}
}
