/*
 * Exposes a remote SFTP directory as a file manager over an Android binder. Binding returns a
 * service whose getFileManager decrypts a token, reads the connection settings from it and opens a
 * JSch session and SFTP channel. The resulting SftpUploader resolves each relative path through
 * PathAdapter. It hands out SftpFileOps streams for reading, writing or appending, and
 * SftpFileLister iterators over directory entries, and all of them share one channel. An output
 * stream that fails to close sets a shared flag, and commitTransaction closes the channel and
 * session and reports that flag, so it must come after every file is closed.
 */
package com.garbelio.ipwebcamftp.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.garbelio.commontools.CommonUtils;
import com.garbelio.commontools.JsonStaticStorage;
import com.garbelio.commontools.StaticStorage;
import com.garbelio.fileworks.IFileLister;
import com.garbelio.fileworks.IFileManager;
import com.garbelio.fileworks.IFileOperations;
import com.garbelio.fileworks.IFileService;
import com.garbelio.fileworks.IFileStat;
import com.garbelio.ipwebcamftp.Consts;
import com.garbelio.ipwebcamftp.TokenEncryption;
import com.garbelio.ipwebcamftp.fragments.SftpFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Stack;

public class SftpService extends Service {
	private static final String TAG = "SftpService";
	
	public SftpService() {
	}
	
	/**
	 * One manager owns one logged-in session and channel for its whole life. The nested ops,
	 * lister and stat objects all use them, so none of them works after commitTransaction
	 * disconnects.
	 */
	static class SftpUploader extends IFileManager.Stub {
		StaticStorage config;
		JSch connection;
		Session session;
		ChannelSftp sftp;
		PathAdapter adapter;
		// Set when the server did not store an uploaded file; commitTransaction reports it.
		boolean storeFailed = false;
		
		class SftpFileOps extends IFileOperations.Stub {
			
			/**
			 * Bit flags combined in the mode argument: 6 is write plus overwrite, and 2 is write
			 * alone.
			 */
			static final int mode_read    = 1;
			static final int mode_write   = 2;
			static final int mode_overwrite   = 4;
			static final int mode_append   = 8;
			
			boolean doesExist;
			InputStream inputStream;
			OutputStream outputStream;
			/**
			 * Counts the bytes moved through read or write; tell reports it, while seek always
			 * answers -1.
			 */
			private long pos = 0;
			
			public SftpFileOps(String[] relFilenameParts, int mode, boolean doesExist) throws Exception {
				this.doesExist = doesExist;
				String path = adapter.adaptPath(relFilenameParts);
				if (path == null) {
					throw new Exception("Path is not valid!");
				}
				
				int sftpMode = 0;
				// The overwrite bit is turned into the JSch transfer mode used by the plain write
				// branch below.
				if ((mode & mode_overwrite) != 0) {
					sftpMode |= ChannelSftp.OVERWRITE;
				}
				
				// Append is checked before write, and write before read, so a mode with several of
				// these bits opens only the first one matched.
				if ((mode & SftpFileOps.mode_append) != 0) {
					outputStream = sftp.put(path, ChannelSftp.APPEND);	
				} else if ((mode & SftpFileOps.mode_write) != 0) {
					// Without the overwrite bit an existing file is refused; doesExist comes from
					// an lstat in newFile, or is true for a listed entry.
					if (((mode & mode_overwrite) == 0) && doesExist) {
						// Do that only if overwrite forbidden
						throw new Exception("File already exists and no REWRITE requested");
					}
					outputStream = sftp.put(path, sftpMode);
				} else if ((mode & SftpFileOps.mode_read) != 0){
					inputStream = sftp.get(path);
				}
				
				// A mode with none of the append, write or read bits, for example 4 alone, opens
				// nothing and is rejected here.
				if (inputStream==null && outputStream==null) {
					throw new Exception("No file opened");
				}
			}
			
			@Override
			public boolean addCategory(String category) throws RemoteException {
				return false;
			}

			@Override
			public int read(byte[] buffer, int offset, int size) throws RemoteException {
				if (inputStream == null) return -1;
				try {
					int ret = inputStream.read(buffer, offset, size);
					// Only non-negative counts advance the position; -1 marks the end of the
					// stream or a read error.
					if (ret>=0) {
						pos += ret;
					}
					return ret;
				} catch (IOException e) {
					return -1;
				}			
			}

			@Override
			public int write(byte[] buffer, int offset, int size) throws RemoteException {
				if (outputStream == null) return -1;
				try {
					outputStream.write(buffer, offset, size);
					// The full size is counted because OutputStream.write either writes all the
					// bytes or throws; callers compare the returned size with what they passed.
					pos += size;
				} catch (IOException e) {
					return -1;
				}
				return size;
			}

