/*
 * Acts as the process-wide hub: it starts the background service binding, picks a cache directory
 * and exposes itself through a static singleton set in onCreate. Screens register with it so that
 * only one screen per class stays open. They also use it to clear or size the disk cache and to
 * choose which screen class to open for a given APP_ID or package. The service reference arrives
 * asynchronously from MsServiceConnection, while the chat history and the cache path are set up
 * once and then shared. Pending navigation is held as a class and extras pair, stored by setTarget
 * and turned into an Intent by createTargetIntent.
 */
package com.meta.chat.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import api.ApiTaskManager;
import api.NetworkMonitor;
import api.TaskContext;

import app.account.ImageLoader;
import app.account.UserAccount;

import app.model.UpdateInfo;
import app.model.UserInfo;

import util.DateFormatter;
import util.DialogHelper;

import com.meta.chat.PayActivity;
import com.meta.chat.PayPackageActivity;
import com.meta.chat.PayTypeActivity;
import com.meta.chat.PayVipActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MsApplication extends Application {

	private MsService service;

	private ChatHistory chatHistory;

	/**
	 * Stays null until onCreate reaches its assignment, after the bind request and the cache path
	 * setup.
	 */
	private static MsApplication instance;
	
	public static MsApplication getInstance() {
		return instance;
	}
	
	/**
	 * Holds at most one screen per class name, because addActivity finishes an older screen of the
	 * same class before adding the new one.
	 */
	private List<Activity> activities = new ArrayList<Activity>();
	
	public int browseIndex = 0;
	
	public List<app.model.UserInfo> browseUsers = new LinkedList<app.model.UserInfo>();

	@Override
	public void onCreate() {
		super.onCreate();

		TaskContext.init(getApplicationContext());

		// The bind returns at once; the service field is filled later by
		// MsServiceConnection.onServiceConnected.
		bindService(new Intent(this, MsService.class),
				new MsServiceConnection(), Context.BIND_AUTO_CREATE);

		initCachePath();

		instance = this;
		LogService.init(this);

		// Any failure in the network check is swallowed and setReady is then not called.
		try {
			Boolean ready = NetworkMonitor.getInstance(this).isNetworkAvailable();
			ApiTaskManager.getInstance().setReady(ready);
		} catch (Exception e) {
		}
	}

	private static String cachePath;

	public static String getCachePath() {
		return cachePath;
	}

	/**
	 * If external storage is mounted, the path is "meta/ta" under the external root, created when
	 * it is missing; otherwise it is the app's internal cache dir. Every later cache method builds
	 * its paths from cachePath.
	 */
	private void initCachePath() {
		File root = null;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			root = new File(Environment.getExternalStorageDirectory()
					+ "/meta/ta/");
			if (!root.exists())
				root.mkdirs();
		} else
			root = getApplicationContext().getCacheDir();

		cachePath = root.getAbsolutePath();
	}

	public Boolean hasFlashPlayer() {
		return isPackageInstalled("com.adobe.flashplayer");
	}

	/**
	 * Scans every installed package and stops at the first exact name match; the result is true
	 * only on a match.
	 */
	public Boolean isPackageInstalled(String packageName) {
		PackageInfo packageInfo = null;

		List<PackageInfo> packages = getPackageManager()
				.getInstalledPackages(PackageManager.GET_SERVICES);

		for (PackageInfo installed : packages) {
			if (packageName.equals(installed.packageName)) {
				packageInfo = installed;
				break;
			}
		}

		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Binding is asynchronous, so this is null until onServiceConnected runs; callers skip the
	 * service's part until then.
	 */
	public MsService getService() {
		return service;
	}

	public ChatHistory getChatHistory() {
		// Built on the first call, using the username stored at that moment; later calls reuse
		// that instance.
		if (chatHistory == null) {
			chatHistory = new ChatHistory();
			UserAccount userAccount = new UserAccount(getApplicationContext());
			chatHistory.init(getApplicationContext(), userAccount.getUsername());
		}
		
		return chatHistory;
	}

	/**
	 * Example: opening ProfileActivity while an older ProfileActivity is registered removes and
	 * finishes the older one, then appends the new one.
	 */
	public void addActivity(Activity activity)
	{
		for(int i = 0; i < activities.size(); i++) {
			Activity item = activities.get(i);
			if(item.getClass().getName().equals(activity.getClass().getName()))
			{
				activities.remove(i);
				item.finish();
				// Stopping at the first match is enough, because the list never holds two screens
				// of one class.
				break;
			}
		}
		
		activities.add(activity);
	}
	
	public void removeActivity(Activity activity)
	{
		activities.remove(activity);
	}
	
	/**
	 * The screens are finished but the list is not cleared here; entries leave only through
	 * removeActivity.
	 */
	public void finishAllActivities() {
		for(Activity activity : activities)
			activity.finish();
	}

	public int getActivityCount() {
		return activities.size();
	}

	/**
	 * Clears the API task cache, then deletes every entry inside cachePath while keeping the root
	 * directory itself.
	 */
	public void clearCache() {
		ApiTaskManager.getInstance().clearCache();

		File dir = new File(cachePath);

		for (File file : dir.listFiles())
			deleteRecursively(file);
	}

	public String getCacheSize() {
		File file = new File(cachePath);

		if (file.exists()) {
			long tmp = computeFileSize(file);
			return formatSize(tmp);
		}

		// Returns an empty string when the cache directory does not exist.
		return "";
	}

	/**
	 * Builds two URLs from userId, maps each to a file name under cachePath/username with
	 * encodeName, deletes that file and evicts the URL from ImageLoader memory. One try spans the
	 * loop, so an exception on the first URL skips the second.
	 */
	public void clearCachedFiles(String username, String userId) {
		try {
			for (String url : new String[] {
					UserInfo.buildUserUrl(userId),
					UserInfo.buildKeyUrlNoSize("U" + userId, "U" + userId) }) {
				File file = new File(cachePath + "/" + username,
						DateFormatter.encodeName(url));
				deleteRecursively(file);
				ImageLoader.getInstance(this).removeMemory(url);
			}
		} catch (Exception ex) {
		}
	}

	public void deleteCachedFile(String username, String filename) {
		try {
			File file = new File(cachePath + "/" + username, filename);
			deleteRecursively(file);
		} catch (Exception ex) {
		}
	}

	/**
	 * Deletes depth-first, emptying a directory before deleting it; a path that is neither a file
	 * nor a directory is left alone.
	 */
	public void deleteRecursively(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				file.delete();
				return;
			}

			for (int i = 0; i < files.length; i++)
				deleteRecursively(files[i]);

			file.delete();
		}
	}

	/**
	 * Sums the byte lengths of files at every depth; an exception ends the scan and returns the
	 * partial sum.
	 */
	public long computeFileSize(File dir) {
		long size = 0;
		try {
			File[] fileList = dir.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size = size + computeFileSize(fileList[i]);

				} else {
					size = size + fileList[i].length();
				}
			}
		} catch (Exception e) {
		}
		return size;
	}

	/**
	 * Uses binary steps of 1024 with the "#.00" pattern. Example: 1536 becomes 1536/1024 = 1.5,
	 * formatted "1.50K"; 500 gives "500.00B".
	 */
	public String formatSize(long size) {
		String fileSize = "";
		DecimalFormat df = new DecimalFormat("#.00");
		if (size < 1024) {
			fileSize = df.format((double) size) + "B";
		} else if (size < 1048576) {
			fileSize = df.format((double) size / 1024) + "K";
		} else if (size < 1073741824) {
			fileSize = df.format((double) size / 1048576) + "M";
		} else {
			fileSize = df.format((double) size / 1073741824) + "G";
		}
		return fileSize;
	}

	private class MsServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Only the exact LocalBinder class is accepted; any other binder leaves the service
			// field unchanged.
			if (service.getClass() == MsService.LocalBinder.class) {
				MsApplication.this.service = ((MsService.LocalBinder) service)
				.getService();
				// A screen that ran before the bind could not hand the service its user.
				MsApplication.this.service.setUsername(new UserAccount(getApplicationContext()).getUsername());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	}

	private app.model.UpdateInfo updateInfo;

	public app.model.UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(app.model.UpdateInfo updateInfo) {
		this.updateInfo = updateInfo;
	}

	/**
	 * Returns true only for an UpdateService that is started, not one that is merely bound.
	 */
	public boolean isUpdateServiceRunning() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo serviceInfo : activityManager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceInfo.started
					&& serviceInfo.service.getClassName().equals(
							UpdateService.class.getName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A null targetClass means no pending target, and createTargetIntent then returns null.
	 */
	private Class<?> targetClass;
	private Bundle targetExtras;

	public Intent createTargetIntent(Context context) {
		if (targetClass != null) {
			Intent targetIntent = new Intent(context, targetClass);
			if (targetExtras != null)
				targetIntent.putExtras(targetExtras);
			return targetIntent;
		} else
			return null;
	}

	public void setTarget(Class<?> targetClass, Bundle targetExtras) {
		this.targetClass = targetClass;
		this.targetExtras = targetExtras;
	}


	/**
	 * A name without the "com.meta.chat" prefix gets "com.meta.chat." prepended, e.g.
	 * "BeachActivity" becomes "com.meta.chat.BeachActivity"; an unknown class prints a stack trace
	 * and returns null.
	 */
	public Class<?> loadActivityClass(String name){
		Class<?> T = null;
		try {
			if(!name.startsWith("com.meta.chat"))
				name = "com.meta.chat." + name;
			T = Class.forName(name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return T;
	}

	
	public Class<?> getMainActivityClass() {
		// The package name alone decides which start screen class is loaded.
		if(getPackageName().equals("com.driftbottle.app"))
		{
			return loadActivityClass("BeachActivity");
		}
		else
		{
			return loadActivityClass("MainActivity");
		}
		
	}

	/**
	 * Returns a short class name without loading it: "Wall" by default, or a variant for APP_ID 1,
	 * 2 or 6.
	 */
	public String getWallActivityName() {
		String className = "Wall";
		if(ApiConfig.APP_ID.equals("1"))
			className = "WallTcza";
		else if(ApiConfig.APP_ID.equals("2"))
			className = "WallList";
		else if(ApiConfig.APP_ID.equals("6"))
			className = "WallAzc";

		return className;
	}

	public Class<?> getPayPackageActivityClass() {
		Class T;
		
		T = PayPackageActivity.class;

		return T;
	}
	
	/**
	 * APP_ID 2, 3, 4 or 6 selects PayVipActivity; any other value selects PayPackageActivity.
	 */
	public Class<?> getVipPayActivityClass() {
		Class T;
		
		T = PayPackageActivity.class;
		if(ApiConfig.APP_ID.equals("2") || ApiConfig.APP_ID.equals("3") || ApiConfig.APP_ID.equals("4") || ApiConfig.APP_ID.equals("6"))
			T = PayVipActivity.class;
		else
			T = PayPackageActivity.class;

		return T;
	}

	/**
	 * Starts from PayActivity; APP_ID 1, 5 or 8 switches it to PayPackageActivity.
	 */
	public Class<?> getPayActivityClass() {
		Class T = PayActivity.class;
		if(ApiConfig.APP_ID.equals("1"))
		{
			T = PayPackageActivity.class;
		}
		else
		{
			if(ApiConfig.APP_ID.equals("5"))
			{
				T = PayPackageActivity.class;
			}
			else
			{
				if(ApiConfig.APP_ID.equals("8"))
				{
					T = PayPackageActivity.class;
				}
			}

		}

		return T;
	}

	public Class<?> getPayTypeActivityClass() {
		Class T;
		
		T = PayTypeActivity.class;
		// For APP_ID 1 the tab screen is loaded by name; if that fails, T stays PayTypeActivity.
		if(ApiConfig.APP_ID.equals("1"))
		{
			try {
				T = Class.forName("com.meta.chat.PayTypeTabActivity");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}


		return T;
	}

	/**
	 * Reads a manifest meta-data entry through toString; it returns "" when the package lookup
	 * throws NameNotFoundException.
	 */
	public String getMetaDataString(String key){
		String s;
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			s = applicationInfo.metaData.get(key).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}
	/**
	 * Always returns true. The prompt is shown only to card or VIP users for whom hasAvatar()
	 * is false.
	 */
	public boolean checkAvatarRequired(final Context context) {
		final UserAccount userAccount = new UserAccount(this);
		
		// loadUserInfo is called again for each test rather than being kept in a local.
		if ((userAccount.loadUserInfo().hasCard() || userAccount.loadUserInfo().isVip())
				&& !userAccount.loadUserInfo().hasAvatar()) {
			DialogHelper.showConfirmDialog(context, "请上传头像," + "有头像能增加500%的曝光率,牵手成功几率提升80%!",
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							Intent intent = new Intent();
							intent.setClass(context,
									loadActivityClass("MyProfileActivity"));
							context.startActivity(intent);
							return false;
						}
					});
		}
	
		return true;
	}
	/**
	 * Returns true at once for a VIP. Otherwise it shows the dialog and returns false without
	 * waiting for it; confirming opens the screen chosen by getVipPayActivityClass.
	 */
	public boolean checkVipRequired(final Context context) {
		final UserAccount userAccount = new UserAccount(this);
		
		if (!userAccount.loadUserInfo().isVip()) {
			DialogHelper.showConfirmDialog(
					context,
					"开通VIP可使用更多高级功能哦！",
					new Handler.Callback() {
						@Override
						public boolean handleMessage(android.os.Message message) {
							Intent intent = new Intent(context, MsApplication.getInstance().getVipPayActivityClass());
							context.startActivity(intent);
							return false;
						}
					});
	
			return false;
		} else {
			return true;
		}
	}
}
