/*
 * Runs GPS tracking as an Android service. onStartCommand resets the first-fix sentinel and
 * registers MyLocationListener for GPS updates, and onDestroy unregisters it. Each fix updates
 * static fields of SolvoTec: the first fix seeds the reference point, times and base altitude.
 * Later fixes draw route segments, smooth speed, add up resting time and, at most about once a
 * second, compute a haversine distance and store a sample in 50000-slot circular vectors. Display
 * work goes through mGPSHandler, which calls setGPStext for provider events and setGPSdata for
 * distance, speed, heart-rate and per-kilometre markers, skipping both while
 * SolvoTec.set_GPS_data_ready is false.
 */
package solvotec.ecgemg.monitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Date;

public class GPSDataService extends Service {
	private static final String TAG = GPSDataService.class.getSimpleName();
	/**
	 * Latest fix in degrees; setGPSdata reads these for the position text and milestone markers.
	 */
	public static double lati, longi;
	public static LocationManager mlocManager;
	public static LocationListener mlocListener;
	/**
	 * Radians of the last point used for distance. 500 is a start value that no latitude in
	 * radians reaches, so lat1 < 500 means a first fix has already been taken.
	 */
	public static double lat1 = 500.0, lon1 = 500.0;
	/**
	 * Degrees of the end of the last drawn route segment, also the reference for the 0.0004
	 * movement test.
	 */
	public static double lat2 = 0.0, lon2 = 0.0;

	private static final int UPDATE_GPS_STATUS = 0;
	private static final int UPDATE_GPS_DATA = 1;

	IBinder mBinder; // interface for clients that bind
    boolean mAllowRebind; // indicates whether onRebind should be used
    int	mStartMode;
    
