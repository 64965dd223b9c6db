/*
 * Exercises the classic Bluetooth monitor path through Robolectric's shadow devices and sockets.
 * EcgDevice bonds a device, picks it by a settings row and feeds its socket. The tests check
 * decoding into SolvoTec's statics, the files written at stop, reconnection after a failed or lost
 * link, a second monitor B, and the device picker. ShadowBluetoothDevice.reset is called before
 * each further connection so that a new socket is used. The client's thread sets the connection
 * flags, so the tests poll with EcgDevice.await or waitForFailedFlag instead of reading them at
 * once.
 */
package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ClassicMonitorTest {
    @After
    public void leave() {
        Launch.leave();
    }

    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void classicMonitorIsDecodedAndRecordedUntilStop() throws Exception {
        SolvoTec app = Launch.start().get();
        BluetoothDevice monitor = EcgDevice.bond(ADDRESS, "ECG 4455");
        EcgDevice.pick(app, 16, monitor);
        EcgDevice.await(() -> SolvoTec.BT2_connected);
        EcgDevice ecg = new EcgDevice().beats(4, 800);
        EcgDevice.feed(monitor, ecg.bytes());

        int n = ecg.samples();
        assertEquals(ecg.bytes().length, SolvoTec.laskuri);
        assertEquals(n, SolvoTec.MainBeat_save_data_index);
        for (int i = 0; i < n; i++) {
            assertEquals(ecg.sample(i), SolvoTec.MainBeatECG[i]);
        }
        assertEquals(4, SolvoTec.MainBeatiBeat);
        // The fourth beat's interval is stored as sent, 800 ms.
        assertEquals(800, SolvoTec.MainBeatRRI_vector[3]);
        assertEquals("75", SolvoTec.heartRatetextView.getText().toString());
        assertEquals(View.VISIBLE, SolvoTec.heartRatetextView.getVisibility());
        // One accelerometer reading per 50 ECG samples, with the count truncated.
        assertEquals(n / 50, SolvoTec.accIndex);
        // Notification id 1 carries the recording status.
        Notification recording = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Recording: ECG 4455 4455", recording.extras.getString(Notification.EXTRA_TEXT));

        SolvoTec.StopButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle(100);
        assertFalse(SolvoTec.files_are_open);
        assertTrue(SolvoTec.fileNameECG.contains("/Beat2Phone/Recordings/nnn/"));
        try (DataInputStream file = new DataInputStream(new FileInputStream(SolvoTec.fileNameECG))) {
            assertEquals(2 * n, file.available());
            for (int i = 0; i < n; i++) {
                assertEquals(ecg.sample(i), file.readShort());
            }
        }
        try (DataInputStream file = new DataInputStream(new FileInputStream(SolvoTec.fileNameRRI))) {
            // Four records of 32 bytes, one per beat. The interval is the int at byte 24 of each
            // record.
            assertEquals(4 * 32, file.available());
            for (int beat = 0; beat < 4; beat++) {
                file.skipBytes(24);
                assertEquals(800, file.readInt());
                file.skipBytes(4);
            }
        }
        // Six bytes for each of the n / 50 accelerometer readings.
        assertEquals(6 * (n / 50), new File(SolvoTec.fileNameACC).length());
    }

    @Test
    public void plotWidthFollowsTheWindowsFinalMetrics() {
        Launch.start();
        Launch.idle(500); // the display setup repeated with the window's final metrics
        // scaledWidth is the plot's pixel width divided by ecgTimeScale, rounded to nearest by
        // adding 0.5 and truncating. For example, 1000 px at a scale of 2.0 gives 500.
        assertEquals((int) ((SolvoTec.width - SolvoTec.leftMargin - SolvoTec.rightMargin) / SolvoTec.ecgTimeScale + 0.5), SolvoTec.scaledWidth);
    }

    @Test
    public void sevenSequenceGapsWithin100SamplesRaiseThePriorityAfterEarlierScatteredGaps() throws Exception {
        SolvoTec app = Launch.start().get();
        BluetoothDevice monitor = EcgDevice.bond(ADDRESS, "ECG 4455");
        EcgDevice.pick(app, 16, monitor);
        EcgDevice.await(() -> SolvoTec.BT2_connected);
        EcgDevice ecg = new EcgDevice();
        // 600 baseline samples before the first gap.
        for (int i = 0; i < 600; i++) ecg.ecg(EcgDevice.BASELINE);
        // Three gaps, each followed by 60 samples, then 200 more: these earlier gaps are spread
        // apart.
        for (int gap = 0; gap < 3; gap++) {
            ecg.gap();
            for (int i = 0; i < 60; i++) ecg.ecg(EcgDevice.BASELINE);
        }
        for (int i = 0; i < 200; i++) ecg.ecg(EcgDevice.BASELINE);
        // Seven gaps with 10 samples after each, so all of them fall within about 70 samples.
        for (int gap = 0; gap < 7; gap++) {
            ecg.gap();
            for (int i = 0; i < 10; i++) ecg.ecg(EcgDevice.BASELINE);
        }
        EcgDevice.feed(monitor, ecg.bytes());
        assertTrue(SolvoTec.BlePriorityHigh);
    }

    @Test
    public void recordingThatCannotOpenItsFilesIsRefusedWithoutACrash() throws Exception {
        SolvoTec app = Launch.start().get();
        File recordings = new File(Environment.getExternalStorageDirectory(), "Beat2Phone/Recordings");
        recordings.getParentFile().mkdirs();
        assertTrue(recordings.createNewFile()); // a file where the folder goes: nothing can be written
        SolvoTec.fosSNC = null; // the process's first recording
        EcgDevice.pick(app, 16, EcgDevice.bond(ADDRESS, "ECG 4455"));
        EcgDevice.await(() -> SolvoTec.BT2_connected);
        assertFalse(SolvoTec.files_are_open);
        // The refusal shows as a dialog with the Recording_fails text.
        assertEquals(app.getString(R.string.Recording_fails), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void failedOrLostLinkSetsTheFlagAndTheHandlerReconnects() throws Exception {
        SolvoTec app = Launch.start().get();
        BluetoothDevice monitor = EcgDevice.bond(ADDRESS, "ECG 4455");
        monitor.createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // out of reach: connecting fails
        EcgDevice.pick(app, 16, monitor);
        waitForFailedFlag();
        ShadowBluetoothDevice.reset(); // in reach again: the next socket connects
        EcgDevice.await(() -> SolvoTec.BT2_connected);
        // The failed attempt is counted once before the connection succeeds.
        assertEquals(1, SolvoTec.numberOfBT_connectionAttempts);

        shadowOf(monitor.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().close(); // link lost
        waitForFailedFlag();
        ShadowBluetoothDevice.reset();
        // Waits for the second attempt to have connected, not only for the flag to clear.
        EcgDevice.await(() -> SolvoTec.numberOfBT_connectionAttempts == 2 && SolvoTec.BT2_connected);
        assertTrue(SolvoTec.BT2_connected);
        assertFalse(SolvoTec.BT_connection_attempt_failed);
    }

    @Test
    public void extraMonitorRowConnectsMonitorBBesideA() throws Exception {
        SolvoTec app = Launch.start().get();
        BluetoothDevice a = EcgDevice.bond(ADDRESS, "ECG 4455");
        BluetoothDevice b = EcgDevice.bond("00:11:22:33:44:66", "ECG 4466");
        EcgDevice.pick(app, 16, a);
        EcgDevice.await(() -> SolvoTec.BT2_connected);
        ShadowBluetoothDevice.reset(); // B gets a socket of its own
        // Row 15, the extra monitor row, connects B as the second channel.
        EcgDevice.pick(app, 15, b);
        EcgDevice.await(() -> SolvoTec.BT2_connectedB);
        EcgDevice ecg = new EcgDevice().beats(1, 800);
        EcgDevice.feed(b, ecg.bytes());

        assertEquals("ECG 4466", SolvoTec.BT_status_textB);
        assertEquals(ecg.samples(), SolvoTec.MainBeat_save_data_indexB);
        // A was fed nothing, so its index stays 0 while B's buffer holds B's samples.
        assertEquals(0, SolvoTec.MainBeat_save_data_index);
        assertTrue(SolvoTec.BT2_connected);
    }

    @Test
    public void pickerScansForOtherDevicesAndReturnsTheTappedAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Starts the picker on its own, without the app.
        DeviceListActivity picker = Robolectric.setupActivity(DeviceListActivity.class);
        ListView paired = picker.findViewById(R.id.paired_devices);
        // With nothing paired, the list holds a text row, and tapping it does not finish the
        // picker.
        assertEquals("No devices have been paired", paired.getItemAtPosition(0));
        paired.performItemClick(null, 0, 0);
        assertFalse(picker.isFinishing());

        picker.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(found).setName("ECG 4477");
        // A found device is delivered as the ACTION_FOUND broadcast that Android sends during
        // discovery.
        picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        Launch.idle(10);
        ListView others = picker.findViewById(R.id.new_devices);
        others.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The tapped device's address comes back under EXTRA_DEVICE_ADDRESS with RESULT_OK.
        assertEquals("00:11:22:33:44:77", shadowOf(picker).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    /** The client's thread sets the flag; the handler, which clears it, waits for the looper. */
    private static void waitForFailedFlag() throws InterruptedException {
        // Polls at most 6000 times, 10 ms apart, about a minute in all, and stops as soon as the
        // flag is set.
        for (int i = 0; i < 6000 && !SolvoTec.BT_connection_attempt_failed; i++) {
            Thread.sleep(10);
        }
        assertTrue(SolvoTec.BT_connection_attempt_failed);
    }
}
