package com.dralador.tracker.util;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The package name of the app the tracker runs in, sent in the beacons' "s" field.
 */
public class PackageUtil {
    private static final String TAG = "PackageUtil";

    /**
     * The app's main process is named after its package. Before API 28 the name is read from the
     * process's command line. Null when it cannot be read.
     */
    public static String getPackageName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        byte[] bytes;
        try {
            bytes = IOUtil.readBytes(new FileInputStream("/proc/self/cmdline"));
        } catch (IOException e) {
            TrackerLog.error(TAG, e.toString());
            return null;
        }
        if (bytes == null) {
            return null;
        }
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end);
    }
}
