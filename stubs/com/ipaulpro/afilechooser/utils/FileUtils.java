package com.ipaulpro.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for aFileChooser's FileUtils, with the three calls this app makes.
 */
public class FileUtils {
	private FileUtils() {
	}

	public static Intent createGetContentIntent() {
		return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
	}

	/**
	 * The local path of a file: URI, or of a content: URI whose provider gives its file in the
	 * _data column; null otherwise.
	 */
	public static String getPath(Context ctx, Uri uri) {
		if (uri == null)
			return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			return null;
		String[] projection = {MediaStore.MediaColumns.DATA};
		Cursor c = ctx.getContentResolver().query(uri, projection, null, null, null);
		if (c == null)
			return null;
		try {
			int col = c.getColumnIndex(MediaStore.MediaColumns.DATA);
			return col >= 0 && c.moveToFirst() ? c.getString(col) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * False for web addresses, true for anything else.
	 */
	public static boolean isLocal(String url) {
		return url != null && !url.startsWith("http://") && !url.startsWith("https://");
	}
}
