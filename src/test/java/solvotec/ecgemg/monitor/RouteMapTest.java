/*
 * Records GPS routes through RecordedRoute, opens them through the settings menu's "Show on map"
 * row and checks what GMapViewActivity draws and sums: markers, polylines, the final summary, the
 * distance ruler, map types and energy. showOnMap builds the map activity from the intent SolvoTec
 * starts for a result. Several tests run two routes in turn, because statics such as
 * finalTitleString carry across starts. One test writes the _gps file of a made recording by hand
 * before loading it.
 */
package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteMapTest {
    @After
    public void leave() {
        Launch.leave();
    }

    @Test
    public void onMapShowsTheRecordedRouteItsMarkersSummaryDistanceAndMapTypes() {
        SolvoTec activity = RecordedRoute.startWithGps();
        // Fourteen fixes 0.001 degrees apart, each followed by five 500 ms beats, which is 120 bpm
        // (60000 / 500).
        RecordedRoute.feed(activity, 14, 500, 500, 500, 500, 500);
        GMapViewActivity screen = showOnMap(activity);
        GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();

        // 13 stored points 111 m apart, 11 to 23 m high, at 13.3 km/h and 120 bpm
        List<Marker> markers = map.getMarkers();
        // Four markers: the final point, one per started half-kilometre, and the point of highest
        // speed.
        assertEquals(4, markers.size());
        Marker end = markers.get(0);
        assertTrue(end.getTitle(), end.getTitle().startsWith("Final") && end.getTitle().endsWith("1.22km"));
        // 60.182 is LAT + 0.012; 1.22 km matches eleven spacings of about 111 m.
        assertEquals(60.182, end.getPosition().latitude, 1e-9);
        assertTrue(markers.get(1).getTitle().startsWith("0.0-0.5km"));
        assertTrue(markers.get(2).getTitle().startsWith("0.5-1.0km"));
        assertEquals("Max speed ", markers.get(3).getTitle());
        // 3.7 m/s times 3.6 gives 13.32, shown to one decimal.
        assertEquals("13.3 km/h", markers.get(3).getSnippet());
        // 60.174 is LAT + 0.004, the fifth fix, although every fix reports the same 3.7 m/s.
        assertEquals(60.174, markers.get(3).getPosition().latitude, 1e-9);
        assertEquals(R.drawable.piste_red, markers.get(3).getIcon().getResourceId());
        assertEquals(5, map.getPolylines().size());

        // Tapping the final marker's info window shows the summary.
        map.performInfoWindowClick(end);
        TextView labels = (TextView) screen.findViewById(R.id.resultsTextView);
        TextView values = (TextView) screen.findViewById(R.id.resultValuesTextView);
        assertEquals(View.VISIBLE, values.getVisibility());
        assertTrue(labels.getText().toString().startsWith("Final results  @"));
        assertTrue(values.getText().toString().contains("\r\n1.22 km\r\n8.0 m\r\n5.0 m\r\n"));
        // Both heart-rate values are 120.0 bpm since every beat is 500 ms.
        assertTrue(values.getText().toString().contains("13.3 km/h\r\n120.0 bpm\r\n120.0 bpm\r\n"));

        // Distance measuring: a touch on the ruler text, which also reaches the map under it,
        // then two taps 0.01 degrees of latitude apart.
        TextView ruler = (TextView) screen.findViewById(R.id.distanceTextView);
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        map.performMapClick(new LatLng(60.0, 24.0));
        map.performMapClick(new LatLng(60.17, 24.94));
        map.performMapClick(new LatLng(60.18, 24.94));
        // The two taps 0.01 degrees of latitude apart are about 1.11 km, shown as 1.1; they add
        // two markers and one polyline.
        assertEquals(" 1.1 km ", ruler.getText().toString());
        assertEquals(6, map.getMarkers().size());
        assertEquals(6, map.getPolylines().size());

        // The map-type buttons
        screen.findViewById(R.id.menuButton).performClick();
        View satellite = screen.findViewById(R.id.satelliteButton);
        assertEquals(View.VISIBLE, satellite.getVisibility());
        satellite.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(View.INVISIBLE, satellite.getVisibility());
    }

    @Test
    public void aShortRouteAfterALongOneGivesTheHeartRateSummaryAndNoRouteMarkers() {
        SolvoTec activity = RecordedRoute.startWithGps();
        // The first route has fixes and no beats; the second has four fixes with beats, too short
        // for route markers.
        RecordedRoute.feed(activity, 14);
        showOnMap(activity);
        activity = RecordedRoute.startWithGps();
        RecordedRoute.feed(activity, 4, 500, 500, 500, 500, 500);
        GMapViewActivity screen = showOnMap(activity);
        GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // With the short route, the summary title falls back to ECG data and no marker or line is
        // drawn.
        assertEquals("ECG based data", GMapViewActivity.finalTitleString);
        assertTrue(GMapViewActivity.finalResultsString.contains("120.0 bpm"));
        assertEquals(0, map.getMarkers().size() + map.getPolylines().size());
    }

    @Test
    public void aTapOnAShortRouteAfterALoadedOneTimesFromTheShortRoutesStart() throws Exception {
        // A loaded route of 1.2 km whose first 20 of 60 points had no fix
        SolvoTec app = Launch.start().get();
        int[] rri = new int[60];
        Arrays.fill(rri, 500);
        File rriFile = Recording.make(rri, -1, "");
        // Each _gps record is 28 bytes: two coordinate ints, four skipped bytes, metres, speed and
        // an 8-byte time. Records 0 to 19 get Integer.MAX_VALUE in both coordinates, the no-fix
        // value here; the rest keep the coordinates Recording.make wrote.
        try (RandomAccessFile gps = new RandomAccessFile(rriFile.getPath().replace("_rri.txt", "_gps.txt"), "rw")) {
            for (int k = 0; k < 60; k++) {
                gps.seek(28 * k);
                if (k < 20) {
                    gps.writeInt(Integer.MAX_VALUE);
                    gps.writeInt(Integer.MAX_VALUE);
                } else {
                    gps.skipBytes(8);
                }
                gps.skipBytes(4);
                // Metres climb 20 per point, so point 59 is at 1180 m; time climbs 30 s per point.
                gps.writeInt(20 * k);      // metres
                gps.writeInt(0);           // speed
                gps.writeLong(30000L * k); // time
            }
        }
        Recording.load(app);
        showOnMap(app);

        SolvoTec activity = RecordedRoute.startWithGps();
        RecordedRoute.feed(activity, 4, 500);
        GMapViewActivity screen = showOnMap(activity);
        GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // LAT + 0.001 is the second fix of the short route.
        map.performMapClick(new LatLng(RecordedRoute.LAT + 0.001, RecordedRoute.LON));
        String title = map.getMarkers().get(0).getTitle();
        // The marker time must count from the short route's start, not from the loaded route's
        // clock.
        assertTrue(title, title.contains("  @00:00  "));
    }

    @Test
    public void aRouteSouthOfTheEquatorIsDrawn() {
        SolvoTec activity = RecordedRoute.startWithGps();
        for (int i = 0; i < 14; i++) {
            // Latitudes near -33.9 give negative coordinates; the route must still yield five
            // polylines like the northern one.
            RecordedRoute.fix(activity, -33.9 + 0.001 * i, 10 + i);
            Launch.idle(30000);
        }
        GMapViewActivity screen = showOnMap(activity);
        GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(5, map.getPolylines().size());
    }

    @Test
    public void aRouteBelowTheActiveSpeedKeepsTheEnergyOfItsBeats() {
        SolvoTec activity = RecordedRoute.startWithGps();
        for (int i = 0; i < 14; i++) {
            // 0.5 m/s is 1.8 km/h, below the speed the test name calls active.
            RecordedRoute.fix(activity, RecordedRoute.LAT + 0.001 * i, 10 + i, 0.5f);   // 1.8 km/h
            for (int k = 0; k < 5; k++) {
                SolvoTec.set_HR_data(500, true);
            }
            Launch.idle(30000);
        }
        GMapViewActivity screen = showOnMap(activity);
        // Some 55 to 65 beats of 500 ms fall between the first and the last stored fix counted.
        double beat = screen.energy(500) * 500 / 60000.0;
        // beat scales energy(500) by 500 / 60000, one 500 ms beat's share of a minute; the total
        // must match 60 beats within 10.
        assertEquals(60 * beat, GMapViewActivity.energyConsumed, 10 * beat);
    }

    @Test
    public void aStopBeforeTheFirstBeatStillGivesTheRoute() {
        SolvoTec activity = RecordedRoute.startWithGps();
        // The strap's first beat comes after the fifth stored fix, the one of a stop.
        for (int i = 0; i < 14; i++) {
            // Fix 5 reports 0.5 m/s, and beats follow only fixes 6 to 13.
            RecordedRoute.fix(activity, RecordedRoute.LAT + 0.001 * i, 10 + i, i == 5 ? 0.5f : 3.7f);
            for (int k = 0; i > 5 && k < 5; k++) {
                SolvoTec.set_HR_data(500, true);
            }
            Launch.idle(30000);
        }
        GMapViewActivity screen = showOnMap(activity);
        GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
        assertTrue(map.getMarkers().get(0).getTitle().startsWith("Final"));
        assertTrue(GMapViewActivity.finalValuesString.contains("120.0 bpm\r\n"));
    }

    /** Settings, "Show on map": the screen the app starts. */
    private static GMapViewActivity showOnMap(SolvoTec activity) {
        activity.findViewById(R.id.menuButton).performClick();
        Launch.idle(100);
        // Row 14 of the settings menu is "Show on map".
        RecordedRoute.tapRow(activity, R.id.menulist_content_frame, 14);
        return Robolectric.buildActivity(GMapViewActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
    }
}
