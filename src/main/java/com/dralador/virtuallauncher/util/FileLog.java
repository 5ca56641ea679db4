/*
 * Logs through android.util.Log and can also append each line to a daily text file. All log
 * methods funnel into writeLog, which does nothing until configure both sets the folder and turns
 * logging on. A LogDumper thread can copy the device's logcat output into a separate file. That
 * thread reads static flags flipped by stopLogcat, resumeLogcat and the dump guard methods, so
 * every running dumper sees the same switches.
 */
package com.dralador.virtuallauncher.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileLog {
	private static Boolean enabled = false;
	private static Boolean writeToFile = false;
	/**
	 * The level is one of 'e', 'w', 'd', 'i' or 'v'; at 'v' every message type reaches its
	 * matching Log method.
	 */
	private static char logLevel = 'v';

	/**
	 * Days subtracted from today when deleteLogFile picks its file; at 0 it deletes today's file.
	 */
	private static int dayOffset = 0;
	private static String fileName = "Log.txt";
	private static String logDir;
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static int logMode;
	private static  boolean logcatRunning = true;
	private static boolean dumpGuard = true;

	/**
	 * The Obj variants call msg.toString(), so a null msg throws NullPointerException before
	 * anything is logged.
	 */
	public static void logWarnObj(String tag,Object msg) {
		writeLog(tag,msg.toString(), 'w');
	}
	public static void logErrorObj(String tag,Object msg) {
		writeLog(tag,msg.toString(), 'e');
	}
	public static void logDebugObj(String tag,Object msg) {
		writeLog(tag,msg.toString(), 'd');
	}
	public static void logInfoObj(String tag,Object msg) {
		writeLog(tag,msg.toString(), 'i');
	}
	public static void logVerboseObj(String tag,Object msg) {
		writeLog(tag,msg.toString(), 'v');
	}
	public static void logWarn(String tag,String msg) {
		writeLog(tag,msg, 'w');
	}
	public static void logError(String tag,String msg) {
		writeLog(tag,msg, 'e');
	}
	public static void logDebug(String tag,String msg) {
		writeLog(tag,msg, 'd');
	}
	public static void logInfo(String tag,String msg) {
		writeLog(tag,msg, 'i');
	}
	public static void logVerbose(String tag,String msg) {
		writeLog(tag,msg, 'v');
	}

	/** 设置日志打印标识
	 * @param mode mode passed to the logcat dumper
	 */
	public static void setLogMode(int mode){
		logMode = mode;
	}

	/**
	 * 开始日志输出
	 * @param context context
	 */
	public static void startLogDumper(Context context){
		// Reads logMode at this moment and turns it into the dumper's tag string, e.g. mode 3
		// gives "3". setLogMode must therefore be called before this to affect the new dumper.
		new LogDumper(String.valueOf(logMode),context).start();
	}
	/**
	 * Set logging path and activate logging
	 * 
	 * @param dir
	 *            Absolute path to the folder for logging. The directory is
	 *            created when missing.
	 * @param enable
	 *            Enable logging and writing to the logfile
	 */
	public static void configure(String dir,boolean enable) {
		// One flag drives both console and file output, so file logging cannot be turned on
		// without console logging.
		logDir = dir;
		enabled = enable;
		writeToFile = enable;
	}
	private static void writeLog(String tag,String msg, char type) {
		if (enabled) {
			// A type that does not match the current level falls into the final branch and is
			// logged as verbose. For example, an 'i' message with logLevel 'e' goes to Log.v.
			if ('e' == type
					&& ('e' == logLevel || 'v' == logLevel)) {
				android.util.Log.e(tag, msg);
			} else if ('w' == type
					&& ('w' == logLevel || 'v' == logLevel)) {
				android.util.Log.w(tag, msg);
			} else if ('d' == type
					&& ('d' == logLevel || 'v' == logLevel)) {
				android.util.Log.d(tag, msg);
			} else if ('i' == type
					&& ('d' == logLevel || 'v' == logLevel)) {
				android.util.Log.i(tag, msg);
			} else {
				android.util.Log.v(tag, msg);
			}
			// File output happens after the console call no matter which branch ran.
			if (writeToFile) {
				appendToFile(String.valueOf(type), tag, msg);
			}
		}
	}
	/**
	 * Each line holds the timestamp, level char, tag and message, separated by four spaces. The
	 * file name is the yyyy-MM-dd date followed by fileName, so a new file starts each day.
	 */
	private static void appendToFile(String level,String tag, String msg) {
		Date now = new Date();
		String date = dateFormat.format(now);
		String toWrite = dateTimeFormat.format(now) + "    "
				+ level + "    " + tag + "    " + msg;
		File logDirCheck = new File(logDir);
		if (!logDirCheck.exists()) {
			logDirCheck.mkdirs();
		}
		File logFile = new File(logDir, date + fileName);
		FileWriter fw = null;
		if (logFile.exists()) {
			try {
				fw = new FileWriter(logFile, true);
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(toWrite);
				bw.newLine();
				bw.close();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				fw = new FileWriter(logFile);
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(toWrite);
				bw.newLine();
				bw.close();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public static void deleteLogFile() {
		Date now = getOffsetDate();
		String date = dateFormat.format(now);
		File file = new File(logDir, date + fileName);
		if (file.exists()) {
			file.delete();
		}
	}
	/**
	 * Calendar is lenient by default, so a negative day rolls into the previous month. Day 1 with
	 * dayOffset 2 sets day -1, which becomes two days before day 1.
	 */
	private static Date getOffsetDate() {
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		cal.set(Calendar.DAY_OF_MONTH,
				cal.get(Calendar.DAY_OF_MONTH) - dayOffset);
		return cal.getTime();
	}

	/**
	 * Dumper of android logger.
	 */
	public static class LogDumper extends Thread {
		private Process mLogcatProc;
		private BufferedReader mBufferedReader;
		private String mLogTag;
		/**
		 * Filter specs passed to logcat; run reads the process's standard output line by line.
		 */
		private String mLogcatCommand = "logcat *:e *:i *:d ";
		private FileOutputStream mLogFileStream;

		public LogDumper(String logTag,Context context) {
			mLogTag = logTag;
			try {
				File folder = new File(FileUtils.getLogDir(context));
				LogUtil.debug("----isFolderExist");
				if (!folder.exists()) {
					LogUtil.debug("----create log dir");
					folder.mkdir();
				}

				String logcatPath = FileUtils.getLogDir(context);
				File file = new File(logcatPath,"logcat-otvplayer.log");
				LogUtil.debug("----file.exists:"+file.exists());
				// If the folder or file cannot be opened, mLogFileStream stays null. The thread still reads
				// logcat but writes nothing.
				mLogFileStream = new FileOutputStream(file,true);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			super.run();
			try {
				LogUtil.debug("----LogDumper1");
				// The logcat process starts only when the thread runs, not in the constructor.
				mLogcatProc = Runtime.getRuntime().exec(mLogcatCommand);

				LogUtil.debug("----LogDumper2");
				mBufferedReader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()),1024);
				LogUtil.debug("----LogDumper3");
				LogUtil.debug("----mBufferedReader:"+mBufferedReader);
				String line;
				LogUtil.debug("----mRunning:"+logcatRunning);
				LogUtil.debug("----mDestoryLog:"+dumpGuard);

				// readLine blocks, so stopLogcat takes effect only when another line arrives or
				// the stream ends. The reader is then closed, but the process is not destroyed.
				while (logcatRunning) {
					line = mBufferedReader.readLine();
					if (line == null || !logcatRunning) {
						break;
					}
					// Empty lines are skipped before the guard check, so disableDumpGuard acts
					// only on the next line that has text.
					if (line.length() == 0){
						continue;
					}
					if (!dumpGuard){
						LogUtil.debug("---- mLogcatProc Destory");
						mLogcatProc.destroy();
						mBufferedReader.close();
						return;
					}
					if (mLogFileStream != null)    {
						// Each copied line gets a local yyyy-MM-dd HH:mm:ss prefix and its own
						// newline, because readLine strips the original one.
						byte[] lineBytes = (logTimeFormat.format(new Date( )) + "  " + line + "\n").getBytes();
						mLogFileStream.write(lineBytes);
					}
				}
				mBufferedReader.close();
				LogUtil.debug("-----mBufferedReader.close()");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private String currentDateString() {
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			return format.format(date);
		}
	}
	/**
	 * Stop the logcat dumper.
	 */
	public static void stopLogcat() {
		logcatRunning = false;
	}

	/**
	 * Resume the logcat dumper.
	 */
	public static void resumeLogcat() {
		logcatRunning = true;
	}

	/**
	 * Make the logcat dumper destroy the logcat process and stop at the next
	 * line it reads.
	 */
	public static void disableDumpGuard() {
		dumpGuard = false;
	}

	/**
	 * Enable the logcat dumper.
	 */
	public static void enableDumpGuard() {
		dumpGuard = true;
	}
}
