/*
 * Each lookup asks the package manager by name with flags 0 and turns a missing package into null,
 * which the public methods map to version code 0, version name "" or not installed.
 */
package com.dralador.virtuallauncher.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version of this app and presence of other apps, read from the package manager.
 */
public class ApkUtil {

    public static int getAPPVersionCodeFromAPP(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    public static String getAPPVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null ? "" : info.versionName;
    }

    public static boolean checkAppInstalled(Context context, String packageName) {
        // A null or empty name returns false before the package manager is asked.
        return packageName != null && !packageName.isEmpty() && getPackageInfo(context, packageName) != null;
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException becomes null; any other exception passes to the caller.
            return null;
        }
    }
}