			@Override
			public int seek(long offset, int disposition)
					throws RemoteException {
				return -1;
			}

			@Override
			public long tell() throws RemoteException {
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
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						// Closing the upload stream finishes the transfer, so a failure here is
						// kept for commitTransaction to report.
						storeFailed = true;
					}
				}
			}

			
		}
		
		class SftpFileLister extends IFileLister.Stub {
			private final String[] where;
			/**
			 * Filled once by the selector during listFiles; popping from a stack returns the
			 * entries in reverse of the server's order.
			 */
			Stack<ChannelSftp.LsEntry> entryList = new Stack<>();			
			ChannelSftp.LsEntrySelector sel = new ChannelSftp.LsEntrySelector() {
				@Override
				public int select(ChannelSftp.LsEntry lsEntry) {
					entryList.add(lsEntry);
					// Returning 0 tells JSch to keep listing, so every entry is collected.
					return 0;
				}
			}; 
			
			SftpFileLister(String[] where){
				this.where = where;
			}
			
			@Override
			public IFileStat next() throws RemoteException {
				while (!entryList.empty()) {
					final ChannelSftp.LsEntry stat = entryList.pop();
					String name = stat.getFilename();					
					SftpATTRS attrs = stat.getAttrs();
					// Dot entries, FIFOs, sockets and character devices are skipped, so the loop
					// runs until it finds another entry or empties the stack; null then means no
					// more entries.
					if (".".equals(name)||"..".equals(name)||attrs.isFifo()||attrs.isSock()||attrs.isChr()) {
						continue;
					}
					
					return new IFileStat.Stub() {
						
						@Override
						public String[] getRelFilenameParts() throws RemoteException {
							// The child path is the listed directory's parts plus this name, e.g.
							// {"cam"} and "a.jpg" give {"cam","a.jpg"}.
							String[] path = Arrays.copyOf(where, where.length+1);
							path[where.length] = stat.getFilename();
							return path;
						}
						
						@Override
						public boolean isDirectory() throws RemoteException {
							return stat.getAttrs().isDir();
						}
						
						@Override
						public IFileOperations open(int mode) throws RemoteException {
							try {
								// Listed entries count as existing, so a write without the
								// overwrite bit fails here and null is returned.
								return new SftpFileOps(getRelFilenameParts(), mode, true);
							} catch (Exception e) {						
								return null;
							}
						}
						
						@Override
						public boolean remove() throws RemoteException {
							String path = adapter.adaptPath(getRelFilenameParts());
							if (path != null) {
								try {
									if (isDirectory()) {									
										// Directories need rmdir and files need rm; any
										// SftpException gives false.
										sftp.rmdir(path);
									} else {
										sftp.rm(path);
									}
									return true;
								} catch (SftpException e) {							
								}
							}
							return false;
						}
						
						@Override
						public boolean setProperty(String key, String value)
								throws RemoteException {
							return false;
						}
						
						@Override
						public String getProperty(String key) throws RemoteException {
							return null;
						}

						@Override
						public long getModifiedTime() throws RemoteException {
							// SFTP times are in seconds, and multiplying by the long 1000L gives
							// milliseconds without int overflow, e.g. 1000 becomes 1000000.
							return stat.getAttrs().getMTime()*1000L;
						}
					};
				}
				return null;
			}
			
			@Override
			public void close() throws RemoteException {			
			}
			
		}
		
		String msg = null;
		/**
		 * Uses row 0 of the settings for user, host, port and working directory. It authenticates
		 * with the key pair and known-hosts file from Consts, then opens the sftp channel, so the
		 * constructor either returns a connected manager or throws.
		 */
		public SftpUploader(StaticStorage config) throws JSchException, SftpException {
			this.config = config;
			adapter = new PathAdapter("");
			connection = new JSch();
			connection.removeAllIdentity();
			connection.addIdentity(
					config.get(0, SftpFragment.SftpUser),
					Consts.getPemPrivateKey(),
					Consts.getPemPublicKey(),
					null
			);
			connection.setKnownHosts(Consts.getKnownHostsFile());
			session = connection.getSession(config.get(0, SftpFragment.SftpUser), config.get(0, SftpFragment.SftpHost), config.get(0, SftpFragment.SftpPort).intValue());
			Properties jschCfg = new Properties();
			// Only a host key accepted on the SFTP screen is trusted.
			jschCfg.put("StrictHostKeyChecking", "yes");
			session.setConfig(jschCfg);
			session.setConfig("PreferredAuthentications", "publickey,password");
			session.connect();
			try {
				sftp = (ChannelSftp) session.openChannel("sftp");
				sftp.connect();
				String workDir = config.get(0, SftpFragment.SftpWorkingDir);
				// An empty working directory leaves the channel in the login directory, and
				// relative paths resolve from there because the adapter root is empty.
				if (!"".equals(workDir)) {
					sftp.cd(workDir);				
				}
			} catch (JSchException | SftpException e) {
				// No manager is made, so the logged-in session is not kept.
				session.disconnect();
				throw e;
			}
		}

		@Override
		public IFileLister listFiles(String[] startRelPath)	throws RemoteException {
			// A null from the adapter means an invalid path part. A path that is not a directory,
			// or that cannot be stat'ed, also gives null, so a non-null lister holds a finished
			// listing.
			String path = adapter.adaptPath(startRelPath);
			if (path==null) return null; 
			SftpFileLister ret = new SftpFileLister(startRelPath);
			try {				
				SftpATTRS stat = sftp.stat(path);
				if (!stat.isDir()) {
					ret = null;
				} else {
					sftp.ls(path, ret.sel);
				}
			} catch (SftpException e) {
				ret = null;
			}
			return ret;
		}

		@Override
		public IFileOperations newFile(String[] relativeFileParts, int mode) throws RemoteException {
			if (relativeFileParts.length == 0) return null;
			String path = adapter.adaptPath(relativeFileParts);			
			if (path == null) return null;
			boolean fExists = false;
			try {
				// lstat throws when nothing is at the path, which leaves fExists false. It does
				// not follow links, so a link itself counts as existing.
				fExists = sftp.lstat(path)!=null;
			} catch (SftpException e) {
			}
			
			try {
				return new SftpFileOps(relativeFileParts, mode, fExists);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public boolean newDirectory(String[] relativeFileParts)
				throws RemoteException {
			boolean ret = false;
			try {
				// Any SftpException from mkdir is reported as false.
				sftp.mkdir(adapter.adaptPath(relativeFileParts));
				ret = true;
			} catch (SftpException e) {
				ret = false;
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		public String[] getSupportedTraits() throws RemoteException {
			return new String[]{
				"com.garbelio.fileworks.TRAIT_WRITE",
				"com.garbelio.fileworks.TRAIT_READ",
				"com.garbelio.fileworks.TRAIT_LIST",
				"com.garbelio.fileworks.TRAIT_NESTING",
				"com.garbelio.fileworks.TRAIT_APPEND",
				"com.garbelio.fileworks.TRAIT_REMOVE"
			};
		}

		@Override
		public boolean commitTransaction() throws RemoteException {
			// Both connections close even when an upload failed, so the manager is finished after
			// this call. The result is false only if some output stream failed to close.
			if (sftp != null) {
				sftp.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
			return !storeFailed;
		}
	}
	
	/**
	 * Joins relative path parts with slashes under an optional root. It rejects parts that are
	 * null, empty, "." or "..", or that contain a slash.
	 */
	public static class PathAdapter {
		
		private final String root;
		public PathAdapter(String root) {
			this.root = root;
		}
		
		public String adaptPath(String[] startRelPath) {	
			return adaptPath(startRelPath, 0, startRelPath.length);
		}
		
		public String adaptPath(String[] startRelPath, int start, int count) {
			String path = null;
			if (startRelPath == null) return null;
			// An empty array means the current directory. With root "", {"a","b"} gives "a/b";
			// with root "r" it gives "r/a/b"; and {"a",".."} gives null.
			if (startRelPath.length == 0) return ".";
			for (int i=0;i<count;i++) {
				String s = startRelPath[start+i];
				if (".".equals(s)||"..".equals(s) || s == null || s.contains("/")||"".equals(s)) return null; //invalid path
			}
			path = CommonUtils.join(startRelPath, "/", start, count);
			if (!"".equals(root)) {
				path = root + "/" + path;
			}
			return path;
		}
		
	}
	
	/**
	 * Only return the interface stub for the Service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		final SftpService service = this;
		return new IFileService.Stub() {
			
			@Override
			public IFileManager getFileManager(String params) throws RemoteException {
				// Returns null for a null token, a token without a record, a type other than
				// "sftp", or a failed connection, so callers must treat null as failure.
				SftpUploader fileMgr = null;
				if (params != null) {
					String configStr = TokenEncryption.decrypt(params);
					StaticStorage config = StaticStorage.createFromArray(service, new Object[]{}, JsonStaticStorage.equivalentKeys(SftpFragment.JsonDescriptor));
					JsonStaticStorage.fromString(configStr, config, SftpFragment.JsonDescriptor);
					if (config.count() >= 1) {
						if ("sftp".equals(config.get(0, SftpFragment.TokenType))) {
							try {
								fileMgr = new SftpUploader(config);
							} catch (JSchException e) {
								Log.e(TAG, "connection", e);
							} catch (SftpException e) {
								Log.e(TAG, "connection", e);
							}
						}
					}					
				}				
				return fileMgr;
			}
		};
	}
}
