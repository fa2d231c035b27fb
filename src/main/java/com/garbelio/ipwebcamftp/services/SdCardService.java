/*
 * Exposes granted Storage Access Framework document trees to other components as a bound Android
 * service that speaks the fileworks binder interfaces. A client binds, then calls getFileManager
 * with an encrypted token. The token is decrypted and parsed as JSON, and its URI is matched
 * against the app's persisted URI grants, which are reached through reflection. Read and write
 * permission is then re-taken before an SdCardMgr is built for that tree. SdCardMgr turns relative
 * paths of display names into document ids by querying children level by level. It hands out
 * listers, stats and stream-backed file operations that all share its root URI and content
 * resolver.
 */
package com.garbelio.ipwebcamftp.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garbelio.commontools.JsonStaticStorage;
import com.garbelio.commontools.StaticStorage;
import com.garbelio.fileworks.IFileLister;
import com.garbelio.fileworks.IFileManager;
import com.garbelio.fileworks.IFileOperations;
import com.garbelio.fileworks.IFileService;
import com.garbelio.fileworks.IFileStat;
import com.garbelio.ipwebcamftp.TokenEncryption;
import com.garbelio.ipwebcamftp.activities.SdCardFileworksAuth;
import com.garbelio.ipwebcamftp.wrappers.DocumentContractWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class SdCardService extends Service
{
    private static final String TAG = "SdCardService";

    /*
    Calls ContentResolver.takePersistableUriPermission through reflection, so that the
    service still loads on platforms where the method does not exist.
    */
    public static  boolean takePersistableUriPermission(ContentResolver resolver, Uri fileuri, int permission_flags)
    {
        Method takePersistableUriPermission = null;
        boolean ret = true;

        try
        {
            // The method is looked up on the runtime class of the resolver; if the platform lacks
            // it, the NoSuchMethodException branch returns false without granting anything.
            takePersistableUriPermission = resolver.getClass().getMethod("takePersistableUriPermission", Uri.class, int.class);
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
            return false;
        }

        try
        {
            // InvocationTargetException wraps anything the real method throws, such as a refusal
            // for a URI the app holds no grant for, and turns it into false; true is returned only
            // when the call completed.
            takePersistableUriPermission.invoke(resolver, fileuri, permission_flags);
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            ret = false;
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Returns the URIs of the app's persisted permissions by calling getPersistedUriPermissions
     * and then each entry's getUri, both through reflection. Null means the lookup could not run:
     * the method is missing, the call failed, the list was null, or getUri was not found. An empty
     * array means there are no grants, and an entry whose getUri call fails stays null in the
     * array.
     */
    public static Uri[] getPersistedUris(ContentResolver resolver)
    {
        Uri[] ret = null;
        Method getPersistedUriPermissions;

        try
        {
             getPersistedUriPermissions = resolver.getClass().getMethod("getPersistedUriPermissions");
        }
        catch(NoSuchMethodException nsme)
        {
            return ret;  //Not available.
        }

        List<?> p;
        try
        {
            p = (List<?>)getPersistedUriPermissions.invoke(resolver);
            if (p == null)
                return null;
        }
        catch(IllegalAccessException iae)
        {
            return ret;
        }
        catch(InvocationTargetException ite)
        {
            return ret;
        }

        ret = new Uri[p.size()];
        if (p.size() != 0)
        {
            Method getUriMethod;
            try
            {
                // getUri is resolved once from the first element's class and reused for every
                // entry, so all elements are expected to share that class.
                getUriMethod = p.get(0).getClass().getMethod("getUri");
            }
            catch (NoSuchMethodException e)
            {
                return null;
            }

            for (int i = 0; i < p.size(); ++i)
            {
                try
                {
                    ret[i] = (Uri)getUriMethod.invoke(p.get(i));
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Each bind returns a new IFileService stub whose only operation, getFileManager, turns an
     * encrypted token into a manager for one granted document tree.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new IFileService.Stub()
        {
            @Override
            public IFileManager getFileManager(String key) throws RemoteException
            {
                ContentResolver resolver = getContentResolver();
                // The key is decrypted before parsing, and only the first record read from it
                // (index 0) decides what happens below.
                String decryptedString = TokenEncryption.decrypt(key);

                //We need to read in our entire token, and then select the first token we find that
                //provides us with the source tree.
                StaticStorage tokenInput = StaticStorage.createFromArray(null, null, JsonStaticStorage.equivalentKeys(SdCardFileworksAuth.JsonDataDescriptor));
                // Fills tokenInput from the decrypted JSON, using the same descriptor that defined
                // its keys.
                JsonStaticStorage.fromString(decryptedString, tokenInput, SdCardFileworksAuth.JsonDataDescriptor);

                //So if we don't have the right token...
                if (!tokenInput.get(0, SdCardFileworksAuth.TokenType).equals("doc"))
                    return null;

                // Only tokens of type "doc" reach this line; the URI string is compared verbatim
                // with Uri.toString() of each grant, so a differently encoded form of the same
                // tree does not match.
                String uristr = tokenInput.get(0, SdCardFileworksAuth.UriKey);

                //Find all persisted URIs.
                Uri[] persistedUris = getPersistedUris(resolver);

                //If we have persisted URIs, find the one we want.
                if (persistedUris != null)
                {
                    Uri selectedUri = null;
                    //Find the correct Uri, and set default rw permission for it.
                    for(Uri uri : persistedUris)
                    {
                        if (uristr.equals(uri.toString()))
                        {
                            selectedUri = uri;
                            break;
                        }
                    }

                    //If the URI obtained is correct...
                    if (selectedUri != null)
                    {
                        try
                        {
                            //Set default permissions...
                            boolean s = takePersistableUriPermission(resolver, selectedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            // A false result from the reflective call, including a refusal thrown
                            // by the platform, ends the call with null before any manager is
                            // built.
                            if (!s)
                                return null;

                            // The constructor throws when document contract support is missing or
                            // the root listing fails; the catch logs this and falls through to the
                            // final null.
                            return new SdCardMgr(selectedUri, resolver);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Log.w(TAG, "Uri not found");
                    }
                }

                //We were unable to get a usable Uri
                return null;
            }
        };
    }


    /**
     * Implements IFileManager over one document tree. A relative path is an array of display names
     * resolved from the tree root one child query at a time, and files are read or written through
     * content-resolver streams on document URIs built from the resolved ids.
     */
    public static class SdCardMgr extends IFileManager.Stub
    {
        private static final String TAG = "SdCardService";

        /**
         * Wraps a child-document cursor with a client-side filter: a row is kept only when each
         * named column's string equals the value at the same index in values.
         */
        class QueryCursor
        {
            private final String[] values;
            private final Cursor cursor;
            private int[] colids;

            QueryCursor(String[] columns, String[] values, Cursor cursor)
            {
                this.cursor = cursor;
                
                colids = null;
                if (columns != null)
                {
                    colids = new int[columns.length];
                    for(int i=0;i<columns.length;++i)
                    {
                        // Column indices are resolved once here so next() does not look them up
                        // per row; columns and values must have the same length.
                        colids[i] = this.getColumnIndex(columns[i]);
                    }
                }

                this.values = values;
            }

            long getLong(int columnId) { return this.cursor.getLong(columnId); }

            String getString(int columnId) { return this.cursor.getString(columnId); }

            int getColumnIndex(String column) { return this.cursor.getColumnIndex(column); }

            /**
             * Skips rows that fail the filter, returns true on the first match and false once the
             * cursor is exhausted; with no filter columns, every row matches. Example: the filter
             * mime_type=directory and _display_name=DCIM skips a file named DCIM and stops on the
             * folder.
             */
            boolean next()
            {
                while (cursor.moveToNext())
                {
                    boolean match = true;
                    if (colids != null)
                    {
                        for (int i = 0; i < colids.length; ++i)
                        {
                            String s = this.getString(colids[i]);
                            if (!s.equals(values[i]))
                            {
                                match = false;
                                break;
                            }
                        }
                    }

                    if (match)
                        return true;
                }

                return false;
            }

            void close()
            {
                cursor.close();
            }
        }

        /**
         * Left null, so queryChildren passes a null projection and the provider returns all its
         * columns, which every getColumnIndex lookup in this class relies on.
         */
        String[] columnsOfInterest = null;

        /**
         * These are the document provider column names and directory MIME type, matched by plain
         * string comparison in QueryCursor and listFiles.
         */
        final String COLUMN_MIME_TYPE = "mime_type";
        final String COLUMN_DOCUMENT_ID = "document_id";
        final String COLUMN_LAST_MODIFIED = "last_modified";
        final String COLUMN_DISPLAY_NAME = "_display_name";
        final String COLUMN_FLAGS = "flags";
        final String MIME_TYPE_DIR = "vnd.android.document/directory";

        private final Uri rootUri;
        private final ContentResolver resolver;
        DocumentContractWrapper contract;

        /**
         * Refuses platforms without document contract support, then lists the tree root as a check
         * that the granted URI can actually be queried; that listing is closed at once.
         */
        public SdCardMgr(Uri fileUri, ContentResolver resolver) throws Exception
        {
            if (!DocumentContractWrapper.hasDocumentContract)
                throw new Exception("DocumentContract is not supported");

            rootUri = fileUri;
            this.resolver = resolver;
            contract = new DocumentContractWrapper();

            IFileLister lister = this.listFiles(new String[0]);
            if (lister == null)
                throw new Exception("DocumentContract sanity check failed");
            lister.close();
        }

        /**
         * Queries the children of docId within rootUri's tree and wraps the cursor with the given
         * filter, returning null when the resolver gives no cursor. The caller owns the returned
         * cursor and must close it.
         */
        QueryCursor queryChildren(String docId, String[] fieldName, String[] fieldValues)
        {
            Uri childrenUri = contract.buildChildDocumentsUriUsingTree(rootUri, docId);
            Cursor c = resolver.query(childrenUri, this.columnsOfInterest, null, null, null);
            QueryCursor qc = null;
            if (c != null)
            {
                qc = new QueryCursor(fieldName, fieldValues, c);
            }
            return qc;
        }

        /**
         * Resolves one path step by returning the document id of the child directory of
         * startingPoint whose display name equals name. It throws if the query fails or no such
         * directory exists, and files with that name are skipped by the MIME filter.
         */
        String navigateDir(String startingPoint, String name) throws Exception
        {
            QueryCursor c = queryChildren(startingPoint, new String[]{COLUMN_MIME_TYPE, COLUMN_DISPLAY_NAME}, new String[]{MIME_TYPE_DIR, name});
            if (c == null)
                throw new Exception("Subdirectory query '" + name + "' returned null");

            if (!c.next())
            {
                c.close();
                throw new Exception("Subdirectory does not exist: '" + name + "'");
            }

            // The index is looked up on the underlying cursor, since document_id is not one of the
            // filter columns.
            int idIndex = c.getColumnIndex(COLUMN_DOCUMENT_ID);
            String ret = c.getString(idIndex);
            c.close();
            return ret;
        }

        String navigateDir(String[] path)
        {
            return navigateDir(path, 0, path.length);
        }

        /**
         * Walks len names starting at path[startOffset], beginning at the tree's root document id
         * and swapping in each child id in turn; any failed step returns null. Example: path
         * {"DCIM","cam"} with offset 0 and len 2 goes from the root id to DCIM's id to cam's id,
         * while len 0 returns the root id itself.
         */
        String navigateDir(String[] path, int startOffset, int len)
        {
            String startingPoint = contract.getTreeDocumentId(rootUri);

            for (int i = 0; i < len; ++i)
            {
                String subdir = path[startOffset + i];
                try
                {
                    startingPoint = navigateDir(startingPoint, subdir);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }

            return startingPoint;
        }

        /**
         * A snapshot of one listed child: its relative path, directory flag, modification time and
         * document id, all taken from the cursor row when the lister produced it.
         */
        private class SdFileStat extends IFileStat.Stub
        {
            private final String[] path;
            private final boolean isDir;
            private final long modTime;
            String documentId;

            @Override
            public String getProperty(String propName) throws RemoteException
            {
                return null;
            }

            @Override
            public boolean setProperty(String propName, String propData) throws RemoteException
            {
                return false;
            }

            public SdFileStat(String[] relFilenameParts, String displayName, boolean isDir, long modTime, String documentId)
            {
                // Extends the parent path by one slot for the child's display name; for parent
                // {"a"} and name "b.jpg" the result is {"a","b.jpg"}.
                this.path = Arrays.copyOf(relFilenameParts, relFilenameParts.length + 1);
                this.path[relFilenameParts.length] = displayName;
                this.isDir = isDir;
                this.modTime = modTime;
                this.documentId = documentId;
            }

            /**
             * The document URI is rebuilt from rootUri and the stored id on each use.
             */
            Uri getUri()
            {
                return contract.buildDocumentUriUsingTree(rootUri, documentId);
            }

            @Override
            public String[] getRelFilenameParts() throws RemoteException
            {
                return path;
            }

            @Override
            public boolean isDirectory() throws RemoteException
            {
                return isDir;
            }

            @Override
            public IFileOperations open(int mode) throws RemoteException
            {
                try
                {
                    // Mode bits are interpreted by SdFileOperations; a failed open reaches the
                    // caller as null.
                    return new SdFileOperations(getUri(), mode);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public boolean remove() throws RemoteException
            {
                // Deletes through the document URI and passes the wrapper's result straight back.
                return contract.deleteDocument(resolver, getUri());
            }

            @Override
            public long getModifiedTime() throws RemoteException
            {
                return modTime;
            }
        }

        /**
         * Resolves startRelPath to a directory id and returns a lister over all its children,
         * unfiltered; an empty path lists the tree root. The cursor stays open until the lister's
         * close(), which the caller must call.
         */
        @Override
        public IFileLister listFiles(final String[] startRelPath) throws RemoteException
        {
            String docId = navigateDir(startRelPath);
            // A directory that does not exist has no listing.
            if (docId == null)
                return null;

            final QueryCursor cursor = queryChildren(docId, null, null);
            if (cursor == null)
            {
                Log.w(TAG, "Directory found, but found no children.");
                return null;
            }

            // The indices are taken once and captured by the lister; they rely on the null
            // projection returning these columns.
            final int display_column_id = cursor.getColumnIndex(COLUMN_DISPLAY_NAME);
            final int mime_column_id = cursor.getColumnIndex(COLUMN_MIME_TYPE);
            final int modified_column_id = cursor.getColumnIndex(COLUMN_LAST_MODIFIED);
            final int docId_id = cursor.getColumnIndex(COLUMN_DOCUMENT_ID);

            return new IFileLister.Stub()
            {
                @Override
                public IFileStat next() throws RemoteException
                {
                    if (!cursor.next())
                    {
                        return null;
                    }

                    // The directory flag is true only when the row's MIME type equals the
                    // directory type; each stat gets its own copy of startRelPath extended by the
                    // child's name.
                    return new SdFileStat(startRelPath, cursor.getString(display_column_id), MIME_TYPE_DIR.equals(cursor.getString(mime_column_id)), cursor.getLong(modified_column_id), cursor.getString(docId_id));
                }

                @Override
                public void close() throws RemoteException
                {
                    cursor.close();
                }
            };
        }

        /**
         * Gives sequential stream access to one document. It holds at most one of an input or
         * output stream, opened in the constructor or lazily on the first read or write, and
         * counts the bytes moved in pos.
         */
        private class SdFileOperations extends IFileOperations.Stub
        {
            private final Uri uri;
            private InputStream inputStream;
            private OutputStream outputStream;
            private long pos;

            /**
             * Bit value 2 opens for writing and 1 for reading. With both set (3), the output
             * opens, the input is refused because only one direction is allowed, the output is
             * closed and the exception propagates. With neither set, nothing opens until the first
             * read or write.
             */
            public SdFileOperations(Uri docuri, int modeBits) throws Exception
            {
                this.uri = docuri;

                //Bit 2: open for writing
                if ((modeBits & 2) != 0)
                {
                    ensureOutputStream();
                }

                //Bit 1: open for reading
                if ((modeBits & 1) != 0)
                {
                    try
                    {
                        ensureInputStream();
                    }
                    catch (Exception e)
                    {
                        // Refused next to a write: the output stream opened above is closed.
                        close();
                        throw e;
                    }
                }
            }

            @Override
            public boolean addCategory(String category) throws RemoteException
            {
                return false;
            }

            /**
             * Opens the write stream once and refuses if reading has already started on this
             * object; FileNotFoundException becomes a plain Exception for the callers.
             */
            void ensureOutputStream() throws Exception
            {
                if (outputStream == null)
                {
                    if (inputStream != null)
                    {
                        throw new Exception("Cannot open file for RW");
                    }

                    try
                    {
                        // "w" alone leaves the old tail of a longer file; "t" truncates it.
                        outputStream = resolver.openOutputStream(uri, "wt");
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        throw new Exception("File not found");
                    }
                }
            }

            /**
             * Opens the read stream once and refuses if writing has already started on this
             * object, mirroring ensureOutputStream.
             */
            void ensureInputStream() throws Exception
            {
                if (inputStream == null)
                {
                    if (outputStream != null)
                    {
                        throw new Exception("Cannot open file for RW");
                    }

                    try
                    {
                        inputStream = resolver.openInputStream(uri);
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        throw new Exception("File not found");
                    }
                }
            }

            /**
             * Opens for reading on demand and returns -1 at end of stream, on an open refusal (for
             * example after a write) or on an I/O error; pos grows only by the bytes actually
             * read.
             */
            @Override
            public int read(byte[] b, int off, int len) throws RemoteException
            {
                try
                {
                    ensureInputStream();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return -1;
                }

                try
                {
                    len = inputStream.read(b, off, len);
                    if (len >= 0)
                        pos += len;
                    return len;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return -1;
                }
            }

            /**
             * Opens for writing on demand and writes all len bytes. On success len is returned and
             * added to pos; on failure -1 is returned and pos is unchanged.
             */
            @Override
            public int write(byte[] b, int off, int len) throws RemoteException
            {
                try
                {
                    ensureOutputStream();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return -1;
                }

                try
                {
                    outputStream.write(b, off, len);
                }
                catch (IOException e)
                {
                    return -1;
                }

                pos += len;
                return len;
            }

            @Override
            public int seek(long pos, int whence) throws RemoteException
            {
                //Seeking is not supported.
                return -1;
            }

            /**
             * Returns the running byte count from read and write, which is the stream's position
             * from its start because seek is refused.
             */
            @Override
            public long tell() throws RemoteException
            {
                return pos;
            }

            /**
             * Closes whichever stream is open; errors while closing are only logged.
             */
            @Override
            public void close() throws RemoteException
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Creates or reopens the last element of relativeFileParts inside the directory named by
         * the elements before it. Example: {"DCIM","a.jpg"} resolves DCIM, then looks for a child
         * named a.jpg; if none exists, it creates an application/octet-stream document and opens
         * it with modeHints. An empty path, a missing parent or a failed query gives null.
         */
        @Override
        public IFileOperations newFile(String[] relativeFileParts, int modeHints) throws RemoteException
        {
            if (relativeFileParts.length == 0)
                return null;

            String docId = navigateDir(relativeFileParts, 0, relativeFileParts.length - 1);
            // The parent directory does not exist.
            if (docId == null)
                return null;
            Uri docIdUri = contract.buildDocumentUriUsingTree(rootUri, docId);
            String fileName = relativeFileParts[relativeFileParts.length - 1];

            //Need to open the directory and see if that file exists.
            QueryCursor cur = queryChildren(docId, new String[]{COLUMN_DISPLAY_NAME}, new String[] {fileName});
            if (cur == null)
                return null;

            //If it does exist...
            if (cur.next())
            {
                // An existing name is reused only when bit value 4 is set, and a file and a
                // directory alike count, since only the display name is filtered. Writing then
                // opens with "wt", which truncates.
                int col_docid = cur.getColumnIndex(COLUMN_DOCUMENT_ID);

                //And it is marked for truncation (bit 4)
                if ((modeHints & 4) != 0)
                {
                    try
                    {
                        Uri uri = contract.buildDocumentUriUsingTree(rootUri, cur.getString(col_docid));
                        return new SdFileOperations(uri, modeHints);
                    }
                    catch(Exception e)
                    {
                        return null;
                    }
                    finally
                    {
                        // The finally block closes the query cursor after the return value has
                        // been built, on both the success path and the failure path.
                        cur.close();
                    }
                }

                //Already exists and truncation was not requested, so we fail
                cur.close();
                Log.w(TAG, "File already exists: " + fileName);
                return null;
            }

            //Can't use cur anymore.
            cur.close();

            //Okay, attempt to add the file
            Uri fileUri = contract.createDocument(resolver, docIdUri, "application/octet-stream", fileName);

            // A null URI or a failed open both end in null; a document that was created but could
            // not be opened is left in place.
            if (fileUri != null)
            {
                try
                {
                    return new SdFileOperations(fileUri, modeHints);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Creates the last path element as a directory under the resolved parent. An empty path
         * counts as success because it names the tree root, while any existing child with the same
         * display name, file or directory, makes the call fail.
         */
        @Override
        public boolean newDirectory(String[] relativeFileParts) throws RemoteException
        {
            if (relativeFileParts.length == 0)
                return true;

            String docId = navigateDir(relativeFileParts, 0, relativeFileParts.length - 1);
            String fileName = relativeFileParts[relativeFileParts.length - 1];

            if (docId == null || fileName == null)
                return false;

            QueryCursor cur = queryChildren(docId, new String[]{COLUMN_DISPLAY_NAME}, new String[] {fileName});
            if (cur.next())
            {
                cur.close();
                Log.w(TAG, "Directory already exists: " + fileName);
                return false;
            }
            cur.close();

            Uri baseUri = contract.buildDocumentUriUsingTree(rootUri, docId);
            Uri createdDoc = contract.createDocument(resolver, baseUri, MIME_TYPE_DIR, fileName);
            if (createdDoc == null)
                return false;
            return true;
        }

        /**
         * Advertises the operations this manager implements: write, read, list, remove and nested
         * paths.
         */
        @Override
        public String[] getSupportedTraits() throws RemoteException
        {
            return new String[] { "com.garbelio.fileworks.TRAIT_WRITE", "com.garbelio.fileworks.TRAIT_READ", "com.garbelio.fileworks.TRAIT_LIST", "com.garbelio.fileworks.TRAIT_REMOVE", "com.garbelio.fileworks.TRAIT_NESTING" };
        }

        /**
         * Every write goes straight to the provider through its stream, so there is nothing
         * pending to commit.
         */
        @Override
        public boolean commitTransaction() throws RemoteException
        {
            //No support for transactions needed.
            return true;
        }
    }
}
