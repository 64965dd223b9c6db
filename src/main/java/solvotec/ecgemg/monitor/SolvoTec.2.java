/*
 * Holds the monitor's app-wide state as static fields that the fragments, services and helper
 * classes share. This state covers recording flags, the three Bluetooth device slots, display
 * options, HR history buffers and output file streams. Pairing requests are answered only for one
 * of the known devices: a confirmation variant is accepted, and any other variant gets a fixed PIN
 * through hidden BluetoothDevice methods. The UART service is bound through mServiceConnection,
 * and its data broadcasts only raise bDataAvailable for other code to poll. threadHandler ends the
 * file-reading run once ecg_file_was_read is set, so that flag must be raised before the message
 * is posted.
 */
package solvotec.ecgemg.monitor;

import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * Nearly all state is static, so it is tied to the process rather than to one activity instance,
 * and other classes read and write it without an activity reference.
 */
public class SolvoTec extends FragmentActivity implements SensorEventListener, GoogleMap.OnInfoWindowClickListener  {
	
	/**
	 * Stays null until onServiceConnected runs and becomes null again on disconnect, so every
	 * caller must check it before use.
	 */
	static UartService mService = null;

	public static double d = 1.0;
	/**
	 * Declared volatile so a change made on the main thread, such as the clear in threadHandler,
	 * is seen by a worker thread polling it.
	 */
	public static volatile boolean  __run = false;

 	/**
 	 * Volatile because it is read in threadHandler and may be written from another thread;
 	 * threadHandler stops the run only when this is true.
 	 */
 	public static volatile boolean ecg_file_was_read = false;
	public static volatile String  progressText;
 	
	public static double speed = 0.0;
	
	public static int screen_offset = 700;
	public static int arduino_offset = 8192;
	
	public static double ecgScale = 1.0;
	public static double ecgTimeScale = 1.0;
	public static double HRtimeScale = 1.0;
	public static double ecgScaleDivider = 124.0909;

 	public static double trickerLatencyFromRpeak = 100.0;
 	public static int ecgStep = 1;
 	
	public static double scaleHRRMSSD = 2.0;

	public static int ecg_offset = 0;
	public static int ecgb_offset = 0;
  	public static int ecg_offsetMmPaper = 0;  
	

	public static double longPressX = 0;
	public static double longPressY = 0;
	public static boolean longIsPressed = false;

    /**
     * Set to true by UARTStatusChangeReceiver on each data broadcast; nothing in this class ever
     * sets it back to false.
     */
    static boolean bDataAvailable = false;

    /**
     * Reset to 0 when a PIN is accepted, so the next connection try starts counting from zero
     * again.
     */
    public static int numberOfBT_connectionAttempts = 0;
    public static boolean BT_connection_attempt_failed = false;
    public static boolean BT_device_name_given = false;
    public static boolean BT_was_enabled_on_start = false;
    public static boolean BT_was_checked_on_start = false;
    public static boolean BT2_connected = false;

	/**
	 * The B and C groups repeat the first device's flags for the second and third Bluetooth
	 * devices.
	 */
	private static boolean bDataAvailableB = false;
	public static boolean BT_connection_attempt_failedB = false;
	public static boolean BT_device_name_givenB = false;
	public static boolean BT2_connectedB = false;

	private static boolean bDataAvailableC = false;
	public static boolean BT_connection_attempt_failedC = false;
	public static boolean BT_device_name_givenC = false;
	public static boolean BT2_connectedC = false;

    
 	/**
 	 * These slots and deviceToBePaired are the only devices whose pairing requests
 	 * mReceiverRequiresPin will answer; a null slot matches nothing.
 	 */
 	static BluetoothDevice device = null;
	static BluetoothDevice deviceB = null;
	static BluetoothDevice deviceC = null;	
	static BluetoothDevice deviceToBePaired = null;
	/**
	 * Holds the boxed Boolean returned by the reflective setPin call in the pairing receiver.
	 */
	private static boolean pinGiven = false;
	
