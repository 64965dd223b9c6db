package solvotec.ecgemg.monitor;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

public class BluetoothRfcommClientB {
    public BluetoothRfcommClientB(Context context, Handler handler) {
    }

    public synchronized int getState() {
        return 0;
    }

    public synchronized void start() {
    }

    public synchronized void connect(BluetoothDevice device) {
    }

    public synchronized void stop() {
    }
}
