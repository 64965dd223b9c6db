package solvotec.ecgemg.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class UartService extends Service {
    public static final String ACTION_DATA_AVAILABLE = "DA";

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

    public boolean initialize() {
        return true;
    }

    public boolean connect(final String address) {
        return false;
    }

    public void disconnect() {
    }

    public void close() {
    }

    public void enableTXNotification() {
    }
}
