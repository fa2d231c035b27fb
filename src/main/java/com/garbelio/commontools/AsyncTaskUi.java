package com.garbelio.commontools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

/**
 * A calculation which blocks UI and can be fired with a progress window
 *
 * @param <A> action done
 * @param <R> result
 */
public abstract class AsyncTaskUi<A, R> extends AsyncTask<A, String, R> {

	private static final String TAG = "AsyncTaskUi";
	
	private int linger = 1000; // how long to keep the progress window after finishing
	/**
	 * The message we want to show as the progress window title
	 */
	protected final int workMessage;
	/**
	 * Context
	 */
	protected Context ctx;
	/**
	 * Progress dialog shown while the task runs
	 */
	protected ProgressDialog progressDialog;
	boolean cancellable = false;

	/**
	 * Get a task which blocks the UI entirely
	 *
	 * @param ctx        Context
	 * @param workMessage Progress window title
	 */
	public AsyncTaskUi(Context ctx, int workMessage) {
		this.ctx = ctx;
		this.workMessage = workMessage;
	}

	public void setLinger(int ml) {
		linger = ml;
	}

	protected void setCancelable(boolean cancellable) {
		this.cancellable = cancellable;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(ctx);
		progressDialog.setCancelable(cancellable);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AsyncTaskUi.this.cancel(true);
			}
		});
		progressDialog.setTitle(workMessage);
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(R result) {
		super.onPostExecute(result);
		if (linger == 0)
			onUiDismiss();
		else {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					onUiDismiss();
				}
			}, linger);
		}
	}

	/**
	 * A task cancelled in code skips onPostExecute, so the progress window is dismissed here.
	 */
	@Override
	protected void onCancelled(R result) {
		super.onCancelled(result);
		onUiDismiss();
	}

	/**
	 * Dismiss UI
	 */
	protected void onUiDismiss() {
		if (progressDialog != null)
			try {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (RuntimeException re) {
				Log.e(TAG, "OnUiDismiss error", re);
			}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if (values.length > 0)
			progressDialog.setTitle(values[0]);
	}
}
