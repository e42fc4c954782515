/*
 * Shows one ongoing status-bar notification for a download, drawn from a custom RemoteViews layout
 * with a name, a size text and a progress bar. The constructor builds the views and then the
 * notification, and each later call edits the views or flags and reposts under one fixed id, which
 * replaces the entry already shown. onComplete and onFailed switch the notification to auto-cancel
 * and replace what a tap opens.
 */
package api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.UpdateService;
import com.qianshoulian.app.R;

import java.text.DecimalFormat;

/**
 * 下载通知栏
 *
 */
public class DownloadNotification {
	/**
	 * 更新通知的notification id
	 */
	private final static int NOTIFICATION_ID = 33333333;

	private Context context;

	private NotificationManager notificationManager;

	private Notification notification;

	private RemoteViews remoteViews;

	/**
	 * initRemoteViews must run before initNotification, because the notification takes the
	 * remoteViews reference as its contentView.
	 */
	public DownloadNotification(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		initRemoteViews();
		initNotification();
	}

	/**
	 * 初始化通知view
	 */
	private void initRemoteViews()
	{
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_download);
		remoteViews.setTextViewText(R.id.tvAppName,"ta.apk");
		remoteViews.setTextViewText(R.id.tvState,"0/0");
		// The bar stays indeterminate until the first progress update sets a real value.
		remoteViews.setProgressBar(R.id.pbProcess, 100, 0, true);
	}

	/**
	 * 初始化下载通知
	 */
	private void initNotification()
	{
		notification = new Notification(R.mipmap.ic_launcher, "开始下载", System.currentTimeMillis());
		notification.icon = R.mipmap.ic_launcher;

		// Assigning flags replaces any earlier flags; ongoing keeps the user from swiping it away
		// during the download.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.contentView = remoteViews;

		Intent resultIntent = new Intent();
		resultIntent.setClass(context, MsApplication.getInstance().getMainActivityClass());

		// Request code 200 with FLAG_CANCEL_CURRENT replaces any earlier pending intent with that
		// code, which onComplete and onFailed also use.
		PendingIntent pintent = PendingIntent.getActivity(context,200, resultIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		notification.contentIntent = pintent;
	}

	/**
	 * 再次刷新通知
	 */
	public void refresh()
	{
		postNotification();
	}

	/**
	 * 更新下载百分比
	 * @param total 总大小
	 * @param downloaded 已下载
	 */
	public void updateProgress(long total, long downloaded) {
		// The bar's maximum is 100, so percent is a whole percentage.
		remoteViews.setProgressBar(R.id.pbProcess, 100, this.percent(Long.valueOf(downloaded), Long.valueOf(total)), false);
		remoteViews.setTextViewText(R.id.tvState, this.formatSize(downloaded) + "/" + this.formatSize(total));		

		postNotification();
	}

	public void updateProgressState(long total, long downloaded)
	{
		remoteViews.setProgressBar(R.id.pbProcess, 100, this.percent(Long.valueOf(downloaded), Long.valueOf(total)), false);
		remoteViews.setTextViewText(R.id.tvState, this.formatSize(downloaded) + "/" + this.formatSize(total));

		postNotification();
	}

	/**
	 * 下载完成
	 */
	public void onComplete()
	{
		remoteViews.setProgressBar(R.id.pbProcess, 100, 100, false);
		remoteViews.setTextViewText(R.id.tvState, "下载完成");
		
		// Replaces the ongoing flag, so the finished notification can be dismissed and is cleared
		// when tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// After completion, a tap opens the install intent built by UpdateService instead of the
		// main activity.
		PendingIntent pi = PendingIntent.getActivity(context, 200, UpdateService.createInstallIntent(context),PendingIntent.FLAG_CANCEL_CURRENT);
		notification.contentIntent = pi;

		postNotification();
	}

	/**
	 * 取消通知
	 */
	public void cancel()
	{
		notificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * 下载失败
	 */
	public void onFailed(String reason)
	{
		remoteViews.setTextViewText(R.id.tvState, "下载失败");

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent resultIntent = new Intent();
		resultIntent.setClass(context, MsApplication.getInstance().getMainActivityClass());

		PendingIntent pi =PendingIntent.getService(context,200, resultIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		notification.contentIntent = pi;

		postNotification();
	}

	/**
	 * 显示通知栏
	 */
	public void postNotification() {
		// The same id every time means each call updates the existing entry rather than adding
		// one.
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * 计算已下载的百分比
	 * @param downloaded
	 * @param total
	 * @return
	 */
	private int percent(Long downloaded, Long total) {
		// Returns 0 when either value is null or zero, which covers an unknown total.
		if(downloaded == null || total == null || downloaded == 0 || total == 0) {
			return 0;
		} else  {
			return (int)((Double.longBitsToDouble(downloaded) / Double.longBitsToDouble(total)) * 100);
		}
	}

	/**
	 * 格式化文件大小
	 * @param byteCount
	 * @return
	 */
	public static String formatSize(long byteCount) {
		
		DecimalFormat format = new DecimalFormat("0.0");
		// Example: 1536000 bytes is 1500 KB, which exceeds 1024 and gives 1.46 MB, formatted as
		// "1.5MB".
		double kb = byteCount / 1024d;
		if (kb > 1024) {
			double mb = kb / 1024;			
			return format.format(mb) + "MB";
		}
		// The KB branch truncates: 512000 bytes gives "500KB", 1500 bytes gives "1KB", and exactly
		// 1024 KB stays "1024KB".
		return  (long) kb + "KB";
	}

}
