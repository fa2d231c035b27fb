package com.garbelio.ipwebcamftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class SavedConfigsTest {
	private static Activity open() {
		return Host.start(FtpFileworksAuth.class, new Intent("com.garbelio.fileworks.FILE_SERVICE_AUTH"));
	}

	private static void save(Activity auth, String host) {
		Host.fill(auth, R.string.ftp_host, host);
		Host.tap(auth, R.string.save_config);
	}

	/** Opens Load config; returns the list's adapter. */
	private static ListAdapter loadList(Activity auth) {
		Host.tap(auth, R.string.load_config);
		return ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter();
	}

	private static void tapRow(ListAdapter adapter, int position, int viewId) {
		adapter.getView(position, null, null).findViewById(viewId).performClick();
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
		assertEquals("Saved config cam@a.example:up -p 21", ShadowToast.getTextOfLatestToast());
		save(auth, "b.example");
		save(auth, "a.example");
		JSONArray stored = new JSONArray(Consts.SavedFtp.get());
		assertEquals("the same name is replaced and moves to the end", 2, stored.length());
		assertEquals("cam@b.example:up -p 21", stored.getJSONObject(0).getString("name"));
		assertEquals("b.example", stored.getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("host"));

		Activity later = open();
		ListAdapter saved = loadList(later);
		assertEquals(2, saved.getCount());
		assertEquals("cam@b.example:up -p 21", name(saved, 0));
		tapRow(saved, 0, android.R.id.text1);
		assertEquals("b.example", FtpUploaderTest.summary(later, R.string.ftp_host));
		assertEquals("cam", FtpUploaderTest.summary(later, R.string.ftp_username));

		saved = loadList(later);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		tapRow(saved, 1, R.id.remove_btn);
		assertEquals("Remove config cam@a.example:up -p 21?", Host.alertMessage());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, new JSONArray(Consts.SavedFtp.get()).length());
		ListAdapter reopened = ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter();
		assertFalse(list.isShowing());
		assertEquals(1, reopened.getCount());
		assertEquals("cam@b.example:up -p 21", name(reopened, 0));
	}
}
