package solvotec.ecgemg.monitor;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

/**
 * Bound service for a BLE monitor that serves the Nordic UART service. connect opens a GATT
 * connection; its state and the discovered services are broadcast through LocalBroadcastManager
 * as "CO", "DC" and "SD", upon which SolvoTec's receiver calls enableTXNotification. The bytes of
 * each TX notification go to the decoder (SolvoTec.mHandler, read message), are then counted
 * in SolvoTec.laskuri, as the RFCOMM clients count them, and are broadcast as "DA". A device without the UART service gets
 * DEVICE_DOES_NOT_SUPPORT_UART.
 */
public class UartService extends Service {
    private static final String TAG = UartService.class.getSimpleName();
    public static final String ACTION_DATA_AVAILABLE = "DA";
    private static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
    private static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MESSAGE_READ = 2;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        UartService getService() {
            return UartService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // The GATT callbacks run on a Binder thread.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server, discovering services");
                broadcastUpdate("CO");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server");
                broadcastUpdate("DC");
                // Released here too: SolvoTec drops the service before a planned disconnect ends.
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate("SD");
            else Log.w(TAG, "onServicesDiscovered received: " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            SolvoTec.mHandler.obtainMessage(MESSAGE_READ, data.length, -1, Arrays.copyOf(data, data.length)).sendToTarget();
            SolvoTec.laskuri += data.length;
            LocalBroadcastManager.getInstance(UartService.this).sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(ACTION_DATA_AVAILABLE, data));
            // The decoder asks for it when samples go missing.
            if (SolvoTec.BlePriorityHigh && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SolvoTec.BlePriorityHigh = false;
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        }
    };

    private void broadcastUpdate(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /** Starts connecting; the result comes as "CO" or "DC". False when no connection can be tried. */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) return false;
        close();
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /** Asks the device to notify its TX characteristic, as its client configuration descriptor does. */
    public void enableTXNotification() {
        if (mBluetoothGatt == null) return;
        BluetoothGattService rxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic txChar = rxService == null ? null : rxService.getCharacteristic(TX_CHAR_UUID);
        if (txChar == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(txChar, true);
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }
}
