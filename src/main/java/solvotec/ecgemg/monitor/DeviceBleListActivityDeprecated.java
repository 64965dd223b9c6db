package solvotec.ecgemg.monitor;

import android.app.Activity;

public class DeviceBleListActivityDeprecated extends Activity {
}
