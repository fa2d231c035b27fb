package com.garbelio.ipwebcamftp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbelio.fileworks.IFileOperations;
import com.garbelio.fileworks.IFileService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

/**
 * Android's part that Robolectric leaves out, done as the host would: starting an activity and
 * reading its result, binding a service across a process (its binder seen only through Proxies),
 * and a person's taps on preference screens and dialogs.
 */
public class Host {
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent.setClass(App.getAppContext(), cls)).setup().get();
	}

	public static Intent pressOk(Activity activity) {
		activity.findViewById(R.id.button_ok).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getResultIntent();
	}

	/** Binds the service as another app would, through a binder that is not local. */
	public static IFileService bind(Class<? extends Service> cls) {
		Intent intent = new Intent(App.getAppContext(), cls);
		IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
		return IFileService.Stub.asInterface(remote(binder));
	}

	/** A binder in another process: transactions go through, queryLocalInterface gives null. */
	public static IBinder remote(final IBinder target) {
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return target.transact(code, data, reply, flags);
			}
		};
	}

	public static void write(IFileOperations ops, byte[] data) throws RemoteException {
		assertNotNull(ops);
		ops.write(data, 0, data.length);
		ops.close();
	}

	public static byte[] readAll(IFileOperations ops) throws RemoteException {
		assertNotNull(ops);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[7];
		int n;
		while ((n = ops.read(buf, 0, buf.length)) > 0)
			out.write(buf, 0, n);
		ops.close();
		return out.toByteArray();
	}

	/** Taps the row of the preference list whose title is the given string. */
	public static void tap(Activity activity, int title) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		String wanted = activity.getString(title);
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && wanted.equals(String.valueOf(((Preference) item).getTitle()))) {
				list.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("No preference " + wanted);
	}

	/** Types into the newest dialog's text field and presses its OK button. */
	public static void type(String text) {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		EditText edit = findEditText(dialog.getWindow().getDecorView());
		edit.setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Fills a text or number preference through its dialog. */
	public static void fill(Activity activity, int title, String text) {
		tap(activity, title);
		type(text);
	}

	/** Lets the main looper and other threads run until the condition holds, for 60 s at most. */
	public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out");
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** The newest dialog still showing that has a text field, or null. */
	public static android.app.Dialog textDialog() {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && findEditText(dialog.getWindow().getDecorView()) != null ? dialog : null;
	}

	/** The message of the newest alert dialog still showing, or null. */
	public static String alertMessage() {
		AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	public static void press(int which) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static EditText findEditText(android.view.View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = findEditText(g.getChildAt(i));
				if (e != null)
					return e;
			}
		}
		return null;
	}
}
