/*
 * Records a voice message from the microphone into an AMR file in the cache directory, while a
 * popup shows the elapsed time and an input level bar. startRecord creates the file and starts
 * both the recorder and a timer that reposts itself every 80 ms. stopRecord releases the recorder,
 * removes the timer and reports the file path and duration to the listener, unless cancel was
 * called. Touching the popup or releasing a key closes it through the parent class.
 */
package com.meta.chat.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import app.account.FileCache;
import com.qianshoulian.app.R;
import util.Logger;

public class VoiceRecordPopup extends TouchDismissPopup {

	public static final int MSG_UPDATE_TIME = 1;

	private MediaRecorder recorder;
	private Context context;
	private TextView timeText;
	private boolean hasError;
	/**
	 * Holds the start time in milliseconds until stopRecord overwrites it with the recording
	 * duration.
	 */
	private long startTime = 0;
	private String filePath;
	private AmplitudeView amplitudeView;
	/**
	 * 是否取消录音，如果true的话，在录音结束后不会回调 OnRecordFinishedListener的方法
	 */
	private boolean isCancelled = false;

	/**
	 * 时针定时刷新，更新界面显示，时间长短
	 */
	Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE_TIME) {
				long spent = (System.currentTimeMillis() - startTime) / 1000;

				// After 60 seconds the popup is closed. This dismiss does not stop the recorder or
				// the timer; only stopRecord does.
				if (spent > 60) { // 界面最长60秒
					dismiss(); 
				}

				// The elapsed seconds are split into minutes and seconds; 75 gives 01:15.
				long sec = spent % 60;
				long min = spent / 60;
				timeText.setText(formatTime(min) + ":" + formatTime(sec));

				if (recorder != null) {
					// The recorder's peak since the last call is capped at the bar's maximum.
					int amplitude = Math.min(recorder.getMaxAmplitude(),
							amplitudeView.getMax());
					amplitudeView.setProgress(amplitude);

				}
				timerHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 80);
			}
		}

	};
	private OnRecordFinishedListener listener;

	public void setListener(OnRecordFinishedListener listener) {
		this.listener = listener;
	}

	public interface OnRecordFinishedListener {
		public void onRecordFinished(String recordfilePath, long timeLong);

	}

	public VoiceRecordPopup(Context context, View contentView, int width,
			int height) {
		super(contentView, width, height);
		this.context = context;
		timeText = (TextView) contentView.findViewById(R.id.time);
		amplitudeView = new AmplitudeView(this.context);
		LinearLayout ampLayout = (LinearLayout) contentView
				.findViewById(R.id.amp_layout);
		ampLayout.addView(amplitudeView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Pads values below 10 with a leading zero, so 5 becomes 05 and 12 stays 12.
	 */
	public String formatTime(long time) {
		return (time < 10 ? "0" : "") + time;
	}

	/**
	 * Returns hasError, so true means the recorder could not start.
	 */
	public boolean startRecord() {
		String audioPath = FileCache.getInstance(context).getCachePath() + "/";
		File audioDir = new File(audioPath);
		if (audioDir.exists() == false)
			audioDir.mkdirs();
		filePath = audioPath + System.currentTimeMillis() + ".amr";

		File audioFile = new File(filePath);
		try {
			if (audioFile.exists())
				audioFile.delete();
			audioFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		hasError = false;
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(audioFile.getAbsolutePath());

		try {
			recorder.prepare();
			// 震动提示用户
			Vibrator vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
			recorder.start();
		} catch (Exception e) {
			// On failure the recorder is released and the popup closes; hasError stays true until
			// the next start, so stopRecord skips the recorder and the listener.
			hasError = true;
			recorder.release();
			recorder = null;
			Logger.error("startRecord error", e.toString());
			dismiss();
			Toast.makeText(context, "录音时遇到错误", Toast.LENGTH_SHORT).show();
		}

		// The timer starts on both paths, so after a failure it keeps running until stopRecord
		// removes it.
		startTime = System.currentTimeMillis();
		timerHandler.sendEmptyMessage(MSG_UPDATE_TIME);
		return hasError;
	}

	public void stopRecord() {
		if (!hasError && recorder != null) {
			// The listener and preview are cleared before stop. stop can throw, for example when
			// nothing was recorded, and the recorder is released regardless.
			recorder.setOnErrorListener(null);
			recorder.setPreviewDisplay(null);
			try {
				recorder.stop();
			} catch (IllegalStateException e) {
				Log.e("stopRecord", "stopRecord", e);
			} catch (RuntimeException e) {
				Log.e("stopRecord", "stopRecord", e);
			} catch (Exception e) {
				Log.e("stopRecord", "stopRecord", e);
			}
			recorder.release();
			recorder = null;
			// startTime now becomes the elapsed milliseconds. Started at 1000 and stopped at 4500,
			// the listener receives 3500.
			startTime = System.currentTimeMillis() - startTime;

			// cancel sets isCancelled and closes through the parent's dismiss, so calling cancel
			// before stopRecord suppresses the callback. This class's dismiss resets the flag to
			// false.
			if (listener != null && !isCancelled) {
				listener.onRecordFinished(filePath, startTime);
			}
		}
		timerHandler.removeMessages(MSG_UPDATE_TIME);
	}

	public void cancel() {
		isCancelled = true;
		super.dismiss();
	}

	@Override
	public void dismiss() {
		isCancelled = false;
		super.dismiss();
	}
}
