/*
 * Plays a local video file, whose path arrives in the "dataPath" intent extra, in a full-screen
 * VideoView; a tap on the video pauses, resumes or reloads it. The prepared, completion, error and
 * touch listeners all end in updateControls. While the video plays, updateControls hides the play
 * button and starts a main-looper handler that rewrites the "position/duration" label every 200
 * ms. stopPlayback releases the player and sets needsReload, so the next tap calls setVideoPath
 * again rather than start. onPause pauses the video and onResume resumes it.
 */
package com.meta.chat;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import util.TimeFormatter;

import com.meta.chat.view.IconView;
import com.qianshoulian.app.R;

import java.io.File;

public class VideoViewActivity extends Activity {

    private VideoView videoView;
    private ImageView playButton;
    IconView backButton;
    TextView titleView;
    TextView timeView;
    String videoPath;
    /**
     * Set when stopPlayback has released the player. The touch handler then reloads the path,
     * which ends in onPrepared and an automatic start. Pausing clears it, and so does
     * updateControls once the video is playing.
     */
    boolean needsReload = false;
    /**
     * Bound to the main looper, so handleMessage can write to timeView directly.
     */
    public ProgressHandler progressHandler = new ProgressHandler(Looper.getMainLooper());
    /**
     * The only message code the handler acts on. stopProgressUpdates also uses it to cancel the
     * pending tick.
     */
    public final int messageWhat = 1;
    /**
     * Checked on every tick. When it is false, the tick is dropped and not rescheduled, which ends
     * the update loop.
     */
    public boolean updatesEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_view);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        backButton = (IconView) findViewById(R.id.top_left_button);
        titleView = (TextView) findViewById(R.id.top_title);
        videoView = (VideoView) findViewById(R.id.video_view);
        playButton = (ImageView) findViewById(R.id.btn_play);
        timeView = (TextView) findViewById(R.id.tv_time);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupPlayer();
    }

    private void setupPlayer() {

        // Starting here means both the first setVideoPath and a reload from the touch handler
        // begin playing without a separate start call.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
                updateControls();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After completion the player is released, so needsReload becomes true and the
                // play button is shown again.
                stopPlayback();
                updateControls();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlayback();
                updateControls();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not also call the completion listener.
                return true;
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap sends a down and an up; only the up toggles.
                if (event.getAction() != MotionEvent.ACTION_UP)
                    return true;
                // Example: while playing, a tap pauses; after completion or an error, a tap
                // reloads; after a pause, a tap calls start.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    // A paused player keeps its prepared state, so the next tap can simply call
                    // start.
                    needsReload = false;
                } else if (needsReload) {
                    videoView.setVideoPath(videoPath);
                } else {
                    videoView.start();
                }
                updateControls();
                return true;
            }
        });

        // With no "dataPath" extra, new File(null) throws a NullPointerException, which is caught
        // below. If the file does not exist, videoPath stays null. In both cases nothing is
        // loaded.
        try {
            // This local variable hides the field. The field is assigned only once the file is
            // confirmed to exist.
            String videoPath = getIntent().getStringExtra("dataPath");
            File video = new File(videoPath);
            if (video.exists()) {
                this.videoPath = video.getAbsolutePath();
                videoView.setVideoPath(this.videoPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!videoView.isPlaying())
            videoView.resume();
    }

    /**
     * Called after every state change. Only the playing branch starts the progress loop. A pause
     * does not stop the loop, so the label keeps showing the frozen position until stopPlayback
     * cancels it.
     */
    protected void updateControls() {
        if (videoView.isPlaying()) {
            playButton.setVisibility(View.GONE);
            needsReload = false;
            startProgressUpdates();
        } else
            playButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // canPause guards against pausing a player that was never prepared or has already been
        // released.
        if (videoView.canPause())
            videoView.pause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the player and removes the pending tick, so the handler stops updating this
        // activity's views once it is destroyed.
        stopPlayback();
    }


    private void stopPlayback() {
        try {
            videoView.stopPlayback();
            // Both steps run only if videoView.stopPlayback did not throw. An exception skips them
            // and leaves needsReload and the update loop unchanged.
            needsReload = true;
            stopProgressUpdates();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startProgressUpdates() {
        progressHandler.sendEmptyMessage(messageWhat);
    }

    public void stopProgressUpdates(){
        progressHandler.removeMessages(messageWhat);
    }

    public int getDuration(){
        // Returns 0 instead of throwing when no view is bound.
        return videoView == null? 0: videoView.getDuration();
    }

    public int getCurrentPosition(){
        return videoView == null? 0: videoView.getCurrentPosition();
    }

    class ProgressHandler extends Handler {

        public ProgressHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Ignores other message codes. Also returns without rescheduling when updates are
            // disabled.
            if (msg.what != messageWhat || !updatesEnabled) return;
            String durationText = TimeFormatter.format(getDuration());
            String positionText = TimeFormatter.format(getCurrentPosition());
            timeView.setText(positionText + "/" + durationText);

            // Each tick schedules the next one 200 ms later. The chain runs until
            // stopProgressUpdates removes the pending message.
            progressHandler.sendEmptyMessageDelayed(messageWhat, 200);
        }
    }
}
