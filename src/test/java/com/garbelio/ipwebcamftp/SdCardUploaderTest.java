/*
 * Tests the SD-card uploader end to end under Robolectric: the auth screen is answered with a
 * document tree over a temporary folder, and the token from OK is handed to SdCardService for a
 * file manager. The first test creates, overwrites, lists, reads and removes through that manager
 * and checks each step against the real folder on disk. The second test covers a cancelled picker,
 * a retry, a revoked grant and a screen rotation. The static list helper is also used by
 * SftpUploaderTest.
 */
package com.garbelio.ipwebcamftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbelio.fileworks.IFileLister;
import com.garbelio.fileworks.IFileManager;
import com.garbelio.fileworks.IFileStat;
import com.garbelio.ipwebcamftp.activities.SdCardFileworksAuth;
import com.garbelio.ipwebcamftp.services.SdCardService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentQueryShadow.class)
public class SdCardUploaderTest {
	/**
	 * A fresh folder for each test, deleted afterwards, so the provider's tree always starts
	 * empty.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pickedTreeTakesUploadsThroughTheService() throws Exception {
		File folder = tmp.newFolder("storage");
		SdCardClient client = new SdCardClient(folder);
		Activity auth = client.openAuth();
		// OK stays disabled until a tree has been picked.
		assertFalse(auth.findViewById(R.id.button_ok).isEnabled());
		client.answerPicker(auth);
		// Once the picker answers, the screen's text view shows the picked tree's name, here
		// "root".
		assertEquals("root", ((TextView) auth.findViewById(R.id.textView)).getText().toString());
		String token = client.pressOk(auth);

		IFileManager mgr = Host.bind(SdCardService.class).getFileManager(token);
		assertNotNull(mgr);
		assertTrue(mgr.newDirectory(new String[]{"cam"}));
		// A second newDirectory on the same path returns false rather than throwing.
		assertFalse("an existing name is refused", mgr.newDirectory(new String[]{"cam"}));
		String[] path = {"cam", "a.jpg"};
		// Mode 2 creates the file; the bytes land at folder/cam/a.jpg, so manager paths are
		// relative to the picked tree's root.
		Host.write(mgr.newFile(path, 2), "first bytes".getBytes());
		assertEquals("first bytes", new String(Files.readAllBytes(new File(folder, "cam/a.jpg").toPath())));

		// Mode 2 returns null for an existing file, while 6 (2 plus bit 4) replaces its content.
		assertNull("no overwrite without bit 4", mgr.newFile(path, 2));
		Host.write(mgr.newFile(path, 6), "second".getBytes());
		assertEquals("second", new String(Files.readAllBytes(new File(folder, "cam/a.jpg").toPath())));

		assertTrue(mgr.newDirectory(new String[]{"cam", "day"}));
		Map<String, IFileStat> listed = list(mgr, "cam");
		assertEquals(2, listed.size());
		assertTrue(listed.get("day").isDirectory());
		assertFalse(listed.get("a.jpg").isDirectory());
		// The listed time equals the disk's lastModified to the millisecond; the SFTP test
		// compares only whole seconds.
		assertEquals(new File(folder, "cam/a.jpg").lastModified(), listed.get("a.jpg").getModifiedTime());
		// getRelFilenameParts gives the full path from the tree root, not only the last name.
		assertArrayEquals(path, listed.get("a.jpg").getRelFilenameParts());
		assertEquals("second", new String(Host.readAll(listed.get("a.jpg").open(1))));

		assertTrue(listed.get("a.jpg").remove());
		assertFalse(new File(folder, "cam/a.jpg").exists());
		// A missing directory gives null from both listFiles and newFile instead of an exception.
		assertNull("no such directory to list", mgr.listFiles(new String[]{"gone"}));
		assertNull("no such directory to write in", mgr.newFile(new String[]{"gone", "b.jpg"}, 2));
		assertTrue(mgr.commitTransaction());
	}

	@Test
	public void cancelledPickerAndUngrantedTree() throws Exception {
		SdCardClient client = new SdCardClient(tmp.newFolder("storage"));
		Activity auth = client.openAuth();
		// The chooser is taken directly here, because a cancelled result needs no picker check.
		Intent picker = shadowOf(auth).getNextStartedActivityForResult().intent;
		shadowOf(auth).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(auth.getString(R.string.cancelled_by_user), ((TextView) auth.findViewById(R.id.textView)).getText().toString());
		assertEquals(View.VISIBLE, auth.findViewById(R.id.button).getVisibility());
		assertFalse(auth.findViewById(R.id.button_ok).isEnabled());

		// The button starts the picker again, so answerPicker finds a new started request.
		auth.findViewById(R.id.button).performClick();
		client.answerPicker(auth);
		String token = client.pressOk(auth);
		// The token is unchanged, yet getFileManager returns null once the persistable grant on
		// the tree is released.
		auth.getContentResolver().releasePersistableUriPermission(client.tree,
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		assertNull(Host.bind(SdCardService.class).getFileManager(token));

		// After a rotation the screen still holds one fragment.
		Activity rotated = Robolectric.buildActivity(SdCardFileworksAuth.class, auth.getIntent()).setup().recreate().get();
		assertEquals(1, ((ViewGroup) rotated.findViewById(R.id.fragment_holder)).getChildCount());
	}

	/**
	 * Lists dir and keys each entry by its last path part, so two entries with the same last name
	 * would keep only the later one. The dir must exist, because listFiles returns null otherwise.
	 */
	static Map<String, IFileStat> list(IFileManager mgr, String... dir) throws Exception {
		Map<String, IFileStat> byName = new HashMap<String, IFileStat>();
		IFileLister lister = mgr.listFiles(dir);
		for (IFileStat stat; (stat = lister.next()) != null; ) {
			String[] parts = stat.getRelFilenameParts();
			byName.put(parts[parts.length - 1], stat);
		}
		// The lister is closed only after next() has returned null.
		lister.close();
		return byName;
	}
}
