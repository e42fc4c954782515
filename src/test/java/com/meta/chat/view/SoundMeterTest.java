package com.meta.chat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meta.chat.ChatActivityTest.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = Recorder.class)
public class SoundMeterTest {

	/** A paused recording resumes; a stop with nothing recorded and a start on a busy microphone free the recorder, and the failed start says so. */
	@Test
	public void pauseResumeAndFailuresFreeTheRecorder() {
		String dir = RuntimeEnvironment.getApplication().getCacheDir().getPath();
		SoundMeter meter = new SoundMeter();
		assertTrue(meter.startRecording(dir, "a.amr"));
		Recorder recording = Recorder.last;
		meter.pauseRecording();
		meter.resumeRecording(); // the device's recorder starts only from prepared
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
		Recorder.empty = true;
		meter.stopRecording();
		Recorder.empty = false;
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
		Recorder.busy = true;
		assertFalse(meter.startRecording(dir, "b.amr"));
		Recorder.busy = false;
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorder.last.getState());
		assertTrue(meter.startRecording(dir, "c.amr"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, Recorder.last.getState());
	}
}
