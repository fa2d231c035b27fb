/*
 * Exercises saving, loading and removing FTP configs on the auth screen. Saving stores an entry,
 * named from the user, host, directory and port, in Consts.SavedFtp as a JSON array. Saving under
 * an existing name replaces that entry and moves it to the end. A fresh screen lists the entries
 * in the Load config dialog, and a tap on a name loads that entry into the screen. A real touch on
 * a row's Remove word asks for confirmation: No keeps the entry, and Yes deletes it and shows the
 * list again.
 */
package com.garbelio.ipwebcamftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelio.ipwebcamftp.activities.FtpFileworksAuth;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SavedConfigsTest {
	private static Activity open() {
		return Host.start(FtpFileworksAuth.class, new Intent("com.garbelio.fileworks.FILE_SERVICE_AUTH"));
	}

	/**
	 * Sets the host, then taps Save config, which saves under the name built from the current
	 * fields.
	 */
	private static void save(Activity auth, String host) {
		Host.fill(auth, R.string.ftp_host, host);
		Host.tap(auth, R.string.save_config);
	}

	/** Opens Load config; returns the list's adapter. */
	private static ListAdapter loadList(Activity auth) {
		Host.tap(auth, R.string.load_config);
		// The load dialog's view is a ListView whose adapter has one row per saved entry.
		return ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter();
	}

	private static void tapRow(ListAdapter adapter, int position, int viewId) {
		// Builds a fresh row view from the adapter and clicks one of its children, which acts on
		// the entry at that position.
		adapter.getView(position, null, null).findViewById(viewId).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the word "Remove" on the row shown in the list dialog, as a finger would. */
	private static void tapRemoveWord(AlertDialog list, int position) {
		// Takes the row the dialog actually shows, not a fresh adapter view, so the touch goes
		// through the real layout.
		View row = ((ListView) shadowOf(list).getView()).getChildAt(position);
		ArrayList<View> words = new ArrayList<>();
		row.findViewsWithText(words, "Remove", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, words.size());
		View word = words.get(0);
		// The word must be visible; otherwise a touch at its place would reach something else.
		assertTrue(word.isShown());
		int[] at = new int[2];
		word.getLocationInWindow(at);
		// Centre of the word in window coordinates; for example, a word 100 px wide that starts at
		// x 200 gives x 250.
		float x = at[0] + word.getWidth() / 2f, y = at[1] + word.getHeight() / 2f;
		View window = list.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart and sent to the window's root, form a
		// tap that the views route to the word.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	private static String name(ListAdapter adapter, int position) {
		return ((TextView) adapter.getView(position, null, null).findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void saveLoadAndRemove() throws Exception {
		Activity auth = open();
		Host.fill(auth, R.string.ftp_username, "cam");
		Host.fill(auth, R.string.ftp_upload_dir, "up");
		save(auth, "a.example");
		// User cam, dir up, host a.example and the default port 21 give this name.
		assertEquals("Saved config cam@a.example:up -p 21", ShadowToast.getTextOfLatestToast());
		save(auth, "b.example");
		save(auth, "a.example");
		// After saving a, b and then a again there are two entries: b first, and a moved to the
		// end.
		JSONArray stored = new JSONArray(Consts.SavedFtp.get());
		assertEquals("the same name is replaced and moves to the end", 2, stored.length());
		assertEquals("cam@b.example:up -p 21", stored.getJSONObject(0).getString("name"));
		assertEquals("b.example", stored.getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("host"));

		Activity later = open();
		ListAdapter saved = loadList(later);
		assertEquals(2, saved.getCount());
		assertEquals("cam@b.example:up -p 21", name(saved, 0));
		// Tapping the name text loads row 0, the b.example entry, into the screen.
		tapRow(saved, 0, android.R.id.text1);
		assertEquals("b.example", FtpUploaderTest.summary(later, R.string.ftp_host));
		assertEquals("cam", FtpUploaderTest.summary(later, R.string.ftp_username));

		loadList(later);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Row 1 is a.example, the entry saved last.
		tapRemoveWord(list, 1);
		assertEquals("Remove config cam@a.example:up -p 21?", Host.alertMessage());
		// No closes the question and leaves the stored list unchanged.
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("No keeps the row", 2, new JSONArray(Consts.SavedFtp.get()).length());
		tapRemoveWord(list, 1);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, new JSONArray(Consts.SavedFtp.get()).length());
		// Yes closes the old list and shows a new one holding only the remaining entry.
		ListAdapter reopened = ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter();
		assertFalse(list.isShowing());
		assertEquals(1, reopened.getCount());
		assertEquals("cam@b.example:up -p 21", name(reopened, 0));
	}
}
