/*
 * Implements the IPrinters entry points for a Bluetooth ESC/POS printer chosen by the MAC address
 * in the request. printImage and printText store the job and call print(), which checks the MAC,
 * builds a fresh myHandler carrying that job, and starts a BluetoothService connection, or asks
 * the user to enable Bluetooth. The handler reacts to state-change messages: on state 3 it prints
 * the job in the request's mode, and on states 2 and 1 it shows a toast.
 */
package pro.renbevia.module.escpos.bluetooth.universal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import pro.renbevia.R;
import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Printer;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.module.escpos.EscposToByte;
import pro.renbevia.module.escpos.IPrinters;

public class UniversalBluetooth implements IPrinters {


    private Activity activity;
    private Request request;
    private HtmlImageData hiData;


    private static final int REQUEST_BLUETOOTH_PRINT = 104;
    private static final String EXTRA_MAC = "org.example.android.crosswalkdemo.macaddress";


    private Bitmap bitmap;

    private EscposToByte escposToByte;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    private BluetoothService bluetoothService;
    private Intent intent;


    public UniversalBluetooth(Activity activity) {
        this.activity = activity;
    }


    /**
     * A MAC without ":" (for example "001122334455") is rejected with a toast before any Bluetooth
     * call, since getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    private void print() {
        //get the bluetooth adapter here
        intent = new Intent(activity, BluetoothActivity.class);
        if (request.printer.mac == null || request.printer.mac.isEmpty() || !request.printer.mac.contains(":")) {
            ToastCompat.makeText(activity, R.string.bluetooth_device_was_not_selected, Toast.LENGTH_LONG).show();
        } else {

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A new handler per job holds its own request, hiData and service, so a later call
            // that overwrites this object's fields does not change a job that is already
            // connecting.
            myHandler handle = new myHandler(activity);
            handle.request = request;
            handle.hiData = hiData;
            //get the server device here using the MAC from the request
            device = bluetoothAdapter.getRemoteDevice(request.printer.mac);

            bluetoothService = new BluetoothService(handle, device);
            // Set before connect(), so the handler already has the service when the connected
            // state arrives and it needs to print.
            handle.bluetoothService = bluetoothService;

            if (bluetoothAdapter.isEnabled()) {
                //if bluetooth is enabled, start connectThread to connect to the server device
                bluetoothService.connect();
                Log.d("Bluetooth ESC/POS", "Connecting");
            } else {
                // No connection is started in this branch, and the answer to the enable request is
                // not awaited here.
                enableBluetooth();
            }


        }
    }

    @Override
    public void printImage(Request request, HtmlImageData hiData) {
        // print() hands these values to the handler of this job's connection.
        this.request = request;
        this.hiData = hiData;
        print();
    }

    @Override
    public void printText(Request request) {
        // hiData from an earlier printImage call stays set, but the handler reads it only in image
        // mode.
        this.request = request;
        print();
    }

    /**
     * Uses the default Handler constructor, so its messages run on the Looper of the thread that
     * called print().
     */
    public class myHandler extends Handler {

        private Context context;
        private Request request;
        private HtmlImageData hiData;
        private BluetoothService bluetoothService;

        public myHandler(Context context) {
            this.context = context;
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // state change
                case 1:
                    // arg1 holds the connection state: 3 connected, 2 connecting, 1 failed, 0
                    // none; messages with other what codes, such as 3 and 4, are ignored.
                    switch (msg.arg1) {
                        // connected
                        case 3:


                            //if state is connected, show a message
                            ToastCompat.makeText(context, R.string.connected, Toast.LENGTH_SHORT).show();

                            Printer printer = request.printer;
                            System.out.println("Constants.STATE_CONNECTED");

                            // Modes other than "text" and "image" print nothing; "image" uses the
                            // hiData captured for this job.
                            switch (printer.mode) {
                                case "text":
                                    bluetoothService.printText(request);
                                    break;
                                case "image":

                                    bluetoothService.printImage(request, hiData);
                                    break;
                            }


                            break;

                        // connecting
                        case 2:
                            ToastCompat.makeText(context, R.string.connecting, Toast.LENGTH_SHORT).show();
                            break;
                        // connection failed
                        case 1:
                            ToastCompat.makeText(context, "Connection Failed", Toast.LENGTH_SHORT).show();
                            break;


                        // none
                        case 0:
                            System.out.println("Constants.STATE_NONE");
                            break;
                    }
                    break;

            }
        }

    }

    /**
     * Uses startActivity rather than startActivityForResult, so the user's answer to the enable
     * dialog never comes back to this class.
     */
    private void enableBluetooth() {
        Intent intentEnableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivity(intentEnableBT);
    }


}
