/*
 * Downloads an update apk into a folder on external storage, checks it against the MD5 held in the
 * app's UpdateInfo, and opens the package installer. startUpdate stores the UpdateInfo on the
 * application and starts the service with a URL and version code. onStart passes these to
 * startDownload, which first scans existing files: a verified apk skips the download, and a
 * matching partial file is resumed from its length. DownloadTask reports through downloadListener,
 * and every callback except onCancel is posted to a Handler created with the service. The static
 * fileName links the temp file, its rename and createInstallIntent, so it must be set before an
 * install intent is built.
 */
package com.meta.chat.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import app.model.UpdateInfo;

import api.DownloadNotification;
import api.DownloadTask;

import util.Logger;
import util.Md5Utils;
import util.NumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;

public class UpdateService extends Service {
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.meta.chat.action_updatedownload_complete";
    public static final String TODO_EXTRA = "todo";
    public static final String ACTION_CHECK_UPDATE = "checkupdate";
    public static final String ACTION_DOWNLOAD_UPDATE = "downloadupdate";
    /**
     * For version 42 this names the partial file "UPDATE_42.apk$TEMP"; finalizeApkFile later
     * renames it to "UPDATE_42.apk".
     */
    public static final String TEMP_FILE_NAME_TEMPLATE = "UPDATE_$VERSION.apk$TEMP";
    public static final String UPDATE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "//meta//ta//update";
    /**
     * Static, so it is shared by every instance and by the static createInstallIntent. It is set
     * by openTempFileStream, by checkExistingFiles when an apk for the version is found, and by
     * finalizeApkFile.
     */
    private static String fileName;
    DownloadTask downloader;
    UpdateInfo updateInfo;
    DownloadNotification notifier;
    Handler handler = new Handler();
    private String downloadUrl;
    /**
     * Receives DownloadTask events. Work that touches the notifier or files is posted to handler
     * rather than run on the caller's thread.
     */
    @SuppressLint("ShowToast")
    private DownloadTask.ProgressCallback downloadListener = new DownloadTask.ProgressCallback() {
        @Override
        public void onSuccess(Void result) {
            Logger.info("UPDATE", "download finish");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.info("UPDATE", "file md5:" + Md5Utils.md5(new File(UPDATE_DIR, fileName)) + " servermd5:" + updateInfo.getMd5());
                        // Compares hex digests without regard to case. A mismatch deletes the file
                        // and reports failure instead of installing.
                        if (!Md5Utils.md5(new File(UPDATE_DIR, fileName)).equalsIgnoreCase(updateInfo.getMd5())) {
                            onMd5Mismatch();
                            return;
                        }
                    } catch (IOException e) {
                        // If the file cannot be read for hashing, it is handled the same as a
                        // mismatch.
                        onMd5Mismatch();
                        return;
                    }
                    Logger.info("UPDATE", "update file name ");
                    // Must run before createInstallIntent, which builds its path from the renamed
                    // fileName.
                    finalizeApkFile();
                    notifier.onComplete();

                    // The installer opens directly only while the app's process is in the
                    // foreground; otherwise the completion broadcast is sent instead.
                    if (isAppInForeground()) {
                        startActivity(createInstallIntent(UpdateService.this));
                        Toast.makeText(UpdateService.this, "更新下载完成,准备安装", Toast.LENGTH_SHORT).show();
                        Logger.info("UPDATE", "start install");
                    } else {
                        Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
                        sendBroadcast(intent);
                        Logger.info("UPDATE", "send broadcast to install");
                    }

                    stopSelf();
                }
            });
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onError(Throwable e) {
            Logger.info("UPDATE", "download error", e);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A download that fails before it connects has no notification yet.
                    if (notifier != null) {
                        notifier.onFailed(downloadUrl);
                    }
                    // The failure toast appears only when the app is not in the foreground.
                    if (!isAppInForeground()) {
                        Toast.makeText(UpdateService.this, "下载更新失败", Toast.LENGTH_SHORT).show();
                    }

                    stopSelf();
                }
            });

        }

        @Override
        public void onCancel() {
            // Unlike the other callbacks, this is not posted through handler and runs on the
            // thread that delivers it.
            notifier.cancel();
            stopSelf();
        }

        @Override
        public void onInitialProgress(final long current, final long total) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifier.updateProgressState(current, total);
                }
            });
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onConnecting() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The notifier is created here, so the progress callbacks rely on onConnecting
                    // having already run.
                    notifier = new DownloadNotification(UpdateService.this);
                    notifier.refresh();
                }
            });
        }

        @Override
        public void onProgress(final long current, final long total) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifier.updateProgress(current, total);
                }
            });
        }

        // Deletes the bad file, so the next attempt downloads again from zero. It then goes
        // through onError, which marks the notification failed and stops the service.
        private void onMd5Mismatch() {
            new File(UPDATE_DIR, fileName).delete();
            onError(new Throwable("md5 not match!"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent == null || intent.getStringExtra(TODO_EXTRA) == null) {
        } else if (intent.getStringExtra(TODO_EXTRA).equals(ACTION_DOWNLOAD_UPDATE)) {
            // This key must match the one written in startUpdate exactly.
            String updateUrl = intent.getStringExtra("udpate_url");
            int versionCode = intent.getIntExtra("version_code", -1);
            downloadUrl = updateUrl;
            startDownload(updateUrl, versionCode);
        }
    }

    private void startDownload(String url, int versionCode) {
        // Requires startUpdate, or some other caller, to have stored the UpdateInfo first, because
        // its MD5 is read during the file scan.
        updateInfo = ((MsApplication) getApplication()).getUpdateInfo();
        long tempStartPos = checkExistingFiles(versionCode);
        if (tempStartPos == -1) {
            Logger.info("UPDATE", "find exist update file");
            // checkExistingFiles has already pointed fileName at the verified apk, so the install
            // intent targets that file.
            sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE));
            startActivity(createInstallIntent(this));
            stopSelf();
            return;
        }
        Logger.info("UPDATE", "start download");
        // Opens the temp file in append mode and starts the download at the length already on
        // disk, so a resumed download continues that file.
        downloader = new DownloadTask(url, openTempFileStream(versionCode), tempStartPos);
        downloader.addListener(downloadListener);
        downloader.start();
    }

    // Returns -1 when a verified apk for this version exists, else the length already downloaded.
    private long checkExistingFiles(final int versionCode) {
        File updateDir = new File(UPDATE_DIR);
        long tempFileLength = 0;
        if (updateDir.exists()) {
            // Only names containing "UPDATE" are looked at. Any such file that is not this
            // version's temp file or apk is deleted.
            for (File file : updateDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.contains("UPDATE")) {
                        return true;
                    }
                    return false;
                }
            })) {
                // Example for versionCode 42: "UPDATE_41.apk" is deleted, and "UPDATE_42.apk$TEMP"
                // of 1000 bytes makes the result 1000. The loop keeps the value set by whichever
                // matching file it reaches last.
                if (file.getName().endsWith("$TEMP") && versionCode == parseVersionCode(file.getName())) {
                    Logger.info("UPDATE", "find exist temp file");
                    tempFileLength = file.length();
                } else if (file.getName().endsWith(".apk") && versionCode == parseVersionCode(file.getName())) {
                    Logger.info("UPDATE", "find exist apk file");
                    fileName = file.getName();
                    try {
                        if (Md5Utils.md5(file).equalsIgnoreCase(updateInfo.getMd5())) {
                            Logger.info("UPDATE", "find exist ok apk file");
                            tempFileLength = -1;
                        }
                    } catch (IOException e) {
                    }
                    // An apk for this version whose MD5 does not match, or cannot be read, is
                    // deleted.
                    if (tempFileLength != -1) {
                        file.delete();
                    }
                } else {
                    file.delete();
                }
            }
        }
        return tempFileLength;
    }

    /**
     * Takes the text between the first "_" and the first ".", for example "42" from
     * "UPDATE_42.apk$TEMP". Text that is not a number gives -1.
     */
    private int parseVersionCode(String fileName) {
        return NumberUtils.parseIntOrDefault(fileName.substring(fileName.indexOf("_") + 1, fileName.indexOf(".")), -1);
    }

    private FileOutputStream openTempFileStream(int versionCode) {
        // Sets the shared fileName to the temp name for this version, which finalizeApkFile later
        // renames.
        fileName = TEMP_FILE_NAME_TEMPLATE.replace("$VERSION", "" + versionCode);
        File updateDir = new File(UPDATE_DIR);
        if (!updateDir.exists()) {
            updateDir.mkdirs();
        }
        File file = new File(UPDATE_DIR, fileName);
        try {
            return new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private void finalizeApkFile() {
        // Dropping the "$TEMP" suffix turns "UPDATE_42.apk$TEMP" into "UPDATE_42.apk".
        String apkFileName = fileName.replace("$TEMP", "");
        new File(UPDATE_DIR, fileName).renameTo(new File(UPDATE_DIR, apkFileName));
        fileName = apkFileName;
    }

    public static Intent createInstallIntent(Context context) {
        String path = UPDATE_DIR + "/" + fileName;
        Intent intent = new Intent();
        // NEW_TASK lets a Service context start an activity, and this intent is also started from
        // the service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(path));
        // The apk MIME type sends the file to the package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    public static boolean isAppVersionAtLeast(Context context, int version) {
        // Stays 0 if the package is not found, so then only versions of 0 or below count as
        // reached.
        int code = 0;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return code >= version ? true : false;
    }

    /**
     * Stores the UpdateInfo first, because startDownload reads it back from the application rather
     * than from the intent.
     */
    public static void startUpdate(Activity activity, UpdateInfo update) {
        ((MsApplication) activity.getApplication()).setUpdateInfo(update);
        Intent intent = new Intent(activity, UpdateService.class);
        intent.putExtra(UpdateService.TODO_EXTRA, UpdateService.ACTION_DOWNLOAD_UPDATE);
        // Concatenating with an empty string turns a null URL into the text "null".
        intent.putExtra("udpate_url", update.getUrl() + "");
        intent.putExtra("version_code", update.getVersion());
        activity.startService(intent);
    }

    public boolean isAppInForeground() {
        Context context = getApplicationContext() == null ? this : getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // True only when a process named after this package reports IMPORTANCE_FOREGROUND.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through startService.
        return null;
    }

}
