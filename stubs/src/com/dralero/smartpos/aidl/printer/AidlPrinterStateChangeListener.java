/* Stand-in for the printer state callback AIDL of the terminal's smart-POS service
   (com.dralero.smartpos): not served by any registry. Written as aidl would generate it. */
package com.dralero.smartpos.aidl.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AidlPrinterStateChangeListener extends IInterface {
    void onPrintFinish() throws RemoteException;

    void onPrintError(int error) throws RemoteException;

    void onPrintOutOfPaper() throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinterStateChangeListener {
        private static final String DESCRIPTOR = "com.dralero.smartpos.aidl.printer.AidlPrinterStateChangeListener";
        static final int TRANSACTION_onPrintFinish = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onPrintError = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onPrintOutOfPaper = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinterStateChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof AidlPrinterStateChangeListener) {
                return (AidlPrinterStateChangeListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onPrintFinish:
                    data.enforceInterface(DESCRIPTOR);
                    onPrintFinish();
                    break;
                case TRANSACTION_onPrintError:
                    data.enforceInterface(DESCRIPTOR);
                    onPrintError(data.readInt());
                    break;
                case TRANSACTION_onPrintOutOfPaper:
                    data.enforceInterface(DESCRIPTOR);
                    onPrintOutOfPaper();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements AidlPrinterStateChangeListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private void call(int code, Integer arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (arg != null) {
                        data.writeInt(arg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPrintFinish() throws RemoteException {
                call(TRANSACTION_onPrintFinish, null);
            }

            @Override
            public void onPrintError(int error) throws RemoteException {
                call(TRANSACTION_onPrintError, error);
            }

            @Override
            public void onPrintOutOfPaper() throws RemoteException {
                call(TRANSACTION_onPrintOutOfPaper, null);
            }
        }
    }
}
