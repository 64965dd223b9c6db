/*
 * Turns the beat-interval, GPS, step and time vectors held in SolvoTec into summary statistics,
 * then acts on SolvoTec.analysisMode. The value 41 plots the route on a Google map, 42 opens
 * HeartRateAnalysisActivity, and 43 fills a calendar event. onCreate, and onActivityResult after a
 * child returns, clamps the sample count and calls processData. processData fills the static
 * result fields, range arrays and text strings that drawOnMap and the marker listeners read later,
 * so it has to run first. Map clicks either drop an info marker at the nearest recorded sample or,
 * while distance measuring is on, chain tapped points into a measured path.
 */
package solvotec.ecgemg.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Shows a recorded route on a Google map, with segment, final and max-speed markers. It also
 * builds the summary texts from the shared vectors in SolvoTec. Most state is static, so
 * onCreate resets it for each new instance.
 */
public class GMapViewActivity extends Activity 
	implements GoogleMap.OnInfoWindowClickListener {
	

	/**
	 * Map calls elsewhere in the class either check this for null or run from listeners that are
	 * registered only after it was set.
	 */
	private GoogleMap mMap; // Might be null if Google Play services APK is not available.

	/**
	 * Becomes true once the route polylines are drawn; a later drawOnMap call then skips the
	 * camera move, so the user's current view is kept.
	 */
	private boolean mapWasDrawn = false;
	/**
	 * Toggled only by hideMenuButtons and showMenuButtons; MenuButton's click handler reads it to
	 * decide which of the two to call.
	 */
	private boolean menuIsVisible = false;

	private static final String LOG1 = "MapLog";
	private static TextView DistanceTextView;
	/**
	 * Looked up in setupTouchWIndows from onResume; hideMenuButtons and showMenuButtons need these
	 * to be set before they are called.
	 */
	Button NormalButton, HybridButton, SatelliteButton, TerrainButton;
	public static TextView MenuButton;
	private static TextView ResultsTextView, ResultValuesTextView;
	/**
	 * While true, map clicks build a measured path instead of showing the nearest recorded sample.
	 */
	private static boolean measuringDistance = false;
	private static int distancePointCounter = 0, markerCounter = 0, Nranges;
	/**
	 * Caps the segments of a measured path at 300 and sizes the ring of polylines that holds them.
	 */
	public static final int MAX_DISTANCE_POINTS = 300;
	/**
	 * Every check compares a count with "greater than", so at least 11 samples or beats are
	 * needed.
	 */
	public static final int MIN_SAMPLES = 10;
	/**
	 * Kept one below SolvoTec's count after clamping, so it is at most 49999 and serves as the
	 * exclusive upper bound of the GPS loops.
	 */
	private static int MainBeatiGPS;
	/**
	 * Set when the results overlay is dismissed, so the next map click only clears this flag and
	 * drops no marker.
	 */
	private static boolean leavingResultsTextView = false;
	/**
	 * firstLocationGiven arms measuring on the first click; startLocationGiven marks that a
	 * previous point exists to draw a segment from.
	 */
	private static boolean firstLocationGiven = false;
	private static boolean startLocationGiven = false;
	/**
	 * Set when measuring is switched off, so the next map click is swallowed in the same way as
	 * after closing the results overlay.
	 */
	private static boolean leavingMeasuringDistance = false;
	/**
	 * previousLati and previousLongi are the last measured point in degrees, distance is the
	 * measured path in km, and rangeDist is the route segment length in km.
	 */
	private static double previousLati, previousLongi, distance = 0, rangeDist;
	/**
	 * Segment polylines and tap markers of the measured path, stored so the toggle can remove them
	 * when measuring ends.
	 */
	Polyline[] lineDistance = new Polyline[MAX_DISTANCE_POINTS];
	Marker[] mMarker = new Marker[MAX_DISTANCE_POINTS + 1];
	/**
	 * The range arrays have 251 slots: index 0 holds the start baseline and 1..Nranges hold the
	 * segments.
	 */
	public static final int MAX_N_RANGES = 250;
	/**
	 * A bin is 5 × (60000/RRI − 40), so each bin is 0.2 bpm wide from 40 bpm; 800 bins cover up to
	 * 200 bpm.
	 */
	public static final int HR_DISTRIBUTION_SIZE = 800;
	private static final int REQUEST_READ_FILES = 0, REQUEST_HR_ANALYSIS = 1, REQUEST_SEND_SMS = 44;
	/**
	 * Per-segment accumulators indexed by segment number; they hold sums of bpm, km, ms and steps
	 * during processData and averages afterwards.
	 */
	private static double rangeHRaveActive[] = new double[MAX_N_RANGES + 1];
	private static double rangeSPEEDaveActive[] = new double[MAX_N_RANGES + 1];
	private static double rangeCadenceActive[] = new double[MAX_N_RANGES + 1];
	private static int rangeNActiveCount[] = new int[MAX_N_RANGES + 1];
	private static double rangeTimeActive[] = new double[MAX_N_RANGES + 1];
	private static double rangeHRave[] = new double[MAX_N_RANGES + 1];
	private static double rangeSPEEDave[] = new double[MAX_N_RANGES + 1];
	private static int rangeNCount[] = new int[MAX_N_RANGES + 1];
	private static double rangeTime[] = new double[MAX_N_RANGES + 1];
	private static int rangeN_StepsActive[] = new int[MAX_N_RANGES + 1];
	/**
	 * The latitude, longitude and smoothed altitude of the sample where each segment ends;
	 * drawOnMap places the segment markers there.
	 */
	private static double range_latitude_vector[] = new double[MAX_N_RANGES + 1];
	private static double range_longitude_vector[] = new double[MAX_N_RANGES + 1];
	private static double range_altitude_vector[] = new double[MAX_N_RANGES + 1];
	/**
	 * Written by checkNetworkStatus on each resume from the active network's connected state.
	 */
	private static boolean accessToInternet = true;
	/**
	 * Filled by processData. SPEEDaveActive holds active kilometres while the spans are summed and
	 * km/h only after the conversion step.
	 */
	public static double HRaveActive, SPEEDaveActive, HRaveTotal, SPEEDaveTotal,
						cadenceActiveAve=0,
						max_altitude, min_altitude, max_speed, max_HR,
						energyConsumed;
	/**
	 * i_start and i_stoppi are the first and last defined GPS samples; iBeat_start and iBeat_stop
	 * are reused as beat cursors in several passes of processData.
	 */
	public static int iBeat, N_StepsActive, i_MaxSpeed = 0, i_MaxHR = 0, i_start = 0, i_stoppi = 0, iBeat_start=0, iBeat_stop=0;
	/**
	 * Recreated in onCreate, then filled by processData with a beat-count histogram scaled so its
	 * tallest bin is 1,000,000.
	 */
	public static int[] HR_distribution_vector;
 	/**
 	 * The result texts built by processData; finalTextString and finalValuesString are shown side
 	 * by side, so their lines must stay paired.
 	 */
 	public static String	finalTitleString, finalResultsString, finalTextString, finalValuesString,
						SMSmessage, travel_time, timeActiveString;
 	/**
 	 * Total active time in milliseconds summed over the spans above the speed threshold.
 	 */
 	public static double timeActive = 0;
 	public static boolean ok_;
 	private static boolean returning_from_exit = false;

 	public WaveformView mWaveform = null;
 	/**
 	 * Per-GPS-sample HR and step labels, written only for i_start..i_stoppi through index % 50000;
 	 * the map-click marker reads them.
 	 */
 	String HR_text_vector[] = new String[50002], N_Steps_text_vector[] = new String[50002];
 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main_map);
	    // Gets the map and wires the click and overlay listeners before the flags below are reset
	    // to their start state.
	    setUpMapIfNeeded();
	    mapWasDrawn = false;
	    measuringDistance = false;
	    firstLocationGiven = false;
	    startLocationGiven = false;
	    leavingMeasuringDistance = false;
	    leavingResultsTextView = false;
	    distance = 0;
	    distancePointCounter = 0;
	    markerCounter = 0;
	    menuIsVisible = false;
	    
	    returning_from_exit = false;
	    
	    // A fresh array for each instance, so a histogram from an earlier instance never carries
	    // over.
	    HR_distribution_vector = new int[HR_DISTRIBUTION_SIZE];
	    
	    // Start values so that any real altitude replaces them; processData sets its own start
	    // values when it has GPS data.
	    max_altitude = 0; min_altitude = 20000;
	    HRaveActive=0; N_StepsActive=0; HRaveTotal=0; SPEEDaveActive=0; SPEEDaveTotal=0;
	    // Default title that processData replaces whenever it has enough GPS or beat data.
	    finalTitleString = getResources().getString(R.string.No_GPS_data); 
	    finalResultsString = ""; finalTextString = ""; finalValuesString = ""; SMSmessage = "";
	    travel_time = "";
	    timeActiveString = ""; timeActive = 0;
	    MainBeatiGPS = 0; max_speed = 0; max_HR = 0; energyConsumed = 0; i_MaxSpeed = 0; i_MaxHR = 0; i_start = 0; i_stoppi = 0;
	    ok_ = true;
	    
	    // Kept false while this activity is open; onBackPressed sets it back to true on leaving.
	    SolvoTec.okToShowPlot = false;
	    
	    // Vectors are indexed up to 50000, so the sample count is clamped to that before use. The
	    // local count is one less than SolvoTec's.
	    if (SolvoTec.MainBeatiGPS > 50000) {
	    	SolvoTec.MainBeatiGPS = 50000;
	    }
	    
	    iBeat = SolvoTec.MainBeatiBeat;
	    MainBeatiGPS = SolvoTec.MainBeatiGPS - 1;	    	

    	// Shows the local sample count, which is one below SolvoTec's clamped count.
    	Toast.makeText(GMapViewActivity.this, String.valueOf(MainBeatiGPS) + " GPS samples", Toast.LENGTH_SHORT).show();
    	
    	// Every branch below depends on its results: drawOnMap uses i_stoppi and the range arrays,
    	// and the calendar event uses finalResultsString.
    	processData();
    	
    	if (SolvoTec.analysisMode == 41) {
			drawOnMap();
		} else if (SolvoTec.analysisMode == 42) {
			// HEART RATE ANALYSIS
			Intent serverIntentHeartRateAnalysis = new Intent(this, HeartRateAnalysisActivity.class);
			// The result comes back in onActivityResult under REQUEST_HR_ANALYSIS, which either
			// draws the map or closes this activity.
			startActivityForResult(serverIntentHeartRateAnalysis, REQUEST_HR_ANALYSIS);
		} else if (SolvoTec.analysisMode == 43) {
			// Calendar mode
			SolvoTec.calIntent.setType("vnd.android.cursor.item/event");
			SolvoTec.calIntent.putExtra("beginTime", SolvoTec.beginTime);
			SolvoTec.calIntent.putExtra("allDay", false);
			SolvoTec.calIntent.putExtra("endTime", SolvoTec.endTime);
			SolvoTec.calIntent.putExtra("title", SolvoTec.MainBeatfile_tag);
			SolvoTec.calIntent.putExtra("description", finalResultsString);		
			
			startActivity(SolvoTec.calIntent);
			
			// After the calendar hand-off the map is shown only when there are enough GPS samples
			// and a map is wanted; otherwise the activity closes at once.
			if (MainBeatiGPS > MIN_SAMPLES && SolvoTec.MainBeatmapWanted) {
				drawOnMap();
	    	} else {
	    		returning_from_exit = true;
	    		onBackPressed();
	    	}
    	}
	}


	private void setUpMapIfNeeded() {
	    // Only the first successful call does any work, so the call in onResume does not register
	    // the listeners twice.
	    if (mMap == null) {
	        // The overlay text views below are configured only inside the null check, that is,
	        // only when a map was obtained.
	        mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
	                            .getMap();
	        if (mMap != null) {
	        	mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	        	mMap.getUiSettings().setZoomControlsEnabled(true);
	        	mMap.getUiSettings().setAllGesturesEnabled(true);
	        	mMap.setOnInfoWindowClickListener(this);
	    		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

	    	        @Override
	    	        public void onMapClick(LatLng latlng) {
	    	        	double lati, longi;
	    	        	lati = latlng.latitude;
	    	        	longi = latlng.longitude;
	    	        	
	    	        	// Clicks are handled in one of two ways: showing the nearest recorded
	    	        	// sample, or adding a point to the measured path.
	    	        	if (!measuringDistance) {
		    	        	// A click just after measuring ended or after the results overlay
		    	        	// closed is used only to clear those flags.
		    	        	if (!leavingMeasuringDistance && !leavingResultsTextView) {
		    	        		// The user has selected some point
		    		        	double r, rmin = 1000000;
		    		        	int iLoc = 0;
		    		        	long travelTime;
		    		        	String t;
		    		        	
		    		        	// A linear scan using the sum of absolute latitude and longitude
		    		        	// differences in degrees; for example, a tap 0.001° north and
		    		        	// 0.002° east of a sample gives r = 0.003. When no sample is
		    		        	// defined, iLoc stays 0.
		    		        	for (int i = 0; i < MainBeatiGPS; i++) {
		    		        		// Integer.MAX_VALUE marks an undefined GPS sample
		    		        		if (SolvoTec.latitude_vector[i] < Integer.MAX_VALUE) {
		    		        			r = Math.abs(SolvoTec.latitude_vector[i] - lati) + Math.abs(SolvoTec.longitude_vector[i] - longi);
		    			        		if (r < rmin) {
		    			        			rmin = r; // The closest GPS coordinate
		    			        			iLoc = i; // The index of the closest unit in the GPS Vector
		    			        		}	    			        		
		    		        		}
		    		        	}
		    	        		   		        		
		    		        	// Elapsed time from the first defined sample i_start to the chosen
		    		        	// sample, formatted as hh:mm:ss.
		    		        	travelTime = SolvoTec.longTime_GPS_vector[iLoc%50000] - SolvoTec.longTime_GPS_vector[i_start%50000];
		    		        	t = SolvoTec.milliseconds_to_hh_mm_ss(travelTime);
		    		        	
		    		        	// The title holds clock time, elapsed time, odometer km and step
		    		        	// text; the snippet holds speed, altitude and the HR text that
		    		        	// processData stored for this sample.
		    		        	mMap.addMarker(new MarkerOptions()
		        	            .position(new LatLng(SolvoTec.latitude_vector[iLoc], SolvoTec.longitude_vector[iLoc]))
		        	            .title(convertDate(String.valueOf(SolvoTec.longTime_GPS_vector[iLoc]), "kk:mm:ss") + "  @" + t + "  " + String.format("%.2f", SolvoTec.km_travelled_vector[iLoc]) + "km    " + String.valueOf(N_Steps_text_vector[iLoc%50000]))
			        	        .snippet(String.format("%.1f", SolvoTec.speed_vector[iLoc]) + "km/h   Alt " + String.format("%.1f", SolvoTec.altitude_vector[iLoc]) + "m   HR " + HR_text_vector[iLoc])
			        	            .icon(BitmapDescriptorFactory.fromResource(R.drawable.piste))
			        	        ).showInfoWindow();
		    	        	} else {
		    	        		leavingMeasuringDistance = false;
		    	        		leavingResultsTextView = false;
		    	        	}
	    	        	} else { // measuring distance
		    	        	// The first click after measuring starts only sets firstLocationGiven,
		    	        	// as the code at the end of this branch shows; from the second click
		    	        	// on, each click adds a marker until 300 segments exist.
		    	        	if (firstLocationGiven && !leavingResultsTextView && distancePointCounter < MAX_DISTANCE_POINTS) {
		    	        		// markerCounter keeps counting, and the modulo keeps the array
		    	        		// index inside MAX_DISTANCE_POINTS.
		    	        		mMarker[markerCounter++ % MAX_DISTANCE_POINTS] = mMap.addMarker(new MarkerOptions()
		            	        .position(new LatLng(lati, longi))
		            	        .icon(BitmapDescriptorFactory.fromResource(R.drawable.piste_black))
		            	    );
		    	        		
		    		        	// No line is drawn on the first marked point, because it only
		    		        	// becomes the start point.
		    		        	if (startLocationGiven) {
		    		        		// Mean Earth radius, so the accumulated distance is in
		    		        		// kilometres.
		    		        		double R = 6371.0; // km
		    		        		 
		    			            double lat2, lon2, lat1, lon1, sin_dLat2, sin_dLon2, a, c;
		    			            
		    			            // The post-increment makes distancePointCounter the number of
		    			            // segments drawn, which the cap above and the removal loop
		    			            // both use.
		    			            lineDistance[(distancePointCounter++%MAX_DISTANCE_POINTS)] = mMap.addPolyline(new PolylineOptions().add(
		    			            		new LatLng(previousLati, previousLongi),
		    			            		new LatLng(lati, longi))
		    			            		.width(3).color(Color.BLUE));     	        		
		    	        		
		    	        		 // Haversine distance between the previous and the selected point
		    	        		 lat2 = lati * (Math.PI / 180.0);
		    	        		 lon2 = longi * (Math.PI / 180.0);
		    	        		 lat1 = previousLati * (Math.PI / 180.0);
		    	        		 lon1 = previousLongi * (Math.PI / 180.0);
		    	        		 // Worked example: two points 0.01° of latitude apart on one
		    	        		 // meridian give a half-difference sine of about 0.0000873, c ≈
		    	        		 // 0.0001745 rad, and 6371 × c ≈ 1.11 km.
		    	        		 sin_dLat2 = Math.sin(0.5*(lat2-lat1)); 
		    	        		 sin_dLon2 = Math.sin(0.5*(lon2-lon1));
		    	        		 a = sin_dLat2 * sin_dLat2 + sin_dLon2 * sin_dLon2 * Math.cos(lat1) * Math.cos(lat2); 
		    	        		 c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		    	        		 distance = distance + R * c;
		    	        		
		    	            	 // Shows the running total with one decimal in the toggle itself.
		    	            	 DistanceTextView.setText(" " + String.format("%.1f", distance) + " km ");
		    	        	}
		    	            startLocationGiven = true;
		    	            previousLati = lati;
		    	            previousLongi = longi;
		    	        } 
		    	        // Placed after the measuring block, so the first click only arms measuring
		    	        // and adds no point.
		    	        firstLocationGiven = true;
		    	        leavingResultsTextView = false;
	        		}
	    	    }
	    	});
	    
	    	// The distance view doubles as the toggle for measuring mode; its grey background
	    	// means off, and the coral background set below means on.
	    	DistanceTextView = (TextView) findViewById(R.id.distanceTextView);
	    	DistanceTextView.setVisibility(View.VISIBLE);
	    	DistanceTextView.setTextColor(0xFFFFFFFF);
	    	DistanceTextView.setBackgroundColor(0x88888888);
	    	DistanceTextView.setTextSize(16);
	    	DistanceTextView.setText(" |\u2190 ? \u2192| ");
	    	DistanceTextView.setOnTouchListener(
	    			new View.OnTouchListener() {
	    			    @Override
	    			    public boolean onTouch(View v, MotionEvent event) {
	    			    	int j;
	    			    	DistanceTextView.setHapticFeedbackEnabled(true);
	    			    	DistanceTextView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	    			    	
	    			    	// Turning measuring off removes every marker and line stored so far;
	    			    	// the counters are reset only when measuring is switched on again.
	    			    	if (measuringDistance) {
	    			    		DistanceTextView.setText(" |\u2190 ? \u2192| ");
		    			    	DistanceTextView.setBackgroundColor(0x88888888);
		    			    	measuringDistance = false;
		    			    	
	    			    		if (mMap != null) {
				    				for (j = 0; j < markerCounter; j++) {
				    					mMarker[j%MAX_DISTANCE_POINTS].remove();
				    				}
				    				for (j = 0; j < distancePointCounter; j++) {
				    					lineDistance[j%MAX_DISTANCE_POINTS].remove();
				    				}
	    			    		}		    		    	    	
		    			    	
		    			    	// Makes the next map click be swallowed instead of dropping a
		    			    	// nearest-sample marker.
		    			    	leavingMeasuringDistance = true;
	    			    	} else {
		    			    	DistanceTextView.setBackgroundColor(0x88FF7F50);		    		
		    			    	measuringDistance = true;
		    			    	
		    			    	// A fresh path starts: the next click arms measuring, the one
		    			    	// after sets the start point, and the distance begins at zero.
		    			    	firstLocationGiven = false;
		    			    	startLocationGiven = false;
		    			    	distancePointCounter = 0;
		    			    	markerCounter = 0;
		    			    	distance = 0;
	    			    	}
	    			        // Returning false does not consume the touch event.
	    			        return false;
	    			    }
	    	});  
	    	
	    	// Both result overlays start hidden; onInfoWindowClick on the Final marker fills them
	    	// and makes them visible.
	    	ResultValuesTextView = (TextView) findViewById(R.id.resultValuesTextView);
	    	ResultValuesTextView.setVisibility(View.INVISIBLE);
	    	ResultValuesTextView.setTextColor(0xFFFFFFFF);
	    	ResultValuesTextView.setBackgroundColor(0xC0000000);
	    			    			    	
	    	ResultsTextView = (TextView) findViewById(R.id.resultsTextView);
	    	ResultsTextView.setVisibility(View.INVISIBLE);
	    	ResultsTextView.setTextColor(0xFFFFFFFF);
	    	ResultsTextView.setBackgroundColor(0xC0000000);
	    	ResultsTextView.setOnTouchListener(
	    			new View.OnTouchListener() {
	    			    @Override
	    			    public boolean onTouch(View v, MotionEvent event) {
	    			    	ResultsTextView.setHapticFeedbackEnabled(true);
	    			    	ResultsTextView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	    			    	
	    			    	// A touch on the results overlay hides both overlays together, because
	    			    	// they are shown as one side-by-side table.
	    			    	ResultsTextView.setVisibility(View.INVISIBLE);
	    			    	ResultValuesTextView.setVisibility(View.INVISIBLE);
	    			    	
	    			    	// Swallows the next map click, so closing the overlay does not also
	    			    	// drop a marker.
	    			    	leavingResultsTextView = true;
	    			        return false;
	    			    }
	    	});
	    }
	    }
	}
	
	private void setUpMap() {
	    mMap.addMarker(new MarkerOptions().position(new LatLng(60.2679939,24.808576)).title("Marker"));
	    mMap.addPolyline(new PolylineOptions().add(
	    		new LatLng(60.2679939,24.808576), 
	    		new LatLng(60.9679939,24.008576))
	    		.width(2)
	    		.color(Color.RED));
	    mMap.addPolyline(new PolylineOptions().add(
	    		new LatLng(60.9679939,24.008576), 
	    		new LatLng(61.9679939,24.008576))
	    		.width(2)
	    		.color(Color.RED));
	    
	    CameraPosition cameraPosition = new CameraPosition.Builder()
	        .target(new LatLng(60.2679939,24.808576))      // Sets the center of the map
	        .zoom(14.5f)                   // Sets the zoom
	        .bearing(0)                // Sets the orientation of the camera
	        .build();                   // Creates a CameraPosition from the builder
	    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));	    
	}

	@Override
	public void onResume() {	
	    super.onResume();
	    
	    // Shows a toast about connectivity and records the state in accessToInternet on every
	    // resume.
	    checkNetworkStatus();
	    	    
	    setUpMapIfNeeded();
	    
	    // Looks up the menu buttons again and hides the menu each time the activity resumes.
	    setupTouchWIndows();
	}

	@Override
	public void onPause() {
	    super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		Intent intent;
		// Pairs with onCreate, which cleared this flag; it is set back before the result is
		// returned.
		SolvoTec.okToShowPlot = true;

		intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	public void checkNetworkStatus() {	
    	ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	
	    // The active network can be null when there is no connection, so both null and
	    // not-connected count as offline.
	    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	
	    if (activeNetwork != null && activeNetwork.isConnected()) {
	    	Toast.makeText(GMapViewActivity.this, getResources().getString(R.string.Internet_available), Toast.LENGTH_SHORT).show();
	    	accessToInternet = true;
	    } else {
	    	Toast.makeText(GMapViewActivity.this, getResources().getString(R.string.Internet_not_available), Toast.LENGTH_SHORT).show();
	    	accessToInternet = false;
	    }
	}	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the activities this class starts; a result that is not RESULT_OK leaves the
        // screen as it is.
        switch (requestCode) {
        case REQUEST_READ_FILES:
            if (resultCode == Activity.RESULT_OK) {
            	SolvoTec.okToShowPlot = false;
            	
            	// Repeats the clamp and the count derivation from onCreate, then recomputes all
            	// results before branching on the same modes.
            	if (SolvoTec.MainBeatiGPS > 50000) {
            		SolvoTec.MainBeatiGPS = 50000;
            	}	            	
	            MainBeatiGPS = SolvoTec.MainBeatiGPS-1;
	    	    iBeat = SolvoTec.MainBeatiBeat;
	    	    
	    	    processData();
	    	    
            	if (SolvoTec.analysisMode == 41) {
            		drawOnMap();
            	} else if (SolvoTec.analysisMode == 42) {
            		// HEART RATE ANALYSIS
            		Intent serverIntentHeartRateAnalysis = new Intent(this, HeartRateAnalysisActivity.class);
            		startActivityForResult(serverIntentHeartRateAnalysis, REQUEST_HR_ANALYSIS);
            	}
            } 
            break;
        case REQUEST_HR_ANALYSIS:
            if (resultCode == Activity.RESULT_OK) {
            	// processData is not run again here, so drawOnMap uses the results computed before
            	// the heart-rate analysis was opened.
            	if (SolvoTec.analysisMode == 41) {
            		if (SolvoTec.MainBeatiGPS > 50000) {
	            		SolvoTec.MainBeatiGPS = 50000;
	            	}	            	
		            MainBeatiGPS = SolvoTec.MainBeatiGPS-1;
            		drawOnMap();
            	} else {
            		// In every mode other than 41, returning from the analysis ends this activity.
            		returning_from_exit = true;
            		onBackPressed();
            	}
            } 
            break;
        
        case REQUEST_SEND_SMS:
            // A successful result closes this activity through the same path as the back key.
            if (resultCode == Activity.RESULT_OK) {
        		returning_from_exit = true;
        		onBackPressed();            	
            } 
            break;
        }
    }    
    
	/**
	 * Computes all summary values and the result strings from SolvoTec's vectors. It needs more
	 * than 10 GPS samples for route values and more than 10 beats for HR values. Arrays are read
	 * modulo 50000 in many places.
	 */
	private void processData() {
		// Stays 0 when there are too few beats, so the GPS search that follows then starts from
		// the first beat's time.
		int index_maxHR = 0;
		// Remains a single space when no active time is found; it is set only after the spans are
		// summed.
		String km_travelled_active_text = " ";
		int i, j;

		// MAX SPEED AND ALTITUDE
		if (MainBeatiGPS > MIN_SAMPLES) {
			ok_ = true;
			travel_time = "";
			
			i_MaxSpeed=0; 
			max_speed=0;
			max_altitude=-5000;
			min_altitude=10000;
		    
			if (ok_ && MainBeatiGPS > MIN_SAMPLES) {
		    	// Skip undefined location values at the beginning
		    	while (SolvoTec.latitude_vector[i_MaxSpeed + 5] == Integer.MAX_VALUE && i_MaxSpeed + 5 < MainBeatiGPS) {
		    		i_MaxSpeed++;
		    	}  

		    	// The actual search of the maximum speed and maximum altitude over blocks of 5 samples
		    	for(int ii = i_MaxSpeed + 5; ii < MainBeatiGPS; ii = ii + 5)
		        {
		    		double nop = 0, alt = 0;
		    		int count = 0;
		    		for(j=0;j < 5; j++) {
		    			if (SolvoTec.latitude_vector[ii-j] < Integer.MAX_VALUE) {
		    				nop = nop + SolvoTec.speed_vector[ii-j];
		    				alt = alt + SolvoTec.altitude_vector[ii-j];
		    				count++;
		    			}
		    		}
		    		if (count > 0) {
			    		nop = nop / count;
			    		alt = alt / count;
			    		
			    		if (nop > max_speed) {
		    		    	max_speed = nop;
		    		    	// Points at the middle of the block; for example, ii = 100 with count
		    		    	// 5 gives sample 98.
		    		    	i_MaxSpeed = ii - count/2;
		    		    }
			    		// The extremes come from 5-sample averages, so a single spiking altitude
			    		// reading is damped.
			    		if (alt > max_altitude) {
			    			max_altitude = alt;
			    		}
			    		if (alt < min_altitude) {
			    			min_altitude = alt;
			    		}		    		
		    		}
		        }
			}
    	}
    	
    	// HR MAXIMUM	
    	max_HR = 0; 
    	if (iBeat > MIN_SAMPLES) {
    		long HR = 0;
    		// HR DISTRIBUTION
    	    for (i = 0; i < HR_DISTRIBUTION_SIZE; i++) {
    	    	HR_distribution_vector[i] = 0;
    	    }
    	    
    		for (i = 0; i < iBeat; i++) {
    			if (SolvoTec.MainBeatRRI_vector[i] > 0) {
        			// For example, an RRI of 600 ms is 100 bpm and goes to bin 5 × (100 − 40) =
        			// 300; 40 bpm or less gives a bin of 0 or below and is not counted.
        			HR = Math.round(5.0 * (60000.0/SolvoTec.MainBeatRRI_vector[i] - 40));
    			}

    			// Bins outside 1..799 are dropped, so 200 bpm and above (an RRI of 300 ms or less)
    			// do not enter the histogram.
    			if (HR > 0 && HR < HR_DISTRIBUTION_SIZE) {
    				HR_distribution_vector[(int) HR] = HR_distribution_vector[(int) HR] + 1;
    			}
    		}	    		

    		int maks = 0;
    		for (i=0;i<HR_DISTRIBUTION_SIZE;i++) {
        		if (HR_distribution_vector[i] > maks) {
        			maks = HR_distribution_vector[i]; 
        		}
        	}
        	// Scales to a peak of 1,000,000; for example, with a tallest bin of 250 beats, a bin
        	// with 50 becomes 200000. An empty histogram stays at zero.
        	if (maks > 0) {
        		for (i=0;i<HR_DISTRIBUTION_SIZE;i++) {
        			HR_distribution_vector[i] = (int) Math.round(1000000.0 * HR_distribution_vector[i] / maks);
        		}
        	}
			
			max_HR = 0;
			int n_ave;
			// Peak HR is averaged over blocks of 10 beats, or 4 samples when SportsTrackerInUse is
			// set.
			if (!SolvoTec.SportsTrackerInUse) {
				n_ave = 10;
			} else {
				n_ave = 4;
			}
			// Each block covers the n_ave beats ending at i. A non-positive RRI adds nothing to
			// the block but the sum is still divided by n_ave, so such a block reads lower.
			for (i = n_ave; i < iBeat; i = i + n_ave) {
				double apu = 0;
				for (j=0;j<n_ave;j++) {
					if (SolvoTec.MainBeatRRI_vector[i-j] > 0) {
						apu = apu + 60000.0 / SolvoTec.MainBeatRRI_vector[i-j];
					}
				}
				
				if (apu > max_HR) {
					max_HR = apu;
					// The beat in the middle of the peak block; it is used to find the matching
					// GPS sample.
					index_maxHR = i - n_ave / 2;
				}
			}
			
			// For example, ten RRIs of 500 ms sum to 1200, and 1200 / 10 gives 120 bpm.
			max_HR = max_HR / n_ave;
    	}

    	if (iBeat > MIN_SAMPLES && MainBeatiGPS > MIN_SAMPLES) {
    		i_MaxHR = 0;

			// Finds the first GPS sample whose time is not before the peak-HR beat, or stops at
			// MainBeatiGPS.
			while (SolvoTec.longTime_GPS_vector[i_MaxHR%50000] < SolvoTec.longTime_HR_vector[index_maxHR%50000] && i_MaxHR < MainBeatiGPS) {
				i_MaxHR++;
			}
		}

		// The full route summary is built only with enough samples and an odometer above 0.5 km at
		// the last counted sample; otherwise only the ECG branch below can run.
		if (ok_ && MainBeatiGPS > MIN_SAMPLES && SolvoTec.km_travelled_vector[(MainBeatiGPS-1)%50000]  > 0.5) {
			// First and last defined GPS samples
			i_start = 0;
			// i_start is the first defined GPS sample and i_stoppi is the last; the speed, time
			// and span passes below all run between them.
			while (SolvoTec.latitude_vector[i_start] == Integer.MAX_VALUE && i_start < MainBeatiGPS) {
				i_start++;
			}	
			i_stoppi = MainBeatiGPS - 1;
			while (SolvoTec.latitude_vector[i_stoppi] == Integer.MAX_VALUE && i_stoppi > 0) {
				i_stoppi--;
			}			
			if (SolvoTec.longTime_GPS_vector[i_stoppi % 50000] > SolvoTec.longTime_GPS_vector[i_start % 50000]) {
				// The factor 3.6E06 turns km per ms into km/h; for example, 5 km over 1,800,000 ms
				// gives 10 km/h. When no time has passed, the speed is 0.
				SPEEDaveTotal = 3.6E06 * (SolvoTec.km_travelled_vector[i_stoppi % 50000] - SolvoTec.km_travelled_vector[i_start % 50000]) / (SolvoTec.longTime_GPS_vector[i_stoppi % 50000] - SolvoTec.longTime_GPS_vector[i_start % 50000]);
			} else {
				SPEEDaveTotal = 0;
			}	
			long travelTime = SolvoTec.longTime_GPS_vector[i_stoppi % 50000] - SolvoTec.longTime_GPS_vector[i_start % 50000];
			travel_time = SolvoTec.milliseconds_to_hh_mm_ss(travelTime);			
			
			if (iBeat > MIN_SAMPLES) {
				// HR and step texts for each GPS sample
				iBeat_start = 0;
				// GPS times increase along the loop, so iBeat_start only moves forward, and each
				// defined sample is labelled with the first beat at or after its time.
				for (i = i_start; i <= i_stoppi; i++) {
					if (SolvoTec.latitude_vector[i % 50000] < Integer.MAX_VALUE) {
						while (SolvoTec.longTime_HR_vector[iBeat_start%50000] < SolvoTec.longTime_GPS_vector[i%50000] && iBeat_start < iBeat) {
							iBeat_start++;
						}
						if (SolvoTec.MainBeatRRI_vector[iBeat_start%50000] > 0) {
							// Labels the sample with that beat's bpm and step value, which the
							// map-click marker reads.
							HR_text_vector[i % 50000] = String.format("%.1f", (60000.0 / SolvoTec.MainBeatRRI_vector[iBeat_start])) + " bpm";					
							N_Steps_text_vector[i % 50000] = String.valueOf(SolvoTec.N_Steps_vector[iBeat_start]) + " steps";					
						} else {
							HR_text_vector[i % 50000] = " ";
							N_Steps_text_vector[i % 50000] = " ";
						}
					} else {
						HR_text_vector[i % 50000] = " ";
						N_Steps_text_vector[i % 50000] = " ";						
					}
				}	

				// Narrows the beats to those inside the GPS time span before HR and energy are
				// averaged.
				iBeat_start = 0;
				iBeat_stop = iBeat-1;
				while (SolvoTec.longTime_HR_vector[iBeat_start%50000] < SolvoTec.longTime_GPS_vector[i_start%50000] && iBeat_start < iBeat) {
					iBeat_start++;
				}
				while (SolvoTec.longTime_HR_vector[iBeat_stop%50000] > SolvoTec.longTime_GPS_vector[i_stoppi%50000] && iBeat_stop > iBeat_start) {
					iBeat_stop--;
				}

				if (iBeat_stop > iBeat_start) {
					HRaveTotal = 0;
					energyConsumed = 0;
	
					// Seconds per sample from beat 3 to the last beat; for example, iBeat 1004
					// with 1,000,000 ms between them gives 1000 ms, which is 1.0 s.
					double SportTrackerSamplingInterval = 0.001*(float)(SolvoTec.longTime_HR_vector[(iBeat-1)%50000] - SolvoTec.longTime_HR_vector[3])/(float)(iBeat-4);
					
					// Logs the calculated maximum and resting HR that the HRR formula in energy()
					// divides by.
					Log.i("raw", String.valueOf(SolvoTec.maximumHRcalculated) + "    " + String.valueOf(SolvoTec.restingHRcalculated));			
	
					for (j=iBeat_start;j<iBeat_stop;j++) {
						// Only the low 16 bits of the RRI are used for the average and for the
						// energy of each beat.
						if ((SolvoTec.MainBeatRRI_vector[j%50000] & 0xffff) > 0) {
							HRaveTotal =  (float) (HRaveTotal + 60000.0 / (SolvoTec.MainBeatRRI_vector[j%50000] & 0xffff));
					
			    			if (!SolvoTec.SportsTrackerInUse) {
			    				// energy() gives a rate per minute, and it is multiplied by the
			    				// beat length in minutes; for example, an RRI of 600 ms is 0.01
			    				// min.
			    				energyConsumed = energyConsumed + energy(SolvoTec.MainBeatRRI_vector[j%50000] & 0xffff) * (SolvoTec.MainBeatRRI_vector[j%50000] & 0xffff) / 60000.0;
			    			} else {
			    				// With SportsTrackerInUse, each sample counts as one sampling
			    				// interval, converted from seconds to minutes.
			    				energyConsumed = energyConsumed + energy(SolvoTec.MainBeatRRI_vector[j%50000]) * SportTrackerSamplingInterval/60.0;
			    			}
						}
					}
					// Divides by every beat in the span, including beats whose RRI was skipped.
					HRaveTotal = HRaveTotal / (iBeat_stop-iBeat_start);	
				} else {
					HRaveTotal = 0;
					energyConsumed = 0;
				}
			} else {
				HRaveTotal = 0;
				HRaveActive = 0;
				N_StepsActive = 0;
				energyConsumed = 0;
			}

			// Resets the active accumulators before the spans are summed.
			iBeat_start = 0;
			iBeat_stop = 0;
			HRaveActive = 0;
			N_StepsActive = 0;
			SPEEDaveActive = 0;
			timeActiveString = " ";
			timeActive = 0;

			// Active parts: speed above the treshold
			int nActiveCount = 0, startti = 0, stoppi;
			boolean isMoving = false, startGiven = false;
			// A span opens at the first defined sample above the threshold. It closes at the next
			// defined sample at or below it, or at i_stoppi − 1, so a span still open at the end
			// is counted. For example, with a threshold of 3 and speeds 2, 5, 6, 2 at samples
			// 10..13, the span runs from 11 to 13.
			for (i = i_start; i < i_stoppi; i++) {
				if ( SolvoTec.latitude_vector[i] < Integer.MAX_VALUE) {
					if (SolvoTec.speed_vector[i] > SolvoTec.MainBeatSPEEDtreshold) {
						if (!isMoving && !startGiven) {
							startti = i; // found the beginning of moving
							startGiven = true;
						}
						isMoving = true;
					}

					if ((SolvoTec.speed_vector[i] <= SolvoTec.MainBeatSPEEDtreshold 
							|| i == i_stoppi - 1) 
							&& isMoving && startGiven) {
						stoppi = i; // end of moving
						  
						isMoving = false;
						startGiven = false;

						// Beats are matched to each span by time, and iBeat_start only moves
						// forward across spans, so all spans together take one pass over the
						// beats.
						if (iBeat_start < iBeat && iBeat > MIN_SAMPLES) {
							// find out also the value of HR for that range
							while (SolvoTec.longTime_HR_vector[iBeat_start%50000] < SolvoTec.longTime_GPS_vector[startti%50000] && iBeat_start < iBeat) {
								iBeat_start++;
							}
							
							iBeat_stop = iBeat_start;
							while (SolvoTec.longTime_HR_vector[iBeat_stop%50000] < SolvoTec.longTime_GPS_vector[stoppi%50000] && iBeat_stop < iBeat) {
								iBeat_stop++;
							}

							// Adds the span's kilometres here; they become km/h only after every
							// span is summed.
							SPEEDaveActive = SPEEDaveActive + SolvoTec.km_travelled_vector[stoppi%50000] 
									- SolvoTec.km_travelled_vector[startti%50000];
							
							timeActive = timeActive + SolvoTec.longTime_GPS_vector[stoppi%50000] 
									- SolvoTec.longTime_GPS_vector[startti%50000];

		    				if (iBeat_stop > iBeat_start) {
		    					// Steps are the difference of N_Steps_vector between the span's
		    					// last beat and its first beat.
		    					N_StepsActive = N_StepsActive + SolvoTec.N_Steps_vector[(iBeat_stop-1)%50000] - SolvoTec.N_Steps_vector[iBeat_start%50000];
		    				}
							
		    				for (j=iBeat_start;j<iBeat_stop;j++) {
			    				if (SolvoTec.MainBeatRRI_vector[j] > 0) {
			    					HRaveActive = HRaveActive + 60000.0 / SolvoTec.MainBeatRRI_vector[j];
				    				nActiveCount++;
			    				}
		    				}
						} else {
							SPEEDaveActive = SPEEDaveActive + SolvoTec.km_travelled_vector[stoppi%50000] 
									- SolvoTec.km_travelled_vector[startti%50000];
							
							timeActive = timeActive + SolvoTec.longTime_GPS_vector[stoppi%50000] 
									- SolvoTec.longTime_GPS_vector[startti%50000];
						}
					}
				}
			}

			if (timeActive > 0) {
				// The active distance is formatted before SPEEDaveActive is overwritten by the
				// speed.
				km_travelled_active_text = String.format("%.2f",SPEEDaveActive) + " km";

				// For example, 3 km over 900,000 ms gives 12 km/h, and 2700 steps over the same
				// time give a cadence of 180 per minute.
				SPEEDaveActive = 3.6E06 * SPEEDaveActive / timeActive;
				cadenceActiveAve = 60000.0 * N_StepsActive / timeActive;

				timeActiveString = SolvoTec.milliseconds_to_hh_mm_ss((long) timeActive);
				
				if (nActiveCount > 0) {
					// The mean bpm over every positive RRI that fell inside any active span.
					HRaveActive = HRaveActive / nActiveCount;
				} else {
					HRaveActive = 0;
				}
			} else {
				SPEEDaveActive = 0;
				HRaveActive = 0;
				timeActiveString = " ";
				cadenceActiveAve=0;
			}

			// Range
			double activeDist = SolvoTec.km_travelled_vector[i_stoppi%50000] - SolvoTec.km_travelled_vector[i_start%50000];

			// Define segment length
			if (activeDist > 250) {
				rangeDist = 2;
			} else if (activeDist > 10) {
				rangeDist = 1;
			} else {
				rangeDist = 0.5;
			}
							
			// Truncates, so a remainder shorter than one segment, 0.3 km in the 4.8 km example,
			// belongs to no segment.
			Nranges = (int) (activeDist/rangeDist);
			if (Nranges > MAX_N_RANGES) {
				Nranges = MAX_N_RANGES;
			}

			iBeat_start = 0;
			iBeat_stop = 0;
			
			for (i=0;i<=Nranges;i++) {
				rangeHRaveActive[i] = 0;
				rangeSPEEDaveActive[i] = 0;
				rangeNActiveCount[i] = 0;
				rangeTimeActive[i] = 0;
				rangeHRave[i] = 0;
				rangeSPEEDave[i] = 0;
				rangeNCount[i] = 0;
				rangeTime[i] = 0;
				rangeN_StepsActive[i] = 0;
				rangeCadenceActive[i] = 0;
			}

			// Segments are computed and drawn only when there are at least two.
			if (Nranges > 1) {

				// The baseline altitude at index 0, used for the rise of the first segment.
				range_altitude_vector[0] = (SolvoTec.altitude_vector[0] + SolvoTec.altitude_vector[2] + SolvoTec.altitude_vector[3])/3.0;
	
				startti = 0;
				int ii_stoppi = 0;
				int ii_start = i_start;
	            isMoving = false;
	            startGiven = false;
	            int i_range;
	            // Active values of each range
				for (i_range=1;i_range<=Nranges;i_range++) {
					// Moves forward to the first sample whose odometer reaches the segment's end
					// distance, stopping at i_stoppi and skipping undefined samples; for example,
					// with a 1 km length and i_range 3 this is the first sample at or past 3 km.
					while (SolvoTec.km_travelled_vector[ii_stoppi%50000] < i_range*rangeDist && ii_stoppi < i_stoppi
							|| SolvoTec.latitude_vector[ii_stoppi] == Integer.MAX_VALUE) {
						ii_stoppi++;
					}
							
					range_latitude_vector[i_range%MAX_N_RANGES] = SolvoTec.latitude_vector[ii_stoppi];
					range_longitude_vector[i_range%MAX_N_RANGES] = SolvoTec.longitude_vector[ii_stoppi];
					// The segment end altitude is a mean of three samples ending at ii_stoppi.
					if (ii_stoppi > 1) {
						range_altitude_vector[i_range%MAX_N_RANGES] = (SolvoTec.altitude_vector[ii_stoppi] + SolvoTec.altitude_vector[ii_stoppi-1] + SolvoTec.altitude_vector[ii_stoppi-2])/3.0;
					}
					
					// The same span detection as the totals, limited to this segment; i ==
					// ii_stoppi − 1 closes a span still open at the segment's end.
					for (i = ii_start; i < ii_stoppi; i++) {
						if (SolvoTec.latitude_vector[i] < Integer.MAX_VALUE) {
							if (SolvoTec.speed_vector[i] > SolvoTec.MainBeatSPEEDtreshold) {
								if (!isMoving && !startGiven) {
									startti = i;
									startGiven = true;
								}
								isMoving = true;
							}
		
							if ((SolvoTec.speed_vector[i] <= SolvoTec.MainBeatSPEEDtreshold 
									|| i == ii_stoppi - 1) 
									&& isMoving && startGiven) {
								stoppi = i;
								isMoving = false;
								startGiven = false;
								if (iBeat_start < iBeat && iBeat > MIN_SAMPLES) {
									while (SolvoTec.longTime_HR_vector[iBeat_start%50000] < SolvoTec.longTime_GPS_vector[startti%50000] && iBeat_start < iBeat) {
										iBeat_start++;
									}
									
									iBeat_stop = iBeat_start;
									while (SolvoTec.longTime_HR_vector[iBeat_stop%50000] < SolvoTec.longTime_GPS_vector[stoppi%50000] && iBeat_stop < iBeat) {
										iBeat_stop++;
									}

									rangeSPEEDaveActive[i_range%MAX_N_RANGES] = rangeSPEEDaveActive[i_range%MAX_N_RANGES] + SolvoTec.km_travelled_vector[stoppi%50000] 
												- SolvoTec.km_travelled_vector[startti%50000];
									
									rangeTimeActive[i_range%MAX_N_RANGES] = rangeTimeActive[i_range%MAX_N_RANGES] + SolvoTec.longTime_GPS_vector[stoppi%50000] 
												- SolvoTec.longTime_GPS_vector[startti%50000];

									if (iBeat_stop > iBeat_start) {
										rangeN_StepsActive[i_range%MAX_N_RANGES] = rangeN_StepsActive[i_range%MAX_N_RANGES] + SolvoTec.N_Steps_vector[(iBeat_stop-1)%50000] - SolvoTec.N_Steps_vector[iBeat_start%50000];
									}

									for (j=iBeat_start;j<iBeat_stop;j++) {
										if (SolvoTec.MainBeatRRI_vector[j] > 0) {
											rangeHRaveActive[i_range%MAX_N_RANGES] = rangeHRaveActive[i_range%MAX_N_RANGES] + 60000.0 / SolvoTec.MainBeatRRI_vector[j];
											rangeNActiveCount[i_range%MAX_N_RANGES]++;
										}
									}
								} else {
									rangeSPEEDaveActive[i_range%MAX_N_RANGES] = rangeSPEEDaveActive[i_range%MAX_N_RANGES] + SolvoTec.km_travelled_vector[stoppi%50000] 
											- SolvoTec.km_travelled_vector[startti%50000];
							
									rangeTimeActive[i_range%MAX_N_RANGES] = rangeTimeActive[i_range%MAX_N_RANGES] + SolvoTec.longTime_GPS_vector[stoppi%50000] 
											- SolvoTec.longTime_GPS_vector[startti%50000];
								}
							}
						}
					}
					ii_start = ii_stoppi;
					// The next segment starts at this boundary, so a span that runs across two
					// segments is split between them.
					startti = ii_stoppi;
				}
	
				// Converts the sums to km/h, cadence per minute and mean bpm; segments without
				// active time are set to zero.
				for (i=1;i<=Nranges;i++) {
					if (rangeTimeActive[i] > 0) {
						rangeSPEEDaveActive[i] = 3.6E06 * rangeSPEEDaveActive[i] / rangeTimeActive[i];
						rangeCadenceActive[i] = 60000.0 * rangeN_StepsActive[i] / rangeTimeActive[i];
						
						if (rangeNActiveCount[i] > 0) {
							rangeHRaveActive[i] = rangeHRaveActive[i] / rangeNActiveCount[i];
						} else {
							rangeHRaveActive[i] = 0;
						}
					} else {
						rangeN_StepsActive[i] = 0;
						rangeSPEEDaveActive[i] = 0;
						rangeCadenceActive[i] = 0;
						rangeHRaveActive[i] = 0;
					}
				}

				// Total values of each range
				iBeat_start = 0;
				iBeat_stop = 0;
				ii_stoppi = 0;
				ii_start = i_start;
				for (i_range=1;i_range<=Nranges;i_range++) {
					// A second pass with the same boundaries, this time summing whole-segment
					// distance, time and every beat regardless of speed.
					while (SolvoTec.km_travelled_vector[ii_stoppi%50000] < i_range*rangeDist && ii_stoppi < i_stoppi
							|| SolvoTec.latitude_vector[ii_stoppi] == Integer.MAX_VALUE) {
						ii_stoppi++;
					}

					if (iBeat_start < iBeat && iBeat > MIN_SAMPLES) {
						while (SolvoTec.longTime_HR_vector[iBeat_start%50000] < SolvoTec.longTime_GPS_vector[ii_start%50000] && iBeat_start < iBeat) {
							iBeat_start++;
						}
						
						iBeat_stop = iBeat_start;
						while (SolvoTec.longTime_HR_vector[iBeat_stop%50000] < SolvoTec.longTime_GPS_vector[ii_stoppi%50000] && iBeat_stop < iBeat) {
							iBeat_stop++;
						}
						
	    				rangeSPEEDave[i_range%MAX_N_RANGES] = SolvoTec.km_travelled_vector[ii_stoppi%50000] 
	    						- SolvoTec.km_travelled_vector[ii_start%50000];
	    										
						rangeTime[i_range%MAX_N_RANGES] = SolvoTec.longTime_GPS_vector[ii_stoppi%50000] 
	   						- SolvoTec.longTime_GPS_vector[ii_start%50000];

						for (j=iBeat_start;j<iBeat_stop;j++) {
							if (SolvoTec.MainBeatRRI_vector[j] > 0) {
								rangeHRave[i_range%MAX_N_RANGES] =  rangeHRave[i_range%MAX_N_RANGES] + 60000.0 / SolvoTec.MainBeatRRI_vector[j];
								rangeNCount[i_range%MAX_N_RANGES]++;
							}
						}
					} else {
	    				rangeSPEEDave[i_range%MAX_N_RANGES] = SolvoTec.km_travelled_vector[ii_stoppi%50000] 
	    						- SolvoTec.km_travelled_vector[ii_start%50000];
	    										
						rangeTime[i_range%MAX_N_RANGES] = SolvoTec.longTime_GPS_vector[ii_stoppi%50000] 
	   						- SolvoTec.longTime_GPS_vector[ii_start%50000];
					}
					
					ii_start = ii_stoppi;
				}
			
				// Turns the whole-segment sums into km/h and mean bpm, with 0 where the segment
				// has no elapsed time.
				for (i=1;i<=Nranges;i++) {
					if (rangeTime[i%MAX_N_RANGES] > 0) {
						rangeSPEEDave[i%MAX_N_RANGES] = 3.6E06 * rangeSPEEDave[i] / rangeTime[i];
					
						if (rangeNCount[i] > 0) {
							rangeHRave[i%MAX_N_RANGES] = rangeHRave[i%MAX_N_RANGES] / rangeNCount[i%MAX_N_RANGES];
						} else {
							rangeHRave[i%MAX_N_RANGES] = 0;
						}
					} else {
						rangeSPEEDave[i%MAX_N_RANGES] = 0;
						rangeHRave[i%MAX_N_RANGES] = 0;
					}
				}
			}
		} else if (iBeat > MIN_SAMPLES) {
			// ECG data only
			if (SolvoTec.longTime_HR_vector[(iBeat-1)%50000] > SolvoTec.longTime_HR_vector[0]) {
				HRaveTotal = 0;
				energyConsumed = 0;

				double SportTrackerSamplingInterval = 0.001*(float)(SolvoTec.longTime_HR_vector[(iBeat-1)%50000] - SolvoTec.longTime_HR_vector[3])/(float)(iBeat-4);

				for (j=0;j<iBeat;j++) {
					if ((SolvoTec.MainBeatRRI_vector[j%50000] & 0xffff) > 0) {
						HRaveTotal =  (float) (HRaveTotal + 60000.0 / (SolvoTec.MainBeatRRI_vector[j%50000] & 0xffff));
						if (!SolvoTec.SportsTrackerInUse) {
							energyConsumed = energyConsumed + energy(SolvoTec.MainBeatRRI_vector[j%50000] & 0xffff) * (SolvoTec.MainBeatRRI_vector[j%50000] & 0xffff) / 60000.0;
						} else {
							energyConsumed = energyConsumed + energy(SolvoTec.MainBeatRRI_vector[j]) * SportTrackerSamplingInterval/60.0;
						}
					}
				}
				// This average divides by every beat, including beats with a non-positive RRI.
				HRaveTotal = HRaveTotal / iBeat;
			} else {
				HRaveTotal = 0;
				energyConsumed = 0;
			}
		}

		// metres per beat
		double mpb_active = 0;
		if (HRaveActive > 0) {
			// 16.666... is 1000/60, which turns km/h into metres per minute; divided by bpm this
			// gives metres per beat. For example, 12 km/h at 150 bpm gives 200 / 150 ≈ 1.33.
			mpb_active = 16.666666666666668 * SPEEDaveActive / HRaveActive;
		}
		double mpb = 0;
		if (HRaveTotal > 0) {
			mpb = 16.666666666666668 * SPEEDaveTotal / HRaveTotal;
		}

		// The full texts are built only when the last defined sample lies past sample 10 and its
		// odometer is above zero.
		if (i_stoppi > MIN_SAMPLES && MainBeatiGPS > MIN_SAMPLES && SolvoTec.km_travelled_vector[i_stoppi] > 0) {
			finalTitleString = getResources().getString(R.string.Final_Results) + "  @"
					+ convertDate(String.valueOf(SolvoTec.longTime_GPS_vector[i_stoppi]), "kk:mm:ss");
			// Altitudes are shown relative to min_altitude, and energy is scaled by
			// SolvoTec.kcalCoefficient into kcal.
			finalResultsString = getResources().getString(R.string.Elapsed_time) + "            " + travel_time + "\r\n"
					+ getResources().getString(R.string.Travel_distance) + "        " + String.format("%.2f", SolvoTec.km_travelled_vector[i_stoppi]) + " km\r\n"
					+ getResources().getString(R.string.Present_altitude) + "     " + String.format("%.1f", SolvoTec.altitude_vector[i_stoppi] - min_altitude) + " m" + "\r\n"
					+ String.valueOf(Character.toChars(916)) + " " + getResources().getString(R.string.altitude) + "                   " + String.format("%.1f", max_altitude - min_altitude) + " m\r\n"
					+ getResources().getString(R.string.Average_speed) + "              " + String.format("%.2f", SPEEDaveTotal) + " km/h  " + pace(SPEEDaveTotal) + "\r\n"
					+ getResources().getString(R.string.Max_Speed) + "         " + String.format("%.1f", max_speed) + " km/h\r\n"
					+ getResources().getString(R.string.Average_heart_rate) + "                  " + String.format("%.1f", HRaveTotal) + " bpm\r\n"
					+ getResources().getString(R.string.Max_Heart_Rate) + "           " + String.format("%.1f", max_HR) + " bpm" + "\r\n"
					+ getResources().getString(R.string.metres_beat) + "              " + String.format("%.2f", mpb) + "\r\n"
					+ getResources().getString(R.string.Energy_used) + "            " + String.format("%.0f", energyConsumed * SolvoTec.kcalCoefficient) + " kcal" + "\r\n\r\n  "
					+ getResources().getString(R.string.Active_values) + " (>" + String.format("%.1f", SolvoTec.MainBeatSPEEDtreshold) + " km/h):\r\n"
					+ getResources().getString(R.string.Active_time) + "                " + timeActiveString + "\r\n"
					+ getResources().getString(R.string.Travel_distance) + "        " + km_travelled_active_text + "\r\n"
					+ getResources().getString(R.string.Average_speed) + "          " + String.format("%.2f", SPEEDaveActive) + " km/h  " + pace(SPEEDaveActive) + "\r\n"
					+ getResources().getString(R.string.Average_heart_rate) + "               " + String.format("%.1f", HRaveActive) + " bpm\r\n"
					+ getResources().getString(R.string.Cycles_Steps) + "              " + String.valueOf(N_StepsActive) + "\r\n"
					+ getResources().getString(R.string.Average_cadence) + "     " + String.format("%.0f", cadenceActiveAve) + " rpm\r\n"
					+ getResources().getString(R.string.metres_beat) + "           " + String.format("%.2f", mpb_active);
			// Labels only; each line pairs with a line of finalValuesString, so adding a row needs
			// the same change in both strings.
			finalTextString = getResources().getString(R.string.Elapsed_time) + "\r\n"
					+ getResources().getString(R.string.Travel_distance) + "\r\n"
					+ getResources().getString(R.string.Present_altitude) + "\r\n"
					+ String.valueOf(Character.toChars(916)) + " " + getResources().getString(R.string.altitude) + "\r\n"
					+ getResources().getString(R.string.Average_speed) + "\r\n"
					+ getResources().getString(R.string.Max_Speed) + "\r\n"
					+ getResources().getString(R.string.Average_heart_rate) + "\r\n"
					+ getResources().getString(R.string.Max_Heart_Rate) + "\r\n"
					+ getResources().getString(R.string.metres_beat) + "\r\n"
					+ getResources().getString(R.string.Energy_used) + "\r\n\r\n  "
					+ getResources().getString(R.string.Active_values) + " (>" + String.format("%.1f", SolvoTec.MainBeatSPEEDtreshold) + " km/h):\r\n"
					+ getResources().getString(R.string.Active_time) + "\r\n"
					+ getResources().getString(R.string.Travel_distance) + "\r\n"
					+ getResources().getString(R.string.Average_speed) + "\r\n"
					+ getResources().getString(R.string.Average_heart_rate) + "\r\n"
					+ getResources().getString(R.string.Cycles_Steps) + "\r\n"
					+ getResources().getString(R.string.Average_cadence) + "\r\n"
					+ getResources().getString(R.string.metres_beat);
			// After the kcal line, two blank lines match the blank line and the Active-values
			// heading in finalTextString, which keeps the two columns aligned.
			finalValuesString = travel_time + "\r\n"
					+ String.format("%.2f", SolvoTec.km_travelled_vector[i_stoppi]) + " km\r\n"
					+ String.format("%.1f", SolvoTec.altitude_vector[i_stoppi] - min_altitude) + " m\r\n"
					+ String.format("%.1f", max_altitude - min_altitude) + " m\r\n"
					+ String.format("%.2f", SPEEDaveTotal) + " km/h  " + pace(SPEEDaveTotal) + "\r\n"
					+ String.format("%.1f", max_speed) + " km/h\r\n"
					+ String.format("%.1f", HRaveTotal) + " bpm\r\n"
					+ String.format("%.1f", max_HR) + " bpm\r\n"
					+ String.format("%.2f", mpb) + "\r\n"
					+ String.format("%.0f", energyConsumed * SolvoTec.kcalCoefficient) + " kcal\r\n\r\n\r\n"
					+ timeActiveString + "\r\n"
					+ km_travelled_active_text + "\r\n"
					+ String.format("%.2f", SPEEDaveActive) + " km/h  " + pace(SPEEDaveActive) + "\r\n"
					+ String.format("%.1f", HRaveActive) + " bpm\r\n"
					+ String.valueOf(N_StepsActive) + "\r\n"
					+ String.format("%.0f", cadenceActiveAve) + " rpm\r\n"
					+ String.format("%.2f", mpb_active);
			// A short text with date, distance, HR, speed, energy, and final position to six
			// decimals.
			SMSmessage = convertDate(String.valueOf(SolvoTec.longTime_GPS_vector[i_stoppi]), "yyyy-MM-dd  kk:mm:ss") + "\n"
					+ String.format("%.1f", SolvoTec.km_travelled_vector[i_stoppi]) + " km @" + travel_time + "\n"
					+ getResources().getString(R.string.Average_heart_rate) + " " + String.format("%.1f", HRaveTotal) + " max " + String.format("%.1f", max_HR) + " bpm\n"
					+ getResources().getString(R.string.Average_speed) + " " + String.format("%.1f", SPEEDaveTotal) + " max " + String.format("%.1f", max_speed) + " km/h\n"
					+ String.format("%.0f", energyConsumed * SolvoTec.kcalCoefficient) + " kcal"
					+ "\nLa " + String.format("%.6f", SolvoTec.latitude_vector[i_stoppi])
					+ "\nLo " + String.format("%.6f", SolvoTec.longitude_vector[i_stoppi]) + "\n"
					+ String.valueOf(Character.toChars(916)) + " " + getResources().getString(R.string.altitude) + " " + String.format("%.0f", max_altitude - min_altitude) + " m";
			// SMS length limit
			if (SMSmessage.length() > 159) {
				// Keeps only the first 159 characters.
				SMSmessage = SMSmessage.substring(0, 159);
			}
		} else if (iBeat > MIN_SAMPLES) {
			// Only the HR and energy summary is available without a route.
			finalTitleString = getResources().getString(R.string.ECG_based_data);
			finalResultsString = getResources().getString(R.string.Average_heart_rate) + "  " + String.format("%.1f", HRaveTotal) + " bpm\r\n"
					+ getResources().getString(R.string.Max_Heart_Rate) + "        " + String.format("%.1f", max_HR) + " bpm" + "\r\n"
					+ getResources().getString(R.string.Energy_used) + "               " + String.format("%.0f", energyConsumed * SolvoTec.kcalCoefficient) + " kcal";
		} else {
			finalTitleString = "No data";
			finalResultsString = "";
		}
	}

	private void drawOnMap() {
		// Needs the last defined sample past index 10 and a map; otherwise nothing is drawn.
		if (i_stoppi > MIN_SAMPLES && mMap != null) {
			// Centres the camera on the final position at zoom 11 only on the first draw.
			if (!mapWasDrawn) {
				CameraPosition cameraPosition = new CameraPosition.Builder()
					    .target(new LatLng(SolvoTec.latitude_vector[i_stoppi],SolvoTec.longitude_vector[i_stoppi]))     // Sets the center of the map to the final location
					    .bearing(0)
					    .zoom(11)               			// Sets the zoom
					    .tilt(0)
					    .build();                    		// Creates a CameraPosition from the builder
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));		
			}
			// The title must start with "Final": onInfoWindowClick opens the results overlay only
			// for that prefix.
			mMap.addMarker(new MarkerOptions()
	            .position(new LatLng(SolvoTec.latitude_vector[i_stoppi], SolvoTec.longitude_vector[i_stoppi]))
	            .title("Final  " + convertDate(String.valueOf(SolvoTec.longTime_GPS_vector[i_stoppi]), "kk:mm:ss")
	            		+ "   @" + travel_time + "    " + String.format("%.2f",SolvoTec.km_travelled_vector[i_stoppi]) + "km")
	            .icon(BitmapDescriptorFactory.fromResource(R.drawable.piste_blue_small))
	        ).showInfoWindow();
	
			// One marker per segment at its end point. The title shows the km range, the altitude
			// above the minimum and the rise from the previous segment end; for example, j = 3
			// with 0.5 km segments reads "1.0-1.5km".
			if (Nranges > 1) {
				for (int j=1;j<=Nranges;j++) {
					// Values that are zero are shown as "-"; the cadence appears only when the
					// segment has an active HR.
					String SActiveAve="-", SAve="-", HRActiveAve="-", HRAve="-", CadenceActiveText="-";
					if (rangeSPEEDaveActive[j] > 0) {
						SActiveAve = String.format("%.1f", rangeSPEEDaveActive[j]);
					}
					if (rangeSPEEDave[j] > 0) {
						SAve = String.format("%.1f", rangeSPEEDave[j]);
					}
					if (rangeHRaveActive[j] > 0) {
						HRActiveAve = String.format("%.0f", rangeHRaveActive[j]);
						CadenceActiveText = String.format("%.0f", rangeCadenceActive[j]);
					}
					if (rangeHRave[j] > 0) {
						HRAve = String.format("%.0f", rangeHRave[j]);
					}
					// The map shows only one info window at a time, so each of these
					// showInfoWindow calls replaces the previous one.
					mMap.addMarker(new MarkerOptions()
						.position(new LatLng(range_latitude_vector[j],range_longitude_vector[j]))
			            .title(String.format("%.1f", (j-1)*rangeDist) + "-" + String.format("%.1f", j*rangeDist) + "km" + "  alt " + String.format("%.0f", range_altitude_vector[j]-min_altitude)
			            		+ " m" + "  rise=" + String.format("%.0f", range_altitude_vector[j]-range_altitude_vector[j-1]) + "m")
			            .snippet(SAve + "/" + SActiveAve + " km/h" + "        " + HRAve + "/" + HRActiveAve + " bpm        " + CadenceActiveText + " cpm")
			            .icon(BitmapDescriptorFactory.fromResource(R.drawable.piste_blue))
				        ).showInfoWindow();
				}
			}			
	        // This call comes last, so the max-speed marker's window is the one left open.
	        mMap.addMarker(new MarkerOptions()
	            .position(new LatLng(SolvoTec.latitude_vector[i_MaxSpeed], SolvoTec.longitude_vector[i_MaxSpeed]))
	            .title("Max speed ")
	            .snippet(String.format("%.1f", max_speed) + " km/h")
	            .icon(BitmapDescriptorFactory.fromResource(R.drawable.piste_red))
	        ).showInfoWindow();
		}

		// Draw the route
		if (i_stoppi > MIN_SAMPLES && MainBeatiGPS > MIN_SAMPLES && mMap != null) {
			// Limits the route to about 2200 line pieces with a step of at least 2 samples; for
			// example, 11000 samples give a step of 5, and 3000 samples give 1, which is raised to
			// 2.
			int iGStepMapPolyLine = MainBeatiGPS / 2200;
			if (iGStepMapPolyLine < 2) {
				iGStepMapPolyLine = 2;
			}
			if (MainBeatiGPS - i_start > 1) {
				for (int iG = i_start + iGStepMapPolyLine; iG < MainBeatiGPS; iG = iG + iGStepMapPolyLine) {
					// A line is drawn only when both its end and its start are defined.
					if (SolvoTec.latitude_vector[iG] < Integer.MAX_VALUE && SolvoTec.latitude_vector[iG-iGStepMapPolyLine] < Integer.MAX_VALUE) {
						mMap.addPolyline(new PolylineOptions()
							.add(
									new LatLng(SolvoTec.latitude_vector[iG-iGStepMapPolyLine], SolvoTec.longitude_vector[iG-iGStepMapPolyLine]),
									new LatLng(SolvoTec.latitude_vector[iG], SolvoTec.longitude_vector[iG]))
							.width(3)
							.color(Color.RED));
					}
				}
			}
			mapWasDrawn = true;
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only the final marker opens the results table; any marker's info window is closed after
		// a click.
		if (marker.getTitle().startsWith("Final")) {
			ResultsTextView.setTextSize(14);
			ResultValuesTextView.setTextSize(14);
			// The values get a leading line break to match the title line in front of the labels,
			// so each value sits beside its label.
			ResultsTextView.setText(finalTitleString + "\r\n" + finalTextString);
			ResultValuesTextView.setText("\r\n" + finalValuesString);
			ResultsTextView.setVisibility(View.VISIBLE);
			ResultValuesTextView.setVisibility(View.VISIBLE);
		}
		marker.hideInfoWindow();
	}

	/**
	 * Returns an energy rate for one beat interval; callers multiply it by a duration in minutes.
	 * It returns 0 when raw is not positive.
	 */
	public double energy(int raw) {
		double apu, energy_expenditure=0;

        if (raw > 0) {
        	// Beats per minute from the interval in milliseconds, for example 600 ms gives 100
        	// bpm.
        	apu = (float) (60000.0 / raw);						
		
			double HRR;
		
			// HRR scales the bpm by the resting HR and the calculated HR range, and it feeds both
			// coefficient sets below.
			if (SolvoTec.sex == 1) {
				HRR = (apu - SolvoTec.restingHR) / (SolvoTec.maximumHRcalculated - SolvoTec.restingHRcalculated);
			} else {
				HRR = (apu - SolvoTec.restingHR) / (SolvoTec.maximumHRcalculated - SolvoTec.restingHRcalculated);
			}
		
			if (SolvoTec.sex == 1) {
				// Below 80 bpm one set of coefficients applies, above 110 bpm another does, and
				// between the two the results are blended linearly.
				if (apu < 80) {
					energy_expenditure = 0.744 + 2.16 * HRR + 0.00699 * SolvoTec.weight + 0.102 * HRR * SolvoTec.weight;
				} else if (apu > 110) {
					energy_expenditure = 0.165 + 6.88 * HRR + 0.02666 * SolvoTec.weight + 0.050 * HRR * SolvoTec.weight;
				} else { // interpolate
					// For example, 95 bpm gives f2 = 0.5, an even mix of the two formulas.
					double f2 = (apu - 80)/30.0;
					energy_expenditure = f2 * (0.165 + 6.88 * HRR + 0.02666 * SolvoTec.weight + 0.050 * HRR * SolvoTec.weight)
							+ (1 - f2) * (0.744 + 2.16 * HRR + 0.00699 * SolvoTec.weight + 0.102 * HRR * SolvoTec.weight);
				}
			} else {
				if (apu < 80) {
					energy_expenditure = 0.449 + 6.270 * HRR + 0.00743 * SolvoTec.weight + 0.100 * HRR * SolvoTec.weight;
				} else if (apu > 110) {
					energy_expenditure = 1.044 + 2.500 * HRR + 0.01088 * SolvoTec.weight + 0.177 * HRR * SolvoTec.weight;
				}  else { // interpolate
					double f2 = (apu - 80)/30.0;
					energy_expenditure = f2 * (1.044 + 2.500 * HRR + 0.01088 * SolvoTec.weight + 0.177 * HRR * SolvoTec.weight)
							+ (1 - f2) * (0.449 + 6.270 * HRR + 0.00743 * SolvoTec.weight + 0.100 * HRR * SolvoTec.weight);
				}
			}
		}
	
        return energy_expenditure;
	}	
	
	private static String convertDate(String dateInMilliseconds, String dateFormat) {
        // The time is passed as a decimal string of milliseconds and parsed back to a long before
        // formatting.
        return DateFormat.format(dateFormat, Long.parseLong(dateInMilliseconds)).toString();
    }
	
	private static String pace(double speed) {
		String paceTotal = "-";
        if (speed > 0) {
        	// For example, 12 km/h gives 5 minutes with 0 seconds, "(5m00s/km)"; 9 km/h gives 6.67
        	// min, which becomes 6 minutes and 40.5 − 0.5 rounded to 40 seconds, "(6m40s/km)".
        	int paceMin = (int) (60 / speed);
        	int paceSec = (int) (((60 / speed) - paceMin) * 60 + 0.5);
        	
        	String paceSecString;
        	
        	// Pads seconds to two digits so that 5 seconds reads "05s".
        	if (paceSec < 10) {
        		paceSecString = "0" + String.valueOf(paceSec) + "s";
        	} else {
        		paceSecString = String.valueOf(paceSec) + "s";
        	}
        	 
            paceTotal = "(" +
        			String.valueOf(paceMin) +
        			"m" +
        			paceSecString +
        			"/km)";
        }

        return paceTotal;
	}
	
	
	private void setupTouchWIndows() {

		NormalButton = (Button) findViewById(R.id.normalButton);
		HybridButton = (Button) findViewById(R.id.hybridButton);
		SatelliteButton = (Button) findViewById(R.id.satelliteButton);
		TerrainButton = (Button) findViewById(R.id.terrainButton);

		MenuButton = (TextView) findViewById(R.id.menuButton);
		MenuButton.setTextColor(0x80FFFFFF);
		MenuButton.setBackgroundColor(0x80888888);
		MenuButton.setTextSize(16);
		
		// The map-type buttons start hidden each time the menu is set up.
		hideMenuButtons();

		MenuButton.setOnClickListener(new View.OnClickListener() {
			
	        @Override
	        public void onClick(View v) {
				MenuButton.setHapticFeedbackEnabled(true);
				MenuButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Highlights the menu button on a press; the posted task below restores the grey
				// after 300 ms.
				MenuButton.setBackgroundColor(0x88FF7F50);
	        	
        		if (menuIsVisible) {
        			hideMenuButtons();
        		} else {
        			showMenuButtons();
        		}
	        	final Handler handler = new Handler();
	        	handler.postDelayed(new Runnable() {
	        		@Override
	        		public void run() {
	        	    	MenuButton.setBackgroundColor(0x80888888);
	        		}
	        	}, 300);
	        }
		}
		);
	}
	
	/**
	 * Dispatches on the clicked view's id; each branch gives feedback, hides the menu and changes
	 * the map type when a map exists. Other ids do nothing.
	 */
	public void myMenuButtonClickHandler(View view) {
        int id = view.getId();
        
        if (id == R.id.normalButton) {
			NormalButton.setHapticFeedbackEnabled(true);
			NormalButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);        	
    		hideMenuButtons();
    		if (mMap != null) {
    			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    		}
        	
        } else if (id == R.id.hybridButton) {
			HybridButton.setHapticFeedbackEnabled(true);
			HybridButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);        	
    		hideMenuButtons();
    		if (mMap != null) {
    			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    		}
        	
        } else if (id == R.id.satelliteButton) {
			SatelliteButton.setHapticFeedbackEnabled(true);
			SatelliteButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);        	
    		hideMenuButtons();
    		if (mMap != null) {
    			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    		}
        	
        } else if (id == R.id.terrainButton) {
			TerrainButton.setHapticFeedbackEnabled(true);
			TerrainButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);        	
    		hideMenuButtons();
    		if (mMap != null) {
    			mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    		}
        	
        }
	}
		
	private void hideMenuButtons() {
		NormalButton.setVisibility(View.INVISIBLE);
		HybridButton.setVisibility(View.INVISIBLE);
		SatelliteButton.setVisibility(View.INVISIBLE);
		TerrainButton.setVisibility(View.INVISIBLE);
		// Keeps the flag in step with visibility, because the menu click reads it to choose
		// between hiding and showing.
		menuIsVisible = false;
	}
	
	private void showMenuButtons() {
		NormalButton.setVisibility(View.VISIBLE);
		HybridButton.setVisibility(View.VISIBLE);
		SatelliteButton.setVisibility(View.VISIBLE);
		TerrainButton.setVisibility(View.VISIBLE);
		menuIsVisible = true;
	}
	
}
