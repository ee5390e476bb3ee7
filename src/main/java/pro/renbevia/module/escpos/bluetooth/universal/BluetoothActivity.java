package pro.renbevia.module.escpos.bluetooth.universal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.material.snackbar.Snackbar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;

/**
 * The activity to search for devices
 * has a ListView to show found devices
 * has a broadcast receiver to handle discovered devices
 * has a clickListener that returns the chosen device's MAC address as the activity result
 */
public class BluetoothActivity extends AppCompatActivity {

    Logger log = LoggerFactory.getLogger(BluetoothActivity.class);
    private static final String EXTRA_MAC = "org.example.android.crosswalkdemo.macaddress";
    private static final int REQUEST_COARSE_LOCATION_PERMISSION = 100;
    private static final byte[] CMD_INIT = new byte[]{0x1B, 0x40};
    private static final byte[] CMD_ALIGN_CENTER = new byte[]{0x1B, 0x61, 0x01};
    private static final byte[] CMD_FEED_AND_CUT = new byte[]{0x0A, 0x0A, 0x1D, 0x56, 0x01};
    private static final byte[] CMD_CUT = new byte[]{0x1D, 0x56, 0x01};
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private ListView devicesListView;
    private TextView emptyListTextView;
    private ProgressBar toolbarProgressCircle;
    private BluetoothDevicesAdapter bluetoothDevicesAdapter;
    private Button searchButton;
    private Intent intent;

    /**
     * Broadcast Receiver for FOUND, DISCOVERY_FINISHED, STATE_CHANGED filters
     * the purpose is to receive information about the state of bluetooth and devices
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Delivered on the main thread while registered between onStart and onStop, so it updates
        // the views directly.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                device.fetchUuidsWithSdp();
                // Discovery can report the same device more than once, so a device is added only
                // if it is not in the list yet.
                if (bluetoothDevicesAdapter.getPosition(device) == -1) {
                    bluetoothDevicesAdapter.add(device);
                    bluetoothDevicesAdapter.notifyDataSetChanged();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery has ended whether or not anything was found, so the toolbar spinner is
                // hidden in every case.
                toolbarProgressCircle.setVisibility(View.INVISIBLE);
                // The status is chosen from the rows in the devices list.
                if (bluetoothDevicesAdapter.getCount() == 0) {
                    setStatus(R.string.devices_not_found);
                } else {
                    setStatus(R.string.search_completed);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is missing, so a missing state never
                // matches STATE_OFF.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    // The indefinite snackbar stays until the user acts, and its action goes
                    // through the same enable request as search().
                    Snackbar.make(coordinatorLayout, R.string.bluetooth_turned_off, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.turn_on, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    enableBluetooth();
                                }
                            })
                            .show();
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                //nothing to do
            }
        }
    };

    /**
     * here we handle the result of the request for location permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Searches only when this request comes back with both location permissions granted. The
        // results follow the order they were requested in: coarse, then fine. A denial leaves the
        // screen idle until the search button is pressed again.
        if (requestCode == REQUEST_COARSE_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                ) {
            search();
        }
    }

    /**
     * search for bluetooth devices
     * if bluetooth is enabled - start looking for bluetooth devices
     * if not - enable bluetooth and then start looking for them
     */
    private void search() {
        // the device has no bluetooth, the close dialog is already shown
        if (bluetoothAdapter == null) {
            // Nothing to do here; onCreate has already shown the dialog that closes the activity.
            return;
        }
        if (bluetoothAdapter.isEnabled()) {
            startSearching();
        } else {
            // Searching resumes in onActivityResult once the user accepts the enable request.
            enableBluetooth();
        }
    }

    /**
     * start a dialog asking to enable bluetooth
     */
    private void enableBluetooth() {
        setStatus(R.string.enabling_bluetooth);
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1 is the only code onActivityResult reacts to.
        startActivityForResult(enableBTIntent, 1);
    }

