package solvotec.ecgemg.monitor;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/**
 * BLE device picker for API 21 and later: DeviceBleListActivityDeprecated's list and result, with
 * the devices found by the LE scanner.
 */
public class DeviceBleListActivity extends DeviceBleListActivityDeprecated {
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result.getDevice(), result.getRssi());
        }
    };

    @Override
    void scan(boolean enable) {
        // The scanner is there only while Bluetooth is on.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) return;
        if (enable) scanner.startScan(mScanCallback);
        else scanner.stopScan(mScanCallback);
    }
}
