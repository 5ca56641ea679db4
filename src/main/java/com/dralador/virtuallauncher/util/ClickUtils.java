/*
 * Throttles clicks with one shared timestamp that every call updates: isFastClick returns true
 * only when at least 1000 ms have passed since the previous call. For example, calls at 0, 400 and
 * 1500 ms give true, false, true.
 */
package com.dralador.virtuallauncher.util;

public class ClickUtils {

    private static final int CLICK_INTERVAL = 1000;
    private static long lastClickTime = 0;

    public static boolean isFastClick() {
        boolean flag = false;
        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastClickTime) >= CLICK_INTERVAL) {
            flag = true;
        }
        lastClickTime = currentClickTime;
        return flag;
    }
}