	/**
	 * Built without an explicit Looper, so messages run on the thread that constructs the service;
	 * arg1 of a status message selects the text in setGPStext.
	 */
	private final Handler mGPSHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_GPS_STATUS:
				// A message arriving while the flag is false is dropped, not retried.
				if (SolvoTec.set_GPS_data_ready) {
					setGPStext(msg.arg1);
				}
				break;
			case UPDATE_GPS_DATA:
				if (SolvoTec.set_GPS_data_ready) {
					// Passes the SolvoTec values current when the message is handled, not those
					// current when it was posted.
					setGPSdata(SolvoTec.d, SolvoTec.elapsed_time, SolvoTec.resting_time);
				}
				break;
			default:
				break;
			}			
		} // handleMesage
	}; // mGPSHandler

	class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			// Fixes are ignored entirely during analysis, beat-analysis mode, or when location
			// display is off, so no state advances.
			if (SolvoTec.analysisOn || !SolvoTec.showGPSlocchecked || SolvoTec.MainBeatanalysisModeWanted) {		// not allowed to set GPS data
				return;
			}
			if (lat1 < 500.0) {
				lati = loc.getLatitude();
				longi = loc.getLongitude();
				boolean longEnoughDistance = false;
				// Movement is the sum of absolute degree changes, e.g. 0.0003 latitude plus 0.0002
				// longitude gives 0.0005, which exceeds 0.0004 and draws a segment.
				if ((Math.abs(lati - lat2) + Math.abs(longi - lon2)) > 0.0004) {
					if (SolvoTec.mMap != null) {
						SolvoTec.line = SolvoTec.mMap.addPolyline(new PolylineOptions()
						.add(new LatLng(lat2, lon2), new LatLng(lati, longi))
						.width(4).color(Color.RED));
			    		// Recentres the camera on every fifth drawn segment; the counter resets
			    		// after passing 4.
			    		if (++SolvoTec.mMapDrawCounter > 4) {
			    			SolvoTec.mMapDrawCounter = 0;
			    			LatLng coordinate = new LatLng(lati, longi);
			    		    CameraUpdate myLocation = CameraUpdateFactory.newLatLngZoom(coordinate, SolvoTec.zoomLevel);
			    		    SolvoTec.mMap.animateCamera(myLocation);
			    		}						
					} //if (SolvoTec.mMap != null)
					longEnoughDistance = true;
				}
				if (SolvoTec.pressureSensorAvailable) {
					double m_alti = 0.0;
					int j;
					// Averages barometric samples gathered since the last fix; indices wrap with
					// the buffer size, and the sum is divided by the sample count j.
					for (j=0; j<SolvoTec.altitude_buffer_counter; j++) {
						m_alti += SolvoTec.m_altitude_buffer[j%SolvoTec.ALTITUDE_BUFFER_SIZE];
					}
					// With no new samples j stays 0, so alti keeps its previous value and the
					// counter is not reset.
					if (j > 0) {
						SolvoTec.alti = m_alti/j;
						SolvoTec.altitude_buffer_counter = 0;
					} // if (j > 0) {
				} else {
					SolvoTec.alti = loc.getAltitude();
				}
				// A fix with exactly the same coordinates as lat2/lon2 skips speed, time and
				// distance updates.
				if ((lati != lat2) || (longi != lon2)) {
					double sspeed = loc.getSpeed();
					// Threshold is in km/h, speed in m/s. Above it speed is smoothed, e.g. old 2,
					// new 4 gives 0.25*2+0.75*4 = 3.5; below it the raw value is taken.
					if (sspeed > SolvoTec.MainBeatSPEEDtreshold/3.6) {
						SolvoTec.speed = 0.25*SolvoTec.speed + 0.75*sspeed;
					} else {
						SolvoTec.speed = sspeed;
					}
					if (SolvoTec.HR_data_ready && !SolvoTec.analysisOn && SolvoTec.showGPSlocchecked) {
						SolvoTec.old_elapsed_time = SolvoTec.elapsed_time;
						SolvoTec.old_elapsed_timeRange = SolvoTec.elapsed_timeRange;
	 					// Time is measured from the chronometer base minus startTime; the Range
	 					// values restart at each kilometre milestone.
	 					SolvoTec.elapsed_time = SystemClock.elapsedRealtime() - SolvoTec.mChronometer.getBase() - SolvoTec.startTime;
	 					SolvoTec.elapsed_timeRange = SolvoTec.elapsed_time + SolvoTec.startTime - SolvoTec.startTimeRange;
	 					// Time between consecutive fixes at or below the threshold speed counts as
	 					// resting, so active time is elapsed minus resting.
	 					if (SolvoTec.speed <= SolvoTec.MainBeatSPEEDtreshold/3.6) {
 							SolvoTec.resting_time += SolvoTec.elapsed_time - SolvoTec.old_elapsed_time;
 							SolvoTec.resting_timeRange += SolvoTec.elapsed_timeRange - SolvoTec.old_elapsed_timeRange;
	 					}
					} // if (SolvoTec.HR_data_ready && !SolvoTec.analysisOn && SolvoTec.showGPSlocchecked)
					// lat2/lon2 move only after a segment is drawn, so small steps add up until
					// the 0.0004 test passes.
					if (longEnoughDistance) {
						lat2 = lati;
						lon2 = longi;
					}
					long elapsedMillis = SystemClock.elapsedRealtime() - SolvoTec.mChronometer.getBase();
					SolvoTec.delta_tGPS = elapsedMillis  - SolvoTec.old_time; 
					// delta_tGPS over 999 ms limits distance samples to about one per second;
					// old_time advances only when a sample is taken.
					if (!SolvoTec.analysisOn && SolvoTec.showGPSlocchecked && !SolvoTec.MainBeatanalysisModeWanted && (SolvoTec.delta_tGPS > 999)) {
						SolvoTec.old_time = elapsedMillis;
						double R = 6371;                                // Radius of the earth in km
						double lat2a = lati*0.0174532925199433;			// deg to rad
						double lon2a = longi*0.0174532925199433; 		// deg to rad
						// lat1/lon1 are already radians. For a 0.001 degree latitude change, d
						// comes out near 6371*0.001*π/180 ≈ 0.111 km.
						double dLat = (lat2a-lat1)*0.5;
						double dLon = (lon2a-lon1)*0.5;
						double sin_dLat_2 = Math.sin(dLat);
						double sin_dLon_2 = Math.sin(dLon);
						double a = sin_dLat_2*sin_dLat_2 + sin_dLon_2*sin_dLon_2 * 
								   Math.cos(lat1) * Math.cos(lat2a);
						double aSQR = Math.sqrt(a);
						double c = 2 * Math.atan2(aSQR, Math.sqrt(1.0-a));		// Haversine distance formula
						
						SolvoTec.d = R * c; 							// Distance in km
						
						// The new point becomes the start of the next distance step, whether or
						// not a segment was drawn.
						lat1 = lat2a;
						lon1 = lon2a;
						
						// setGPSdata adds d to km_travelled only when this message is handled, so
						// the km_travelled stored below may still be the total before this step.
						mGPSHandler.obtainMessage(UPDATE_GPS_DATA,0,0).sendToTarget();
						
						Date date = new Date();
						// All sample vectors share slot MainBeatiGPS%50000, so after 50000 samples
						// the oldest slots are overwritten.
						SolvoTec.longTime_GPS_vector[SolvoTec.MainBeatiGPS%50000] = date.getTime();
						if (SolvoTec.measuringSlope) {
							SolvoTec.metresTravelledForSlope += SolvoTec.d;
						    if ( SolvoTec.metresTravelledForSlope > 0) {
							    // Slope in percent is 0.1*metres climbed/km, e.g. 5 m over 0.05 km
							    // gives 0.1*5/0.05 = 10%.
							    SolvoTec.SlopeTextView.setText(" " + String.format("%.1f",(0.1*(SolvoTec.alti-SolvoTec.old_alti)/SolvoTec.metresTravelledForSlope)) + "%  diff=" +
									String.format("%.0f",(SolvoTec.alti-SolvoTec.old_alti)) + "m  dist=" + 
									String.format("%.0f",(1000*SolvoTec.metresTravelledForSlope)) + "m ");
							    SolvoTec.SlopeTextView.setBackgroundColor(0x88888888);
						    } // if ( SolvoTec.metresTravelledForSlope > 0)
						} // if (SolvoTec.measuringSlope)

						SolvoTec.altitude_vector[SolvoTec.MainBeatiGPS%50000] = SolvoTec.alti;
						SolvoTec.latitude_vector[SolvoTec.MainBeatiGPS%50000] = lati;
						SolvoTec.longitude_vector[SolvoTec.MainBeatiGPS%50000] = longi;
						SolvoTec.km_travelled_vector[SolvoTec.MainBeatiGPS%50000] = SolvoTec.km_travelled;
						// Stored in km/h, converted from m/s.
						SolvoTec.speed_vector[SolvoTec.MainBeatiGPS%50000] = 3.6 * SolvoTec.speed;
						// check for minimum and maximum altitude
						if (SolvoTec.alti > SolvoTec.max_altitude) {
    						SolvoTec.max_altitude = SolvoTec.alti;
    					}
    					if (SolvoTec.alti < SolvoTec.min_altitude) {
    						// new minimum altitude
    						SolvoTec.min_altitude = SolvoTec.alti;	    						
    					}
    					// calculate new scale
    					if (SolvoTec.max_altitude - SolvoTec.min_altitude <= 10) {
    						SolvoTec.scale_altitude = 5 * SolvoTec.pixels_per_millimetre_y;		// 5 mm per step
    						SolvoTec.altitudeStep = 1;
    					} else {
    						// round to next order of magnitude
    						double logMaMi = Math.log10(SolvoTec.max_altitude - SolvoTec.min_altitude);
    						double kok = (int) logMaMi;
    						double frac = logMaMi - kok;
    						// frac on positiivinen aina
    						if (frac > 0.69897004) {	// log10(5)
    							double apu1 = Math.pow(10.0, kok);
    							// Adding 0.4 before truncating rounds values like
    							// 2.0000000000000004 to 2.
    							SolvoTec.altitudeStep = (int)(0.4+apu1);
    							SolvoTec.scale_altitude = 5 * SolvoTec.pixels_per_millimetre_y / apu1;		// 5 mm per step
    						} else if (frac > 0.301029996) {	// log10(2)
    							double apu1 = 0.5 * Math.pow(10.0, kok);
    							SolvoTec.altitudeStep = (int)(0.4+apu1);
    							SolvoTec.scale_altitude = 5 * SolvoTec.pixels_per_millimetre_y / apu1;		// 5 mm per step
    						} else { 
    							double apu1 = 0.2 * Math.pow(10.0, kok);
    							SolvoTec.altitudeStep = (int)(0.4+apu1);
    							SolvoTec.scale_altitude = 5 * SolvoTec.pixels_per_millimetre_y / apu1;		// 5 mm per step
    						} // 	else { 
    			    	} // } else {
						// Applied after either branch, so ecgStep scales every altitude scale.
						SolvoTec.scale_altitude = SolvoTec.scale_altitude*SolvoTec.ecgStep; 

						SolvoTec.MainBeatdataAvailableInMemory = true;		
						if (SolvoTec.files_are_open) {
							SolvoTec.writeGPSDataIntoFile();
						}
	 					// Incremented after every vector is written, so all share one index per
	 					// sample.
	 					SolvoTec.MainBeatiGPS++;
					} // (!SolvoTec.analysisOn && SolvoTec.showGPSlocchecked && !SolvoTec.MainBeatanalysisModeWanted && (SolvoTec.delta_tGPS > 999)) {
				} // if ((lati != lat2) || (longi != lon2)) {
			} else {
				// First fix: seeds the reference points, timers and base altitude without
				// computing any distance.
				SolvoTec.speed = loc.getSpeed();
				lat2 = loc.getLatitude();
				lon2 = loc.getLongitude();
				if (SolvoTec.mMap != null) {
					LatLng coordinate = new LatLng(lat2, lon2);
					CameraUpdate myLocation = CameraUpdateFactory.newLatLngZoom(coordinate, 12);
					SolvoTec.mMap.animateCamera(myLocation);
				}
				// Stored in radians, as the haversine step above expects.
				lat1 = lat2*0.0174532925199433;;
				lon1 = lon2*0.0174532925199433;
				SolvoTec.old_time = SystemClock.elapsedRealtime() - SolvoTec.mChronometer.getBase();
				SolvoTec.elapsed_time = SystemClock.elapsedRealtime() - SolvoTec.mChronometer.getBase() - SolvoTec.startTime;
				SolvoTec.elapsed_timeRange = SolvoTec.elapsed_time + SolvoTec.startTime - SolvoTec.startTimeRange;
				// Setting resting equal to elapsed makes active time (elapsed minus resting) start
				// at zero.
				SolvoTec.resting_time = SolvoTec.elapsed_time;
				SolvoTec.resting_timeRange = SolvoTec.elapsed_timeRange;
				if (SolvoTec.pressureSensorAvailable) {
					double m_alti = 0.0;
					int j;
					for (j=0; j<SolvoTec.altitude_buffer_counter; j++) {
						m_alti += SolvoTec.m_altitude_buffer[j%SolvoTec.ALTITUDE_BUFFER_SIZE];
					}
					if (j > 0) {
						// old_alti is the baseline the slope display subtracts from.
						SolvoTec.old_alti = m_alti/j;
						SolvoTec.altitude_buffer_counter = 0;
					} // if (j > 0) {					
				} else {
					SolvoTec.old_alti = loc.getAltitude();
				}
			} // if (lat1 < 500.0) { ... } else {...
		} // public void onLocationChanged(Location loc) {

		@Override
		public void onProviderDisabled(String provider) {
			if (!SolvoTec.analysisOn) {
				// Codes 1, 2 and 3 sent by the provider callbacks match the cases in setGPStext.
				mGPSHandler.obtainMessage(UPDATE_GPS_STATUS,1,0).sendToTarget();
				SolvoTec.GPS_disabled = true;
				// Hides distance and speed until the flags are set again elsewhere;
				// onProviderEnabled clears only GPS_disabled.
				SolvoTec.showDistancechecked = false;		// Distance and Speed are not to show
				SolvoTec.showSpeedchecked = false;
			}
		} // 	public void onProviderDisabled(String provider) {		

		@Override
		public void onProviderEnabled(String provider) {
			if (!SolvoTec.analysisOn) {
				mGPSHandler.obtainMessage(UPDATE_GPS_STATUS,2,0).sendToTarget();
				SolvoTec.GPS_disabled = false;		// Distance and Speed are now to show
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (!SolvoTec.analysisOn) {
				mGPSHandler.obtainMessage(UPDATE_GPS_STATUS,3,0).sendToTarget();
				SolvoTec.GPS_disabled = false;		// Distance and Speed are now to show
			}
		}
	} // class MyLocationListener implements LocationListener {
	
    @Override
    public void onCreate() {

    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Resetting to 500 makes the next fix take the first-fix branch.
    	lat1 = 500.0;
    	lon1 = 500.0;
    	SolvoTec.alti = 0;
    	SolvoTec.old_alti = 0;
		// Get the location manager
		mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mlocListener = new MyLocationListener();
			// Asks for updates at least 1000 ms apart with no minimum distance; nothing is
			// registered if GPS is off at start.
			mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, mlocListener);
			// Records the registration so onDestroy knows to remove it.
			SolvoTec.GPS_enabloitu = true;
			SolvoTec.GPS_disabled = false;
		}
    return mStartMode;    
    }
	
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
	
    @Override
    public boolean onUnbind(Intent intent) {
        return mAllowRebind;
    }
	
    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public void onDestroy() {
		// Updates are removed whenever the listener was registered, even if the provider was since
		// reported disabled.
		if (SolvoTec.GPS_enabloitu) {
			mlocManager.removeUpdates(mlocListener);
		}
    	SolvoTec.GPS_enabloitu = false;
	    super.onDestroy();
	    Toast.makeText(this, "GPS Service Destroyed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the status text for code 1, 2 or 3 and ignores others; the flag is cleared during each
     * write and set again afterwards.
     */
    public void setGPStext(int arg) {
		switch (arg) {
		case 1:		// provider disabled
			SolvoTec.set_GPS_data_ready = false;
			SolvoTec.gps_text = "GPS Disabled";
			SolvoTec.set_GPS_data_ready = true;
			break;
		case 2:		// provider enabled
			SolvoTec.set_GPS_data_ready = false;
			SolvoTec.gps_text = "GPS Enabled";
			SolvoTec.set_GPS_data_ready = true;
			break;
		case 3:		// status changed
			SolvoTec.set_GPS_data_ready = false;
			SolvoTec.gps_text = "OnStatusChanged";
			SolvoTec.set_GPS_data_ready = true;
			break;
		default:
			break;
		}  //switch(arg)
    }
	
	/**
	 * Formats times, position, distances, speeds and heart-rate figures into SolvoTec text fields,
	 * with set_GPS_data_ready false for the whole update.
	 */
	public void setGPSdata(double d, long elapsed_time, long resting_time) {
		SolvoTec.set_GPS_data_ready = false;
		SolvoTec.elapsed_time_text = SolvoTec.milliseconds_to_hh_mm_ss(elapsed_time);
		SolvoTec.active_time_text =  SolvoTec.milliseconds_to_hh_mm_ss(elapsed_time - resting_time);
		SolvoTec.gps_text_la_lo_alt = "La= "+String.format("%.7f", lati)+" Lo= "+String.format("%.7f", longi)+" Al= "+String.format("%.1f",SolvoTec.alti)+" m";
		SolvoTec.gps_text = SolvoTec.gps_text_la_lo_alt;
		// Rejects a step whose implied speed is 200 km/h or more, e.g. 0.01 km in 1000 ms is 36
		// km/h and counts, 0.1 km is 360 and does not.
		if (SolvoTec.delta_tGPS > 0 && (3600000*d)/SolvoTec.delta_tGPS < 200) {		// this if-selection is valid for all km_travelled and speed stuff
			if (SolvoTec.speed > 0) {
				SolvoTec.km_travelled += d;
			}
			if (SolvoTec.speed > SolvoTec.MainBeatSPEEDtreshold/3.6) {				
				SolvoTec.km_active_travelled += d;
				SolvoTec.km_active_travelledRange += d;
			}
		}
		double speed_ave = 0.0;
		if (SolvoTec.elapsed_time > 0) {
			// km per millisecond to km/h, e.g. 2 km in 600000 ms gives 12 km/h.
			speed_ave = 3600000 * SolvoTec.km_travelled / SolvoTec.elapsed_time;
		}
		SolvoTec.speed_ave_text = String.format("%.1f", speed_ave);
		double speed_active_ave = 0.0;
		if (SolvoTec.elapsed_time-SolvoTec.resting_time > 0) {
			speed_active_ave = 3600000 * SolvoTec.km_active_travelled / (SolvoTec.elapsed_time-SolvoTec.resting_time);
		}
		SolvoTec.speed_active_ave_text = String.format("%.1f", speed_active_ave);
		double HR_instant = 0.0;
		int HR_count = 0;
    	// Snapshot of the beat count; beats from iBeat_gps up to it are consumed once each.
    	int helpiBeat = SolvoTec.MainBeatiBeat;
        while (SolvoTec.iBeat_gps < helpiBeat) {	                 	            		 
			// The low 16 bits hold an RR interval in ms, e.g. 800 gives 60000/800 = 75 bpm; zero
			// intervals are skipped.
			if ((SolvoTec.MainBeatRRI_vector[SolvoTec.iBeat_gps%50000] & 0xFFFF) > 0) {	                	            		
				HR_instant += (60000.0/(double)(SolvoTec.MainBeatRRI_vector[SolvoTec.iBeat_gps%50000] & 0xFFFF));
				HR_count++;
			}
			SolvoTec.iBeat_gps++;    
    	} // while (SolvoTec.iBeat_gps < helpiBeat) {
		// Beats count toward the active average only when current speed is above the threshold.
		if (SolvoTec.speed > SolvoTec.MainBeatSPEEDtreshold/3.6) {
    		SolvoTec.HR_active_sum += HR_instant;
    		SolvoTec.HR_active_count += HR_count;
		}
		SolvoTec.km_travelled_text = String.format("%.3f", SolvoTec.km_travelled);
		SolvoTec.speed_text = String.format("%.1f", SolvoTec.speed*3.6);
		if (HR_count > 0) {
			HR_instant /= HR_count;
			// Metres per beat: 60*m/s divided by bpm, e.g. 3 m/s at 120 bpm gives 1.5 m.
			SolvoTec.distance_per_beat_text = String.format("%.1f",60*SolvoTec.speed/HR_instant);
		}
		if (SolvoTec.HR_ave > 0) {
			// km/h over bpm times 100/6 gives metres per beat, e.g. 12 km/h at 120 bpm gives about
			// 1.67 m.
			SolvoTec.distance_per_beat_ave_text = String.format("%.2f",speed_ave/SolvoTec.HR_ave*100/6);
		} else {
			SolvoTec.distance_per_beat_ave_text = "";
		}
		if (SolvoTec.HR_active_count > 0) {
			SolvoTec.HR_ave_active_text =  String.format("%.0f",SolvoTec.HR_active_sum/SolvoTec.HR_active_count);	
		}
		if (SolvoTec.HR_active_sum > 0) {
			// Dividing by sum/count uses the mean active heart rate.
			SolvoTec.distance_per_beat_active_ave_text = String.format("%.2f",speed_active_ave/SolvoTec.HR_active_sum*SolvoTec.HR_active_count*100/6);		
		}
		// Marks each completed kilometre with its active average speed, then restarts the
		// per-kilometre counters.
		if (SolvoTec.km_travelled >= SolvoTec.km_mileStone) {
			double speed_active_aveRange = 0;
			if (SolvoTec.elapsed_timeRange-SolvoTec.resting_timeRange > 0) {
				speed_active_aveRange = 3600000 * SolvoTec.km_active_travelledRange / (SolvoTec.elapsed_timeRange-SolvoTec.resting_timeRange);
			}			
			if (SolvoTec.mMap != null) {
				SolvoTec.mMap.addMarker(new MarkerOptions()
				.position(new LatLng(lati, longi))
				.title(String.format("%.0f",SolvoTec.km_mileStone-1)+"-"+String.format("%.0f",SolvoTec.km_mileStone)+":  "+String.format("%.1f",speed_active_aveRange)+"km/h")
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.piste_blue))).showInfoWindow();
			}

			// One marker per kilometre crossed; a single large step adds only one.
			SolvoTec.km_mileStone += 1;
			SolvoTec.startTimeRange = SystemClock.elapsedRealtime() - SolvoTec.mChronometer.getBase();
			SolvoTec.resting_timeRange = 0;
			SolvoTec.elapsed_timeRange = 0;
			SolvoTec.km_active_travelledRange = 0;
		} // if (SolvoTec.km_travelled >= (SolvoTec.km_mileStone)) {

		SolvoTec.set_GPS_data_ready = true;
	} // public void setGPSdata() {
	
}
