package solvotec.ecgemg.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

/**
 * The host's stand-in for an ECG monitor: its stream in the byte format that MonitorMessageHandler decodes.
 * Each value is two data bytes (7 bits each above a clear low bit, high part first) and then a tag
 * byte (low bit set; low nibble the type: 1 ECG, 3 RR interval in ms, 5/7/9 acceleration x/y/z;
 * high nibble a 0..15 counter for ECG and RRI).
 * <pre>
 *   SolvoTec app = Launch.start().get();
 *   BluetoothDevice monitor = EcgDevice.bond("00:11:22:33:44:55", "ECG 4455"); // bonded, Bluetooth on
 *   EcgDevice.pick(app, 16, monitor);               // settings, classic row, the device in the picker
 *   EcgDevice.await(() -> SolvoTec.BT2_connected);  // connected: the recording has started
 *   EcgDevice.feed(monitor, new EcgDevice().beats(4, 800).bytes()); // 4 s of ECG at 75 bpm
 * </pre>
 * The bytes suit any path to the decoder (SolvoTec.mHandler, what 2), e.g. BLE notifications:
 * advertise(device, EcgDevice.UART) puts a BLE monitor in reach, notify(device, bytes) sends them.
 * beats(): baseline {@link #BASELINE}, a triangular R wave ({@link #R_WAVE} high, peak at sample 10
 * of each beat) every rriMs, the RR interval sent 50 samples (100 ms, the detector latency that
 * the app assumes, trickerLatencyFromRpeak) after each peak from the second beat on, and an
 * acceleration triple (x 100, y -50, z 980) every 50 samples. After st(level) the R wave falls to an ST segment at level up to sample 60, then a T
 * wave of height 2 level over 40 samples. {@link #sample} gives the ECG value sent as sample i.
 */
public final class EcgDevice {
    public static final int BASELINE = 8192;
    public static final int R_WAVE = 1200;
    public static final double RATE = 495.94;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int ecgCounter;
    private int rriCounter;
    private int samples;
    private int period;
    private int st;

    public EcgDevice ecg(int value) {
        samples++;
        return put(value, 1 | (ecgCounter++ % 16) << 4);
    }

    /** Skips an ECG sequence number, as bytes lost on the link do. */
    public EcgDevice gap() {
        ecgCounter++;
        return this;
    }

    public EcgDevice rri(int ms) {
        return put(ms, 3 | (rriCounter++ % 16) << 4);
    }

    public EcgDevice acc(int x, int y, int z) {
        put(x, 5);
        put(y, 7);
        return put(z, 9);
    }

    public EcgDevice st(int level) {
        st = level;
        return this;
    }

    public EcgDevice beats(double seconds, int rriMs) {
        period = (int) Math.round(rriMs * RATE / 1000);
        for (int i = 0; i < seconds * RATE; i++) {
            ecg(sample(i));
            if (i % period == 60 && i > period) rri(rriMs);
            if (i % 50 == 49) acc(100, -50, 980);
        }
        return this;
    }

    /** The ECG value that beats() sent as sample i. */
    public int sample(int i) {
        int p = i % period;
        if (p < 20) return BASELINE + (p < 10 ? p : 20 - p) * R_WAVE / 10;
        return BASELINE + (p < 60 ? st : p < 100 ? st + (20 - Math.abs(p - 80)) * st / 10 : 0);
    }

    public int samples() {
        return samples;
    }

    public byte[] bytes() {
        return out.toByteArray();
    }

    private EcgDevice put(int value, int tag) {
        int v = value & 0x3FFF;
        out.write((v >> 7) << 1);
        out.write((v & 0x7F) << 1);
        out.write(tag);
        return this;
    }

    /** A device with this address and name, bonded to the host's adapter, which is switched on. */
    public static BluetoothDevice bond(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /**
     * Sends bytes from the device into the input stream of the RFCOMM socket that the app connected,
     * and waits until the app has taken and handled them (the client counts bytes in
     * SolvoTec.laskuri once it has handed them to the decoder, whose messages await then runs).
     */
    public static void feed(BluetoothDevice device, byte[] bytes) throws Exception {
        int before = SolvoTec.laskuri;
        OutputStream feeder = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        feeder.write(bytes);
        feeder.flush();
        await(() -> SolvoTec.laskuri >= before + bytes.length);
    }

    /** The Nordic UART service; its TX characteristic notifies the stream. */
    public static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A BLE peripheral in reach (Bluetooth on): LE scans find it, and a GATT connection to it
     * connects and offers the given service with a notifying TX characteristic.
     */
    public static void advertise(BluetoothDevice device, UUID service) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService offered = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            offered.addCharacteristic(tx);
            shadowOf(gatt).addDiscoverableService(offered);
            shadowOf(gatt).allowCharacteristicNotification(tx);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        });
    }

    /**
     * Sends bytes as TX notifications of 20 bytes over the app's latest GATT connection, as the
     * device does once the app has enabled them, and waits until the app has handled them.
     */
    public static void notify(BluetoothDevice device, byte[] bytes) throws InterruptedException {
        int before = SolvoTec.laskuri;
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattCharacteristic tx = gatt.getService(UART).getCharacteristic(TX);
        if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(CCCD).getValue())) {
            throw new IllegalStateException("TX notifications are off");
        }
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] value = Arrays.copyOfRange(bytes, i, Math.min(i + 20, bytes.length));
            tx.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, value);
        }
        await(() -> SolvoTec.laskuri >= before + bytes.length);
    }

    /** Runs the main looper's due messages while the app's threads work, until done (at most 60 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As a user: Settings (from the initial menu), the settings menu's row (15 extra monitor, 16
     * classic; the app shows them after three double taps on the plot's top left corner), then the
     * device in the picker, whose answer goes back to the app, resumed. The connection is then under way.
     */
    public static void pick(SolvoTec app, int row, BluetoothDevice device) {
        if (SolvoTec.inFragment == 76) {
            ListView initial = app.findViewById(R.id.initialmenu_content_frame).findViewById(R.id.list);
            initial.performItemClick(null, 2, 2);
            Launch.idle(100);
            SolvoTec.MenuButton.performClick(); // closes the menu: the plot shows
        }
        View plot = app.findViewById(R.id.SignalPanel);
        for (int i = 0; SolvoTec.numberOfMenuItems < 18 && i < 3; i++) {
            long t = SystemClock.uptimeMillis();
            int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
            for (int k = 0; k < 4; k++) {
                plot.dispatchTouchEvent(MotionEvent.obtain(t + k / 2 * 100, t + k * 50, actions[k], 10, 10, 0));
            }
            Launch.idle(400);
        }
        SolvoTec.MenuButton.performClick();
        Launch.idle(100);
        MenuListFragment.listview2.performItemClick(null, row, row);
        Launch.idle(100);
        Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
        Launch.last.pause(); // the picker is a dialog on top: Android pauses the app, and resumes it after the answer
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        ListView paired = picker.findViewById(R.id.paired_devices);
        for (int i = 0; i < paired.getCount(); i++) {
            if (((String) paired.getItemAtPosition(i)).endsWith(device.getAddress())) paired.performItemClick(null, i, i);
        }
        shadowOf(app).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Launch.last.resume();
    }
}
