/*
 * Carries the uploader entry point between processes. A client turns the service's IBinder into an
 * IFileService with Stub.asInterface and calls getFileManager with a token string to get an
 * IFileManager session. Across processes, Proxy writes the interface token and the token string,
 * transacts, rethrows any remote exception and wraps the returned binder. Stub.onTransact reads
 * the string, calls the implementation and sends the manager's binder back.
 */
package com.garbelio.fileworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of an uploader service: hands out a file manager for a token. Same wire layout
 * as IFileStat.
 */
public interface IFileService extends IInterface {
    static abstract class Stub extends Binder implements IFileService {
        private static final String DESCRIPTOR = "com.garbelio.fileworks.IFileService";
        /**
         * The only method code; Proxy and onTransact must use the same value.
         */
        static final int TRANSACTION_getFileManager = 1;

        private static class Proxy implements IFileService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public IFileManager getFileManager(String token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The token is sent as a plain string, and onTransact reads it with
                    // readString.
                    _data.writeString(token);
                    this.mRemote.transact(TRANSACTION_getFileManager, _data, _reply, 0);
                    _reply.readException();
                    // A null binder, sent when the implementation returns no manager, becomes null
                    // here.
                    return IFileManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFileService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Uses a Proxy unless the binder lives in this process and implements IFileService.
            if (iin == null || !(iin instanceof IFileService)) {
                return new Proxy(obj);
            }
            return (IFileService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getFileManager:
                    data.enforceInterface(DESCRIPTOR);
                    IFileManager _result = getFileManager(data.readString());
                    reply.writeNoException();
                    // A null manager goes out as a null binder.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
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

    IFileManager getFileManager(String token) throws RemoteException;
}
