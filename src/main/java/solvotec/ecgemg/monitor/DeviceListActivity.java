/*
 * The bonded list is filled once in onCreate. The discovery list grows from ACTION_FOUND
 * broadcasts through mReceiver, which is registered in onCreate and unregistered in onDestroy.
 * Discovery runs only after the scan button is pressed, and a tap on a device or leaving the
 * screen cancels it. One click listener serves both lists and takes the address back out of the
 * row text.
 */
package solvotec.ecgemg.monitor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Classic Bluetooth device picker (request codes 1, 51 and 61 of SolvoTec). It lists the bonded
 * devices and, after "Scan for devices", the others that discovery finds, each as "name\naddress".
 * A tap on a device returns RESULT_OK with its address under EXTRA_DEVICE_ADDRESS; back returns
 * RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
    /**
     * Key of the result extra that holds the chosen address.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setTitle(R.string.select_device);
        // Set first, so leaving any way other than a tap on a device keeps this result.
        setResult(Activity.RESULT_CANCELED);

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is hidden so it cannot start a second scan while one runs.
                v.setVisibility(View.GONE);
                setTitle(R.string.scanning);
                // A discovery already running is cancelled first, so the scan restarts from the
                // beginning.
                if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
                mBtAdapter.startDiscovery();
            }
        });

        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Only these two actions reach the receiver, so any intent that is not ACTION_FOUND means
        // discovery has finished.
        registerReceiver(mReceiver, filter);

        // Assigned here, before the user can press the scan button, whose listener uses it.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        // A placeholder row without a newline, which the click listener ignores.
        if (pairedDevicesArrayAdapter.isEmpty()) {
            pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The "none" rows carry no address.
            String info = (String) parent.getItemAtPosition(position);
            if (info.indexOf('\n') < 0) return;
            // Discovery is cancelled before returning, since it slows the connection that follows.
            mBtAdapter.cancelDiscovery();
            Intent intent = new Intent();
            // The address is the text after the last newline, so a name that itself contains a
            // newline still gives the right address.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.lastIndexOf('\n') + 1));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // Adds each found device that is not bonded yet, and tells when discovery found none.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are already in the paired list, so they are not listed twice.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else {
                // Restores the title that the scan button changed to the scanning text.
                setTitle(R.string.select_device);
                if (mNewDevicesArrayAdapter.isEmpty()) {
                    // Like the paired placeholder, this row has no newline, so a tap on it does
                    // nothing.
                    mNewDevicesArrayAdapter.add(getString(R.string.none_found));
                }
            }
        }
    };
}
