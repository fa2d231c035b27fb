/*
 * Runs an SSH server in-process on the loopback address and drives SftpFileworksAuth and
 * SftpService against it. The server accepts one user and password, reads public keys from
 * home/.ssh/authorized_keys, roots SFTP at the temporary home, and fails any close of a file named
 * full.jpg. Its command factory answers only "mkdir -p .ssh". A test fills the screen, then
 * authenticates by accepting the host key, typing the password and agreeing to add the key. It
 * then decodes the token and uploads through the service. Other tests cover dismissed questions
 * and a missing working directory.
 */
package com.garbelio.ipwebcamftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.garbelio.fileworks.IFileManager;
import com.garbelio.fileworks.IFileService;
import com.garbelio.fileworks.IFileStat;
import com.garbelio.ipwebcamftp.activities.SftpFileworksAuth;
import com.garbelio.ipwebcamftp.services.SftpService;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SftpUploaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SshServer server;
	private File home;

	@Before
	public void startServer() throws Exception {
		// "up" exists as the upload folder; the missing-dir test names "nowhere" instead.
		home = tmp.newFolder("home");
		new File(home, "up").mkdir();
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port; fillScreen reads it back with getPort after
		// start().
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("host.key")));
		server.setPasswordAuthenticator((user, password, session) -> "cam".equals(user) && "secret".equals(password));
		// authorized_keys does not exist at first, so the first login must use the password;
		// logins after the screen adds its key can use the key.
		server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(home.toPath().resolve(".ssh/authorized_keys")));
		// Paths resolve under home, so the workdir "up" is home/up.
		server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		SftpSubsystemFactory sftp = new SftpSubsystemFactory();
		// The server cannot store a file named full.jpg: it fails when closing it, as on a full disk.
		sftp.addSftpEventListener(new SftpEventListener() {
			@Override
			public void closing(ServerSession session, String remoteHandle, Handle localHandle) throws IOException {
				// Path.endsWith matches whole name elements, so only a file whose last name is
				// full.jpg fails.
				if (localHandle.getFile().endsWith("full.jpg"))
					throw new IOException("No space left on device");
			}
		});
		server.setSubsystemFactories(Collections.singletonList(sftp));
		// The one command the screen runs: making .ssh in the home folder.
		server.setCommandFactory((channel, command) -> new Command() {
			org.apache.sshd.server.ExitCallback exit;
			public void setInputStream(java.io.InputStream in) {}
			public void setOutputStream(java.io.OutputStream out) {}
			public void setErrorStream(java.io.OutputStream err) {}
			public void setExitCallback(org.apache.sshd.server.ExitCallback callback) { exit = callback; }
			public void start(org.apache.sshd.server.channel.ChannelSession channel, org.apache.sshd.server.Environment env) {
				// Exit status 0 requires both the exact command and mkdirs creating .ssh; if .ssh
				// already exists, mkdirs returns false and the status is 1.
				int status = "mkdir -p .ssh".equals(command) && new File(home, ".ssh").mkdirs() ? 0 : 1;
				// The status is reported from another thread, so start() returns before the exit
				// callback runs.
				new Thread(() -> exit.onExit(status)).start();
			}
			public void destroy(org.apache.sshd.server.channel.ChannelSession channel) {}
		});
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop(true);
	}

	/**
	 * Fills every field except the password, which the test types into the dialog during
	 * authentication.
	 */
	private Activity fillScreen(String dir) {
		Activity auth = Host.start(SftpFileworksAuth.class, new Intent("com.garbelio.fileworks.FILE_SERVICE_AUTH"));
		Host.fill(auth, R.string.sftp_host, "127.0.0.1");
		Host.fill(auth, R.string.sftp_port, String.valueOf(server.getPort()));
		Host.fill(auth, R.string.sftp_username, "cam");
		Host.fill(auth, R.string.sftp_upload_dir, dir);
		return auth;
	}

	/**
	 * Scans from the newest dialog down and returns the title of the latest ProgressDialog, or
	 * null if none was shown.
	 */
	private static String progressTitle() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof ProgressDialog)
				return String.valueOf(shadowOf((ProgressDialog) shown.get(i)).getTitle());
		return null;
	}

	/**
	 * The host-key question is recognised by its message prefix alone.
	 */
	private static boolean hostKeyAsked() {
		String message = Host.alertMessage();
		return message != null && message.startsWith("The authenticity of host");
	}

	/**
	 * Taps Authenticate, accepts an unknown host key, gives the password when asked, agrees to
	 * create .ssh, waits for the end.
	 */
	private String authenticate(final Activity auth) throws Exception {
		Host.tap(auth, R.string.authenticate);
		// Each poll accepts the host-key question if it is showing; the wait ends when the
		// password dialog appears.
		Host.await(() -> {
			if (hostKeyAsked())
				Host.press(DialogInterface.BUTTON_POSITIVE);
			return Host.textDialog() != null;
		});
		Host.type("secret");
		final String done = auth.getString(R.string.test_connection_successful);
		final String question = auth.getString(R.string.question_add_to_authorized);
		Host.await(() -> {
			if (question.equals(Host.alertMessage()))
				Host.press(DialogInterface.BUTTON_POSITIVE);
			String title = progressTitle();
			// Success is the connection-successful title, and every failure title checked here
			// begins with "Cannot".
			return done.equals(title) || title.startsWith("Cannot");
		});
		return progressTitle();
	}

	@Test
	public void authenticateThenUploadWithTheKey() throws Exception {
		Activity auth = fillScreen("up");
		assertEquals(auth.getString(R.string.test_connection_successful), authenticate(auth));
		// After authenticating, Consts holds the generated identity: the public key in "ssh-rsa "
		// form and a private key block.
		String pubKey = new String(Consts.getPemPublicKey());
		assertTrue(pubKey.startsWith("ssh-rsa "));
		assertTrue(new String(Consts.getPemPrivateKey()).contains("PRIVATE KEY"));
		File keys = new File(home, ".ssh/authorized_keys");
		// The first run appends the public key as the only line of authorized_keys.
		assertEquals(1, Files.readAllLines(keys.toPath()).size());

		assertEquals(auth.getString(R.string.test_connection_successful), authenticate(auth));
		// A second run leaves one line and the same key, so an existing entry is not added again.
		assertEquals("the same key, added once", 1, Files.readAllLines(keys.toPath()).size());
		assertEquals(pubKey, new String(Consts.getPemPublicKey()));

		String token = Host.pressOk(auth).getStringExtra("com.garbelio.fileworks.TOKEN");
		// The token decrypts to a JSON array; its first object holds the connection settings and
		// the type "sftp".
		JSONObject config = new JSONArray(TokenEncryption.decrypt(token)).getJSONObject(0);
		assertEquals("127.0.0.1", config.getString("host"));
		assertEquals(server.getPort(), config.getInt("port"));
		assertEquals("cam", config.getString("user"));
		assertEquals("up", config.getString("workdir"));
		assertEquals("sftp", config.getString("tt"));

		IFileService service = Host.bind(SftpService.class);
		// A valid token of another type ("ftp") gives no manager.
		assertNull(service.getFileManager(TokenEncryption.encrypt("[{\"tt\":\"ftp\"}]")));
		IFileManager mgr = service.getFileManager(token);
		assertNotNull(mgr);
		assertTrue(mgr.newDirectory(new String[]{"day"}));
		String[] a = {"day", "a.jpg"};
		Host.write(mgr.newFile(a, 2), "first version".getBytes());
		assertNull("mode 2 refuses an existing file", mgr.newFile(a, 2));
		Host.write(mgr.newFile(a, 6), "second".getBytes());
		// Mode 8 appends, so "second" plus "+more" reads "second+more".
		Host.write(mgr.newFile(a, 8), "+more".getBytes());
		assertEquals("second+more", new String(Files.readAllBytes(new File(home, "up/day/a.jpg").toPath())));
		assertTrue(mgr.newDirectory(new String[]{"day", "sub"}));

		Map<String, IFileStat> listed = SdCardUploaderTest.list(mgr, "day");
		assertEquals(2, listed.size());
		assertTrue(listed.get("sub").isDirectory());
		assertFalse(listed.get("a.jpg").isDirectory());
		// The times are compared in whole seconds, so milliseconds the listing does not keep
		// cannot fail the check.
		assertEquals(new File(home, "up/day/a.jpg").lastModified() / 1000, listed.get("a.jpg").getModifiedTime() / 1000);
		assertEquals("second+more", new String(Host.readAll(listed.get("a.jpg").open(1))));
		// The test fixes the number of supported traits at six.
		assertEquals(6, mgr.getSupportedTraits().length);
		assertTrue(listed.get("sub").remove());
		assertTrue(listed.get("a.jpg").remove());
		// Removing both entries leaves up/day empty on disk.
		assertEquals(0, new File(home, "up/day").list().length);
		assertTrue(mgr.commitTransaction());
		// A new manager from the same token writes full.jpg; the server's failure on close is not
		// seen at write time but makes commitTransaction return false.
		IFileManager full = service.getFileManager(token);
		Host.write(full.newFile(new String[]{"full.jpg"}, 2), "no room".getBytes());
		assertFalse("an upload the server did not store fails the commit", full.commitTransaction());

		// The same server now shows another host key: the service refuses it.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("other.key")));
		// Once the server shows a different host key, the same token no longer gives a manager.
		assertNull(service.getFileManager(token));
	}

	@Test
	public void dismissedQuestionsEndTheAttempt() throws Exception {
		Activity auth = fillScreen("up");
		// Each of the three attempts must end on a title starting with this failure text.
		final String failed = auth.getString(R.string.cannot_connect_to_sftp);
		// Back on the host-key question, on the password prompt, then on the .ssh question.
		Host.tap(auth, R.string.authenticate);
		Host.await(SftpUploaderTest::hostKeyAsked);
		// Cancelling the host-key question ends the first attempt.
		ShadowDialog.getLatestDialog().cancel();
		Host.await(() -> progressTitle().startsWith(failed));

		Host.tap(auth, R.string.authenticate);
		Host.await(SftpUploaderTest::hostKeyAsked);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.await(() -> Host.textDialog() != null);
		// The host key is accepted this time, then the password dialog is cancelled.
		Host.textDialog().cancel();
		Host.await(() -> progressTitle().startsWith(failed));

		Host.tap(auth, R.string.authenticate);
		// Nothing presses a host-key answer here, because the key accepted in the second attempt
		// is not asked about again.
		Host.await(() -> Host.textDialog() != null);
		Host.type("secret");
		final String question = auth.getString(R.string.question_add_to_authorized);
		Host.await(() -> question.equals(Host.alertMessage()));
		ShadowDialog.getLatestDialog().cancel();
		Host.await(() -> progressTitle().startsWith(failed));
		// With the question dismissed, the mkdir command never runs, so home/.ssh is never made.
		assertFalse(new File(home, ".ssh").exists());
	}

	@Test
	public void missingDirIsReportedAndIdentityDestroyed() throws Exception {
		Activity auth = fillScreen("nowhere");
		// "nowhere" does not exist under home, so authentication ends on the working-dir error,
		// yet the identity has already been generated.
		assertTrue(authenticate(auth).startsWith(auth.getString(R.string.cannot_change_to_working_dir)));
		assertFalse(Consts.RsaPrivKey.get().isEmpty());

		// Confirming Destroy id empties both stored keys to "".
		Host.tap(auth, R.string.destroy_id);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", Consts.RsaPrivKey.get());
		assertEquals("", Consts.RsaPubKey.get());
	}
}
