package com.meta.chat.view;

import android.media.MediaRecorder;

import util.Logger;

/**
 * Records from the microphone to a file and reports a smoothed loudness level.
 */
public class SoundMeter {


    static final private double EMA_FILTER = 0.6;

    private MediaRecorder recorder = null;
    private double mEMA = 0.0;

    public void startRecording(String filePath, String fileName) {
        // A second start is ignored while a recorder exists. A failed prepare or start is only
        // printed.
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
            }
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    public void pauseRecording() {
        if (recorder != null) {
            recorder.stop();
        }
    }

    public void resumeRecording() {
        if (recorder != null) {
            recorder.start();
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
