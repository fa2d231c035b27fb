/*
 * Carries an upload session between processes: listing a directory, opening or creating a file,
 * creating a directory, asking which traits are supported and committing. Each Proxy method writes
 * the interface token and its arguments into a Parcel in a fixed order, transacts with the
 * method's code, rethrows any remote exception and reads the result. Stub.onTransact reads the
 * same values in the same order, calls the implementation and writes a no-exception marker before
 * the result. listFiles and newFile return further Binder objects, IFileLister and
 * IFileOperations, so one manager can hand a client several remote objects. Booleans travel as int
 * 1 or 0.
 */
package com.garbelio.fileworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of one upload session. Paths are arrays of names relative to the uploader's
 * root; mode bits of newFile: 1 read, 2 write, 4 overwrite an existing file, 8 append. Same wire
 * layout as IFileStat.
 */
public interface IFileManager extends IInterface {
    static abstract class Stub extends Binder implements IFileManager {
        private static final String DESCRIPTOR = "com.garbelio.fileworks.IFileManager";
        /**
         * Each code pairs one Proxy method with one case in onTransact. Renumbering only one side
         * would send calls to the wrong method.
         */
        static final int TRANSACTION_listFiles = 1;
        static final int TRANSACTION_newFile = 2;
        static final int TRANSACTION_newDirectory = 3;
        static final int TRANSACTION_getSupportedTraits = 4;
        static final int TRANSACTION_commitTransaction = 5;

        private static class Proxy implements IFileManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public IFileLister listFiles(String[] startRelPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The path segments go as one string array, which onTransact reads back with
                    // createStringArray.
                    _data.writeStringArray(startRelPath);
                    this.mRemote.transact(TRANSACTION_listFiles, _data, _reply, 0);
                    _reply.readException();
                    // A null binder in the reply becomes a null lister through asInterface.
                    return IFileLister.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IFileOperations newFile(String[] relativeFileParts, int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(relativeFileParts);
                    // The mode is written after the path, and onTransact reads them in that order.
                    _data.writeInt(mode);
                    this.mRemote.transact(TRANSACTION_newFile, _data, _reply, 0);
                    _reply.readException();
                    // The open file comes back as a binder. asInterface wraps it in a proxy or
                    // returns the local object, and a null binder stays null.
                    return IFileOperations.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean newDirectory(String[] relativeDirectoryParts) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(relativeDirectoryParts);
                    this.mRemote.transact(TRANSACTION_newDirectory, _data, _reply, 0);
                    _reply.readException();
                    // The Stub writes 1 for true and 0 for false, so any non-zero value reads as
                    // true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String[] getSupportedTraits() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getSupportedTraits, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilds the array that the Stub wrote with writeStringArray.
                    return _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean commitTransaction() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_commitTransaction, _data, _reply, 0);
                    _reply.readException();
                    // Uses the same 1/0 encoding as newDirectory.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFileManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Falls back to a Proxy when the binder lives in another process, or when it holds a
            // local object that is not an IFileManager.
            if (iin == null || !(iin instanceof IFileManager)) {
                return new Proxy(obj);
            }
            return (IFileManager) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_listFiles: {
                    data.enforceInterface(DESCRIPTOR);
                    IFileLister _result = listFiles(data.createStringArray());
                    reply.writeNoException();
                    // A returned lister goes back as its binder, or as a null binder if the
                    // implementation returned null.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_newFile: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy wrote them: parts, then mode.
                    IFileOperations _result = newFile(data.createStringArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_newDirectory:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _made = newDirectory(data.createStringArray());
                    reply.writeNoException();
                    // true is sent as 1 and false as 0, which matches Proxy's != 0 test.
                    reply.writeInt(_made ? 1 : 0);
                    return true;
                case TRANSACTION_getSupportedTraits:
                    data.enforceInterface(DESCRIPTOR);
                    String[] _traits = getSupportedTraits();
                    reply.writeNoException();
                    // Written with writeStringArray so the Proxy can read it with
                    // createStringArray.
                    reply.writeStringArray(_traits);
                    return true;
                case TRANSACTION_commitTransaction:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _committed = commitTransaction();
                    reply.writeNoException();
                    // Uses the same 1/0 encoding as newDirectory.
                    reply.writeInt(_committed ? 1 : 0);
                    return true;
                case INTERFACE_TRANSACTION:
                    // Answers the system's interface query with the descriptor, without checking a
                    // token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    IFileLister listFiles(String[] startRelPath) throws RemoteException;

    IFileOperations newFile(String[] relativeFileParts, int mode) throws RemoteException;

    boolean newDirectory(String[] relativeDirectoryParts) throws RemoteException;

    String[] getSupportedTraits() throws RemoteException;

    boolean commitTransaction() throws RemoteException;
}
