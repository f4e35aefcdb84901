/*
 * Wraps the app's default SharedPreferences in one eagerly created instance. It gives typed reads
 * and a single write method that picks the editor call from the value's runtime type.
 */
package com.zalrotro.korea.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrotro.korea.AppContext;

public class PrefStore {

	/**
	 * Serializes writes so each edit and commit pair runs alone. Reads go straight to
	 * SharedPreferences without taking the lock.
	 */
	private static final Object lock = new Object();
	private static PrefStore mInstance = new PrefStore();
	
	private SharedPreferences preferences;
	
	private PrefStore() {
		// Runs when the class loads, so AppContext must already return a context by then.
		preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
	}
	
	public static PrefStore getInstance() {
		return mInstance;
	}
	
	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}
	
	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}
	
	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}
	
	// Stores the value by its runtime type; other types are ignored
	public boolean putValue(String key, Object value) {
		synchronized (lock) {
			SharedPreferences.Editor editor = preferences.edit();
			if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean)value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float)value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer)value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long)value);
			} else if (value instanceof String) {
				editor.putString(key, (String)value);
			}
			// commit writes synchronously. A null value matches no branch, so the key keeps its
			// old value, and the method returns true whatever commit reports.
			editor.commit();
			return true;
		}
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}
	
	
}
