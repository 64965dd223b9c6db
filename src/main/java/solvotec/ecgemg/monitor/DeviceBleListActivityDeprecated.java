/*
 * Scanning starts in onCreate together with a timed endOfScan task on mHandler. Results from
 * either scanner pass through addDevice, which moves to the UI thread, stores the latest signal
 * strength by address and adds the device to the adapter only if it is not there yet. Each row
 * reads devRssiValues when drawn, so a repeat sighting only refreshes the list. onDestroy removes
 * the pending task before stopping the scan, so the timed end cannot run once the activity is
 * gone.
 */
package solvotec.ecgemg.monitor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * BLE device picker for API 18-20 (request code 101 of SolvoTec): it scans with startLeScan for
 * SCAN_PERIOD and lists each device found once with its name, address, signal strength and
 * whether it is paired. A tap returns RESULT_OK with the device's address as a String under
 * BluetoothDevice.EXTRA_DEVICE and "found" true; a scan that finds nothing returns "found" false,
 * upon which SolvoTec asks to scan again. Cancel returns RESULT_CANCELED. DeviceBleListActivity
 * (API 21+) is this list with the LE scanner.
 */
public class DeviceBleListActivityDeprecated extends Activity {
    private static final long SCAN_PERIOD = 10000; // ms

    BluetoothAdapter mBluetoothAdapter;
    private ArrayAdapter<BluetoothDevice> deviceAdapter;
    private final Map<String, Integer> devRssiValues = new HashMap<String, Integer>();
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deviceble_list);
        // Set before anything else, so any exit except a tap or an empty scan keeps this result.
        setResult(Activity.RESULT_CANCELED);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        deviceAdapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.device_element) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, so every field is set again on each call, including an
                // empty paired text.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.device_element, parent, false);
                BluetoothDevice device = getItem(position);
                ((TextView) row.findViewById(R.id.name)).setText(device.getName());
                ((TextView) row.findViewById(R.id.address)).setText(device.getAddress());
                ((TextView) row.findViewById(R.id.rssi)).setText("Rssi = " + devRssiValues.get(device.getAddress()));
                ((TextView) row.findViewById(R.id.paired)).setText(device.getBondState() == BluetoothDevice.BOND_BONDED ? getString(R.string.paired) : "");
                return row;
            }
        };
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setEmptyView(findViewById(R.id.empty));
        newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, deviceAdapter.getItem(position).getAddress());
                intent.putExtra("found", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The scan starts before the end task is posted, so the task always has a running scan to
        // stop.
        scan(true);
        mHandler.postDelayed(endOfScan, SCAN_PERIOD);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(endOfScan);
        scan(false);
    }

    private final Runnable endOfScan = new Runnable() {
        public void run() {
            scan(false);
            // When any device was found, the list stays open after the scan stops and waits for a
            // tap or Cancel.
            if (deviceAdapter.isEmpty()) {
                setResult(Activity.RESULT_OK, new Intent().putExtra("found", false));
                finish();
            }
        }
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            addDevice(device, rssi);
        }
    };

    void scan(boolean enable) {
        // stopLeScan must get the same callback object that startLeScan got, so the stop matches
        // the start.
        if (enable) mBluetoothAdapter.startLeScan(mLeScanCallback);
        else mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    // Scan results may come on another thread.
    void addDevice(final BluetoothDevice device, final int rssi) {
        runOnUiThread(new Runnable() {
            public void run() {
                devRssiValues.put(device.getAddress(), rssi);
                // getPosition compares by equals, which for BluetoothDevice compares addresses, so
                // each address gets one row; a repeat only redraws the rows with its new signal
                // strength.
                if (deviceAdapter.getPosition(device) < 0) deviceAdapter.add(device);
                else deviceAdapter.notifyDataSetChanged();
            }
        });
    }
}
