/* Stand-in for the device manager AIDL of the terminal's smart-POS service (package
   com.dralero.smartposservice, action com.dralero.smartpos.service.MANAGER_SERVICE): not served by
   any registry. Written as aidl would generate it, with only the method the app calls. */
package com.dralero.smartpos.aidl.sys;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AidlDeviceManager extends IInterface {
    /** The binder of one device of the terminal, by type (the app asks for 8195, the printer). */
    IBinder getDevice(int devType) throws RemoteException;

    abstract class Stub extends Binder implements AidlDeviceManager {
        private static final String DESCRIPTOR = "com.dralero.smartpos.aidl.sys.AidlDeviceManager";
        static final int TRANSACTION_getDevice = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlDeviceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof AidlDeviceManager) {
                return (AidlDeviceManager) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_getDevice) {
                data.enforceInterface(DESCRIPTOR);
                IBinder device = getDevice(data.readInt());
                reply.writeNoException();
                reply.writeStrongBinder(device);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements AidlDeviceManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IBinder getDevice(int devType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(devType);
                    mRemote.transact(TRANSACTION_getDevice, data, reply, 0);
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
