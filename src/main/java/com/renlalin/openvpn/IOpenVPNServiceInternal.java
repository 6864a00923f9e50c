/*
 * Binder interface with three argument-less calls: stopVPN, onRevoke and updateState. Stub is the
 * receiving side: a service subclasses it, and onTransact turns each incoming transaction code
 * back into the matching method call. Proxy is the sending side that asInterface returns for a
 * remote binder; it writes the interface token, sends the code synchronously and rethrows any
 * exception reported in the reply. Default is a no-op implementation with no binder.
 */
package com.renlalin.openvpn;

public interface IOpenVPNServiceInternal extends android.os.IInterface {
    java.lang.String DESCRIPTOR = "com.renlalin.openvpn.IOpenVPNServiceInternal";

    public static abstract class Stub extends android.os.Binder implements com.renlalin.openvpn.IOpenVPNServiceInternal {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object itself when the binder lives in this process and implements the
         * interface, so no parceling happens; otherwise it wraps the binder in a Proxy. A null
         * binder gives null.
         */
        public static com.renlalin.openvpn.IOpenVPNServiceInternal asInterface(android.os.IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.renlalin.openvpn.IOpenVPNServiceInternal))) {
                return ((com.renlalin.openvpn.IOpenVPNServiceInternal)iin);
            }
            return new com.renlalin.openvpn.IOpenVPNServiceInternal.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only user call codes carry the interface token that Proxy writes, so only those are
            // checked; enforceInterface throws if the token does not match DESCRIPTOR.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                // The framework's interface query is answered with the descriptor string, without
                // a token check.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                case TRANSACTION_stopVPN:
                {
                    this.stopVPN();
                    // writeNoException marks the reply as successful, so the caller's
                    // readException returns normally.
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_onRevoke:
                {
                    this.onRevoke();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_updateState:
                {
                    this.updateState();
                    reply.writeNoException();
                    break;
                }
                // Unknown codes go to Binder's own handling, which answers its built-in codes and
                // reports the rest as not handled.
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        private static class Proxy implements com.renlalin.openvpn.IOpenVPNServiceInternal {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void stopVPN() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call; readException then rethrows any
                    // exception the remote side wrote into the reply, and the finally block
                    // returns both parcels to the pool even on failure.
                    mRemote.transact(Stub.TRANSACTION_stopVPN, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRevoke() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onRevoke, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateState() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_updateState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, and Stub and Proxy both use these
         * constants, so reordering or inserting a method changes the numbers that both ends of a
         * call must agree on.
         */
        static final int TRANSACTION_stopVPN = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onRevoke = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_updateState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    void stopVPN() throws android.os.RemoteException;

    void onRevoke() throws android.os.RemoteException;

    void updateState() throws android.os.RemoteException;

    class Default implements IOpenVPNServiceInternal {
        @Override public void stopVPN() throws android.os.RemoteException {}

        @Override public void onRevoke() throws android.os.RemoteException {}

        @Override public void updateState() throws android.os.RemoteException {}

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