	public static boolean GPS_enabloitu = false;
	public static boolean GPS_disabled = false;
	public static boolean user_wants_enable_GPS = true;
	
    public static boolean back_was_pressed = false;
	public static boolean mWaveform_is_ready = false;
	public static boolean file_tag_given = false;
	public static boolean variables_initialised = false;
	public static boolean menuIsVisible = false;
	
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

  	public static double km_travelled = 0;						    // kilometers travelled using GPS-locations
	public static double km_mileStone = 1;			 
	public static double km_active_travelled = 0;					// kilometers travelled using GPS-locations
	public static double km_active_travelledRange = 0;				// kilometers travelled using GPS-locations
 	public static double metresTravelledForSlope = 0;
  	public static double travelled_100m = 0;						// in meters

 	// following quantities are needed for computing slopes when known distance and altitude change are available
   	public static boolean measuringSlope = false;
   	public static int slopeStartAnalysisIndex = 0;
   	
	public static long old_time = -10;
	public static int laskuri = 0;
	public static int iBeat_gps = 0;
	public static int nBeat = 0;
	public static int HR = 0;
	public static int RMSSDint = 0;
	public static int SD = 0;
	public static int sRMSSD = 0;
	public static double RMSSD = 10;
	public static double sqrtRMSSD = 10;
 	public static double age = 40;
	public static double weight = 76;
	public static double personHeight = 180;
	public static double restingHR = -1;				// not known, -1
	public static double aerobicHR = -1;				// not known, -1
	public static double unaerobicHR = -1;				// not known, -1
	public static double maximumHR = -1;				// not known, -1
	public static double restingHRcalculated = 60;
	public static double aerobicHRcalculated = -1;
	public static double unaerobicHRcalculated = -1;
	public static double maximumHRcalculated = -1;

	public static int palauttava = 100;
	public static int perus = 110;
	public static int aerobic = 120;
	public static int unaerobic = 130;
	public static int maxHRd = 140;

	/**
	 * The sums are paired with the counts next to them, so a mean is sum divided by count: 1200
	 * over a count of 10 gives 120. A zero count must be ruled out before dividing.
	 */
	public static double HR_active_sum = 0;
	public static int HR_active_count = 0;
  	public static double HR_orto_rest1_sum = 0;
  	public static int HR_orto_rest1_count = 0;
  	public static double HR_orto_rest2_sum = 0;
  	public static int HR_orto_rest2_count = 0;
  	public static double HR_orto_stand_sum = 0;
  	public static int HR_orto_stand_count = 0;
  	public static double HR_orto_rest1_RMSSD = 0;
  	public static double HR_orto_rest2_RMSSD = 0;
  	public static double HR_orto_stand_RMSSD = 0;
  	public static double HRr1 = 0;
  	public static double RMSSDr1 = 0;
  	public static double HRr2 = 0;
  	public static double RMSSDr2 = 0;
  	public static double HRs = 0;
  	public static double RMSSDs = 0;
  	public static boolean wants_to_see_orto = false;

  	public static int sex = 2;
	public static double kcal = 0;
	public static double MET = 1;			 	// Metabolic Equivalent of Task, dimensionless

	public static String kcal_text = "kcal";
 	/**
 	 * Each of these buffers has 50002 slots, so valid indexes are 0 to 50001 and anything higher
 	 * throws ArrayIndexOutOfBoundsException. At 2 bytes per short each short array takes 100004
 	 * bytes, each int array 200008 and each long array 400016, all allocated when the class loads.
 	 */
 	public static short[] HR_vector     = new short[50002];			// HR, index 0 to 50000+1
	public static short[] RMSSD_vector  = new short[50002];
	public static short[] BloodPressure_vector = new short[50002];
	public static int[] PulseTransitTime_vector = new int[50002];
 	public static double pulseTransitTime   = 0;
	public static String pulseTransitTimeText = " ";
	public static double previousindexOfRpeak = 0;
	public static boolean pulseTransitTimeIsAvailable = false;

  	public static long[] longTime_HR_vector   = new long[50002];
  	public static long[] longTime_GPS_vector  = new long[50002];
 	 
