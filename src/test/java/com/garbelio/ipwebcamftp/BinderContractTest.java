/*
 * Drives the SD card service's file manager, file and lister objects only through binder proxies,
 * each wrapped by Host.remote so that no call reaches the local object. A token is first obtained
 * through the auth screen's picker. Then a directory and a file are created, written, listed and
 * read back, and the transaction is committed, with each return value checked as it comes back
 * across the boundary.
 */
package com.garbelio.ipwebcamftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbelio.fileworks.IFileLister;
import com.garbelio.fileworks.IFileManager;
import com.garbelio.fileworks.IFileOperations;
import com.garbelio.fileworks.IFileStat;
import com.garbelio.ipwebcamftp.services.SdCardService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Every call of the binder contracts through its Proxy, as a client in another process makes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentQueryShadow.class)
public class BinderContractTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void callsCrossTheProxies() throws Exception {
		SdCardClient client = new SdCardClient(tmp.newFolder());
		android.app.Activity auth = client.openAuth();
		client.answerPicker(auth);
		String token = client.pressOk(auth);

		// With a non-local binder, asInterface returns the generated Proxy, so each call here is
		// marshalled through a Parcel.
		IFileManager mgr = IFileManager.Stub.asInterface(Host.remote(
				Host.bind(SdCardService.class).getFileManager(token).asBinder()));
		assertTrue(mgr.newDirectory(new String[]{"d"}));
		assertTrue(Arrays.asList(mgr.getSupportedTraits()).contains("com.garbelio.fileworks.TRAIT_NESTING"));

		IFileOperations out = IFileOperations.Stub.asInterface(Host.remote(
				mgr.newFile(new String[]{"d", "f"}, 2).asBinder()));
		assertFalse(out.addCategory("message"));
		// Writes 3 bytes from offset 1 of "xabcy", that is "abc"; tell then reports 3, and seek(0,
		// 0) returns -1 on this file.
		assertEquals(3, out.write("xabcy".getBytes(), 1, 3));
		assertEquals(3, out.tell());
		assertEquals(-1, out.seek(0, 0));
		out.close();
		// Mode 2 refuses a file that already exists; FtpUploaderTest overwrites one with mode 6.
		assertNull("an existing file without bit 4", mgr.newFile(new String[]{"d", "f"}, 2));

		IFileLister lister = IFileLister.Stub.asInterface(Host.remote(mgr.listFiles(new String[]{"d"}).asBinder()));
		IFileStat stat = lister.next();
		assertArrayEquals(new String[]{"d", "f"}, stat.getRelFilenameParts());
		assertNull(lister.next());
		lister.close();

		IFileOperations in = IFileOperations.Stub.asInterface(Host.remote(stat.open(1).asBinder()));
		byte[] buf = "-------".getBytes();
		// Asks for 4 bytes at offset 2 and gets the 3 stored ones, so only positions 2 to 4 change
		// and "-------" becomes "--abc--"; the next read, at end of file, gives -1.
		assertEquals(3, in.read(buf, 2, 4));
		assertEquals("--abc--", new String(buf));
		assertEquals(-1, in.read(buf, 0, 4));
		in.close();
		assertTrue(mgr.commitTransaction());
	}
}
