/*
 * Starts an Apache FtpServer on a free local port with one writable user, whose home holds an "up"
 * directory, then drives the FTP auth screen and service against it. fillScreen enters the host,
 * port, login, password and "up" as working directory, and returns the token. The main test
 * decodes the token, reopens the screen with it to check the shown summaries, then creates,
 * writes, overwrites, lists, reads and removes files through the file manager. It checks the
 * server's disk directly along the way. The other tests expect no manager for a wrong password or
 * a token of another type, and a failed commit when the server cannot store an upload.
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
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbelio.fileworks.IFileManager;
import com.garbelio.fileworks.IFileService;
import com.garbelio.fileworks.IFileStat;
import com.garbelio.ipwebcamftp.activities.FtpFileworksAuth;
import com.garbelio.ipwebcamftp.services.FtpService;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFileSystemView;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FtpUploaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FtpServer server;
	private int port;
	private File home;

	@Before
	public void startServer() throws Exception {
		// The user's home; uploads land under home/up because the screen sets the working
		// directory to "up".
		home = tmp.newFolder("home");
		new File(home, "up").mkdir();
		// Port 0 picks a free port, which the closed socket leaves for the FTP listener.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		// The server cannot store a file named full.jpg: it fails when closing it, as on a full disk.
		factory.setFileSystem(user -> new NativeFileSystemView(user, false) {
			@Override
			public FtpFile getFile(String name) {
				FtpFile file = super.getFile(name);
				// Names ending in full.jpg get a dynamic proxy that forwards every FtpFile method
				// to the real file except createOutputStream. That stream is wrapped, so only its
				// close fails.
				return !name.endsWith("full.jpg") ? file : (FtpFile) Proxy.newProxyInstance(FtpFile.class.getClassLoader(),
						new Class<?>[]{FtpFile.class}, (proxy, method, args) -> !"createOutputStream".equals(method.getName())
								? method.invoke(file, args) : new FilterOutputStream((OutputStream) method.invoke(file, args)) {
							@Override
							public void close() throws IOException {
								// The data is written and closed before the error is thrown, so
								// the transfer fails only at its end.
								super.close();
								throw new IOException("No space left on device");
							}
						});
			}
		});
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setFile(tmp.newFile("users.properties"));
		BaseUser user = new BaseUser();
		user.setName("cam");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission lets this user upload, make directories and delete, which the main test
		// needs.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		// The factory holds the user manager from here on, and saving through it stores the user
		// in the properties file.
		factory.setUserManager(users.createUserManager());
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String fillScreen(String password) {
		Activity auth = Host.start(FtpFileworksAuth.class, new Intent("com.garbelio.fileworks.FILE_SERVICE_AUTH"));
		Host.fill(auth, R.string.ftp_host, "127.0.0.1");
		Host.fill(auth, R.string.ftp_port, String.valueOf(port));
		Host.fill(auth, R.string.ftp_username, "cam");
		Host.fill(auth, R.string.ftp_password, password);
		Host.fill(auth, R.string.ftp_upload_dir, "up");
		return Host.pressOk(auth).getStringExtra("com.garbelio.fileworks.TOKEN");
	}

	/**
	 * Scans the preference list's rows for the title given as a string resource and returns that
	 * row's summary; it fails the test when no row matches. SavedConfigsTest uses it too.
	 */
	static String summary(Activity activity, int title) {
		ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference pref = (Preference) adapter.getItem(i);
			if (activity.getString(title).equals(String.valueOf(pref.getTitle())))
				return String.valueOf(pref.getSummary());
		}
		throw new AssertionError("No preference " + activity.getString(title));
	}

	@Test
	public void screenTokenAndUploads() throws Exception {
		String token = fillScreen("secret");
		JSONObject config = new org.json.JSONArray(TokenEncryption.decrypt(token)).getJSONObject(0);
		assertEquals("127.0.0.1", config.getString("host"));
		assertEquals(port, config.getInt("port"));
		assertEquals("secret", config.getString("password"));
		assertEquals("up", config.getString("workdir"));
		assertEquals("ftp", config.getString("tt"));

		// Passing the token as an extra loads it into the screen; the summaries then show the
		// stored host and port, and only the password-set label for the password.
		Activity reopened = Host.start(FtpFileworksAuth.class,
				new Intent("com.garbelio.fileworks.FILE_SERVICE_AUTH").putExtra("com.garbelio.fileworks.TOKEN", token));
		assertEquals("127.0.0.1", summary(reopened, R.string.ftp_host));
		assertEquals(String.valueOf(port), summary(reopened, R.string.ftp_port));
		assertEquals(reopened.getString(R.string.password_set), summary(reopened, R.string.ftp_password));

		IFileManager mgr = Host.bind(FtpService.class).getFileManager(token);
		assertNotNull(mgr);
		assertTrue(mgr.newDirectory(new String[]{"day"}));
		String[] a = {"day", "a.jpg"};
		Host.write(mgr.newFile(a, 2), "first version".getBytes());
		// Mode 2 only creates a new file; mode 6 on the next line overwrites the existing a.jpg,
		// so the server holds "second".
		assertNull("mode 2 refuses an existing file", mgr.newFile(a, 2));
		Host.write(mgr.newFile(a, 6), "second".getBytes());
		Host.write(mgr.newFile(new String[]{"day", "b.jpg"}, 2), "bbb".getBytes());
		// Reads the server's disk directly: the working directory "up" is prefixed to the path
		// day/a.jpg.
		assertEquals("second", new String(Files.readAllBytes(new File(home, "up/day/a.jpg").toPath())));
		assertTrue(mgr.newDirectory(new String[]{"day", "sub"}));

		// Lists "day" through SdCardUploaderTest's helper, keyed by file name: sub, a.jpg and
		// b.jpg.
		Map<String, IFileStat> listed = SdCardUploaderTest.list(mgr, "day");
		assertEquals(3, listed.size());
		assertTrue(listed.get("sub").isDirectory());
		assertFalse(listed.get("a.jpg").isDirectory());
		assertArrayEquals(a, listed.get("a.jpg").getRelFilenameParts());
		// The listed time must be within 120,000 ms, that is two minutes, of the test's clock.
		assertTrue(Math.abs(listed.get("b.jpg").getModifiedTime() - System.currentTimeMillis()) < 120_000);
		assertEquals("second", new String(Host.readAll(listed.get("a.jpg").open(1))));

		// Removals through the stat objects take effect on the server at once, before the commit,
		// as the disk checks below show.
		assertTrue(listed.get("sub").remove());
		assertTrue(listed.get("b.jpg").remove());
		assertFalse(new File(home, "up/day/sub").exists());
		assertFalse(new File(home, "up/day/b.jpg").exists());
		assertTrue(mgr.commitTransaction());
	}

	@Test
	public void wrongPasswordOrOtherTokenGivesNoManager() throws Exception {
		IFileService service = Host.bind(FtpService.class);
		// The FTP service logs in when the manager is requested, so a wrong password gives null
		// right away.
		assertNull(service.getFileManager(fillScreen("wrong")));
		// A type tag other than ftp gives null even with a host set.
		assertNull(service.getFileManager(TokenEncryption.encrypt("[{\"tt\":\"sftp\",\"host\":\"127.0.0.1\"}]")));
	}

	@Test
	public void uploadTheServerDidNotStoreFailsTheCommit() throws Exception {
		IFileManager mgr = Host.bind(FtpService.class).getFileManager(fillScreen("secret"));
		// Host.write ignores the write's result and close throws nothing here, so the server's
		// failure appears only as commit returning false.
		Host.write(mgr.newFile(new String[]{"full.jpg"}, 2), "no room".getBytes());
		assertFalse(mgr.commitTransaction());
	}
}
