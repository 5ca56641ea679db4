/*
 * Keeps an "ak" and "sk" string pair in a private SharedPreferences file, where the getters can
 * read it back and clear() can wipe it.
 */
package com.dralador.virtuallauncher.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralador.virtuallauncher.App;

public class UploadKeeper {

    private static final String TOKEN = "klds_upload111";

    public static void setAKSK(String ak, String sk) {
        SharedPreferences preferences = App.getInstance().getSharedPreferences(TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ak", ak);
        editor.putString("sk", sk);
        // commit() writes synchronously, so a getAk or getSk call made right after this sees the
        // new values.
        editor.commit();
    }

    public static String getAk() {
        SharedPreferences preferences = App.getInstance().getSharedPreferences(TOKEN, Context.MODE_PRIVATE);
        // An empty string is returned when no value has been stored yet or after clear().
        return preferences.getString("ak", "");
    }
    public static String getSk() {
        SharedPreferences preferences = App.getInstance().getSharedPreferences(TOKEN, Context.MODE_PRIVATE);
        return preferences.getString("sk", "");
    }

    public static void clear() {
        SharedPreferences preferences = App.getInstance().getSharedPreferences(TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

}
