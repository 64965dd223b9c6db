/*
 * Checks how GPS fixes fed through RecordedRoute turn into speed, distance and position texts, a
 * binary track file and lines on the main screen's small map. Each test starts the app with GPS,
 * feeds fixes and then reads SolvoTec's static fields. The cases cover a plain route, a jump, a
 * lost provider, position slots that wrap, counting with the map detached, and the service's
 * updates after it stops.
 */
package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackTest {
    @After
    public void leave() {
        Launch.leave();
    }

    @Test
    public void fedPositionsGiveTextsGpsFileAndTrackOnTheSmallMap() throws Exception {
        SolvoTec activity = RecordedRoute.startWithGps();
        GoogleMap map = SolvoTec.mMap;
        // Counts the lines already drawn, so the later check counts only the new segments.
        int drawn = map.getPolylines().size();
        RecordedRoute.feed(activity, 11);

        // 10 steps of 0.001 degrees of latitude (111.195 m each) at 3.7 m/s
        assertEquals("13.3", SolvoTec.speed_text);
        assertEquals("1.112", SolvoTec.km_travelled_text);
        assertEquals("La= 60.1800000 Lo= 24.9400000 Al= 20.0 m", SolvoTec.gps_text);

        // One 28-byte record per fix after the first: lat and lon x1e7, alt x10, km x1000, km/h x1000
        File gps = new File(SolvoTec.fileNameGPS);
        assertEquals(10 * 28, gps.length());
        try (DataInputStream in = new DataInputStream(new FileInputStream(gps))) {
            // Skips nine records to reach the tenth and last one: 60.18 degrees times 1e7 is
            // 601800000, 20.0 m times 10 is 200, and 13.32 km/h times 1000 is 13320.
            in.skipBytes(9 * 28);
            assertEquals(601800000, in.readInt());
            assertEquals(249400000, in.readInt());
            assertEquals(200, in.readInt());
            assertEquals(1001, in.readInt());
            assertEquals(13320, in.readInt());
        }

        // The small map of the main screen: a red segment per step and a marker at the first
        // kilometre.
        List<Polyline> lines = map.getPolylines();
        // One new polyline for each of the ten steps between eleven fixes.
        assertEquals(drawn + 10, lines.size());
        LatLng end = lines.get(lines.size() - 1).getPoints().get(1);
        assertEquals(60.18, end.latitude, 1e-9);
        Marker km = map.getMarkers().get(map.getMarkers().size() - 1);
        assertTrue(km.getTitle(), km.getTitle().startsWith("0-1:  13.3km/h"));
        assertEquals(R.drawable.piste_blue, km.getIcon().getResourceId());
    }

    @Test
    public void aJumpAddsNoDistanceAndALostProviderIsShown() {
        SolvoTec activity = RecordedRoute.startWithGps();
        RecordedRoute.feed(activity, 3);
        RecordedRoute.fix(activity, RecordedRoute.LAT + 0.1, 12);     // 11 km in 30 s
        Launch.idle(30000);
        // The three fixes before the jump remain the only stored positions, and their two steps of
        // 111.195 m give 0.222 km, so the jump added no distance.
        assertEquals(3, SolvoTec.MainBeatiGPS);
        assertEquals("0.222", SolvoTec.km_travelled_text);

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Launch.idle(100);
        // Once the provider is off and the looper has run, the position text reports it and both
        // the distance and speed displays are unchecked.
        assertEquals("GPS Disabled", SolvoTec.gps_text);
        assertFalse(SolvoTec.showDistancechecked || SolvoTec.showSpeedchecked);
    }

    @Test
    public void aCourseOfMoreThan50000PointsIsPlottedToItsLastPoint() {
        SolvoTec activity = RecordedRoute.startWithGps();
        RecordedRoute.feed(activity, 3);
        // 60000 positions in 50000 slots put the last one at 60000 - 50000 - 1 = 9999, so the
        // point written there must end the plotted course.
        SolvoTec.MainBeatiGPS = 60000; // a long session: its positions wrap in the 50000-slot vectors
        SolvoTec.latitude_vector[9999] = 60.5;
        SolvoTec.longitude_vector[9999] = 25.0;
        SolvoTec.MainBeatmapWanted = true;
        SolvoTec.file_ECG_was_read = true;
        activity.onActivityResult(10, Activity.RESULT_OK, null); // back from reading: the course is plotted
        Launch.idle(200);
        List<Polyline> lines = SolvoTec.mMap.getPolylines();
        assertEquals(60.5, lines.get(lines.size() - 1).getPoints().get(1).latitude, 1e-9);
    }

    @Test
    public void theFirstKilometreIsCountedWithoutTheSmallMap() {
        SolvoTec activity = RecordedRoute.startWithGps();
        SolvoTec.detachMap();   // the small map is gone, as when the app shows its initial menu
        RecordedRoute.feed(activity, 11);
        // The same eleven fixes as the first test give the same 1.112 km, and the milestone has
        // moved to 2 although no map was attached.
        assertEquals("1.112", SolvoTec.km_travelled_text);
        assertEquals(2, SolvoTec.km_mileStone, 0);
    }

    @Test
    public void theServiceStoppedAfterALostProviderStopsItsUpdates() {
        SolvoTec activity = RecordedRoute.startWithGps();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Launch.idle(100);
        // After the provider loss the service is destroyed, and its listener must then be gone
        // from the location manager's update listeners.
        RecordedRoute.gps.destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(GPSDataService.mlocListener));
    }
}
