/*
 * Checks that the manifest offers four activities for the file-service auth action. The FTP auth
 * screen, confirmed with its defaults, must return the service class, a blurb and a token whose
 * JSON carries the "ftp" tag. The FTP service is then bound through Host, and with no FTP server
 * running it gives no file manager for that token.
 */
package com.garbelio.ipwebcamftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.garbelio.fileworks.IFileService;
import com.garbelio.ipwebcamftp.activities.FtpFileworksAuth;
import com.garbelio.ipwebcamftp.services.FtpService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuildAndStartTest {
	@Test
	public void manifestStartsAuthScreenAndService() throws Exception {
		List<ResolveInfo> auths = App.getAppContext().getPackageManager()
				.queryIntentActivities(new Intent("com.garbelio.fileworks.FILE_SERVICE_AUTH"), 0);
		// Four auth screens answer this action; adding or removing one in the manifest changes the
		// count.
		assertEquals(4, auths.size());

		Activity auth = Host.start(FtpFileworksAuth.class, new Intent("com.garbelio.fileworks.FILE_SERVICE_AUTH"));
		Intent result = Host.pressOk(auth);
		assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(auth).getResultCode());
		assertEquals(FtpService.class.getName(), result.getStringExtra("com.garbelio.fileworks.SERVICE_CLASS"));
		assertEquals("FTP uploader", result.getStringExtra("com.garbelio.fileworks.BLURB"));
		String token = result.getStringExtra("com.garbelio.fileworks.TOKEN");
		assertNotNull(token);
		assertEquals("ftp", new JSONArray(TokenEncryption.decrypt(token)).getJSONObject(0).getString("tt"));

		// No FTP server listens here: the service is bound, and gives no manager for the token.
		IFileService service = Host.bind(FtpService.class);
		// Host.bind hides the local binder, so this is the generated Proxy and not the service's
		// own object.
		assertTrue(service.getClass().getName().contains("Proxy"));
		assertNull(service.getFileManager(token));
	}
}
