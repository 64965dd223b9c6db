package solvotec.ecgemg.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ListView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * A recording with GPS on, as a user makes it: location on, "Start recording", a device picked and
 * connected, GPS ticked in the settings menu; then positions are fed, each 0.001 degrees of latitude
 * (111 m) north of the last, 30 s apart, at 3.7 m/s and 1 m higher, each followed by the given beats.
 */
final class RecordedRoute {
    static final double LAT = 60.17, LON = 24.94;
    /** The GPS service that the system runs for the app. */
    static ServiceController<GPSDataService> gps;

    private RecordedRoute() {
    }

    /** Taps row of the list shown in frame, as a user taps a menu row. */
    static void tapRow(Activity activity, int frame, int row) {
        ListView list = Launch.list(activity, frame);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static SolvoTec startWithGps() {
        SolvoTec activity = Launch.start().get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tapRow(activity, R.id.initialmenu_content_frame, 0);
        Launch.idle(200);
        // The device picker answers and the link comes up: the connection starts the recording.
        activity.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, "00:11:22:33:1A:2B"));
        SolvoTec.start_Recording();
        activity.findViewById(R.id.menuButton).performClick();
        Launch.idle(100);
        tapRow(activity, R.id.menulist_content_frame, 6);
        activity.findViewById(R.id.menuButton).performClick();
        Launch.idle(100);
        // The system runs the service the app started.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        gps = Robolectric.buildService(GPSDataService.class, service).create().startCommand(0, 1);
        return activity;
    }

    /** Feeds fixes 0 .. n-1, each followed by beats of the given RR intervals (ms), as the decoder hands them on. */
    static void feed(Activity activity, int n, int... rris) {
        for (int i = 0; i < n; i++) {
            fix(activity, LAT + 0.001 * i, 10 + i);
            for (int rri : rris) {
                SolvoTec.set_HR_data(rri, true);
            }
            Launch.idle(30000);
        }
    }

    /** One GPS fix at 3.7 m/s. */
    static void fix(Activity activity, double latitude, double altitude) {
        fix(activity, latitude, altitude, 3.7f);
    }

    /** One GPS fix at speed m/s. */
    static void fix(Activity activity, double latitude, double altitude, float speed) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(LON);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
    }
}
