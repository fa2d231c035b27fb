/*
 * Runs a GreenMail SMTP server on a free local port with one account and sends uploads through the
 * email service. fillScreen types the server settings into the email auth screen and returns the
 * token. The tests decode that token, bind the service, write files and category texts through a
 * file manager, and commit. One commit must give exactly one mail: the "message" text as the first
 * part, each file as an attachment and the "subject" text as the subject. When no category text
 * was written, the screen's defaults are used instead. A wrong password or a port with no server
 * makes the commit return false without sending, and an FTP token gives no manager.
 */
package com.garbelio.ipwebcamftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.garbelio.fileworks.IFileManager;
import com.garbelio.fileworks.IFileOperations;
import com.garbelio.fileworks.IFileService;
import com.garbelio.ipwebcamftp.activities.EmailFileworksAuth;
import com.garbelio.ipwebcamftp.services.EmailService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class EmailUploaderTest {
	private GreenMail mail;
	private int port;

	@Before
	public void startServer() throws Exception {
		// The port was free a moment ago, because freePort closes its socket before GreenMail
		// binds it.
		port = freePort();
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mail.start();
		// Login cam with password secret; fillScreen's password argument decides whether the
		// service's login succeeds.
		mail.setUser("cam@example.org", "cam", "secret");
	}

	@After
	public void stopServer() {
		mail.stop();
	}

	/**
	 * Port 0 lets the system choose a port; try-with-resources closes the socket, so the returned
	 * port is unbound again.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private String fillScreen(int smtpPort, String password) {
		Activity auth = Host.start(EmailFileworksAuth.class, new Intent("com.garbelio.fileworks.FILE_SERVICE_AUTH"));
		Host.fill(auth, R.string.smtp_server, "127.0.0.1");
		Host.fill(auth, R.string.smtp_port, String.valueOf(smtpPort));
		Host.fill(auth, R.string.smtp_login, "cam");
		Host.fill(auth, R.string.smtp_password, password);
		Host.fill(auth, R.string.email_from, "cam@example.org");
		Host.fill(auth, R.string.email_to, "owner@example.org");
		Host.fill(auth, R.string.email_default_subject, "Default subject");
		Host.fill(auth, R.string.email_default_text, "Default text");
		return Host.pressOk(auth).getStringExtra("com.garbelio.fileworks.TOKEN");
	}

	private static void writeCategory(IFileManager mgr, String category, String text) throws Exception {
		// An empty path with a category: the text written becomes that category's content, not an
		// attachment. addCategory returns true here, while the SD card file in BinderContractTest
		// returns false.
		IFileOperations ops = mgr.newFile(new String[]{}, 2);
		assertTrue(ops.addCategory(category));
		Host.write(ops, text.getBytes());
	}

	/** Parts read from the raw mail: both mail APIs are on the class path, and their handlers clash. */
	private static MimeMultipart parts(MimeMessage message) throws Exception {
		return new MimeMultipart(message.getDataHandler().getDataSource());
	}

	private static String text(MimeMultipart parts) throws Exception {
		// The first body part holds the message text; the attachments follow from index 1.
		return new String(parts.getBodyPart(0).getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void filesAndTextArriveAsOneMail() throws Exception {
		String token = fillScreen(port, "secret");
		JSONObject config = new JSONArray(TokenEncryption.decrypt(token)).getJSONObject(0);
		assertEquals("127.0.0.1", config.getString("server"));
		assertEquals(port, config.getInt("port"));
		// Encryption was not set on the screen, so it keeps the value 0.
		assertEquals(0, config.getInt("encryption"));
		assertEquals("owner@example.org", config.getString("to"));
		assertEquals("email", config.getString("tt"));

		IFileService service = Host.bind(EmailService.class);
		IFileManager mgr = service.getFileManager(token);
		assertNotNull(mgr);
		// The email service has no directories, so a path with a directory part gives no file.
		assertNull("no directories", mgr.newFile(new String[]{"d", "a.jpg"}, 2));
		Host.write(mgr.newFile(new String[]{"a.jpg"}, 2), new byte[]{1, 2, 3});
		Host.write(mgr.newFile(new String[]{"b.txt"}, 2), "bee".getBytes());
		writeCategory(mgr, "message", "Motion at the door");
		writeCategory(mgr, "subject", "Camera alert");
		// Everything written since getFileManager goes out as a single mail on commit.
		assertTrue(mgr.commitTransaction());

		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Camera alert", received[0].getSubject());
		assertEquals("owner@example.org", received[0].getAllRecipients()[0].toString());
		MimeMultipart parts = parts(received[0]);
		// One text part plus the two files, in the order they were written.
		assertEquals(3, parts.getCount());
		assertEquals("Motion at the door", text(parts));
		BodyPart a = parts.getBodyPart(1), b = parts.getBodyPart(2);
		assertEquals("a.jpg", a.getFileName());
		assertArrayEquals(new byte[]{1, 2, 3}, a.getInputStream().readAllBytes());
		assertEquals("b.txt", b.getFileName());
		assertArrayEquals("bee".getBytes(), b.getInputStream().readAllBytes());

		// A new manager starts a new mail; with no message or subject written, the screen's
		// defaults fill both.
		mgr = service.getFileManager(token);
		Host.write(mgr.newFile(new String[]{"c.jpg"}, 2), new byte[]{9});
		assertTrue(mgr.commitTransaction());
		MimeMessage second = mail.getReceivedMessages()[1];
		assertEquals("Default subject", second.getSubject());
		assertEquals("Default text", text(parts(second)));
	}

	@Test
	public void failuresGiveFalseOrNoManager() throws Exception {
		IFileService service = Host.bind(EmailService.class);
		// A wrong password, then a port that was free and has no server on it. The email service
		// still hands out a manager, and the failure shows only when commit returns false.
		for (String token : new String[]{fillScreen(port, "wrong"), fillScreen(freePort(), "secret")}) {
			IFileManager mgr = service.getFileManager(token);
			Host.write(mgr.newFile(new String[]{"a.jpg"}, 2), new byte[]{1});
			assertFalse(mgr.commitTransaction());
		}
		assertEquals(0, mail.getReceivedMessages().length);
		// A token tagged "ftp" gets no manager from the email service.
		assertNull(service.getFileManager(TokenEncryption.encrypt("[{\"tt\":\"ftp\"}]")));
	}
}
