/*
 * Defines a Binder interface for querying and acting on one file entry, with the server side in
 * Stub and the client side in Proxy. A client gets an instance from Stub.asInterface: in the same
 * process it receives the implementing Stub itself, and elsewhere a Proxy around the remote
 * binder. Each Proxy method writes the interface token and its arguments into a Parcel, calls
 * transact with the method's code, checks the reply for a remote exception and reads the result.
 * Stub.onTransact reverses those steps, so for each code the write order in Proxy and the read
 * order in onTransact must stay the same.
 */
package com.garbelio.fileworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFileStat extends IInterface {
    static abstract class Stub extends Binder implements IFileStat {
        /**
         * Every Proxy call writes this as the interface token, and enforceInterface checks it in
         * onTransact. attachInterface and queryLocalInterface also key the local object by it, so
         * both ends must carry the same text.
         */
        private static final String DESCRIPTOR = "com.garbelio.fileworks.IFileStat";
        /**
         * These codes are the wire contract, shared by Proxy and onTransact.
         */
        static final int TRANSACTION_getModifiedTime = 5;
        /**
         * Codes 1 to 7 each belong to exactly one method. A new method needs a code that no other
         * case uses, or onTransact would run the wrong branch.
         */
        static final int TRANSACTION_getProperty = 6;
        static final int TRANSACTION_getRelFilenameParts = 1;
        static final int TRANSACTION_isDirectory = 2;
        static final int TRANSACTION_open = 3;
        static final int TRANSACTION_remove = 4;
        static final int TRANSACTION_setProperty = 7;

        private static class Proxy implements IFileStat {
            /**
             * Binder of the remote Stub. Every call goes through its transact with flags 0, so the
             * call blocks until the reply is filled.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public long getModifiedTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getModifiedTime, _data, _reply, 0);
                    // The reply starts with the header that writeNoException leaves, so this must
                    // be read before the result. If the remote side reported an exception, it is
                    // thrown here instead.
                    _reply.readException();
                    long _result = _reply.readLong();
                    return _result;
                } finally {
                    // Both parcels come from a shared pool, so they are recycled on every path,
                    // including when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getProperty(String propname) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This is the only argument, and onTransact reads it back with one readString;
                    // a null name arrives as null.
                    _data.writeString(propname);
                    this.mRemote.transact(TRANSACTION_getProperty, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String[] getRelFilenameParts() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getRelFilenameParts, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors writeStringArray in onTransact, which writes the length and then
                    // each element.
                    String[] _result = _reply.createStringArray();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isDirectory() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isDirectory, _data, _reply, 0);
                    _reply.readException();
                    // Booleans travel as an int, 1 or 0 from onTransact, and any nonzero value
                    // reads as true.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            public boolean setProperty(String propname, String value) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(propname);
                    // The value follows propname. onTransact calls readString twice in argument
                    // order, so swapping these two writes would swap the strings the server
                    // receives.
                    _data.writeString(value);
                    this.mRemote.transact(TRANSACTION_setProperty, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            public IFileOperations open(int oflag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(oflag);
                    this.mRemote.transact(TRANSACTION_open, _data, _reply, 0);
                    _reply.readException();
                    // onTransact writes a null binder when open returns null and otherwise the
                    // result's binder. This call turns what was read into the IFileOperations
                    // object handed back.
                    IFileOperations _result = IFileOperations.Stub.asInterface(_reply.readStrongBinder());

                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            public boolean remove() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_remove, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }
        }

        public Stub() {
        	// Registers this object under DESCRIPTOR. That lets queryLocalInterface in asInterface
        	// hand it straight back to callers in the same process, so their calls skip parceling.
        	attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local IFileStat when queryLocalInterface finds
         * one; otherwise it returns a new Proxy. A binder from another process, or one whose local
         * interface is not an IFileStat, always gets a Proxy.
         */
        public static IFileStat asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IFileStat)) {
                return new Proxy(obj);
            }
            return (IFileStat) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * For each known code this checks the token, reads the arguments in the order Proxy wrote
         * them and calls the implementation. It then writes the no-exception header and the result
         * and returns true. Unknown codes go to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getRelFilenameParts:
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result = getRelFilenameParts();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                case TRANSACTION_isDirectory:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result2 = isDirectory();
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case TRANSACTION_open:
                    data.enforceInterface(DESCRIPTOR);
                    // Consumes the oflag int that Proxy.open wrote.
                    IFileOperations _result3 = open(data.readInt());
                    reply.writeNoException();
                    reply.writeStrongBinder(_result3 != null ? _result3.asBinder() : null);
                    return true;
                case TRANSACTION_remove:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result4 = remove();
                    reply.writeNoException();
                    reply.writeInt(_result4 ? 1 : 0);
                    return true;
                case TRANSACTION_getModifiedTime:
                    data.enforceInterface(DESCRIPTOR);
                    long _result5 = getModifiedTime();
                    reply.writeNoException();
                    reply.writeLong(_result5);
                    return true;
                case TRANSACTION_getProperty:
                    data.enforceInterface(DESCRIPTOR);
                    String _result6 = getProperty(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result6);
                    return true;
                case TRANSACTION_setProperty:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readString yields
                    // propname and the second yields value, matching the write order in
                    // Proxy.setProperty.
                    boolean _result7 = setProperty(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result7 ? 1 : 0);
                    return true;
                // Answers with the descriptor and does not check an interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    long getModifiedTime() throws RemoteException;

    String getProperty(String propName) throws RemoteException;

    String[] getRelFilenameParts() throws RemoteException;

    boolean isDirectory() throws RemoteException;

    IFileOperations open(int mode) throws RemoteException;

    boolean remove() throws RemoteException;

    boolean setProperty(String propName, String value) throws RemoteException;
}
