/*
 * Declares the pieces of a background upload: a shared config with a start lock and a count of
 * live workers, and an AsyncTask base whose subclasses perform the upload.
 */
package com.garbelio.ipwebcamftp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class FileReceiver extends BroadcastReceiver {

	static Pattern compiled;
	static String matchingRegex;
	
	static class UploaderConfig {
		String filename;
		String relPath;
		
		final Object startMutex = new Object();
		AtomicInteger workers = new AtomicInteger(0);
		
		void execute(UploaderBase task) {
			// The worker is counted before the task is queued and uncounted in onPostExecute on
			// the main thread.
			workers.incrementAndGet();
			task.execute(this);
		}
	}

	static abstract class UploaderBase extends AsyncTask<UploaderConfig, String, Integer> {
		UploaderConfig config;
		
		@Override
		protected Integer doInBackground(UploaderConfig... _params) {
			config = _params[0];
			// Waits until no other thread holds startMutex before uploading.
			synchronized (config.startMutex) {}
			return uploadFile(config);
		}
		
		abstract Integer uploadFile(UploaderConfig config);
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			config.workers.decrementAndGet();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
