// Stand-in for the dongle vendor SDK's Logger (com.android.NanoAppSet): writes to the Android log.
package com.android.NanoAppSet;

import android.util.Log;

public class Logger {
    private static final String TAG = "NanoAppSet";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
