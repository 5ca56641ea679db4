/*
 * Sends messages to Android's Log under one fixed tag, each prefixed with the calling thread's
 * name and id and the source file and line of the first stack frame outside this class and Thread.
 * Each log level has a plain overload and a Throwable overload, and all of them are gated by the
 * constant debugEnabled flag. Two report methods work separately: they write a start or quit
 * record carrying the app version name under a different tag, whatever the flag says.
 */
package com.dralador.virtuallauncher.util;

import android.content.Context;
import android.util.Log;

public class LogUtil {
    private static final String TAG = "aaaaaaaaaaaaa";
    /**
     * Because this is a constant set to true, every level method logs; turning it off silences all
     * of them but not the two report methods.
     */
    private static final boolean debugEnabled = true;
    public LogUtil() {
    }
    /**
     * Walks the current stack from the top and returns the first frame that is not native, not in
     * Thread (where getStackTrace itself runs) and not in this class, so the prefix names the
     * caller of a level method; returns null when no such frame exists.
     */
    private static String getCallerInfo() {
        StackTraceElement[] stackTraceElements = Thread
                .currentThread().getStackTrace();
        if (stackTraceElements == null) {
            return null;
        }
        for (StackTraceElement element : stackTraceElements) {
            String className = element.getClassName();
            if (element.isNativeMethod()
                    || className.equals(Thread.class.getName())
                    || className.equals(LogUtil.class.getName())) {
                continue;
            }
            return "[" + Thread.currentThread().getName() + "("
                    + Thread.currentThread().getId() + "): "
                    + element.getFileName() + ":" + element.getLineNumber()
                    + "]";
        }
        return null;
    }
    private static String appendCallerInfo(String message) {
        // When no caller frame is found the message is returned unchanged, so a level method still
        // logs the bare text.
        String callerInfo = getCallerInfo();
                if (callerInfo != null) {
                        message = callerInfo + " - " + message;
        }
        return message;
    }
    /**
     * Each level method maps to the Log priority of the same name and applies the same caller
     * prefix; the Throwable overloads let Log append the stack trace.
     */
    public static void verbose(String message) {
        if (debugEnabled) {
            Log.v(TAG, appendCallerInfo(message));
        }
    }
    public static void verbose(String message, Throwable t) {
        if (debugEnabled) {
            Log.v(TAG, appendCallerInfo(message), t);
        }
    }
    public static void debug(String message) {
        if (debugEnabled) {
            Log.d(TAG, appendCallerInfo(message));
        }
    }
    public static void debug(String message, Throwable t) {
        if (debugEnabled) {
            Log.d(TAG, appendCallerInfo(message), t);
        }
    }
    public static void info(String message) {
        if (debugEnabled) {
            Log.i(TAG, appendCallerInfo(message));
        }
    }
    public static void info(String message, Throwable t) {
        if (debugEnabled) {
            Log.i(TAG, appendCallerInfo(message), t);
        }
    }
    public static void warn(String message) {
        if (debugEnabled) {
            Log.w(TAG, appendCallerInfo(message));
        }
    }
    public static void warn(String message, Throwable t) {
        if (debugEnabled) {
            Log.w(TAG, appendCallerInfo(message), t);
        }
    }
    public static void error(String message) {
        if (debugEnabled) {
            Log.e(TAG, appendCallerInfo(message));
        }
    }
    public static void error(String message, Throwable t) {
        if (debugEnabled) {
            Log.e(TAG, appendCallerInfo(message), t);
        }
    }
    public static void reportAppStart(Context context) {
        // With version name 1.2 the record ends
        // "reportInfo:version=1.2;action=Start;Page=App_Page"; fields are split by pipes and the
        // info part by semicolons.
        StringBuffer buf = new StringBuffer();
        buf.append("reportType:action|saveType:append|sort:CH_APP|subClass:dralador|reportInfo:version=")
                .append(ApkUtil.getAPPVersionName(context)).append(";action=Start").append(";Page=App_Page");
        String reportInfo = buf.toString();
        // An exception thrown while logging is dropped, so a start report cannot break the caller.
        try {
            Log.d("CH_ER_COLLECT", reportInfo);
        } catch (Exception ex) {

        }
    }
    public static void reportAppQuit(Context context) {
        StringBuffer buf = new StringBuffer();
        // Same record layout as reportAppStart, with action=Quit instead of action=Start.
        buf.append("reportType:action|saveType:append|sort:CH_APP|subClass:dralador|reportInfo:version=")
                .append(ApkUtil.getAPPVersionName(context)).append(";action=Quit").append(";Page=App_Page");
        String reportInfo = buf.toString();
        try {
            Log.d("CH_ER_COLLECT", reportInfo);
        } catch (Exception ex) {

        }
    }
}