	public static int indexHRRaw = 0;
	/**
	 * Fixed at 100 entries, so an index into it must stay between 0 and 99.
	 */
	public static int[] rawHR_vector    = new int[100]; 		

	public static boolean set_data_ready = true;
	public static boolean HR_data_ready = true;

	public static boolean analysisOn = false;	  		 
	public static boolean data_saved = false;	  		 
	public static boolean file_ECG_is_being_read = false;	  		 
	public static boolean file_ECG_was_read = false;	  		 
	public static boolean recording_just_started = false;	  		 
	public static boolean stopRecordingPressed = false;	  		 
	public static int save_data_index = 0;					 // = max index of Heart Rates in use 
	public static int save_data_indexB = 0;					 // = max index of Heart Rates in use 
	public static int save_data_indexC = 0;					 // = max index of Heart Rates in use 
	public static int save_RRIdata_index = 0;				 // = max index of RRI in use 
  	
	public static int analysis_data_index = 2400;
	public static int analysis_data_indexB = 2400;
	public static int analysis_data_indexC = 2400;
	public static int analysisMode = 40;
	
	public static int analysis_mista = 0;					 // = phase shift when showing ECG-signal
	public static int analysis_mistaB = 0;					 // = phase shift when showing ECG-signal
	public static int analysis_mistaC = 0;					 // = phase shift when showing ECG-signal

	public static String HR_ave_text = "";
	public static String HR_percentage_text = "";
	public static String HR_ave_active_text = "";
	public static String MET_text = "";
 	
	public static double sweepSpeedHRindex = 0;
	public static double sweepSpeedECGindex = 0;

	public static double startDragX = 0;
	public static double startDragY = 0;
	public static double spacingDragX = 0;
	public static double spacingDragY = 0;

	public static double spacingX = 0;
	public static double spacingY = 0;
	public static double oldDistX = 0;
	public static double oldDistY = 0;
	public static double midPointX = 0;
	public static double midPointY = 0;
	
	public static double _ecgScale = 1;
	public static double OldEcgScale = 1;
	public static double OldHRtimeScale = 1;
	public static double _HRtimeScale = 1;
	public static double OldEcgTimeScale = 1;
	public static double _ecgTimeScale = 1;
	public static int OldEcg_offset = 0;
	public static int OldEcgb_offset = 0;
	public static int OldEcg_offsetMmPaper = 0;

	public static int OldAnalysis_mista = 0;
	public static int OldAnalysis_mistaB = 0;
	public static int OldAnalysis_mistaC = 0;
	
	public static double previousLongPressX = 0;
	public static int analysisBeat = 0;
	public static int oldAnalysisBeat = 0;
 
	public static boolean double_tapped =false;
	public static boolean enlarged_ecg_time_scale_wanted =false;
	public static boolean marker1_is_given =false;
	public static boolean marker2_is_given =false;

	public static boolean new_ecg_range_wanted =false;
	/**
	 * 32768 entries, which is 2^15.
	 */
	public static int[] HR_spectrum = new int[32768]; 
	
	public static String anal_HR_text = " ";
	public static String anal_HR_min_max_text = "";
	public static String anal_iBeats_text = " ";
	public static String anal_RMSSD_text = " ";
	public static String anal_FFT_text = " ";
	public static boolean FFT_is_ready = false;
	
	public static String newline = System.getProperty("line.separator");   // \n tai \r\n
	
	public static FileOutputStream fosSNC = null;
	public static FileOutputStream fosANT = null;
	/**
	 * Up to 100 ECG streams; each slot is null until a stream is stored there.
	 */
	public static FileOutputStream[] fileChannelECG = new FileOutputStream[100];
	public static FileOutputStream fileChannelECGB = null;
	public static FileOutputStream fileChannelECGC = null;
	public static FileOutputStream fileChannelRRI = null;
	public static FileOutputStream fileChannelGPS = null;
	public static FileOutputStream fileChannelACC = null;
	public static FileOutputStream fileChannelPULSE = null;
	public static boolean inFileChannelFormat = true;					// by default
	public static int ecgFileNumber = 0;
	public static String oldExt = ".";
	

