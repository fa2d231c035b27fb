/*
 * Exposes an FTP server as a remote file manager through an Android bound service, configured by
 * an encrypted token. onBind returns a binder whose getFileManager decrypts the token and parses
 * it into a StaticStorage. If the first record's type is "ftp", it opens a connection, logs in and
 * moves to the configured directory. FtpUploader then shares one FTPClient across listing,
 * creating directories, removing entries and file streams. Each of these first returns to the root
 * recorded at login and then moves relative to it. A write stream's close waits for the server's
 * final reply and records a failure in storeFailed, which commitTransaction reports after
 * disconnecting.
 */
package com.garbelio.ipwebcamftp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.garbelio.commontools.JsonStaticStorage;
import com.garbelio.commontools.StaticStorage;
import com.garbelio.fileworks.IFileLister;
import com.garbelio.fileworks.IFileManager;
import com.garbelio.fileworks.IFileOperations;
import com.garbelio.fileworks.IFileService;
import com.garbelio.fileworks.IFileStat;
import com.garbelio.ipwebcamftp.TokenEncryption;
import com.garbelio.ipwebcamftp.fragments.FtpFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpService extends Service {
    final static private String TAG = "FtpService";
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder stub is made for each bind, and each getFileManager call builds a separate
        // uploader with its own connection.
        return new IFileService.Stub() {
            @Override
            public IFileManager getFileManager(String token) throws RemoteException {
                // Stays null, and null goes back to the caller, when the token is not an ftp
                // config or the connection setup throws.
                FtpUploader uploader = null;
                String configStr = TokenEncryption.decrypt(token);
                // The storage starts empty with keys taken from FtpFragment.JsonDescriptor; the
                // next line fills it from the decrypted string using the same descriptor.
                StaticStorage stor = StaticStorage
                    .createFromArray(null, null,
                        JsonStaticStorage.equivalentKeys(FtpFragment.JsonDescriptor));
                JsonStaticStorage.fromString(configStr, stor, FtpFragment.JsonDescriptor);
                // Only record 0 is used, and its TokenType must equal "ftp" exactly; an empty
                // storage gives a null manager.
                if (stor.count() >= 1 && "ftp".equals(stor.get(0, FtpFragment.TokenType))) {
                    try {
                        uploader = new FtpUploader(stor);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return uploader;
            }
        };
    }


    /**
     * One FTP session; every method below runs commands on the same client and changes its working
     * directory as it goes.
     */
    class FtpUploader extends IFileManager.Stub {
        String msg = null;
        StaticStorage config;
        /**
         * changeToDir uses this to join a slice of path parts into one path string for CWD.
         */
        SftpService.PathAdapter adapter;
        FTPClient client;
        private final String ftpRoot;
        // Set when the server did not store an uploaded file; commitTransaction reports it.
        volatile boolean storeFailed = false;


        /**
         * Order matters: connect, check the greeting reply, set passive mode, log in, set binary
         * type, CWD to the configured directory, then record PWD. Each failure disconnects before
         * throwing, so a failed setup does not keep the socket open.
         */
        FtpUploader(StaticStorage config) throws IOException{
            this.config = config;
            adapter = new SftpService.PathAdapter("");
            client = new FTPClient();
            client.connect(config.get(0, FtpFragment.FtpHost), config.get(0, FtpFragment.FtpPort));
            int reply = client.getReplyCode();

            if(!FTPReply.isPositiveCompletion(reply)) {
                disconnect();
                throw new IOException("Server refused connection");
            }
            client.enterLocalPassiveMode();
            if (! client.login(config.get(0, FtpFragment.FtpUser), config.get(0, FtpFragment.FtpPassword))) {
                disconnect();
                throw new IOException("FTP username/password incorrect");
            }
            // Transfer buffer of 1024000 bytes.
            client.setBufferSize(1024000);
            // Binary type keeps file bytes unchanged instead of converting line endings as ASCII
            // type would.
            client.setFileType(FTP.BINARY_FILE_TYPE);
            if (! client.changeWorkingDirectory(config.get(0, FtpFragment.FtpWorkingDir))) {
                disconnect();
                throw new IOException("Unable to change directory on server");
            }
            // The path reported by PWD becomes the root that every later operation returns to
            // before moving relative to it.
            ftpRoot = client.printWorkingDirectory();
            if (ftpRoot == null) {
                disconnect();
                throw new IOException("Ftp PWD failed");
            }
            // Listings include hidden entries as well.
            client.setListHiddenFiles(true);
        }

        void disconnect() {
            if (client != null) try {
                client.disconnect();
            } catch (IOException ignored) {
            }
        }

        // If PWD fails, keep reading replies until the 257 (PWD) reply shows up again.
        void resync() throws IOException {
            // A non-null PWD result means the replies are in step, and the loop is skipped.
            String wd = client.printWorkingDirectory();
            if (wd == null)
                while(wd == null || ! wd.startsWith("257")) {
                        client.getReply();
                        wd = client.getReplyString();
                }
        }

        void changeToRoot() throws Exception {
            _changeToRoot();
            resync();
        }

        /**
         * An empty root skips the CWD and leaves the current directory unchanged; a failed CWD
         * throws.
         */
        void _changeToRoot() throws Exception {
            if (!"".equals(ftpRoot)) if (!client.changeWorkingDirectory(ftpRoot)) {
                throw new Exception("Cannot change directory to root: "+ftpRoot);
            }
        }

        /**
         * Goes to the root, then to the path built from parts[from..to). An empty or "." path
         * stays at the root. For example, parts {"a","b","c.jpg"} with from 0 and to 2 enter the
         * path joined from "a" and "b".
         */
        void changeToDir(String[] relativeFileParts, int from, int to) throws Exception{
            _changeToRoot();
            String path = adapter.adaptPath(relativeFileParts, from, to);
            if (!"".equals(path) && !".".equals(path)) if (!client.changeWorkingDirectory(path)) {
                throw new Exception("Cannot change directory to parent "+path);
            }
            resync();
        }

        /**
         * Enters the parent of the last part and returns that bare name, which later commands use
         * relative to the new directory. An empty array cannot work because index -1 throws, so
         * callers check the length or catch Exception.
         */
        String changeToParent(String[] relativeFileParts) throws Exception{
            changeToDir(relativeFileParts, 0, relativeFileParts.length-1);
            return relativeFileParts[relativeFileParts.length-1];
        }

        @Override
        public IFileLister listFiles(final String[] startRelPath) throws RemoteException {
            try {
                changeToDir(startRelPath, 0, startRelPath.length);
            } catch (Exception e) {
                return null;
            }

            try {
                // The listing is read fully into memory here. Later directory changes made by open
                // or remove on one entry do not disturb the remaining entries.
                final FTPFile[] files = client.listFiles();
                if (files == null || files.length == 0) {
                    return null;
                }

                return new IFileLister.Stub() {
                    // Shared by all next calls; it also moves past the skipped "", "." and ".."
                    // entries.
                    int index = 0;
                    @Override
                    public IFileStat next() throws RemoteException {
                        while (index < files.length) {
                            final FTPFile file = files[index++];
                            if (!"".equals(file.getName()) &&
                                !".".equals(file.getName()) &&
                                !"..".equals(file.getName())) {
                                return new IFileStat.Stub() {

                                    @Override
                                    public String getProperty(String name) throws RemoteException {
                                        return null;
                                    }

                                    @Override
                                    public boolean setProperty(String name, String value) throws RemoteException {
                                        return false;
                                    }

                                    String[] getName(){
                                        // Builds a new array, so the caller's startRelPath is not
                                        // changed. For example, {"cam"} plus "x.jpg" gives
                                        // {"cam","x.jpg"}.
                                        String[] ret = Arrays.copyOf(startRelPath, startRelPath.length+1);
                                        ret[startRelPath.length] = file.getName();
                                        return ret;
                                    }


                                    @Override
                                    public String[] getRelFilenameParts() throws RemoteException {
                                        return getName();
                                    }

                                    @Override
                                    public boolean isDirectory() throws RemoteException {
                                        // Taken from the listing as it was read; links and unknown
                                        // types count as files here.
                                        return file.getType() == FTPFile.DIRECTORY_TYPE;
                                    }

                                    @Override
                                    public IFileOperations open(int mode) throws RemoteException {
                                        try {
                                            return new FtpFileStream(getRelFilenameParts(), mode);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return null;
                                        }
                                    }

                                    @Override
                                    public boolean remove() throws RemoteException {
                                        String dname;
                                        try {
                                            // The client moves into the parent, and RMD or DELE
                                            // then runs with the bare name.
                                            dname = changeToParent(getRelFilenameParts());
                                            if (dname == null) return false;
                                        } catch (Exception e) {
                                            return false;
                                        }
                                        boolean ret = false;
                                        try {
                                            // The type seen in the listing picks between RMD and
                                            // DELE; a server refusal gives false.
                                            ret = isDirectory() ?
                                                client.removeDirectory(dname) :
                                                client.deleteFile(dname);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        return ret;
                                    }

                                    @Override
                                    public long getModifiedTime() throws RemoteException {
                                        // 0 when the listing gave no date the parser could read.
                                        return file.getTimestamp() == null ? 0 : file.getTimestamp().getTimeInMillis();
                                    }
                                };
                            }
                        }
                        // null tells the caller the listing is exhausted.
                        return null;
                    }

                    @Override
                    public void close() throws RemoteException {

                    }
                };
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        public IFileOperations newFile(String[] relativeFileParts, int mode) throws RemoteException {
            // An empty path is refused here, because changeToParent would fail on index -1.
            if (relativeFileParts.length == 0) return null;
            try {
                return new FtpFileStream(relativeFileParts, mode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public boolean newDirectory(String[] relativeDirectoryParts) throws RemoteException {
            boolean ret = false;
            try{
                String dname = changeToParent(relativeDirectoryParts);
                ret = client.makeDirectory(dname);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        public String[] getSupportedTraits() throws RemoteException {
            return new String[0];
        }

        @Override
        public boolean commitTransaction() throws RemoteException {
            // Commit ends the session by disconnecting; nothing in this class reconnects. It
            // fails when an upload was not stored.
            disconnect();
            // storeFailed is never cleared, so one failed upload makes this commit and any later
            // commit on the same uploader return false.
            return !storeFailed;
        }

        /**
         * One data transfer on the shared client, either reading or writing; pos counts the bytes
         * moved and seeking is unsupported.
         */
        class FtpFileStream extends IFileOperations.Stub {
            private long pos = 0;
            private OutputStream outputStream;
            private InputStream inputStream;

            /**
             * Mode bit 2 takes precedence over bit 1. Mode 3 opens for writing only, mode 6 may
             * overwrite an existing file, and mode 2 on an existing file throws. A mode with
             * neither bit set opens no stream, so read and write both return -1.
             */
            FtpFileStream(String[] filePath, int mode) throws Exception {
                if (filePath == null) throw new Exception("Incorrect path");
                final String fname = changeToParent(filePath);
                // MDTM is the existence test: a null result, meaning no successful reply, is taken
                // to mean the file does not exist.
                String res = client.getModificationTime(fname);
                boolean exists = (res != null);

                // mode bit 1: read, bit 2: write, bit 4: rewrite existing file
                if ((mode & 2) != 0) {
                    if (exists && (mode & 4) == 0)
                        throw new Exception("Write to file requested on existing file without REWRITE flag");
                    // STOR opens a data connection. The client cannot run other commands until
                    // close ends it and reads the final reply.
                    outputStream = client.storeFileStream(fname);
                    if (outputStream == null) {
                        throw new Exception("Cannot store file: " + fname);
                    }
                } else
                if ((mode & 1) != 0) {
                    inputStream = client.retrieveFileStream(fname);
                    if (inputStream == null) {
                        throw new Exception("Cannot retr file: " + fname);
                    }
                }
            }

            @Override
            public boolean addCategory(String id) throws RemoteException {
                return false;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws RemoteException {
                // Without an input stream, for example when the stream was opened for writing,
                // this reports end of stream.
                if (inputStream == null) return -1;
                try {
                    final int ret = inputStream.read(buffer, offset, length);
                    // The -1 returned at end of stream is not added to pos.
                    if (ret >= 0) pos += ret;
                    return ret;
                } catch (IOException e) {
                    return -1;
                }
            }

            @Override
            public int write(byte[] buffer, int offset, int length) throws RemoteException {
                if (outputStream == null) return -1;
                try {
                    outputStream.write(buffer, offset, length);
                    // OutputStream.write either writes all the bytes or throws, so the full length
                    // is counted.
                    pos += length;
                    return length;
                } catch (IOException e) {
                    return -1;
                }
            }

            @Override
            public int seek(long pos, int seekWhere) throws RemoteException {
                return -1;
            }

            @Override
            public long tell() throws RemoteException {
                // Bytes moved so far; for example, writes of 4096 and 1000 bytes give 5096.
                return pos;
            }

            @Override
            public void close() throws RemoteException {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        // Closing the data stream marks the end of the file for the server, which
                        // then sends the transfer's final reply.
                        outputStream.close();

                        // Finish the transfer in the background, waiting at most 4 seconds.
                        Thread s = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // false means the final reply was not a positive completion,
                                    // so the upload counts as failed. storeFailed is volatile, so
                                    // the thread calling commitTransaction sees a value set here.
                                    if (!client.completePendingCommand())
                                        storeFailed = true;
                                } catch (IOException e) {
                                    storeFailed = true;
                                }
                            }
                        };
                        s.start();
                        try {
                            // After 4 seconds, or on interrupt, close returns while the thread may
                            // still be waiting. storeFailed can then be set after
                            // commitTransaction has already read it.
                            s.join(4000);
                        } catch (InterruptedException ignored) {
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed close of the data stream also counts as a failed upload.
                        storeFailed = true;
                    }
                }
            }
        }
    }
}
