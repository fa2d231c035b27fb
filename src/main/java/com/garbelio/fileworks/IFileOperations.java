/*
 * Carries operations on one open file between processes: tagging it with a category, reading,
 * writing, seeking, asking the position and closing. Proxy writes the interface token and the
 * arguments into a Parcel, transacts with the method's code, then reads back the exception status
 * and the result. Stub.onTransact reads the arguments in the same order, calls the implementation
 * and writes the reply. Bytes move differently in each direction: write sends the caller's whole
 * array with offset and length, while read sends only the array size and gets back just the bytes
 * read. Booleans travel as int 1 or 0.
 */
package com.garbelio.fileworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of one open file. read fills the caller's buffer: the Stub reads into a buffer
 * of the same size and sends back the bytes read, which the Proxy copies into the caller's array
 * at the same offset. Same wire layout as IFileStat.
 */
public interface IFileOperations extends IInterface {
    static abstract class Stub extends Binder implements IFileOperations {
        private static final String DESCRIPTOR = "com.garbelio.fileworks.IFileOperations";
        /**
         * Codes 1 to 6 tie each Proxy method to its case in onTransact; both sides must agree on
         * every value.
         */
        static final int TRANSACTION_addCategory = 1;
        static final int TRANSACTION_read = 2;
        static final int TRANSACTION_write = 3;
        static final int TRANSACTION_seek = 4;
        static final int TRANSACTION_tell = 5;
        static final int TRANSACTION_close = 6;

        private static class Proxy implements IFileOperations {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public boolean addCategory(String category) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(category);
                    this.mRemote.transact(TRANSACTION_addCategory, _data, _reply, 0);
                    _reply.readException();
                    // The Stub writes 1 for true and 0 for false.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int read(byte[] buffer, int offset, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the array's length is sent, not its contents. The Stub allocates a
                    // zeroed buffer of this size, so offset and length index it the same way they
                    // index the caller's array.
                    _data.writeInt(buffer.length);
                    _data.writeInt(offset);
                    _data.writeInt(length);
                    this.mRemote.transact(TRANSACTION_read, _data, _reply, 0);
                    _reply.readException();
                    // The count comes first and the bytes second, the order in which onTransact
                    // writes them.
                    int _result = _reply.readInt();
                    byte[] _read = _reply.createByteArray();
                    // Copies exactly the bytes that came back to the caller's offset. Example: an
                    // 8192-byte buffer, offset 10 and a result of 60 put 60 bytes into buffer[10]
                    // to buffer[69]. A negative result brings back an empty array and leaves the
                    // buffer untouched.
                    System.arraycopy(_read, 0, buffer, offset, _read.length);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int write(byte[] buffer, int offset, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The whole array goes across, not only the slice. With a 4096-byte buffer,
                    // offset 100 and length 50, all 4096 bytes are copied into the parcel, and the
                    // Stub picks out the slice with offset and length.
                    _data.writeByteArray(buffer);
                    _data.writeInt(offset);
                    _data.writeInt(length);
                    this.mRemote.transact(TRANSACTION_write, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int seek(long pos, int whence) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // pos goes as a long and whence as an int; onTransact reads them back in this
                    // order.
                    _data.writeLong(pos);
                    _data.writeInt(whence);
                    this.mRemote.transact(TRANSACTION_seek, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public long tell() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_tell, _data, _reply, 0);
                    _reply.readException();
                    // The position comes back as a long, unlike seek's int result.
                    return _reply.readLong();
                } finally {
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

        public static IFileOperations asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Uses a Proxy unless the binder belongs to this process and implements
            // IFileOperations.
            if (iin == null || !(iin instanceof IFileOperations)) {
                return new Proxy(obj);
            }
            return (IFileOperations) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_addCategory:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _added = addCategory(data.readString());
                    reply.writeNoException();
                    // true is sent as 1 and false as 0, which matches Proxy's != 0 test.
                    reply.writeInt(_added ? 1 : 0);
                    return true;
                case TRANSACTION_read: {
                    data.enforceInterface(DESCRIPTOR);
                    // Allocates a fresh buffer of the size the Proxy sent; the offset and length
                    // that follow apply to it.
                    byte[] _buffer = new byte[data.readInt()];
                    int _offset = data.readInt();
                    // The third int read here is the length, because the Proxy wrote buffer size,
                    // offset and length in that order.
                    int _result = read(_buffer, _offset, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Only the bytes read come back, to the caller's offset.
                    reply.writeByteArray(_buffer, _offset, Math.max(_result, 0));
                    return true;
                }
                case TRANSACTION_write: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Stub gets the caller's entire array, and write applies the offset and
                    // length to it.
                    byte[] _buffer = data.createByteArray();
                    int _offset = data.readInt();
                    int _result = write(_buffer, _offset, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_seek: {
                    data.enforceInterface(DESCRIPTOR);
                    long _pos = data.readLong();
                    int _result = seek(_pos, data.readInt());
                    reply.writeNoException();
                    // seek's result goes back as an int.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_tell:
                    data.enforceInterface(DESCRIPTOR);
                    long _told = tell();
                    reply.writeNoException();
                    // The position goes back as a long, read by the Proxy with readLong.
                    reply.writeLong(_told);
                    return true;
                case TRANSACTION_close:
                    data.enforceInterface(DESCRIPTOR);
                    // close sends back only the no-exception marker, with no result value.
                    close();
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    boolean addCategory(String category) throws RemoteException;

    int read(byte[] buffer, int offset, int length) throws RemoteException;

    int write(byte[] buffer, int offset, int length) throws RemoteException;

    int seek(long pos, int whence) throws RemoteException;

    long tell() throws RemoteException;

    void close() throws RemoteException;
}
