/*
 * Exercises the BLE path. UartService is set up and bound to the app by hand, and a monitor is
 * advertised to the scanner. The user picks it in DeviceBleListActivity, and the picker's result
 * is delivered back to the app. Once the monitor is connected, EcgDevice notifications are decoded
 * into SolvoTec's buffers and, after stop, written to the ECG file. Pickers are not launched on
 * their own: nextPicker takes the next started-for-result intent and builds the activity from it,
 * so every step that opens a picker is followed by nextPicker.
 */
package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleMonitorTest {
    @After
    public void leave() {
        Launch.leave();
    }

    @Test
    public void scannedMonitorIsPickedAndItsNotificationsAreDecodedAndRecorded() throws Exception {
        SolvoTec app = start();
        BluetoothDevice monitor = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:44:55");
        shadowOf(monitor).setName("ECG 4455");
        // Advertising the UART service is what lists this device in the picker.
        EcgDevice.advertise(monitor, EcgDevice.UART);
        DeviceBleListActivity picker = startRecording(app);
        // The row shows the name, the signal strength and the address.
        assertTrue(Launch.screen(picker).contains("ECG 4455\nRssi = -60\nC0:11:22:33:44:55"));
        ((ListView) picker.findViewById(R.id.new_devices)).performItemClick(null, 0, 0);
        // The pick reaches the app only once this hands the result over.
        answer(app, picker);
        EcgDevice.await(() -> SolvoTec.BT2_connected);
        EcgDevice ecg = new EcgDevice().beats(4, 800);
        EcgDevice.notify(monitor, ecg.bytes());

        int n = ecg.samples();
        // Every byte notified is counted, and every decoded sample is kept in order.
        assertEquals(ecg.bytes().length, SolvoTec.laskuri);
        assertEquals(n, SolvoTec.MainBeat_save_data_index);
        for (int i = 0; i < n; i++) {
            assertEquals(ecg.sample(i), SolvoTec.MainBeatECG[i]);
        }
        assertEquals(4, SolvoTec.MainBeatiBeat);
        // Four 800 ms beats give 60000 / 800 = 75 bpm.
        assertEquals("75", SolvoTec.heartRatetextView.getText().toString());
        assertEquals("ECG 4455 4455", SolvoTec.BT_status_text);

        SolvoTec.StopButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle(100);
        assertFalse(SolvoTec.files_are_open);
        try (DataInputStream file = new DataInputStream(new FileInputStream(SolvoTec.fileNameECG))) {
            // DataInputStream reads big-endian shorts, two bytes per sample, so the file holds
            // exactly the n samples.
            assertEquals(2 * n, file.available());
            for (int i = 0; i < n; i++) {
                assertEquals(ecg.sample(i), file.readShort());
            }
        }
    }

    @Test
    public void emptyScanOrADeviceWithoutUartLeadsToAnotherScan() throws Exception {
        SolvoTec app = start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceBleListActivity picker = startRecording(app);
        Launch.idle(10000); // the scan ends with nothing found
        // The default passed is true, so only an explicit false in the result passes.
        assertFalse(shadowOf(picker).getResultIntent().getBooleanExtra("found", true));
        answer(app, picker);
        assertEquals("Scan again", ShadowToast.getTextOfLatestToast());

        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:44:66");
        EcgDevice.advertise(other, UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")); // heart rate service only
        // After the toast the app opens the picker again by itself.
        picker = nextPicker(app);
        ((ListView) picker.findViewById(R.id.new_devices)).performItemClick(null, 0, 0);
        answer(app, picker);
        String unsupported = "Device doesn't support solvotec BLE. Disconnecting";
        // The toast is waited for rather than read at once.
        EcgDevice.await(() -> unsupported.equals(ShadowToast.getTextOfLatestToast()));
        nextPicker(app); // disconnected: the picker again
        assertFalse(SolvoTec.BT2_connected);
    }

    @Test
    public void aSecondMonitorPickedWhileConnectedLeavesTheFirstConnected() throws Exception {
        SolvoTec app = start();
        BluetoothDevice first = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:44:55");
        EcgDevice.advertise(first, EcgDevice.UART);
        DeviceBleListActivity picker = startRecording(app);
        ((ListView) picker.findViewById(R.id.new_devices)).performItemClick(null, 0, 0);
        answer(app, picker);
        EcgDevice.await(() -> SolvoTec.BT2_connected);

        BluetoothDevice second = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:44:77");
        EcgDevice.advertise(second, EcgDevice.UART);
        SolvoTec.ExtraMonitorButtonPressed(); // the settings menu's extra monitor row
        picker = nextPicker(app);
        ListView found = picker.findViewById(R.id.new_devices);
        for (int i = 0; i < found.getCount(); i++) {
            // Taps the second device's row, wherever the scan placed it.
            if (second.equals(found.getItemAtPosition(i))) found.performItemClick(null, i, i);
        }
        answer(app, picker); // two-device mode is off: the pick fills no channel
        // No GATT connection was ever opened to the second device.
        assertTrue(shadowOf(second).getBluetoothGatts().isEmpty());
        assertTrue(SolvoTec.BT2_connected);
    }

    /** Launch.start() with UartService bound as Android binds a local service. */
    private static SolvoTec start() {
        SolvoTec app = Launch.start().get();
        UartService service = Robolectric.setupService(UartService.class);
        // Binding requests for UartService then get this instance's binder.
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), service.onBind(null));
        return app;
    }

    /** As a user: "Start recording" in the initial menu; the app opens the BLE picker, which scans. */
    private static DeviceBleListActivity startRecording(SolvoTec app) {
        ListView initial = app.findViewById(R.id.initialmenu_content_frame).findViewById(R.id.list);
        initial.performItemClick(null, 0, 0);
        Launch.idle(200);
        return nextPicker(app);
    }

    private static DeviceBleListActivity nextPicker(SolvoTec app) {
        // Asserts that the next started-for-result activity is the BLE picker, then builds and
        // sets it up from that same intent.
        Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(DeviceBleListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceBleListActivity.class, intent).setup().get();
    }

    /** The picker's answer goes back to the app (request 101). */
    private static void answer(SolvoTec app, DeviceBleListActivity picker) {
        // The picker has finished itself with a result before it is handed back.
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and data as the answer to the request that started it.
        shadowOf(app).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Launch.idle(200);
    }
}
