/*
 * Shows one video in a full-screen surface, in a fixed sequence of steps. onCreate builds a
 * MediaPlayer, registers the activity for every player callback and sets the data source.
 * surfaceCreated attaches the surface and starts asynchronous preparation only once, guarded by
 * prepareStarted. onPrepared shrinks the surface to fit the display, read in onCreate, and starts
 * playback. onCompletion closes the activity, and onDestroy releases the player.
 */
package com.meta.chat;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import util.Logger;

import com.qianshoulian.app.R;

import java.io.IOException;

/**
 * Plays the source named in the "dataPath" extra on a SurfaceView, and finishes when playback
 * completes, or at once when the extra is missing or its source can't be read.
 */
public class VideoSurfaceActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {
    private Display display;
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private int videoHeight, videoWidth;
    /**
     * Set on the first surface creation so that prepareAsync is called only once for this player.
     */
    private boolean prepareStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_surface);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mediaPlayer = new MediaPlayer();
        try {
            // The listeners are registered before the data source is set, so every player event
            // reaches this activity.
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);

            Logger.debug("Begin:::", "surfaceDestroyed called");
            String dataPath = getIntent().getStringExtra("dataPath");
            // A missing extra is thrown as IllegalArgumentException so that it takes the same path
            // as a failing setDataSource: a stack trace and then finish.
            if (dataPath == null) {
                throw new IllegalArgumentException("no dataPath extra");
            }
            Logger.info("dataPath", dataPath);
            mediaPlayer.setDataSource(dataPath);
            Logger.debug("Next:::", "surfaceDestroyed called");

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            finish();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }
        // onPrepared reads this display to decide whether the video must be scaled down.
        display = getWindowManager().getDefaultDisplay();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug("Surface Change:::", "surfaceChanged called");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // The display must be attached before preparing. Preparation waits for the surface, and
        // onPrepared then starts playback. A surface made again (the user comes back) only gets
        // the display, since the player is already prepared or preparing.
        mediaPlayer.setDisplay(holder);
        if (!prepareStarted) {
            prepareStarted = true;
            mediaPlayer.prepareAsync();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug("Surface Destory:::", "surfaceDestroyed called");

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Logger.debug("Video Size Change", "onVideoSizeChanged called");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.debug("Seek Completion", "onSeekComplete called");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        // Shrink the surface to fit the display, keeping the aspect ratio
        if (videoWidth > display.getWidth() || videoHeight > display.getHeight()) {
            // Worked example: a 1920x1080 video on a 1080x1920 display gives w = 1.778 and h =
            // 0.5625. Dividing by the larger ratio gives ceil(1080) = 1080 wide and ceil(607.5) =
            // 608 high. A video that already fits keeps its layout params.
            float w = videoWidth / (float) display.getWidth();
            float h = videoHeight / (float) display.getHeight();
            float max = Math.max(w, h);
            videoWidth = (int) Math.ceil((float) videoWidth / max);
            videoHeight = (int) Math.ceil((float) videoHeight / max);
            surfaceView.setLayoutParams(new LinearLayout.LayoutParams(videoWidth, videoHeight));
        }
        mp.start();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        // Returning false tells the player that the info event was not handled.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.debug("Play Error:::", "onError called");
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Logger.debug("Play Error:::", "MEDIA_ERROR_UNKNOWN");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Logger.debug("Play Error:::", "MEDIA_ERROR_SERVER_DIED");
            default:
                break;
        }
        // Returning false means the error is not handled, so MediaPlayer then calls onCompletion,
        // which closes the activity.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.debug("Play Over:::", "onComletion called");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native player, which can't be used after release.
        mediaPlayer.release();
    }

}