    /**
     * item click handler
     * remembers the clicked device
     * starts a dialog asking to confirm the connection to it
     */
    private void onDeviceClick(int position) {
        setStatus(R.string.asking_to_connect);
        // Kept in a field so the positive button listener reads the same device that was clicked.
        device = bluetoothDevicesAdapter.getItem(position);
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.connect)
                .setMessage("2131886149" + device.getName() + " - " + device.getAddress())
                .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        log.debug("Opening new Activity");
                        // Discovery is stopped before the address is handed back, so it is not
                        // still running when the caller starts connecting.
                        bluetoothAdapter.cancelDiscovery();
                        toolbarProgressCircle.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent();
                        // The caller gets only the address, read back under EXTRA_MAC.
                        intent.putExtra(EXTRA_MAC, device.getAddress());
                        setResult(RESULT_OK, intent);
                        BluetoothActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling keeps the activity open and any running discovery going, so
                        // another device can be picked.
                        setStatus(R.string.cancelled_connection);
                        log.debug("Cancelled ");
                    }
                }).show();
    }

    /*
    onCreate
    check for bluetooth adapter
    if devices phone has no bluetooth show dialog
    set listeners
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keeps the screen on while the activity is shown
        toolbar = findViewById(R.id.toolbar);
        devicesListView = findViewById(R.id.devices_list_view);
        emptyListTextView = findViewById(R.id.empty_list_item);
        toolbarProgressCircle = findViewById(R.id.toolbar_progress_bar);
        coordinatorLayout = findViewById(R.id.coordinator_layout_bluetooth);
        searchButton = findViewById(R.id.search_button);
        setSupportActionBar(toolbar);
        bluetoothDevicesAdapter = new BluetoothDevicesAdapter(this);
        devicesListView.setAdapter(bluetoothDevicesAdapter);
        // The empty view is shown while the adapter has no rows.
        devicesListView.setEmptyView(emptyListTextView);
        // null when the device has no bluetooth
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // This dialog can only be left through its button, which finishes the activity. The setup
        // below still runs, and search() returns early on a null adapter.
        if (bluetoothAdapter == null) {
            log.error("Device has no bluetooth");
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.no_bluetooth)
                    .setMessage(R.string.device_has_no_bluetooth)
                    .setPositiveButton(R.string.close_activity, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            log.debug("Activity closed");
                            finish();
                        }
                    }).show();
        }
        // From M on, discovery results need location permission at runtime, so both coarse and
        // fine location are checked before every search started from the button.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View view) {
                // Android M Permission check
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (PermissionChecker.checkSelfPermission(BluetoothActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PermissionChecker.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(BluetoothActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PermissionChecker.PERMISSION_GRANTED) {
                        search();
                    } else {
                        final String[] PERMISSION_LOCATION = new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
                        // The answer arrives in onRequestPermissionsResult, which starts the
                        // search when both are granted.
                        ActivityCompat.requestPermissions(BluetoothActivity.this,
                                PERMISSION_LOCATION, REQUEST_COARSE_LOCATION_PERMISSION);
                    }
                } else {
                    search();
                }
            }
        });
        // The clicked list position is used directly as the adapter index.
        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onDeviceClick(i);
            }
        });
    }

    /**
     * we register broadcast receiver and check for permissions depending on android version when onStart
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onStart() {
        super.onStart();
        log.debug("Registering receiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onStop, so there is exactly one registration while
        // the activity is started.
        registerReceiver(mReceiver, filter);
        // Android M Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A search starts automatically each time the activity becomes visible, with the same
            // permission flow as the search button.
            if (PermissionChecker.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PermissionChecker.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PermissionChecker.PERMISSION_GRANTED) {
                search();
            } else {
                final String[] PERMISSION_LOCATION = new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(this,
                        PERMISSION_LOCATION, REQUEST_COARSE_LOCATION_PERMISSION);
            }
        } else {
            search();
        }
    }

    /**
     * we unregister broadcast receiver in onStop
     */
    @Override
    protected void onStop() {
        super.onStop();
        log.debug("Receiver unregistered");
        // Pairs with registerReceiver in onStart. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
    }


    /**
     * void setStatus(String string) - sets toolbar status (subtitle)
     *
     */
    private void setStatus(String string) {
        toolbar.setSubtitle(string);
    }

    /**
     * void setStatus(int resourceId) - sets toolbar status (subtitle) from a string resource
     */
    private void setStatus(int resourceId) {
        toolbar.setSubtitle(getString(resourceId));
    }


    /**
     * we handle result of enable bluetooth dialog and show SnackBar with a try again action when bluetooth is not enabled and proceed to search when bluetooth is enabled
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the enable request from enableBluetooth uses request code 1.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The user has just turned Bluetooth on, so discovery starts without checking
                // isEnabled again.
                startSearching();
            } else {
                setStatus(R.string.error);
                Snackbar.make(coordinatorLayout, R.string.failed_to_enable_bluetooth, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.try_again, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                enableBluetooth();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * start search of devices implementation
     * first check that discovery is not already running
     * then proceed to start discovery
     * progress circle is shown in toolbar and searching for devices status string is set
     * if discovery initiation fails we show a Snackbar with a try again action button
     */
    private void startSearching() {
        // If discovery is already running, nothing changes here. The status and spinner stay as
        // they are until ACTION_DISCOVERY_FINISHED arrives.
        if (!bluetoothAdapter.isDiscovering()) {
            // A false return means discovery did not begin; the snackbar lets the user retry the
            // same call.
            if (bluetoothAdapter.startDiscovery()) {
                toolbarProgressCircle.setVisibility(View.VISIBLE);
                setStatus(getString(R.string.searching_for_devices));
            } else {
                toolbarProgressCircle.setVisibility(View.INVISIBLE);
                setStatus(R.string.error);
                Snackbar.make(coordinatorLayout, R.string.failed_to_start_searching, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.try_again, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startSearching();
                            }
                        })
                        .show();
            }
        }
    }
}
