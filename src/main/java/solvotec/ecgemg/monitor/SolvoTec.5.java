/*
 * Runs the app's main screen and its start-up and shut-down. It keeps nearly all of its state in
 * public static fields that other screens and services read and write. onCreate resets those
 * fields, allocates the ECG, RR-interval and GPS buffers and holds a wake lock. It then asks for
 * permissions and attaches the initial menu 100 ms later. The permission answer either allows file
 * access or sends the user to a retry dialog or the settings screen. setUpBluetoothConnection
 * turns on the radio or calls startBT, which builds the RFCOMM clients or the BLE service and
 * either connects to the saved address or opens a device list. onRestart and onStart share flags
 * so that a restart skips the profile reload, and onDestroy stops services and unbinds.
 */
package solvotec.ecgemg.monitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Also the sensor and map info-window listener, so its callbacks arrive on this activity. Statics
 * outlive the activity for as long as the process lives, which is why onCreate assigns most of
 * them again instead of relying on their initializers.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class SolvoTec extends FragmentActivity implements SensorEventListener, GoogleMap.OnInfoWindowClickListener{
	private static boolean calendarToastNotShown = true;
	public static String StartStopButtonText = "Start";
	public static double kcalCoefficient =	1;
	public static boolean okToEnterinternal=true;
	public static boolean SDstorageSelected = false;
	public static String passWord = " ";
	public static boolean user_is_patient = true;
	private static boolean two_device_mode_allowed = false;
	public static boolean userWantsToSeeInitialMenu = false;
	public static boolean containerWidthSet = false;
	public static boolean containerReadPersonIDWidthSet = false;
	/**
	 * Starts at 10, but onCreate always sets 15.
	 */
	public static int numberOfMenuItems=10;
	public static int numberOfonDoubleTaps=0;
	public static String filesTemplate = "";
	public static boolean folderFileView=false;  
	public static int backGroundColor;
	private static boolean settingMade=false;
	/**
	 * Chooses between the BLE service (true) and the classic RFCOMM client (false), both in
	 * startBT and in onDestroy.
	 */
	public static boolean bleModeWanted=true;                        
	/**
	 * Guards service_init in startBT so the BLE service is set up once per onCreate, which resets
	 * it to false.
	 */
	private static boolean bleServiceInitialized=false;
	/**
	 * Set true by onRestart and false by onCreate. While true, onStart skips the profile reload
	 * and leaves the display flags as they are.
	 */
	private static boolean comingFromOnRestart=false;		
	/**
	 * onStart reads the saved profile only when this is false. onCreate and the permission answer
	 * both set it true.
	 */
	public static boolean comingFromOnCreate = true;
	/**
	 * Becomes true only when both storage permissions are granted in onRequestPermissionsResult.
	 */
	public static boolean fileAccessAllowed = false;
	static boolean DialogTextViewIsVisible=false;	
	public static GoogleMap mMap = null;
	/**
	 * onCreate sets 450000, so MainBeatECG holds 450001 samples. At 495.94 Hz that is about 907 s
	 * of signal.
	 */
	public static int MainBeatMAX_ECG_SAMPLES;
	private static NotificationManager notificationManager=null;
	public static double MainBeatSPEEDtreshold = 2.0;
	/**
	 * The initializer gives 200, but onCreate sets 150.
	 */
	public static int MainBeatextraDifferenceTreshold=200;
	public static int MainBeatSartECGBindex=0;
	/**
	 * When true, startBT creates no Bluetooth clients and does not start the BLE service.
	 */
	public static boolean MainBeatanalysisModeWanted=false;
	/**
	 * This and the other per-beat vectors below are each allocated with 50002 entries in onCreate,
	 * so one index refers to the same beat in all of them.
	 */
	public static int MainBeatRRI_index_vector[]; // Stores index of first sample of RRI
	public static int MainBeatRRI_vector[]; // Stores length of RRI in samples
	public static int JpointIndex_vector[]; // Index of J-point in samples
	public static int onQpointIndex_vector[]; // Index of on-Q-point in samples
	public static int STlevel_vector[]; // Level of ST-segment in micro Volts
	public static int MainBeatiGPS_vector[]; // Index of GPS sample
	public static boolean set_GPS_data_ready = true;
	public static short MainBeatECG[];
	/**
	 * onCreate recomputes this as 450000 / 3 = 150000 samples, about 302 s at 495.94 Hz.
	 */
	public static int dataSaveInterval = 150000;
	public static double ArduinoECGSamplingFrequency = 495.94;
	public static Chronometer mChronometer;
	static String No_recording_text;
	/**
	 * onCreate changes this from 73 to 76 before the initial menu is attached.
	 */
	public static int inFragment = 73;
	public static double longitude_vector[];
	public static double latitude_vector[];
	public static String GPSdata;
	public static  String xAccString, yAccString, zAccString;
	public static String mDevicetoString;
	public static String mDeviceBtoString;
	public static String mConnectedDeviceName = null;
	public static String mConnectedDeviceNameB = null;
	public static String mConnectedDeviceNameC = null;
	/**
	 * Filled in onCreate. getDefaultSensor returns null for mPressure on a device without a
	 * pressure sensor.
	 */
	private SensorManager mSensorManager;
	private Sensor mPressure;
	  public static boolean read_analysis_file=true;
	  public static String gps_text = "";
	  public static String gps_text_la_lo_alt = "";
	  public static String BT_status_text = "unconnected";
	  public static String BT_status_textB = "unconnected";
	  public static String BT_status_textC = "unconnected";
	  public static String deviceNumber = "";
	  public static String firstName=" ";
	  public static String lastName = " ";
	  private static boolean okToWriteProfile = true;
	  public static String telephoneNumber=" ";
	  public static String emailAddress = "  ";
	  public static String personID = "nnn";
	  /**
	   * onCreate copies personID into this, so both start as "nnn".
	   */
	  public static String personIDanalysis = null;
	  public static String file_tag = "";
	  /**
	   * Fields without a suffix describe the main device, and those ending in B and C describe the
	   * second and third. onCreate clears each group the same way.
	   */
	  public static int numberOfBT_connectionAttempts = 0;
	  public static boolean BT_connection_attempt_failed = false;
	  public static boolean BT_device_name_given = false;
	  public static boolean BT_was_checked_on_start = false;
	  public static boolean BT2_connected = false;
	  public static boolean BT_connection_attempt_failedB = false;
	  public static boolean BT_device_name_givenB = false;
	  public static boolean BT2_connectedB = false;
	  public static boolean BT_connection_attempt_failedC = false;
	  public static boolean BT_device_name_givenC = false;
	  public static boolean BT2_connectedC = false;
	  /**
	   * The saved address that startBT passes to getRemoteDevice when BT_device_name_given is
	   * true.
	   */
	  public static String address;
	  public static String addressB;
	  public static String addressC;
	  static BluetoothDevice  device = null;
	  static BluetoothDevice  deviceB = null;
	  static BluetoothDevice  deviceC = null;
	  static BluetoothDevice  deviceToBePaired = null;
	  private static boolean pinGiven = false;
	  public static boolean GPS_enabloitu = false;
	  public static boolean GPS_disabled = false;
	  public static boolean user_wants_enable_GPS = true; // Default is that the user wants to enable GPS
	  public static boolean back_was_pressed=false;
	  public static boolean mWaveform_is_ready=false;
	  public static boolean file_tag_given=false;
	  public static boolean variables_initialised = false;	  
	  
	/**
	 * Built once in onCreate for HeartRateHistogramService.
	 */
	private static Intent HistogramService;
	public static ImageView logo = null;
	
	  /**
	   * Display switches. onStart forces the GPS, distance and speed ones to follow
	   * MainBeatmapWanted.
	   */
	  public static boolean showHRchecked = true;
	  public static boolean showRMSSDchecked = true;
	  public static boolean showSDchecked = false;
	  public static boolean showMETchecked = false;
	  public static boolean showECGABchecked = false;
	  public static boolean showTimechecked = true;
	  public static boolean showDistancechecked = true;
	  public static boolean showSpeedchecked = true;
	  public static boolean showKcalchecked = true;
	  public static boolean showProfilechecked = true;
	  public static boolean showScaleschecked = false;
	  public static boolean showGridchecked = true;
	  public static boolean showGPSlocchecked = true;
	  /**
	   * onCreate overrides these defaults with weight 64 and resting HR 60.
	   */
	  public static double weight = 76;
	  public static double personHeight = 180;
	  public static double restingHR = -1;
	  public static double maximumHR = -1;
	  public static int sex = 2;
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    // Has to come before setContentView, because Android rejects window feature requests
		    // once content has been added.
		    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    setContentView(R.layout.b2p_main); // Phone
		   backGroundColor = Color.rgb(0, 25, 51);
		   // Installs a VM policy with no detections enabled, so any earlier VM policy no longer
		   // applies.
		   StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		   StrictMode.setVmPolicy(builder.build());
		   
		HistogramService = new Intent(this,HeartRateHistogramService.class);	
	    
		    // Every static is assigned here again because a new activity in the same process would
		    // otherwise inherit values from the last session.
		    numberOfMenuItems=15;
		    GPSdata = "";
		    numberOfonDoubleTaps=0;
		    containerWidthSet = false;
		    containerReadPersonIDWidthSet = false;
		    okToEnterinternal=true;
		    calendarToastNotShown = true;
			passWord = " ";
		    user_is_patient = false;
		    two_device_mode_allowed=false; // Default is no two device mode allowed
		    kcalCoefficient =	1.0;
		    comingFromOnCreate = true;  
		    fileAccessAllowed = false;
		    
		    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		    mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		    pinGiven = false;
		    
		        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		        // A full wake lock is taken without a timeout, so the screen and CPU stay on until
		        // the lock is released.
		        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
		              mWakeLock.acquire();
		     mWaveform_is_ready=false;
		         back_was_pressed=false;
		         // All eight per-beat arrays get the same length so that parallel indexing cannot
		         // run past one of them before the others.
		         MainBeatiGPS_vector = new int[50002]; // Index of GPS sample
		         MainBeatRRI_index_vector = new int[50002]; // Stores index of first sample of RRI
		         JpointIndex_vector = new int[50002]; // Index of J-point in samples
				 onQpointIndex_vector = new int[50002]; // Index of on-Q-point in samples
					STlevel_vector = new int[50002]; // Level of ST-segment in micro Volts
		         MainBeatRRI_vector = new int[50002]; // Stores length of RRI in samples
		        longitude_vector = new double[50002];
		        latitude_vector = new double[50002];
		         MainBeatMAX_ECG_SAMPLES=450000; 
		          MainBeatSartECGBindex=0;
		         // One extra slot past MainBeatMAX_ECG_SAMPLES, giving 450001 entries.
		         MainBeatECG = new short[MainBeatMAX_ECG_SAMPLES+1]; 
		         // 450000 / 3 = 150000, so data is saved three times per full buffer.
		         dataSaveInterval = MainBeatMAX_ECG_SAMPLES/3;
		         ArduinoECGSamplingFrequency = 495.94;
			 	mChronometer = new Chronometer(this);			 
			 	okToWriteProfile=true;
		 	    read_analysis_file=true;
		        deviceNumber = " ";
		         personID = "nnn";
		         personIDanalysis = personID;
		        firstName=" ";
		        lastName = "  ";
		         xAccString=" ";
		         yAccString=" ";
		         zAccString=" ";
			     file_tag="";
			     weight = 64;
			     personHeight = 180;
			     restingHR = 60;
			     maximumHR = -1;
			     sex = 2;
			     folderFileView=false;
			     DialogTextViewIsVisible=false;
			     bleServiceInitialized=false;
		 	  	 bleModeWanted=true;  
			     mDevicetoString="";
			     mDeviceBtoString="";
			     // Button and status texts come from localized resources, so they follow the
			     // device language.
			     StartStopButtonText = getResources().getString(R.string.START);
			     No_recording_text = " "+getResources().getString(R.string.NOT_RECORDING)+" ";
			     mMap = null;
		 	     telephoneNumber=" ";
		 	     emailAddress = "  ";
		 	     filesTemplate = "";
		 	     BT_status_text = getResources().getString(R.string.unconnected);	
			     BT_status_textB = getResources().getString(R.string.unconnected);	
			     BT_status_textC = getResources().getString(R.string.unconnected);	
		 	     gps_text = getResources().getString(R.string.No_GPS_signal);
		 	     gps_text_la_lo_alt = getResources().getString(R.string.No_GPS_signal);
		 	    MainBeatanalysisModeWanted = false;
		        MainBeatSPEEDtreshold = 2.0;
		         MainBeatextraDifferenceTreshold=150;
		         variables_initialised = false;
		 	  	 showHRchecked = true;
			     showRMSSDchecked = true;
			     showSDchecked = false;
			     showMETchecked = false;
			     showECGABchecked = false;
			     showTimechecked = true;
			     showDistancechecked = true;
			     showSpeedchecked = true;
			     showKcalchecked = true;
			     showProfilechecked = true;
			     showScaleschecked = false;
			     showGridchecked = true;
			     showGPSlocchecked = true;
			      set_GPS_data_ready=true;
			     device = null;
			     deviceB = null;
			     deviceC = null;
			     deviceToBePaired = null;
			      BT2_connected = false;
			      numberOfBT_connectionAttempts=0;
			      BT_connection_attempt_failed = false;
			      BT_device_name_given = false;
			       address = "";
			       mConnectedDeviceName = "";
				   BT2_connectedB = false;
					  BT_connection_attempt_failedB = false;
					  BT_device_name_givenB = false;
					  addressB = "";
					  mConnectedDeviceNameB = "";
					  
					   BT2_connectedC = false;
 					  BT_connection_attempt_failedC = false;
 					  BT_device_name_givenC = false;
 					  addressC = "";
 					  mConnectedDeviceNameC = "";
			       GPS_enabloitu = false;
			       // The initializer is false, but after onCreate GPS always starts out marked
			       // disabled.
			       GPS_disabled = true; 
			       user_wants_enable_GPS = true; 
			       file_tag_given=false;
			      notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
		 	     // These two calls run after the explicit resets, so any value they assign wins
		 	     // over the ones set above.
		 	     initializeAllVariables();
			     initializeVariables();		
			     
			        // onCreate runs on the main thread, so the main thread then loads classes
			        // through the app's class loader.
			        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			       
		 	  	 BT_was_checked_on_start=false;
		        attachMap();
		     	comingFromOnRestart=false; // This is Set true in restart and set false in this method
		     	settingMade=false;
		     // Use this check to determine whether BLE is supported on the device. Then
		     // you can selectively disable BLE-related features.
		     if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
		         // Only warns. Start-up continues, and the BLE choice is still governed by
		         // bleModeWanted.
		         Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
		     }
		     // The answer arrives later in onRequestPermissionsResult, not here.
		     requestTwoPermissions();
		     
		     inFragment=76; // This is the initial menu panel
		     logo = (ImageView) findViewById(R.id.b2p_logo);
		     userWantsToSeeInitialMenu=false;
		     // The Handler binds to the main looper. The 100 ms delay attaches the menu fragment
		     // after onCreate has returned and the layout exists.
		     new Handler().postDelayed(new Runnable() {
	        	  @Override
	        	  public void run() {
	        		  attachInitialMenuFragment();
	        	  }
	        	}, 100);
		     SDstorageSelected = false;
		  }
	  
		/**
		 * Asks for storage, location and audio in one dialog. Request code 124 routes the answer
		 * to the matching case below. Works through the static instance, so instance has to refer
		 * to a live activity.
		 */
		public static void requestTwoPermissions() {
			String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO };		
			ActivityCompat.requestPermissions(instance, perm, 124);	
		}
	  
		@Override
		public void onRequestPermissionsResult(int requestcode, String permissions[],int[] grantResults) {
			switch (requestcode) {
			case 124:
				comingFromOnCreate = true;
	                // Every permission starts out as granted and is then overwritten by the actual
	                // results, so a permission missing from the result arrays counts as granted.
	                // Example: WRITE granted and READ denied leads to the else branch.
	                Map<String, Integer> perms = new HashMap<String, Integer>();
	                // Initial
	                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
	                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
	                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
	                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
	                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
	                // Fill with results
	                for (int i = 0; i < permissions.length; i++)
	                    perms.put(permissions[i], grantResults[i]);
	                // Check for access
	                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
	                		&& perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { // OK
	                	fileAccessAllowed = true;
	                // A missing fine-location grant only shows a toast, and file access stays
	                // allowed.
	                if(perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
	                	Toast.makeText(this, getResources().getString(R.string.cannot_access_location), Toast.LENGTH_LONG).show();
	              } else {
	                    // Becomes true when shouldShowRequestPermissionRationale returns false for
	                    // any requested permission.
	                    boolean neverAskedAgainSelected = false;
	                for (int i = 0; i < permissions.length; i++) 
	                    if (!shouldShowRequestPermissionRationale(permissions[i])) neverAskedAgainSelected = true;
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && neverAskedAgainSelected) {
	                    Toast.makeText(this, getResources().getString(R.string.permissions), Toast.LENGTH_LONG).show();
	                    // Opens this app's details page in system settings as a new task that is
	                    // left out of history and recents, so the user can grant the permissions
	                    // by hand.
	                    Intent i = new Intent();
	                    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	                    i.addCategory(Intent.CATEGORY_DEFAULT);
	                    i.setData(Uri.parse("package:" + instance.getPackageName()));
	                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	                    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	                    instance.startActivity(i);
	                } else {
	                    // Otherwise a blocking dialog offers a retry or an exit.
	                    alertForFileaccess();
	                }
	              }
	          break;
	          default:
	          // Any other request code is passed on to the framework.
	          super.onRequestPermissionsResult(requestcode, permissions, grantResults);
	          break;
	        }
	    }
	    
		/**
		 * The dialog cannot be cancelled, so the user has to pick one button. "Try again" calls
		 * requestTwoPermissions, which leads back into the 124 branch, and the neutral button
		 * exits the app.
		 */
		public static void alertForFileaccess() {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
			// set dialog message
			alertDialogBuilder
			.setMessage(instance.getResources().getString(R.string.cannot_run))
				.setCancelable(false)
				.setPositiveButton(instance.getResources().getString(R.string.try_again),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
					requestTwoPermissions();
				}
			});
			alertDialogBuilder.setNeutralButton((instance.getResources().getString(R.string.Exit))+" SolvoTec",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					exitSolvoTec();
				}
			});
			// create alert dialog
			AlertDialog alert = alertDialogBuilder.create();
			// show it
			alert.show();
		}
		
		private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		        // Cancel has a null listener, so it only dismisses the dialog. okListener runs
		        // only for OK.
		        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", okListener).setNegativeButton("Cancel", null).create().show();
		    }
	  
	  @Override
	  public void onDestroy() {
		     super.onDestroy();
		     // Runs the app's exit routine before services are unbound and stopped.
		     onExitSolvoTec();		     
		     Log.d("solvotec", "onDestroy()");
		     // Any exception from unregistering the receiver is logged so the rest of the teardown
		     // still runs.
		     try {
		         LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		     } catch (Exception e) {
		         Log.e("solvotec", e.toString());
		     }
		     // Only BLE mode binds the service, so unbinding is limited to that mode.
		     if(bleModeWanted){
		    if (mService != null) {
		         try{
		       // unbindService throws IllegalArgumentException when the connection is not bound.
		       // That exception is ignored so the service is still stopped.
		       unbindService(mServiceConnection);
		         }catch (java.lang.IllegalArgumentException e){
		         
		         }

		    	 mService.stopSelf();
		    }
		    // Cleared so later null checks see no live service.
		    mService= null;
		     }
		     // Each analysis service is stopped only if its flag shows it was started.
		     if(STsegmentIsAnalysed){
		    	 stopST_SegmentService();
		     }
		     if(HeartRateHistogramCalculated){
		    	 stopHeartRateHistogramService();
		     }
	  }
	 
	       @Override
	       public void onRestart() {
	     super.onRestart();
	      // Tells onStart, which runs next, to skip its profile and flag work.
	      comingFromOnRestart=true;
	    		  Log.i("Start","Visiting OnRestart");
	  
	     }
	    
		  @Override
		  public void onStart() {
		        super.onStart();
		        // Reset on every start, whatever the path.
		        okToShowPlot = true;
		       Log.i("Start","Visiting OnStart");
		       returning_from_exit = false;
		       
		       // Runs only on a fresh start, not after onRestart. The profile is read only when
		       // comingFromOnCreate is false.
		       if(!comingFromOnRestart){
		 	        if(!comingFromOnCreate){
			       Read_profile_from_file(false);
		 	        }
		       // With the map wanted, the GPS, distance, speed and scale displays are turned on.
		       // Otherwise only the first three are turned off, and showScaleschecked keeps its
		       // value.
		       if (MainBeatmapWanted) {
					 SolvoTec.showGPSlocchecked=true;
					 SolvoTec.showDistancechecked=true;
					 SolvoTec.showSpeedchecked=true;
					 SolvoTec.showScaleschecked=true;
				} else {
							SolvoTec.showGPSlocchecked=false;
							SolvoTec.showDistancechecked=false;
							SolvoTec.showSpeedchecked=false;
				}
		       }
	    	 	    
	     }
	  
	  /**
	   * All three adapter fields hold the same default adapter. Only the first is checked for
	   * null, which means the device has no Bluetooth.
	   */
	  public static void setUpBluetoothConnection() {
		    if (mBluetoothAdapter == null)
		        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		    if (mBluetoothAdapterB == null)
		        mBluetoothAdapterB = BluetoothAdapter.getDefaultAdapter();
		    if (mBluetoothAdapterC == null)
		        mBluetoothAdapterC = BluetoothAdapter.getDefaultAdapter();
		    if (mBluetoothAdapter == null) {
				Toast.makeText(instance, "Bluetooth is not supported",Toast.LENGTH_LONG).show();
			} else {
				if (mBluetoothAdapter != null) {
					// If the radio is off, the system enable dialog opens with request code 2 and
					// startBT is not called here. It is called directly only when the radio is
					// already on.
					if (!mBluetoothAdapter.isEnabled()) { // If BT radio is not
															// enabled enable it
						BT_was_enabled_on_start = false;
						Intent enableIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						instance.startActivityForResult(enableIntent, 2);
					} else { // BT radio is enabled
						startBT();
					}
				}
			}
	  	}
      
		  /**
		   * In live mode it lazily creates the second and third RFCOMM clients and then either the
		   * main RFCOMM client or the BLE service. It then connects unless analysisOn is set.
		   */
		  private static void startBT() {			  
				if(!MainBeatanalysisModeWanted){					
					  if (mRfcommClientB == null)
						  mRfcommClientB = new BluetoothRfcommClientB(instance, mHandlerB);
					  if (mRfcommClientC == null)
						  mRfcommClientC = new BluetoothRfcommClientC(instance, mHandlerC);
				if(!bleModeWanted){	  
				  if (mRfcommClient == null)
					   mRfcommClient = new BluetoothRfcommClient(instance, mHandler);
				} else {
					// In BLE mode no connection is made here. Connecting waits until the service
					// has been initialized.
					if(!bleServiceInitialized) {
						service_init();
					}

				   // Has to wait for service initialization
				}
				}
				// Set even when analysis mode skipped client creation.
				BT_was_enabled_on_start = true;
				if(!analysisOn){
					if(!bleModeWanted) {
						if (!BT2_connected) {
							if (mBluetoothAdapter != null) {
								// Try to connect to the same device as last time.
								if (BT_device_name_given && mBluetoothAdapter.isEnabled()) {
									device = mBluetoothAdapter.getRemoteDevice(address);
									if (mRfcommClient.getState() == 0) {
										mRfcommClient.start();
									}
									// The attempt counter restarts for each new connection
									// request.
									numberOfBT_connectionAttempts = 0;
									mRfcommClient.connect(device);
								} else {
									if (mBluetoothAdapter.isEnabled()) {
										// With no saved device name, the user is asked to choose
										// another device.
										connect_to_another_BT();
									}
								}
							}
						}
					} else { // Finds in BLE mode
						if (!BT2_connected) {
							Intent newIntent;
							// Android 5.0 (Lollipop) and later get the newer BLE list activity.
							// Older versions get the other one.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		        				   newIntent = new Intent(instance, DeviceBleListActivity.class);
							else
		        				   newIntent = new Intent(instance, DeviceBleListActivityDeprecated.class);
							// The chosen device comes back as an activity result with request code
							// 101.
							instance.startActivityForResult(newIntent, 101);
						}
						// If the device is already connected and start/stop has not been pressed,
						// recording starts at once.
						if(BT2_connected && !startStopButtonWasPressed) { 
							start_Recording();
						}
				}
				}
		  }
}
