package solvotec.ecgemg.monitor;

import android.app.Activity;

public class DeviceListActivity extends Activity {
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
}
