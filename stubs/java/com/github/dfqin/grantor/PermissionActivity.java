// Stand-in for the grantor library's request screen (runtime-permission helper, not served): asks, then tells the listener.
package com.github.dfqin.grantor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

/**
 * Asks once for the intent's permissions and reports the outcome to the listener stored under its
 * key; with showTip and a tip, a denial first shows a dialog leading to the app's settings,
 * rechecked on return.
 */
public class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private static final int REQUEST_PERMISSIONS = 1;
	private static final int REQUEST_SETTINGS = 2;

	private String[] permissions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permissions = getIntent().getStringArrayExtra("permissions");
		if (savedInstanceState == null) {
			ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
		if (PermissionsUtil.hasPermission(this, permissions)) {
			report(true);
			return;
		}
		PermissionsUtil.TipInfo tip = (PermissionsUtil.TipInfo) getIntent().getSerializableExtra("tip");
		if (!getIntent().getBooleanExtra("showTip", false) || tip == null) {
			report(false);
			return;
		}
		new AlertDialog.Builder(this).setTitle(tip.title).setMessage(tip.content).setCancelable(false)
				.setNegativeButton(tip.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						report(false);
					}
				}).setPositiveButton(tip.ensure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_SETTINGS);
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETTINGS) {
			report(PermissionsUtil.hasPermission(this, permissions));
		}
	}

	private void report(boolean granted) {
		PermissionListener listener = PermissionsUtil.listeners.remove(getIntent().getStringExtra("key"));
		finish();
		if (listener == null) {
			return;
		}
		if (granted) {
			listener.permissionGranted(permissions);
		} else {
			listener.permissionDenied(permissions);
		}
	}
}
