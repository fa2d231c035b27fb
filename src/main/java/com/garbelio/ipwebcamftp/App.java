package com.garbelio.ipwebcamftp;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for Consts, which reads it when the class loads.
 */
public class App extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}
}
