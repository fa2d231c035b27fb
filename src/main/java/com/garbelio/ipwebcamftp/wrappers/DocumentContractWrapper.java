/*
 * Exposes the static helpers of the platform DocumentsContract class through instance methods that
 * call them by reflection. While the class is loading, the static block looks up DocumentsContract
 * once and, if it is present, init_methods caches each helper in a static Method field that all
 * instances share. Each wrapper passes its arguments to the cached Method with the obj receiver
 * and casts the result. An exception thrown inside the platform method comes back as a
 * RuntimeException that carries the original cause. Access and argument errors are caught
 * silently, so the wrapper returns its default value.
 */
package com.garbelio.ipwebcamftp.wrappers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DocumentContractWrapper {
	final static private String TAG = "DocumentContractWrapper";
	/**
	 * Stays null when the class lookup fails, and every getMethod call in init_methods depends on
	 * it.
	 */
	public static Class documentContractCls = null;
	/**
	 * Passed as the receiver to every invoke and never reassigned in this class; reflection
	 * ignores the receiver when the target method is static.
	 */
	Object obj = null;
	/**
	 * The static block clears this only when DocumentsContract cannot be found. Its initializer
	 * runs before that block because Java runs static initializers in textual order and this field
	 * comes first.
	 */
	public static boolean hasDocumentContract = true; 

	// DocumentsContract is resolved by reflection so the app still loads where it is missing
	static {
		try {
			documentContractCls = Class
					.forName("android.provider.DocumentsContract");
		} catch (ClassNotFoundException e) {
			hasDocumentContract = false;
			Log.e(TAG, "No DocumentContract", e);
		}
		// This guard matters because init_methods calls getMethod on documentContractCls, which
		// would throw NullPointerException during class initialization if the class was not found.
		if (hasDocumentContract) {
			init_methods();
		}
	}

	/**
	 * Every wrapper below follows the same pattern: invoke the cached Method, unwrap
	 * InvocationTargetException so the caller sees the real cause, and return rv. rv keeps its
	 * default (null here) when IllegalAccessException or IllegalArgumentException is caught.
	 */
	public android.net.Uri buildChildDocumentsUri(String authority,
			String parentDocumentId) {
		android.net.Uri rv = null;
		try {
			// The compiler does not check this cast, and a ClassCastException would not be caught
			// by any of the handlers below.
			rv = (android.net.Uri) m_buildChildDocumentsUri.invoke(obj,
					authority, parentDocumentId);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			// getTargetException returns the exception the platform method itself threw, not the
			// reflective wrapper around it.
			throw new RuntimeException("Exception in buildChildDocumentsUri",
					e.getTargetException());
		}
		return rv;
	}

	/**
	 * This variant takes a tree URI instead of an authority, which matches the Uri, String
	 * signature looked up in init_methods.
	 */
	public android.net.Uri buildChildDocumentsUriUsingTree(
			android.net.Uri treeUri, String parentDocumentId) {
		android.net.Uri rv = null;
		try {
			rv = (android.net.Uri) m_buildChildDocumentsUriUsingTree.invoke(
					obj, treeUri, parentDocumentId);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException(
					"Exception in buildChildDocumentsUriUsingTree",
					e.getTargetException());
		}
		return rv;
	}

	/**
	 * Arguments are forwarded as authority first and document id second, the same order as the
	 * String, String lookup.
	 */
	public android.net.Uri buildDocumentUri(String authority, String documentId) {
		android.net.Uri rv = null;
		try {
			rv = (android.net.Uri) m_buildDocumentUri.invoke(obj, authority,
					documentId);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception in buildDocumentUri",
					e.getTargetException());
		}
		return rv;
	}

	public android.net.Uri buildDocumentUriUsingTree(android.net.Uri treeUri,
			String documentId) {
		android.net.Uri rv = null;
		try {
			rv = (android.net.Uri) m_buildDocumentUriUsingTree.invoke(obj,
					treeUri, documentId);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception in buildDocumentUriUsingTree",
					e.getTargetException());
		}
		return rv;
	}

	/**
	 * This takes a root id as its second argument rather than a document id, but the forwarding
	 * and error handling are identical.
	 */
	public android.net.Uri buildRecentDocumentsUri(String authority,
			String rootId) {
		android.net.Uri rv = null;
		try {
			rv = (android.net.Uri) m_buildRecentDocumentsUri.invoke(obj,
					authority, rootId);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException(
					"Exception in buildRecentDocumentsUri",
					e.getTargetException());
		}
		return rv;
	}

	public android.net.Uri buildRootUri(String authority, String rootId) {
		android.net.Uri rv = null;
		try {
			rv = (android.net.Uri) m_buildRootUri.invoke(obj, authority, rootId);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception in buildRootUri",
					e.getTargetException());
		}
		return rv;
	}

	/**
	 * This is the only single-argument builder, and it matches the one-String lookup in
	 * init_methods.
	 */
	public android.net.Uri buildRootsUri(String authority) {
		android.net.Uri rv = null;
		try {
			rv = (android.net.Uri) m_buildRootsUri.invoke(obj, authority);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception in buildRootsUri",
					e.getTargetException());
		}
		return rv;
	}

	/**
	 * The three strings are forwarded positionally as authority, root id and query, so swapping
	 * them would still type-check but build a different URI.
	 */
	public android.net.Uri buildSearchDocumentsUri(String authority,
			String rootId, String query) {
		android.net.Uri rv = null;
		try {
			rv = (android.net.Uri) m_buildSearchDocumentsUri.invoke(obj,
					authority, rootId, query);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException(
					"Exception in buildSearchDocumentsUri",
					e.getTargetException());
		}
		return rv;
	}

	public android.net.Uri buildTreeDocumentUri(String authority,
			String documentId) {
		android.net.Uri rv = null;
		try {
			rv = (android.net.Uri) m_buildTreeDocumentUri.invoke(obj,
					authority, documentId);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception in buildTreeDocumentUri",
					e.getTargetException());
		}
		return rv;
	}

	/**
	 * The four arguments go through in the order of the lookup signature: resolver, parent URI,
	 * MIME type, display name.
	 */
	public android.net.Uri createDocument(ContentResolver resolver,
			android.net.Uri parentDocumentUri, String mimeType, String displayName) {
		android.net.Uri rv = null;
		try {
			rv = (android.net.Uri) m_createDocument.invoke(obj, resolver,
					parentDocumentUri, mimeType, displayName);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception in createDocument",
					e.getTargetException());
		}
		return rv;
	}

	public boolean deleteDocument(ContentResolver resolver, android.net.Uri documentUri) {
		boolean rv = false;
		try {
			// invoke returns the primitive boolean result boxed, so it is cast to Boolean and
			// auto-unboxed into rv. rv stays false when an access or argument error is swallowed.
			rv = (Boolean) m_deleteDocument.invoke(obj, resolver, documentUri);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception in deleteDocument",
					e.getTargetException());
		}
		return rv;
	}

	/**
	 * This works the opposite way from the builders: it takes a URI and returns the id string
	 * extracted from it, or null when an access or argument error is swallowed.
	 */
	public java.lang.String getDocumentId(android.net.Uri documentUri) {
		java.lang.String rv = null;
		try {
			rv = (String) m_getDocumentId.invoke(obj, documentUri);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception in getDocumentId",
					e.getTargetException());
		}
		return rv;
	}

	public java.lang.String getRootId(android.net.Uri rootUri) {
		java.lang.String rv = null;
		try {
			rv = (String) m_getRootId.invoke(obj, rootUri);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception in getRootId",
					e.getTargetException());
		}
		return rv;
	}

	/**
	 * This takes a search URI, such as one produced by buildSearchDocumentsUri, and returns the
	 * query string held in it.
	 */
	public java.lang.String getSearchDocumentsQuery(
			android.net.Uri searchDocumentsUri) {
		java.lang.String rv = null;
		try {
			rv = (String) m_getSearchDocumentsQuery.invoke(obj,
					searchDocumentsUri);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException(
					"Exception in getSearchDocumentsQuery",
					e.getTargetException());
		}
		return rv;
	}

	public java.lang.String getTreeDocumentId(android.net.Uri documentUri) {
		java.lang.String rv = null;
		try {
			rv = (String) m_getTreeDocumentId.invoke(obj, documentUri);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception in getTreeDocumentId",
					e.getTargetException());
		}
		return rv;
	}

	/**
	 * Unlike the other helpers, this one needs a Context rather than a ContentResolver, matching
	 * the Context, Uri lookup.
	 */
	public boolean isDocumentUri(android.content.Context context, android.net.Uri uri) {
		boolean rv = false;
		try {
			// As in deleteDocument, the boxed Boolean is unboxed into rv, which defaults to false.
			rv = (Boolean) m_isDocumentUri.invoke(obj, context, uri);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception in isDocumentUri",
					e.getTargetException());
		}
		return rv;
	}

	/**
	 * The resolver, document URI and new display name are forwarded in the order of the
	 * three-parameter lookup.
	 */
	public android.net.Uri renameDocument(ContentResolver resolver,
			android.net.Uri documentUri, String displayName) {
		android.net.Uri rv = null;
		try {
			rv = (android.net.Uri) m_renameDocument.invoke(obj, resolver,
					documentUri, displayName);
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {
			throw new RuntimeException("Exception in renameDocument",
					e.getTargetException());
		}
		return rv;
	}

	/**
	 * These are the cached handles that init_methods fills in, and each one stays null when its
	 * method is absent on the running platform. They have no initializer on purpose: static
	 * initialization runs in textual order after the static block, so an explicit null initializer
	 * here would erase the values the block just set.
	 */
	static Method m_buildChildDocumentsUri;
	static Method m_buildChildDocumentsUriUsingTree;
	static Method m_buildDocumentUri;
	static Method m_buildDocumentUriUsingTree;
	static Method m_buildRecentDocumentsUri;
	static Method m_buildRootUri;
	static Method m_buildRootsUri;
	static Method m_buildSearchDocumentsUri;
	static Method m_buildTreeDocumentUri;
	static Method m_createDocument;
	static Method m_deleteDocument;
	static Method m_getDocumentId;
	static Method m_getRootId;
	static Method m_getSearchDocumentsQuery;
	static Method m_getTreeDocumentId;
	static Method m_isDocumentUri;
	static Method m_renameDocument;

	/**
	 * Each helper is looked up by name and exact parameter types, and getMethod finds public
	 * methods, static ones included. Every lookup has its own try block, so one missing method
	 * does not stop the others from being cached.
	 */
	static void init_methods() {
		try {
			m_buildChildDocumentsUri = documentContractCls.getMethod(
					"buildChildDocumentsUri", String.class, String.class);
		} catch (NoSuchMethodException e) {
			// Logged at info level because a missing method only leaves its own field null, while
			// the rest of the wrapper keeps working.
			Log.i(TAG, "buildChildDocumentsUri not supported");
		}
		try {
			m_buildChildDocumentsUriUsingTree = documentContractCls.getMethod(
					"buildChildDocumentsUriUsingTree", Uri.class,
					String.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "buildChildDocumentsUriUsingTree not supported");
		}
		try {
			m_buildDocumentUri = documentContractCls.getMethod(
					"buildDocumentUri", String.class, String.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "buildDocumentUri not supported");
		}
		try {
			m_buildDocumentUriUsingTree = documentContractCls.getMethod(
					"buildDocumentUriUsingTree", Uri.class, String.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "buildDocumentUriUsingTree not supported");
		}
		try {
			m_buildRecentDocumentsUri = documentContractCls.getMethod(
					"buildRecentDocumentsUri", String.class, String.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "buildRecentDocumentsUri not supported");
		}
		try {
			m_buildRootUri = documentContractCls.getMethod("buildRootUri",
					String.class, String.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "buildRootUri not supported");
		}
		try {
			m_buildRootsUri = documentContractCls.getMethod("buildRootsUri",
					String.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "buildRootsUri not supported");
		}
		try {
			m_buildSearchDocumentsUri = documentContractCls.getMethod(
					"buildSearchDocumentsUri", String.class, String.class,
					String.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "buildSearchDocumentsUri not supported");
		}
		try {
			m_buildTreeDocumentUri = documentContractCls.getMethod(
					"buildTreeDocumentUri", String.class, String.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "buildTreeDocumentUri not supported");
		}
		try {
			// The parameter types must match exactly; any different list throws
			// NoSuchMethodException and leaves m_createDocument null.
			m_createDocument = documentContractCls.getMethod("createDocument",
					ContentResolver.class, Uri.class, String.class,
					String.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "createDocument not supported");
		}
		try {
			m_deleteDocument = documentContractCls.getMethod("deleteDocument",
					ContentResolver.class, Uri.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "deleteDocument not supported");
		}
		try {
			m_getDocumentId = documentContractCls.getMethod("getDocumentId",
					Uri.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "getDocumentId not supported");
		}
		try {
			m_getRootId = documentContractCls.getMethod("getRootId", Uri.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "getRootId not supported");
		}
		try {
			m_getSearchDocumentsQuery = documentContractCls.getMethod(
					"getSearchDocumentsQuery", Uri.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "getSearchDocumentsQuery not supported");
		}
		try {
			m_getTreeDocumentId = documentContractCls.getMethod(
					"getTreeDocumentId", Uri.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "getTreeDocumentId not supported");
		}
		try {
			m_isDocumentUri = documentContractCls.getMethod("isDocumentUri",
					Context.class, Uri.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "isDocumentUri not supported");
		}
		try {
			// This is the last lookup, and like the others its failure only logs a message and
			// leaves m_renameDocument null.
			m_renameDocument = documentContractCls.getMethod("renameDocument",
					ContentResolver.class, Uri.class, String.class);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "renameDocument not supported");
		}
	}
}
