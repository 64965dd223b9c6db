package solvotec.ecgemg.monitor;

import android.content.Context;
import android.os.Handler;

/**
 * RFCOMM client of monitor B: works as client A does, but a failed or lost link sets monitor B's
 * own flag, which only its handler (mHandlerB) reads.
 */
public class BluetoothRfcommClientB extends BluetoothRfcommClient {

    public BluetoothRfcommClientB(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    void setConnectionFailed() {
        SolvoTec.BT_connection_attempt_failedB = true;
    }
}
