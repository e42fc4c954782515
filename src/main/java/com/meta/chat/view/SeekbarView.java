/*
 * Shows a playback bar for audio played by VoiceService. play and the button send Intents to the
 * service, while the bar reads and seeks the service's static player directly. A Timer polls the
 * player every second to move the progress, buffering updates fill the secondary progress, and
 * PlayStateListener callbacks set the button icon. Construction registers with VoiceService and
 * restores the visible state, so VoiceService.player must already exist; detaching cancels the
 * timer and unregisters.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meta.chat.app.VoiceService;
import com.qianshoulian.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class SeekbarView extends LinearLayout
implements MediaPlayer.OnBufferingUpdateListener, View.OnClickListener, 
			SeekBar.OnSeekBarChangeListener, VoiceService.PlayStateListener {
	/**
	 * Each startProgressTimer call adds another repeating task to this Timer; after
	 * onDetachedFromWindow cancels it, scheduling on it throws IllegalStateException.
	 */
	Timer timer=new Timer();
	SeekBar progressBar;
	Button playButton;
	TextView titleView;
	
	/**
	 * Target in milliseconds, updated as the bar moves and applied when a drag ends.
	 */
	int seekPosition;
	/**
	 * Last buffered and played values, which refreshState puts back on the bar.
	 */
	int bufferedProgress=0;
	int playProgress=0;
	Context context;
	
	public SeekbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setupContentView(context);		
	}

	public SeekbarView(Context context) {
		super(context);
		this.context = context;
		setupContentView(context);
	}
	
	private void setupContentView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_seekbar, this);
		
		progressBar=(SeekBar)findViewById(R.id.skbProgress);
    	progressBar.setOnSeekBarChangeListener(this);
    	
    	playButton=(Button) findViewById(R.id.btnPlayUrl);
    	playButton.setOnClickListener(this);
    	
    	titleView=(TextView) findViewById(R.id.title_music_name);
    	VoiceService.addListener(this);
    	
    	refreshState();
	}

	/**
	 * VoiceService reads the url, tit and MSG extras; the pause icon and the title are set at
	 * once, before the service reports any state.
	 */
	public void play(String url, String title) {
	    Intent intent = new Intent(context, VoiceService.class);
	    intent.putExtra("url", url);
	    intent.putExtra("tit", title);
	    intent.putExtra("MSG", VoiceService.MSG_PLAY);
	    context.startService(intent);
		
	    this.setVisibility(View.VISIBLE);
		playButton.setBackgroundResource(R.drawable.music_pause);
		titleView.setText(title);
		
		startProgressTimer();
	}
	
	public void refreshState() {
		progressBar.setSecondaryProgress(bufferedProgress);
		progressBar.setProgress(playProgress);
		

		VoiceService.player.setOnBufferingUpdateListener(this);
		
		// When no playback is active the bar hides itself.
		if (VoiceService.isPlaybackActive()) {
			this.setVisibility(View.VISIBLE);
			
			if (VoiceService.player.isPlaying()) {
				playButton.setBackgroundResource(R.drawable.music_pause);
			} else {
				playButton.setBackgroundResource(R.drawable.music_play);
			}
			
			titleView.setText(VoiceService.getCurrentTitle());
			startProgressTimer();
		} else {
			this.setVisibility(View.GONE);
		}
	}

	private void startProgressTimer() {
		timer.schedule(new TimerTask(){
			public void run(){
				if (VoiceService.player == null) return;
				
				// The task runs on the Timer thread and leaves the bar alone while it is pressed,
				// so a drag is not overwritten. With max 100, position 30000 ms and duration
				// 120000 ms, the progress is 25.
				if (VoiceService.player.isPlaying() && !progressBar.isPressed()) {
					int position = VoiceService.player.getCurrentPosition();
					
					int duration = VoiceService.player.getDuration();
					if (duration > 0) {
						playProgress = progressBar.getMax() * position / duration;
						progressBar.setProgress(playProgress);
					}
				}
			}
		}, 0, 1000);
	}
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
            // Also runs for the timer's own setProgress calls, since fromUser is not checked;
            // progress 50 of 100 on a 200000 ms track gives 100000 ms.
            seekPosition = progress * VoiceService.player.getDuration()
                              / seekBar.getMax();
    }

    @Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
		// The seek happens only when the finger lifts, not on every move.
		VoiceService.player.seekTo(seekPosition);
    }

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// MediaPlayer reports a 0 to 100 percent, which is written straight as secondary progress
		// and kept for refreshState.
		bufferedProgress = percent;
		progressBar.setSecondaryProgress(percent);
	}

	@Override
	public void onClick(View v) {
			
			
			if(v.getId()==R.id.btnPlayUrl)
			{				
				// The icon flips at once from the player's current state; onPlayStateChanged sets
				// it again when the service reports.
				if (VoiceService.player.isPlaying()) {
					playButton.setBackgroundResource(R.drawable.music_play);
				} else {
					playButton.setBackgroundResource(R.drawable.music_pause);
				}
			    Intent intent = new Intent(context, VoiceService.class);
			    intent.putExtra("MSG", VoiceService.MSG_TOGGLE_PAUSE);
			    this.context.startService(intent);
			}
	}
	
	public void updatePlayButton(boolean isPlaying) {
		if (isPlaying) {
			playButton.setBackgroundResource(R.drawable.music_pause);
		} else {
			playButton.setBackgroundResource(R.drawable.music_play);
		}
	}

	@Override
	public void onPlayStateChanged(boolean isPlaying) {
		updatePlayButton(isPlaying);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The screen is gone: its progress timer stops and the service no longer holds the view.
		timer.cancel();
		VoiceService.removeListener(this);
	}
}
