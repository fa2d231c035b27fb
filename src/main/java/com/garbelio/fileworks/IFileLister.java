/*
 * Carries a directory listing between processes over Binder. A client turns an IBinder into an
 * IFileLister with Stub.asInterface, calls next() until it returns null, then calls close(). In
 * another process each call goes through Proxy, which writes the interface token into a Parcel and
 * transacts with the call's code. Stub.onTransact on the serving side checks the token, calls the
 * real method and writes back the exception status and then the result. Each entry travels as the
 * binder of an IFileStat object and is wrapped again on the client side.
 */
package com.garbelio.fileworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of a directory listing: next() gives one entry at a time and null at the end.
 * Same wire layout as IFileStat.
 */
public interface IFileLister extends IInterface {
    static abstract class Stub extends Binder implements IFileLister {
        private static final String DESCRIPTOR = "com.garbelio.fileworks.IFileLister";
        /**
         * These codes name the method on the wire; Proxy and onTransact must use the same value
         * for each call.
         */
        static final int TRANSACTION_next = 1;
        static final int TRANSACTION_close = 2;

        private static class Proxy implements IFileLister {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public IFileStat next() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_next, _data, _reply, 0);
                    // readException rethrows an exception reported by the Stub side before any
                    // result is read.
                    _reply.readException();
                    // The Stub sends a null binder when there are no more entries, and asInterface
                    // turns it into null.
                    return IFileStat.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    // Parcels come from a pool; recycling both in finally returns them even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void close() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_close, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFileLister asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process queryLocalInterface returns the Stub itself, so calls skip
            // marshalling; otherwise a Proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IFileLister)) {
                return new Proxy(obj);
            }
            return (IFileLister) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_next:
                    data.enforceInterface(DESCRIPTOR);
                    IFileStat _result = next();
                    reply.writeNoException();
                    // A null entry goes out as a null binder so the client sees null.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                case TRANSACTION_close:
                    data.enforceInterface(DESCRIPTOR);
                    close();
                    reply.writeNoException();
                    return true;
                // Answers the system's interface query with the descriptor, without checking a
                // token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not handled here go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    IFileStat next() throws RemoteException;

    void close() throws RemoteException;
}
