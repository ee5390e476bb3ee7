/* Stand-in for the printer AIDL of the terminal's smart-POS service (com.dralero.smartpos, the device
   of type 8195 from AidlDeviceManager.getDevice): not served by any registry. Written as aidl would
   generate it, with only the methods the app calls. */
package com.dralero.smartpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface AidlPrinter extends IInterface {
    void initPrinter() throws RemoteException;

    void printBmpFast(Bitmap bitmap, int mode, AidlPrinterStateChangeListener listener) throws RemoteException;

    void printText(List<PrintDataObject> texts, AidlPrinterStateChangeListener listener) throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinter {
        private static final String DESCRIPTOR = "com.dralero.smartpos.aidl.printer.AidlPrinter";
        static final int TRANSACTION_initPrinter = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_printBmpFast = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_printText = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof AidlPrinter) {
                return (AidlPrinter) iin;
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
                case TRANSACTION_initPrinter:
                    data.enforceInterface(DESCRIPTOR);
                    initPrinter();
                    break;
                case TRANSACTION_printBmpFast: {
                    data.enforceInterface(DESCRIPTOR);
                    Bitmap bitmap = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    int mode = data.readInt();
                    printBmpFast(bitmap, mode, AidlPrinterStateChangeListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_printText: {
                    data.enforceInterface(DESCRIPTOR);
                    List<PrintDataObject> texts = data.createTypedArrayList(PrintDataObject.CREATOR);
                    printText(texts, AidlPrinterStateChangeListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements AidlPrinter {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void initPrinter() throws RemoteException {
                call(TRANSACTION_initPrinter, start());
            }

            @Override
            public void printBmpFast(Bitmap bitmap, int mode, AidlPrinterStateChangeListener listener) throws RemoteException {
                Parcel data = start();
                if (bitmap != null) {
                    data.writeInt(1);
                    bitmap.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeInt(mode);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_printBmpFast, data);
            }

            @Override
            public void printText(List<PrintDataObject> texts, AidlPrinterStateChangeListener listener) throws RemoteException {
                Parcel data = start();
                data.writeTypedList(texts);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_printText, data);
            }
        }
    }
}
