/*
 * Serves one local folder through the documents-provider calls: most calls turn a document id into
 * a file under the folder, and the queries build in-memory cursors with one row per file from that
 * file's attributes.
 */
package localstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the device's storage: a DocumentsProvider over one local folder, which the test or
 * example sets in {@link #folder} and registers under {@link #AUTHORITY}, as Android would. The
 * root's document id is "root"; a file's id is "root/" and its path in the folder.
 */
public class LocalFolderProvider extends DocumentsProvider {
	public static final String AUTHORITY = "localstorage.documents";
	public static final String ROOT_ID = "root";
	public static File folder;

	private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
			Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
	private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
			Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED,
			Document.COLUMN_FLAGS, Document.COLUMN_SIZE, MediaStore.MediaColumns.DATA};

	@Override
	public boolean onCreate() {
		return true;
	}

	private File file(String documentId) throws FileNotFoundException {
		if (!documentId.equals(ROOT_ID) && !documentId.startsWith(ROOT_ID + "/"))
			throw new FileNotFoundException(documentId);
		File f = new File(folder, documentId.substring(ROOT_ID.length()));
		if (!f.exists())
			throw new FileNotFoundException(documentId);
		return f;
	}

	/**
	 * Every file here is typed application/octet-stream whatever its extension, unlike Android's
	 * external storage provider, which gives a type based on the extension.
	 */
	private void addRow(MatrixCursor cursor, String documentId, File f) {
		cursor.newRow()
				.add(Document.COLUMN_DOCUMENT_ID, documentId)
				.add(Document.COLUMN_DISPLAY_NAME, f.getName())
				.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
				.add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
				.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE
						| (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE))
				.add(Document.COLUMN_SIZE, f.length())
				.add(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
		cursor.newRow()
				.add(Root.COLUMN_ROOT_ID, ROOT_ID)
				.add(Root.COLUMN_DOCUMENT_ID, ROOT_ID)
				.add(Root.COLUMN_TITLE, folder.getName())
				.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
		return cursor;
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
		addRow(cursor, documentId, file(documentId));
		return cursor;
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
			throws FileNotFoundException {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
		String[] names = file(parentDocumentId).list();
		Arrays.sort(names);
		for (String name : names)
			addRow(cursor, parentDocumentId + "/" + name, new File(file(parentDocumentId), name));
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
			throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName)
			throws FileNotFoundException {
		File f = new File(file(parentDocumentId), displayName);
		boolean made;
		try {
			made = Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile();
		} catch (IOException e) {
			made = false;
		}
		if (!made)
			throw new IllegalStateException("Cannot create " + f);
		return parentDocumentId + "/" + displayName;
	}

	@Override
	public void deleteDocument(String documentId) throws FileNotFoundException {
		if (!file(documentId).delete())
			throw new IllegalStateException("Cannot delete " + documentId);
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		return documentId.startsWith(parentDocumentId + "/");
	}
}
