/*
 * Binds discovered Bluetooth devices to list rows, reusing a recycled row view when the list
 * passes one and filling its two text fields from the device at that position.
 */
package pro.renbevia.module.escpos.bluetooth.universal;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pro.renbevia.R;

/**
 * Rows of the devices found by discovery: the name over the MAC address.
 */
public class BluetoothDevicesAdapter extends ArrayAdapter<BluetoothDevice> {

    public BluetoothDevicesAdapter(Context context) {
        super(context, R.layout.bluetooth_device_list_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated with attachToRoot false: the list attaches the row itself, while parent
            // still supplies the layout parameters.
            view = LayoutInflater.from(getContext()).inflate(R.layout.bluetooth_device_list_item, parent, false);
        }
        BluetoothDevice device = getItem(position);
        ((TextView) view.findViewById(R.id.device_name)).setText(device.getName());
        ((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
        return view;
    }
}
