package solvotec.ecgemg.monitor;

import android.content.Context;
import android.os.Handler;

/**
 * RFCOMM client of monitor C: works as client A does, but a failed or lost link sets monitor C's
 * own flag, which only its handler (mHandlerC) reads.
 */
public class BluetoothRfcommClientC extends BluetoothRfcommClient {

    public BluetoothRfcommClientC(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    void setConnectionFailed() {
        SolvoTec.BT_connection_attempt_failedC = true;
    }
}
