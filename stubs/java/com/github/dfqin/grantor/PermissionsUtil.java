// Stand-in for the grantor library's PermissionsUtil (runtime-permission helper, not served): checks and requests for real.
package com.github.dfqin.grantor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PermissionsUtil {

	/** Listeners of the requests that PermissionActivity is showing, by request key. */
	static final Map<String, PermissionListener> listeners = new HashMap<String, PermissionListener>();

	public static boolean hasPermission(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reports at once when all are held; otherwise PermissionActivity asks the user and reports the
	 * answer. With showTip, a denial first shows tip with a way to the app's settings.
	 */
	public static void requestPermission(Context context, PermissionListener listener, String[] permissions,
			boolean showTip, TipInfo tip) {
		if (hasPermission(context, permissions)) {
			listener.permissionGranted(permissions);
			return;
		}
		String key = String.valueOf(System.nanoTime());
		listeners.put(key, listener);
		Intent intent = new Intent(context, PermissionActivity.class);
		intent.putExtra("key", key);
		intent.putExtra("permissions", permissions);
		intent.putExtra("showTip", showTip);
		intent.putExtra("tip", tip);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Texts of the dialog shown after a denial: title, content, cancel and ensure button. */
	public static class TipInfo implements Serializable {
		String title;
		String content;
		String cancel;
		String ensure;

		public TipInfo(String title, String content, String cancel, String ensure) {
			this.title = title;
			this.content = content;
			this.cancel = cancel;
			this.ensure = ensure;
		}
	}
}
