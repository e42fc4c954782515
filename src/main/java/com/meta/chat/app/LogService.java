/*
 * Appends JSON log records to one file in the cache log directory through a shared buffered
 * writer, with writes run in order on a single background thread. init builds the static instance
 * and installs the crash handler; the static verbose through error helpers go through getInstance
 * and so need init first. Each record holds date, grade, tag and event and is written with a
 * trailing comma. A successful upload response deletes the file and closes the writer, so the next
 * write recreates both.
 */
package com.meta.chat.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;

import api.ApiTaskManager;
import api.ResponseHandler;

import util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LogService implements ResponseHandler.MessageSink {
	public static LogService instance;
	Context context;
	File logFile = null;
	ExecutorService executor;
	/**
	 * Static, so shared by all instances; closeWriter sets it to null so the next prepareLogFile
	 * opens a new one.
	 */
	static BufferedWriter logWriter;
	
	public static void init(Context applicationContext){
		instance = new LogService(applicationContext);
		CrashHandler.getInstance().init(applicationContext);
	}
	
	public LogService(Context context){
		this.context = context;
		executor = Executors.newSingleThreadExecutor();
	}
	public static LogService getInstance(){
		return instance;
	}
	private static final String LOG_FILE_NAME = "log.qs";
	/**
	 * Computed once when the class loads; CrashHandler writes its reports to the same directory.
	 */
	public static final String LOG_DIR = MsApplication.getCachePath() + "/log/";

    private static String GRADE_VERBOSE = "V";
    private static String GRADE_DEBUG = "D";
    private static String GRADE_INFO = "I";
    private static String GRADE_WARN = "W";
    private static String GRADE_ERROR = "E";
    
	/**
	 * SimpleDateFormat is not thread-safe, which is why formatLog is synchronized.
	 */
	@SuppressLint("SimpleDateFormat") private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
    
    
    /**
     * Returns early while the current file still exists; otherwise recreates the directory and
     * file and opens a writer if none is open.
     */
    private void prepareLogFile(){
    	if(logFile!=null && logFile.exists()){
    		return;
    	}
    	File dir = new File(LOG_DIR);
    	if (!dir.exists()) {
    		dir.mkdirs();
    	}
    	logFile = new File(dir, LOG_FILE_NAME);
    	if (!logFile.exists()) {
    		try {
    			logFile.createNewFile();
    		} catch (IOException e) {
    			Logger.error("uploadLogfile", "preLogService (!logFile.exists())catch e=" + e);
    		}
    	}
    	if (logWriter == null) {
		    try {
			    // Append mode keeps records already in the file.
			    logWriter = new BufferedWriter(new FileWriter(logFile, true));
		    } catch (IOException e) {
				Logger.error("uploadLogfile", "preLogService (bw == null)catch e=" + e);
		    }
    	}
    }
	
    /**
     * If preparation failed, the record is dropped with an error log. Otherwise the single-thread
     * executor keeps records in call order, each followed by a comma, e.g. {"grade":"I",...},
     */
    public void writeLog(String line){
    	prepareLogFile();
    	if(logFile==null || !logFile.exists() || logWriter==null){
    		Logger.error("TaLoggerService", "logfile not found");
    	}else if(executor!=null && !executor.isShutdown()){
    		// The task captures the writer as it is now; if closeWriter runs before the task, the
    		// append fails with an IOException that run logs.
    		executor.submit(new LogWriteTask(line+",", logWriter));
    	}
    }
    

	/**
	 * Returns the same path prepareLogFile uses, whether or not the file exists; context is not
	 * used.
	 */
	public static File getLogFile(Context context) {
		File dir = new File(LOG_DIR);
		return new File(dir, LOG_FILE_NAME);
	}
	
	/**
	 * Close errors are ignored; clearing both fields makes the next writeLog recreate the file and
	 * writer.
	 */
	public void closeWriter(){
		try {
			if (logWriter != null) {
				logWriter.close();
			}
		} catch (Exception e) {
			
		} finally {
			logFile = null;
			logWriter = null;
		}
	}
	
	/** after uploading logfile ...*/
	@Override
	public void onMessage(int type, Object arg1, String arg2) {
		// Only status 1 deletes the uploaded file; the writer is then closed so later writes start
		// a new file.
		if (type == 1) {
			// delete this file
			logFile.delete();
			closeWriter();
		}
	}
	
	private void uploadLogFile(File file, int filetype) {
		try {
			// Stored so onMessage deletes the file that was uploaded.
			logFile = file;
			if (logFile == null || !logFile.exists()) {
				return;
			}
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
	
	public static void verbose(String tag, String event) {
		getInstance().writeLog(formatLog(GRADE_VERBOSE, tag, event));
	}
	
	public static void debug(String tag, String event) {
		getInstance().writeLog(formatLog(GRADE_DEBUG, tag, event));
	}
	
	public static void info(String tag, String event) {
		getInstance().writeLog(formatLog(GRADE_INFO, tag, event));
	}
	
	public static void warn(String tag, String event) {
		getInstance().writeLog(formatLog(GRADE_WARN, tag, event));
	}
	
	public static void error(String tag, String event) {
		getInstance().writeLog(formatLog(GRADE_ERROR, tag, event));
	}
	
	/**
	 * Logs the class name of the top activity of the first task returned by getRunningTasks(1), at
	 * error level through Logger.
	 */
	public static void logResumedActivity(Context context){
        ActivityManager  am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo cinfo = am.getRunningTasks(1).get(0);
        Logger.error("current onResumeActivity is ", cinfo.topActivity.getClassName());
	}

	public static void logPausedActivity(Context context){
        ActivityManager  am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo cinfo = am.getRunningTasks(1).get(0);
        Logger.error("current onPauseActivity is ", cinfo.topActivity.getClassName());
	}
	
	/**
	 * Synchronized because all callers share one date format. A JSONException is ignored, leaving
	 * out the keys not yet added.
	 */
	private static synchronized String formatLog(String grade, String tag, String event){
		JSONObject jo = new JSONObject();
		try{
	    	jo.put("date", dateFormat.format(new Date()));
			jo.put("grade", grade);
			jo.put("tag", tag);
			jo.put("event", event);
        }catch (JSONException e){
        	
        }
		return jo.toString();
	}
	
	public void release(){
		
	}
	
	/**
	 * Flushes after each line so every record reaches the file without waiting for the buffer to
	 * fill.
	 */
	static class LogWriteTask implements Runnable{
		String line;
		BufferedWriter writer;
		public LogWriteTask(String line, BufferedWriter writer){
			this.line = line;
			this.writer = writer;
		}

		@Override
		public void run() {
			if (writer != null) {
				try {
					writer.append(line);
					writer.flush();
				} catch (IOException e) {
					Logger.error("uploadLogfile", "LogTask run() catch" + e);
				}
			}
		}
	}
}
