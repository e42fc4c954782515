/*
 * Builds a ConfirmDialog with a fixed title plus OK and Cancel buttons, and shows it at once.
 */
package util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.meta.chat.view.ConfirmDialog;

/**
 * 提示框
 */
public class DialogHelper {

	/** Shows message in a ConfirmDialog; its OK button runs callback, Cancel only closes it. */
	public static void showConfirmDialog(Context context, String message,
			final Handler.Callback callback) {
		ConfirmDialog dialog = new ConfirmDialog(context).setDialogTitle("提示");
		dialog.setMessage(message);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					// The callback gets an empty pooled Message, so it can't tell calls apart by
					// content; with a null callback, OK does nothing here.
					callback.handleMessage(Message.obtain());
				}
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}
}
