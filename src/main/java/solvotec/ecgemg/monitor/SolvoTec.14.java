/*
 * Keeps the app's shared state in static fields and reaches the activity through the static
 * instance field, so that field and the button views must be set before the static methods run.
 * The state covers per-beat analysis vectors, accelerometer buffers, GPS tracks, file flags and
 * Bluetooth links. Pressure sensor readings are turned into an altitude relative to the first
 * reading and kept in a ring buffer. processAnalysis either keeps the current data or asks the
 * user whether to reset every buffer, stop the connections and close files. It then moves on to
 * the calendar or file chooser, or opens the map activity. plotCourse redraws the stored GPS track
 * on the map.
 */
package solvotec.ecgemg.monitor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SolvoTec extends FragmentActivity implements SensorEventListener,
GoogleMap.OnInfoWindowClickListener {

	/**
	 * processAnalysis resets every entry from index 0 to 50000 to 900, so the array must hold at
	 * least 50001 entries.
	 */
	static public int[] MainBeatRRI_vector;	// Main beat rr intervals as function of beat index  
	static public int[] MainBeatiGPS_vector;	// Index of GPS coordinate database after current Main beat
	static public short[] MainBeatECG;			// current Main beat ECG 

	static public int MainBeatiGPS;					// Index of GPS coordinate database after current Main beat
	/**
	 * A value of -1, written on reset, marks a beat with no onset index yet.
	 */
	static public int[] onQpointIndex_vector;			// ECG index of onset of QRS at beat index 
	/**
	 * Like the onset vector, this is reset to -1 for every beat.
	 */
	static public int[] JpointIndex_vector;
	/**
	 * Reset to 0 for every beat when new data is retrieved.
	 */
	static public int[] STlevel_vector;
	/**
	 * On reset this holds a running sum of 900 per beat (0, 900, 1800, ...), which matches the
	 * default interval written into MainBeatRRI_vector.
	 */
	static public int[] MainBeatRRI_index_vector;   

	// *********************************************************
	public static double m_altitude;  // Altitude in m
	/**
	 * Taken from values[0] of each pressure sensor event.
	 */
	public static double millibars_of_pressure; // Pressure in mbar
	/**
	 * Cleared after the calendar opens for the first time, so the calendar hint toast appears only
	 * once.
	 */
	private static boolean calendarToastNotShown = true;
	public static boolean user_is_patient = true;  // if true the screen will contain Patients view of the APP UI
	// if false the screen will contain doctors view
	static public boolean HeartRateHistogramCalculated = false;

	public static String filesTemplate=""; // File tag is used as a template that is updated when calendar is shifted
	public static boolean analysisFromCalendar=true; // If true then analysis is running in calendar mode (analysis from files)
	public static boolean folderFileView=false; // if yes then calendar is switched to FileView

	public static boolean bleModeWanted=true;
	/**
	 * The static methods dereference this field without a null check.
	 */
	public static SolvoTec instance = null;         // Instance for static methods
	private static boolean bleServiceInitialized=false;
	// BLUETOOTH variables
	static UartService mService = null;
	public static BluetoothDevice mDevice = null;


	/**
	 * Cleared while the map is redrawn or another view is taken over, and set again once
	 * plotCourse or the reset dialog has finished.
	 */
	public static boolean okToShowPlot=false;
	static boolean okToShowSolvotecView = false;

	/**
	 * True only during the 2000 ms that close_Files shows its message.
	 */
	static boolean DialogTextViewIsVisible = false;
	// GPS variables
	public static GoogleMap mMap = null;
	public static Polyline line;

	public static float zoomLevel =14.f; // Zoom level for Google Map
	// *********************************************************
	public static boolean STsegmentIsAnalysed = false;

	/**
	 * plotCourse reads indices 0 and 1 directly and every other index modulo 50000.
	 */
	public static double[] latitude_vector;
	public static double[] longitude_vector;
	public static double[] speed_vector= new double[50002];   
	// *********************************************************


	static public boolean MainBeatdataAvailableInMemory=false;

	/**
	 * Each axis holds 1080000 samples, and all three are zeroed when new data is retrieved.
	 */
	static public short[] xAccelerationVector = new short[1080000];
	static public short[] yAccelerationVector = new short[1080000];
	static public short[] zAccelerationVector = new short[1080000];
	/**
	 * Minimum and maximum start at opposite extremes, max at -5000 and min at 5000, and are put
	 * back to these values on reset.
	 */
	static public double xMaxAcceleration=-5000;
	static public double xMinAcceleration=5000;
	static public int N_Steps = 0;
	static public double yMaxAcceleration=-5000;
	static public double yMinAcceleration=5000;
	static public double zMaxAcceleration=-5000;
	static public double zMinAcceleration=5000;

	/**
	 * Reset to 0 for every beat index from 0 to 50000.
	 */
	static public int[] analysis_accIndex= new int[50002];

	/**
	 * Replaced by the first pressure reading, so the computed altitude is relative to where
	 * measuring started.
	 */
	public static double sea_press=1013.25;

	/**
	 * Used as a ring buffer: the counter keeps growing and the slot is counter % 240, so write
	 * number 241 (counter 240) goes back to slot 0.
	 */
	public static double[] m_altitude_buffer=new double[240];
	static public int altitude_buffer_counter=0;
	/**
	 * Only used to tell whether the current pressure event is the first one.
	 */
	private static int pressure_counter=0;



	public static MediaPlayer mediaPlayer=null;

	/**
	 * Set to 2 after the player prepares successfully and to 0 after any failure in
	 * initMediaPlayer.
	 */
	public static int stateMediaPlayer;


	/**
	 * Set to 12 while the file tag fragment is shown and to 10 while the file list fragment is
	 * shown.
	 */
	public static int inFragment=73;

	static BluetoothRfcommClient mRfcommClient = null;
	private static BluetoothRfcommClientB mRfcommClientB = null;
	private static BluetoothRfcommClientC mRfcommClientC = null;

	/**
	 * Overwritten with the WaveformView size each time processAnalysis runs.
	 */
	public static int height = 442;
	public static int width = 800;

	/**
	 * True when the map view should show an existing analysis and false when it should show the
	 * analysis of current data.
	 */
	public static boolean read_analysis_file=true; // If true reads already made analysis file


	public static String gps_text = ""; // GPS coordinates information to be written to output file
	public static String gps_text_la_lo_alt = ""; 
	public static String deviceNumber = ""; // Device number
	public static String personID = "nnn"; // Person's name & birthday used for file name

	public static String file_tag = "";

	/**
	 * Will indicate the Bluetooth is connected or not
	 */
	public static boolean BT2_connected = false;
	public static boolean BT2_connectedB = false;
	public static boolean BT2_connectedC = false;

	public static boolean GPS_disabled = false;
	public static boolean user_wants_enable_GPS = true;
	public static boolean showGPSlocchecked = true;

	/**
	 * A reset writes 60 here, 10 into RMSSD_vector and 200 into PulseTransitTime_vector for each
	 * beat.
	 */
	public static short[] HR_vector= new short[50002];
	public static short[] RMSSD_vector= new short[50002];
	static public int[] PulseTransitTime_vector= new int[50002];

	public static boolean analysisOn = false;

	public static boolean file_ECG_is_being_read = false; 

	/**
	 * The value 40 routes processAnalysis to reading recorded files; any other value opens the map
	 * activity.
	 */
	public static int analysisMode = 40;

	public static boolean FFT_is_ready = false;

	public static FileOutputStream  fosANT = null;

	static public boolean files_are_open = false;
	static public boolean fileSNC_is_open = false;
	static public boolean fileANT_is_open = false;
	static public boolean closeFiles = false;
	static public boolean continuationRecordingWanted = false;


	//UI variables


	public static ImageView logo = null;
	public static ImageView MenuButton = null;
	public static ImageView StopButton = null;
	public static ImageView AnalyzeECGButton = null;

	/**
	 * close_Files resets this to the localized START text when the recording is not continued.
	 */
	static public String StartStopButtonText = "Start";
	static public boolean startStopButtonWasPressed = false; 

	/**
	 * These interval markers are reset to 0, together with IntervalsButtonShowed, whenever
	 * recording starts or files are chosen.
	 */
	public static int onsetP=0;
	public static int endP=0;
	public static int onsetQRS = 0;
	public static int endQRS = 0;
	public static int endT = 0;
	public static boolean IntervalsButtonShowed=false;

	/**
	 * Both fragments are created on first use and reused on later calls.
	 */
	private static ReadFileFragment rf_fragment=null;
	private static ReadKeyboardFiletagFragment readFiletag_fragment = null;



	/**
	 * Does nothing unless files_are_open is set. It closes the ANT stream if open, clears the open
	 * flags, sets closeFiles and calls writeDataIntoFile. In patient view without continued
	 * recording, it also shows a sending message for 2000 ms and then calls makeNotification.
	 */
	public static void close_Files() {
		if (files_are_open == true) {
			AnalyzeECGButton.setImageResource(R.drawable.trash_recyclebin_empty_closed_w);
			if (fileANT_is_open) {
				try {
					fosANT.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			fileANT_is_open = false;
			fileSNC_is_open = false;
			Toast.makeText(SolvoTec.getContext(),
					instance.getResources().getString(R.string.Saving_data), Toast.LENGTH_SHORT).show();		    	
			// closeFiles is set before writeDataIntoFile is called.
			closeFiles = true;
			writeDataIntoFile();

			StopButton.setVisibility(ImageView.GONE);

			// If recording will be continued the dialog is not shown
			if (continuationRecordingWanted == false && (SolvoTec.user_is_patient==true)) {

				StartStopButtonText = instance.getResources().getString(R.string.START);
				okToShowSolvotecView = false;
				// The dialog view is resized to wrap its text before it is shown.
				RelativeLayout.LayoutParams DialogTextViewParameters = (RelativeLayout.LayoutParams)
						instance.findViewById(R.id.dialogTextView).getLayoutParams();
				DialogTextViewParameters.width = RelativeLayout.LayoutParams.WRAP_CONTENT; 
				DialogTextViewParameters.height = RelativeLayout.LayoutParams.WRAP_CONTENT; 

				instance.findViewById(R.id.dialogTextView).setLayoutParams(DialogTextViewParameters);	

				final TextView DialogTextView = (TextView) instance.findViewById(R.id.dialogTextView);
				DialogTextViewIsVisible = true;
				DialogTextView.setVisibility(View.VISIBLE);
				DialogTextView.setTextColor(Color.WHITE);
				DialogTextView.setText("  "+
						instance.getResources().getString(R.string.sending_data) + "  \r\n");


				// new Handler() binds to the calling thread's Looper, so this needs a thread that
				// has one, normally the UI thread; the delayed task then changes views on that
				// thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						DialogTextView.setVisibility(View.GONE);
						DialogTextViewIsVisible = false;
						okToShowSolvotecView = true;
						makeNotification();
					}


				}, 2000);  //  2000 ms 


			}

		}		
	}


	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {

	}
	@Override
	public void onSensorChanged(SensorEvent event) {

		// Events from other sensor types are ignored.
		if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
			millibars_of_pressure = event.values[0];
			// The first reading becomes the reference pressure, so the first altitude is 0.
			if (pressure_counter == 0) sea_press = millibars_of_pressure;
			pressure_counter++;
			m_altitude = getAltitude(millibars_of_pressure, 23 );
			m_altitude_buffer[altitude_buffer_counter % 240]=m_altitude;
			altitude_buffer_counter++;

		}    
	}

	/**
	 * Uses the barometric formula with the reference pressure sea_press and a temperature in °C.
	 * Example with sea_press 1013.25 and press 1001.25: the ratio 1.01199 raised to 1/5.257 is
	 * 1.00227, and 0.00227 × 296.15 / 0.0065 gives about 103 m. The caller always passes 23 for
	 * temp.
	 */
	double getAltitude(double press, double temp) {

		double result;

		result = (Math.pow((sea_press/press),1/5.257)-1.0) * (temp + 273.15) / 0.0065 ;

		return result;
	}

	/**
	 * Hours wrap at 24 and are left out when zero; minutes and seconds are zero-padded. Examples:
	 * 3725000 gives "1:02:05", 45000 gives "00:45", and 25 hours gives "1:00:00".
	 */
	public static String milliseconds_to_hh_mm_ss(long milliseconds){

		int seconds = (int) (milliseconds / 1000) % 60 ;
		int minutes = (int) ((milliseconds / (1000*60)) % 60);
		int hours   = (int) ((milliseconds / (1000*60*60)) % 24);
		String M;
		M = "";
		if (hours>0) {
			M = String.valueOf(hours)+":";
		}
		if (minutes>9) {
			M += String.valueOf(minutes)+":";
		} else M += "0"+String.valueOf(minutes)+":";

		if (seconds>9) {
			M += String.valueOf(seconds);
		} else M += "0"+String.valueOf(seconds);

		return M;
	}


	public void send_request_to_GPS() {
	}        


	/**
	 * The dialog cannot be cancelled. Yes opens the location settings with request code 30, and No
	 * sets GPS_disabled and clears user_wants_enable_GPS.
	 */
	private static void showGPSDisabledAlertToUser(){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(instance);
		alertDialogBuilder.setMessage(instance.getResources().getString(R.string.GPS_disabled))
		.setCancelable(false)
		.setPositiveButton(R.string.Yes,
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				user_wants_enable_GPS = true;
				Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				instance.startActivityForResult(callGPSSettingIntent, 30);
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.No,
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
				GPS_disabled = true;
				user_wants_enable_GPS = false;
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	/**
	 * Runs only when more than 2 GPS points are stored. It centres the camera on point 1 and draws
	 * red segments starting from point 0. Each segment starts at the last drawn point, so
	 * stationary points are skipped without breaking the line.
	 */
	private static void plotCourse() {
		if (SolvoTec.MainBeatiGPS > 2) {
			Log.i("MainBeatiGPS", String.valueOf(MainBeatiGPS));
			// Plotting is flagged off while the map is cleared and redrawn, and the old course is
			// removed before drawing.
			okToShowPlot = false;
			SolvoTec.mMap.clear();

			double longit, latit;
			double longit_last, latit_last;

			longit = longitude_vector[1];
			latit = latitude_vector[1]; 
			LatLng coordinate;	
			CameraUpdate myLocation;
			coordinate = new LatLng(latit, longit);
			myLocation = CameraUpdateFactory.newLatLngZoom(coordinate, SolvoTec.zoomLevel);
			SolvoTec.mMap.animateCamera(myLocation);
			// Step keeps the number of drawn segments below about 1500
			int step=SolvoTec.MainBeatiGPS/1500+1;
			// With few points the step is at least 2. Example: 100 points gives step 1, which is
			// raised to 2; 4500 points gives step 4, about 1125 segments.
			if (step <2) step=2;
			int i1=step;
			longit_last = longitude_vector[0];
			latit_last = latitude_vector[0];

			while (i1 < SolvoTec.MainBeatiGPS) {
				longit = longitude_vector[i1 % 50000];
				latit = latitude_vector[i1 % 50000];
				// Only points with movement extend the course
				if (speed_vector[i1] > 0.0) {
					line = mMap.addPolyline(new PolylineOptions()
					.add(new LatLng(latit_last, longit_last), new LatLng(latit, longit))
					.width(3)
					.color(Color.RED));
					latit_last = latit;
					longit_last = longit;
				}
				i1 += step;
			}

			// Connect the course to the last stored point
			i1 = SolvoTec.MainBeatiGPS - 1;
			longit = longitude_vector[i1 % 50000];
			latit = latitude_vector[i1 % 50000];
			line = mMap.addPolyline(new PolylineOptions()
			.add(new LatLng(latit_last, longit_last), new LatLng(latit, longit))
			.width(3)
			.color(Color.RED));
			okToShowPlot = true;

			return;
		}
	}

	/**
	 * Turns plotting off before the profile fragment is attached.
	 */
	private static void readProfile() {
		okToShowPlot = false;

		attachProfileFragment();

	}

	/**
	 * When beat data is in memory and a device is connected, the user is asked whether to retrieve
	 * new data, unless showGPSlocchecked is set. Otherwise, mode 40 initializes the variables and
	 * opens the file chooser, and other modes need analysed data in memory before opening the map.
	 */
	private static void processAnalysis() {

		width = WaveformView.width;
		height = WaveformView.height;

		file_ECG_is_being_read = false; 

		if (MainBeatdataAvailableInMemory && (BT2_connected==true)) {

			if (showGPSlocchecked == false) {

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							okToShowPlot = false;
							// Both Bluetooth stop methods are called; each acts only in its own
							// mode.
							stopBluetoothClassic();
							stopBluetoothBLE();
							if (STsegmentIsAnalysed) {
								stopST_SegmentService();
								STsegmentIsAnalysed = false;            							
							}

							if (HeartRateHistogramCalculated) {
								stopHeartRateHistogramService();
								HeartRateHistogramCalculated = false;           							
				     		} 

							int Time = 0;
							int i;
							// The reset covers indices 0 to 50000 of each per-beat vector.
							for (i=0; i<50001;i++) {
								RMSSD_vector[i] = 10;
								HR_vector[i] = 60;
								PulseTransitTime_vector[i] = 200;
								MainBeatRRI_vector[i] = 900;
								JpointIndex_vector[i] = -1;
								onQpointIndex_vector[i] = -1;
								STlevel_vector[i]=0;
								MainBeatRRI_index_vector[i] = Time;
								MainBeatiGPS_vector[i] = 0;
								Time+=900;

								analysis_accIndex[i]=0; // reset index 
							}

							// MainBeatECG must already be allocated, because Arrays.fill throws on
							// a null array.
							Arrays.fill(MainBeatECG, (short) 0);	

							// ACC_VECTOR CONTROL VARIABLES RESET			            		


							for (i=0;i<1080000;i++){
								xAccelerationVector[i]=0;
								yAccelerationVector[i]=0;
								zAccelerationVector[i]=0;
							}

							N_Steps = 0;

							xMaxAcceleration=-5000;
							xMinAcceleration=5000;
							yMaxAcceleration=-5000;
							yMinAcceleration=5000;
							zMaxAcceleration=-5000;
							zMinAcceleration=5000;




							MainBeatiGPS = 0;
							FFT_is_ready = false;

							gps_text="";
							gps_text_la_lo_alt = "";
							analysisOn = true;

							// Recording files still open are closed before new files are chosen.
							if (files_are_open == true) {
								close_Files();	
							}


							if (analysisMode == 40) {
								readECG_RRI_GPS_files();
							} else {
								read_analysis_file = true;
								viewGoogleMap(true);
							}
							dialog.dismiss();
							okToShowPlot = true;
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// No keeps the data in memory and carries on with it.
							analysisOn = true;
							
							if (analysisMode == 40) {
								startAnalysis();
							} else {
								read_analysis_file = false;
								viewGoogleMap(true);
							}							// No button clicked
							dialog.dismiss();
							break;
						}
					}
				};



				AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				builder.setMessage(instance.getResources().getString(R.string.Retrieve_new_data))
				.setPositiveButton(R.string.Yes, dialogClickListener)
				.setNegativeButton(R.string.No, dialogClickListener)
				.show();

			} else {
				// With the location option checked, only non-40 modes do anything here: they open
				// the map with the current analysis.
				if (analysisMode != 40) {
					read_analysis_file = false;
					viewGoogleMap(true);
				}
			}

		} else {
	     	 analysisOn = true;
	     	 if (analysisMode == 40) {
	     		 initializeVariables();
	     		 readECG_RRI_GPS_files();
	     	 } else {
	     		 // Without analysed beats in memory, the map view is refused with a toast.
	     		 if (MainBeatdataAvailableInMemory==false) { 
	     			 Toast.makeText(instance.getApplicationContext(), " Make ECG analysis first!", Toast.LENGTH_SHORT).show();
	     		 } else {
	     			 read_analysis_file = true;
	     			 viewGoogleMap(true);
	     		 }

	     	 }
		}

	}
	/**
	 * Acts only for a connected classic Bluetooth link (bleModeWanted false). It stops each of the
	 * three RFCOMM clients that exists and clears all three connection flags.
	 */
	private static void stopBluetoothClassic() {

		if ((BT2_connected == true) && (bleModeWanted == false)) {

			if (mRfcommClient != null) {
				mRfcommClient.stop();
			}	            	
			if (mRfcommClientB != null) {
				mRfcommClientB.stop();
			}

			if (mRfcommClientC != null) {
				mRfcommClientC.stop();
			}

			BT2_connected = false;
			BT2_connectedB = false;
			BT2_connectedC = false;

		}

	}
	/**
	 * Acts only in BLE mode with a device chosen. The service is disconnected, unbound and stopped
	 * before the reference is dropped, and the flags are cleared even when no service was bound.
	 */
	public static void stopBluetoothBLE() {

		if (bleModeWanted) {
			if (mDevice!=null) {
				if (mService!=null) {
					mService.disconnect();
					instance.unbindService(mServiceConnection);
					
					mService.stopSelf(); // make sure there is no acting service 
					mService= null;
				}
				bleServiceInitialized = false;
				BT2_connected = false;
				BT2_connectedB = false;
			}
		}		
	}

	/**
	 * A new player is created on every call. prepare() runs synchronously, and any failure leaves
	 * stateMediaPlayer at 0.
	 */
	public static void initMediaPlayer(String PATH_TO_FILE){

		mediaPlayer = new MediaPlayer();      
		try {
			mediaPlayer.setDataSource(PATH_TO_FILE);
			mediaPlayer.prepare();
			stateMediaPlayer = 2;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			stateMediaPlayer=0;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			stateMediaPlayer=0;
		} catch (IOException e) {
			e.printStackTrace();
			stateMediaPlayer=0;
		}

	}


	/**
	 * Opens GMapViewActivity with request code 22, and its result arrives in the activity's result
	 * handling.
	 */
	private static void viewGoogleMap(boolean analysisOnOFF) {
		okToShowPlot = false; // switch off error checking of Googlemap to avoid errors
		analysisOn = analysisOnOFF;
		Intent serverIntentViewGoogleMap = new Intent(instance, GMapViewActivity.class);	
		instance.startActivityForResult(serverIntentViewGoogleMap, 22);

	}


	// ****** Starts recording and opens file, call this from UI *********
	static void start_Recording() {
		// After a button press, shows the keyboard fragment for entering a file tag. Otherwise the
		// tag is built as deviceNumber_personID with spaces removed, for example "abc" and "x 01"
		// give "abc_x01".
		if (SolvoTec.startStopButtonWasPressed == true) {
			inFragment = 12; // change ID to readFiletag
			Log.i("Start RaedFiletg1", String.valueOf(View.GONE));
			setDisplayOptionsButtonsVisibility(View.GONE);
			Log.i("Start RaedFiletg2", String.valueOf(View.GONE));

			IntervalsButtonShowed = false;
			onsetP=0;
			endP=0;
			onsetQRS = 0;
			endQRS = 0;
			endT = 0;
			if (readFiletag_fragment == null) {
				readFiletag_fragment = new ReadKeyboardFiletagFragment();
			}		

			FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.readkeyboardfiletag_content_frame,readFiletag_fragment);
			transaction.commit();



		} else {

			file_tag=deviceNumber;
			// Both parts must be longer than 2 characters. The default personID "nnn" passes this
			// check, while an empty deviceNumber does not.
			if (file_tag.length()>2 && personID.length()>2) {
				file_tag= file_tag+"_"+personID;

				file_tag = file_tag.replace(" ","");

				openFiles();
			} else {

				DialogInterface.OnClickListener dialogClickFileTag = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:

							dialog.dismiss();
							break;

						case DialogInterface.BUTTON_NEGATIVE:


						}
					}
				};
				// The dialog has only an OK button, which just closes it; no files are opened.
				AlertDialog.Builder builder = new AlertDialog.Builder(SolvoTec.getContext(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);						
				builder.setMessage(instance.getResources().getString(R.string.name) + 
						" & " + instance.getResources().getString(R.string.birth_date) + 
						" " + instance.getResources().getString(R.string.must_be) + "\r\n\r\n" + 
						instance.getResources().getString(R.string.CheckProfile)).setPositiveButton("OK", dialogClickFileTag).show();

			}					}
	}


	// Opens the calendar or the file list for choosing recorded files
	private static void readECG_RRI_GPS_files() {  

		// Map plotting is switched off before the calendar or the file list takes over the screen.
		setMapViewParameters(false);
		okToShowPlot=false;
		// Calendar mode needs analysisFromCalendar set and folderFileView cleared; otherwise the
		// file list fragment is shown and inFragment becomes 10.
		if (SolvoTec.analysisFromCalendar == true && folderFileView == false) {
			if (calendarToastNotShown) {
				Toast.makeText(instance, "Horizontal sweep on calendar shifts 1 month.\r\n Pressing <<< or >>> shifts 3 months", Toast.LENGTH_SHORT).show();
			}
			setUpCalendar();
			calendarToastNotShown = false;
		} else { 
			// Clearing the template returns the calendar to normal mode before the file list is
			// shown.
			filesTemplate = ""; // Change calendar to normal mode

			Log.i("KOE", "rf_fragment käynnistyy");
			if (rf_fragment == null) {
				rf_fragment = new ReadFileFragment();
			}		

			FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.readfile_content_frame,rf_fragment);
			transaction.commit();

			inFragment=10;
		}

		// Hides the display, menu and interval buttons and the logo, whichever chooser was opened.
		setDisplayOptionsButtonsVisibility(View.GONE);
		if (MenuButton != null) MenuButton.setVisibility(ImageView.GONE);
		setIntervalsButtonsVisibility(View.GONE);
		logo.setVisibility(ImageView.GONE);

		IntervalsButtonShowed = false;
		onsetP=0;
		endP=0;
		onsetQRS = 0;
		endQRS = 0;
		endT = 0;

	}

}