	public static boolean files_are_open =false;
	public static boolean fileSNC_is_open =false;
	public static boolean fileANT_is_open =false;
	
	public static boolean closeFiles = false;
	public static boolean continuationRecordingWanted = false;
	
	public static String elapsed_time_text = "";
	public static String active_time_text = "";
	
	public static ImageView logo = null;
	public static ImageView heartImageView = null;
	public static TextView  heartRatetextView = null;
	public static int heartRatetextViewLeft = 0;
	public static int       heartRatetextViewBottom = 0;
	public static TextView  annotationTextView = null;
	public static TextView  bloodPressuretextView = null;
	public static TextView  HRVtextView = null;
	public static TextView  FFTtextView = null;
	public static TextView  SlopeTextView = null;
	public static TextView personIDtextView = null;
	public static TextView idTitle = null;
	public static TextView internalExternalSD = null;
	public static ImageView MenuButton = null;
	public static boolean menuButtonPressed = false;
	public static TextView  SolvotecView = null;
 
	public static ImageView MmPaperButton = null;
	public static ImageView StopButton = null;
	public static ImageView AnalyzeECGButton = null;
	public static ImageView EventButton = null;
	public static ImageView IntervalsButton = null;

	public static Button OnsetPButton = null;
	public static Button EndPButton = null;
	public static Button OnsetQRSButton = null;
	public static Button EndQRSButton = null;
	public static Button EndTButton = null;

	public static String StartStopButtonText = "Start"; 
	public static boolean startStopButtonWasPressed = false;
	public static boolean ecg_thread_started = false;
	static boolean setProgressBarVisible = true;

	public static int ecgMarker = 0;  // time marker 
  
 	public static int onsetP = 0;
	public static int endP = 0;
	public static int onsetQRS = 0;
	public static int endQRS = 0;
	public static int endT = 0;
	public static boolean IntervalsButtonShowed = false ;

	public static double ecgMarkerTime = 0; 
	public static TextView durationPText = null;
	public static TextView  intervalPRText = null;
	public static TextView  durationQRSText = null;
	public static TextView  intervalSTText = null;
	public static TextView  QTcText = null;
	
	static private NotificationManager notificationManager = null;

	/**
	 * Fragments are held in static fields, so each reference lives as long as the class does.
	 */
	private static ReadFileFragment rf_fragment;
	private static MenuListFragment ml_fragment;
	private static EventListFragment el_fragment;
	private static ReadKeyboardFiletagFragment readFiletag_fragment;
	private static ReadKeyboardProfileFragment readProfile_fragment;
	private static ReadKeyboardProfileItemFragment RKPIfragment;
	private static InitialMenuFragment initialMenu_fragment;
	private static FragmentTransaction MapFragmentTransaction;
	private static MyMapFragment map_fragment;
	private static ReadPersonIDFragment id_fragment;
	private static ReadKeyboardPasswordFragment Passwordfragment;

	/**
	 * Set when a pairing request is confirmed or a PIN is accepted; nothing here clears it again.
	 */
	static boolean deviceBonded = false;
	static int tries = 0;

	/**
	 * Matches by hardware address rather than by object identity, because the device carried in a
	 * pairing intent is a separate object from the one stored earlier. A request from the address
	 * held in deviceB returns true even when deviceToBePaired is null. A candidate with a null
	 * address never matches.
	 */
	private static boolean isRequestedDevice(BluetoothDevice candidate) {
		String address = candidate.getAddress();
		for (BluetoothDevice known : new BluetoothDevice[] { deviceToBePaired, device, deviceB, deviceC }) {
			if (known != null && address != null && address.equals(known.getAddress())) {
				return true;
			}
		}
		return false;
	}

