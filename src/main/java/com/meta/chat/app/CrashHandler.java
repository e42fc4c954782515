/*
 * Installs itself as the process-wide default uncaught-exception handler and, on a crash with a
 * message, shows a toast, writes the stack trace and its causes to a ".cr" file in the log
 * directory, and uploads pending report files. Uploads run one file at a time: each successful
 * response in onMessage deletes the current file and dispatches the next, with reportFiles and
 * reportIndex as the shared cursor. After handling, the crashing thread sleeps five seconds and
 * the process is killed; a crash with a null message goes to the previous default handler when one
 * exists. The lazily created singleton needs init with a context before crashes or resendReports.
 */
package com.meta.chat.app;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import util.DateFormatter;
import util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

/**
 * 捕获未捕捉的异常
 *
 */
public class CrashHandler implements ResponseHandler.MessageSink, Thread.UncaughtExceptionHandler {
    /**
     * Always true, so every handled crash writes a report file before the upload starts.
     */
    public static final boolean DEBUG = true;
    public static final String TAG = "CrashHandler";
    String[] reportFiles = null;
    /**
     * Position in reportFiles of the file currently uploading.
     */
    int reportIndex;
    private Context context;
    /**
     * Report file currently uploading; deleted when its upload succeeds.
     */
    private File logFile = null;
    private Thread.UncaughtExceptionHandler defaultHandler; // 系统默认的UncaughtException处理类
    private static CrashHandler instance; // CrashHandler实例
    private Properties properties;
    private final static String KEY_VERSION_NAME = "versionName";
    private final static String KEY_VERSION_CODE = "versionCode";
    private final static String KEY_STACK_TRACE = "STACK_TRACE";
    private final static String REPORT_SUFFIX = ".cr";
    
    /** 保证只有一个CrashHandler实例 */
    private CrashHandler() {
    	properties = new Properties();
    }
    
    /** 获取CrashHandler实例 ,单例模式 */
    public static CrashHandler getInstance() {
        if (instance == null) instance = new CrashHandler();
        return instance;
    }
    
    public void init(Context context) {
    	this.context = context;
        // The previous handler is kept so crashes this class declines can be passed on.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); // 获取系统默认的UncaughtException处理器
        Thread.setDefaultUncaughtExceptionHandler(this); // 设置该CrashHandler为程序的默认处理器
    }
    
	/** 当UncaughtException发生时会转入该重写的方法来处理 */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!handleException(ex) && defaultHandler != null) {
            // 如果自定义的没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // Sleep一会后结束程序
            try {
                // The crashing thread waits 5000 ms, during which the toast thread and any
                // dispatched upload can run before the process is killed.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Logger.error(TAG, "Error : ", e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }
    
    /**
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
     *
     * @param ex
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(Throwable ex) {
    	// A null throwable counts as handled, so uncaughtException goes straight to the sleep and
    	// kill.
    	if(ex == null){
    		Log.w(TAG, "handleException --- ex==null");
    		return true;
    	}
        final String message = ex.getLocalizedMessage();
        if(message == null) return false;
        Logger.debug(TAG, ex);
        // Toast needs a thread with a Looper, so a new thread prepares one and loops to keep the
        // toast showing while the crashing thread sleeps.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast t = Toast.makeText(context, "程序出错，即将退出:\r\n" + message, Toast.LENGTH_LONG);
                // toast .setGravity 方法设置显示的位置
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                Looper.loop();
            }
        }.start();
        if(DEBUG){
        	saveCrashReport(ex);
        }
        // The upload list is read after the new report is written, so it includes this crash as
        // well as any older reports.
        uploadPendingReports(context);
        return true;
    }
    
	public void resendReports() {
		uploadPendingReports(context);
	}
	
	/** after resend errreport...*/
	@Override
	public void onMessage(int type, Object arg1, String arg2) {
		// Only a status of 1 advances the chain. With files a.cr and b.cr: a succeeds, is deleted,
		// index becomes 1 and b is sent; b succeeds, is deleted, index 2 is not below 2, so it
		// stops. Any other status leaves the file for the next upload round.
		if (type == 1) {
			// 删除已传送的错误文件
			logFile.delete();
			reportIndex++;
			if (reportIndex < reportFiles.length && reportFiles[reportIndex]!=null) {
				logFile = new File(LogService.LOG_DIR, reportFiles[reportIndex]);
				uploadFile(logFile, 30);
			}
		}
	}
    
    /**
     * File.list returns null when the directory is missing, so nothing is sent then; otherwise the
     * upload starts with the first name listed.
     */
    private void uploadPendingReports(Context context) {
        reportFiles = listReportFiles();
        reportIndex = 0;
		if (reportFiles != null && reportFiles.length > 0) {
			logFile = new File(LogService.LOG_DIR, reportFiles[0]);
			uploadFile(logFile, 30);
		}
    }
    
    /**
     * A missing file returns without dispatching, which also ends the onMessage chain.
     */
    private void uploadFile(File file, int filetype){
	    try {
	    	if(file==null || !file.exists()) return;
	    	FileInputStream fis = new FileInputStream(file);
	    	ResponseHandler handler = new ResponseHandler(context, this, "track");
	    	handler.putParam("filename", file.getName());
	    	handler.putParam("type", filetype);
	    	handler.setStream(fis);
			ApiTaskManager.getInstance().dispatch(handler);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    private String[] listReportFiles() {
       File reportDir = new File(LogService.LOG_DIR);
       // Only names ending in ".cr" are picked, so the general log file in the same directory is
       // not sent here.
       return reportDir.list(new FilenameFilter() {
		
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(REPORT_SUFFIX);
			}
       });
    }
    
    /**
     * 生成错误报告的文件名
     *
     * @param ex
     * @return 返回文件名称
     */
    private String saveCrashReport(Throwable ex) {
        // The throwable's trace is printed first, then each cause in turn, into one string.
        final Writer info = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        info.toString();
        printWriter.close();
        try {
            long timetamp = System.currentTimeMillis();
            // The name has minute resolution, so two crashes in the same minute share a file and
            // the later write replaces the earlier contents.
            String time = DateFormatter.format(timetamp, "MM月dd日 HH:mm");
            String fileName = "crash-" + time + REPORT_SUFFIX;
            saveLogToFile(fileName, info.toString());
            return fileName;
        } catch (Exception e) {
            Logger.error(TAG, "an error occured while writing report file...", e);
            return null;
        }
    }
    
    /**
     * Creates the directory and file when absent and writes the text as platform-default bytes,
     * replacing any existing contents.
     */
    private void saveLogToFile(String fileName, String logString) {
            File reportFile = null;
			File dir = new File(LogService.LOG_DIR);
	    	if (!dir.exists()) {
	    		dir.mkdirs();
	    	}
	    	reportFile = new File(dir, fileName);
	    	if (!reportFile.exists()) {
	    		try {
	    			reportFile.createNewFile();
	    		} catch (IOException e) {
	    			Logger.error("TAG", "saveLogToFile (!logFile.exists())catch e=" + e);
	    		}
	    	}
	        OutputStream output = null;
			try {
				output = new FileOutputStream(reportFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	        try {
				output.write(logString.getBytes());
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    }
}
