package com.garbelio.ipwebcamftp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.garbelio.ipwebcamftp.activities.SdCardFileworksAuth;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import localstorage.LocalFolderProvider;

/**
 * The fileworks client's part and the device's for the SD-card uploader: registers the stand-in
 * storage over a folder, opens the auth screen, answers its tree picker, presses OK.
 */
public class SdCardClient {
	final Uri tree = DocumentsContract.buildTreeDocumentUri(LocalFolderProvider.AUTHORITY, LocalFolderProvider.ROOT_ID);

	public SdCardClient(File folder) {
		LocalFolderProvider.folder = folder;
		ProviderInfo info = new ProviderInfo();
		info.authority = LocalFolderProvider.AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
		info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(LocalFolderProvider.class).create(info);
	}

	public Activity openAuth() {
		return Host.start(SdCardFileworksAuth.class, new Intent("com.garbelio.fileworks.FILE_SERVICE_AUTH"));
	}

	/** Answers the tree picker that the screen started with the stand-in storage's tree. */
	public void answerPicker(Activity auth) {
		Intent chooser = shadowOf(auth).getNextStartedActivityForResult().intent;
		Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", picker.getAction());
		shadowOf(auth).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(tree)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		ShadowLooper.idleMainLooper();
	}

	public String pressOk(Activity auth) {
		return Host.pressOk(auth).getStringExtra("com.garbelio.fileworks.TOKEN");
	}
}
