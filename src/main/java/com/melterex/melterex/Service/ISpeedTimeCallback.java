/*
 * Defines a Binder IPC contract with four callback calls for order and payment events, plus both
 * ends of its transport. The caller-side Proxy writes the interface token and the arguments into a
 * Parcel and sends it with a numeric transaction code. The receiving Stub checks the token, reads
 * the arguments in the same order and calls the matching abstract method. asInterface decides
 * which side a caller gets: the object itself in the same process, or a Proxy around a remote
 * binder.
 */
package com.melterex.melterex.Service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISpeedTimeCallback extends IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements ISpeedTimeCallback
    {
        /**
         * Interface token that Proxy writes first in every request and Stub checks before reading
         * arguments. Both processes must use the identical string, or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.melterex.melterex.Service.ISpeedTimeCallback";

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface on this binder return the object
            // itself. That is what allows asInterface to skip the Proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISpeedTimeCallback interface,
         * generating a proxy if needed.
         */
        public static ISpeedTimeCallback asInterface(IBinder obj)
        {
            // A null binder yields a null interface rather than a Proxy that would fail on first
            // use.
            if ((obj==null)) {
                return null;
            }
            // In-process binders return the real implementation, so calls are direct method calls
            // with no Parcel marshalling.
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (iin!=null && iin instanceof ISpeedTimeCallback) {
                return ((ISpeedTimeCallback)iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Each case mirrors one Proxy method: it enforces the token, reads the arguments in
            // the order the Proxy wrote them, invokes the implementation, and writes a
            // no-exception header before any result.
            switch (code){
                // Answers the framework's descriptor query so a remote caller can confirm which
                // interface this binder implements.
                case INTERFACE_TRANSACTION:{
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_OpenPayUrl:{
                    // Reads the interface token from the request and rejects the call if it
                    // differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.OpenPayUrl(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SpeedOrderDown:{
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.SpeedOrderDown(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_StopQuery:{
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.StopQuery();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, after the exception header;
                    // Proxy.StopQuery reads it back with 0 != value.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_ChangeOrderKeyDown:{
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.ChangeOrderKeyDown(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above, including unknown ones, fall back to the default Binder
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Caller-side implementation for a binder in another process; every method is a blocking
         * round trip through mRemote.
         */
        private static class Proxy implements ISpeedTimeCallback
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void ChangeOrderKeyDown(String msg) throws RemoteException
            {
                // Both Parcels come from the platform pool and are recycled in the finally block,
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msg);
                    // Flag 0 makes this a synchronous call that waits until the Stub has written
                    // its reply.
                    mRemote.transact(Stub.TRANSACTION_ChangeOrderKeyDown, _data, _reply, 0);
                    // Rethrows any exception the remote side recorded in the reply; otherwise it
                    // consumes the no-exception header written by writeNoException.
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean StopQuery() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_StopQuery, _data, _reply, 0);
                    _reply.readException();
                    // The int must be read after readException, because the Stub writes the
                    // exception header first and the result second.
                    _result = (0!=_reply.readInt());
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void OpenPayUrl(String url) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_OpenPayUrl, _data, _reply, 0);
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void SpeedOrderDown(String msg) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msg);
                    mRemote.transact(Stub.TRANSACTION_SpeedOrderDown, _data, _reply, 0);
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Transaction codes shared by Stub and Proxy, offset from FIRST_CALL_TRANSACTION.
         * Renumbering them desynchronises peers built with the old values.
         */
        static final int TRANSACTION_ChangeOrderKeyDown = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_StopQuery = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_OpenPayUrl = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_SpeedOrderDown = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    /**
     * These four calls are what a Stub subclass implements. Through a Proxy each can throw
     * RemoteException when the remote process is unreachable.
     */
    void ChangeOrderKeyDown(String msg) throws RemoteException;

    boolean StopQuery() throws RemoteException;

    void OpenPayUrl(String url) throws RemoteException;

    void SpeedOrderDown(String msg) throws RemoteException;
}
