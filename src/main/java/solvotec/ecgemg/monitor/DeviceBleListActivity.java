package solvotec.ecgemg.monitor;

import android.app.Activity;

public class DeviceBleListActivity extends Activity {
}
