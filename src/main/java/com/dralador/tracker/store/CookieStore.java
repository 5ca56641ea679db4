/*
 * String key-value store backed by AppPreferences, with one shared instance for each preferences
 * name.
 */
package com.dralador.tracker.store;

import android.content.Context;

import java.util.HashMap;

public class CookieStore {
	private AppPreferences prefs;

	/**
	 * Keyed by preferences name. The context given on the first request for a name is the one
	 * kept, and contexts passed later are ignored.
	 */
	private static HashMap instances = new HashMap();
	
	public CookieStore(String prefsName, Context context) {
		prefs = new AppPreferences(prefsName, context);
	}

	public static CookieStore getInstance(String prefsName, Context context) {
		if(!instances.containsKey(prefsName)) {
			instances.put(prefsName, new CookieStore(prefsName, context));
		}

		return (CookieStore) instances.get(prefsName);
	}

	public String get(String key) {
		// Returns null when the key was never stored.
		return prefs.getString(key, null);
	}

	public void put(String key, String value) {
		prefs.putString(key, value);
	}
	
}
