package solvotec.ecgemg.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MICRecService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
