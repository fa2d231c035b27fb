package com.garbelio.ipwebcamftp;

import android.app.Activity;

import com.garbelio.fileworks.IFileLister;
import com.garbelio.fileworks.IFileManager;
import com.garbelio.fileworks.IFileStat;
import com.garbelio.ipwebcamftp.services.SdCardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The start example (see README): the fileworks client's part for the SD-card uploader. Opens
 * the auth screen, answers its tree picker with the stand-in storage over -Dfolder, presses OK,
 * binds the service with the token, uploads -Dupload and prints the folder's listing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentQueryShadow.class)
public class SdCardExample {
	@Test
	public void run() throws Exception {
		File upload = new File(System.getProperty("upload"));
		File folder = new File(System.getProperty("folder", "target/sdcard"));
		folder.mkdirs();

		SdCardClient client = new SdCardClient(folder);
		Activity auth = client.openAuth();
		client.answerPicker(auth);
		String token = client.pressOk(auth);

		IFileManager mgr = Host.bind(SdCardService.class).getFileManager(token);
		Host.write(mgr.newFile(new String[]{upload.getName()}, 6), Files.readAllBytes(upload.toPath()));
		mgr.commitTransaction();

		System.out.println("Listing of " + folder + ":");
		IFileLister lister = mgr.listFiles(new String[0]);
		for (IFileStat stat; (stat = lister.next()) != null; ) {
			String[] parts = stat.getRelFilenameParts();
			System.out.println((stat.isDirectory() ? "d " : "- ") + parts[parts.length - 1] + "  "
					+ new File(folder, parts[parts.length - 1]).length() + " bytes");
		}
		lister.close();
	}
}
