/*
 * Acts as the receiving end of an IFileOperations binder interface and gathers everything written
 * to it in memory. Write appends to a buffer, tell reports how many bytes have arrived so far, and
 * close copies the buffer into output. Reads and seeks report zero, and addCategory reports false.
 */
package com.garbelio.ipwebcamftp.utils;

import android.os.RemoteException;

import com.garbelio.fileworks.IFileOperations;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BsAdapterBase extends IFileOperations.Stub {
	 public String fileName;
	 ByteArrayOutputStream baos = new ByteArrayOutputStream();
	 /**
	  * Stays null until close runs, and then holds every byte written up to that point.
	  */
	 public byte[] output = null;
	 public BsAdapterBase(String fileName) {
		 this.fileName = fileName;
	 }
	 
	@Override
	public boolean addCategory(String argCat) throws RemoteException {
		return false;
	}

	@Override
	public int read(byte[] aBuffer, int offset, int aCount)
			throws RemoteException {
		return 0;
	}

	@Override
	public int write(byte[] aBuffer, int offset, int aCount)
			throws RemoteException {
		baos.write(aBuffer, offset, aCount);
		return aCount;
	}

	@Override
	public int seek(long location, int aMode) throws RemoteException {
		return 0;
	}

	@Override
	public long tell() throws RemoteException {
		return baos.size();
	}

	@Override
	public void close() throws RemoteException {
		output = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
