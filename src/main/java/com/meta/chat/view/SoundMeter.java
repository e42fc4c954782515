package com.meta.chat.view;

import android.media.MediaRecorder;
import android.os.Build;

import util.Logger;

/**
 * Records from the microphone to a file and reports a smoothed loudness level.
 */
public class SoundMeter {


    static final private double EMA_FILTER = 0.6;

    private MediaRecorder recorder = null;
    private double mEMA = 0.0;

    /**
     * Returns false when prepare or start fails; the failed recorder is then released.
     */
    public boolean startRecording(String filePath, String fileName) {
        // A second start is ignored while a recorder exists.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(filePath + "/" + fileName);
            Logger.debug("SoundMeter", "指定录制音频输出信息的文件是" + filePath + "/" + fileName);

            try {
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                System.err.println(e.getMessage());
                recorder.release();
                recorder = null;
            }
        }
        return recorder != null;
    }

    public void stopRecording() {
        if (recorder != null) {
            // stop throws when nothing was recorded; the recorder is released all the same
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                System.err.println(e.getMessage());
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Pausing and resuming need Android 7.0; on older systems the recording runs on.
     */
    public void pauseRecording() {
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recorder.pause();
        }
    }

    public void resumeRecording() {
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recorder.resume();
        }
    }

    public double getNormalizedAmplitude() {
        if (recorder != null)
            return (recorder.getMaxAmplitude() / 2700.0);

        else
            return 0;

    }

    public double getSmoothedVolume() {
        // Each new sample is weighted 0.6. For example, starting from 0, two readings of 2700 give
        // 0.6, then 0.84.
        mEMA = EMA_FILTER * getNormalizedAmplitude() + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }
}
