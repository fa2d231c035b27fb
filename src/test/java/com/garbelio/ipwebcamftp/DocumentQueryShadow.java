package com.garbelio.ipwebcamftp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric hands a query with selection arguments straight to the provider, which a
 * DocumentsProvider refuses; Android turns it into a query bundle first, and so does this.
 */
@Implements(ContentResolver.class)
public class DocumentQueryShadow extends ShadowContentResolver {
	@Implementation
	@Override
	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
	}
}
