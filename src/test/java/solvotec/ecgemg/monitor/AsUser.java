package solvotec.ecgemg.monitor;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * What a user does with SolvoTec from the README's start: starts it, taps list rows, types and
 * presses Done, and records with a BLE heart-rate monitor. The monitor is played here: the BLE
 * device list answers request 101 with its address, its link reports "CO" to the app's connect
 * handler (UartBroadcastReceiver) and hands its R-R intervals to SolvoTec.mHandler as the UART
 * service does.
 */
final class AsUser {
    private static int counter = 0;

    private AsUser() {
    }

    /** A new start of the app; the one before is closed first (Launch does so). */
    static SolvoTec launch() {
        return Launch.start().get();
    }

    /**
     * Starts the app, taps "Start recording" and connects the monitor. pressed plays a press of the
     * START button, which asks for a file tag; no view of this version has that button.
     */
    static SolvoTec startRecording(boolean pressed) {
        SolvoTec app = launch();
        Launch.tapRow(Launch.list(app, R.id.initialmenu_content_frame), 0);
        Launch.idle(300);
        SolvoTec.startStopButtonWasPressed = pressed;
        app.onActivityResult(101, Activity.RESULT_OK,
                new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, "00:11:22:33:44:55"));
        new UartBroadcastReceiver().onReceive(app, new Intent("CO"));
        Launch.idle(100);
        return app;
    }

    /** n beats of 800 ms: two data bytes (7 bits each above a clear low bit), then the RRI flag byte. */
    static void beats(int n) {
        for (int i = 0; i < n; i++) {
            byte[] packet = {12, 64, (byte) ((counter++ % 16) << 4 | 3)};
            SolvoTec.mHandler.obtainMessage(2, packet.length, -1, packet).sendToTarget();
            Launch.idle(800);
        }
    }

    /** Types text into a field and presses the keyboard's Done. */
    static void type(Activity app, int field, String text) {
        EditText edit = (EditText) app.findViewById(field);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Launch.idle(100);
    }
}
