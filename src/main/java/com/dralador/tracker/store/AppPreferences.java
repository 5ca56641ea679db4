/*
 * Thin wrapper over one private SharedPreferences file that writes string values synchronously.
 */
package com.dralador.tracker.store;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

	private SharedPreferences prefs;

	/**
	 * Created once and reused for every write. Each change is committed straight away, so commit
	 * blocks the caller until the file is written.
	 */
	private SharedPreferences.Editor editor;
	
	/**
	 * The application context is kept rather than the caller's context.
	 */
	public AppPreferences(String prefsName, Context context) {
		this.prefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void remove(String key) {
		editor.remove(key);
		editor.commit();
	}
}
