/*
 * Passes messages on to android.util.Log only when level is at or below the constant for that
 * method and the message is not null.
 */
package com.dralador.tracker.util;

import android.util.Log;

public class TrackerLog {

    /**
     * These ranks put INFO below DEBUG. So with level = LEVEL_DEBUG, warn and error messages are
     * still written, but info and verbose messages are dropped. LEVEL_NONE is above every rank and
     * silences all methods.
     */
    public static final int LEVEL_NONE = 10;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_VERBOSE = 0;

    /**
     * Starts at 0, which equals LEVEL_VERBOSE, so everything is logged until the level is changed.
     */
    public static int level;

    public static void error(String TAG, String msg) {
        if (level <= LEVEL_ERROR && msg != null) {
            Log.e(TAG, msg);
        }
    }

    public static void debug(String TAG, String msg) {
        if (level <= LEVEL_DEBUG && msg != null) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String TAG, String msg) {
        if (level <= LEVEL_INFO && msg != null) {
            Log.i(TAG, msg);
        }
    }

    public static void v(String TAG, String msg) {
        if (level <= LEVEL_VERBOSE && msg != null) {
            Log.v(TAG, msg);
        }
    }

    public static void w(String TAG, String msg) {
        if (level <= LEVEL_WARN && msg != null) {
            Log.w(TAG, msg);
        }
    }

    public static void error(String TAG, String msg, Exception e) {
        if (level <= LEVEL_ERROR && msg != null) {
            Log.e(TAG, msg, e);
        }
    }
}
