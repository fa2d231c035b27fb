/*
 * Tests TaskerAction, the plugin's edit screen, in the way a plugin host uses it. The first test
 * picks the SD-card uploader, feeds back the token from its auth screen, chooses a file and
 * presses OK for the settings bundle. It then fires that bundle as a broadcast; the broadcast
 * starts TaskerService, which binds the uploader and uploads the file. The second test checks the
 * refusal when nothing is configured and the loading of an earlier bundle.
 */
package com.garbelio.ipwebcamftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbelio.ipwebcamftp.activities.SdCardFileworksAuth;
import com.garbelio.ipwebcamftp.services.SdCardService;
import com.garbelio.ipwebcamftp.services.TaskerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import localstorage.LocalFolderProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentQueryShadow.class)
public class TaskerPluginTest {
	/**
	 * The action and extra names the plugin host sends and reads.
	 */
	static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
	static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	static final String REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Picks the uploader with this label from the Uploader list; returns the request it starts. */
	private static ShadowActivity.IntentForResult pickUploader(Activity action, String label) {
		Host.tap(action, R.string.uploader);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) shadowOf(dialog).getView();
		ListAdapter adapter = list.getAdapter();
		assertEquals(4, adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++)
			if (label.equals(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get("title")))) {
				list.performItemClick(null, i, i);
				// The main looper is idled so the click's work runs before the started request is
				// read.
				ShadowLooper.idleMainLooper();
				return shadowOf(action).getNextStartedActivityForResult();
			}
		throw new AssertionError("No uploader " + label);
	}

	@Test
	public void editThenFireUploadsTheFile() throws Exception {
		File storage = tmp.newFolder("storage");
		File photo = new File(storage, "cam/photo.jpg");
		photo.getParentFile().mkdir();
		Files.write(photo.toPath(), "jpeg bytes".getBytes());
		// The provider's tree is registered over storage, with cam/photo.jpg already in it.
		SdCardClient sdCard = new SdCardClient(storage);

		Activity action = Host.start(TaskerAction.class, new Intent(EDIT)
				.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 8));
		ShadowActivity.IntentForResult request = pickUploader(action, "SD card uploader");
		assertEquals(SdCardFileworksAuth.class.getName(), request.intent.getComponent().getClassName());
		// Android starts the chosen uploader's screen and hands its result back.
		Activity auth = Host.start(SdCardFileworksAuth.class, request.intent);
		sdCard.answerPicker(auth);
		Intent authResult = Host.pressOk(auth);
		shadowOf(action).receiveResult(request.intent, Activity.RESULT_OK, authResult);

		Host.tap(action, R.string.choose_file);
		Intent chooser = shadowOf(action).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(action).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(
				DocumentsContract.buildDocumentUri(LocalFolderProvider.AUTHORITY, "root/cam/photo.jpg")));

		Intent result = Host.pressOk(action);
		assertEquals("SD card uploader", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
		Bundle bundle = result.getBundleExtra(BUNDLE);
		assertEquals(photo.getAbsolutePath(), bundle.getString("file"));
		// With no name typed, the target name defaults to the file's own name.
		assertEquals("photo.jpg", bundle.getString("targetName"));
		assertEquals(SdCardService.class.getName(), bundle.getString("klass"));
		assertEquals(authResult.getStringExtra("com.garbelio.fileworks.TOKEN"), bundle.getString("token"));
		// The replaceable keys are listed space-separated.
		assertEquals("emailMessage emailSubj file targetName", bundle.getString(REPLACE_KEYS));

		// The host fires the setting; Android starts the service and hands it the uploader's binder.
		Application app = (Application) App.getAppContext();
		Intent bind = new Intent().setClassName(bundle.getString("package"), bundle.getString("klass"));
		// Binding to the uploader's package and class is set to return SdCardService's binder,
		// passed through Host.remote.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(bundle.getString("package"), bundle.getString("klass")),
				Host.remote(Robolectric.buildService(SdCardService.class, bind).create().get().onBind(bind)));
		app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra(BUNDLE, bundle));
		// Idling runs the broadcast's receiver, which starts TaskerService.
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(TaskerService.class.getName(), start.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1.
		TaskerService service = Robolectric.buildService(TaskerService.class, start).create().startCommand(0, 1).get();

		// The service stops itself only once the upload has ended and the uploader is unbound.
		Host.await(() -> shadowOf(service).isStoppedBySelf());
		// The upload is written at storage/photo.jpg, the target name taken at the tree's root.
		assertEquals("jpeg bytes", new String(Files.readAllBytes(new File(storage, "photo.jpg").toPath())));
		// Exactly one service connection has been unbound.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void notConfiguredAndEarlierBundle() throws Exception {
		Activity action = Host.start(TaskerAction.class, new Intent(EDIT));
		// OK with no uploader shows the not-configured toast, keeps the screen open and sets no
		// result.
		action.findViewById(R.id.button_ok).performClick();
		assertEquals(action.getString(R.string.not_configured), ShadowToast.getTextOfLatestToast());
		assertFalse(action.isFinishing());
		assertNull(shadowOf(action).getResultIntent());

		Bundle earlier = new Bundle();
		earlier.putString("uploaderBlurb", "FTP uploader");
		earlier.putString("file", "/sdcard/a.jpg");
		earlier.putString("targetName", "cam/a.jpg");
		Activity again = Host.start(TaskerAction.class, new Intent(EDIT).putExtra(BUNDLE, earlier));
		// The earlier bundle's uploaderBlurb and targetName become the screen's summaries.
		assertEquals("FTP uploader", FtpUploaderTest.summary(again, R.string.uploader));
		assertEquals("cam/a.jpg", FtpUploaderTest.summary(again, R.string.target_filename));
		Host.tap(again, R.string.choose_file);
		Intent chooser = shadowOf(again).getNextStartedActivityForResult().intent;
		// A file: URI gives its path directly as the file.
		shadowOf(again).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/b.jpg")));
		Bundle bundle = Host.pressOk(again).getBundleExtra(BUNDLE);
		assertEquals("/sdcard/b.jpg", bundle.getString("file"));
		// Choosing a new file keeps a target name taken from the earlier bundle.
		assertEquals("a typed target name stays", "cam/a.jpg", bundle.getString("targetName"));
		// emailSubj is present even though the earlier bundle had none.
		assertTrue(bundle.containsKey("emailSubj"));
		assertFalse("the host did not say it replaces variables", bundle.containsKey(REPLACE_KEYS));
	}
}
