/*
 * Lets the user choose photo or video, hands the capture to the device's camera app with a file in
 * the app cache as output, and returns that file's path to the caller. The output file survives a
 * recreation of the activity through the saved instance state, so onActivityResult can still find
 * it. For a video, describeVideo adds the duration and a first-frame JPEG written beside the
 * video. Cancelling the chooser ends the activity with no data, and a failed capture or a missing
 * file returns RESULT_CANCELED.
 */
package com.meta.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import util.Logger;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.ChoiceDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo or records a video with the device's camera app and returns it to the caller: a
 * photo as "picturePath"; a video as "videoUrl" (its file), "duration" (milliseconds, as text)
 * and "firstFrame" (a JPEG of its first frame). When no camera app is there, it says so and
 * returns nothing.
 */
public class CameraActivity extends Activity {

	private static final int REQUEST_PHOTO = 1;
	private static final int REQUEST_VIDEO = 2;

	/**
	 * Set in capture before the camera app starts and read in onActivityResult; it is the only
	 * link between the two steps.
	 */
	private File outputFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a recreation the chooser is not shown again, because the camera app is already
		// running and its result comes back to this new instance.
		if (savedInstanceState != null) {
			String path = savedInstanceState.getString("output");
			outputFile = path == null ? null : new File(path);
			return;
		}
		ChoiceDialog dialog = new ChoiceDialog(this);
		dialog.setItems(new String[] { "拍照", "录像" }, new ChoiceDialog.ChoiceListener() {
			@Override
			public void onChoice(int which, Object value) {
				if (which == 0) {
					capture(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg", REQUEST_PHOTO);
				} else {
					capture(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4", REQUEST_VIDEO);
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outputFile != null)
			outState.putString("output", outputFile.getAbsolutePath());
	}

	private void capture(String action, String suffix, int requestCode) {
		Intent intent = new Intent(action);
		// Without a matching app, startActivityForResult would throw ActivityNotFoundException, so
		// the screen ends here instead.
		if (intent.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, "没有找到可用的相机", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		File dir = new File(MsApplication.getCachePath(), "camera");
		dir.mkdirs();
		// The current millisecond time in the name keeps successive captures from overwriting each
		// other.
		outputFile = new File(dir, "CAM_" + System.currentTimeMillis() + suffix);
		Uri uri;
		if (Build.VERSION.SDK_INT >= 24) {
			uri = FileProvider.getUriForFile(this, "com.qianshoulian.app.fileprovider", outputFile);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(outputFile);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of OK with no file at the path is treated like a cancel.
		if (resultCode != RESULT_OK || outputFile == null || !outputFile.exists()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent result = new Intent();
		if (requestCode == REQUEST_PHOTO) {
			result.putExtra("picturePath", outputFile.getAbsolutePath());
		} else {
			result.putExtra("videoUrl", outputFile.getAbsolutePath());
			describeVideo(result);
		}
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Adds the video's duration and first frame; a video the retriever cannot read gets "0" and
	 * no frame file.
	 */
	private void describeVideo(Intent result) {
		String duration = "0";
		// The frame goes next to the video with .jpg appended, so CAM_123.mp4 gets
		// CAM_123.mp4.jpg.
		File frameFile = new File(outputFile.getParent(), outputFile.getName() + ".jpg");
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(outputFile.getAbsolutePath());
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (value != null)
				duration = value;
			// Time 0 asks for the start of the video; by default getFrameAtTime returns the
			// nearest sync frame.
			Bitmap frame = retriever.getFrameAtTime(0);
			if (frame != null) {
				FileOutputStream out = new FileOutputStream(frameFile);
				try {
					frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
				} finally {
					out.close();
				}
			}
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException on a file it cannot read, which lands
			// here; duration then stays "0".
			Logger.error("CameraActivity", "video not readable", e);
		} catch (IOException e) {
			Logger.error("CameraActivity", "first frame not written", e);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing left to free
			}
		}
		result.putExtra("duration", duration);
		// This path is added whether or not the frame was written, so it may point to no file.
		result.putExtra("firstFrame", frameFile.getAbsolutePath());
	}
}
