/*
 * Keeps one MAC string in a private SharedPreferences file reached through the App singleton, so
 * App must exist before any call. setMac writes it with commit, getMac returns it or an empty
 * string when none is stored, and clearMac removes every key in that file.
 */
package com.dralador.virtuallauncher.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralador.virtuallauncher.App;

public class MacKeeper {
    private static final String PREFS_NAME = "yxds_mac111";
    // 保存mac
    public static void setMac(String mac) {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mac", mac);
        // commit writes synchronously on the calling thread, so a getMac right after returns the
        // new value.
        editor.commit();
    }
    // 获取mac
    public static String getMac() {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString("mac", "");
    }
    // 清除
    public static void clearMac() {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }
}
