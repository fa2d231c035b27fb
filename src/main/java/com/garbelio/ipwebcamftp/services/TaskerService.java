/*
 * Runs an upload requested through an intent extras bundle. onHandleIntent copies the listed
 * string properties, binds to the file service named by the package and class properties, and then
 * blocks on a latch. When the binding connects, UploadTask asks the bound service for a file
 * manager using the token. It copies the local file to the target path, writes the optional
 * message and subject entries and commits, then unbinds and releases the latch so the worker
 * thread can return.
 */
package com.garbelio.ipwebcamftp.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garbelio.fileworks.IFileManager;
import com.garbelio.fileworks.IFileOperations;
import com.garbelio.fileworks.IFileService;
import com.garbelio.ipwebcamftp.fragments.TaskerActionFragment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class TaskerService extends IntentService {
	private static final String ACTION_UPLOAD = "com.garbelio.ipwebcamftp.services.action.UPLOAD";
	private static final String TAG = "TaskerReceiver";
	
	/**
	 * Carries state across the intent worker thread, the connection callback and the background
	 * task; the latch opens once, when the task ends.
	 */
	class UploadParams {
		IFileService service;
		Context ctx;
		MyServiceConnection connection;
		HashMap<String, String> args;
		final CountDownLatch uploadEnded = new CountDownLatch(1);
		
	}
	
	class MyServiceConnection implements ServiceConnection {

		/**
		 * Guards connected so that the binding is undone at most once, and not after the system
		 * has reported a disconnect.
		 */
		final Object lock = new Object();
		boolean connected;
		private final UploadParams params;

		public MyServiceConnection(UploadParams params) {
			this.params = params;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (lock) {
				connected = true;
			}
			params.service = IFileService.Stub.asInterface(service);
			// The remote calls block, so they run in an AsyncTask rather than in this callback.
			new UploadTask().execute(params);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (lock) {
				connected = false;
			}
		}

		void disconnect() {
			synchronized (lock) {
				if (connected) {
					connected = false;
					try {
						params.ctx.unbindService(params.connection);
					} catch (RuntimeException ex) {
						Log.e(TAG, "Cannot unbind service", ex);
					}
				}
			}
		}

	}
	
	class UploadTask extends AsyncTask<UploadParams, Void, Boolean> {

		boolean writeDescription(IFileManager mgr, String category, String subject) throws RemoteException {
			// Mode 2 is write without overwrite, passed with an empty path; a null result gives
			// false.
			IFileOperations fos = mgr.newFile(new String[]{}, 2);
			if (fos != null) {
				fos.addCategory(category);
				byte[] msga = subject.getBytes();
				fos.write(msga, 0, msga.length);
				fos.close();
				return true;
			}
			return false;			
		}
		protected Boolean doInBackground(UploadParams... upParams) {
			boolean ret = true;
			UploadParams params = upParams[0];
			// writing message and envelope with subject here
			try {
				// The token goes to the bound service unchanged. A null manager ends the task with
				// false, and the finally block still runs.
				IFileManager mgr = params.service.getFileManager(params.args.get("token"));
				if (mgr == null) {
					return false;
				}
				
				// Upload the file
				if (!"".equals(params.args.get("file"))) {
					// targetName is split on slashes, e.g. "cam/a.jpg" becomes {"cam","a.jpg"};
					// mode 6 is write plus overwrite.
					String[] filePath = params.args.get("targetName").split("/");
					// write with overwrite
					IFileOperations fos = mgr.newFile(filePath, 6);
					if (fos != null) {
						try (FileInputStream fis = new FileInputStream(params.args.get("file"))) {
							int rd;
							byte[] buf = new byte[8*1024];
							while ((rd = fis.read(buf)) > 0) {
								// A short or failed remote write stops the copy and marks the
								// result false, but the remote file is still closed below.
								if (fos.write(buf, 0, rd) != rd) {
									ret = false;
									break;
								}
							}
						} catch (FileNotFoundException e) {
							ret = false;
							e.printStackTrace();
						} catch (IOException e) {
							ret = false;
							e.printStackTrace();
						}
						fos.close();
					}
				}
				String emailMessage = params.args.get("emailMessage");
				String emailSubject = params.args.get("emailSubj");
				if (!"".equals(emailMessage)) {
					writeDescription(mgr, "message", emailMessage);
				}
				if (!"".equals(emailSubject)) {
					writeDescription(mgr, "subject", emailSubject);
				}
				
				// Commit runs even after a failed copy so that the remote connections close, and a
				// false result from a failed store also fails the task.
				ret &= mgr.commitTransaction(); // flush all data
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			} finally {
				// Runs on every path, including the early return, so the binding is released and
				// onHandleIntent stops waiting.
				params.connection.disconnect();
				params.uploadEnded.countDown();
			}
			return ret;
		}
		
	}
	public TaskerService() {
		super("TaskerService");
	}

	/**
	 * Starts this service to perform action. If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	public static void startUpload(Context context, Bundle bundle) {
		Intent intent = new Intent(context, TaskerService.class);
		// The bundle travels under the same extras key that onHandleIntent reads back.
		intent.setAction(ACTION_UPLOAD).putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
		context.startService(intent);
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		
		Bundle extrasBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		if (extrasBundle != null) {
			HashMap<String, String> args = new HashMap<String, String>();
			// Every listed key is copied, and keys missing from the bundle are stored as null.
			for (String key: TaskerActionFragment.props) {
				String value = extrasBundle.getString(key);
				args.put(key, value);
			}
			UploadParams params = new UploadParams();
			params.ctx = this;
			params.args = args;
			params.connection = new MyServiceConnection(params);
			String pkg = args.get("package");
			String klass = args.get("klass");
			// BIND_AUTO_CREATE starts the target service if needed; the upload itself begins in
			// onServiceConnected.
			boolean isBound = bindService(new Intent().setClassName(pkg, klass), params.connection, Context.BIND_AUTO_CREATE);
			if (!isBound) {
				Log.e(TAG, "Cannot bind "+pkg+"/"+klass);
			} else {
				// The service stops itself when this returns, which would end the binding: wait for
				// the upload.
				try {
					params.uploadEnded.await();
				} catch (InterruptedException e) {
					Log.e(TAG, "Interrupted before the upload ended", e);
				}
			}
		}
	}
}
