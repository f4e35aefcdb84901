package com.zalrotro.korea;

import android.content.Context;

/**
 * Holds the application context, which ZalrotroApplication.onCreate sets, for the classes that
 * have no context of their own.
 */
public class AppContext {
	private static Context context;
	
	public static void setContext(Context value) {
		context = value;
	}
	
	public static Context getContext() {
		return context;
	}

}