	// Answers a Bluetooth pairing request from a device the app is connecting to: confirms it, or sets the PIN through reflection
	private static BroadcastReceiver mReceiverRequiresPin = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				try {
					BluetoothDevice newDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Requests from devices the app did not ask for are left alone, so this
					// receiver never answers pairing for unrelated hardware.
					if (newDevice == null || !isRequestedDevice(newDevice)) {
						return;
					}
					// Loads BluetoothDevice's own Class object so that methods not reachable
					// through the public API can be looked up by name.
					Class<?> btDeviceInstance = Class
							.forName(BluetoothDevice.class.getCanonicalName());

					// If the intent carries no variant, the ERROR default is used, which is not 2,
					// so that request goes down the PIN branch.
					int type = intent.getIntExtra(
							BluetoothDevice.EXTRA_PAIRING_VARIANT,
							BluetoothDevice.ERROR);
					// Variant 2 is answered by confirming the pairing directly; every other value,
					// including the default, is answered with a PIN.
					if (type == 2) {
						newDevice.setPairingConfirmation(true);
						deviceBonded = true;
					} else {
						{
							// If either method is missing on this platform, getMethod throws
							// NoSuchMethodException, and the catch below reports the failure with
							// a toast.
							Method convert = btDeviceInstance.getMethod(
									"convertPinToBytes", String.class);
							// convertPinToBytes turns the PIN string into the byte array that
							// setPin takes.
							byte[] pins = (byte[]) convert.invoke(newDevice,
									"1234");

							Method setPin = btDeviceInstance.getMethod(
									"setPin", byte[].class);
							// invoke returns Object; the cast unboxes it to boolean, and a null
							// result would throw NullPointerException, which also lands in the
							// catch.
							pinGiven = (Boolean) setPin.invoke(newDevice,
									new Object[] { pins });

							if (pinGiven) {
								Toast.makeText(getContext(),
										"PIN ok.  Let's try to connect again.",
										Toast.LENGTH_SHORT).show();
								// The attempt counter restarts here so the retry after a
								// successful PIN is not cut short by earlier failed tries.
								numberOfBT_connectionAttempts = 0;
								deviceBonded = true;
							} else {
								Toast.makeText(getContext(), "PIN not ok",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					// This covers every failure from the reflective lookups and calls, such as a
					// missing method, an access error or an exception thrown inside setPin. The
					// user sees one generic message.
					e.printStackTrace();
					Toast.makeText(getContext(),
							"PIN or Passkey setting fails", Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	};
	    
	 /**
	  * A Handler built with no Looper argument binds to the Looper of the thread that constructs
	  * it, which here is the thread that first loads this class. The message content is ignored:
	  * only ecg_file_was_read decides, and when it is false the message does nothing.
	  */
	 public static Handler threadHandler = new Handler() {
	       @Override
	       public void handleMessage(Message mesg) {
	         // Stopping __run and clearing the progress text only after the file was fully read
	         // keeps a posted message from ending a read still in progress.
	         if (ecg_file_was_read == true) {
	        	 __run = false;
					file_ECG_is_being_read = false;
					progressText = "";
	         }
	       }
	     };

	/**
	 * Binding is asynchronous, so mService is set only when this callback runs, some time after
	 * bindService is called.
	 */
	private static ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The cast to UartService.LocalBinder works only for a service running in the same
			// process; any other binder would throw ClassCastException.
			mService = ((UartService.LocalBinder) rawBinder)
					.getService();
			Log.d("solvotec", "onServiceConnected mService= "
					+ mService);
 
	  		// mService is assigned before initialize is called, so it stays non-null even when
	  		// initialization fails; only the log records that failure.
	  		if (!mService.initialize()) {
				Log.e("solvotec", "Unable to initialize Bluetooth BLE");
			}
		}

		// Called when the service's process is lost unexpectedly; clearing the field makes callers
		// see the service as gone.
		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	/**
	 * Reacts only to ACTION_DATA_AVAILABLE and reads none of the broadcast's payload, just raising
	 * the flag that other code polls.
	 */
	private static final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
				bDataAvailable = true;
			}
		}
	};
	
	public static final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message mesg) {
		}
	};

	
}
