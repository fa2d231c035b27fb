/*
 * Bound service that turns a token into an email file manager, where files written through it are
 * gathered and sent as one email on commit. onBind returns an IFileService whose getFileManager
 * decrypts the token, parses it as JSON into a StaticStorage, and returns an EmailUploader only
 * when the first row's type is "email". Each newFile call adds a BsAdapter to the uploader's list,
 * and a category can mark an adapter as subject or body text instead of an attachment.
 * commitTransaction builds the message from config row 0 plus those adapters and reports whether
 * sending succeeded.
 */
package com.garbelio.ipwebcamftp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.garbelio.commontools.JsonStaticStorage;
import com.garbelio.commontools.StaticStorage;
import com.garbelio.emailsender.EmailMessage;
import com.garbelio.fileworks.IFileLister;
import com.garbelio.fileworks.IFileManager;
import com.garbelio.fileworks.IFileOperations;
import com.garbelio.fileworks.IFileService;
import com.garbelio.ipwebcamftp.TokenEncryption;
import com.garbelio.ipwebcamftp.fragments.EmailFragment;
import com.garbelio.ipwebcamftp.utils.BsAdapterBase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class EmailService extends Service {
	class EmailUploader extends IFileManager.Stub {
		class BsAdapter extends BsAdapterBase{

			/**
			 * Set by addCategory; in commitTransaction these flags decide whether the written
			 * bytes replace the body, replace the subject, or become an attachment.
			 */
			boolean isText;
			boolean isSubject;
			BsAdapter(String fname) {
				super(fname);
			}
			
			@Override
			public boolean addCategory(String category) throws RemoteException {
				// "description" and "message" both mark body text. Any other category returns
				// false and leaves both flags unchanged.
				boolean handled = false;
				if ("description".equals(category) || "message".equals(category)) {
					isText = true;
					handled = true;
				}
				else if ("subject".equals(category)) {
					isSubject = true;
					handled = true;
				}
				return handled;
			}
		}
		/**
		 * Holds one adapter per accepted newFile call, in call order, and commitTransaction walks
		 * this list.
		 */
		List<BsAdapter> files = new ArrayList<BsAdapter>();
		private final StaticStorage config;
		
		public EmailUploader(StaticStorage configuration) {
			config=configuration;
		}

		@Override
		public IFileLister listFiles(String[] startRelPath) throws RemoteException {
			return null;
		}

		@Override
		public IFileOperations newFile(String[] relativeFileParts, int mode) throws RemoteException {
			BsAdapter result = null;
			// Paths with more than one part return null. An empty array yields an adapter with a
			// null file name.
			if (relativeFileParts.length <= 1) {
				result = new BsAdapter(relativeFileParts.length != 0 ? relativeFileParts[0] : null
						);
				files.add(result);
			}
			
			return result;
		}

		@Override
		public boolean newDirectory(String[] relativeFileParts) throws RemoteException {
			return false;
		}

		@Override
		public String[] getSupportedTraits() throws RemoteException {
			return new String[]{
				"com.garbelio.fileworks.TRAIT_WRITE",
				"com.garbelio.fileworks.TRAIT_TRANSACTIONAL"
			};
		}

		@Override
		public boolean commitTransaction() throws RemoteException {
			EmailMessage msg = 
				new EmailMessage(
						config.get(0, EmailFragment.SmtpServerKey), 
						config.get(0, EmailFragment.SmtpPortKey).intValue(),
						config.get(0, EmailFragment.SmtpEncryptionKey).intValue());
			List<BsAdapter> validFiles = new ArrayList<BsAdapter>();
			
			// An adapter counts only if bytes were written to it and it either carries a category
			// or has a non-empty name.
			for (BsAdapter bs:files) {
				if (bs.output!=null && (bs.isSubject || bs.isText ||
						!"".equals(bs.fileName))
					) {
					validFiles.add(bs);
				}
			}
			
			String subj = config.get(0, EmailFragment.SmtpSubjKey);
			String text = config.get(0, EmailFragment.SmtpMsgKey);
			
			// Later adapters win, so with two subject files the last non-empty one sets the
			// subject. Empty text or subject output keeps the configured default.
			for (BsAdapter bs:validFiles) {
				if (bs.isText) {
					String newText = new String(bs.output);
					if (!"".equals(newText)) {
						text = newText;
					}
				} else if (bs.isSubject) {
					String newSubj = new String(bs.output);
					if (!"".equals(newSubj)) {
						subj = newSubj;
					}
				}
				else {
					msg.addAttachment(new ByteArrayInputStream(bs.output), bs.fileName);
				}
			}
			
			msg.setSubject(subj);
			msg.setText(text);
			
			msg.setLogin(config.get(0,EmailFragment.SmtpLoginKey));
			msg.setPassword(config.get(0, EmailFragment.SmtpPasswordKey));
			msg.setTo(config.get(0, EmailFragment.SmtpToKey));
			msg.setFrom(config.get(0, EmailFragment.SmtpFromKey));
			
			// Any exception during sending makes the method return false instead of propagating.
			boolean sent = false;
			try {
				msg.sendEmail();
				sent = true;
			} catch (Exception e) {}
			return sent;
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IFileService.Stub() {
			
			@Override
			public IFileManager getFileManager(String token) throws RemoteException {
				EmailUploader result = null;
				String configStr = TokenEncryption.decrypt(token);
				
				// A null result from decrypt makes getFileManager return null.
				if (configStr!=null) {
					StaticStorage storage = StaticStorage.createFromArray(null,
							new Object[]{},
							JsonStaticStorage.equivalentKeys(EmailFragment.JsonDescriptor)
						);
					JsonStaticStorage.fromString(configStr, storage, EmailFragment.JsonDescriptor);
					
					// Returns null unless the parsed config has at least one row whose TokenType
					// is "email"; row 0 is the one commitTransaction reads.
					if (storage.count()>=1 && 
							"email".equals(storage.get(0, EmailFragment.TokenType)))
						result = new EmailUploader(storage);
				}
				return result;
			}
		};
	}

}
