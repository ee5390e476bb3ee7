/* Stand-in for the AIDL interface of the vendor printer/LCD service (woyou.aidlservice.jiuiv5,
   bound by action woyou.aidlservice.jiuiv5.IWoyouService): not served by any registry. Written as
   aidl would generate it (interface, Stub, Proxy), with only the methods the app calls. */
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Mirrors the class layout that aidl output uses for the vendor printer and LCD service.
 * Stub.asInterface returns the local object when the binder lives in this process, and a Proxy
 * otherwise. Each Proxy method writes the interface token, then its arguments, then the callback
 * binder last. onTransact reads those values back in the same order, so the two must change
 * together. A bitmap is preceded by a 1 or 0 presence flag. Transaction codes count up from
 * FIRST_CALL_TRANSACTION over only the methods declared here.
 */
public interface IWoyouService extends IInterface {
    void openDrawer(ICallback callback) throws RemoteException;

    void printerInit(ICallback callback) throws RemoteException;

    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void lineWrap(int n, ICallback callback) throws RemoteException;

    void cutPaper(ICallback callback) throws RemoteException;

    void setFontName(String typeface, ICallback callback) throws RemoteException;

    void setFontSize(float fontsize, ICallback callback) throws RemoteException;

    void printText(String text, ICallback callback) throws RemoteException;

    void printQRCode(String data, int modulesize, int errorlevel, ICallback callback) throws RemoteException;

    void sendLCDCommand(int flag) throws RemoteException;

    void sendLCDBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void sendLCDString(String string, ICallback callback) throws RemoteException;

    void sendLCDDoubleString(String topText, String bottomText, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";
        static final int TRANSACTION_openDrawer = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_printerInit = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setAlignment = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_printBitmap = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_lineWrap = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_cutPaper = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setFontName = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setFontSize = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_printText = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_printQRCode = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_sendLCDCommand = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_sendLCDBitmap = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_sendLCDString = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_sendLCDDoubleString = IBinder.FIRST_CALL_TRANSACTION + 13;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWoyouService) {
                return (IWoyouService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static ICallback readCallback(Parcel data) {
            IBinder binder = data.readStrongBinder();
            // Generated aidl code would pass this binder to ICallback.Stub.asInterface and get a
            // proxy that can call back into the client. Here the raw binder is only wrapped in a
            // lambda whose asBinder returns it, and ICallback declares no methods. An
            // implementation of this Stub therefore cannot report results through the callback it
            // receives.
            return binder == null ? null : () -> binder;
        }

        private static Bitmap readBitmap(Parcel data) {
            return data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_openDrawer || code > TRANSACTION_sendLCDDoubleString) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_openDrawer: openDrawer(readCallback(data)); break;
                case TRANSACTION_printerInit: printerInit(readCallback(data)); break;
                case TRANSACTION_setAlignment: { int a = data.readInt(); setAlignment(a, readCallback(data)); break; }
                case TRANSACTION_printBitmap: { Bitmap b = readBitmap(data); printBitmap(b, readCallback(data)); break; }
                case TRANSACTION_lineWrap: { int n = data.readInt(); lineWrap(n, readCallback(data)); break; }
                case TRANSACTION_cutPaper: cutPaper(readCallback(data)); break;
                case TRANSACTION_setFontName: { String s = data.readString(); setFontName(s, readCallback(data)); break; }
                case TRANSACTION_setFontSize: { float f = data.readFloat(); setFontSize(f, readCallback(data)); break; }
                case TRANSACTION_printText: { String s = data.readString(); printText(s, readCallback(data)); break; }
                case TRANSACTION_printQRCode: {
                    String s = data.readString();
                    int m = data.readInt();
                    int e = data.readInt();
                    printQRCode(s, m, e, readCallback(data));
                    break;
                }
                case TRANSACTION_sendLCDCommand: sendLCDCommand(data.readInt()); break;
                case TRANSACTION_sendLCDBitmap: { Bitmap b = readBitmap(data); sendLCDBitmap(b, readCallback(data)); break; }
                case TRANSACTION_sendLCDString: { String s = data.readString(); sendLCDString(s, readCallback(data)); break; }
                default: {
                    String top = data.readString();
                    String bottom = data.readString();
                    sendLCDDoubleString(top, bottom, readCallback(data));
                }
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IWoyouService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static void writeBitmap(Parcel data, Bitmap bitmap) {
                if (bitmap != null) {
                    data.writeInt(1);
                    bitmap.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            private static Parcel withCallback(Parcel data, ICallback callback) {
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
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
            public void openDrawer(ICallback callback) throws RemoteException {
                call(TRANSACTION_openDrawer, withCallback(start(), callback));
            }

            @Override
            public void printerInit(ICallback callback) throws RemoteException {
                call(TRANSACTION_printerInit, withCallback(start(), callback));
            }

            @Override
            public void setAlignment(int alignment, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeInt(alignment);
                call(TRANSACTION_setAlignment, withCallback(data, callback));
            }

            @Override
            public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
                Parcel data = start();
                writeBitmap(data, bitmap);
                call(TRANSACTION_printBitmap, withCallback(data, callback));
            }

            @Override
            public void lineWrap(int n, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeInt(n);
                call(TRANSACTION_lineWrap, withCallback(data, callback));
            }

            @Override
            public void cutPaper(ICallback callback) throws RemoteException {
                call(TRANSACTION_cutPaper, withCallback(start(), callback));
            }

            @Override
            public void setFontName(String typeface, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeString(typeface);
                call(TRANSACTION_setFontName, withCallback(data, callback));
            }

            @Override
            public void setFontSize(float fontsize, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeFloat(fontsize);
                call(TRANSACTION_setFontSize, withCallback(data, callback));
            }

            @Override
            public void printText(String text, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeString(text);
                call(TRANSACTION_printText, withCallback(data, callback));
            }

            @Override
            public void printQRCode(String qr, int modulesize, int errorlevel, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeString(qr);
                data.writeInt(modulesize);
                data.writeInt(errorlevel);
                call(TRANSACTION_printQRCode, withCallback(data, callback));
            }

            @Override
            public void sendLCDCommand(int flag) throws RemoteException {
                Parcel data = start();
                data.writeInt(flag);
                call(TRANSACTION_sendLCDCommand, data);
            }

            @Override
            public void sendLCDBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
                Parcel data = start();
                writeBitmap(data, bitmap);
                call(TRANSACTION_sendLCDBitmap, withCallback(data, callback));
            }

            @Override
            public void sendLCDString(String string, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeString(string);
                call(TRANSACTION_sendLCDString, withCallback(data, callback));
            }

            @Override
            public void sendLCDDoubleString(String topText, String bottomText, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeString(topText);
                data.writeString(bottomText);
                call(TRANSACTION_sendLCDDoubleString, withCallback(data, callback));
            }
        }
    }
}
