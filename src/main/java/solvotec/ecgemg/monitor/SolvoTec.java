/*
 * Declares the monitor's main activity, but what is shown is only its shared state: every field is
 * static, so values outlive any single activity object and stay in place as long as the class
 * stays loaded. The fields fall into groups that work together. Request and message codes tag
 * activity results and handler messages. Coefficient tables are paired with small sample histories
 * for recursive filters on ECG, pulse and acceleration input. Large preallocated sample buffers
 * come with their write indexes. The rest are flags, texts and timers for Bluetooth links, GPS,
 * the map, files and profile data.
 */
/*
 * Holds the monitor's app-wide state as static fields that the fragments, services and helper
 * classes share. This state covers recording flags, the three Bluetooth device slots, display
 * options, HR history buffers and output file streams. Pairing requests are answered only for one
 * of the known devices: a confirmation variant is accepted, and any other variant gets a fixed PIN
 * through hidden BluetoothDevice methods. The UART service is bound through mServiceConnection.
 * threadHandler ends the file-reading run once ecg_file_was_read is set, so that flag must be
 * raised before the message is posted.
 */
/*
 * Receives Bluetooth messages through a static Handler and turns them into the monitor's shared
 * static state. Connection-state messages update the status text and progress views and may start
 * a reconnect. Read messages are decoded in one of two ways. Sports-tracker packets yield a single
 * heart value. Other byte streams carry tagged 14-bit samples for ECG, three acceleration axes and
 * pulse. The x axis feeds a step counter and cadence estimate. ECG samples go into a ring buffer
 * with artefact suppression and an EMG amplitude estimate. Every field is static, so all instances
 * and the Handler share it.
 */
/*
 * Keeps the shared static state of a live ECG and heart-rate monitor screen and two Handlers that
 * act on it. mHandlerC takes Bluetooth messages (state change, data read, device name, toast). It
 * parses each data buffer either as a binary heart-rate packet from a device whose name starts
 * with "ST" or as an ASCII digit stream. It stores samples in a wrapping region of MainBeatECG and
 * passes heart-rate values to mWaveform. hrHandler redraws the heart rate, RMSSD, blood-pressure,
 * annotation, map and slope views for the beat at analysisBeat. Both handlers reach resources and
 * views only through static fields, so the constructor must have set instance first.
 */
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
/*
 * Posts an ongoing status-bar notification showing either an active recording, labelled with the
 * connected Bluetooth device, or a plain running state. makeNotification reads the shared static
 * fields: the activity instance, the device, the recording flag and the notification manager.
 * instance must be set before it is called.
 */
/*
 * Builds the main screen's touch controls and wires them to the activity's shared static state.
 * setupTouchWIndows looks up every button and text view, then sets its visibility from flags such
 * as MainBeatmapWanted, analysisOn, mmPaperShown, files_are_open and inFragment, and attaches the
 * click and touch listeners. The listeners change the same static flags and swap fragments into
 * the event-list frame, so later calls to setupTouchWIndows and the plotting code see the new
 * mode. Later visibility writes override earlier ones, and the inFragment check at the end has the
 * last word. The millimetre-paper button has two states: enter the paper view, then render and
 * save it.
 */
/*
 * Keeps ECG analysis state in static fields shared across the activity and draws it onto a canvas
 * as simulated ECG paper. removeAnnotation deletes the selected annotation, rewrites or deletes
 * the matching _ant.txt file, then rereads that file to rebuild Event_vector,
 * annotationCode_vector and the annotation bits packed into MainBeatRRI_vector.
 * PlotMillimetrePaper1 reads those same vectors together with MainBeatECG and longTime_HR_vector
 * to draw the grid, a heart-rate trend, one or two ECG traces ending at analysis_mista, header
 * text and a calibration mark. The indexes analysisBeat, analysis_mista and iAnnotationFound are
 * only read by these methods, so callers set them first.
 */
/*
 * Runs the monitor's single activity and drives its screen flow through static methods. Each
 * attach method hides the plot controls, zeroes the interval markers and swaps a fragment into its
 * frame; each detach method removes that fragment and then either restores the plot view or opens
 * the initial menu. Screen state is kept in static fields that fragments read and write:
 * inFragment records which screen is up and okToShowPlot gates the plot. Every static method
 * reaches the activity through instance, so instance must be set first. Button handlers lead to
 * recording start and stop, analysis modes, interval marking, deleting a recording, and a PNG
 * snapshot that is emailed.
 */
/*
 * Holds the monitor activity's shared static state and the button actions that drive it. Those
 * actions pick a Bluetooth Low Energy or classic RFCOMM link, choose a device through a list
 * activity started for result code 101, or pair a device by reflection with a timed retry loop
 * before connecting. setAnalysisParameters maps a device address to a sampling rate, offset and
 * amplitude divider, then rederives the on-screen scales and filter coefficients from that rate.
 * In the analysis view, marker buttons copy the current position analysis_mista into sample
 * indexes and convert their differences to milliseconds with the same rate. Nearly every field is
 * static and views are reached through instance, so these methods assume the activity exists and
 * its views are assigned.
 */
/*
 * Holds the app's shared state in public static fields that other screens read and write, and
 * routes the back key to the screen to close or show next, based on the inFragment code. Two
 * append routines rebuild a text file in the Orto folder on external storage. They copy the old
 * file line by line into a temp file, add one record that starts with "#" and beginTime, then
 * delete the old file and rename the temp file in its place. When a recording is stopped,
 * exitDialog asks for confirmation, stops both Bluetooth links, may show the GPS track, closes the
 * files and then either exits the app or returns to the initial menu.
 */
/*
 * Main activity of a Bluetooth ECG recorder that keeps almost all session state in static fields,
 * which other classes read and reset through the class name. openFiles starts a recording: it
 * builds one timestamped set of file names, opens every output stream, zeroes the distance,
 * heart-rate, step and altitude counters, writes the _snc header and posts a notification.
 * onExitSolvoTec undoes this in a fixed order: files, media, chronometer, GPS, RFCOMM clients,
 * wake lock, Bluetooth adapters, notifications, then the profile write and optional services. The
 * storage helpers pick a writable root by writing a probe file, and the telephony helpers return
 * SIM and device identifiers.
 */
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
/*
 * Holds the monitor's shared recording, analysis and connection state in static fields, and drives
 * it through static methods that use the activity stored in instance for any Context work. After a
 * file has been read, detachReadFileFragment removes the file fragment, rebuilds the heart rate
 * and RMSSD display vectors, moves each channel's analysis position to the end of the saved data,
 * and then calls startAnalysis. startAnalysis picks a beat, derives its heart rate and time point,
 * sets the axis scales, and finally enables the waveform plot thread. Classic Bluetooth links go
 * through device picker activities, while BLE goes through a bound UartService whose status
 * broadcasts update the connection flags on the UI thread. writeDataIntoFile closes the output
 * streams when asked and deletes empty numbered ECG files.
 */
/*
 * Holds the monitor's shared state as public static fields and handles the results of child
 * activities. These include device pickers for up to three Bluetooth ECG sources (classic RFCOMM
 * clients and a BLE UART service), file reading, stopping a recording and mail. onActivityResult
 * dispatches on the request code, stores the chosen device and address in statics, then connects,
 * plots or starts analysis. Many helpers are static and reach the activity through instance, so
 * instance must be assigned before they run. setDefaultScales turns display density into
 * pixel-per-millimetre scales for ECG-paper drawing, setUpDisplayOptionsButtons sizes the sample
 * buffers, and the visibility and map helpers show or hide overlay controls and the map frame.
 */
/*
 * Resets the monitor activity's shared static state to a known starting point: recording indices,
 * analysis markers, display texts, sensor filter histories, heart-rate and GPS history vectors,
 * and screen-derived drawing scales. initializeAllVariables does the full reset and reads display
 * metrics through the static instance. It then posts a Handler callback that repeats the
 * metric-dependent calculations 500 ms later and adds marker, map and offset geometry.
 * initializeVariables clears only the per-recording beat data, stops the ST-segment and histogram
 * services if their flags show them running, and turns the map off. Both methods write statics
 * that other code reads, and the no-argument Handler needs a Looper on the calling thread, so they
 * belong on the UI thread.
 */
/*
 * Handles each detected heartbeat from the ECG stream and keeps the running state for heart rate,
 * HRV, blood pressure, steps and GPS in static fields that the rest of the app reads directly.
 * set2channelECG chooses the buffer split, plot width and sampling frequency for one-channel or
 * pulse-transit mode, and recomputes the 50 Hz notch coefficients to match. set_HR_data runs once
 * per beat. It fills 50000-slot ring buffers indexed by MainBeatiBeat, writes one binary RRI
 * record, rolls the files over when the buffers fill, and during the orto test collects
 * lying/standing/lying statistics and plays cues at fixed elapsed times. The RRI, GPS and
 * accelerometer records all go out through big-endian byte helpers.
 */
/*
 * Drives the SolvoTec monitor activity: it keeps app-wide state in static fields, builds a
 * Caldroid calendar for choosing a recording day, and starts or stops the analysis and logging
 * services. setUpCalendar first calls findRecordingDates to fill my_file_list from the person's
 * Recordings folder, then shows the calendar. A tapped date becomes the yyyy_mm_dd filesTemplate,
 * and if any listed file starts with it, the calendar is removed and ReadFileFragment takes its
 * place. Static methods reach the activity through instance and record the visible screen in
 * inFragment, while calculateHRtresholds turns heart-rate limits into pixel heights for plotting.
 */
package solvotec.ecgemg.monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.v4.app.FragmentActivity;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.roomorama.caldroid.CaldroidFragment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import android.support.v4.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import java.lang.reflect.Method;
import android.os.SystemClock;
import android.view.View;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.text.SimpleDateFormat;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import java.util.HashMap;
import java.util.Map;
import android.os.Environment;
import android.util.DisplayMetrics;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import android.app.Notification;
import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.graphics.Paint;
import java.util.Collections;
import android.content.IntentFilter;
import android.widget.RelativeLayout;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import java.util.Date;
import android.hardware.SensorEvent;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.Arrays;
import android.support.v4.app.FragmentManager;
import java.nio.channels.FileChannel;
import android.app.Activity;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.roomorama.caldroid.CaldroidListener;
import java.io.FilenameFilter;
import java.util.concurrent.TimeUnit;

// The main class for the SolvoTec application. The Activity class.
/**
 * Implements SensorEventListener and GoogleMap.OnInfoWindowClickListener, so the activity itself
 * can be registered to receive sensor events and map info-window clicks.
 * Nearly all state is static, so it is tied to the process rather than to one activity instance,
 * and other classes read and write it without an activity reference.
 * Also the sensor and map info-window listener, so its callbacks arrive on this activity. Statics
 * outlive the activity for as long as the process lives, which is why onCreate assigns most of
 * them again instead of relying on their initializers.
 * Activity that holds the views and mode flags as static fields, so listeners and other code reach
 * them without a reference to the activity; instance is used for the fragment manager when opening
 * the event list.
 * Serves at once as the activity, the sensor listener and the map info-window listener, so
 * fragments call back into it through the static instance field.
 * Receives sensor events and map info-window clicks, but its recording state lives in static
 * fields, so it outlives any single instance and must be reset explicitly by openFiles.
 * The main class SolvoTec extends android.support.v4.app.FragmentActivity because it uses Google Maps.
 * Activity that also receives sensor events and map info-window clicks; its public static fields
 * act as state shared across the program and are reset by the two static methods below.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class SolvoTec extends FragmentActivity 
	implements SensorEventListener, GoogleMap.OnInfoWindowClickListener
{

		
	public final static String SoftwareVersion = "V 1.7.1   API 27"; // <---- Monitor
	
	private static String QTcTeksti;
	private static String durationPTeksti;
	private static String durationQRSTeksti;
	private static String intervalPRTeksti;
	private static String intervalSTTeksti;
	public static double HRR = 0.0; // MainBeat
	public static long OldHRtimeTarget = 0;
	public static long HRtimeTarget = 0;
	public static int energyConsumed = 0;
	public static double kcalCoefficient = 1.0;
	/**
	 * Starts null, so anything reading it must check for null before use.
	 * Used by the event-list listeners to reach getSupportFragmentManager from inside
	 * anonymous classes.
	 * Static handle to the running activity; every fragment and view method below dereferences it,
	 * so calling any of them before it is set throws NullPointerException.
	 * Lets static code such as appendOrtoFile reach resources, so it must be set before that
	 * method shows a toast.
	 * Static handle to the running activity; openFiles reads resource strings through it and
	 * getExternalStorageTest takes its application context, so it must be assigned before either
	 * runs.
	 * The static methods dereference this field without a null check.
	 * Set elsewhere; the static methods here dereference it for the fragment manager, intents,
	 * binding and toasts, so it must be set before any of them run.
	 * The running activity; static methods such as setMapViewParameters and setDefaultScales
	 * dereference it, so it must be set before they are called.
	 */
	// Instance for static methods
	// Use static variables from another class as "classname.variable"
	public static SolvoTec instance = null;

	/**
	 * Sets the length of m_altitude_buffer below, so altitude_buffer_counter can address at most
	 * 240 entries.
	 */
	public static final int ALTITUDE_BUFFER_SIZE = 240;
	/**
	 * Each of the three short vectors below gets this many entries at class load: 3 × 1,080,000 ×
	 * 2 bytes is about 6.5 MB held for the life of the class.
	 */
	public static final int MAX_ACCELERATION_SAMPLES = 1080000;
		
	public static final double mileStoneStep = 1.0;

	public static final int MAX_ECG_SAMPLES = 450000; // about 15 min of ECG samples
	
	// Key names received from the BluetoothRfcommClient Handler
	public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
    // Key names received from the BluetoothRfcommClientB Handler
 	public static final String DEVICE_NAME_B = "device_name";
    public static final String TOAST_B = "toast";
    
    // Key names received from the BluetoothRfcommClientC Handler
 	public static final String DEVICE_NAME_C = "device_name";
    public static final String TOAST_C = "toast";
    
    /**
     * The request codes in this class are all distinct; a new one must not reuse an existing
     * value, because an activity result is told apart only by this number.
     */
    public static final int REQUEST_MENU = 72;
        
    // For DisplayOptions
    public static final int REQUEST_DISPLAY_OPTIONS = 70;
    
    public static final int REQUEST_SEND_SMS = 44; 
    
	public static final int REQUEST_SEND_EMAIL = 71; 
    
	/**
	 * Not a request code: it is the starting value of inFragment further down.
	 */
	public static final int SURFACEVIEW = 73;
	
	public static final int REQUEST_EVENT = 74;
	// For starting comment annotation from monitor mode
	public static final int REQUEST_COMMENTANNOTATION = 75;
	public static final int REQUEST_INITIAL_MENU = 76;
	public static final int REQUEST_CALENDAR = 77;
	public static final int REQUEST_ANALYSIS_ID = 78;
	public static final int REQUEST_PROFILE_ITEM = 79;
	public static final int REQUEST_PASSWORD = 80;
	public static final int REQUEST_CALENDAR_NOTE = 43; 
	
	public static final int REQUEST_ECG_ANALYSIS = 40;
	public static final int REQUEST_ON_MAP_ANALYSIS = 41;
	public static final int REQUEST_HR_GPS_ANALYSIS = 42;
	
	private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    
    public static final int MAX_ACCELERATION_BUFFER = 100;
    
    /**
     * Sizes both Event_vector and annotationCode_vector, so the two arrays have matching indexes,
     * 4096 entries each.
     */
    public static final int MAX_EVENTS = 4096;
    
    private static final int NOTIFICATION_EX = 1;
    
    // This is related to the RRI feature in ECG/RRI data 
 	static final int MAX_DELAY_COUNTER = 40;
 	
 	public static final int SPORTS_TRACKER_SAMPLE_INTERVAL = 1278;
    
 	/**
 	 * None of the FFT fields is initialized here: nFFT and fIncrement start at 0 and cosFFT and
 	 * sinFFT stay null until arrays are assigned.
 	 */
 	public static int fIncrement;
 	public static int nFFT;
 	public static double fftFreqScale;
 	public static double[] cosFFT;
 	public static double[] sinFFT;
 	
 	/**
 	 * Null until a stream is opened; whoever opens it also owns closing it.
 	 */
 	public static FileOutputStream fosProfile = null;
	 
    /**
     * Order of the ACoef/BCoef filter: each coefficient table has NCoef + 1 = 5 entries, and each
     * axis history is sized NCoef + 1 to hold one value per coefficient.
     */
    private static final int NCoef = 4;
    
 // Pulse algorithm
    private static final int NCoefPULSE = 2; 	 
    /**
     * These are 0.1729 × [1, 2, 1] and sum to about 0.6916; BCoefPULSE sums to 1 − 0.5301 + 0.2217
     * ≈ 0.6916 as well, so the gain at zero frequency is 1 and a constant input settles to the
     * same constant at the output.
     */
    static final double[] ACoefPULSE = {0.17290414861936934, 0.3458082972387387, 0.17290414861936934};
    
    /**
     * The leading 1.0 is the normalized first feedback term, which leaves two terms applied to
     * earlier outputs.
     */
    static final double[] BCoefPULSE = {1.0, -0.5300699075192788, 0.2216865020047678};
    /**
     * Keep the last three inputs and outputs between calls; being static, one pulse stream shares
     * them, and resetting them restarts the filter from zero history.
     */
    static double[] InputPULSESamples = new double[3]; 
    static double[] OutputPULSESamples = new double[3];
    static boolean readyFindPulseTransient = false;
    static boolean PULSEminimumFound = false;
    /**
     * The minimum starts at 32000 and the maximum at −32000, so the first sample inside that range
     * replaces each one.
     * Minimum and maximum start at opposite extremes, +32000 and -32000; initializeAllVariables
     * restores the same pair.
     */
    static double minimumPULSEsample = 32000;
    static double maximumPULSEsample = -32000;
    static int minimumPULSEsampleIndex = 0;
    static int maximumPULSEsampleIndex = 0;
    static int pulseSample = 5000;
    
    public static boolean ecgFilterOn = false;
    /**
     * About 0.0008 × [1, 4, 6, 4, 1], which sums to 0.012795; BCoefECG sums to about 0.012902,
     * giving a gain at zero frequency of about 0.992.
     */
    private static final double[] ACoefECG = {0.00079969348599562, 0.00319877394398248, 0.00479816091597372,
    		  								  0.00319877394398248, 0.00079969348599562};
    private static final double[] BCoefECG = {1.0, -3.017555238686489, 3.5071937247162053,
    											-1.8475509441185771, 0.3708142159294546};
    
    /**
     * Five entries each, one per coefficient of the fourth-order ECG filter.
     * Five-slot sample histories for ECG and the x, y and z axes; initializeAllVariables zeroes
     * all five slots of each.
     */
    private static double[] InputECGSamples = new double[5];  
    private static double[] OutputECGSamples = new double[5];
	
	/**
	 * Not final, so it is not a compile-time constant. A static initializer that reads it sees
	 * 495.94 only if it appears after this line, because static fields are assigned in textual
	 * order.
	 * The default rate of 495.94 is only the start value; setAnalysisParameters overwrites it, and
	 * every millisecond conversion below divides by whatever is current.
	 * Written unchanged as the first line of every _snc.txt header when a recording opens.
	 * Samples per second, used as the divisor that turns millimetres per second into pixels per
	 * sample.
	 * Samples per second of the ECG stream; dividing a paper speed in pixels per second by it
	 * gives pixels per sample.
	 * MAX_NON_RRI_ARRIVED is derived from this frequency, so changing it needs that field
	 * recomputed, as initializeAllVariables does; 3 × 495.94 = 1487.82 truncates to 1487 samples.
	 * Default ECG sampling rate in Hz; set2channelECG replaces it with 256.7 in pulse-transit
	 * mode.
	 */
	// Initialize sampling rate
	// May be changed in setAnalysisParameters
	// Hz = 991.88/2
	public static double ArduinoECGSamplingFrequency = 495.94;
    
    // Parameters for Notch filters
    /**
     * Static fields initialise in textual order, so fs reads the rate declared above; moving this
     * line above ArduinoECGSamplingFrequency would leave fs at 0 and make the coefficients below
     * infinite or NaN.
     */
    // sampling frequency
    private static double fs = SolvoTec.ArduinoECGSamplingFrequency; 
    // notch frequency (Hz)
    private static double fn = 50.0;
    // 3db rejection bandwith (Hz)
    private static double fb = 20.0; 
    /**
     * Centre (fn) and bandwidth (fb) are turned into angles per sample, e.g. with fs = 495.94
     * omega0T is about 0.633 rad and deltaT about 0.253 rad.
     * Notch coefficients at the default rate: omega0T = 50/247.97·π ≈ 0.634 rad, deltaT ≈ 0.253
     * rad, giving a2 ≈ 0.774 and a1 ≈ 1.430.
     */
    private static double omega0T = (SolvoTec.fn/(SolvoTec.fs/2.0))*Math.PI;
    private static double deltaT = (SolvoTec.fb/(SolvoTec.fs/2.0))*Math.PI;
        
    /**
     * With the default rate these give a2 ≈ (1 − 0.127)/(1 + 0.127) ≈ 0.774, a1 ≈ 1.774 ×
     * cos(0.633) ≈ 1.431 and a2_1_2 ≈ 0.887; setAnalysisParameters recomputes all three whenever
     * the rate changes.
     */
    static double a2 = (1 - Math.tan(SolvoTec.deltaT/2))
    		                          /(1 + Math.tan(SolvoTec.deltaT/2));
    static double a1 = (1 + SolvoTec.a2)*Math.cos(SolvoTec.omega0T);
    
    static double a2_1_2 = (1 + SolvoTec.a2)/2; 
    
    /**
     * Each three-entry history matches a second-order section. ECG and pulse keep separate pairs,
     * so filtering one stream never alters the other's state.
     */
    static double[] InputECGnotchSamples = new double[3];
    static double[] OutputECGnotchSamples = new double[3]; 
    static double[] InputPULSEnotchSamples = new double[3];
    static double[] OutputPULSEnotchSamples = new double[3];
    
    static double[] successivePULSEsamples = new double[7];
    
    /**
     * 0.08703 × [1, 0, −2, 0, 1]. The entries sum to zero, and also to zero with alternating
     * signs, so both a constant and the highest sampled frequency are blocked. A fixed offset on
     * an axis decays to zero at the output.
     */
    // Accelerometer
    static final double[] ACoef = {0.08703076682142839, 0.0, -0.17406153364285679, 0.0, 0.08703076682142839};
    static final double[] BCoef = {1.0, -2.985597625207853, 3.3605941307186042, -1.742299438992325, 0.36795336948814217};
    
    /**
     * Each axis has its own input/output pair, so filtering x leaves the y and z histories
     * untouched even though all three use ACoef and BCoef.
     * Five-sample histories, index 0 newest, shifted one place before each new filtered sample.
     */
    static double[] xInputSamples = new double[NCoef + 1];  
    static double[] xOutputSamples = new double[NCoef + 1];
    
    private static double[] yInputSamples = new double[NCoef + 1];  
    private static double[] yOutputSamples = new double[NCoef + 1];
    
    private static double[] zInputSamples = new double[NCoef + 1];  
    private static double[] zOutputSamples = new double[NCoef + 1]; 
    
    /**
     * The three vectors have the same length, so one index can address matching x, y and z
     * samples.
     * Axis buffers store sample+2048 so values from -2048 to 2048 fit as non-negative shorts; all
     * three are indexed by accIndex modulo 1080000 and so wrap rather than overflow.
     * Each axis holds 1080000 samples, and all three are zeroed when new data is retrieved.
     * Accelerometer ring buffers of 1,080,000 samples each. When accIndex reaches that size,
     * set_HR_data closes the current files and requests a continuation recording.
     */
    public static short[] xAccelerationVector = new short[MAX_ACCELERATION_SAMPLES];
    public static short[] yAccelerationVector = new short[MAX_ACCELERATION_SAMPLES];
    public static short[] zAccelerationVector = new short[MAX_ACCELERATION_SAMPLES];  
    
    /**
     * With three entries the median is simply the middle value of the three. One accMinneIndex
     * serves all three axes, so the axes must be updated together.
     */
    public static short[] xAccelerationMedian = new short[3]; // circular buffer
    public static short[] yAccelerationMedian = new short[3]; // circular buffer
    public static short[] zAccelerationMedian = new short[3]; // circular buffer
    // For median filter
    public static int accMinneIndex = 0;
    
    public static int accIndex = 0;
    public static int save_accIndex = 0;
    public static int start_save_accIndex = 0; 
    /**
     * Advances together with accIndex on each z sample; drives filter warm-up and the cadence
     * timeout.
     */
    static int accIndexActual = 0;
    public static int NxAccZeroCrossing =  0;
    public static int previousxZeroCrossingIndex = 0;
    
    /**
     * Max starts low and min high so that the first sample replaces both. The y and z pairs below
     * follow the same pattern.
     * Minimum and maximum start at opposite extremes, max at -5000 and min at 5000, and are put
     * back to these values on reset.
     * The maximum starts at -5000 and the minimum at +5000, the reverse of their names, and the
     * same pair is restored for every axis on reset.
     */
    public static double xMaxAcceleration = -5000;
    public static double xMinAcceleration = 5000;
    
    public static String xCadence_text = "";
     
    public static int N_Steps = 0;
    /**
     * MainBeatMAX_BEATS is a compile-time constant, so it is already 50000 here although declared
     * later, giving 50002 entries.
     */
    public static int[] N_Steps_vector = new int[SolvoTec.MainBeatMAX_BEATS + 2];
    
    public static int previousAcc = 0;
    
    public static int NyAccZeroCrossing =  0;
    public static int previousyZeroCrossingIndex = 0;
    
    public static double yMaxAcceleration = -5000;
    public static double yMinAcceleration = 5000;
    
    public static String yCadence_text = "";
      
    public static int NzAccZeroCrossing =  0;
    public static int previouszZeroCrossingIndex = 0;
    
    public static double zMaxAcceleration = -5000;
    public static double zMinAcceleration = 5000;
    
    public static String zCadence_text = "";
    
    public static String xAccString;
    public static String yAccString;
    public static String zAccString;
    
    public static float xPosture = 0.0F;
    public static float yPosture = 0.0F;
    public static float zPosture = 0.0F;
   
    // Y Range for plot
    public static double yRange = 300.0;
    
    static int[] ST_HR_Median = new int[3];
    
    /**
     * Same length as N_Steps_vector, 50002 entries.
     * Reset to 0 for every beat index from 0 to 50000.
     */
    public static int[] analysis_accIndex = new int[SolvoTec.MainBeatMAX_BEATS + 2];
    
    // Pressure and altitude
    public static boolean pressureSensorAvailable;
    /**
     * Taken from values[0] of each pressure sensor event.
     */
    // Pressure in mbar
    public static double millibars_of_pressure;
    /**
     * 1013.25 is the standard sea-level pressure in millibars (hectopascals), used as the starting
     * reference.
     * Replaced by the first pressure reading, so the computed altitude is relative to where
     * measuring started.
     */
    public static double sea_press = 1013.25;
    // *********************************************************
    // Altitude in m
    public static double m_altitude;
    /**
     * Current altitude and the baseline for slope measurement; touching the slope view outside
     * analysis copies alti into old_alti.
     */
    public static double alti;
    public static double old_alti;
    /**
     * Holds 240 altitude samples; openFiles zeroes every slot and resets altitude_buffer_counter
     * together with it.
     * Used as a ring buffer: the counter keeps growing and the slot is counter % 240, so write
     * number 241 (counter 240) goes back to slot 0.
     */
    public static double[] m_altitude_buffer = new double[ALTITUDE_BUFFER_SIZE];
    public static int altitude_buffer_counter = 0;
    /**
     * Max starts at −10000 and min at 20000 so the first altitude replaces both.
     * Max starts far below and min far above any real altitude, so the first sample replaces both;
     * openFiles restores these same start values for each recording.
     */
    public static double max_altitude = -10000.0;
    public static double min_altitude = 20000.0;
    public static double scale_altitude = 1.0;
    public static int altitudeStep = 1;
    /**
     * Only used to tell whether the current pressure event is the first one.
     */
    private static int pressure_counter = 0;

    // For stopping the recording
    // set True if the ECG acquisition is to be stopped:
    public static boolean stopRecording = false;

    /**
     * All four are milliseconds: 300000, 540000, 780000 and 120000. The three ordered thresholds
     * rise in steps of 240000 ms. The products stay well inside int range before the cast to long.
     * Orto phase boundaries in milliseconds of elapsed time (5, 9 and 13 minutes). The first
     * wait_time (2 minutes) after each boundary is left out of the statistics, so the windows are
     * 120000–300000, 420000–540000 and 660000–780000 ms.
     */
    private static long ortoUP = (long) (5*60*1000); // around 5 min
    private static long ortoDOWN = (long) (9*60*1000);
    private static long ortoSTOP = (long) (13*60*1000);
    private static long wait_time = (long) (2*60*1000);
    
    public static boolean ortoStandUpPlayed = false;
    public static boolean ortoLayDownPlayed = false;
    public static boolean ortoStopPlayed = false;
    public static String ortoText = "";
    public static TextView ortoResultsText;
   
    /**
     * Gates whether a second BLE device may be taken while BT2_connected is true; when false, case
     * 101 ignores that pick.
     */
    private static boolean two_device_mode_allowed = false;
    
    /**
     * Set to a padded GPS label each time the non-patient menu is opened.
     */
    public static String GPSdata;

    /*.............Heart rate histogram and other analyses.................*/
    public static final int HR_DISTRIBUTION_SIZE = 800;
    /**
     * One counter per bin, 800 bins, all starting at zero.
     */
    public static int[] HR_distribution_vector = new int[HR_DISTRIBUTION_SIZE];
    // if false the screen will contain doctors view
    public static boolean HeartRateHistogramCalculated = false;
    /**
     * Built once in onCreate for HeartRateHistogramService.
     */
    private static Intent HistogramService;
            		
    // First HR histogram and mean calculations
    public static double HR_ave = 0.0;
    public static double HR_sum = 0.0;
    public static double HRaveTotal;
    public static final int maxIndexHRRaw = 100;
    
    /*...................................*/
    
    // Intent request codes
    public static final int REQUEST_SELECT_DEVICE = 101;
    private static final int REQUEST_ENABLE_GPS = 30;
    
    private static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_READ_FILES = 10;
    private static final int REQUEST_READ_PROFILE = 11;
    private static final int REQUEST_READ_FILETAG = 12;
    
    /**
     * State for int mState
     */
    private final static int UART_PROFILE_CONNECTED = 1020;
    /**
     * CONNECTED is private while DISCONNECTED is public, so other classes can compare mState by
     * name only against the disconnected value; mState starts disconnected.
     */
    public final static int UART_PROFILE_DISCONNECTED = 1021;
    public static int mState = UART_PROFILE_DISCONNECTED;
    
    /**
     * Chooses between the BLE service (true) and the classic RFCOMM client (false), both in
     * startBT and in onDestroy.
     */
    public static boolean bleModeWanted = true;
    public static boolean BlePriorityHigh;
    /**
     * Guards service_init in startBT so the BLE service is set up once per onCreate, which resets
     * it to false.
     */
    private static boolean bleServiceInitialized = false;
    /**
     * Stays null until onServiceConnected runs and becomes null again on disconnect, so every
     * caller must check it before use.
     */
    // BLUETOOTH variables
    static UartService mService = null;
    public static BluetoothDevice mDevice = null;
    public static BluetoothDevice mDeviceB = null;
    
    private static final int REQUEST_ENABLE_BTB = 52;
    private static final int REQUEST_CONNECT_DEVICEB = 51;
    private static final int REQUEST_ENABLE_BTC = 62;
    private static final int REQUEST_CONNECT_DEVICEC = 61;
  
    static int nMissing = 0;
    static int startMissingIndex = 0;
 	
 	/**
 	 * 150000 samples, one third of MAX_ECG_SAMPLES; at 495.94 samples per second that is about 302
 	 * s.
 	 * onCreate recomputes this as 450000 / 3 = 150000 samples, about 302 s at 495.94 Hz.
 	 * After setUpDisplayOptionsButtons this equals MainBeatMAX_ECG_SAMPLES / 3, e.g. 450000 / 3 =
 	 * 150000, the same as this starting value.
 	 */
 	public static int dataSaveInterval = 3 * 50000;
 	
 	public static int dataSaveCount = 0;
 	
 		
 	static boolean nonArrivedRRIdialogOn = false;
 	
 	// R-peak detection
 	static final int N10 = 3;
 	/**
 	 * Window lengths are multiples of 3 (3, 6, 9, 12), and bufferi is sized by the largest, N40 =
 	 * 12.
 	 */
 	static final int N20 = 6;
 	static final int N30 = 9;
 	static final int N40 = 12;
 	static int[] bufferi = new int[N40];
 	static int keski = 0;
 	static int sample_counter = 0;
 	static int led_counter = 0;
 	static int trigger_level_derivative = 550;
 	static int treshold;
 	static int RampCounter = 0;
 	static int RampMaxPos = 0;
 	static int RampMaxNeg = 0;
 	static int Rtaka = 0;
 	static int Retu = 0;
 	static int Ramp = 0;
 	static boolean RampIsNegative = false;
 	public static int addCorrection = 0;
 	 
 	/**
 	 * Six thresholds in ascending order, from 1500 to 6400; the first step is 1300 and every later
 	 * step 900.
 	 */
 	final static int[] tresholdTable = {1500, 2800, 3700, 4600, 5500, 6400};
	
	private static boolean ReceiverRequiresPinIsRegistered = false;
	
	public static boolean oldMonitor = false;
	
	/**
	 * Declared after ArduinoECGSamplingFrequency, so it reads 495.94: 3.0 × 495.94 = 1487.82,
	 * truncated by the cast to 1487. It is computed once and does not follow later changes to the
	 * frequency.
	 */
	// three seconds of ECG samples
	public static int MAX_NON_RRI_ARRIVED = (int) (3.0*SolvoTec.ArduinoECGSamplingFrequency);
	
	/**
	 * Plotting is allowed only while this is true; it is cleared in the paper view and
	 * whenever inFragment is not 73.
	 * Set true when back leaves the mm paper view.
	 * Cleared while the map is redrawn or another view is taken over, and set again once
	 * plotCourse or the reset dialog has finished.
	 * Cleared whenever the calendar is built or the ST-segment or histogram service starts.
	 */
	public static boolean okToShowPlot = false;
	static boolean okToShowSolvotecView = false;
	
	/**
	 * Set true by onRestart and false by onCreate. While true, onStart skips the profile reload
	 * and leaves the display flags as they are.
	 * While false, the heart-rate, heart image, blood-pressure and HRV views start hidden;
	 * while true, their visibility is left as it was.
	 */
	private static boolean comingFromOnRestart = false;
	
	/**
	 * onStart reads the saved profile only when this is false. onCreate and the permission answer
	 * both set it true.
	 */
	public static boolean comingFromOnCreate = true;
	
	/**
	 * Becomes true only when both storage permissions are granted in onRequestPermissionsResult.
	 * exitSolvoTec writes the profile only when this is true.
	 */
	public static boolean fileAccessAllowed = false;
	
	/**
	 * True only during the 2000 ms that close_Files shows its message.
	 */
	static boolean DialogTextViewIsVisible = false;
	
	
	// Google Map
	/**
	 * Non-null only while a map is attached; detachMap uses it to decide whether to remove
	 * map_fragment, and always sets it back to null.
	 */
	// GPS variables
	public static GoogleMap mMap = null;
	/**
	 * Map frame size and margins in pixels, applied by setMapViewParameters only when the map is
	 * both wanted and requested.
	 */
	public static int mapViewParametersWidth = 100;
	public static int mapViewParametersHeight = 200;
	public static int mapViewParametersLeftMargin = 120;
	public static int mapViewParametersBottomMargin = 20;
	
	public static int mapViewOldParametersWidth = 0;
	public static int mapViewOldParametersHeight = 0;
	public static int mapViewOldParametersLeftMargin = 0;
	public static int mapViewOldParametersBottomMargin = 0;
	
	// This keeps in mind the path of the GPS data to be drawn to the map
	public static Polyline line = null;
	
	/**
	 * Last zoom reported by the map camera; the first camera change stores 13 instead of the
	 * reported value.
	 */
	// Zoom level for Google Map
	public static float zoomLevel = (float) 14.0; //just a base value
	public static boolean firstZoomLevel = true;
	
	public static int mMapDrawCounter = 0;
	
	// For error reconstruction
	public static double MainBeatSPEEDtreshold = 2.0;
	
	/**
	 * The initializer gives 200, but onCreate sets 150.
	 */
	public static int MainBeatextraDifferenceTreshold = 200;
	
	
	/**.......This is for the MainBeat Configuration.......................*/
	public static final int stateMP_Error = 0;
	public static final int stateMP_Playing = 1;
	public static final int stateMP_NotStarter = 2;
	/**
	 * Set to 2 after the player prepares successfully and to 0 after any failure in
	 * initMediaPlayer.
	 */
	public static int stateMediaPlayer;
	/**
	 * MainBeatECG, the RRI vectors and MainBeatiGPS_vector stay null, and MainBeatMAX_ECG_SAMPLES
	 * stays 0, until allocated elsewhere.
	 * Sample ring buffer read modulo MainBeatMAX_ECG_SAMPLES; in two-lead mode the second lead is
	 * read starting at MainBeatSartECGBindex.
	 */
	// current Main beat ECG
	public static short[] MainBeatECG; 
	/**
	 * onCreate sets 450000, so MainBeatECG holds 450001 samples. At 495.94 Hz that is about 907 s
	 * of signal.
	 * Per-channel sample capacity: setUpDisplayOptionsButtons sets it to 450000 for one channel or
	 * 225000 when two are shown, and always sets dataSaveInterval to a third of it.
	 */
	public static int MainBeatMAX_ECG_SAMPLES;
		
	/**
	 * A compile-time constant, so fields declared above it that use it already see 50000.
	 */
	public static final int MainBeatMAX_BEATS = 50000;
	
	/**
	 * Packed per-beat word: the low 16 bits are the RR interval used as 60000 / interval for heart
	 * rate, bits 16 and up hold annotation data, and bit 31 is kept by every annotation update.
	 * processAnalysis resets every entry from index 0 to 50000 to 900, so the array must hold at
	 * least 50001 entries.
	 */
	// Stores length of RRI in samples
	// Main beat rr intervals as function of beat index
	public static int[] MainBeatRRI_vector;
	/**
	 * This and the other per-beat vectors below are each allocated with 50002 entries in onCreate,
	 * so one index refers to the same beat in all of them.
	 * On reset this holds a running sum of 900 per beat (0, 900, 1800, ...), which matches the
	 * default interval written into MainBeatRRI_vector.
	 */
	// Stores index of first sample of RRI
	public static int[] MainBeatRRI_index_vector;
	public static int MainBeatcurrent_ecg_range;
	public static int MainBeatcurrent_ecg_rangeB;
	public static int MainBeatcurrent_ecg_rangeC;
	public static int current_ecg__save_range;
	public static int MainBeatsync_index = 0;
	public static int MainBeatsync_indexB = 0;
	public static int MainBeatsync_indexC = 0;
	public static int MainBeatmax_current_ecg_samples;
	public static int MainBeatmax_current_ecg_samplesB;
	public static int MainBeatmax_current_ecg_samplesC;
	/**
	 * Write positions for channels A, B and C; case 10 of onActivityResult copies them into the
	 * analysis indexes after a file has been read.
	 */
	public static int MainBeat_save_data_index = 0;
	public static int MainBeat_save_data_indexB = 0;
	public static int MainBeat_save_data_indexC = 0;
	public static int MainBeatiBeat = 0;
	// Index of GPS coordinate database after current Main beat
	public static int MainBeatiGPS = 0;
	
	/**
	 * Read at index analysisBeat % 50000 when slope measurement starts during analysis, so
	 * beat 50003 reads entry 3; the value is stored in slopeStartAnalysisIndex.
	 */
	// Index of GPS sample
	// Index of GPS coordinate database after current Main beat
	public static int[] MainBeatiGPS_vector;
	
	public static int MainBeatmapZoomLevel;
	
	/**
	 * Start of this monitor's region inside MainBeatECG; samples are written at this offset plus
	 * the save index modulo MainBeatMAX_ECG_SAMPLES.
	 */
	//Array start offset
	public static int MainBeatSartECGBindex = 0;
	public static int MainBeatSartECGCindex = 0;
	public static boolean MainBeatallowECGBC = false;
	public static String MainBeatECG_FILENAME = "";
	public static String MainBeatECGB_FILENAME = "";
	public static String MainBeatECGC_FILENAME = "";
	
	private static final int REQUEST_VIEW_MAP = 22;
	
	// *********************************************************
	public static boolean STsegmentIsAnalysed = false;
	public static int histogramStart; // index
	public static int histogramStop; // index
	
	public static boolean showSTsegmentAnalysis = false;
	
	/**
	 * While true, back leaves the logo hidden.
	 */
	public static boolean showHeartRateHistogram = false;
	
	// For scaling the ST analysis plot
	public static float ST_segment_scale = (float) 1.0;
	
	/**
	 * Null until allocated; ST_text alone is preallocated, with 20 null entries.
	 * Reset to 0 for every beat when new data is retrieved.
	 */
	// Level of ST-segment in micro Volts
	public static int[] STlevel_vector;
	/**
	 * Like the onset vector, this is reset to -1 for every beat.
	 */
	// Index of J-point in samples
	public static int[] JpointIndex_vector;
	/**
	 * A value of -1, written on reset, marks a beat with no onset index yet.
	 */
	// Index of on-Q-point in samples
	// ECG index of onset of QRS at beat index
	public static int[] onQpointIndex_vector;
	public static String[] ST_text = new String[20];
	public static long new_time_ST = 0L;
	public static long old_time_ST = 0L;
	
	/**.................................................*/
	public static String mDeviceBtoString;
	public static String mDevicetoString;
	/**
	 * The saved address that startBT passes to getRemoteDevice when BT_device_name_given is
	 * true.
	 * Hardware addresses picked for each channel; address also feeds deviceNumber and
	 * setAnalysisParameters when a BLE device is picked.
	 */
	public static String address;
	public static String addressB = null;
	public static String addressC = null;
	
	/**
	 * These form their own numbering, separate from the request codes; the values 1 and 2 occur in
	 * both sets.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    
    
	static byte[] rawApu = new byte[2];
	/**
	 * Holds the two data bytes received before a tag byte; slot chosen by i2B modulo 2.
	 */
	private static byte[] rawApuB = new byte[2];
	
	/**
	 * The literal 50002 equals MainBeatMAX_BEATS + 2, the length of altitude_vector and
	 * km_travelled_vector, but it will not follow a change to that constant.
	 */
	public static double[] speed_vector = new double[50002];
		
	public static String MainBeatecgAnalysisFile_text = "";
	public static String identificationStringForWaveformView = "";
	public static String ECGfileNameForST = "";
	/**...................*/
   
    public static int savedMainBeat_save_data_index = 0;	
    public static int savedToFile_data_index = 0;

 	private static boolean okToWriteProfile = true;
 	
 	/**
 	 * deleteFiles takes the recording folder from this file's path; while it is null, deletion does
 	 * nothing.
 	 */
 	public static File MainBeatecgAnalysisFile = null;
 	public static File MainBeatecgAnalysisFile000 = null;
 	public static File MainBeatecgAnalysisFileB = null;
 	public static File MainBeatecgAnalysisFileC = null;
 	
 	// *********************************************************
 	public static boolean MainBeatdataAvailableInMemory = false; // this should become TRUE when data is available
 																// for all to read
 	
 	/**
 	 * When true, startBT creates no Bluetooth clients and does not start the BLE service.
 	 */
 	public static boolean MainBeatanalysisModeWanted = false;
 	public static boolean MainBeatmapWanted = false;
 	/**
 	 * Case 12 of onBackPressed fills this from the file tag edit field.
 	 */
 	public static String MainBeatfile_tag = "";
 	
 	public static double emgBampl = 0.0;
 	public static double emgCampl = 0.0;
 	
 	public static int emgBamplitude = 0;
 	public static int emgCamplitude = 0;
	
	public static int last_rri_arrived_save_data_index = 0;
	public static int previous_rri_arrived_save_data_index = 0;
	public static int numberOfNonArrivedRRI = 0;
	public static int rri_value;
	
	
    private static CaldroidFragment caldroidFragment;
    /**
     * Cleared after the calendar opens for the first time, so the calendar hint toast appears only
     * once.
     */
    private static boolean calendarToastNotShown = true;
    // set to true if user wants to access recorded file
    // If true then analysis is running in calendar mode (analysis from files)
    // Separate analysis file select from calendar and from read file
    public static boolean analysisFromCalendar = true;
    /**
     * Written after "#" as the header line of each Orto and results record; exitDialog sets
     * endTime to the current time before showing the track.
     */
    // Calendar entry of the orthostatic test
    public static long beginTime = 0L;
    public static long endTime = 0L;
    /**
     * Written on the line after the record header.
     */
    public static int dayOfWeek = 0;
    /**
     * cal captures the moment the class is loaded and keeps it until changed. calIntent is built
     * once with the ACTION_EDIT action string and is then shared by every use.
     */
    public static Calendar cal = Calendar.getInstance();
    /**
     * One shared calendar-insert intent; each touch on the orthostatic result text overwrites
     * its type and extras before launching it.
     */
    public static Intent calIntent = new Intent("android.intent.action.EDIT");

 	public static long startTime = 0L;
 	public static long startTimeRange = 0L;
 	public static long elapsed_time;
 	public static long elapsed_timeRange;
 	public static long old_elapsed_time;
 	public static long old_elapsed_timeRange;
 	public static long resting_time;
 	public static long resting_timeRange;
 	public static Chronometer mChronometer;
 	/**
 	 * Holds a System.currentTimeMillis() wall-clock value, unlike startTime, which is measured
 	 * against SystemClock.elapsedRealtime().
 	 */
 	static long oldxStepTime;
 	static long newxStepTime;
 	/**
 	 * Time of the last menu press, taken from SystemClock.elapsedRealtime so clock changes do
 	 * not affect it.
 	 */
 	private static long longTimeMenuButtonPressedAt;
 	private static long longTimeSettingsButtonPressedAt;

 	public static long delta_tGPS = 1;
 	public static double d = 1.0;
 	public static boolean set_GPS_data_ready = true;
 	public static double delta_t;
 	
 	// GPS data
 	/**
 	 * plotCourse reads indices 0 and 1 directly and every other index modulo 50000.
 	 */
 	public static double[] latitude_vector;
 	public static double[] longitude_vector;
 	/**
 	 * The per-sample arrays hold 50002 entries, but hrHandler wraps its indices with % 50000,
 	 * so only the first 50000 slots are reached that way.
 	 */
 	public static double[] altitude_vector = new double[MainBeatMAX_BEATS + 2];
 	public static double[] km_travelled_vector = new double[MainBeatMAX_BEATS + 2];
 	/**
 	 * Index into latitude_vector, longitude_vector, altitude_vector and km_travelled_vector.
 	 * Unlike analysisBeat, hrHandler uses it without a modulo.
 	 */
 	public static int analysisiGPS = 0;
 	public static volatile boolean SportsTrackerInUse = false;
 	// GPS coordinates information to be written to output file
 	public static String gps_text = "";
 	public static String gps_text_la_lo_alt = "";
 	public static String speed_text = "0.0";
 	public static String speed_ave_text = "0.0";
 	public static String speed_active_ave_text = "0.0";
 	public static String km_travelled_text = "0.0";
 	public static String distance_per_beat_text = " ";
 	public static String distance_per_beat_ave_text = " ";
 	public static String distance_per_beat_active_ave_text = " ";
 	
 	public static boolean returning_from_exit = false;
 	
 	/**
 	 * Starts at SURFACEVIEW, 73.
 	 * onCreate changes this from 73 to 76 before the initial menu is attached.
 	 * Screen state code: 73 keeps the plot controls visible, 74 is set when the event list
 	 * opens, 78 when the person-ID fragment opens, 77 allows the storage toggle and 72 makes
 	 * the menu button close the menu list.
 	 * Code of the screen now shown: 72 menu list, 73 plot view, 76 initial menu, 80 password, 11
 	 * profile, 79 profile item. detachMenuListFragment leaves the plot hidden for 11 and 12, and
 	 * detachReadKeyboardProfileFragment keeps the screen unchanged for 79.
 	 * Set to 12 while the file tag fragment is shown and to 10 while the file list fragment is
 	 * shown.
 	 * Compared with 73 in setDisplayOptionsButtonsVisibility; only with that value and open files
 	 * does the stop button reappear.
 	 */
 	// inFragment = 72: menu list
 	// inFragment = 73 mm paper with ECG trace
 	// inFragment = 10: list of heart beat files viewed for analysis
 	// inFragment = 74: Event list
 	// Static so that any other class can use these static methods and variables
 	// by calling them "SolvoTec.method()" without creating an object
 	public static int inFragment = SURFACEVIEW;
 	
 	// Bluetooth connections
 	public static String mConnectedDeviceName = null;
 	//Bluetooth variables
 	public static String mConnectedDeviceNameB = null;
 	public static String mConnectedDeviceNameC = null;
 	public static BluetoothAdapter mBluetoothAdapter = null;
 	public static BluetoothAdapter mBluetoothAdapterB = null;
 	public static BluetoothAdapter mBluetoothAdapterC = null;
 	/**
 	 * One client per device (A, B, C), all null until created.
 	 */
 	static BluetoothRfcommClient mRfcommClient = null;
 	private static BluetoothRfcommClientB mRfcommClientB = null;
 	private static BluetoothRfcommClientC mRfcommClientC = null;
 	
 	// Waveform view
 	public static WaveformView mWaveform = null;
 	public static boolean waveformIsSet = false;
 	public static int PlotThreadRounds = 0;
 	public static int previousLaskuri = 0;
 	public static int backGroundColor;
 	public static int top_o;
 	public static int top_oB;
 	public static double e_scale;
 	/**
 	 * Pixels per ECG sample at a paper speed of 50 mm/s; it stays 0.0 until the paper view is
 	 * first entered.
 	 * Pixels per sample at a paper speed of 50 mm per second, computed in setDefaultScales.
 	 */
 	public static double mm50_s_ecgTimeScale;
 	public static String scaleEcgText;
 	public static String scaleEcgTimeText;
 	public static String scaleHRTimeText;
 	public static int ecgMarkerPosition;
 	/**
 	 * Analysis marker sample indices; the FFT text touch handler resets them to 1 and 50000
 	 * along with marker1_is_given and marker2_is_given.
 	 * Sample indexes of the two user markers; 1 and 50000 are restored when the FFT view is hidden
 	 * without the heart-rate histogram.
 	 */
 	public static int marker1_index;
 	public static double marker1time;
 	public static int marker2_index;
 	public static double marker2time;
 	public static double indexOfRpeak;
 	public static String analysis_time_point_text;
 	/**
 	 * Defaults of 16 px/mm are replaced by xdpi/25.4 and ydpi/25.4 when the paper view is
 	 * entered.
 	 * 3f*16/3 evaluates to 16 pixels per millimetre, and the time and heart rate scaling below are
 	 * built on this value.
 	 * Pixels per millimetre; 16 is only the starting value until setDefaultScales reads the real
 	 * display metrics.
 	 * The 16 px/mm densities and 80 px margins are only defaults; initializeAllVariables replaces
 	 * them with values computed from the display's dpi.
 	 */
 	public static float pixels_per_millimetre_x = 16.0F;
 	/**
 	 * Vertical scale that calculateHRtresholds uses to turn millimetres into pixel heights.
 	 */
 	public static float pixels_per_millimetre_y = 16.0F;
 	/**
 	 * Left and right plot margins in pixels, recomputed as 12 mm and 10 mm at the screen's
 	 * real density.
 	 */
 	public static float leftMargin = 80.0F;
 	public static float rightMargin = 80.0F;
 	/**
 	 * True while the millimetre-paper view is shown; it decides which branch the paper button
 	 * runs and hides the other controls when the screen is set up.
 	 * True while the mm paper view is shown; back clears it and brings the normal buttons and
 	 * readouts back.
 	 */
 	public static boolean mmPaperShown = false;
 	
 	// Raw data processing
 	static int raw = 0;
 	private static int rawB = 0;
 	private static int rawC = 0;
 	static int previous_raw;
 	/**
 	 * Last stored sample, used both for artefact replacement and for the EMG difference.
 	 */
 	private static int previous_rawB;
 	private static int previous_rawC;
 	static int previous_rawPULSE;
 	static int raw_index;
 	private static int raw_indexB;
 	private static int raw_indexC;
 	static int raw_indexPULSE;
 	static int dataIndex1 = 0;
 	static int i2 = 0;
 	private static int i2B = 0;
 	public static int index_apu;
 	public static int index_apuB;
 	public static int index_apuC;
 	public static boolean rriDataAvailable = false;
 	
 	/**
 	 * Only logged when the paper bitmap is drawn; the bitmap itself uses its own fixed 2560 by
 	 * 1550 size.
 	 * Overwritten with the WaveformView size each time processAnalysis runs.
 	 * Screen size in pixels; setDefaultScales replaces these with the real display metrics.
 	 * Placeholder height only; it is overwritten from DisplayMetrics during initialization.
 	 */
 	public static int height = 442;
 	public static int width = 800;
 	public static int scaledWidth = 800;
 	
 	public static int untilA = 10000;
 	public static int untilB = 10000;
 	public static int untilC = 10000;
 	
 	public static int data_length = 0;
 	public static int start_save_data_index = 0;
 	public static int save_data_RRI_index = 0;
 	public static int save_data_GPS_index = 0;
 	
 	public static int REQ_status = 0;
 	
 	public static int data_lengthB = 0;
 	public static int start_save_data_indexB = 0;
 	public static int save_data_RRI_indexB = 0;
 	
 	public static int REQ_statusB = 0;
 	
 	public static int data_lengthC = 0;
 	public static int start_save_data_indexC = 0;
 	public static int save_data_RRI_indexC = 0;
 	
 	public static int REQ_statusC = 0;
 	
 	/**
 	 * Cleared in exitDialog before the map is shown for the track.
 	 * True when the map view should show an existing analysis and false when it should show the
 	 * analysis of current data.
 	 */
 	// If true reads already made analysis file
 	public static boolean read_analysis_file = true;
 	
 	public static int flagECG = 0;
 	public static int flagECGshouldBe = 0;
 	public static int flagRRI = 0;
 	public static int flagRRIshouldBe = 0;
 	
 	// Events and annotations
 	/**
 	 * Beat index of each loaded annotation, parallel to annotationCode_vector; N_event counts the
 	 * valid entries and is capped at 4095 on load.
 	 */
 	public static int[] Event_vector = new int[MAX_EVENTS];
 	public static String[] annotationCode_vector = new String[MAX_EVENTS];
 	public static int N_event = 0;
 	/**
 	 * Annotation lines that hrHandler indexes through the annotation bits packed into
 	 * MainBeatRRI_vector entries.
 	 * Annotation lines as stored in the _ant.txt file, each with a beat index before "##" and a
 	 * code after the last space; sorted before being written.
 	 */
 	public static ArrayList<String> annotationArray = new ArrayList<>();
 	/**
 	 * Starts at −1, which no array index can equal.
 	 * Index of the annotation found at the touch point, or -1 for none; removeAnnotation is
 	 * called only when it is above -1.
 	 */
 	public static int iAnnotationFound = -1;
 	
 	// File reading and writing
 	public static String fileNameECG;
 	public static String fileNameECGB;
 	public static String fileNameECGC;
 	public static String fileNameRRI;
 	public static String fileNameGPS;
 	public static String fileNameACC;
 	public static String fileNameANT;
 	public static boolean splittedECGfiles;
 	/**
 	 * Volatile makes each write visible to other threads without locking, but compound updates
 	 * such as percentageRead++ are still not atomic.
 	 * Declared volatile so a change made on the main thread, such as the clear in threadHandler,
 	 * is seen by a worker thread polling it.
 	 */
 	public static volatile boolean __run = false;
 	/**
 	 * Volatile because it is read in threadHandler and may be written from another thread;
 	 * threadHandler stops the run only when this is true.
 	 */
 	public static volatile boolean ecg_file_was_read = false;
 	public static volatile int percentageRead = 0;
 	public static volatile int wanted_ecg_range = 1;
 	public static volatile int wanted_ecg_rangeB = 1;
 	public static volatile int wanted_ecg_rangeC = 1;
 	/**
 	 * Volatile so a write on one thread is seen by reads on other threads; the paper-save path
 	 * sets it to the progress message.
 	 * Volatile, so a write is visible to every thread that reads it; sendMail resets it to empty and
 	 * copies it into threadModifiedText.
 	 * Declared volatile so a write from one thread is seen by reads on another without extra
 	 * locking.
 	 */
 	public static volatile String progressText;
 	public static ProgressBar progressBar;
 	public static TextView threadModifiedText;
 	public static String reading_data_from_files_text;
 	static String No_recording_text;
 	// File tag is used as a template that is updated when calendar is shifted
 	// yyyy_mm_dd
 	public static String filesTemplate = "";
 	// true when the recorded files are viewed folder by folder:
 	// if yes then calendar is switched to FileView
 	public static boolean folderFileView = false;
 	/**
 	 * Reset to 0 whenever back moves up one folder level in the file list.
 	 */
 	public static int listviewReadFilePosition = 0;
 	/**
 	 * Chooses the storage label shown: "extSD" when true, "intSD" when false.
 	 * When true, findRecordingDates looks on the removable card; it resets this to false and sets
 	 * the label to intSD whenever no card can be used.
 	 */
 	public static boolean useExternalSD = false;
 	/**
 	 * Gate for the storage toggle; cleared on entry and set again 400 ms later by a posted
 	 * Runnable.
 	 */
 	public static boolean okToEnterinternal = true;
 	public static boolean SDstorageSelected = false;
 	
 	// Media
 	public static MediaRecorder mediaRecorder = null;
 	public static MediaPlayer mediaPlayer = null;
 	
 	// Menus and settings
 	// set to true when the initial menu is to be shown:
 	public static boolean userWantsToSeeInitialMenu = false;
 	public static boolean containerWidthSet = false;
 	public static boolean containerReadPersonIDWidthSet = false;
 	/**
 	 * Starts at 10, but onCreate always sets 15.
 	 */
 	public static int numberOfMenuItems = 10;
 	public static int numberOfonDoubleTaps = 0;
 	/**
 	 * Set to true once setupTouchWIndows has applied the button visibility rules.
 	 */
 	private static boolean settingMade = false;
 	
    /**
     * makeNotification overwrites this while recording with the device label it shows.
     */
    public static String BT_status_text = "unconnected";
    public static String BT_status_textB = "unconnected";
    public static String BT_status_textC = "unconnected";
    /*
     * Device number
     */
    // Device number
    public static String deviceNumber = "";
    
    // Profile
    /**
     * Compared against a fixed prefix, suffix and length in detachReadKeyboardPasswordFragment; a
     * match clears user_is_patient.
     */
    public static String passWord = " ";
    /**
     * Most profile strings start as a single space (emailAddress as two) rather than empty,
     * personID as "nnn" and personIDanalysis as null, so a test for no value must compare against
     * these defaults.
     * Defaults to true, so the menu, person-ID and storage toggles do nothing until another
     * part of the program clears it.
     * Starts true and is set false only by the password match; while false, the analyze button
     * offers deletion of the recording when no files are open.
     */
    // if true the screen will contain Patients view of the APP UI
    public static boolean user_is_patient = true;
    public static String firstName = " ";
    public static String lastName = " ";
    public static String telephoneNumber = " ";
    public static String emailAddress = "  ";
    /**
     * Logged on every back press together with inFragment.
     */
    // Näillä identifioidaan puhelinmuistiin tallennettavat tiedostot
    // Person's name & birthday used for file name
    public static String personID = "nnn";
    /**
     * onCreate copies personID into this, so both start as "nnn".
     * Person folder name under SolvoTec/Recordings; findRecordingDates and onSelectDate build
     * paths from it, so it is expected to be set before setUpCalendar runs.
     */
    public static String personIDanalysis = null;
    public static String file_tag = "";
 	
	public static double speed = 0.0;
	
	//Assumed y-value zero offset in pixels
	public static int screen_offset = 700;
	/**
	 * A raw sample equal to this value is drawn at 75% of the view height plus ecg_offset;
	 * ecgScaleDivider raw counts make one millimetre vertically.
	 */
	// ECG y-value zero offset in numbers
	public static int arduino_offset = 8192;
	
	// Multiply data from bluetooth by this before showing on screen
	public static double ecgScale = 1.0;
	/**
	 * Divisor in scaleEcgTimeText, built in onBackPressed.
	 */
	public static double ecgTimeScale = 1.0;
	public static double HRtimeScale = 1.0;
	/**
	 * Divisor turning pixels per millimetre into pixels per ECG count: e_scale =
	 * pixels_per_millimetre_y / ecgScaleDivider, so at 16 px/mm one count spans about 0.129 px.
	 */
	public static double ecgScaleDivider = 124.0909;

 	public static double trickerLatencyFromRpeak = 100.0;
 	public static int ecgStep = 1;
 	
	public static double scaleHRRMSSD = 2.0;

	// Offset for ecg and icg vertical zero value
	public static int ecg_offset = 0;
	public static int ecgb_offset = 0;
  	public static int ecg_offsetMmPaper = 0;  
	

	public static double longPressX = 0;
	public static double longPressY = 0;
	/**
	 * Cleared when back leaves live analysis.
	 */
	public static boolean longIsPressed = false;

    /**
     * Set to true by UARTStatusChangeReceiver on each data broadcast; nothing in this class ever
     * sets it back to false.
     */
    static boolean bDataAvailable = false;

    /**
     * Reset to 0 when a PIN is accepted, so the next connection try starts counting from zero
     * again.
     * Fields without a suffix describe the main device, and those ending in B and C describe the
     * second and third. onCreate clears each group the same way.
     * Reset to 0 whenever a new classic device is picked for channel A or B.
     */
    public static int numberOfBT_connectionAttempts = 0;
    public static boolean BT_connection_attempt_failed = false;
    public static boolean BT_device_name_given = false;
    /**
     * Chooses the Bluetooth branch on exit: false disables the adapters again, true asks the user
     * to re-enable Bluetooth if it is off by then.
     */
    public static boolean BT_was_enabled_on_start = false;
    public static boolean BT_was_checked_on_start = false;
    /**
     * Live analysis on the ECG trace screen is handled only when this and analysisOn are both
     * true.
     * Will indicate the Bluetooth is connected or not
     */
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
	// Default is that the user wants to enable GPS
	public static boolean user_wants_enable_GPS = true;
	
    public static boolean back_was_pressed = false;
	public static boolean mWaveform_is_ready = false;
	public static boolean file_tag_given = false;
	public static boolean variables_initialised = false;
	public static boolean menuIsVisible = false;
	
	/**
	 * Display switches. onStart forces the GPS, distance and speed ones to follow
	 * MainBeatmapWanted.
	 */
	public static boolean showHRchecked = true;
	/**
	 * Gates the HRV readout each time back restores the readouts.
	 */
	// Button listener switch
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
	/**
	 * Settings read by hrHandler: showGPSlocchecked controls map updates, and measuringSlope with
	 * slopeStartAnalysisIndex sets the start point for the slope.
	 * Gates the slope readout; exitDialog also uses it to show the GPS track once, then clears it.
	 */
	public static boolean showGPSlocchecked = true;
    // kilometers travelled using GPS-locations
    public static double km_travelled = 0.0;
	public static double km_mileStone = 1;			 
    // kilometers travelled using GPS-locations
    public static double km_active_travelled = 0.0;
    // kilometers travelled using GPS-locations
    public static double km_active_travelledRange = 0.0;

	    /**
	     * Slope measurement state: the distance resets to 0 and the altitude baseline is captured
	     * when measurement is toggled outside analysis.
	     */
	    public static double metresTravelledForSlope = 0.0;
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

	public static double RMSSD        = 10.0;
	public static double sqrtRMSSD        = 10.0;
	public static double age = 40.0;
	/**
	 * onCreate overrides these defaults with weight 64 and resting HR 60.
	 */
	public static double weight = 76.0;
	public static double personHeight = 180;
	/**
	 * User-entered limits in beats per minute; -1, or any value not above zero, means the computed
	 * default is used instead.
	 */
	// not known, -1
	public static double restingHR = -1.0;
	// not known, -1
	public static double aerobicHR = -1.0;
	// not known, -1
	public static double unaerobicHR = -1.0;
	// not known, -1
	public static double maximumHR = -1.0;
	/**
	 * Effective limits, written by calculateHRtresholds.
	 */
	public static double restingHRcalculated = 60;
	public static double aerobicHRcalculated = -1;
	public static double unaerobicHRcalculated = -1;
	public static double maximumHRcalculated = -1;

	/**
	 * Pixel heights of the zone boundaries, recomputed by calculateHRtresholds; these starting
	 * values hold only until it first runs.
	 */
	public static int palauttava = 100;
	public static int perus = 110;
	public static int aerobic = 120;
	public static int unaerobic = 130;
	public static int maxHRd = 140;
    /**
     * The sums are paired with the counts next to them, so a mean is sum divided by count: 1200
     * over a count of 10 gives 120. A zero count must be ruled out before dividing.
     */
    public static double HR_active_sum = 0.0;
	public static int HR_active_count = 0;
    public static double HR_orto_rest1_sum = 0.0;
  	public static int HR_orto_rest1_count = 0;
    public static double HR_orto_rest2_sum = 0.0;
  	public static int HR_orto_rest2_count = 0;
    public static double HR_orto_stand_sum = 0.0;
  	public static int HR_orto_stand_count = 0;
    public static double HR_orto_rest1_RMSSD = 0.0;
    public static double HR_orto_rest2_RMSSD = 0.0;
    public static double HR_orto_stand_RMSSD = 0.0;
  	// heart rate and RMSSD values written to the orto file:
  	public static double HRr1 = 0;
  	/**
  	 * The six values below are written in the order HRr1, RMSSDr1, HRr2, RMSSDr2, HRs, RMSSDs,
  	 * each with one decimal.
  	 */
  	public static double RMSSDr1 = 0;
  	public static double HRr2 = 0;
  	public static double RMSSDr2 = 0;
  	public static double HRs = 0;
  	public static double RMSSDs = 0;
  	public static boolean wants_to_see_orto = false;

  	public static int sex = 2;
    public static double kcal = 0.0;
	public static double MET = 1;			 	// Metabolic Equivalent of Task, dimensionless

	public static String kcal_text = "kcal";
	
	/**
	 * Indexed by beat number modulo 50000, so the buffers wrap after 50000 beats instead of
	 * overflowing.
	 * A reset writes 60 here, 10 into RMSSD_vector and 200 into PulseTransitTime_vector for each
	 * beat.
	 * Each of these buffers has 50002 slots, so valid indexes are 0 to 50001 and anything higher
	 * throws ArrayIndexOutOfBoundsException. At 2 bytes per short each short array takes 100004
	 * bytes, each int array 200008 and each long array 400016, all allocated when the class loads.
	 * Per-beat ring buffers holding plot-scaled values. They are always indexed modulo 50000, so
	 * the two extra slots are never reached through those indexes.
	 */
	// HR, index 0 to 50000+1
	public static short HR_vector[] = new short[MainBeatMAX_BEATS+2];
	public static short RMSSD_vector[] = new short[MainBeatMAX_BEATS+2];
	public static short[] BloodPressure_vector = new short[MainBeatMAX_BEATS + 2];
	public static int[] PulseTransitTime_vector = new int[MainBeatMAX_BEATS + 2];
 	public static double pulseTransitTime   = 0;
	public static String pulseTransitTimeText = " ";
	public static double previousindexOfRpeak = 0;
	// this is true when Blood Pressure is availabe from pulse transit time:
	public static boolean pulseTransitTimeIsAvailable = false;
    
	/**
	 * Beat timestamps indexed modulo 50000 like MainBeatRRI_vector; their differences set the
	 * horizontal spacing of the heart-rate trend.
	 */
	public static long longTime_HR_vector[] = new long[MainBeatMAX_BEATS+2];
  	public static long[] longTime_GPS_vector  = new long[50002];
 	 
	public static int indexHRRaw = 0;
	/**
	 * Fixed at 100 entries, so an index into it must stay between 0 and 99.
	 */
	public static int[] rawHR_vector    = new int[100]; 		

	public static boolean set_data_ready = true;
	public static boolean HR_data_ready = true;

	/**
	 * True while analysis is shown; back clears it when it leaves live analysis.
	 */
	// Check if we are in analysis mode
	// Analysis tools
	public static boolean analysisOn = false;	  		 
	public static boolean data_saved = false;	  		 
	// this is set True if the ECG signal is being read from file and not from the heart rate device
	public static boolean file_ECG_is_being_read = false;	  		 
	public static boolean file_ECG_was_read = false;	  		 
	public static boolean recording_just_started = false;	  		 
	/**
	 * Cleared each time appendResultsFile runs.
	 */
	public static boolean stopRecordingPressed = false;	  		 
	public static int save_data_index = 0;					 // = max index of Heart Rates in use 
	public static int save_data_indexB = 0;					 // = max index of Heart Rates in use 
	public static int save_data_indexC = 0;					 // = max index of Heart Rates in use 
	public static int save_RRIdata_index = 0;				 // = max index of RRI in use 

	/**
	 * Starts at 30 * 80 = 2400; the B and C copies below take this value when the class loads.
	 * Latest analysis position per channel; 2400 is three screen widths at the default width 800,
	 * matching how case 10 places analysis_mista three widths behind the index.
	 */
	public static int analysis_data_index = 30 * 80;
	public static int analysis_data_indexB = analysis_data_index;
	public static int analysis_data_indexC = analysis_data_index;
	/**
	 * The statistics, map and SMS buttons set 42, 41 and 44 before processAnalysis; stopping a
	 * recording sets 43.
	 * exitDialog sets 43 before showing the map.
	 * The value 40 routes processAnalysis to reading recorded files; any other value opens the map
	 * activity.
	 */
	// 40, 41, 42, 43, 44 / View ECG,...
	public static int analysisMode = 40;
	
	/**
	 * Start of the analysed window, kept width * 3 samples before the matching
	 * analysis_data_index.
	 */
	// location mista
	public static int analysis_mista = 0;					 // = phase shift when showing ECG-signal
	// = phase shift when showing ECG-signal
	public static int analysis_mistaB = analysis_mista;
	// = phase shift when showing ECG-signal
	public static int analysis_mistaC = analysis_mista;

	public static String HR_ave_text = "";
	public static String HR_percentage_text = "";
	public static String HR_ave_active_text = "";
	public static String MET_text = "";
 	
	public static double sweepSpeedHRindex = 0;
	public static double sweepSpeedECGindex = 0;

	// Double finger stretch and pinch and then unpinch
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
	    
	    /**
	     * Cleared to 0.0 together with the FFT markers when the FFT text is dismissed.
	     */
	    public static double previousLongPressX = 0.0;
	// RRI vectorin kohta
	public static int analysisBeat = 0;
	public static int oldAnalysisBeat = 0;
 
	public static boolean double_tapped =false;
	public static boolean enlarged_ecg_time_scale_wanted =false;
	/**
	 * Marker and FFT readiness flags, all cleared when the FFT text is dismissed while no
	 * heart-rate histogram is shown.
	 * These three flags are cleared together when back leaves live analysis, so the next analysis
	 * starts with no markers and no FFT.
	 */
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
	/**
	 * files_are_open makes the stop button visible outside analysis; fileANT_is_open lets the
	 * event button open the event list while BT2 is connected.
	 */
	public static boolean FFT_is_ready = false;
	
	/**
	 * Platform line separator put after each written line.
	 */
	public static String newline = System.getProperty("line.separator");   // \n tai \r\n
	
	/**
	 * The _snc stream gets its header and is closed inside openFiles; the _ant stream stays open
	 * for other writers.
	 */
	public static FileOutputStream fosSNC = null;
	public static FileOutputStream fosANT = null;
	/**
	 * Up to 100 ECG streams; each slot is null until a stream is stored there.
	 * One slot per numbered ECG file; writeDataIntoFile closes all 100 slots and probes the
	 * numbered files 1 to 99.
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
	

	/**
	 * Decides whether the Stop button is shown and whether back opens the stop dialog instead of
	 * the initial menu.
	 * Set to true only at the end of the try block in openFiles; onExitSolvoTec calls
	 * close_Files only while it is true.
	 */
	// is recording
	public static boolean files_are_open =false;
	public static boolean fileSNC_is_open =false;
	public static boolean fileANT_is_open =false;
	
	public static boolean closeFiles = false;
	public static boolean continuationRecordingWanted = false;
	
	public static String elapsed_time_text = "";
	public static String active_time_text = "";
	
	/**
	 * Only some of these views are null-checked before use in onBackPressed.
	 */
	// Views
	//UI variables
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

	// Interval marker buttons and their positions
	public static Button OnsetPButton = null;
	public static Button EndPButton = null;
	public static Button OnsetQRSButton = null;
	public static Button EndQRSButton = null;
	public static Button EndTButton = null;

	/**
	 * close_Files resets this to the localized START text when the recording is not continued.
	 */
	public static String StartStopButtonText = "Start"; 
	public static boolean startStopButtonWasPressed = false;
	public static boolean ecg_thread_started = false;
	static boolean setProgressBarVisible = true;

	public static int ecgMarker = 0;  // time marker 
  
 	/**
 	 * Interval marker positions; every path that hides the interval buttons also resets all
 	 * five to 0.
 	 * The five marker positions are reset to 0 by every attach method and whenever the interval
 	 * buttons are hidden.
 	 * These interval markers are reset to 0, together with IntervalsButtonShowed, whenever
 	 * recording starts or files are chosen.
 	 */
 	public static int onsetP = 0;
	public static int endP = 0;
	public static int onsetQRS = 0;
	public static int endQRS = 0;
	public static int endT = 0;
	/**
	 * Remembers whether the interval marker buttons were open, so setting up the screen again
	 * restores their state.
	 * Cleared when back hides the interval buttons.
	 */
	public static boolean IntervalsButtonShowed = false ;

	public static double ecgMarkerTime = 0; 
	/**
	 * Each TextView pairs with a private text field; setIntervalsButtonsVisibility copies the field
	 * into the view and empties both when the buttons are hidden.
	 */
	public static TextView durationPText = null;
	public static TextView  intervalPRText = null;
	public static TextView  durationQRSText = null;
	public static TextView  intervalSTText = null;
	public static TextView  QTcText = null;
	
	/**
	 * While null, makeNotification still builds a notification but never posts it.
	 */
	static private NotificationManager notificationManager = null;

	/**
	 * Both fragments are created on first use and reused on later calls.
	 * Fragments are held in static fields, so each reference lives as long as the class does.
	 */
	// For file and person selection
	private static ReadFileFragment rf_fragment=null;

  /**
   * Each fragment is created once on first use and then reused, so a later attach puts the same
   * instance back into its frame.
   */
  private static MenuListFragment ml_fragment = null;

		/**
		 * Created once and kept in a static field, so every later opening of the event list reuses
		 * the same fragment instance.
		 */
		private static EventListFragment el_fragment = null;
  private static ReadKeyboardFiletagFragment readFiletag_fragment = null;
  private static ReadKeyboardProfileFragment readProfile_fragment = null;
  private static ReadKeyboardProfileItemFragment RKPIfragment = null;
  private static InitialMenuFragment initialMenu_fragment = null;
  private static android.app.FragmentTransaction MapFragmentTransaction = null;
  private static MyMapFragment map_fragment = null;
  private static ReadPersonIDFragment id_fragment =  null;
  
  private static ReadKeyboardPasswordFragment Passwordfragment = null;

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
					if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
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


	// Listener of BLE UART service: UartBroadcastReceiver's work, then this one's
	private static final BroadcastReceiver UARTStatusChangeReceiver = new UartBroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
			String action = intent.getAction();
				
			// Each action is checked in its own if, and state changes are posted to the UI thread.
			// A connect event reads mDevice, so mDevice must be set before the connection
			// completes.
			if (action.equals("CO")) {
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BT2_connected = true;
						address = mDevice.getAddress();
					}
				});
			}
			if (action.equals("DC")) {
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BT2_connected = false;
						address = "";
					}
				});
			}
			if (action.equals("DA")) {		
				// The payload is copied into a final local before posting so the Runnable can use
				// it after onReceive returns.
				final byte[] txValue = intent.getByteArrayExtra("DA");
				
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Decodes the payload as UTF-8 and logs it one character at a time;
							// decoding errors are only logged.
							String text = new String(txValue, "UTF-8");
							for (int i = 0; i < text.length(); ++i) {
								char ch = text.charAt(i);
								Log.v("UARTreverse",ch+" ");
							}
						} catch (Exception e) {
							Log.e("SolvoTec", e.toString());
						}
					}
				});
			}
		}
	};

	public static final Handler mHandler = new MonitorMessageHandler();
    
    /**
     * Built with no Looper argument, so it runs on the looper of the thread that first loads this
     * class; it dereferences instance, progressBar and threadModifiedText, which must be set
     * before messages arrive.
     */
    public static final Handler mHandlerB = new Handler()
    {
    	
		@Override
    	public void handleMessage(Message msg)
    	{
			
			switch (msg.what)
			{
			    case MESSAGE_DEVICE_NAME: // device name
			    	
			    	mConnectedDeviceNameB = msg.getData().getString("device_name");
			    	Toast.makeText(instance.getApplicationContext(), "Device " + mConnectedDeviceNameB + " connected", Toast.LENGTH_SHORT).show();
			    	break;
			    	
			    case MESSAGE_TOAST: // toast
			    	
			    	Toast.makeText(instance.getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
					break;
		
			    case MESSAGE_STATE_CHANGE: // state change
			    	
			    	switch (msg.arg1)
			    	{
					    case 3: // connected

					    	BT2_connectedB = true;
					    	BT_status_textB = mConnectedDeviceNameB;

					    	// A connected device whose name starts with "ST" switches read
					    	// handling to the sports-tracker packet format.
					    	if(mConnectedDeviceNameB.startsWith("ST")) SportsTrackerInUse = true;
					    	else SportsTrackerInUse = false;

							file_ECG_is_being_read = false;
							file_ECG_was_read = false;					    	

					    	MainBeatcurrent_ecg_range = 1;
					    	// Clears the twenty sports-tracker display slots so stale values from
					    	// a previous device do not remain.
					    	for(int i = 0; i < 20; i++) ST_text[i] = "";
					    	threadModifiedText.setVisibility(View.GONE);
					    	progressBar.setVisibility(View.GONE);
					    	threadModifiedText.setText("");
							numberOfBT_connectionAttempts = 0;
							MainBeatdataAvailableInMemory  = true;
					    	break;
						    
					    case 2: // connecting
					    	
					    	BT2_connectedB = false;
					    	BT_status_textB = instance.getResources().getString(R.string.connecting);

							// setProgressBarVisible only controls whether the connecting views are
							// shown; the status text is updated either way.
							if(setProgressBarVisible)
							{
					    	threadModifiedText.setVisibility(View.VISIBLE);
					    	progressBar.setVisibility(View.VISIBLE);
							}
					    	else
					    	{
					    	threadModifiedText.setVisibility(View.GONE);
					    	progressBar.setVisibility(View.GONE);
					    	}
					    	threadModifiedText.setText(instance.getResources().getString(R.string.Connection_attempt) + " #" + String.valueOf(numberOfBT_connectionAttempts) + ": " + mConnectedDeviceNameB);
					    	break;
		
					    case 0: // none
		
					    	BT2_connectedB = false;
					    	// A reconnect happens only if an adapter exists, the last attempt
					    	// failed, a device name was given, Bluetooth is on, and neither
					    	// analysis nor a back press is active. The failed flag is cleared
					    	// first so one failure yields one new attempt.
					    	if(mBluetoothAdapterB != null)
					    	{
					    		if ((BT_connection_attempt_failedB == true))
					    		{
					    			if (BT_device_name_givenB == true)
					    			{
					    				if(mBluetoothAdapterB.isEnabled())
										{
					    					if(      (analysisOn == true) || (back_was_pressed == true)) {/*DO NOTHING*/}
					    					else
					    					{
							    				BT_connection_attempt_failedB = false;
				
							    				numberOfBT_connectionAttempts++;
												mRfcommClientB.connect(deviceB);
					    					}
										}
					    			}
					    		}
					    	}
					    	break;
		
					    }
				    break;
			    
			    case MESSAGE_READ: // read
			    	byte[] stringBufRead = (byte[]) msg.obj;
					data_lengthB = msg.arg1;
					
					REQ_statusB = 0;
					int x = 0;
					
					// Sports-tracker packets of 15 bytes or more carry a heart value; shorter ones
					// are ignored.
					if(SportsTrackerInUse)
					{
	
			    		rawB = 0;
						
			    		if(data_lengthB > 14)
						{
				    		new_time_ST = SystemClock.elapsedRealtime();
				    		
							ST_text[0]=String.valueOf(new_time_ST - old_time_ST);
            		
							// Byte i goes to slot (i+1) % 20, so packets longer than 19 bytes wrap
							// over slot 0 and the timing text.
							for(int i = 0; i < data_lengthB; i++) ST_text[(i+1) % 20] = String.valueOf(stringBufRead[i]);
							
				    		old_time_ST = new_time_ST;
	            		
							// Takes byte 5 when byte 0 has its high bit set, otherwise byte 4.
							// Adding 256 to values up to 0 makes the byte unsigned, and a zero
							// byte becomes 256. Example: byte -100 becomes 156, which passes the
							// 25..230 range, and 60000/156 gives 384.
							if(stringBufRead[0] < 0){rawB = stringBufRead[5];}
							else{rawB = stringBufRead[4];}
	            		
							if(rawB <= 0){rawB = rawB + 256;}
	            		
							if((rawB > 25) && (rawB < 230))
							{
								rawB = 60000 / rawB;
								WaveformView.set_HR_dataB(rawB);
							}
						}
					}
					else
					{
	
						// Bytes with a clear low bit are data bytes; a byte with the low bit set
						// is a tag whose low nibble names the channel of the two data bytes before
						// it.
						for(x = 0; x < data_lengthB; x++)
						{
							if((stringBufRead[x] & 0b00000001) != 1)
							{
								// If more than two data bytes arrive before a tag, the later ones
								// overwrite the earlier ones alternately.
								rawApuB[i2B++ % 2] = stringBufRead[x];
							}
							else
							{
								if((stringBufRead[x] & 0b00001111) == 0b00000001)
								{
									//ECG-data
									rawApuB[0] = (byte) (rawApuB[0] >> 1);
									// Drops each data byte's flag bit to form a 14-bit value,
									// ([0]>>1)<<7 | ([1]>>1). Example: bytes 0x12 and 0x34 give
									// 0x0934 = 2356, then 1178.
									rawB = (short) (((short) ((rawApuB[1])&0x00FF)) | (short) (rawApuB[0] << 8));
	
									rawB = rawB >> 1;
	
									rawApuB[0] = 0;
									rawApuB[1] = 0;
									i2B = 0;

									// Artefact check starts after the first 101 saved samples. A
									// jump above 1800 (2800 when the previous sample exceeded
									// 2800), or a negative value, is replaced by the previous
									// sample. At most five replacements happen in a row; the sixth
									// is kept and the counter resets. Example: previous 1000 and
									// new 3000 differ by 2000, so 1000 is stored.
									if(MainBeat_save_data_indexB > 100)
									{
										int treshold = 1800;
										if(previous_rawB > 2800) treshold = 2800;
										if((Math.abs(rawB-previous_rawB) > treshold) || (rawB < 0))
										{
											//Artefact --> Replace with previous rawB value
											if(raw_indexB < 5)
											{
												rawB = previous_rawB;
												raw_indexB = raw_indexB + 1;
											}
											else raw_indexB = 0;
				             		    
										}
										else raw_indexB = 0;

									}
									bDataAvailableB = true;
								}
								else if((stringBufRead[x] & 0b00001111) == 0b00000101)
								{
									//x-Acc
									rawApuB[0] = (byte) (rawApuB[0] >> 1);
									rawB = (short) (((short) ((rawApuB[1])&0x00FF)) | (short) (rawApuB[0] << 8));
	
									rawB = rawB >> 1;
	
									rawApuB[0] = 0;
									rawApuB[1] = 0;
									i2B = 0;
	
									// Values above 2047 are taken as negative over 8192 counts.
									// For example, 8190 becomes -2, which is stored as 2046.
									if(rawB > 2047){
									    rawB = rawB - 8192;
									  }

									if(Math.abs(rawB) < 2049){
										    // x and y write into the current accIndex slot and
										    // only z advances it, so each frame needs x and y
										    // before z.
										    xAccelerationVector[accIndex % MAX_ACCELERATION_SAMPLES] = (short)  (rawB+2048);
											   
										 if(accIndexActual>1)
										{
											for(int n = 4; n > 0; n--)
											{
												xInputSamples[n] = xInputSamples[n-1];
												xOutputSamples[n] = xOutputSamples[n-1];
											}
											
											xInputSamples[0] = rawB;

											// Direct-form recursion: new output = sum of
											// ACoef[n]*input[n] minus sum of BCoef[n]*output[n]
											// for n from 1 to 4.
											try{xOutputSamples[0] = ACoef[0]*xInputSamples[0];}
											catch(Exception e){}

											for(int n = 1; n <= 4; n++)
											{
												try{xOutputSamples[0] += ACoef[n]*xInputSamples[n] - BCoef[n]*xOutputSamples[n];}
												catch(Exception e){}
											}

											// Min and max tracking waits for 40 samples so the
											// filter can settle first.
											if(accIndexActual>40) 
												{
												 if(xOutputSamples[0] > xMaxAcceleration) xMaxAcceleration = xOutputSamples[0];
													else
												  if(xOutputSamples[0] < xMinAcceleration) xMinAcceleration = xOutputSamples[0];
												 
												 
				
												 // A step is an upward crossing across the last four
												 // outputs (two at or below zero, then two at or
												 // above) with a swing above 200 since the previous
												 // step. The step resets the swing tracking.
												 if((xOutputSamples[0] > 0) && (xOutputSamples[1] >= 0) && (xOutputSamples[2] <= 0) && (xOutputSamples[3] < 0) && (xMaxAcceleration-xMinAcceleration > 200))
												    {
														 N_Steps++;
														 xMaxAcceleration = -5000;
														xMinAcceleration = 5000;
														  
												    	NxAccZeroCrossing++;
	
												    	if(NxAccZeroCrossing >= 4){ //Get the 4 last zerocrossings
	
											    			newxStepTime = System.currentTimeMillis();
											    			long x_dT = (newxStepTime - oldxStepTime);
											    			// Four crossings over x_dT milliseconds give
											    			// 60000/(x_dT*0.25), rounded. Example: 2000 ms gives
											    			// 60000/500 = 120.
											    			if(x_dT > 0) xCadence_text = String.valueOf((int)((15000*4)/(x_dT*0.25) + 0.5));
														 
											    			previousxZeroCrossingIndex = accIndexActual;
											    			NxAccZeroCrossing = 0;
											    			oldxStepTime = newxStepTime;
	
												    	}
												    	
												    }
												} 

											// Clears the cadence once 250 samples pass without a
											// fourth crossing.
											if((accIndexActual - previousxZeroCrossingIndex) > 250) xCadence_text = "";

										}
										
									}
									rawB = 0;

								}
								else if((stringBufRead[x] & 0b00001111) == 0b00000111)
								{
									//y-Acc
									rawApuB[0] = (byte) (rawApuB[0] >> 1);
									rawB = (short) (((short) ((rawApuB[1])&0x00FF)) | (short) (rawApuB[0] << 8));
	
									rawB = rawB >> 1;
	
									rawApuB[0] = 0;
									rawApuB[1] = 0;
									i2B = 0;
	
									if(rawB > 2047){
									    rawB = rawB - 8192;
									  }

									if(Math.abs(rawB) < 2049){
										    yAccelerationVector[accIndex % MAX_ACCELERATION_SAMPLES] = (short)  (rawB+2048);
										 }
									rawB = 0;

								}
								else if((stringBufRead[x] & 0b00001111) == 0b00001001)
								{
									//z-Acc
									rawApuB[0] = (byte) (rawApuB[0] >> 1);
									rawB = (short) (((short) ((rawApuB[1])&0x00FF)) | (short) (rawApuB[0] << 8));
	
									rawB = rawB >> 1;
	
									rawApuB[0] = 0;
									rawApuB[1] = 0;
									i2B = 0;
	
									if(rawB > 2047){
									    rawB = rawB - 8192;
									  }

									if(Math.abs(rawB) < 2049){
										    zAccelerationVector[accIndex % MAX_ACCELERATION_SAMPLES] = (short)  (rawB+2048);
											// The z sample completes the frame, so the file write
											// and both index increments happen only here and only
											// for in-range z values.
											writeAccDataIntoFile(accIndex);
											accIndex++;
											accIndexActual++;
											 
										 }
									rawB = 0;

								}
								else if((stringBufRead[x] & 0b00001111) == 0b00000011)
								{
									//Pulse-data
	
									rawApuB[0] = (byte) (rawApuB[0] >> 1);
									rawB = (short) (((short) ((rawApuB[1])&0x00FF)) | (short) (rawApuB[0] << 8));
	
									rawB = rawB >> 1;
	
									rawApuB[0] = 0;
									rawApuB[1] = 0;
									i2B = 0;
	            		
									// Pulse values are forwarded only when strictly between 240
									// and 3000.
									if((rawB > 240) && (rawB < 3000))
									{
										WaveformView.set_HR_dataB(rawB);
									}
            		
									rawB = 0;
	
								}
							}
								
			             // The stored value is whatever rawB holds at this point; the
			             // accelerometer and pulse branches zero it first.
			             if(bDataAvailableB == true)
			             {
			            	 MainBeatECG[MainBeatSartECGBindex + (MainBeat_save_data_indexB++ % MainBeatMAX_ECG_SAMPLES)] = (short) rawB;

			            	 int differB = Math.abs(rawB-previous_rawB);
			            	 // Exponential average of sample-to-sample change, ignoring jumps of
			            	 // 1000 or more. Example: average 10 and change 20 give 10.15, which
			            	 // reports as 20.
			            	 if(differB < 1000)emgBampl = 0.985*emgBampl + 0.015*differB;
			            	 emgBamplitude = (int)(2 * emgBampl + 0.5);
                             previous_rawB = rawB; 			

			            	 rawB = 0;
			            	 bDataAvailableB = false;

			             }

						}
					}
					break;
			}
    	}
	};

        /**
         * Filled in onCreate. getDefaultSensor returns null for mPressure on a device without a
         * pressure sensor.
         */
        private SensorManager mSensorManager;
        private Sensor mPressure;
        protected PowerManager.WakeLock mWakeLock;

        /**
         * Kept as a field because the delayed connect in case 101 reads it after onActivityResult has
         * returned.
         */
        String deviceTimoAddres = null;
        public final int stateMP_Pausing = 3;
        /**
         * Month and year last shown in the calendar, kept by onChangeMonth; initialYear zero means
         * none yet, so the current month is used.
         */
        private static int initialMonth = 0;
        private static int initialYear = 0;

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

      // File name options
        /**
         * Sorted names of the selected person's recordings, refilled by findRecordingDates;
         * onSelectDate counts the entries whose names start with filesTemplate.
         */
        public static ArrayList<String> my_file_list = new ArrayList<String>();
        public static SolvoTec getContext()
        {
            return instance;
        }

        /**
         * Publishes the newest activity object to the static handlers, which use it for string
         * resources and toasts; a later instance replaces it.
         */
        public SolvoTec(){
            instance = this;

            }

        /**
         * Refreshes the display for the beat at analysisBeat; every per-beat array is read at
         * analysisBeat % 50000 so the index wraps like a ring.
         */
        public static Handler hrHandler = new Handler() {
          @Override
          public void handleMessage(Message msg) {

              heartRatetextView.setText(String.valueOf(HR));
              HRVtextView.setText(String.valueOf(RMSSDint));
              bloodPressuretextView.setText(String.valueOf(convertPTTtoBPAnalysis(PulseTransitTime_vector[analysisBeat % 50000])));

              // Bits 27-28 hold how many annotations belong to this beat; the block runs only when
              // that count is nonzero.
              if ((MainBeatRRI_vector[analysisBeat % 50000] & 0x18000000) > 0) {
                   // annotation index is kept in bits 16-26, number of annotations in bits 27-28
                   int e = (MainBeatRRI_vector[analysisBeat % 50000] >> 16) & 0x7ff;
                   int numberOfSameIndex = (MainBeatRRI_vector[analysisBeat % 50000] >> 27) & 0x03;
                   String annoText = "";
                   boolean audioAnnotation = false;
                   String audioNumber = "";
                   // Reads consecutive annotation lines starting at index e, stopping at the
                   // count, at three lines, or at the end of annotationArray, whichever comes
                   // first.
                   for (int m=0; (m < numberOfSameIndex) && (m < 3) && (e < annotationArray.size()); m++,e++) {
                       String line = annotationArray.get(e);
                       int hashc = line.lastIndexOf("##");
                       int hasha = line.lastIndexOf("#$");
                       // A marker counts only if it is not at position 0 and at least two
                       // characters follow it. For example, "12#$hello" has hasha=2 and length 9 >
                       // 5, so "hello" is shown and the audio number is "12".
                       if ((hashc > 0) && (line.length() > (hashc + 3))) {
                           annoText = annoText + line.substring(hashc + 2, line.length()) + "\r\n";
                       } else if ((hasha > 0) && (line.length() > (hasha + 3))) {
                           annoText = annoText + line.substring(hasha + 2, line.length()) + "\r\n";
                           audioAnnotation = true;
                           // When several audio lines appear, only the number from the last one is
                           // kept and played.
                           audioNumber = line.substring(0, hasha);
                       }
                   }
                   annotationTextView.setText(annoText);
                   annotationTextView.setVisibility(View.VISIBLE);
                   if (audioAnnotation) {
                       // Builds the voice file name from the RRI file name; for example,
                       // "x_rri.txt" with audio number "12" becomes "x_12.3gp".
                       String voiceFile = fileNameRRI.replace("_rri.txt","_" + audioNumber + ".3gp");
                       WaveformView.makeVoiceComment(voiceFile);
                   }
              }
              else {
                  annotationTextView.setText("");
                  annotationTextView.setVisibility(View.GONE);
              }

              if (mMap != null && showGPSlocchecked) {
                  double longit = SolvoTec.longitude_vector[analysisiGPS];
                  double latit = SolvoTec.latitude_vector[analysisiGPS];
                  // The old marker is removed first so that only one position marker stays on the
                  // map.
                  if (WaveformView.mMarker != null) {
                      WaveformView.mMarker.remove();
                  }
                  LatLng coordinate = new LatLng(latit, longit);
                  CameraUpdate myLocation = CameraUpdateFactory.newLatLngZoom(coordinate, zoomLevel);
                  mMap.moveCamera(myLocation);
                  WaveformView.mMarker = mMap.addMarker(new MarkerOptions()
                                                                  .position(new LatLng(latit, longit))
                                                                  .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_sydan_kierretty)));
                  if (measuringSlope) {
                      // Both differences are measured from the sample where slope measurement
                      // started, wrapped with % 50000 like the other per-beat indices.
                      double altitudeDiff = altitude_vector[analysisiGPS] - altitude_vector[slopeStartAnalysisIndex % 50000];
                      double metresTravelledForSlope = km_travelled_vector[analysisiGPS] - km_travelled_vector[slopeStartAnalysisIndex % 50000];
                      // A zero distance is skipped, because dividing by it would give an Infinity
                      // or NaN slope.
                      if (metresTravelledForSlope != 0) {
                           // Altitude is in metres and distance in the km vector's units, so
                           // 0.1*alt/dist gives a percentage. For example, 20 m over 0.5 gives
                           // 4.0%, shown with dist=500m.
                           double slope = 0.1 * altitudeDiff / metresTravelledForSlope;
                           // Negative values already carry a minus sign from formatting; only
                           // positive and zero slopes get an explicit "+".
                           if (slope < 0) {
                               SlopeTextView.setText(" " + String.format("%.1f", slope) + "%  diff=" + String.format("%.0f", altitudeDiff) + "m  dist=" + String.format("%.0f", 1000 * metresTravelledForSlope) + "m ");
                           } else {
                               SlopeTextView.setText(" +" + String.format("%.1f", slope) + "%  diff=" + String.format("%.0f", altitudeDiff) + "m  dist=" + String.format("%.0f", 1000 * metresTravelledForSlope) + "m ");
                           }
                           SlopeTextView.setBackgroundColor(0xAA888888);
                      }
                  }
              }
          }
        };

    /**
     * Handles Bluetooth messages: what=1 is a state change (arg1 3, 2 or 0), 2 is a data buffer of
     * arg1 bytes in obj, 4 is a device name and 5 is a toast.
     */
    private static final Handler mHandlerC = new Handler() {
            @Override

            public void handleMessage(Message msg) {
                byte[] readBufC;
                int i;
                switch (msg.what) {
                    case MESSAGE_STATE_CHANGE: // state change
                        switch (msg.arg1) {
                            case 3: // connected
                                BT2_connectedC = true;
                                BT_status_textC = mConnectedDeviceNameC;
                                // This relies on mConnectedDeviceNameC having already been set by
                                // a device-name message (what=4).
                                if (mConnectedDeviceNameC.startsWith("ST")) // SportsTracker HR monitor
                                   SportsTrackerInUse = true;
                                else
                                   SportsTrackerInUse = false;
                                // A new connection replaces any file-based data, so the
                                // file-reading flags are cleared and the buffer is marked as
                                // holding live data.
                                file_ECG_is_being_read = false;
                                file_ECG_was_read = false;
                                MainBeatcurrent_ecg_range = 1;
                                for (int k = 0; k < 20; k++)
                                       ST_text[k] = ""; // clear ST array
                                threadModifiedText.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                threadModifiedText.setText("");
                                MainBeatdataAvailableInMemory = true;
                                break;
                            case 2: // connecting
                                BT2_connectedC = false;
                                BT_status_textC = instance.getResources().getString(R.string.connecting);
                                threadModifiedText.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                threadModifiedText.setText(BT_status_textC + " " + mConnectedDeviceNameC);
                                break;
                            case 0: // not connected
                                BT2_connectedC = false;
                                BT_status_textC = instance.getResources().getString(R.string.unconnected);
                                // Reconnects only when the adapter exists and is enabled, a
                                // previous attempt failed, a device name was given, no analysis is
                                // running and back was not pressed; otherwise nothing happens.
                                if ((mBluetoothAdapterC == null) || (!BT_connection_attempt_failedC) || (!BT_device_name_givenC) || (!mBluetoothAdapterC.isEnabled()) ||
                                        (analysisOn) || back_was_pressed) {
                                }
                                else  {
                                    // retry the failed connection attempt
                                    BT_connection_attempt_failedC = false;
                                    mRfcommClientC.connect(deviceC);
                                }
                                threadModifiedText.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                        }
                        break;
                    case MESSAGE_READ: // data read
                        readBufC = (byte[]) msg.obj;
                        data_lengthC = msg.arg1;
                        REQ_statusC = 0;
                        // Packets from a device whose name starts with "ST" are handled here and
                        // end with break, skipping the ASCII parser below.
                        if (SportsTrackerInUse) {
                            rawC = 0;
                            if (data_lengthC > 14) { // received ST data ok
                                new_time_ST = SystemClock.elapsedRealtime();
                                // Slot 0 holds the milliseconds since the previous packet, and the
                                // bytes fill slots 1 onward. The index wraps modulo 20, so in a
                                // 20-byte packet the last byte overwrites slot 0.
                                ST_text[0]= String.valueOf(new_time_ST - old_time_ST);
                                for (i=0; i<data_lengthC; i++)
                                    ST_text[(1 + i) % 20] = String.valueOf(readBufC[i]);
                                old_time_ST = new_time_ST;
                                // The heart-rate byte is read at offset 5 when the first byte is
                                // negative, and at offset 4 otherwise.
                                if (readBufC[0] < 0) {
                                    rawC = readBufC[5];
                                }
                                else {
                                    rawC = readBufC[4];
                                }
                                // Converts the signed byte to 0-255; for example, -56 becomes 200.
                                // A zero byte becomes 256 and is then rejected by the range check.
                                if (rawC <= 0) rawC = rawC + 256;
                                if ((rawC > 25) && (rawC < 230)) {
                                    // Only rates between 26 and 229 are kept and turned into an
                                    // interval by dividing 60000; for example, 120 gives 500.
                                    rawC = 60000 / rawC;

                                    mWaveform.set_HR_dataC(rawC);
                                }

                            }
                            break;
                        }
                        // Converts the ASCII characters in place, so the buffer passed in msg.obj
                        // is changed. Digits become 0-9, and 'b', 't', 'x', 'y', 'z' become 50,
                        // 68, 72, 73, 74.
                        for (i = 0; i < data_lengthC; i++) {
                            readBufC[i] = (byte) (readBufC[i] - 48);  // muunnetaan numero ascii-merkistä binäärilukuun
                        }
                        // rawC is static and is not reset per message, so a number split across
                        // two reads keeps building up. Characters that are neither digits nor the
                        // listed letters are ignored.
                        for (i = 0; i < data_lengthC; i++) {
                            if ((readBufC[i] >= 0) && (readBufC[i] < 10)) {
                                rawC = 10 * rawC + readBufC[i];   // vastaanotettu numero
                            } else if (readBufC[i] == 50) { // start character 'b'
                                // A 'b' ends the value built up so far and marks it as a sample;
                                // it is stored at the bottom of this same iteration.
                                bDataAvailableC = true;
                                // Once more than 100 samples are saved, a jump larger than the
                                // threshold from the previous sample, or a negative value, is
                                // replaced by the previous sample. The threshold is 1800, or 3000
                                // after two replacements in a row. After five replacements in a
                                // row, the sixth deviating value is accepted. For example, going
                                // from 2000 to 4000 is a jump of 2000, which is more than 1800, so
                                // the sample stays 2000.
                                if (MainBeat_save_data_indexC > 100) { // filter deviating samples
                                    int treshold = 1800;
                                    if (raw_indexC > 1)
                                       treshold = 3000;
                                    if ((Math.abs(rawC - previous_rawC) <= treshold) && (rawC >= 0))
                                        raw_indexC = 0;
                                    else {
                                        // poikkeava datasample
                                        if (raw_indexC < 5) {
                                            rawC = previous_rawC;
                                            raw_indexC = raw_indexC + 1;
                                        }
                                        else
                                            raw_indexC = 0; // if 5 peräkkäistä vrt arvoa poikkeaa, niin hyväksy raaka data
                                    }
                                }
                            } else if (readBufC[i] == 68) { // character 't'
                                // A 't' sends the value built up so far to the heart-rate display
                                // only when it lies strictly between 270 and 3000; it is cleared
                                // either way.
                                if ((rawC > 270) && (rawC < 3000)) {
                                    mWaveform.set_HR_dataC(rawC);
                                }
                                rawC = 0;
                            } else if (readBufC[i] == 72) { // character 'x'
                                rawC = 0;
                            } else if (readBufC[i] == 73) { // character 'y'
                                rawC = 0;
                            } else if (readBufC[i] == 74) { // character 'z'
                                rawC = 0;
                            }

                            if (bDataAvailableC) {
                                // store data
                                MainBeatECG[MainBeatSartECGCindex + (MainBeat_save_data_indexC++) % MainBeatMAX_ECG_SAMPLES] = (short) (rawC);
                                int differC = Math.abs(rawC - previous_rawC);
                                // Keeps a moving average of the absolute step between samples,
                                // skipping steps of 1000 or more. For example, average 100 and
                                // step 200 give 101.5, so emgCamplitude becomes 203.
                                if (differC < 1000)
                                    emgCampl = 0.985 * emgCampl + 0.015 * differC;
                                emgCamplitude = (int) (2 * emgCampl + 0.5);
                                // The stored value becomes the reference for the next filter check
                                // and difference, and the number and sample flag are reset for the
                                // next value.
                                previous_rawC = rawC;
                                rawC = 0;
                                bDataAvailableC = false;
                            }
                        }
                            break;

                    case MESSAGE_DEVICE_NAME: // device name
                        // Stores the name that the connected case and the connecting text use.
                        mConnectedDeviceNameC = msg.getData().getString("device_name");
                        Toast.makeText(instance.getApplicationContext(), instance.getResources().getString(R.string.Device) + " " + mConnectedDeviceNameC + " " +
                                instance.getResources().getString(R.string.connected), Toast.LENGTH_SHORT).show();
                        break;
                    case MESSAGE_TOAST: // toast
                        Toast.makeText(instance.getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                        break;

            }
        }
    };
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    // Has to come before setContentView, because Android rejects window feature requests
		    // once content has been added.
		    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    setContentView(R.layout.b2p_main); // Phone
		    mWaveform = (WaveformView) findViewById(R.id.SignalPanel);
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
		         menuButtonPressed=false;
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
		         MainBeatMAX_ECG_SAMPLES=MAX_ECG_SAMPLES; 
		          MainBeatSartECGBindex=0;
		         // One extra slot past MainBeatMAX_ECG_SAMPLES, giving 450001 entries.
		         MainBeatECG = new short[MainBeatMAX_ECG_SAMPLES+1]; 
		         // 450000 / 3 = 150000, so data is saved three times per full buffer.
		         dataSaveInterval = MainBeatMAX_ECG_SAMPLES/3;
		         ArduinoECGSamplingFrequency = 495.94;
		         trickerLatencyFromRpeak = 100.0; arduino_offset = 8192; ecgScaleDivider = 124.0909; // a BLE device's setAnalysisParameters set ends with the activity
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
			ActivityCompat.requestPermissions(instance, perm, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);	
		}
	  
		@Override
		public void onRequestPermissionsResult(int requestcode, String permissions[],int[] grantResults) {
			switch (requestcode) {
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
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
						instance.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
							instance.startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
						}
						// If the device is already connected and start/stop has not been pressed,
						// recording starts at once.
						if(BT2_connected && !startStopButtonWasPressed) { 
							start_Recording();
						}
				}
				}
		  }

	public static void Read_profile_from_file(boolean backUp) {
		String personID= SolvoTec.personID;
		Map<String,Integer> perms = new HashMap<String,Integer>();
		perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
		perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
		if(perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {


			Log.i("Profile","Read_profile_into_file patnumber alku "+ SolvoTec.personID);

			boolean profile_file_is_OK =true;

			File sdCard = Environment.getExternalStorageDirectory();
			File dir;
			if(backUp) {
				dir = new File (sdCard.getPath() + "/Beat2Phone/Profile/ProfileBackUp.txt");
			} else {
				dir = new File (sdCard.getPath() + "/Beat2Phone/Profile/Profile.txt");
			}
			if(!dir.exists()) {
				Toast.makeText(instance, instance.getResources().getString(R.string.Profile_file_not_found), Toast.LENGTH_SHORT).show();
				set_default_profile();
			}
			else if(dir.exists()) {
				BufferedReader bri = null;
				try {
					try {
						bri= new BufferedReader(new FileReader(dir));
						String data;
						deviceNumber = bri.readLine();

						data  = bri.readLine();
						try {
							restingHR = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();	
						try {
							maximumHR = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							weight = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							sex = Integer.parseInt(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();	
						try {
							MainBeatSPEEDtreshold = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();	
						try {
							MainBeatextraDifferenceTreshold = Integer.parseInt(data.toString());
						}catch(NumberFormatException nfe) {
						}
						
						data  = bri.readLine();	
						try {
							showHRchecked =  Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showRMSSDchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showSDchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showMETchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showECGABchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showTimechecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showDistancechecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showSpeedchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showKcalchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showProfilechecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showScaleschecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showGridchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showGPSlocchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							user_is_patient = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						telephoneNumber = bri.readLine();
						address  = bri.readLine();
						if(address.length()>5){
							deviceNumber = address.substring(address.length()-5, address.length());
							deviceNumber = deviceNumber.replace(":", "");
						}
						mConnectedDeviceName = bri.readLine();
						data  = bri.readLine();
						try {
							BT_device_name_given = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						SolvoTec.personID = bri.readLine();
						personIDanalysis = SolvoTec.personID;
						Log.i("ReadProfile patnumber",SolvoTec.personID);
						data  = bri.readLine();
						try {
							bleModeWanted = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}

						emailAddress = bri.readLine();
						firstName = bri.readLine();
						lastName = bri.readLine();


						data  = bri.readLine();
						try {
							aerobicHR = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							unaerobicHR = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}

						data  = bri.readLine();
						try {
							age = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}


						data  = bri.readLine();
						try {
							personHeight = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}

					}
					catch (Exception ee) {
						profile_file_is_OK = false;

						if(backUp) {
							Toast.makeText(instance, instance.getResources().getString(R.string.Profile_back_up_corrupted), Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(instance, instance.getResources().getString(R.string.Profile_corrupted), Toast.LENGTH_SHORT).show();

						}
						Log.i("Profile","Read_profile_file patnumber luettu Exception "+ SolvoTec.personID);

						set_default_profile();

					}
				}
				finally
				{
					if(bri != null) {
						try {
							bri.close();
						} catch (IOException e1) {
						}
					}
				}
			}
			if(showECGABchecked) {
				MainBeatallowECGBC = true;
				
			}
			else{
				MainBeatallowECGBC = false;
			}

			if(!profile_file_is_OK) {
				if(!backUp) {
					Read_profile_from_file(true);  // in case of corrupted profile file, read ProfileBackUp instead!!
				}
			}
			
			Log.i("Profile","Read_profile_file patnumber luettu OK "+ SolvoTec.personID);

			calculateHRtresholds();			

		}
		else {
			Log.i("Profile","Read_profile_file patnumber setting default "+ SolvoTec.personID);

			set_default_profile();
		}
	}


	private static void set_default_profile() {
		Toast.makeText(instance, "Using Default Profile", Toast.LENGTH_SHORT).show();
		personHeight =180.0;
		age =40.0;
		maximumHR =180.0;
		unaerobicHR= 160.0;
		aerobicHR= 130.0;
		emailAddress=" ";
		firstName=" ";
		lastName=" ";
		bleModeWanted=true;
		BT_device_name_given=false;
		mConnectedDeviceName=" ";
		telephoneNumber=" ";
		address =" ";
		deviceNumber=" ";
		user_is_patient=false;
		restingHR = 60.0 ;
		showHRchecked=true;
		showRMSSDchecked=true;
		MainBeatextraDifferenceTreshold = 150;
		MainBeatSPEEDtreshold=2.0;
		weight =80.0;
		sex=2;
		personID = "nnn";
		personIDanalysis = personID;
		calculateHRtresholds();


	}


	public static void Write_profile_into_file(boolean backUp) {
		Map<String,Integer> perms = new HashMap<String,Integer>();
		perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
		perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
		if(perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			Log.i("Profile","Entering_Write_profile  "+ String.valueOf(backUp));
			if(okToWriteProfile) {
				okToWriteProfile=false;
				File sdCard = Environment.getExternalStorageDirectory();

				File dir = new File (sdCard.getPath() + "/Beat2Phone/Profile");

				if(!dir.exists()) {
					dir.mkdirs();
				}

				try {
					if(backUp) {
						fosProfile = new FileOutputStream (dir.getPath() + "/"  + "ProfileBackUp.txt");
					} else {
						fosProfile = new FileOutputStream (dir.getPath() + "/"  + "Profile.txt");
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				try {
					fosProfile.write((deviceNumber + newline).getBytes());
					fosProfile.write((String.valueOf(restingHR) + newline).getBytes());	
					fosProfile.write((String.valueOf(maximumHR) + newline).getBytes());	
					fosProfile.write((String.valueOf(weight) + newline).getBytes());	
					fosProfile.write((String.valueOf(sex) + newline).getBytes());	
					fosProfile.write((String.valueOf(MainBeatSPEEDtreshold) + newline).getBytes());
					fosProfile.write((String.valueOf(MainBeatextraDifferenceTreshold) + newline).getBytes());
					fosProfile.write((String.valueOf(showHRchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showRMSSDchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showSDchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showMETchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showECGABchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showTimechecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showDistancechecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showSpeedchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showKcalchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showProfilechecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showScaleschecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showGridchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showGPSlocchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(user_is_patient) + newline).getBytes());
					fosProfile.write((telephoneNumber + newline).getBytes());	
					fosProfile.write((address + newline).getBytes());	
					fosProfile.write((mConnectedDeviceName + newline).getBytes());	
					fosProfile.write((String.valueOf(BT_device_name_given) + newline).getBytes());	
					fosProfile.write((personID + newline).getBytes());	
					Log.i("Profile","Write_profile_into_file patnumber  " + personID);
					fosProfile.write((String.valueOf(bleModeWanted) + newline).getBytes());
					fosProfile.write((emailAddress + newline).getBytes());	
					fosProfile.write((firstName + newline).getBytes());	
					fosProfile.write((lastName + newline).getBytes());	
					fosProfile.write((String.valueOf(aerobicHR) + newline).getBytes());
					fosProfile.write((String.valueOf(unaerobicHR) + newline).getBytes());
					fosProfile.write((String.valueOf(age) + newline).getBytes());
					fosProfile.write((String.valueOf(personHeight) + newline).getBytes());

					fosProfile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}				

				okToWriteProfile=true;
			}
		}

		Log.i("Profile","Leaving_Write_profile  "+ String.valueOf(okToWriteProfile));


	}


	@Override
	public void onStop()
	{
			okToShowPlot =false;
			Log.i("OnStop","Visiting OnStop");
			comingFromOnRestart = false;
			if(ReceiverRequiresPinIsRegistered) {
				try {
					unregisterReceiver(mReceiverRequiresPin); 
					ReceiverRequiresPinIsRegistered=false;
				} 
				catch(IllegalArgumentException e) {
					//ReceiverRequiresPinIsRegistered is not registered anymore for some reason!
					e.printStackTrace();
				}
			}

			// Written only once a menu tap has read the profile; before that the fields hold onCreate's defaults.
			if(!comingFromOnCreate) Write_profile_into_file(false);

			if(isFinishing())
			{
				onExitSolvoTec();
			}

			super.onStop();
	}



	@Override
	synchronized public void onPause() 
	{	

		super.onPause();
		Log.i("OnPause","Visiting OnPause");
		isFinishing();
	}
	
	private static int screenWidth() {
		return 1200;
	}

	
	
	@SuppressWarnings("deprecation")
	@Override
	synchronized public void onResume() 
	{	

		Log.i("visiting onResume()","");
		super.onResume();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;	
			
		if (getWindowManager().getDefaultDisplay().getRotation() == 0) {
			int temp = height;
			height=width;
			width=temp;
		} 

		Log.i("Start", "on Resume"+"  height=" +String.valueOf(height) + "     width=" +String.valueOf(width));
		Log.i("Start", "on Resume"+"  rotation=" +String.valueOf(getWindowManager().getDefaultDisplay().getRotation()));

		waveformIsSet =false;
		if(!MainBeatanalysisModeWanted) {
			if(!bleModeWanted) {

				// restart the classic Bluetooth clients that are idle (state 0)
				if (mRfcommClient != null) 
				{

					if (mRfcommClient.getState() == 0) { 
						mRfcommClient.start();
					}
				} 
				if (mRfcommClientB != null) 
				{
					if (mRfcommClientB.getState() == 0) { 
						mRfcommClientB.start();
					}
				} 
				if (mRfcommClientC != null) 
				{
					if (mRfcommClientC.getState() == 0) { 
						mRfcommClientC.start();
					}
				}
			}

			if(!pressureSensorAvailable) {
				List<Sensor> sensorf = mSensorManager.getSensorList(Sensor.TYPE_PRESSURE);
				if (sensorf.size() > 0) {
					mSensorManager.registerListener(this, mPressure,SensorManager.SENSOR_DELAY_NORMAL);  
					pressureSensorAvailable=true;
				}
				else {
					pressureSensorAvailable = false;
				}

			}	
		}

		setupTouchWIndows();
		setUpDisplayOptionsButtons();
		makeNotification();
		if((SolvoTec.mmPaperShown)&&(SolvoTec.analysisOn)) {
			setMapViewParameters(false);
			setDisplayOptionsButtonsVisibility(View.GONE);
			if(MmPaperButton != null) {
				MmPaperButton.setVisibility(View.VISIBLE);
			}
		}
	}



	/**
	 * Below Jelly Bean neither branch builds a notification, so nothing is posted.
	 */
	@SuppressWarnings("deprecation")
	private static void makeNotification() {

		Intent notificationIntent = new Intent(instance, SolvoTec.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Tapping the notification relaunches this activity as a launcher entry.
		PendingIntent contentIntent = PendingIntent.getActivity(instance, 0, notificationIntent, 0);
		Notification notification = null;
		// The recording device is mDevice in BLE mode and device in classic mode. Example: for
		// 00:11:22:33:44:55, lastIndexOf is 14, so substring(11) is :44:55 and the label becomes
		// the device name plus 4455.
		if(files_are_open) {  // is recording
			BluetoothDevice recordingDevice = bleModeWanted ? SolvoTec.mDevice : device;
			// device name followed by the tail of its address, colons removed
			if(recordingDevice.getAddress().lastIndexOf(":") > 3)
				BT_status_text = recordingDevice.getName() + " " + recordingDevice.getAddress().substring(recordingDevice.getAddress().lastIndexOf(":")-3).replaceAll(":", "");
			else
				BT_status_text = recordingDevice.getName();
			// API 16 to 20 use the compat builder with a red-background icon and an action that
			// opens the same intent. API 21 and later use the platform builder with a silhouette
			// icon and a red tint.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				notification = new NotificationCompat.Builder(instance)
		        .setTicker(instance.getResources().getString(R.string.recording))
		        .setSmallIcon(R.drawable.b2p_pieni_kierretty_punainentaustavari)
		        .setContentTitle("solvotec")
		        .setContentText(instance.getResources().getString(R.string.recording) + ": " + BT_status_text )
		        .addAction(R.drawable.b2p_pieni_kierretty_punainentaustavari, "b2p", contentIntent)
		        .setContentIntent(contentIntent)
		        .setOngoing(true)
		        .build();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notification = new Notification.Builder(instance)
			    .setTicker(instance.getResources().getString(R.string.recording))
				.setSmallIcon(R.drawable.b2p_pieni_kierretty_silhouette)
				.setContentTitle("solvotec")
				.setContentText(instance.getResources().getString(R.string.recording) + ": " + BT_status_text )
				.setColor(Color.RED)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
			}
			// Posting under id 1 replaces whatever notification this method posted before.
			if (notificationManager != null && notification != null) notificationManager.notify( NOTIFICATION_EX, notification );
		} else {
			// The idle state uses the same version split, with a light icon and a blue tint on API
			// 21 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				notification = new NotificationCompat.Builder(instance)
				.setTicker("solvotec " + instance.getResources().getString(R.string.resumes))
				.setContentTitle("solvotec")
				.setContentText(instance.getResources().getString(R.string.running) + ".." )
				.setSmallIcon(R.drawable.b2p_pieni_kierretty_vaaleataustavari)
				.setContentIntent(contentIntent)
				.addAction(R.drawable.b2p_pieni_kierretty_vaaleataustavari, "b2p", contentIntent)
				.setOngoing(true)
				.build();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notification = new Notification.Builder(instance)
				.setTicker("solvotec " + instance.getResources().getString(R.string.resumes))
				.setContentTitle("solvotec")
				.setContentText(instance.getResources().getString(R.string.running) + ".." )
				.setSmallIcon(R.drawable.b2p_pieni_kierretty_silhouette)
				.setColor(Color.rgb(70,170,255))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
			}
			if (notificationManager != null && notification != null) notificationManager.notify( NOTIFICATION_EX, notification );
		}
	}

		/**
		 * Builds the controls and sets their visibility from the current static flags.
		 * IntervalsButton and AnalyzeECGButton are looked up further down, so the null checks
		 * above that point skip them on the first call and refer to the previous call's views
		 * afterwards.
		 */
		private void setupTouchWIndows() {
	    // TITLE TEXT VIEW
		
		// Buttons
		if (MainBeatmapWanted) {
	
		// Map layout: the paper and stop buttons start hidden, and the event button keeps the
		// visibility it already has.
		SolvotecView = (TextView)findViewById(R.id.solvotecView); 
		SolvotecView.setVisibility(View.GONE);
		SolvotecView.setBackgroundColor(Color.DKGRAY);

	    EventButton = (ImageView) findViewById(R.id.eventButton);

	    MmPaperButton = (ImageView) findViewById(R.id.mmPaperButton);
		MmPaperButton.setAlpha(0.5f);
	    MmPaperButton.setVisibility(View.GONE);
	    MmPaperButton.setBackgroundColor(Color.TRANSPARENT);
		StopButton = (ImageView) findViewById(R.id.stopButton);
		StopButton.setVisibility(View.GONE);
		StopButton.setBackgroundColor(Color.TRANSPARENT);
		
		// The paper view disables plotting and hides the intervals and stop buttons; otherwise
		// plotting is enabled and the intervals button follows analysisOn.
		if (mmPaperShown == true) {

			// Set the flag
			okToShowPlot = false;
			if (IntervalsButton != null) { 
		    	IntervalsButton.setVisibility(View.GONE);
			}
			if (StopButton != null) {
				StopButton.setVisibility(View.GONE); 
			}
		}
		else {
			
			// Set the flag
			okToShowPlot = true;
			if (IntervalsButton != null) {
		    	if (analysisOn == true)
		    		IntervalsButton.setVisibility(View.VISIBLE);
		    	else
		    		IntervalsButton.setVisibility(View.GONE);
			 }
			if (StopButton != null) {
				if (analysisOn == true)
					StopButton.setVisibility(View.GONE);
				else {
					// Outside analysis the stop button appears only while files are open; if none
					// are open it stays hidden from the earlier GONE.
					if (files_are_open == true)
						StopButton.setVisibility(View.VISIBLE);
				}
			}
		}

		}
		else {
	    
	    // Non-map layout: the event button is shown, and the paper button is shown only in
	    // analysis.
	    SolvotecView = (TextView)findViewById(R.id.solvotecView); 
		SolvotecView.setVisibility(View.GONE);

	    EventButton = (ImageView) findViewById(R.id.eventButton);
	    EventButton.setVisibility(View.VISIBLE);

	    MmPaperButton = (ImageView) findViewById(R.id.mmPaperButton);
		MmPaperButton.setAlpha(0.5f);
	    MmPaperButton.setBackgroundColor(Color.TRANSPARENT);

		StopButton = (ImageView) findViewById(R.id.stopButton);
		StopButton.setVisibility(View.GONE);
		StopButton.setBackgroundColor(Color.TRANSPARENT);
		
		// Analysis hides the stop button; recording with open files shows it instead.
		if (analysisOn == true) {
			MmPaperButton.setVisibility(View.VISIBLE);
			StopButton.setVisibility(View.GONE);
		}
		else {
			MmPaperButton.setVisibility(View.GONE);
			if (files_are_open == true)
				StopButton.setVisibility(View.VISIBLE);
		}
		
		if (mmPaperShown == true) {

			// Set the flag
			okToShowPlot = false;
			
			// Disable display options
			if (IntervalsButton != null) { 
		    	// Paper view: all display options are hidden so only the paper plot stays on
		    	// screen.
		    	IntervalsButton.setVisibility(View.GONE);
			}
			if (EventButton != null) {
				EventButton.setVisibility(View.GONE); 
			 }	
			if (AnalyzeECGButton != null) {
				AnalyzeECGButton.setVisibility(View.GONE); 
			 }	
			if (StopButton != null)
				StopButton.setVisibility(View.GONE);
			
		}
		else {
			
			// Set the flag
			okToShowPlot = true;
			
			// Enable display options
			if (EventButton != null) {
				// Normal view: the event and analyze buttons return, and the intervals and stop
				// buttons follow the same analysis and open-file rules as the map layout.
				EventButton.setVisibility(View.VISIBLE); 
			 }	
			if (AnalyzeECGButton != null) {
				AnalyzeECGButton.setVisibility(View.VISIBLE); 
			 }	
			if (IntervalsButton != null) {
		    	if (analysisOn == true)
		    		IntervalsButton.setVisibility(View.VISIBLE);
		    	else
		    		IntervalsButton.setVisibility(View.GONE);
			 }
			if (StopButton != null) {
				if (analysisOn == true)
					StopButton.setVisibility(View.GONE);
				else {
					if (files_are_open == true)
						StopButton.setVisibility(View.VISIBLE);
				}
			}
		}
	    
		}
		
		// Records that the mode-dependent button visibility has been applied.
		settingMade = true;
		
		// TEXTVIEW MESSAGES
		// Orthostatic test results
		ortoResultsText = (TextView)findViewById(R.id.textView1); 
		// Orthostatic result text on a translucent grey background; it starts empty.
		ortoResultsText.setVisibility(View.VISIBLE);
	    ortoResultsText.setText("");
	    ortoResultsText.setTextColor(Color.WHITE);
	    ortoResultsText.setBackgroundColor(0x88888888);

        // Check if the user presses the textView
        // this activates the calendar
      
	    ortoResultsText.setOnTouchListener(new OnTouchListener(){
	    // Any touch clears the result text and opens the calendar editor, prefilled with
	    // beginTime, endTime and ortoText as they stand at that moment.
	    public boolean onTouch(View v,  MotionEvent event) {
		ortoResultsText.setHapticFeedbackEnabled(true);
		ortoResultsText.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
		// Make it blank
		ortoResultsText.setText("");

        // Extras use the calendar provider's event column names; hasAlarm 0 adds the event without
        // a reminder.
        calIntent.setType("vnd.android.cursor.item/event");
        calIntent.putExtra("beginTime", beginTime);
        calIntent.putExtra("allDay", false);
        calIntent.putExtra("endTime", endTime);
        calIntent.putExtra("title", "Orthostatic test");
        calIntent.putExtra("description", ortoText);
        calIntent.putExtra("hasAlarm", 0);
        startActivity(calIntent);	
		
		// Returning false leaves the touch unconsumed.
		return false;
		}	
	    } );

		// Progress message and spinner used by the paper save; the spinner starts hidden.
		threadModifiedText = (TextView)findViewById(R.id.ecgReadTextView);
		threadModifiedText.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		
	    // Heart rate
	    heartRatetextView = (TextView)findViewById(R.id.heartrate);
	    heartRatetextView.setTextColor(Color.YELLOW);
	    // Skipping these hides after a restart keeps the live readouts on screen.
	    if (comingFromOnRestart == false)
	    	heartRatetextView.setVisibility(View.GONE);
	    
	    // Annotation
	    annotationTextView = (TextView)findViewById(R.id.annotationTextView);
	    annotationTextView.setTextColor(Color.rgb(0,255,255));
	    // Text size is given in millimetres, so the annotation has the same physical size on any
	    // screen density.
	    annotationTextView.setTextSize(TypedValue.COMPLEX_UNIT_MM, 3.5f);
	    annotationTextView.setVisibility(View.GONE);
	    
	    // Heart image view	
		heartImageView = (ImageView) findViewById(R.id.heart);
	    if (comingFromOnRestart == false)
	    	heartImageView.setVisibility(View.GONE);

	    // Blood pressure
	    bloodPressuretextView = (TextView)findViewById(R.id.bloodpressure);
	    bloodPressuretextView.setTextColor(Color.MAGENTA);
	    if (comingFromOnRestart == false)
	    	bloodPressuretextView.setVisibility(View.GONE);
	    
	    // Show HRV 
	    HRVtextView = (TextView) findViewById(R.id.hrvtext);
	    HRVtextView.setTextColor(Color.RED);
	    if (comingFromOnRestart == false)
	    	HRVtextView.setVisibility(View.GONE);
	    
		// FFT textview
	    FFTtextView = (TextView)findViewById(R.id.fftTextView); 
	    FFTtextView.setVisibility(View.GONE);	
	    FFTtextView.setTextColor(Color.WHITE);	
		FFTtextView.setBackgroundColor(0x88888888);	
	    // Touching the FFT text dismisses it, and outside histogram mode it also discards both
	    // markers so a new FFT range must be picked.
	    FFTtextView.setOnTouchListener(new OnTouchListener(){
	    public boolean onTouch(View v,  MotionEvent event) {
	    FFTtextView.setHapticFeedbackEnabled(true);
	    FFTtextView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
		// Get rid of the features displayed
		FFTtextView.setVisibility(View.GONE);

		// Reset the markers and the FFT state
		if (!showHeartRateHistogram) {
			// Marker 1 resets to sample 1 and marker 2 to 50000, and FFT_is_ready is cleared so
			// the old spectrum is no longer treated as current.
			marker1_is_given = false;
			marker2_is_given = false;
			marker1_index = 1;
			marker2_index = 50000; 
			FFT_is_ready = false;
			previousLongPressX = 0.0;
			}
		
		return false;
		}	
	    } );
	    
	    // Measured slope
	    SlopeTextView = (TextView)findViewById(R.id.slopeTextView);
	    // The slope readout is shown only while GPS location display is checked; " +-% " is its
	    // idle placeholder.
	    if (showGPSlocchecked) {
	    	SlopeTextView.setVisibility(View.VISIBLE);
	    }
	    else
	    	SlopeTextView.setVisibility(View.GONE);
	    SlopeTextView.setTextColor(Color.WHITE);	
		SlopeTextView.setBackgroundColor(0x88888888);
		SlopeTextView.setTextSize(32);
		SlopeTextView.setText(" +-% ");
	    // Each touch toggles slope measurement and first records a fresh starting point for it.
	    SlopeTextView.setOnTouchListener(new OnTouchListener(){
	    public boolean onTouch(View v,  MotionEvent event) {
	    
	    SlopeTextView.setHapticFeedbackEnabled(true);
	    SlopeTextView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
				// If not analysing
	    		if (!analysisOn) {
	    			// Live mode: the slope baseline is the current altitude and a distance of
	    			// zero.
	    			metresTravelledForSlope = 0.0;
	    			old_alti = alti;
	    		}
	    		else {
	    			// Analysis mode: the start point is the GPS index stored for the current beat,
	    			// wrapped into 0..49999.
	    			slopeStartAnalysisIndex = MainBeatiGPS_vector[analysisBeat % 50000];
	    		}
			
			// Stopping restores the placeholder text; starting tints the view coral, which marks
			// that a measurement is running.
			if (measuringSlope) {
				SlopeTextView.setText(" +-% ");
				measuringSlope = false;
			}
			else
			{
				SlopeTextView.setBackgroundColor(0x88FF7F50);
				measuringSlope = true;
			}
			return false;
		}	
	    } );

	    
	    // ECG Analysis metrics !
	    AnalyzeECGButton = (ImageView)findViewById(R.id.analyzeECGButton);
	    // Analyze button at half opacity; its visibility is set by the mode checks above and
	    // below.
	    AnalyzeECGButton.setBackgroundColor(Color.TRANSPARENT);	
	    AnalyzeECGButton.setAlpha(0.5f);
	    
		// Interval marker buttons and their result views; setIntervalsButtonsVisibility shows or
		// hides the markers as a group.
		OnsetPButton = (Button)findViewById(R.id.onsetPButton);
		EndPButton = (Button)findViewById(R.id.endPButton);
		OnsetQRSButton = (Button)findViewById(R.id.onsetQRSButton);
		EndQRSButton = (Button)findViewById(R.id.endQRSButton);
		IntervalsButton = (ImageView)findViewById(R.id.intervalsButton);
		EndTButton = (Button)findViewById(R.id.endTButton);
		
		durationPText = (TextView)findViewById(R.id.durationPTextView);
		intervalPRText = (TextView)findViewById(R.id.intervalPRTextView);
		durationQRSText = (TextView)findViewById(R.id.durationQRSTextView);
		intervalSTText = (TextView)findViewById(R.id.intervalSTTextView);
		QTcText = (TextView)findViewById(R.id.QTcTextView);

		OnsetPButton.setTextSize(19.0f);
		EndPButton.setTextSize(19.0f);
		OnsetQRSButton.setTextSize(19.0f);
		EndQRSButton.setTextSize(19.0f);
		EndTButton.setTextSize(19.0f);
		
		// 0x888888 has no alpha byte, so this colour is fully transparent before setAlpha is
		// applied.
		IntervalsButton.setBackgroundColor(0x888888);
		IntervalsButton.setAlpha(0.5f);
		
		// Pop up button
        MenuButton = (ImageView)findViewById(R.id.menuButton); 
        MenuButton.setBackgroundColor(Color.TRANSPARENT);
        MenuButton.setAlpha(0.5f);
        
        
        // These checks run after the earlier layout branches and override them: in analysis mode
        // the intervals and paper buttons are visible and the markers follow
        // IntervalsButtonShowed, otherwise all three are hidden.
        if (MainBeatanalysisModeWanted) {
    		IntervalsButton.setVisibility(View.VISIBLE);
    		MmPaperButton.setVisibility(View.VISIBLE);
        	if (IntervalsButtonShowed) {
        		setIntervalsButtonsVisibility(View.VISIBLE);
        	}
        	else
        		setIntervalsButtonsVisibility(View.GONE);
        }
        else if (analysisOn) {
    		IntervalsButton.setVisibility(View.VISIBLE);
    		MmPaperButton.setVisibility(View.VISIBLE);
        	if (IntervalsButtonShowed) {
        		setIntervalsButtonsVisibility(View.VISIBLE);
        	}
        	else
        		setIntervalsButtonsVisibility(View.GONE);
        }
        else {
        	IntervalsButton.setVisibility(View.GONE);
        	MmPaperButton.setVisibility(View.GONE);
        	setIntervalsButtonsVisibility(View.GONE);
        }

        // The menu works only for non-patients; when inFragment is 72 a press closes the menu list
        // instead of opening it again.
        MenuButton.setOnClickListener(new OnClickListener()
        {
        public void onClick(View v)
          {        
    		// Show only when the user is not a patient
    		if (!user_is_patient) {
	        	if (inFragment == 72) {
	        		detachMenuListFragment(true);
	        		}
	        	else {
	        		MenuButton.setHapticFeedbackEnabled(true);
	        		MenuButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        		Log.i("DEFAULT_KEYS_DIALER", String.valueOf(1));
	        		// The press time and menuButtonPressed are set before showMenuList runs.
	        		longTimeMenuButtonPressedAt = android.os.SystemClock.elapsedRealtime();
	        		menuButtonPressed = true;
	        		GPSdata = "   " + getResources().getString(R.string.GPS);
	        		showMenuList();
	        	}
    		}
          }
});
        
        // Tapping the title banner hides it and brings back the menu and analyze buttons, and
        // plotting resumes.
        SolvotecView.setOnClickListener(new OnClickListener()
    	  {
    	  @Override
    	  public void onClick(View v)
    		{
   		    SolvotecView.setHapticFeedbackEnabled(true);
    	    SolvotecView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    		SolvotecView.setVisibility(View.GONE);
    		MenuButton.setVisibility(View.VISIBLE);
    		AnalyzeECGButton.setVisibility(View.VISIBLE);
    		okToShowPlot = true;
    		}
    	   });

        // The event list opens only during analysis without BT2, or with an ANT file open outside
        // analysis while BT2 is connected; in any other state a press gives only haptic feedback.
        if (EventButton != null) {        
		EventButton.setOnClickListener(new OnClickListener()
		{
		  public void onClick(View v)
		  {
		  EventButton.setHapticFeedbackEnabled(true);
		  EventButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		  // Analysis is ongoing without BT2, or an ANT file is open with BT2
		  if ((analysisOn == true && BT2_connected == false) || 
			  (fileANT_is_open == true && analysisOn == false && BT2_connected == true)) {
			  
			  // Before the list replaces the plot, the display options and interval markers are
			  // hidden and the marker positions are reset to 0.
			  setDisplayOptionsButtonsVisibility(View.GONE);
			  setIntervalsButtonsVisibility(View.GONE);
			  IntervalsButtonShowed = false;
			  onsetP = 0;
			  endP = 0;
			  onsetQRS = 0;
			  endQRS = 0;
			  endT = 0;

			  // eventListFragment
			  if (el_fragment == null) {
				  // The fragment is created on first use, then swapped into the event-list frame
				  // with replace, so repeated presses never stack copies.
				  el_fragment = new EventListFragment();
			  }
			  FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
			  transaction.replace(R.id.eventlist_content_frame, el_fragment); 
			  transaction.commit();

			  // Hide the map
			  setMapViewParameters(false);

			  // The map and logo are hidden and inFragment becomes 74, which later setup calls
			  // read to keep the plot controls hidden.
			  logo.setVisibility(View.GONE); 
			  inFragment = 74;
			  
		  		}
		       } 		
		 });
                
        }
		
		
        // The paper button is looked up again here, and its visibility is set again from
        // analysisOn alone, before its click listener is attached.
        MmPaperButton = (ImageView)findViewById(R.id.mmPaperButton);
        MmPaperButton.setBackgroundColor(Color.TRANSPARENT);
        if (analysisOn)
        	MmPaperButton.setVisibility(View.VISIBLE);
        else
        	MmPaperButton.setVisibility(View.GONE);
        MmPaperButton.setOnClickListener(new OnClickListener()
        {
        	  public void onClick(View v)
        	  {
          		  MmPaperButton.setHapticFeedbackEnabled(true);
        		  MmPaperButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        		  
        		  // Second press, while the paper view is shown: render the paper plot off-screen
        		  // and save it.
        		  if (mmPaperShown == true) {

        			// Notify on the textview of the procedure
    	    		Toast.makeText(SolvoTec.getContext(), "Compressing image", Toast.LENGTH_SHORT).show();  
    	    		Log.i("send","Compressing image");

                	// 500mS delay for button disappearance
    	    		final Handler handler = new Handler();
    	            // The Handler is created on the UI thread inside the click callback, so the
    	            // Runnable runs there 500 ms later.
    	            handler.postDelayed(new Runnable() {
    	              @Override
    	              public void run() {
                    	  
                        	MmPaperButton.setVisibility(View.GONE);
    	                }
    	            }, 500);

				    	    		
    	    		// Progress bar
    	    		progressText = "Compressing image";
    	    		// The progress text, spinner and banner are updated before the bitmap work,
    	    		// which runs on the UI thread in this same callback.
    	    		threadModifiedText.setText(progressText);
    	    		threadModifiedText.setVisibility(View.VISIBLE);
    	    		progressBar.setVisibility(View.VISIBLE);
    	    		
    	    		// Notify on the SolvoTec textview
    	    		SolvotecView.setText("Compressing image");
    	    		SolvotecView.setBackgroundColor(0x66888888);
    	    		SolvotecView.setTextColor(0x66FF7F50);
    	    		SolvotecView.setVisibility(View.VISIBLE);
    	    		SolvotecView.setTextSize(TypedValue.COMPLEX_UNIT_MM, 7.0f);
    	    		
        	  		// At 4 bytes per ARGB_8888 pixel, 2560 by 1550 is 3,968,000 pixels, or
        	  		// 15,872,000 bytes for the bitmap.
        	  		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        	  		int Width = 2560;
        	  		int Height = 1550;
        	  		Bitmap bmp = Bitmap.createBitmap(Width, Height, conf);
        	  		Log.i("canvas","w="+String.valueOf(width)+"   h="+String.valueOf(height));
        	  		Canvas canvas = new Canvas(bmp);

        	  		// mmPaperShown is false during the off-screen draw and true again afterwards,
        	  		// so the screen stays in the paper view after saving.
        	  		mmPaperShown = false;
        	  		
        	        // To canvas
        	  		PlotMillimetrePaper1(canvas, Width, Height);

        	        mmPaperShown = true;
        	        
        	        // Save the bitmap
        			saveBitmap(bmp);
        			
        		  } // mmPaperShown == true
        		  else {
        			  
            		// First press: compute the real pixel scales from the screen DPI and switch
            		// into the paper view.
            		DisplayMetrics dm = new DisplayMetrics();
            		getWindowManager().getDefaultDisplay().getMetrics(dm);
            		
            		// Compute correct scales
            		pixels_per_millimetre_x = dm.xdpi/25.4f;
            		// Worked example: xdpi 406.4 gives 16 px/mm, so leftMargin is 192 px,
            		// rightMargin is 160 px and mm50_s_ecgTimeScale is 50*16/495.94, about 1.61 px
            		// per sample.
            		pixels_per_millimetre_y = dm.ydpi/25.4f;
          	  		// The margins are in millimetres converted with the x scale, so their physical
          	  		// width is the same on any device.
          	  		leftMargin = (float) (12.0*pixels_per_millimetre_x);
          	  		rightMargin = (float) (10.0*pixels_per_millimetre_x);
          	  		
          	  		// ECG time scale at 50 mm/s
          	  		mm50_s_ecgTimeScale = (50.0*pixels_per_millimetre_x)/ArduinoECGSamplingFrequency;
          	  		
            		// Plotting is switched off here; the paper plot is drawn through the
            		// mmPaperShown path instead.
            		mmPaperShown = true;
            		okToShowPlot = false;
            		Log.i("mmPerPixel",String.valueOf(pixels_per_millimetre_x));
        	  		Log.i("canvas","w="+String.valueOf(width)+"   h="+String.valueOf(height));
        	  		
          	        // Make invisible all surface elements
	        		MmPaperButton.setImageResource(R.drawable.icon_send_kierretty);
	        		// The icon changes to the send image, which marks that the next press saves
	        		// instead of entering the paper view.
	        		MmPaperButton.setBackgroundColor(Color.TRANSPARENT);
        			IntervalsButton.setVisibility(View.GONE);
        			if (MenuButton != null)
        				MenuButton.setVisibility(View.GONE);
        			if (EventButton != null)
        				EventButton.setVisibility(View.GONE);
        			if (AnalyzeECGButton != null)
        				AnalyzeECGButton.setVisibility(View.GONE);
        			
            		// The interval markers are hidden and reset so no stale marker positions
            		// remain on the paper view.
            		setIntervalsButtonsVisibility(View.GONE);
            		IntervalsButtonShowed = false;
            		onsetP = 0;
                    endP = 0;
                    onsetQRS = 0;
                    endQRS = 0;
                    endT = 0;
        			
        			// The live readouts, heart image and logo are hidden, each only if it exists,
        			// and the map is hidden as well.
        			if (heartRatetextView != null)
        				heartRatetextView.setVisibility(View.GONE);
        			if (HRVtextView != null)
        				HRVtextView.setVisibility(View.GONE);
        			if(bloodPressuretextView != null)
        				bloodPressuretextView.setVisibility(View.GONE);
    				if (heartImageView != null)
    					heartImageView.setVisibility(View.GONE);
    	    		if (logo != null)
    	    			logo.setVisibility(View.GONE);
    				setMapViewParameters(false);
        		  } // mmPaperShown == false
        	  } // MmPaper.OnClick 
        }); // MmPaperButton.setOnClickListener
	    

	    // LOGO
	    logo.setOnClickListener(new OnClickListener()
    	  {
    	  // Tapping the logo restores the default plot scales through setDefaultScales.
    	  @Override
    	  public void onClick(View v)
    		{
   		    logo.setHapticFeedbackEnabled(true);
    	    logo.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    	    setDefaultScales();
    		}
    	   });
	   
		// The stop button asks for confirmation through exitDialog instead of stopping directly.
		StopButton.setOnClickListener(new OnClickListener()
    	  {
    	  @Override
    	  public void onClick(View v)
    		{
		    StopButton.setHapticFeedbackEnabled(true);
		    StopButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    	    exitDialog();
    		}
    	   });
	    
	    // Annotation events
	    annotationTextView.setOnClickListener(new OnClickListener()
  	  {
  	  @Override
  	  public void onClick(View v)
  		{
  		    // The annotation dialog opens only when no files are open, so annotations can be
  		    // edited only while reviewing.
  		    if (!files_are_open) {
	  		    annotationTextView.setHapticFeedbackEnabled(true);
	  		    annotationTextView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	  		    // The positive button is labelled cancel and just closes the dialog; edit and
	  		    // remove use the negative and neutral slots.
	  		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SolvoTec.getContext());
	  		    alertDialogBuilder.setMessage(getResources().getString(R.string.want_to))
	  		            .setCancelable(true)
	  		            .setPositiveButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
	  		                public void onClick(DialogInterface dialog,int id) {
	  		                    dialog.cancel();
	  		               }
	  		            });
	  		    // Edit removes the annotation found, if any, then opens the event list with the
	  		    // same resets as the event button, so a new annotation can be chosen.
	  		    alertDialogBuilder.setNegativeButton(getResources().getString(R.string.edit_annotation),new DialogInterface.OnClickListener() {
	  		                public void onClick(DialogInterface dialog,int id) {
	  		                   if (iAnnotationFound > -1) {
	  		                	   removeAnnotation();
	  		                   }
	  		                   dialog.cancel();
				  			  setDisplayOptionsButtonsVisibility(View.GONE);
				  			  setIntervalsButtonsVisibility(View.GONE);
				  			  IntervalsButtonShowed = false;
				  			  onsetP = 0;
				  			  endP = 0;
				  			  onsetQRS = 0;
				  			  endQRS = 0;
				  			  endT = 0;

				  			  // eventListFragment
							  if (el_fragment == null) {
							  	  el_fragment = new EventListFragment();
							  	  }
				  			  logo.setVisibility(View.GONE); 
							  inFragment = 74;
				  			  FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
				  			  transaction.replace(R.id.eventlist_content_frame, el_fragment); 
				  			  transaction.commit();
	  		               }
	  		            });
	  		    // Remove deletes the annotation only when iAnnotationFound points at one; with -1
	  		    // it just closes the dialog.
	  		    alertDialogBuilder.setNeutralButton(getResources().getString(R.string.remove_annotation),new DialogInterface.OnClickListener() {
	  		                public void onClick(DialogInterface dialog,int id) {
	  		                   if (iAnnotationFound > -1) {
	  		                	   removeAnnotation();
	  		                   }
	  		                   dialog.cancel();
	  		               }
	  		            });
	  		 
	  		            // Create alert dialog
	  		            AlertDialog alert = alertDialogBuilder.create();
	  		 
	  		            // Show alert
	  		            alert.show();
  		    }
  		}
  	   });
	   

	    // Check who is here :)
	    idTitle = (TextView)findViewById(R.id.id_textview);
	    // The ID title and person ID start hidden; the person ID text is taken from
	    // personIDanalysis and may be null.
	    idTitle.setText("ID");
	    idTitle.setTextColor(Color.rgb(44, 171, 226));
	    idTitle.setVisibility(View.GONE);
	    personIDtextView = (TextView)findViewById(R.id.person_id_textview);
	    personIDtextView.setText(personIDanalysis);
	    personIDtextView.setVisibility(View.GONE);
	    
	    // Internal/external SD card toggle
	    internalExternalSD = (TextView)findViewById(R.id.internal_externalSD);
	    // The label reflects the saved storage choice when the screen is built.
	    if (useExternalSD) {
	    	 internalExternalSD.setText("extSD");
	    }
	    else {
	    	 internalExternalSD.setText("intSD");
	    }
	    internalExternalSD.setTextColor(Color.rgb(44, 171, 226));
	    internalExternalSD.setVisibility(View.GONE);

	    // For non-patients, a touch hides the ID views, removes the calendar fragment, sets
	    // inFragment to 78 and attaches the person-ID fragment in that order.
	    personIDtextView.setOnTouchListener(new OnTouchListener(){
	      public boolean onTouch(View v,  MotionEvent event) {
	      if (!user_is_patient) {

       		    personIDtextView.setHapticFeedbackEnabled(true);
       		    personIDtextView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
       		    personIDtextView.setVisibility(View.GONE);
       		    idTitle.setVisibility(View.GONE);
       		    detachCalendarFragment();
       		    inFragment = 78;
       		    attachPersonIDFragment();
       		    Log.i("personID",personIDtextView.getText().toString());
     		}
	      return false;
	      } });
	 
	    internalExternalSD.setOnTouchListener(new OnTouchListener(){
		      public boolean onTouch(View v,  MotionEvent event) {
		      // Toggling is allowed only for non-patients, only when inFragment is 77, and only
		      // when the 400 ms gate is open; a single tap sends several touch events, and the
		      // gate stops them from toggling more than once.
		      if (!user_is_patient && 
		    		  inFragment == 77 && okToEnterinternal) {
		    		  okToEnterinternal = false;
		    		  internalExternalSD.setHapticFeedbackEnabled(true);
		    		  internalExternalSD.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		    		    // Toggle and overwrite previous settings
		    		    if (useExternalSD) {
		    		    	internalExternalSD.setText("intSD");
		    		    	useExternalSD = false;
		    		    }
		    		    else {
		    		    	// External storage is chosen only when it is mounted; if it is not,
		    		    	// the choice stays internal and the label is unchanged.
		    		    	if (Environment.getExternalStorageState().
		    		    			equals(Environment.MEDIA_MOUNTED))
		    		    	{
		    		    		internalExternalSD.setText("extSD");
		    		    		useExternalSD = true;
		    		    	}
		    		    }

		    		    // The choice is marked as made and the calendar is rebuilt even when the
		    		    // toggle changed nothing.
		    		    SDstorageSelected = true;
		   	    		detachCalendarFragment();
		   	    		setUpCalendar();
		   	    		
		   	            // The gate reopens 400 ms later on the UI thread.
		   	            final Handler handler = new Handler();
		   	            handler.postDelayed(new Runnable() {
		   	              @Override
		   	              public void run() {

		   	            	okToEnterinternal = true;
		   	            		
		   	                }
		   	            }, 400);

		      	  	}
		      return false;
		      } });

	    // Any state other than 73 overrides all the visibility set above: plotting stops and every
	    // plot control is hidden.
	    if (inFragment != SURFACEVIEW) {
	    	okToShowPlot = false;
	    	EventButton.setVisibility(View.GONE);
	    	IntervalsButton.setVisibility(View.GONE);
	    	MmPaperButton.setVisibility(View.GONE);
	    	AnalyzeECGButton.setVisibility(View.GONE);
	    	MenuButton.setVisibility(View.GONE);
	    }
		} // setupTouchWIndows()
	
	/**
	 * Removes annotationArray[iAnnotationFound] for beat analysisBeat, saves the remaining list
	 * and reloads it; the reload, not the in-memory list, rebuilds Event_vector,
	 * annotationCode_vector and the RRI annotation bits, so the file contents decide the final
	 * state.
	 */
	private static void removeAnnotation() {

		FileOutputStream fosANT = null;

		annotationTextView.setText("");

		// Poistetaan annotaatio

		annotationArray.remove(iAnnotationFound);
		// Masking with 0x8000FFFF clears bits 16..30, dropping this beat's annotation index and
		// count while keeping the RR interval and bit 31.
		MainBeatRRI_vector[analysisBeat % 50000] &= 0x8000FFFF;
		if (annotationArray.size() > 1) {
			// String order keeps lines with the same beat prefix adjacent ("123##" lines can't be
			// split by "1234##" lines), which the grouping loop at the end relies on.
			Collections.sort(annotationArray);
		}

		// KIrjoitetaan
		String fileNameANT = (MainBeatecgAnalysisFile000.toString())
				.replace("_ecg.txt", "_ant.txt");

		File file = new File(fileNameANT);
		// Falls back to a name without the device part when the derived file is not on disk.
		if (!file.exists()) {

			// Ei ole --DEVICE--- muodossa eli polku ei toimi

			// Etsit채채n ______ Devicename alkaa _____ ja loppuu _
			int pos00 = fileNameANT.lastIndexOf("__");
			// The device part runs from after the last "__" up to and including the second-to-last
			// "_"; for "rec__DEV_01_ant.txt" it is "DEV_", giving "rec__01_ant.txt". replace()
			// removes every occurrence of that text.
			int pos__ = fileNameANT.lastIndexOf("_");
			if (pos__ > 0) {
				pos__ = fileNameANT.lastIndexOf("_", pos__ - 1);
			}
			if (pos00 > 0 && pos__ > 0 && pos00 + 2 < fileNameANT.length()
					&& pos__ + 1 < fileNameANT.length()) {
				String dev = fileNameANT.substring(pos00 + 2, pos__ + 1);
				fileNameANT = fileNameANT.replace(dev, "");
				Log.i("ANT", dev + "    " + fileNameANT);
			}
			file = new File(fileNameANT);
		}

		Log.i("KOE", "b2P remove annotation    :" + fileNameANT);

		boolean fileOK = true;
		// N_event still holds the count loaded before this removal, so 1 or less means the removed
		// annotation was the last one, and the file is deleted instead of rewritten.
		if (N_event > 1) {
			try {
				fosANT = new FileOutputStream(fileNameANT);
			} catch (FileNotFoundException e1) {
				fileOK = false;
				e1.printStackTrace();
			}
			if (fileOK) {
				// Each remaining line is written with CRLF; a write error on one line is ignored
				// and the loop goes on.
				for (int i = 0; i < annotationArray.size(); i++) {
					try {
						fosANT.write(
								(annotationArray.get(i) + "\r\n")
								.getBytes());
					} catch (IOException e) {
					}
				}
			}
			if (fileOK) {
				try {
					fosANT.close();
				} catch (IOException e) {
				}
			}
		} else {

			try {
				(new File(fileNameANT)).delete();
			} catch (Exception e) {
				 e.printStackTrace();
			}
			N_event = 0;
		}

		if (!fileOK) {
			Toast.makeText(getContext(), "Annotation failed",
					Toast.LENGTH_LONG).show();
		}
		// Rereads the file so every derived vector matches what was actually saved.
		file = new File(fileNameANT);
		{ // Luetaan annotaatiot
			N_event = 0;
			annotationArray.clear();
			BufferedReader reader = null;
			try {
				if (file.exists()) {
					reader = new BufferedReader(new FileReader(file));
					String line = reader.readLine();
					while (line != null) {
						// Stops after 4095 entries so N_event stays inside the 4096-slot vectors.
						if (N_event >= 4095) {
							break;
						}
						// Beat index before "##", annotation code after the last space
						int pos = line.lastIndexOf("##");
						// A line counts only if "##" is not at its start and at least three
						// characters follow it.
						if (pos > 0 && line.length() > pos + 3) {
							annotationArray.add(line);
							int space = line.lastIndexOf(" ");
							if (space > 0 && space < line.length()) {
								annotationCode_vector[N_event] = line
										.substring(space + 1, line.length());
							} else {
								annotationCode_vector[N_event] = "";
							}
							// The text before "##" is parsed as the beat index; a non-numeric
							// prefix throws and ends the whole read through the catch below.
							line = line.substring(0, pos);
							Log.i("Event",line + "  " + annotationArray.get(N_event));
							Event_vector[N_event++] = Integer.parseInt(line
									.toString());
						}
						line = reader.readLine();
					}
				}
			} catch (Exception ex) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}
		{
			// Annotation index in bits 16..26, count of annotations on the same beat in bits 27..
			for (int i = 0; i < N_event; i++) {
				if (i >= 4095)
					break;
				// Clear-then-set runs once per group of same-beat entries, so the beat stores the
				// index of its first annotation.
				MainBeatRRI_vector[Event_vector[i] % 50000] &= 0x8000FFFF;
				// Only 11 bits are kept, so indexes above 2047 lose their high bits; index 5 gives
				// 0x00050000.
				MainBeatRRI_vector[Event_vector[i] % 50000] |= (i << 16)
						& 0x07FF0000;
				// Counts how many following entries share the beat, up to 4, advancing i past
				// them; three annotations on one beat at i=7..9 store index 7 and count 3.
				int anno_lenght = 1;
				while ((i + 1 < N_event && Event_vector[i] == Event_vector[i + 1])
						&& (anno_lenght < 4)) {
					i++;
					anno_lenght++;
				}
				// Count 3 shifted by 27 adds 0x18000000.
				MainBeatRRI_vector[Event_vector[i] % 50000] |= (anno_lenght << 27);
			}
		}
	} /* removeAnnotation */
	

	/**
	 * Draws in pixels derived from pixels_per_millimetre_x/y: a 1 mm grid, a heart-rate trend of
	 * beats up to analysisBeat, ECG samples before analysis_mista at about 50 mm/s, then text and
	 * a calibration box. Each call allocates fresh Paint objects and repaints the whole canvas.
	 */
	public void PlotMillimetrePaper1(Canvas canvas, int width, int height) {

		final float ECG_TRACE_DOT_SIZE = pixels_per_millimetre_y;
		Paint Orange10THIN = new Paint();
		Paint Orange10 = new Paint();
		Paint black20 = new Paint();
		Paint blackFill = new Paint();
		Paint blue20 = new Paint();
		Paint blueFill = new Paint();
		Paint rgb25528220 = new Paint();

		Orange10THIN.setColor(Color.rgb(0xFF, 0x7F, 0x00));
		Orange10THIN.setStyle(Paint.Style.STROKE);
		Orange10THIN.setStrokeWidth(0.0F);

		Orange10.setColor(Color.rgb(0xFF, 0x7F, 0x00));
		Orange10.setStyle(Paint.Style.STROKE);
		Orange10.setStrokeWidth(2.0F);

		black20.setColor(Color.BLACK);
		black20.setStyle(Paint.Style.STROKE);
		black20.setStrokeWidth(3.0F);

		blackFill.setColor(Color.BLACK);
		blackFill.setStyle(Paint.Style.FILL);
		blackFill.setStrokeWidth(1.0F);

		blue20.setColor(Color.BLUE);
		blue20.setStyle(Paint.Style.STROKE);
		blue20.setStrokeWidth(3.0F);

		blueFill.setColor(Color.BLUE);
		blueFill.setStyle(Paint.Style.FILL);
		blueFill.setStrokeWidth(1.0F);

		rgb25528220.setColor(0x80FF1CDC);

		// ECG baseline at 75% of the height; height 1000 gives 750.
		int yMaxPapper = (int) (0.75 * (float) height);

		canvas.drawColor(Color.WHITE);

		float AX = (float) (pixels_per_millimetre_x * 10.0);
		float san = (float) (pixels_per_millimetre_x * 2.0);
		float blueTextSize = (float) (2.5 * pixels_per_millimetre_y);
		// 13.5 mm header band; an ECG row whose highest point would reach above it is not drawn.
		float scale14mm = (float) (pixels_per_millimetre_y * 13.5);
		float sir = height - 1;
		int j = 0;
		int rule = 0;
		int heartRatescale = 20;

		blackFill.setTextSize(blueTextSize);
		blueFill.setTextSize(blueTextSize);

		// Millimetripaperin piirto
		float x3 = width - 1;
		// Vertical lines start at the right edge and step left 1 mm each; every fifth is the
		// thicker 5 mm line.
		while (x3 > 0) {
			if (j % 5 == 0) {
				canvas.drawLine(x3, height, x3, 1, Orange10);
			} else {
				canvas.drawLine(x3, height, x3, 1, Orange10THIN);
			}
			x3 -= pixels_per_millimetre_x;
			j++;
		}
		j = 0;
		// Horizontal lines start at the bottom; each thick line adds to rule and is labelled 20
		// bpm upward in steps of 40 (20, 60, 100, 140, 180), with "bpm" and "HR" on 180.
		while (sir > 0) {
			if (j % 5 == 0) {
				canvas.drawLine(1, sir, width - 1, sir, Orange10);
				rule++;
				if (heartRatescale < 200) {
					if (heartRatescale == 180) {
						canvas.drawText(heartRatescale + "bpm",
								width - 9.5F * pixels_per_millimetre_x, sir - 3F,
								blueFill);
						canvas.drawText("HR",
								width - 4.0F * pixels_per_millimetre_x,
								sir - 3F + 10.0F * pixels_per_millimetre_y,
								blueFill);
					} else {
						canvas.drawText(String.valueOf(heartRatescale),
								width - 9.5F * pixels_per_millimetre_x, sir - 3F,
								blueFill);
					}
				}
				heartRatescale += 40;
			} else {
				canvas.drawLine(1, sir, width - 1, sir, Orange10THIN);
			}
			sir -= pixels_per_millimetre_y;
			j++;
		}

		int iHRp;
		int iHR;
		if (MainBeatiBeat > 1) {// Plotataan beat sykkeen kuvaaja
			float ERO = (float) (10.0 * pixels_per_millimetre_x);
			float ERO1000 = (float) (1000.0 * ERO);
			// A time difference of 60000 in longTime_HR_vector times AikaSlope (16/6 at 16 px/mm)
			// gives 160000, i.e. 160 px or 10 mm after dividing by 1000.
			float AikaSlope = (float) (pixels_per_millimetre_x / 6.0); // 1min - 10mm
			iHRp = analysisBeat;
			iHR = iHRp - 1;
			if (iHRp < 0){
				iHRp = 0;
			}
			if (iHR < 0){
				iHR = 0;
			}
			// X positions are kept multiplied by 1000 and divided only when drawing; the newest
			// beat lands ERO (10 mm) left of the right edge.
			float Aika = width * 1000;
			float persuAika = Aika;
			int persu_iHR = iHRp;
			float Aika2 = persuAika
					- (longTime_HR_vector[iHRp % 50000] - longTime_HR_vector[iHR % 50000]) * AikaSlope;
			// Maps heart rate to 1 mm per 8 bpm above 20 bpm; RR 750 gives 80 bpm, 7.5 mm, so y =
			// height - 120 at 16 px/mm.
			float HR1 = (float) (height - ((60000.0 / (MainBeatRRI_vector[iHRp
					% 50000] & 0xFFFF) - 20.0) / 8.0)
					* pixels_per_millimetre_y);
			float HR2 = (float) (height - ((60000.0 / (MainBeatRRI_vector[iHR
					% 50000] & 0xFFFF) - 20.0) / 8.0)
					* pixels_per_millimetre_y);
			// Walks back one beat per segment until the next point would fall left of x = 0 or the
			// index reaches 1.
			while (Aika2 >= ERO1000 && iHR > 1) {
				canvas.drawLine((Aika/1000.0F) - ERO, HR1,
								(Aika2/1000.0F) - ERO, HR2,
								blue20);
				iHRp--;
				iHR--;
				if (iHRp < 0){
					iHRp = 0;
				}
				if (iHR < 0){
					iHR = 0;
				}
				Aika = Aika2;
				HR1 = HR2;
				HR2 = (float) (height - ((60000.0 / (MainBeatRRI_vector[iHR
							% 50000] & 0xFFFF) - 20.0) / 8.0) * pixels_per_millimetre_y);
				// Each x is measured from the newest beat's time (persu_iHR), not from the
				// previous point, so rounding does not build up.
				Aika2 = persuAika
						- (longTime_HR_vector[persu_iHR % 50000] - longTime_HR_vector[iHR % 50000]) * AikaSlope;
			}
			// 10 mm wide scale bar labelled 1min, matching AikaSlope.
			canvas.drawLine(width - 2.0F * AX, height - san / 2.0F,
					width - 3.0F * AX, height - san / 2.0F, blue20);
			canvas.drawLine(width - 2.0F * AX, height,
					width - 2.0F * AX, height - san, blue20);
			canvas.drawLine(width - 3.0F * AX, height,
					width - 3.0F * AX, height - san, blue20);
			canvas.drawText("1min", width - 2.8F * AX, height - san,
					blueFill);
		}

		// Ecgin piirto
		double e_scale = pixels_per_millimetre_y / ecgScaleDivider;
		// This local top_o puts a sample equal to arduino_offset at yMaxPapper + ecg_offset; with
		// height 1000 and 16 px/mm, 8192 * 16 / 124.0909 is about 1056, so top_o is about 1806 and
		// sample 8192 draws at 750.
		int top_o = ecg_offset + (int) (yMaxPapper + arduino_offset * e_scale);
		float rowTopY = 100000;
		float y_ECG_o = 0;
		// Without a second lead, stacked rows of one lead fill the view; otherwise two fixed
		// traces are drawn.
		if (!pulseTransitTimeIsAvailable) {
			iHRp = analysis_mista;
			iHR = iHRp - 1;
			float i_scale = (float) (mm50_s_ecgTimeScale); // 50mm/s
			// Rows are drawn downwards while the lowest point of the next row stays below the header
			while ((rowTopY > scale14mm)
					&& (iHR > 0)
					&& (MainBeat_save_data_index - iHR < MainBeatMAX_ECG_SAMPLES)) {
				rowTopY = 100000;
				float XA = width;
				float XC = XA - i_scale;
				float y_ECG_1 = 0;
				float y_ECG_2 = 0;
				// Find the topmost point of the next row
				int k = iHR;
				for (float XC2 = XC; k > 0 && XC2 > 0
						&& MainBeat_save_data_index - k < MainBeatMAX_ECG_SAMPLES; XC2 -= i_scale, k--) {
					try {
						// Both branches give top_o + y_ECG_o minus the sample's magnitude times
						// e_scale, so negative samples are drawn as their absolute value and
						// marked with a dot.
						if (MainBeatECG[k % MainBeatMAX_ECG_SAMPLES] >= 0) {
							y_ECG_2 = top_o + y_ECG_o
									- (float) (MainBeatECG[k % MainBeatMAX_ECG_SAMPLES] * e_scale);
						} else {
							y_ECG_2 = top_o + y_ECG_o
									+ (float) (MainBeatECG[k % MainBeatMAX_ECG_SAMPLES] * e_scale);
						}
					} catch (Exception p) {
					}
					if (y_ECG_2 < rowTopY)
						rowTopY = y_ECG_2;
				}
				if (rowTopY > scale14mm) {
					try {
						if (MainBeatECG[iHRp % MainBeatMAX_ECG_SAMPLES] >= 0) {
							y_ECG_1 = top_o + y_ECG_o
									- (float) (MainBeatECG[iHRp % MainBeatMAX_ECG_SAMPLES] * e_scale);
						} else {
							y_ECG_1 = top_o + y_ECG_o
									+ (float) (MainBeatECG[iHRp % MainBeatMAX_ECG_SAMPLES] * e_scale);
						}
					} catch (Exception r) {
					}
					// Samples are drawn right to left, one per i_scale pixels; iHRp trails iHR by
					// one, so the next row starts with the last sample this row drew.
					for (; iHR > 0 && XC > 0
							&& MainBeat_save_data_index - iHR < MainBeatMAX_ECG_SAMPLES; iHR--, XC -= i_scale) {
						try {
							if (MainBeatECG[iHR % MainBeatMAX_ECG_SAMPLES] >= 0) {
								y_ECG_2 = top_o + y_ECG_o
										- (float) (MainBeatECG[iHR % MainBeatMAX_ECG_SAMPLES] * e_scale);
							} else {
								y_ECG_2 = top_o + y_ECG_o
										+ (float) (MainBeatECG[iHR % MainBeatMAX_ECG_SAMPLES] * e_scale);
								canvas.drawCircle(XC, y_ECG_2,
										ECG_TRACE_DOT_SIZE, rgb25528220);
							}
						} catch (Exception p) {
						}
						// A sample that failed to read keeps the previous y, so it shows as a flat
						// segment.
						canvas.drawLine(XA, y_ECG_1, XC, y_ECG_2, black20);
						y_ECG_1 = y_ECG_2;
						XA = XC;
						iHRp--;
					}
					// Lowering y_ECG_o by 30 mm moves the next row up the screen, toward the
					// header.
					y_ECG_o -= pixels_per_millimetre_y * 30;
				}
			}
		} else {
			// The first lead sits 100 px above the baseline; rowTopY is tracked here but does not limit
			// this single row.
			y_ECG_o = -100;
			iHRp = analysis_mista;
			iHR = iHRp - 1;
			float i_scale = (float) (mm50_s_ecgTimeScale); // 50mm/s
			rowTopY = 100000;
			float XA = width;
			float XC = XA - i_scale;
			float y_ECG_1 = 0;
			float y_ECG_2 = 0;
			try {
				if (MainBeatECG[iHRp % MainBeatMAX_ECG_SAMPLES] >= 0) {
					y_ECG_1 = top_o + y_ECG_o
							- (float) (MainBeatECG[iHRp % MainBeatMAX_ECG_SAMPLES] * e_scale);
				} else {
					y_ECG_1 = top_o + y_ECG_o
							+ (float) (MainBeatECG[iHRp % MainBeatMAX_ECG_SAMPLES] * e_scale);
				}
			} catch (Exception r) {
			}
			for (; iHR > 0 && XC > 0
					&& MainBeat_save_data_index - iHR < MainBeatMAX_ECG_SAMPLES; iHR--, XC -= i_scale) {
				try {
					if (MainBeatECG[iHR % MainBeatMAX_ECG_SAMPLES] >= 0) {
						y_ECG_2 = top_o + y_ECG_o
								- (float) (MainBeatECG[iHR % MainBeatMAX_ECG_SAMPLES] * e_scale);
					} else {
						y_ECG_2 = top_o + y_ECG_o
								+ (float) (MainBeatECG[iHR % MainBeatMAX_ECG_SAMPLES] * e_scale);
						canvas.drawCircle(XC, y_ECG_2,
								ECG_TRACE_DOT_SIZE, rgb25528220);
					}
				} catch (Exception p) {
				}
				if (y_ECG_2 < rowTopY) {
					rowTopY = y_ECG_2;
				}
				// A segment is skipped only when both ends lie at or above the top edge.
				if (y_ECG_2 > 0 || y_ECG_1 > 0) {
					canvas.drawLine(XA, y_ECG_1, XC, y_ECG_2,
							black20);
				}
				y_ECG_1 = y_ECG_2;
				XA = XC;
				iHRp--;
			}

			// Second lead
			y_ECG_o += pixels_per_millimetre_y * 60;
			// The second lead is drawn 60 mm lower over the same sample range, reading MainBeatECG
			// at MainBeatSartECGBindex + (index modulo MainBeatMAX_ECG_SAMPLES) against the static
			// SolvoTec.top_o instead of the local baseline; its samples are not mirrored.
			iHRp = analysis_mista;
			iHR = iHRp - 1;
			rowTopY = 100000;
			XA = width;
			XC = XA - i_scale;
			y_ECG_1 = 0;
			y_ECG_2 = 0;
			try {
				y_ECG_1 = SolvoTec.top_o
						+ y_ECG_o
						- (float) ((MainBeatECG[MainBeatSartECGBindex
								+ iHRp % MainBeatMAX_ECG_SAMPLES] * e_scale));
			} catch (Exception e1) {
			}
			for (; iHR > 0 && XC > 0
					&& MainBeat_save_data_index - iHR < MainBeatMAX_ECG_SAMPLES; iHR--, XC -= i_scale) {
				try {
					y_ECG_2 = SolvoTec.top_o
							+ y_ECG_o
							- (float) ((MainBeatECG[MainBeatSartECGBindex
									+ iHR % MainBeatMAX_ECG_SAMPLES] * e_scale));
				} catch (Exception p) {
				}
				if (y_ECG_2 < rowTopY) {
					rowTopY = y_ECG_2;
				}
				if (y_ECG_2 > 0 || y_ECG_1 > 0) {
					canvas.drawLine(XA, y_ECG_1, XC,
							y_ECG_2, black20);
				}
				y_ECG_1 = y_ECG_2;
				XA = XC;
				iHRp--;
			}
		}

		// Teksti
		float cm = 5.0F * pixels_per_millimetre_y;
		canvas.drawText("~50mm/sec", width - 2.5F * AX, blueTextSize, blackFill);
		canvas.drawText("~10mm/mV", width - 2.5F * AX, blueTextSize + cm, blackFill);

		// When BT2_connected, the header shows the birth date and the time of the analysed beat;
		// otherwise it shows identificationStringForWaveformView and analysis_time_point_text.
		if (BT2_connected) {
			canvas.drawText(
					getResources().getString(R.string.birth_date)
							+ ": " + personIDanalysis,
					pixels_per_millimetre_x, blueTextSize, blackFill);
			canvas.drawText(
					convertDate(
							String.valueOf(longTime_HR_vector[analysisBeat
									% 50000]), "dd.MM.yyyy   @kk:mm:ss"),
					pixels_per_millimetre_x, 2.0F * blueTextSize, blackFill);
		} else {
			canvas.drawText(identificationStringForWaveformView,
					pixels_per_millimetre_x, blueTextSize, blackFill);
			canvas.drawText(analysis_time_point_text,
					pixels_per_millimetre_x, 2.0F * blueTextSize, blackFill);
		}

		if (pulseTransitTimeIsAvailable)
			canvas.drawText("2-lead EKG",
					pixels_per_millimetre_x, 3.0F * blueTextSize, blackFill);
		else
			canvas.drawText("1-lead EKG",
					pixels_per_millimetre_x, 3.0F * blueTextSize, blackFill);

		// Kalibrointimerkki 0.2 sec / 1mV
		rule--;
		// After the decrement, rule points at the topmost thick grid line; the box spans from
		// there down two 5 mm squares, 10 mm for 1 mV at 10 mm/mV, and is AX = 10 mm wide, 0.2 s
		// at 50 mm/s.
		float ruutu_x = width - 5.5F * AX;
		float ruutu_x2 = width - 4.5F * AX;
		canvas.drawLine(ruutu_x, height - rule * cm, ruutu_x,
				height - (rule - 2) * cm, black20);
		canvas.drawLine(ruutu_x2, height - rule * cm, ruutu_x2,
				height - (rule - 2) * cm, black20);
		canvas.drawLine(ruutu_x, height - rule * cm, ruutu_x2,
				height - rule * cm, black20);
		canvas.drawLine(ruutu_x, height - (rule - 2) * cm,
				ruutu_x - 2.0F * pixels_per_millimetre_x, height - (rule - 2) * cm,
				black20);
		canvas.drawLine(ruutu_x2, height - (rule - 2) * cm,
				ruutu_x2 + 2.0F * pixels_per_millimetre_x, height - (rule - 2) * cm,
				black20);

		canvas.drawText("0.2 sec", ruutu_x + pixels_per_millimetre_x, blueTextSize, blackFill);

		canvas.drawText("1mV", ruutu_x2 + pixels_per_millimetre_x,
				height - (rule - 1) * cm, blackFill);

		Paint rainbowFill = new Paint();
		rainbowFill.setColor(Color.BLACK);
		rainbowFill.setStyle(Paint.Style.FILL);
		rainbowFill.setStrokeWidth(1.0F);
		rainbowFill.setTextSize(blueTextSize * 2.0F);
		rainbowFill.setTextSkewX(-.25f);
		canvas.drawText("solvotec EKG", width / 2 - 2.0F * AX,
				blueTextSize * 2.0F, rainbowFill);
	}
  
 
  
  /**
   * Hides the plot, display options, logo and interval buttons, then replaces
   * menulist_content_frame with the menu list. commit() only schedules the transaction, so
   * inFragment is already 72 by the time detachMenuListFragment reads it.
   */
  public static void showMenuList() {
	  
	 setMapViewParameters(false);
	 okToShowPlot = false;
	 setDisplayOptionsButtonsVisibility(View.GONE);
	 logo.setVisibility(View.GONE);
	 setIntervalsButtonsVisibility(View.GONE);
	 IntervalsButtonShowed = false;
	 onsetP = 0;
	 endP = 0;
	 onsetQRS = 0;
	 endQRS = 0; 
	 endT = 0;
	 
	 if (ml_fragment == null) {
		 ml_fragment = new MenuListFragment();
	 }
	 
	 android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	 transaction.replace(R.id.menulist_content_frame, ml_fragment); 
     transaction.commit();
	  
	  inFragment = 72;
	 
  }
  
  /**
   * Uses the platform FragmentManager rather than the support manager the other screens use, so
   * the map transaction and its back-stack entry live in a separate manager.
   */
  public static void attachMap() {
	  MapFragmentTransaction = instance.getFragmentManager().beginTransaction();
	  
	  if (map_fragment == null) {
	  map_fragment = new MyMapFragment();
	  }

	    // Add the fragment to the activity, pushing this transaction
	    // on to the back stack.
	   MapFragmentTransaction.replace(R.id.map_content_frame, map_fragment);
	   MapFragmentTransaction.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	   // The back-stack entry lets the back key pop the map fragment off again.
	   MapFragmentTransaction.addToBackStack("TIMO");
	   MapFragmentTransaction.commit();

  }
  
   
  /**
   * Removes the fragment only when both a map and the fragment exist; because mMap is nulled in
   * every case, a second call does nothing until a map is set again.
   */
  public static void detachMap() {	  
	  if ((mMap != null) && (map_fragment != null)) {    
		  MapFragmentTransaction = instance.getFragmentManager().beginTransaction(); 
		  MapFragmentTransaction.remove(map_fragment);
		  MapFragmentTransaction.commit();	   
	  }
    mMap = null;   
  }
 
  
  /**
   * Takes the view back to the initial menu: drops the map, turns off analysis display, shows the
   * logo, hides every plot and interval control, zeroes the markers and sets inFragment to 76. The
   * optional views are null-checked, but logo is dereferenced directly, so it must already be set.
   */
  private static void attachInitialMenuFragment() {
	  
	detachMap();
	okToShowPlot = false;
	analysisOn = false;
	logo.setVisibility(View.VISIBLE);
	inFragment = 76;
	setDisplayOptionsButtonsVisibility(View.GONE);
	if (MenuButton != null) {
		MenuButton.setVisibility(View.GONE);
	}
	
	if (SolvoTec.MmPaperButton != null) {
		
		SolvoTec.MmPaperButton.setVisibility(View.GONE); 
	} 
	
	if (SolvoTec.IntervalsButton != null) {
		SolvoTec.IntervalsButton.setVisibility(View.GONE);
	}
	setIntervalsButtonsVisibility(View.GONE);
	if (SlopeTextView != null) {
		SlopeTextView.setVisibility(View.GONE);
	}
	IntervalsButtonShowed = false;
	onsetP = 0;
	endP = 0;
	onsetQRS = 0;
	endQRS = 0; 
	endT = 0;
	
	if (initialMenu_fragment == null) {
		initialMenu_fragment = new InitialMenuFragment();
	}
	android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	transaction.replace(R.id.initialmenu_content_frame, initialMenu_fragment); 
	transaction.commit();
  }
  

  /**
   * Leaves the initial menu for the plot view with inFragment 73. The logo is shown only while
   * showHeartRateHistogram is false.
   */
  public static void detachInitialMenuFragment() {

	setMapViewParameters(true);
	if (initialMenu_fragment != null) {
	    android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	    transaction.remove(initialMenu_fragment);
	    transaction.commit();

	}
		
	inFragment = SURFACEVIEW;
	if (!showHeartRateHistogram) {
	  SolvoTec.logo.setVisibility(View.VISIBLE);
	}
	okToShowPlot = true;
	setDisplayOptionsButtonsVisibility(View.VISIBLE);
	
	if (MenuButton != null) {
	  MenuButton.setVisibility(View.VISIBLE);
		}
	  
  }
  
  /**
   * Opens the password entry in readkeyboardprofileitem_content_frame, the frame the profile-item
   * editor also uses, so each replaces the other; inFragment becomes 80.
   */
  public static void attachReadKeyboardPasswordFragment() {	  
			 setMapViewParameters(false);
			 okToShowPlot = false;
			 setDisplayOptionsButtonsVisibility(View.GONE);
			 if (MenuButton != null) {
			      MenuButton.setVisibility(View.GONE);
				}
			 
			 setIntervalsButtonsVisibility(View.GONE);
			 IntervalsButtonShowed = false;
			 onsetP = 0;
			 endP = 0;
			 onsetQRS = 0;
			 endQRS = 0; 
			 endT = 0;
			 if (Passwordfragment == null) {
				 Passwordfragment = new ReadKeyboardPasswordFragment();
			 }
			 inFragment = 80;
			 android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
			 transaction.replace(R.id.readkeyboardprofileitem_content_frame, Passwordfragment); 
		     transaction.commit();
	  }

  
  /** The professional password is kept only as its PBKDF2 hash (Base64), not as text. */
  private static final String PROFESSIONAL_PASSWORD_HASH = "yDEk+ZM4Amwd0HOdmn21+Hv/JRk=";

  private static boolean isProfessionalPassword(String password) {
	  try {
		  byte[] hash = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new javax.crypto.spec.PBEKeySpec(
				  password.toCharArray(), "solvotec.ecgemg.monitor".getBytes(), 10000, 160)).getEncoded();
		  return android.util.Base64.encodeToString(hash, android.util.Base64.NO_WRAP).equals(PROFESSIONAL_PASSWORD_HASH);
	  } catch (java.security.GeneralSecurityException e) {
		  return false;
	  }
  }

  /**
   * After removing the password entry, picks the next screen. A matching passWord switches the
   * user out of patient mode, saves that in the profile and always opens the initial menu.
   * Otherwise the initial menu opens only when menuButtonPressed is false; when it is true, the
   * plot view is restored with inFragment 73.
   */
  public static void detachReadKeyboardPasswordFragment() { 
	  if (Passwordfragment != null) {
	    android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	    transaction.remove(Passwordfragment);
	    transaction.commit();
	  }
	  
	  if (isProfessionalPassword(passWord)) {
		  user_is_patient = false;
		  Write_profile_into_file(false);
		  userWantsToSeeInitialMenu = true; 
		  attachInitialMenuFragment();
	  }
	  else {
	  if (menuButtonPressed == false) {
		   userWantsToSeeInitialMenu = true; 
		   attachInitialMenuFragment();	 
		  } else {
			 inFragment = SURFACEVIEW;
			  if (!showHeartRateHistogram) {
				 SolvoTec.logo.setVisibility(View.VISIBLE);
			  }
			  okToShowPlot = true;
			  setDisplayOptionsButtonsVisibility(View.VISIBLE);
			  if (MenuButton != null) {
			      MenuButton.setVisibility(View.VISIBLE);
				}
			 }
	  }
  }
  
  
  
  /**
   * Shows the person-ID entry without changing inFragment or the plot controls;
   * detachPersonIDFragment is the matching exit.
   */
  public static void attachPersonIDFragment() {
	  if (id_fragment == null) {
		  id_fragment = new ReadPersonIDFragment();
	  }
	  
	  android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	  transaction.replace(R.id.read_person_id_content_frame, id_fragment);
	  transaction.commit();
  }
  
  /**
   * Only a fragment that was created gets removed and triggers readECG_RRI_GPS_files, so calling
   * this before attachPersonIDFragment reads nothing.
   */
  public static void detachPersonIDFragment() {
	  if (id_fragment != null) {
	      android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	      transaction.remove(id_fragment);
	      transaction.commit();
	      readECG_RRI_GPS_files();
	  }
  }
  
  
  
  /**
   * Unlike the other attach methods, commits the swap before hiding the controls. Setting
   * inFragment to 11 makes detachMenuListFragment keep the plot hidden when the menu list closes
   * over this screen.
   */
  public static void attachProfileFragment() {
	  setMapViewParameters(false);
	  if (readProfile_fragment == null) {
		  readProfile_fragment = new ReadKeyboardProfileFragment();
	  }
	  android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	  transaction.replace(R.id.readkeyboardprofile_content_frame, readProfile_fragment);
      transaction.commit();
      inFragment = 11;
      okToShowPlot = false;
      setDisplayOptionsButtonsVisibility(View.GONE);
	  if (MenuButton != null) {
	      MenuButton.setVisibility(View.GONE);
		}
	  
	  setIntervalsButtonsVisibility(View.GONE);
	  IntervalsButtonShowed = false;
	  onsetP = 0;
	  endP = 0;
	  onsetQRS = 0;
	  endQRS = 0; 
	  endT = 0;
  }
  
  
  /**
   * Leaves the file-tag entry for the plot view. It copies MainBeatfile_tag into file_tag and
   * marks the waveform ready before calling openFiles. MenuButton and AnalyzeECGButton are used
   * without null checks, so both must already be set.
   */
  public static void detachReadKeyboardFiletagFragment() {
	  setMapViewParameters(true);
	  if (readFiletag_fragment != null) {
	    android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	    transaction.remove(readFiletag_fragment);
	    transaction.commit();
	  }
		inFragment = SURFACEVIEW;
		 if (!showHeartRateHistogram) {
		    SolvoTec.logo.setVisibility(View.VISIBLE);
		}
		okToShowPlot = true;
		setDisplayOptionsButtonsVisibility(View.VISIBLE);
		MenuButton.setVisibility(View.VISIBLE);
		AnalyzeECGButton.setVisibility(View.VISIBLE);
		file_tag = MainBeatfile_tag; 
		mWaveform_is_ready = true;
		openFiles();
	  	  
  }
  
  
  /**
   * Calls Write_profile_into_file(false) once the fragment is removed. When inFragment is 79, as
   * set by attachReadKeyboardProfileItemFragment, the method stops there and leaves the screen as
   * is. Otherwise menuButtonPressed chooses between the initial menu and the plot view, as in the
   * password exit.
   */
  public static void detachReadKeyboardProfileFragment() {
	  setMapViewParameters(true);
	  if (readProfile_fragment != null) {
	    android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	    transaction.remove(readProfile_fragment);
	    transaction.commit();
	  }
	  
	  Write_profile_into_file(false);
	  Log.i("inFragment", String.valueOf(inFragment));
	  if (inFragment != 79) {  
	    if (menuButtonPressed == false) {
		  userWantsToSeeInitialMenu = true; 
		  attachInitialMenuFragment();	
	  } else {
		inFragment = SURFACEVIEW;
		if (!showHeartRateHistogram) {
		   SolvoTec.logo.setVisibility(View.VISIBLE);
	    }
		okToShowPlot = true;
		setDisplayOptionsButtonsVisibility(View.VISIBLE);
		if (MenuButton != null) {
			MenuButton.setVisibility(View.VISIBLE);
		}
	   }
    }
  }
  
  
 
  /**
   * Opens the editor for a single profile item after hiding the plot controls; inFragment 79 tells
   * detachReadKeyboardProfileFragment not to change screens.
   */
  public static void attachReadKeyboardProfileItemFragment() { 
	      setMapViewParameters(false);
	      okToShowPlot = false;
	      setDisplayOptionsButtonsVisibility(View.GONE);
		  if (MenuButton != null) {
		      MenuButton.setVisibility(View.GONE);
			}
		  setIntervalsButtonsVisibility(View.GONE);
		  IntervalsButtonShowed = false;
		  onsetP = 0;
		  endP = 0;
		  onsetQRS = 0;
		  endQRS = 0; 
		  endT = 0;
		  if (RKPIfragment == null) {
			  RKPIfragment = new ReadKeyboardProfileItemFragment();
		  }
		  inFragment = 79;
		  android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
		  transaction.replace(R.id.readkeyboardprofileitem_content_frame, RKPIfragment);
	      transaction.commit();
	  }

  
  /**
   * Returns from the item editor to the profile screen, creating it if needed, and sets inFragment
   * back to 11 so the profile's own exit takes its normal path later.
   */
  public static void detachReadKeyboardProfileItemFragment() {
	  if (RKPIfragment != null) {
		  android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
		  transaction.remove(RKPIfragment);
		  transaction.commit();
		  }
	   
	  if (readProfile_fragment == null) {
		  readProfile_fragment = new ReadKeyboardProfileFragment();
	  }
  android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
  transaction.replace(R.id.readkeyboardprofile_content_frame, readProfile_fragment); 
  transaction.commit();
  inFragment = 11;
}
  
  /**
   * Returns to the plot view after the event list; unlike the other exits it leaves MenuButton's
   * visibility unchanged.
   */
  public static void detachEventListFragment() {
	  setMapViewParameters(true);
	  if (el_fragment != null) {
	    android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	    transaction.remove(el_fragment);
	    transaction.commit();
	  }
		inFragment = SURFACEVIEW;
		 if (!showHeartRateHistogram) {
		    SolvoTec.logo.setVisibility(View.VISIBLE);
		 }
		 okToShowPlot = true;
		 setDisplayOptionsButtonsVisibility(View.VISIBLE);	  
  }
  
  /**
   * The argument is passed straight to setMapViewParameters. The plot is restored only when
   * inFragment is neither 11 nor 12. A service then starts only for a feature that is switched on
   * and not yet done. GPS has one more condition: analysis must be off or BT2_connected set.
   * Example: showGPSlocchecked true, GPS_enabloitu false, analysisOn true and BT2_connected false,
   * so startGPSDataService is skipped.
   */
  public static void detachMenuListFragment(boolean attachMap) {
	  setMapViewParameters(attachMap);	  
	  if (ml_fragment != null) {
	    android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	    transaction.remove(ml_fragment);
	    transaction.commit();
	  }
	  
	 if ((SolvoTec.inFragment != 12) && (SolvoTec.inFragment != 11)) {  
		inFragment = SURFACEVIEW;
		 if (!SolvoTec.showHeartRateHistogram) {
		    SolvoTec.logo.setVisibility(View.VISIBLE);
	      }
		 okToShowPlot = true;
		 setDisplayOptionsButtonsVisibility(View.VISIBLE);	
		if (showSTsegmentAnalysis && !STsegmentIsAnalysed) {
			startST_SegmentService();
		}
		if (showHeartRateHistogram && !HeartRateHistogramCalculated) {
			startHeartRateHistogramService();
		}
		if (showGPSlocchecked && !GPS_enabloitu) {
			if (!analysisOn || BT2_connected) {
			      startGPSDataService();
			}
		}
	 }
  }
  
  

  
  /**
   * Writes the bitmap as a PNG to a fixed file name in external storage, overwriting any earlier
   * snapshot; PNG is lossless, so the quality value of 100 has no effect. The mail is sent only
   * when compress reports success, after the stream is flushed and closed, so the attachment is
   * complete. Errors are only logged.
   */
  public void saveBitmap(Bitmap bitmap) {
	  String PathToImage = Environment.getExternalStorageDirectory()
	          +File.separator+"solvotecECG.png";
       File imagePath = new File(PathToImage); 
       try {
           FileOutputStream fos = new FileOutputStream(imagePath);
           if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
               Toast.makeText(getContext(), "Succesful image compression", Toast.LENGTH_SHORT).show();    
               fos.flush();
               fos.close();
               sendMail(PathToImage);     
             } else {
               Toast.makeText(getContext(), "Unsuccesful image compression", Toast.LENGTH_LONG).show();
               fos.flush();
               fos.close();
             }
        } catch (FileNotFoundException e) {
               Log.e("GREC",e.getMessage(),e);
        } catch (IOException e) {
               Log.e("GREC",e.getMessage(),e);
         }
   }
  
  
  public void sendMail(String path){
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
      if (BT2_connected) {
	            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Solvotec ECG.   " + getResources().getString(R.string.birth_date) + ": " + personIDanalysis) ;	
      } else {	  
	  emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Solvotec ECG.   " + identificationStringForWaveformView) ;
	     }
	     
	  emailIntent.setType("image/png");
      Uri myUri = Uri.parse("file://" + path);
      emailIntent.putExtra(Intent.EXTRA_STREAM, myUri);
      startActivity(Intent.createChooser(emailIntent, "Send mail..."));
      SolvoTec.threadModifiedText.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
	  progressText = "";
	  SolvoTec.threadModifiedText.setText(progressText);
      SolvoTec.SolvotecView.setVisibility(View.GONE);
      SolvoTec.MmPaperButton.setVisibility(View.VISIBLE);
  } 
 
  
  /**
   * Applies one visibility to all five marker buttons and copies the stored interval texts into
   * their views. Only for GONE does it then empty the texts and views and zero the markers;
   * VISIBLE leaves them in place. Every view is null-checked, so this can run before the layout is
   * inflated.
   */
  private static void setIntervalsButtonsVisibility(int visibility) {
	  if (OnsetPButton != null) {
		  OnsetPButton.setVisibility(visibility);
	  }
	  if (EndPButton != null) {
		  EndPButton.setVisibility(visibility);
	  }
	  if (OnsetQRSButton != null) {
		  OnsetQRSButton.setVisibility(visibility);
	  }
	  if (EndQRSButton != null) {
		  EndQRSButton.setVisibility(visibility);
	  }
	  if (EndTButton != null) {
		  EndTButton.setVisibility(visibility);
	  }
	  if (durationPText != null) {
		  durationPText.setText(durationPTeksti);
	  }
	  if (intervalPRText != null) {
		  intervalPRText.setText(intervalPRTeksti);
	  }
	  if (durationQRSText != null) {
		  durationQRSText.setText(durationQRSTeksti);
	  }
	  if (intervalSTText != null) {
		  intervalSTText.setText(intervalSTTeksti);
	  }
	  if (QTcText != null) {
		  QTcText.setText(QTcTeksti);
	  }
	  // hiding the buttons also clears the measured intervals
	  if (visibility == View.GONE) {
		  durationPTeksti = "";
		  intervalPRTeksti = "";
		  durationQRSTeksti = "";
		  intervalSTTeksti = "";
		  QTcTeksti = "";
		  if (durationPText != null) {
			  durationPText.setText("");
		  }
		  if (intervalPRText != null) {
			  intervalPRText.setText("");
		  }
		  if (durationQRSText != null) {
			  durationQRSText.setText("");
		  }
		  if (intervalSTText != null) {
			  intervalSTText.setText("");
		  }
		  if (QTcText != null) {
			  QTcText.setText("");
		  }
		  onsetP = 0;
		  endP = 0;
		  onsetQRS = 0;
		  endQRS = 0;
		  endT = 0;
	  }
  }
  
  
  // deletes the folder holding the analysis file together with its contents
  private static void deleteFiles() {
	  // The folder is the path up to the last '/' of the analysis file; for example, /x/rec1/a.txt
	  // gives /x/rec1. Its contents are deleted first because File.delete fails on a non-empty
	  // directory. A failed folder delete shows a toast, and fileNameECG is overwritten along the
	  // way.
	  if (MainBeatecgAnalysisFile != null) {
		  fileNameECG = MainBeatecgAnalysisFile.toString();
		  Log.i("AnalysisFolder", fileNameECG);
		  int lastSlash = fileNameECG.lastIndexOf("/");
		  String folderName = fileNameECG.substring(0, lastSlash);
		  Log.i("AnalysisFolder", folderName);
		  File folder = new File(folderName);
		  Log.i("AnalysisFolder", String.valueOf(deleteContents(folder)));
		  if (!folder.delete()) {
			  Toast.makeText(instance, "File cannot be deleted", Toast.LENGTH_SHORT).show();
		  }
	  }
  }
  
  
  /**
   * Works depth first, emptying each subdirectory before trying to delete it. success stays true
   * only if every delete works. When listFiles returns null, because dir is not a directory or
   * cannot be read, the result is true. dir itself is left in place.
   */
  public static boolean deleteContents(File dir) {
	  File[] files = dir.listFiles();
	  boolean success = true;
	  if (files != null) {
		  for (File file : files) {
			  if (file.isDirectory()) {
				  success &= deleteContents(file);
			  }
			  if (!file.delete()) {
				  Log.i("folder", "Failed to delete " + file);
				  success = false;
			  }
		  }
		  return success;
	  }
	  return success;
  }
   
    // File menu Button click handler
	public void myMenuButtonClickHandler(View view){		
		
		// Dispatches on the view id, and each branch gives haptic feedback before acting. With no
		// files open, the analyze button shows a dialog only to a non-patient. With files open, it
		// acts as back while analysis is on and starts analysis otherwise.
		switch (view.getId()) {
		  case R.id.analyzeECGButton: 
			// provide vibration response to a user
			AnalyzeECGButton.setHapticFeedbackEnabled(true);
		    AnalyzeECGButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			  if (!files_are_open) {
				  if (!user_is_patient) {
					 
					  // The positive button, labelled cancel, only dismisses the dialog; deletion
					  // is on the neutral button.
					  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SolvoTec.getContext());
	
					  // set dialog message
					  alertDialogBuilder
						 .setMessage("Want to ?")
						 .setCancelable(true)
						 .setPositiveButton("cancel",new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog,int id) {
								   dialog.cancel();
							  }
						}); 
          
						alertDialogBuilder.setNeutralButton("delete recording", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog,int id) {  
								// Deletes the recording folder first, then dismisses the dialog
								// and opens the initial menu.
								deleteFiles();
								dialog.cancel();
								userWantsToSeeInitialMenu = true;
								attachInitialMenuFragment();	
						         }
					   });					

					// create alert dialog
					AlertDialog alert = alertDialogBuilder.create();

					// show it
					alert.show();
					}
					
			} else {
					if (analysisOn) {
					  onBackPressed();
					} else {
					AnalyzeECGButtonPressed();
					}
			}
              break;
          
		  case R.id.onsetPButton:
			  // provide vibration response to a user
			  OnsetPButton.setHapticFeedbackEnabled(true);
			  OnsetPButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			  OnsetPButtonPressed();
			  break;
			  
		  case R.id.endPButton:
			  EndPButton.setHapticFeedbackEnabled(true);
			  EndPButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			  EndPButtonPressed();
			  break;
			  
		  case R.id.onsetQRSButton:
			  OnsetQRSButton.setHapticFeedbackEnabled(true);
			  OnsetQRSButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			  OnsetQRSButtonPressed();
			  break;
			  
		  case R.id.endQRSButton:
			  EndQRSButton.setHapticFeedbackEnabled(true);
			  EndQRSButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			  EndQRSButtonPressed();
		 	  break;
		 	  
		  case R.id.intervalsButton:
			  IntervalsButton.setHapticFeedbackEnabled(true);
			  IntervalsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			  IntervalsButtonPressed();
			  break;
		  
		  case R.id.endTButton:
		      	 EndTButton.setHapticFeedbackEnabled(true);
		      	 EndTButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		      	 EndTButtonPressed();
			   	 break;
		 default: break;
		}
	
	}
	
	/**
	 * Toggles on files_are_open. With no files open, it starts a recording and relabels the button
	 * STOP. With files open, it closes them and relabels it START.
	 */
	public static void StartStopButtonPressed() {
		if (!files_are_open) {
			analysisOn = false;
			StartStopButtonText = instance.getResources().getString(R.string.STOP);
			setProgressBarVisible = false;
			start_Recording();
			
		}else {  
			close_Files();
			
			StartStopButtonText = instance.getResources().getString(R.string.START);
			
			// Only for tags not starting with "orto" does stopping record endTime, set
			// analysisMode 43 and clear read_analysis_file; the map opens only when
			// startStopButtonWasPressed is set.
			if (!file_tag.startsWith("orto") ) {
			  Calendar now = Calendar.getInstance();
			  endTime = now.getTimeInMillis();
			  analysisMode = 43;
			  read_analysis_file = false;
			  if (startStopButtonWasPressed) {
				  viewGoogleMap(false);
			  }
			} 
		}
	}
	
	
	/**
	 * Each of these three sets analysisMode before processAnalysis reads it: 42 for statistics, 41
	 * for the map and 44 for SMS.
	 */
	public static void StatisticsButtonPressed() {  
		analysisMode = 42;
		processAnalysis();
	}
	public static void AnalyzeOnMapButtonPressed() {
		analysisMode = 41;
		processAnalysis();
	}
	public static void SendSMSButtonPressed() {
		analysisMode = 44;
		processAnalysis();
	}

	public static void MenuButtonPressed()
	{
		MenuButton.setHapticFeedbackEnabled(true);
		MenuButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// elapsedRealtime is monotonic and unaffected by wall-clock changes, so the stored press
		// time can be safely subtracted from later readings.
		longTimeMenuButtonPressedAt = SystemClock.elapsedRealtime();
		menuButtonPressed = true;
		showMenuList();
	}

	public static void AnalyzeECGButtonPressed()
	{
		// Resets the sweep positions and marker state before processAnalysis runs, so the analysis
		// starts from a clean position rather than the last one.
		sweepSpeedHRindex = 0;
		sweepSpeedECGindex = 0;
		// The heart-rate label's current margins are captured here so other code can reuse its
		// on-screen position during analysis.
		RelativeLayout.LayoutParams heartRatetextViewParameters = (RelativeLayout.LayoutParams) instance
				.findViewById(R.id.heartrate).getLayoutParams();
		heartRatetextViewLeft = heartRatetextViewParameters.leftMargin;
		heartRatetextViewBottom = heartRatetextViewParameters.bottomMargin;
		Log.i("heartRatetextViewBottom", String.valueOf(heartRatetextViewLeft));
		Log.i("heartRatetextViewBottom", String.valueOf(heartRatetextViewBottom));
		analysisMode = 40;
		longIsPressed = false;
		marker1_is_given = false;
		marker2_is_given = false;
		// Markers start at the extremes 1 and 50000, the same bound used as the modulus for the RR
		// buffer index further down.
		marker1_index = 1;
		marker2_index = 50000;
		FFT_is_ready = false;
		FFTtextView.setVisibility(View.GONE);
		if (showGPSlocchecked)
		{
			SlopeTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			SlopeTextView.setVisibility(View.GONE);
		}
		if (threadModifiedText != null)
		{
			threadModifiedText.setVisibility(View.GONE);
		}
		if (progressBar != null)
		{
			progressBar.setVisibility(View.GONE);
		}
		IntervalsButton.setVisibility(View.VISIBLE);
		MmPaperButton.setVisibility(View.VISIBLE);
		if (StopButton != null)
		{
			StopButton.setVisibility(View.GONE);
		}
		// Clears both the cached strings and the visible texts so no interval from a previous
		// analysis remains shown.
		durationPTeksti = "";
		intervalPRTeksti = "";
		durationQRSTeksti = "";
		intervalSTTeksti = "";
		QTcTeksti = "";
		durationPText.setText("");
		intervalPRText.setText("");
		durationQRSText.setText("");
		intervalSTText.setText("");
		QTcText.setText("");
		onsetP = 0;
		endP = 0;
		onsetQRS = 0;
		endQRS = 0;
		endT = 0;
		processAnalysis();
	}

	public static void ExtraMonitorButtonPressed()
	{
		// Connecting an extra monitor is ignored while analysis is on.
		if (!analysisOn)
		{
			two_device_mode_allowed = false;
			if (bleModeWanted)
			{
				BT_device_name_givenB = false;
				Intent newIntent;
				// The BLE service is initialised only once; later presses reuse it and just reopen
				// the device list.
				if (!bleServiceInitialized)
				{
					service_init();
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					newIntent = new Intent(instance, DeviceBleListActivity.class);
				}
				else
				{
					newIntent = new Intent(instance, DeviceBleListActivityDeprecated.class);
				}
				instance.startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			}
			else
			{
				BTConnect();
			}
		}
	}

	public static void ProfileButtonPressed()
	{
		readProfile();
	}

	public static void ClassicHeartMonitorButtonPressed()
	{
		// Leaving BLE mode stops both transports first and then creates any missing RFCOMM
		// clients; because bleModeWanted is set false afterwards, repeated presses skip that block
		// and go straight to setUpBluetoothConnection, which gets the adapters and opens the picker.
		BT_device_name_given = false;
		stopBluetoothClassic();
		BT2_connected = false;
		if (bleModeWanted)
		{
			stopBluetoothBLE();
			if (mRfcommClient == null)
			{
				mRfcommClient = new BluetoothRfcommClient(instance, mHandler);
			}
			if (mRfcommClientB == null)
			{
				mRfcommClientB = new BluetoothRfcommClientB(instance, mHandlerB);
			}
			if (mRfcommClientC == null)
			{
				mRfcommClientC = new BluetoothRfcommClientC(instance, mHandlerC);
			}
		}
		bleModeWanted = false;
		setUpBluetoothConnection();
	}

	public static void BleButtonPressed()
	{
		// SDK above 17 means API 18 (Android 4.3) or later; older systems only get the
		// not-supported toast.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
		{   //Require only for Android 4.3 and more than or equal 4.3
			if (mBluetoothAdapter == null)
			{
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //Get bluetooth
			}
			// When Bluetooth is off, only an enable request (result code 2) is started; the device
			// list is not opened in the same press.
			if (!mBluetoothAdapter.isEnabled())
			{
				Log.i("solvotec", "onClick - BT not enabled yet");
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				instance.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
			else
			{
				Intent newIntent;
				initializeVariables();
				set2channelECG(false);
				if (!BT2_connected)
				{
					BT_device_name_given = false;
					if (!bleServiceInitialized)
					{
						service_init();
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						newIntent = new Intent(instance, DeviceBleListActivity.class);
					}
					else
					{
						newIntent = new Intent(instance, DeviceBleListActivityDeprecated.class);
					}
					instance.startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
				}
				else
				{
					stopBluetoothBLE();
					BT_device_name_given = false;
					stopBluetoothClassic();
					BT2_connected = false;
					service_init();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						newIntent = new Intent(instance, DeviceBleListActivity.class);
					}
					else
					{
						newIntent = new Intent(instance, DeviceBleListActivityDeprecated.class);
					}
					instance.startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
				}
			}
		}
		else
		{
			Toast.makeText(getContext(), instance.getResources()
					.getString(R.string.ble_not_supported), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * MACaddress must not be null, because endsWith would throw; the address suffix alone selects
	 * between the two parameter sets.
	 */
	public static void setAnalysisParameters(String MACaddress)
	{
		if (MACaddress.endsWith("D7:41:E3:92") || MACaddress.endsWith("3C:74:D6:A2") || MACaddress.endsWith
				("1E:F2:6D:3F") || MACaddress.endsWith("4D:8C:F5:C1") || MACaddress.endsWith("05:2A:72:AF") ||
				MACaddress.endsWith("47:DA:CE:AB") || MACaddress.endsWith("D7:41:E3:92") || MACaddress.endsWith
				("CE:92:F4:6C") || MACaddress.endsWith("9F:4E:D3:5F") || MACaddress.endsWith("BB:63:11:BF") ||
				MACaddress.endsWith("D5:E2:02:4C"))
		{
			trickerLatencyFromRpeak = 100;
			arduino_offset = 2400;
			ecgScaleDivider = 96.0;
			ArduinoECGSamplingFrequency = 528.0;
			// These per-address overrides run after the shared assignments, so they replace the
			// divider, or the rate and latency, for a single device.
			if (MACaddress.endsWith("D7:41:E3:92"))
			{
				ecgScaleDivider = 0.80 * 96.0;
			}
			if (MACaddress.endsWith("BB:63:11:BF"))
			{
				ArduinoECGSamplingFrequency = 256.7;
				trickerLatencyFromRpeak = 40;
			}
			addCorrection = 0;
		}
		else
		{
			trickerLatencyFromRpeak = 40;
			arduino_offset = 8192;
			ecgScaleDivider = 124.0909;
			ArduinoECGSamplingFrequency = 495.94;
			addCorrection = 0;
			// In the default set, an available pulse transit time replaces the rate with 256.7,
			// which in turn changes every scale derived below.
			if (pulseTransitTimeIsAvailable)
			{
				ArduinoECGSamplingFrequency = 256.7;
			}
			Log.i("ArduinoECGSamplingFrequency", ArduinoECGSamplingFrequency + " setAnalysisParameters");
		}
		// Pixels per sample at 50 mm/s: 50 × 16 / 495.94 ≈ 1.613 with default densities; e_scale
		// is then 16 / 124.0909 ≈ 0.129 pixels per unit, ST scale ≈ 0.645 and scaleHRRMSSD 4.
		mm50_s_ecgTimeScale = 50.0 * pixels_per_millimetre_x / ArduinoECGSamplingFrequency;
		e_scale = ecgScale * pixels_per_millimetre_y / ecgScaleDivider;
		ST_segment_scale = (float) (5.0 * pixels_per_millimetre_y / ecgScaleDivider);
		scaleHRRMSSD = 0.25 * pixels_per_millimetre_y;

		// The filter coefficients are recomputed from the new rate; fn and fb are reassigned their
		// fixed values so the formulas match the static initialisers.
		fs = ArduinoECGSamplingFrequency;
		fn = 50.0;
		fb = 20.0;
		omega0T = 2 * fn / fs * Math.PI;
		deltaT = 2 * fb / fs * Math.PI;
		a2 = (1 - Math.tan(deltaT / 2)) / (Math.tan(deltaT / 2) + 1);
		a1 = (1 + a2) * Math.cos(omega0T);
		a2_1_2 = (1 + a2) / 2;
	}

	private static void pairUnpairBTdevice()
	{
		if (deviceToBePaired != null)
		{
			// The pairing-request receiver is registered before pairing starts, so a request
			// raised by createBond can reach it.
			IntentFilter intentFilterConfirmPassKey = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
			instance.registerReceiver(mReceiverRequiresPin, intentFilterConfirmPassKey);
			ReceiverRequiresPinIsRegistered = true;
			pinGiven = false;
			deviceBonded = false;
			// Any existing bond is removed and tries reset before a new bond is requested; polling
			// then begins 16 seconds later through delayHandler.
			unpairDevice(deviceToBePaired);
			tries = 0;
			pairDevice(deviceToBePaired);
			delayHandler();
		}
	}

	// Checks the bonding every 16 seconds and retries pairing up to 7 times before connecting
	static void delayHandler()
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Post-increment means checks run with tries 0 to 6, so up to seven pairing
				// attempts; on the next expiry, about 128 seconds in total, a connection is
				// attempted even without a bond.
				if (tries++ < 7)
				{
					if (deviceBonded)
					{
						numberOfBT_connectionAttempts = 0;
						// Identity, not equality, selects the client: a device that is neither the
						// stored device nor deviceB gets no connect call, though the receiver is
						// still unregistered.
						if (deviceToBePaired == device)
						{
							mRfcommClient.connect(deviceToBePaired);
						}
						else if (deviceToBePaired == deviceB)
						{
							mRfcommClientB.connect(deviceToBePaired);
						}
						unregisterReceiverDelayHandler();
					}
					else
					{
						threadModifiedText.setText(instance.getResources().getString(R.string.Pairing_attempt) + " #" +
								String.valueOf(tries) + ":  " + deviceToBePaired.toString());
						// Each retry re-posts this runnable, so at most one timer chain runs per
						// pairing as long as pairUnpairBTdevice is not called again meanwhile.
						pairDevice(deviceToBePaired);
						delayHandler();
					}
				}
				else
				{
					numberOfBT_connectionAttempts = 0;
					if (deviceToBePaired == device)
					{
						mRfcommClient.connect(deviceToBePaired);
					}
					else if (deviceToBePaired == deviceB)
					{
						mRfcommClientB.connect(deviceToBePaired);
					}
					unregisterReceiverDelayHandler();
				}
			}
		}, 16000);
	}
	

	static void unregisterReceiverDelayHandler()
	{
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// catching it lets both exits of delayHandler call this without tracking the flag.
		try
		{
			instance.unregisterReceiver(mReceiverRequiresPin);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		ReceiverRequiresPinIsRegistered = false;
		// Both the flag and the receiver reference are cleared, so after this no pairing receiver
		// is considered active.
		mReceiverRequiresPin = null;
	}

	private static void pairDevice(BluetoothDevice device)
	{
		// The bond flag is cleared before the request, so only a later signal can mark the device
		// bonded and end delayHandler's polling.
		deviceBonded = false;
		try
		{
			Log.d("pairDevice()", "Start Pairing...");
			// createBond is looked up by name and called by reflection; any failure, including a
			// missing method, is logged and ignored, so callers cannot tell whether the request
			// was made.
			Method m = device.getClass()
					.getMethod("createBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
			Log.d("pairDevice()", "Pairing finished.");
		}
		catch (Exception e)
		{
			Log.e("pairDevice()", e.getMessage());
			deviceBonded = false;
		}
	}

	private static void unpairDevice(BluetoothDevice device)
	{
		try
		{
			Log.d("unpairDevice()", "Start Un-Pairing...");
			// removeBond is called the same way and failures are only logged, so pairing continues
			// even when no bond existed.
			Method m = device.getClass()
					.getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
			Log.d("unpairDevice()", "Un-Pairing finished.");
		}
		catch (Exception e)
		{
			Log.e("unpairDevice()", e.getMessage());
		}
	}

	private void OnsetPButtonPressed()
	{
		onsetP = analysis_mista;      // location mista
		// Durations need the end after the onset and under 300 samples apart; at 495.94 Hz, 50
		// samples give 1000 / 495.94 × 50 ≈ 100.8, shown as "P  101 ms".
		if (endP > onsetP && endP - onsetP < 300)
		{
			durationPTeksti = "P  " + String.format("%.0f", 1000.0 / ArduinoECGSamplingFrequency * (endP - onsetP)) +
					" ms";
		}
		else
		{
			durationPTeksti = "";
		}
		durationPText.setText(durationPTeksti);
		// onsetQRS equal to 0 counts as unset, so PR is shown only when a QRS onset exists and
		// lies fewer than 400 samples after the P onset.
		if (onsetP < onsetQRS && onsetQRS - onsetP < 400 && onsetQRS > 0)
		{
			intervalPRTeksti = "PR  " + String.format("%.0f", 1000.0 / ArduinoECGSamplingFrequency * (onsetQRS - onsetP)) +
					" ms";
		}
		else
		{
			intervalPRTeksti = "";
		}
		intervalPRText.setText(intervalPRTeksti);
	}

	private void EndPButtonPressed()
	{
		endP = analysis_mista;      // location mista
		if (endP > onsetP && endP - onsetP < 300)
		{
			durationPTeksti = "P  " + String.format("%.0f", 1000.0 / ArduinoECGSamplingFrequency * (endP - onsetP)) +
					" ms";
		}
		else
		{
			durationPTeksti = "";
		}
		durationPText.setText(durationPTeksti);
	}


	private void OnsetQRSButtonPressed()
	{
		onsetQRS = analysis_mista;      // location mista
		if (onsetP < onsetQRS && onsetQRS - onsetP < 400 && onsetP > 0)
		{
			intervalPRTeksti = "PR  " + String.format("%.0f", 1000.0 / ArduinoECGSamplingFrequency * (onsetQRS - onsetP)) +
					" ms";
		}
		else
		{
			intervalPRTeksti = "";
		}
		intervalPRText.setText(intervalPRTeksti);
		if (endQRS > onsetQRS && endQRS - onsetQRS < 300)
		{
			durationQRSTeksti = "QRS  " + String.format("%.0f", 1000.0 / ArduinoECGSamplingFrequency * (endQRS - onsetQRS)) +
					" ms";
		}
		else
		{
			durationQRSTeksti = "";
		}
		durationQRSText.setText(durationQRSTeksti);
		// QT runs from QRS onset to T end, at most 500 samples, and needs a beat index above 0 so
		// an RR interval can be looked up.
		if (onsetQRS < endT && endT - onsetQRS < 500 && endT > 0)
		{
			if (analysisBeat > 0)
			{
				// The low 16 bits of the stored RR value are read as milliseconds and converted to
				// seconds; the beat number wraps at 50000.
				double RR = (MainBeatRRI_vector[analysisBeat % 50000] & 0xffff) / 1000.0;
				double rtRR = 1;
				// RR between 0.6 and 1.0 s is corrected by its square root, any other positive RR
				// by its cube root, and RR of 0 leaves the divisor at 1; e.g. 200 samples at
				// 495.94 Hz with RR 0.8 give 403.3 / 0.894 ≈ "QTc  451 ms".
				if (RR > 0.6 && RR < 1.0)
				{
					rtRR = Math.pow(RR, 0.5);
				}
				else if (RR > 0)
				{
					rtRR = Math.pow(RR, 1.0 / 3.0);
				}
				QTcTeksti = "QTc  " + String.format("%.0f", 1000.0 / ArduinoECGSamplingFrequency * (endT - onsetQRS) / rtRR) +
						" ms";
			}
			else
			{
				QTcTeksti = "";
			}
		}
		else
		{
			QTcTeksti = "";
		}
		QTcText.setText(QTcTeksti);
	}

	private void EndQRSButtonPressed()
	{
		endQRS = analysis_mista;
		// Here the QRS window reaches 600 samples and requires onsetQRS above 0, so this button
		// and OnsetQRS can accept different spans.
		if (endQRS > onsetQRS && endQRS - onsetQRS < 600 && onsetQRS > 0)
		{
			durationQRSTeksti = "QRS  " + String.format("%.0f", 1000.0 / ArduinoECGSamplingFrequency * (endQRS - onsetQRS)) +
					" ms";
		}
		else
		{
			durationQRSTeksti = "";
		}
		durationQRSText.setText(durationQRSTeksti);
		// ST is measured from QRS end to T end and accepts up to 1000 samples, about 2 s at 495.94
		// Hz.
		if (endQRS < endT && endT - endQRS < 1000 && endQRS > 0)
		{
			intervalSTTeksti = "ST    " + String.format("%.0f", 1000.0 / ArduinoECGSamplingFrequency * (endT - endQRS)) +
					" ms";
		}
		else
		{
			intervalSTTeksti = "";
		}
		intervalSTText.setText(intervalSTTeksti);
		Log.i("ArduinoECGSamplingFrequency", String.valueOf(ArduinoECGSamplingFrequency));
		Log.i("ArduinoECGSamplingFrequency", String.valueOf(pulseTransitTimeIsAvailable));
	}

	private void IntervalsButtonPressed()
	{
		// Hiding the interval buttons resets all five markers to 0, so the next time they are
		// shown no interval is computed from old positions.
		if (IntervalsButtonShowed)
		{
			setIntervalsButtonsVisibility(View.GONE);
			IntervalsButtonShowed = false;
			onsetP = 0;
			endP = 0;
			onsetQRS = 0;
			endQRS = 0;
			endT = 0;
		}
		else
		{
			setIntervalsButtonsVisibility(View.VISIBLE);
			IntervalsButtonShowed = true;
		}
	}

	private void EndTButtonPressed()
	{
		endT = analysis_mista;
		if (endQRS < endT && endT - endQRS < 1000 && endQRS > 0)
		{
			intervalSTTeksti = "ST    " + String.format("%.0f", 1000.0 / ArduinoECGSamplingFrequency * (endT - endQRS)) +
					" ms";
		}
		else
		{
			intervalSTTeksti = "";
		}
		intervalSTText.setText(intervalSTTeksti);
		// QTc uses the same RR correction as in OnsetQRSButtonPressed; e.g. 200 samples with RR
		// 1.2 s divide 403.3 ms by 1.063, giving "QTc  379 ms".
		if (onsetQRS < endT && endT - onsetQRS < 500 && onsetQRS > 0)
		{
			if (analysisBeat > 0)
			{
				double RR = (MainBeatRRI_vector[analysisBeat % 50000] & 0xffff) / 1000.0;
				double rtRR = 1;
				if (RR > 0.6 && RR < 1.0)
				{
					rtRR = Math.pow(RR, 0.5);
				}
				else if (RR > 0)
				{
					rtRR = Math.pow(RR, 1.0 / 3.0);
				}
				QTcTeksti = "QTc  " + String.format("%.0f", 1000.0 / ArduinoECGSamplingFrequency * (endT - onsetQRS) / rtRR) +
						" ms";
			}
		}
		else
		{
			QTcTeksti = "";
		}
		QTcText.setText(QTcTeksti);
	}
		
	
	/**
	 * Appends one record of eight lines to OrtoData.txt: the header "#"+beginTime, dayOfWeek, then
	 * the six heart rate and RMSSD values. It copies the old lines into OrtoDataTemp.txt, adds the
	 * record, and the temp file then replaces the original. Because it is static, it reaches
	 * resources through instance.
	 */
	private static void appendOrtoFile() {
		FileOutputStream fosOrto = null;
		File ortoPath  = Environment.getExternalStorageDirectory();
		String ortoPathString = ortoPath.getPath() + "/Beat2Phone/Orto";
		
		File ortoDir = new File(ortoPathString);
		// Becomes false when no old file exists, which lets the rename go ahead even though delete
		// then returns false.
		boolean ortoFileOK = true;

		// Create directory before the file:
		if (!ortoDir.exists()) {
			// The folder must exist before the stream below is opened, since FileOutputStream does
			// not create missing parent folders.
			ortoDir.mkdirs();
		}
		String ortoFileString = ortoPathString+"/"+"OrtoData.txt"; 
		
		String temporaryFileString = ortoPathString+"/"+"OrtoDataTemp.txt"; 
		 
		 File fileTemp = new File(temporaryFileString);
				
		try {
			// Opening the temp file truncates any temp file left from an earlier run.
			fosOrto = new FileOutputStream(temporaryFileString);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}


		// A file containing Orto data already exists:
		// its lines are copied into the temporary file
		boolean ok = true;	
		File file = new File(ortoFileString);
		if (file.exists()) {  
			
            String readResultText = null;
    		BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(file));
                try {
            		// Stops at end of file or after the first failed write; ok is tested after
            		// readLine, so one more line is read but not written.
            		while ( ((readResultText = in.readLine()) != null)  &&  (ok) ) {
            			 try {
								fosOrto.write((readResultText+newline).getBytes());
            					} catch (IOException e) {
								ok =false;
								}
            		 }  // while
                } catch (IOException e1) { 
                    ok = false;
                } 
            } catch (Exception e4) {
                ok = false;

                try {
                	// Shown when the old file cannot be opened as a reader.
                	Toast.makeText(getContext(), instance.getResources().getString(R.string.OrtoData_corrupted), Toast.LENGTH_LONG).show();
                 } finally {
                	if (in != null) try { in.close(); } catch (IOException e) {}
                }

            } finally {
                // this gets called even if there is an exception somewhere above
                if(in != null)
                    try { in.close(); } catch (IOException e) {}
            }

 
            
		}		
		else{
			 // With no old file, the new file holds just this record.
			 Toast.makeText(getContext(), instance.getResources().getString(R.string.OrtoData_file_not), Toast.LENGTH_LONG).show();
			 ortoFileOK = false;
		}
		// now one orto result is appended to the orto file:
                try {
                    fosOrto.write(("#"+String.valueOf(beginTime)+newline).getBytes());
                    fosOrto.write((String.valueOf(dayOfWeek)+newline).getBytes()); 
        			// "%.1f" follows the default locale and may give a comma, so the comma is
        			// replaced with a dot; for example 72.46 gives "72,5" and then "72.5".
        			String formatted = String.format("%.1f",HRr1);
        			formatted = formatted.replace(",", "."); 
                    fosOrto.write((formatted+newline).getBytes());
        			formatted = String.format("%.1f",RMSSDr1);
        			formatted = formatted.replace(",", "."); 
                    fosOrto.write((formatted+newline).getBytes());
        			formatted = String.format("%.1f",HRr2);
        			formatted = formatted.replace(",", "."); 
                    fosOrto.write((formatted+newline).getBytes());
        			formatted = String.format("%.1f",RMSSDr2);
        			formatted = formatted.replace(",", "."); 
                    fosOrto.write((formatted+newline).getBytes());
        			formatted = String.format("%.1f",HRs);
        			formatted = formatted.replace(",", "."); 
                    fosOrto.write((formatted+newline).getBytes());
        			formatted = String.format("%.1f",RMSSDs);
        			formatted = formatted.replace(",", "."); 
                    fosOrto.write((formatted+newline).getBytes());
                    // Closed before the rename below, so the temp file holds all its data when it
                    // takes the old name.
                    fosOrto.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

        // the new file is copied to the old file:
        boolean deleted = ok && file.delete();
        // If the old file existed but could not be read and copied whole, or not deleted, the
        // temp file is not renamed and the old file stays as it was; with no old file, delete
        // returns false but ortoFileOK is false, so the rename still runs.
        if ( deleted   ||   !ortoFileOK ) {
        	fileTemp.renameTo(file);
        }
		
	}
	

	/**
	 * Works like appendOrtoFile on ResultsData.txt, but the record is the header, dayOfWeek and
	 * the title and results strings from GMapViewActivity. It also clears stopRecordingPressed.
	 */
	private void appendResultsFile() {
		stopRecordingPressed = false;
		FileOutputStream fosResults = null;
		File ortoPath  = Environment.getExternalStorageDirectory();
		String ortoPathString = ortoPath.getPath() + "/Beat2Phone/Orto";
		
		File ortoDir = new File(ortoPathString);
		// Cleared when no results file exists yet, so the temp file is renamed even though delete
		// fails.
		boolean resultsFileOK = true;

		// Create directory before the file:
		if (!ortoDir.exists()) {
			ortoDir.mkdirs();
		}
		String resultsFileString = ortoPathString+"/"+"ResultsData.txt"; 
		
		String temporaryFileString = ortoPathString+"/"+"ResultsDataTemp.txt"; 
		 
		 File fileTemp = new File(temporaryFileString);
				
		try {
			fosResults = new FileOutputStream(temporaryFileString);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		// A file containing results data already exists:
		// its lines are copied into the temporary file
		boolean ok = true;	
		File file = new File(resultsFileString);
		if (file.exists()) {  
			
            String readResultText = null;
    		BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(file));
                try {
            		// Copies old records until end of file or the first failed write.
            		while ( ((readResultText = in.readLine()) != null)  &&  (ok) ) {
            			 try {
								fosResults.write((readResultText+newline).getBytes());
							} catch (IOException e) {
								ok =false;
							}
            		 }  // while
                } catch (IOException e1) { 
                    ok = false;
                } 
            } catch (Exception e4) {
                ok = false;

                try {
                	Toast.makeText(this, getResources().getString(R.string.ResultsData_corrupted), Toast.LENGTH_LONG).show();
                 } finally {
                	if (in != null) try { in.close(); } catch (IOException e) {}
                }

            } finally {
                // this gets called even if there is an exception somewhere above
                if(in != null)
                    try { in.close(); } catch (IOException e) {}
            }

 
            
		}		
		else{
			 Toast.makeText(this, getResources().getString(R.string.ResultsData_not), Toast.LENGTH_LONG).show();
			 resultsFileOK = false;
		}
		// now one result is appended to the results file:
                try {
                    fosResults.write(("#"+String.valueOf(beginTime)+newline).getBytes());
                    fosResults.write((String.valueOf(dayOfWeek)+newline).getBytes()); 
                    // Title and results are joined by "\r\n" whatever the platform separator is,
                    // and the record ends with newline.
                    fosResults.write((GMapViewActivity.finalTitleString+"\r\n"+GMapViewActivity.finalResultsString+newline).getBytes());
                    fosResults.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

        // the new file is copied to the old file:
        boolean deleted = ok && file.delete();
        // The same replace rule as appendOrtoFile: rename only after a whole copy and a successful
        // delete, or when there was no old file.
        if ( deleted   ||   !resultsFileOK ) {
        	fileTemp.renameTo(file);
        }
		
	}

	@Override 
	public void onBackPressed () {
		// Logs personID and the current inFragment code for each back press.
		Log.i("onBackPressed()", personID+" "+String.valueOf(inFragment));
		
		switch (inFragment) {	
				
			// Closes the menu list and hides Stop during live analysis; if the menu was not opened
			// with the menu button, back returns to the initial menu.
			case 72: // MenuListFragment
				detachMenuListFragment(true);
				
				if ( analysisOn   &&  BT2_connected ) StopButton.setVisibility(View.GONE);

				if ( ! menuButtonPressed  ) {
					userWantsToSeeInitialMenu = true;
					attachInitialMenuFragment();	
				}
				break;	
			case SURFACEVIEW: // mm paper with ECG trace
 				if ( analysisOn   &&  BT2_connected ) {
 					
					// From mm paper during live analysis, back restores the normal trace screen:
					// the grid icon, interval button, menu, event and analyze buttons, the
					// readouts that are switched on, and the map settings.
					if ( mmPaperShown ) { 
						mmPaperShown = false;
 	             		okToShowPlot = true;
						MmPaperButton.setImageResource(R.drawable.icon_grid_double );
						MmPaperButton.setBackgroundColor(Color.TRANSPARENT);
 			        	IntervalsButton.setVisibility(View.VISIBLE);

 			        	if( MenuButton != null ) MenuButton.setVisibility(View.VISIBLE);
 						if( EventButton != null ) EventButton.setVisibility(View.VISIBLE);
 	 					if ( AnalyzeECGButton != null ) { 
 							AnalyzeECGButton.setVisibility(View.VISIBLE);
 	 					}
 	 					
 						if ( heartRatetextView != null ) { 
 							heartRatetextView.setVisibility(View.VISIBLE);
 	 					}
 	 						
 						if ( heartImageView != null ) { 
 							heartImageView.setVisibility(View.VISIBLE);
 	 					}
 	 						
 	 					if (showRMSSDchecked) { 
 	 						HRVtextView.setVisibility(View.VISIBLE);
 	 					}
 	 					if ( bloodPressuretextView != null ) { 
 	 			 			if ( pulseTransitTimeIsAvailable ) { 
 	 							bloodPressuretextView.setVisibility(View.VISIBLE);
 	 		 	 			}
 	 					}
 					
 	 	 				if (logo != null) { 
 							if ( ! showHeartRateHistogram ) { 
 								logo.setVisibility(View.VISIBLE);
 							}
 	 	 				}
 	 	 				setMapViewParameters(true);

					} else {
						// Without mm paper, back leaves live analysis: the interval and mm paper
						// buttons hide, Stop shows only while files are open, and all analysis
						// flags are cleared.
						IntervalsButton.setVisibility(View.GONE);
						setIntervalsButtonsVisibility(View.GONE);
						IntervalsButtonShowed = false;

					MmPaperButton.setVisibility(View.GONE);
					
					if ( StopButton != null ) {
 		 				if ( files_are_open )  StopButton.setVisibility(View.VISIBLE);
 		 			else StopButton.setVisibility(View.GONE);
				}
				analysisOn = false;
				longIsPressed = false;
				marker1_is_given = false;
				marker2_is_given = false;
				FFT_is_ready = false;
				
				FFTtextView.setVisibility(View.GONE);
				// Example: mm50_s_ecgTimeScale 1.0 and ecgTimeScale 1.0 give 1.0/1.0/5.0 = 0.2,
				// written "0.200sec", with a comma in locales that use one.
				scaleEcgTimeText = String.format("%.3f",(mm50_s_ecgTimeScale/ecgTimeScale/5.0))+"sec";
				if (showGPSlocchecked) {
					SlopeTextView.setVisibility(View.VISIBLE);
				}
				heartRatetextView.setVisibility(View.VISIBLE);
				heartImageView.setVisibility(View.VISIBLE);
				if (showRMSSDchecked) {
					HRVtextView.setVisibility(View.VISIBLE);
				}
 			if ( bloodPressuretextView != null ) { 
 				if ( pulseTransitTimeIsAvailable ) { 
 					bloodPressuretextView.setVisibility(View.VISIBLE);
 				}
 			}
 		
 					}  
 					 
				} // analysisOn
				else {
					// Without a live connection, back from mm paper restores the same controls,
					// and Stop follows files_are_open.
					if ( analysisOn  &&  mmPaperShown ) { 
						mmPaperShown = false;
 	             		okToShowPlot = true;
						MmPaperButton.setImageResource(R.drawable.icon_grid_double );
						MmPaperButton.setBackgroundColor(Color.TRANSPARENT);
 			        	IntervalsButton.setVisibility(View.VISIBLE);
 						if( MenuButton != null ) MenuButton.setVisibility(View.VISIBLE);
 						if( EventButton != null ) EventButton.setVisibility(View.VISIBLE);
 					if ( AnalyzeECGButton != null ) { 
 				   		AnalyzeECGButton.setVisibility(View.VISIBLE);
 					 }
 					 
 					if ( heartRatetextView != null ) { 
 						heartRatetextView.setVisibility(View.VISIBLE);
 					}
 	 						
 					if ( heartImageView != null ) { 
 						heartImageView.setVisibility(View.VISIBLE);
  					}
 	 						
 	 				if (showRMSSDchecked) {
 	 					HRVtextView.setVisibility(View.VISIBLE);
 	 				}
 					if ( bloodPressuretextView != null ) { 
 	 					if ( pulseTransitTimeIsAvailable ) { 
 							bloodPressuretextView.setVisibility(View.VISIBLE);
 					}
 				}
 	 					if (logo != null) { 
 							if ( ! showHeartRateHistogram ) { 
 								logo.setVisibility(View.VISIBLE);
 							}
 	 					}

 	 					if ( StopButton != null ) {
 		 					if ( files_are_open )  StopButton.setVisibility(View.VISIBLE);
 		 					else StopButton.setVisibility(View.GONE);
 	 					}
 	 					 setMapViewParameters(true);
 	 	 				
 					}  // mmPaperShown 
 					else {
 					
					// While a file ECG is being read, back only clears that flag.
					if ( file_ECG_is_being_read  ) { 
						file_ECG_is_being_read = false;
					} else { // analysisOn=false

						// With recording files open, back asks before stopping; the break skips
						// the initial menu.
						if ( files_are_open ) {
							exitDialog(); 
							break;
						} 
						else {
							// not reading from file in folder:
							userWantsToSeeInitialMenu = true;
							attachInitialMenuFragment();	
						}
					}
 					}
				}
				 break;
			case 74:  // EventListFragment
				detachEventListFragment();
				 break;
 		case 10:  // list of heart rate files 
 			// In folder view, back moves up one level by cutting the last "/segment" from the
 			// directory; for example "/a/b" at level 2 becomes "/a" at level 1, and the list is
 			// rebuilt from the top.
 			if ( folderFileView ) {
 				if ( ReadFileFragment.level > 0 ) { 
 					if ( ReadFileFragment.directory.length() > 0 ) {
 						int lastslash = ReadFileFragment.directory.lastIndexOf("/");
 						if ( lastslash >= 0 ) {
 							ReadFileFragment.directory = ReadFileFragment.directory.substring(0,lastslash);
 	 						if ( ReadFileFragment.level > 0 ) { 
 	 							ReadFileFragment.level--;
 	 						}
 						}
 					}
 					listviewReadFilePosition = 0;
 					ReadFileFragment.FolderFileText.setText("/Beat2Phone/Recordings"+ReadFileFragment.directory);
					ReadFileFragment.listEcgFiles(ReadFileFragment.directory);
 				} 			
 				else {
 					// At the top level, back closes the file list.
 					Toast.makeText(getContext(),"Data buffer is empty" , Toast.LENGTH_SHORT).show();; 
 					detachReadFileFragment();
 				}
 			} else {
 				// In calendar view, back closes the list and reopens analysis with
 				// analysisFromCalendar set.
 				detachReadFileFragment();
 				analysisFromCalendar = true;
 				AnalyzeECGButtonPressed();
 			}

 			break; 
 		case 75:  // AnnotationFragment
 			AnnotationFragment.getCommentAnnotation();
 			break;
 		case 76:  // EXIT
			// On EXIT, the profile is read and the exit hooks run before the process is ended.
			Read_profile_from_file (false); 

			onExitSolvoTec();
			
			exitSolvoTec();

 			break;
 		// Closing the calendar always returns to the initial menu.
 		case 77:  // CalendarFragment
 			detachCalendarFragment();
 			userWantsToSeeInitialMenu = true;  
 			attachInitialMenuFragment();	
 			break;
 		case 78:  // PersonIDFragment
 			detachPersonIDFragment();
 			break;
			case 11:  // ReadKeyboardProfileFragment
				detachReadKeyboardProfileFragment();
				break;
			case 12:  // ReadKeyboardFiletagFragment
				// The tag is taken from the edit field before the fragment is detached.
				MainBeatfile_tag = ReadKeyboardFiletagFragment.mfile_tagEdit.getText().toString();
				detachReadKeyboardFiletagFragment ();

				break;
				
 		case 80:  // ReadKeyboardPasswordFragment
 			detachReadKeyboardPasswordFragment();
 			break;
 	
 		}

		}
	
	   /**
	    * Asks whether to exit when inFragment is 76, or otherwise whether to stop recording. The
	    * dialog cannot be cancelled, so one of the two buttons must be pressed.
	    */
	   private void exitDialog () {

		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		 
		    // set title
		    alertDialogBuilder.setTitle(getResources().getString(R.string.exit_title));  

		    String message;

		    if ( inFragment == 76 ) { 
		    	message =  getResources().getString(R.string.want_exit);
		    }
		    else {
		    	message =  getResources().getString(R.string.want_to_stop);
		    }

		    // set dialog message
		    alertDialogBuilder
		        .setMessage(message)
		        .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Yes),new DialogInterface.OnClickListener() {
		            // Yes stops recording and both Bluetooth links. If the GPS track is on and
		            // files are open, it records the end time and shows the track once in mode 43.
		            // It then closes the files and either exits or returns to the initial menu.
		            public void onClick(DialogInterface dialog,int id) {

					stopRecording = true;
					stopBluetoothClassic ();  // stop BT2 if connected
					stopBluetoothBLE();
					
					if ( showGPSlocchecked   &&   files_are_open ) {

						// Cleared first, so the track is shown only once.
						showGPSlocchecked = false;
						
						Calendar lCDateTime = Calendar.getInstance();
						
						endTime = lCDateTime.getTimeInMillis();
						
						analysisMode = 43; // put track points on the map and compute track statistics
						read_analysis_file = false;
						viewGoogleMap(false);
					}

					// Files are closed after the map call, which runs while files_are_open is
					// still true.
					close_Files();
			        back_was_pressed = true;
			        
 					if ( inFragment == 76 ) { 
						onExitSolvoTec();
 						exitSolvoTec();
 					}
 	  				else {
 	  					// something else but EXIT
 						onExitSolvoTec();
 						userWantsToSeeInitialMenu = true;
 						attachInitialMenuFragment();	
 	  				  				}
				}
		        })
		        .setNegativeButton(getResources().getString(R.string.No),new DialogInterface.OnClickListener() {
		            // No changes nothing; recording goes on.
		            public void onClick(DialogInterface dialog,int id) {
		                // if this button is clicked, just close
		                dialog.cancel();
		            }
		        });
		 
		        // create alert dialog
		        AlertDialog alertDialog = alertDialogBuilder.create();
		 
		        // show it
		        alertDialog.show();
		        
	  }
			  
	   
		/**
		 * Writes the profile when file access is allowed, detaches the map, then kills its own
		 * process; System.exit follows as a second way to end it.
		 */
		private static void exitSolvoTec () {

			if ( fileAccessAllowed ) { 
				
				Write_profile_into_file (false);
			}
			
			detachMap();

		    int pid = android.os.Process.myPid();
		    android.os.Process.killProcess(pid);
			System.exit(0);
			
		}

    /**
     * Releases everything a session acquired; each resource is checked for null or for its flag
     * first, so calling this after a partial start only stops what exists.
     */
    private void onExitSolvoTec() {

        if (files_are_open) {
            close_Files();
        }

        // Any exception from stop or release is only logged, and the reference is cleared either
        // way, so the next openFiles creates a fresh player.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
        // Dereferenced without a null check, so the chronometer must have been assigned before
        // exit.
        SolvoTec.mChronometer.stop();

        if (GPS_enabloitu) {
            stopGPSDataService();
        }

        // Each client is stopped and its static reference dropped, so a later session starts from
        // null and has to build new clients.
        if (mRfcommClient != null) {
            mRfcommClient.stop();
            mRfcommClient = null;
        }

        if (mRfcommClientB != null) {
            mRfcommClientB.stop();
            mRfcommClientB = null;
        }

        if (mRfcommClientC != null) {
            mRfcommClientC.stop();
            mRfcommClientC = null;
        }

        // The isHeld check matters because releasing a wake lock that is not held throws a
        // RuntimeException.
        if ((mWakeLock != null) && (mWakeLock.isHeld())) {
            mWakeLock.release();
            mWakeLock = null;
        }

        // Bluetooth is returned to the state it had at start: if it was off then, all three
        // adapters are disabled now.
        if (!BT_was_enabled_on_start) {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.disable();
                mBluetoothAdapter = null;
            }

            if (mBluetoothAdapterB != null) {
                mBluetoothAdapterB.disable();
                mBluetoothAdapterB = null;
            }

            if (mBluetoothAdapterC != null) {
                mBluetoothAdapterC.disable();
                mBluetoothAdapterC = null;
            }
        } else {
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                // Request code 2 arrives in onActivityResult; this only shows the system prompt,
                // so Bluetooth stays off if the user declines.
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
        }

        // All adapter references are cleared on both branches, so no adapter survives the exit.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter = null;
        }
        if (mBluetoothAdapterB != null) {
            mBluetoothAdapterB = null;
        }
        if (mBluetoothAdapterC != null) {
            mBluetoothAdapterC = null;
        }

        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationManager = null;
        }

        // Runs whether or not a recording was open, after hardware and notifications have been
        // released.
        Write_profile_into_file(true);

        // Each service is stopped only when its flag shows that it was started.
        if (STsegmentIsAnalysed) {
            stopST_SegmentService();
        }
        if (HeartRateHistogramCalculated) {
            stopHeartRateHistogramService();
        }
    }

    /**
     * Must run before any writer uses the fileChannel streams or fosANT. On FileNotFoundException
     * the counters below are not reset, files_are_open is left as it was, the start label is
     * restored and a modal alert is shown.
     */
    public static void openFiles() {
        two_device_mode_allowed = false;
        AnalyzeECGButton.setImageResource(R.drawable.icon_history);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
        String year = simpleDateFormat.format(new Date());
        simpleDateFormat = new SimpleDateFormat("MM");
        String month = simpleDateFormat.format(new Date());

        simpleDateFormat = new SimpleDateFormat("dd");
        String day = simpleDateFormat.format(new Date());
        simpleDateFormat = new SimpleDateFormat("HH_mm");
        // With day dd and time HH:mm this yields "dd-HH_mm_"; the branches below add the slash,
        // the year and month, and a trailing underscore.
        String dhm = day + "-" + simpleDateFormat.format(new Date()) + "_";

        File backupPath = new File(Environment.getExternalStorageDirectory().getPath());

        // Pressed: the folder is Recordings/yyyy/MM and the prefix becomes "/dd-HH_mm__".
        // Otherwise: the prefix "/yyyy_MM_dd-HH_mm_" also names a per-session folder under
        // Recordings/personID, and the files inside start "/yyyy_MM_dd-HH_mm__".
        if (startStopButtonWasPressed) {
            backupPath = new File(backupPath.getPath() + "/Beat2Phone/Recordings/" + year + "/" + month);
            dhm = "/" + dhm + "_";
        } else {
            dhm = "/" + year + "_" + month + "_" + dhm;
            backupPath = new File(backupPath.getPath() + "/Beat2Phone/Recordings/" + personID + dhm);
            dhm = dhm + "_";
        }

        // mkdirs reports most failures by returning false rather than throwing, so a folder that
        // cannot be made usually surfaces as FileNotFoundException from the streams below.
        if (!backupPath.exists()) {
            try {
                backupPath.mkdirs();
            } catch (Exception e) {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.SD_card_not), Toast.LENGTH_LONG).show();
            }
        }

        Log.i("backupPath.getPath()", backupPath.getPath());

        try {
            fileNameECG = backupPath.getPath() + dhm + file_tag + "_ecg.txt";
            fileNameECGB = backupPath.getPath() + dhm + file_tag + "_ecgb.txt";
            fileNameECGC = backupPath.getPath() + dhm + file_tag + "_ecgc.txt";
            fileNameRRI = backupPath.getPath() + dhm + file_tag + "_rri.txt";
            fileNameGPS = backupPath.getPath() + dhm + file_tag + "_gps.txt";
            fileNameACC = backupPath.getPath() + dhm + file_tag + "_acc.txt";
            // The _snc and _pulse names come from the ECG name by suffix replacement, so they
            // share its folder and stamp; _ant uses personID where the others use file_tag.
            String fileNameSNC = fileNameECG.replace("_ecg.txt", "_snc.txt");
            fileNameANT = backupPath.getPath() + dhm + personID + "_ant.txt";

            MainBeatecgAnalysisFile = new File(fileNameECG);

            fosSNC = new FileOutputStream(fileNameSNC);
            fosANT = new FileOutputStream(fileNameANT);

            // Slot 0 holds the unnumbered _ecg.txt and the loop fills slots 1 to 99, so
            // fileChannelECG needs at least 100 entries.
            fileChannelECG[0] = new FileOutputStream(fileNameECG);
            fileChannelPULSE = new FileOutputStream(fileNameECG.replace("_ecg.txt", "_pulse.txt"));
            fileChannelRRI = new FileOutputStream(fileNameRRI);
            fileChannelGPS = new FileOutputStream(fileNameGPS);
            fileChannelACC = new FileOutputStream(fileNameACC);
            ecgFileNumber = 0;

            oldExt = ".";
            current_ecg__save_range = 0;
            // Open the numbered ECG files 001..099 by replacing the previous number in the file name
            for (int ecg_n = 1; ecg_n < 100; ecg_n++) {
                // oldExt starts as ".", so pass 1 turns "_ecg.txt" into "_ecg001.txt", pass 2
                // replaces "001." with "002.", and so on up to "_ecg099.txt". Inside this loop the
                // else-if is always true.
                String ext = Integer.toString(ecg_n) + ".";
                if (ecg_n < 10) {
                    ext = "00" + ext;
                } else if (ecg_n < 100) {
                    ext = "0" + ext;
                }
                fileNameECG = replaceLast(fileNameECG, oldExt, ext);
                oldExt = ext;
                // A numbered file that cannot be opened leaves its slot unchanged and the loop
                // goes on.
                try {
                    fileChannelECG[ecg_n] = new FileOutputStream(fileNameECG);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Both are reset so later code sees the unnumbered ECG name and can begin replacing
            // again from ".".
            oldExt = ".";
            fileNameECG = backupPath.getPath() + dhm + file_tag + "_ecg.txt";

            // For streams A, B and C the MainBeat, start_ and save_ indices all become 0, so
            // nothing counts as pending to write.
            MainBeat_save_data_index = 0;
            MainBeat_save_data_indexB = 0;
            MainBeat_save_data_indexC = 0;
            start_save_data_index = MainBeat_save_data_index;
            start_save_data_indexB = MainBeat_save_data_indexB;
            start_save_data_indexC = MainBeat_save_data_indexC;
            save_data_index = start_save_data_index;
            save_data_indexB = start_save_data_indexB;
            save_data_indexC = start_save_data_indexC;
            savedToFile_data_index = 0;
            dataSaveCount = 0;
            pulseTransitTimeIsAvailable = false;
            if (mMap != null) {
                mMap.clear();
            }
            MainBeatiGPS = 0;
            recording_just_started = true;
            stopRecordingPressed = false;
            km_travelled = 0.0;
            km_mileStone = 1.0;
            km_active_travelled = 0.0;
            km_active_travelledRange = 0.0;
            nBeat = 0;
            HR_sum = 0.0;
            HR_active_sum = 0.0;
            HR_active_count = 0;
            resting_time = 0;
            resting_timeRange = 0;
            MainBeatiBeat = 0;
            save_RRIdata_index = 0;
            kcal = 0.0;
            // Gives the time the chronometer currently shows, in ms: if its base was set 5000 ms
            // ago, startTime is 5000, and the elapsed values count from this point.
            startTime = SystemClock.elapsedRealtime() - mChronometer.getBase();
            startTimeRange = startTime;
            elapsed_time = 0;
            elapsed_timeRange = 0;
            iBeat_gps = 0;
            speed_ave_text = "0.0";
            speed_active_ave_text = "0.0";
            km_travelled_text = "0.0";
            distance_per_beat_text = " ";
            distance_per_beat_ave_text = " ";
            distance_per_beat_active_ave_text = " ";
            HR_ave_text = "";
            HR_percentage_text = "";
            HR_ave_active_text = "";
            accIndex = 0;
            save_accIndex = 0;
            accIndexActual = 0;
            start_save_accIndex = 0;
            accMinneIndex = 0;
            N_Steps = 0;
            pressure_counter = 0;
            millibars_of_pressure = 0.0;
            // Clears the whole altitude history so the graph of a new recording does not show
            // samples from the last one.
            for (int i = 0; i < ALTITUDE_BUFFER_SIZE; i++) {
                m_altitude_buffer[i] = 0.0;
            }
            altitude_buffer_counter = 0;
            max_altitude = -10000.0;
            min_altitude = 20000.0;
            scale_altitude = 1.0;
            altitudeStep = 1;
            elapsed_time_text = "00:00";
            active_time_text = "00:00";
            ortoStandUpPlayed = false;
            ortoLayDownPlayed = false;
            ortoStopPlayed = false;
            ortoText = "";
            HR_orto_rest1_sum = 0.0;
            HR_orto_rest1_count = 0;
            HR_orto_rest2_sum = 0.0;
            HR_orto_rest2_count = 0;
            HR_orto_stand_sum = 0.0;
            HR_orto_stand_count = 0;
            HR_orto_rest1_RMSSD = 0.0;
            HR_orto_rest2_RMSSD = 0.0;
            HR_orto_stand_RMSSD = 0.0;
            // Sound plays only when wants_to_see_orto is set; stateMediaPlayer is 1 after a
            // successful start and 0 when start throws.
            if (wants_to_see_orto) {
                mediaPlayer = MediaPlayer.create(getContext(), R.raw.satakielia);
                try {
                    mediaPlayer.start();
                    stateMediaPlayer = 1;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    stateMediaPlayer = 0;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    stateMediaPlayer = 0;
                }
            }
            // beginTime is wall-clock ms, separate from the elapsedRealtime-based startTime;
            // dayOfWeek holds the Calendar constant, 1 for Sunday to 7 for Saturday.
            Calendar lCDateTime = Calendar.getInstance();
            beginTime = lCDateTime.getTimeInMillis();
            dayOfWeek = lCDateTime.get(Calendar.DAY_OF_WEEK);
            rriDataAvailable = false;

            // These flags are set last in the try block, so they become true only when every
            // stream above opened without an exception.
            files_are_open = true;
            fileSNC_is_open = true;
            fileANT_is_open = true;

            N_event = 0;
            StopButton.setVisibility(View.VISIBLE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            StartStopButtonText = getContext().getResources().getString(R.string.START);
            AlertDialog.Builder delmessagebuilder = new AlertDialog.Builder(getContext());
            delmessagebuilder.setCancelable(false);
            delmessagebuilder.setMessage(getContext().getResources().getString(R.string.Recording_fails));
            delmessagebuilder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            delmessagebuilder.create().show();
        }

        // Header lines, each ending in CRLF: sampling frequency, two zero lines, then name and
        // address of devices A, B and C. An unconnected device prints "null" through string
        // concatenation. The stream is then closed at once. Only streams that opened get them.
        if (fileSNC_is_open) try {
            fosSNC.write(new String(ArduinoECGSamplingFrequency + "\r\n").getBytes());
            fosSNC.write(new String(0 + "\r\n").getBytes());
            fosSNC.write(new String(0 + "\r\n").getBytes());
            fosSNC.write(new String(mConnectedDeviceName + " " + address + "\r\n").getBytes());
            fosSNC.write(new String(mConnectedDeviceNameB + " " + addressB + "\r\n").getBytes());
            fosSNC.write(new String(mConnectedDeviceNameC + " " + addressC + "\r\n").getBytes());
            fosSNC.close();
        } catch (IOException e) {
            toast(instance.getResources().getString(R.string.Error_when));
            e.printStackTrace();
        }

        // Cleared and the notification posted on every call, after both try blocks.
        continuationRecordingWanted = false;

        makeNotification();
    }

    /**
     * Prefers SECONDARY_STORAGE, falls back to EXTERNAL_STORAGE, and uses that path only if the
     * write probe in isSDcardMounted succeeds.
     */
    public static String getExternalStorageTimo() {
        String secondary_sd = System.getenv("SECONDARY_STORAGE");
        if (secondary_sd == null || secondary_sd.length() == 0) {
            secondary_sd = System.getenv("EXTERNAL_STORAGE");
        }
        Log.i("storage", "SECONDARY_STORAGE   " + "asked");
        // Default result is primary external storage; an empty or unwritable candidate leaves it
        // unchanged.
        String who_wins = Environment.getExternalStorageDirectory().getPath();
        if (secondary_sd != null) {
            Log.i("storage", "SECONDARY_STORAGE   " + secondary_sd);
            if (isSDcardMounted(secondary_sd)) {
                who_wins = secondary_sd;
            }
        }
        return (who_wins);
    }

    /**
     * Returns the root of the second storage volume when primary storage and a second volume are
     * mounted, and otherwise the primary path. It also sets useExternalSD and the label to match.
     */
    public static String getExternalStorageTest() {
        File path;
        String filename;
        File[] secondary_sd_dirs = ContextCompat.getExternalFilesDirs(instance.getApplicationContext(), null);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && secondary_sd_dirs.length > 1 && secondary_sd_dirs[1] != null) {
            File Directory = Environment.getExternalStorageDirectory();
            filename = Directory.getAbsolutePath();
            useExternalSD = true;
            if (internalExternalSD != null) {
                internalExternalSD.setText("extSD");
            }
            // Index 1 is the second entry that getExternalFilesDirs reports, after the primary
            // volume at index 0.
            File dire = secondary_sd_dirs[1];                    // Use storage as e.g. 0:/storage/A936-1A09/Android/data/<package-name>/files/..//folder_name.
            filename = dire.toString();                          // This is the top folder of the external device. Use storage as e.g. /storage/A936-1A09 (just before /Android/data/)
            String searchString = "/";
            int i0 = filename.indexOf(searchString);          // Find the first occurrence of the substring
            int i1 = filename.indexOf(searchString, i0 + 1);  // Find the second occurrence of the substring
            int i2 = filename.indexOf(searchString, i1 + 1);  // Find the third occurrence of the substring. Use this to include the extSD name
            // For "/storage/X/Android/data/p/files" the slashes sit at 0, 8 and 10, so
            // substring(0, 11) gives "/storage/X/". Making a File from it drops the trailing
            // slash, giving "/storage/X".
            filename = filename.substring(i0, i2 + 1);
            path = new File(filename);
            filename = path.toString();
        } else {
            // When primary storage is not mounted, or there is no mounted second volume, the
            // primary path is returned and useExternalSD is false.
            path = Environment.getExternalStorageDirectory();
            filename = path.toString();
            useExternalSD = false;
            if (internalExternalSD != null) {
                internalExternalSD.setText("intSD");
            }
        }
        // Set on both branches, so any call counts as a storage selection.
        SDstorageSelected = true;
        return (filename);
    }

    /**
     * Swaps the last occurrence of old in text, e.g. a split ECG file's number before its
     * extension, so that dots in the folder names stay; text without old is returned as it is.
     */
    static String replaceLast(String text, String old, String replacement) {
        int i = text.lastIndexOf(old);
        return i < 0 ? text : text.substring(0, i) + replacement + text.substring(i + old.length());
    }

    /**
     * Uses the shared context and a short duration; like any Toast, it must run on a thread with a
     * Looper.
     */
    public static void toast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tests writability rather than mere existence: it creates b2ptest/koe.txt under the path and
     * then removes both. The result is false if the path is missing or if creating the folder or
     * file throws.
     */
    public static boolean isSDcardMounted(String extdir) {
        File Test = new File(extdir);
        FileOutputStream test = null;
        boolean yes = true;
        if (Test.exists()) {
            File Test1 = new File(Test.getPath() + "/b2ptest");
            try {
                // On an existing folder mkdirs just returns false and does not throw, so the probe
                // still goes on to create the file.
                Test1.mkdirs();
            } catch (Exception e) {
                yes = false;
            }
            if (yes) {
                try {
                    // Fails with FileNotFoundException when the file cannot be created, which is
                    // the main signal that the volume is not writable.
                    test = new FileOutputStream(Test1.getPath() + "/koe.txt");
                } catch (Exception e) {
                    yes = false;
                }
                if (yes) {
                    try {
                        // Cleanup failures are swallowed and do not change the result, so a
                        // leftover probe file or folder can remain.
                        test.close();
                        File ftest = new File(Test1.getPath() + "/koe.txt");
                        ftest.delete();
                        Test1.delete();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            yes = false;
        }
        // A passing probe shows the tested path as a toast, so every successful check is visible
        // to the user.
        if (yes) {
            toast(extdir);
        }
        return yes;
    }

    /**
     * Each helper fetches TelephonyManager again and returns its value unchanged, null included.
     */
    private String simSerialNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimSerialNumber();
    }

    private String deviceSoftwareVersion() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceSoftwareVersion();
    }

    private String deviceID() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }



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
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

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
			m_altitude_buffer[altitude_buffer_counter % ALTITUDE_BUFFER_SIZE]=m_altitude;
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
				instance.startActivityForResult(callGPSSettingIntent, REQUEST_ENABLE_GPS);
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
				if (speed_vector[i1 % 50000] > 0.0) {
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


							for (i=0;i<MAX_ACCELERATION_SAMPLES;i++){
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
		instance.startActivityForResult(serverIntentViewGoogleMap, REQUEST_VIEW_MAP);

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


/**
 * Returns from the read-file view to the analysis view and must run on the UI thread, because it
 * commits a fragment transaction and changes view visibility.
 */
public static void detachReadFileFragment(){
	if (rf_fragment != null){ 
		FragmentManager fragmentManager = instance.getSupportFragmentManager();
		FragmentTransaction loadFileFragmentTransaction = fragmentManager.beginTransaction();
		loadFileFragmentTransaction.remove(rf_fragment);
		loadFileFragmentTransaction.commit();
	}
	inFragment = SURFACEVIEW;
	

	if (!showHeartRateHistogram) logo.setVisibility(View.VISIBLE);
	histogramStart = 0;
	// Resets the histogram range to span every recorded beat, from 0 to MainBeatiBeat.
	histogramStop = MainBeatiBeat;
	
	setMapViewParameters(true);
	
	if (!showHeartRateHistogram) logo.setVisibility(View.VISIBLE);
	setDisplayOptionsButtonsVisibility(View.VISIBLE);
	if (MenuButton != null) MenuButton.setVisibility(View.VISIBLE);

	Log.i("Paluu",String.valueOf(file_ECG_was_read));
	
	// Only freshly read data needs its display vectors rebuilt and its per-channel positions reset
	// to the end of the saved samples.
	if (file_ECG_was_read){
		Log.i("calculate_HR_based_display_vectors()","called");

		calculate_HR_based_display_vectors();
		Log.i("calculate_HR_based_display_vectors()","returned");

		analysis_data_index = MainBeat_save_data_index;
		analysis_mista = analysis_data_index;
		analysis_data_indexB = MainBeat_save_data_indexB;
		analysis_mistaB = analysis_data_indexB;
		analysis_data_indexC = MainBeat_save_data_indexC;
		analysis_mistaC = analysis_data_indexC;

		MainBeatdataAvailableInMemory = true;

		elapsed_time_text = "";
		HR = 0;
		threadModifiedText.setVisibility(View.GONE);   

		// The Handler binds to the calling thread's looper, so plotCourse runs about 100 ms later
		// on that same thread when a map is present and wanted.
		new android.os.Handler().postDelayed(
			new Runnable() {
				@Override
				public void run() {
					if ((mMap != null) && MainBeatmapWanted)
						plotCourse();
				}
			}, 100);
	}

      
	Log.i("startAnalysis()","called");

	// Runs after the optional rebuild so that startAnalysis sees the updated vectors and indices.
	set2channelECG(pulseTransitTimeIsAvailable);

	startAnalysis();

}


	/**
	 * Chooses the beat to show, fills the heart rate, time and sample-index fields from the
	 * per-beat vectors, sets both axis scales, and only then sets okToShowPlot and starts the plot
	 * thread.
	 */
	public static void startAnalysis() {
		previousLongPressX = 0;
		enlarged_ecg_time_scale_wanted = false;
		
		// With split ECG files and no live connection the first beat is shown; otherwise the
		// latest recorded beat is shown.
		if ((splittedECGfiles) && (!BT2_connected))
			analysisBeat = 1;
		else
			analysisBeat = MainBeatiBeat-1;

		// When MainBeatiBeat is 0, the latest beat would be -1, so the index is clamped to 0.
		if (analysisBeat < 0) analysisBeat = 0;

		analysisiGPS = MainBeatiGPS_vector[analysisBeat % 50000];
		Log.i("analysisBeat",String.valueOf(analysisBeat));
		Log.i("analysisGPS",String.valueOf(analysisiGPS));

		// Lowers the GPS index to at most MainBeatiGPS-1 without going below 0; for example, 12
		// with MainBeatiGPS 10 becomes 9.
		while ((analysisiGPS > MainBeatiGPS-1) && (analysisiGPS > 0)) 
			analysisiGPS--;

		analysis_time_point_text = SolvoTec.convertDate(String.valueOf(longTime_HR_vector[analysisBeat % 50000]),"kk:mm:ss");

		oldAnalysisBeat = analysisBeat;

		HRtimeTarget = longTime_HR_vector[analysisBeat % 50000];
		OldHRtimeTarget = HRtimeTarget;

		// The beat's sample index in the ECG data, which becomes the centre of the analysis view.
		analysis_mista = MainBeatRRI_index_vector[analysisBeat % 50000];
		Log.i("analysis_mista",String.valueOf(analysis_mista));
		// The stored interval is read as an unsigned 16-bit millisecond value; 800 gives 60000/800
		// + 0.5 = 75.5, which truncates to 75 bpm.
		HR = (int) ((60*1000.0) / ((MainBeatRRI_vector[analysisBeat % 50000] & 0xFFFF)) + 0.5);
		
		if (!file_ECG_was_read) {
			// For live data, the sample limits come from the current write positions. The range is
			// a 1-based block number; for example, mista 2400 with 1000 samples per block gives 3.
			MainBeatmax_current_ecg_samples = MainBeat_save_data_index;
			MainBeatcurrent_ecg_range = (analysis_mista/MainBeatMAX_ECG_SAMPLES) + 1;
			
			MainBeatmax_current_ecg_samplesB = MainBeat_save_data_indexB;
			MainBeatcurrent_ecg_rangeB = (analysis_mistaB/MainBeatMAX_ECG_SAMPLES) + 1;
			
			MainBeatmax_current_ecg_samplesC = MainBeat_save_data_indexC;
			MainBeatcurrent_ecg_rangeC = (analysis_mistaC/MainBeatMAX_ECG_SAMPLES) + 1;
			
		}
		
		analysisOn = true;
		setECGtimescale();
		setECGscale();
		Log.i("startAnalysis()","ended");
		okToShowPlot = true;
		
		if (showSTsegmentAnalysis && !STsegmentIsAnalysed) {
			startST_SegmentService();
		}
		if (showHeartRateHistogram && !HeartRateHistogramCalculated) {
			startHeartRateHistogramService();
		}
		
		// Set last, so the plot thread starts only after every field above is ready.
		WaveformPlotThread._run = true;
	}




	public static String convertDate(String dateInMilliseconds,String dateFormat) {
		String timeText = " sweep";
		return timeText;
	}



	/**
	 * For example, 16 px/mm * 50 / 495.94 ≈ 1.613 pixels per sample. The label is then 1.613/1/5 ≈
	 * "0.323sec", and scaledWidth is (800-80-80)/1 + 0.5, which truncates to 640.
	 */
	public static void setECGtimescale() {
        // scales ecg x-axis (time/data index)
        mm50_s_ecgTimeScale = pixels_per_millimetre_x * 50.0 / ArduinoECGSamplingFrequency;
        scaleEcgTimeText = String.format("%.3f", mm50_s_ecgTimeScale/ecgTimeScale/5) + "sec";
        // The guard avoids division by a zero or negative zoom factor.
        if (ecgTimeScale > 0)
        	scaledWidth = (int) ((SolvoTec.width - leftMargin - rightMargin)/ecgTimeScale + 0.5);
 	}
	

	/**
	 * Builds the amplitude label from the zoom factor. For example, 1 gives "1.00mV" and 4 gives
	 * 1000/4, shown as "250.0uV". For zero or negative factors the label is left unchanged.
	 */
	public static void setECGscale() {
        // scales ecg y-axis (Volts)
        if (ecgScale > 0) {
        	if (ecgScale <= 2)
        		scaleEcgText = String.format("%.2f", (1.0/ecgScale)) + "mV";
                else
            		scaleEcgText = String.format("%.1f", (1000.0/ecgScale)) + "uV";
        }
    }

    /**
     * Starts at beat 1, so every call below has a previous beat to compare with. The RMSSD state
     * is static and carries over from earlier calls.
     */
    public static void calculate_HR_based_display_vectors() {
    	for (int i = 1; i < MainBeatiBeat; ++i) {
    		calculate_HR_based_display_value(MainBeatRRI_vector[i % 50000] & 0xFFFF,i);
		}
	}
    
	public static void calculate_HR_based_display_value(int RRI, int iBeat) {
		if (RRI > 0) {
		    float apu = (float) (60*1000.0/RRI);
		    // Maps heart rate to a pixel height starting at 20 bpm, with 8 bpm per millimetre. An
		    // 800 ms interval gives 75 bpm, and (75-20)/8*16 + 0.5 truncates to 110 pixels.
		    HR_vector[iBeat % 50000] = (short) ((((apu-20.0)/8.0) * SolvoTec.pixels_per_millimetre_y) + 0.5);		
		} 		    
		if (iBeat > 0) {
		    // The absolute change between this interval and the previous one; modulo indexing lets
		    // the previous value come from the wrapped ring buffer.
		    int ero = Math.abs((MainBeatRRI_vector[iBeat % 50000] & 0xFFFF) - (MainBeatRRI_vector[(iBeat-1) % 50000] &  0xFFFF));
		    
		    // Differences at or above the threshold (200 by default) leave SD at its previous
		    // value, so a single outlier beat does not disturb the trend.
		    if (ero < MainBeatextraDifferenceTreshold) 
		    	SD = ero;
		    
		} else
		    SD = Math.abs((MainBeatRRI_vector[iBeat] & 0xFFFF) - (MainBeatRRI_vector[50000] &  0xFFFF));
		
		// SD is capped at 300 before squaring, which keeps any one beat's effect on RMSSD bounded.
		if (SD > 300) SD = 300;
		    
		// Exponential smoothing of the squared difference with weight 0.2. For example, RMSSD 10
		// and SD 20 give 8 + 80 = 88, whose square root is about 9.38.
		RMSSD = 0.8*RMSSD+0.2*SD*SD;
		sqrtRMSSD = Math.sqrt(RMSSD);
		sRMSSD = (int) (sqrtRMSSD);

		// Stores the square root scaled by scaleHRRMSSD; for example, 2 * 9.38 + 0.5 truncates to
		// 19 pixels.
		RMSSD_vector[iBeat % 50000] = (short) (scaleHRRMSSD*sqrtRMSSD + 0.5);		    
	}
    




	/**
	 * Classic mode connects the first channel, either directly to a saved address or through the
	 * device picker. Otherwise the second channel is picked; if it is already connected and ECG BC
	 * is allowed, client B is stopped and the second channel is picked again.
	 */
	private static void BTConnect() {
	    if ((!BT2_connected) && (!bleModeWanted) && (mBluetoothAdapter != null)) {
		if (BT_device_name_given && mBluetoothAdapter.isEnabled()) {
		    // A known address skips the picker. The flag and attempt counter are cleared so that
		    // the next call opens the picker instead of repeating the direct connection.
		    device = mBluetoothAdapter.getRemoteDevice(address);

			BT_device_name_given = false;
		    numberOfBT_connectionAttempts = 0;
		    mRfcommClient.connect(device);
		} else {
		    if (mBluetoothAdapter.isEnabled()) {
			connect_to_another_BT();
		    }
		}
	    } else {
		if ((!BT2_connectedB) && (mBluetoothAdapterB.isEnabled())) {
		    connect_to_another_BTB();
		} else {
		    if ((mBluetoothAdapterC.isEnabled()) && (MainBeatallowECGBC)) {
			mRfcommClientB.stop();
			connect_to_another_BTB();
			}
		    else {
			if (BT2_connected && !MainBeatallowECGBC)
			    Toast.makeText(getContext(), "Allow extra monitor:  menu > settings > ECG BC.", Toast.LENGTH_LONG).show();
		    }
		}
	    }
	}


	/**
	 * Shows ".." as the device name while the picker is open; request code 1 distinguishes this
	 * result from request code 51 and request code 61.
	 */
	private static void connect_to_another_BT() {
	    mConnectedDeviceName = "..";
	    Intent serverIntent = new Intent(instance, DeviceListActivity.class);
	    instance.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);

	}


	/**
	 * Shows ".." for the second channel and opens the same picker activity, this time with request
	 * code 51.
	 */
	private static void connect_to_another_BTB() {
	    mConnectedDeviceNameB = "..";
	    Intent serverIntent = new Intent(instance, DeviceListActivity.class);
	    instance.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICEB);
	}

	private void connect_to_another_BTC() {
		    mConnectedDeviceNameC = "..";
		    Intent serverIntent = new Intent(this, DeviceListActivity.class);
		    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICEC);
			
	}


    /**
     * Only an RFCOMM client in the connected state gets the message. Empty strings are skipped,
     * and the text is encoded with the platform default charset.
     */
    private void sendMessage(String message) {
        // 3 = connected state of the RFCOMM client
        if (mRfcommClient.getState() != 3) {
            Toast.makeText(this, this.getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            return;
        }

        if (message.length() > 0) {
	    	byte[] send = message.getBytes();
	    	mRfcommClient.write(send);
        }
    }
    
	
	/**
	 * Binding with BIND_AUTO_CREATE starts the UART service if needed, and registering the
	 * receiver routes its status broadcasts here; removeBleServices undoes both.
	 */
	public static void service_init() {
		Intent bindIntent = new Intent(instance, UartService.class);
		instance.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		LocalBroadcastManager.getInstance(instance).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());

		bleServiceInitialized = true;
	}
    
	
	/**
	 * Builds the intent filter with the actions that UARTStatusChangeReceiver checks, so that only
	 * those broadcasts reach it.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CO");
		intentFilter.addAction("DC");
		intentFilter.addAction("SD");
		intentFilter.addAction("DA");
		intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
		return intentFilter;
	}

	final void mDeviceNull() {
		mDevice = null;
	}

	/**
	 * Unregisters the receiver, then closes and unbinds the service and stops it. Unbinding an
	 * unbound service throws IllegalArgumentException, which is ignored so that cleanup continues.
	 */
	public static void removeBleServices() {
		    try {
		    	LocalBroadcastManager.getInstance(instance).unregisterReceiver(UARTStatusChangeReceiver);
		    } catch (Exception e) {
		    	Log.e("SolvoTec", e.toString());
		    }
		    if (mService != null) {
			mService.close();
			try {
			    instance.unbindService(mServiceConnection);
			} catch (IllegalArgumentException e) { }
			mService.stopSelf();
		    }			
		    mService = null;
		    // Both connection flags are cleared even when no service was bound.
		    BT2_connected = false;
		    BT2_connectedB = false;
	}


    /**
     * Records the current write position, then acts only when closeFiles is set, and clears that
     * flag once the streams are closed.
     */
    private static void writeDataIntoFile() {
    	
		savedMainBeat_save_data_index = MainBeat_save_data_index;
		
		if (closeFiles) {
		    for(int k=0; k<100; ++k) {
				try {
				    // Slots that were never opened are null; the resulting exception is swallowed
				    // so the loop still reaches all 100 slots.
				    fileChannelECG[k].close();
				} catch (Exception e) {}
		    }

		    try {
				fileChannelRRI.close();
		    } catch (IOException e) {
				e.printStackTrace();
		    }
		    try {
				fileChannelGPS.close();
		    } catch (IOException e) {
				e.printStackTrace();
		    }
		    try {
				fileChannelACC.close();
		    } catch (IOException e) {
				e.printStackTrace();
		    }
		    try {
				fileChannelPULSE.close();
		    } catch (IOException e) {
				e.printStackTrace();
		    }

		    // Both flags are cleared before the cleanup pass, so a later call does nothing until
		    // closeFiles is set again.
		    files_are_open = false;
		    closeFiles = false;

		    // remove empty numbered ECG files
		    String fileNameECG = MainBeatecgAnalysisFile.toString();
		    String newExt = "";
		    // This local oldExt hides the static field of the same name, so the static value is
		    // left unchanged.
		    String oldExt = ".";
		    for (int ecgNro=1; ecgNro<100; ++ecgNro) {
				newExt = String.valueOf(ecgNro) + ".";
				if (ecgNro < 10)
				    newExt = "00"+newExt;
				else
					if (ecgNro < 100)
					newExt = "0"+newExt;
				// Each pass swaps the previous number for the next one; for example, "rec.dat"
				// becomes "rec001.dat" and then "rec002.dat".
				fileNameECG = replaceLast(fileNameECG, oldExt, newExt);
				oldExt = newExt;
				File fileECG = new File(fileNameECG);
				// length() is 0 both for an empty file and for a file that does not exist, and
				// delete() on a missing file has no effect.
				if (fileECG.length() == 0)
				    fileECG.delete();
        	    }
		}
    }
    
    
    private static void safeClose( FileChannel out)
    {   if ( out != null ) try { out.close(); } catch ( IOException e ) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Classic Bluetooth pick for channel A: the address extra is resolved through
            // mBluetoothAdapter, BLE mode is switched off and mDevice cleared before the RFCOMM
            // client connects, so mBluetoothAdapter and mRfcommClient must already exist.
            case REQUEST_CONNECT_DEVICE: {
                //When the DeviceListActivity return, with the selected device address
                if (resultCode == Activity.RESULT_OK) {
                    address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    deviceNumber = address.substring(address.length() - 5).replace(":", "");
                    device = mBluetoothAdapter.getRemoteDevice(address);
                    mConnectedDeviceName = device.getName();
                    BT_device_name_given = true;
                    bleModeWanted = false;
                    mDevice = null;
                    Write_profile_into_file(false);
                    // The attempt counter restarts before connecting, so retries are counted from
                    // zero for the new device.
                    numberOfBT_connectionAttempts = 0;
                    mRfcommClient.connect(device);
                }
                break;
            }
            // Bluetooth enable request: only a positive answer starts the link, otherwise a short
            // toast says Bluetooth is not enabled.
            case REQUEST_ENABLE_BT:
            {
                if (resultCode == Activity.RESULT_OK) {
                    startBT();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.bt_not_enabled), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Return from file reading: okToShowPlot is set on any successful result, stored data
            // is prepared for display only when file_ECG_was_read is true, and startAnalysis runs
            // either way on success.
            case REQUEST_READ_FILES:
            {
                if (resultCode == Activity.RESULT_OK) {
                    okToShowPlot = true;
                    if (file_ECG_was_read) {
                        SolvoTec.calculate_HR_based_display_vectors();
                        analysis_data_index = MainBeat_save_data_index;
                        // The analysed window starts three screen widths before the saved index,
                        // e.g. index 10000 with width 800 gives 10000 - 2400 = 7600.
                        analysis_mista = analysis_data_index - (SolvoTec.width * 3);
                        analysis_data_indexB = MainBeat_save_data_indexB;
                        analysis_mistaB = analysis_data_indexB - (SolvoTec.width * 3);
                        analysis_data_indexC = MainBeat_save_data_indexC;
                        analysis_mistaC = analysis_data_indexC - (SolvoTec.width * 3);
                        elapsed_time_text = "";
                        HR = 0;
                        MainBeatdataAvailableInMemory = true;
                        threadModifiedText.setVisibility(View.GONE);
                        // Plotting the course waits 100 ms and re-checks mMap and
                        // MainBeatmapWanted when it runs, so a map not attached by then is simply
                        // skipped.
                        Handler plot = new Handler();
                        plot.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (SolvoTec.mMap != null && MainBeatmapWanted) {
                                    plotCourse();
                                }
                            }
                        }, 100);

                    }
                    SolvoTec.startAnalysis();
                } else {
                    Toast.makeText(SolvoTec.this, getResources().getString(R.string.Error_reading), Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Cases 11 and 12 act whatever resultCode is; case 12 copies the main file tag, marks
            // the waveform ready and opens the files.
            case REQUEST_READ_PROFILE:
            {
                okToShowPlot = true;
            }
            break;
            case REQUEST_READ_FILETAG:
            {
                SolvoTec.file_tag = SolvoTec.MainBeatfile_tag;
                SolvoTec.mWaveform_is_ready = true;
                openFiles();
            }
            break;
            // After quitting a recording: results are appended only when the stop button was
            // pressed, then analysis starts; a failed result shows an error and exits.
            case REQUEST_VIEW_MAP: {
                if (resultCode == Activity.RESULT_OK) {
                    if (stopRecordingPressed) {
                        appendResultsFile();
                    }
                    startAnalysis();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.Error_quitting), Toast.LENGTH_LONG).show();
                    exitSolvoTec();
                }
                break;
            }
            // Channel B pick mirrors case 1 with its own adapter, address, device and flag, and
            // leaves BLE mode unchanged.
            case REQUEST_CONNECT_DEVICEB:
            {
                //When the DeviceListActivity B return, with the selected device address
                if (resultCode == Activity.RESULT_OK) {
                    addressB = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    deviceB = mBluetoothAdapterB.getRemoteDevice(addressB);
                    BT_device_name_givenB = true;
                    numberOfBT_connectionAttempts = 0;
                    mRfcommClientB.connect(deviceB);
                }
                break;
            }
            // Enable request for channel B; a new RFCOMM client bound to mHandlerB replaces any
            // previous one.
            case REQUEST_ENABLE_BTB:
            {
                if (resultCode == Activity.RESULT_OK) {
                    mRfcommClientB = new BluetoothRfcommClientB(this, mHandlerB);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.bt_not_enabled), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Channel C pick; unlike case 51 it leaves numberOfBT_connectionAttempts unchanged.
            case REQUEST_CONNECT_DEVICEC:
            {
                //When the DeviceListActivity return, with the selected device address
                if (resultCode == Activity.RESULT_OK) {
                    addressC = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    deviceC = mBluetoothAdapterB.getRemoteDevice(addressC);
                    BT_device_name_givenC = true;
                    mRfcommClientC.connect(deviceC);
                }
                break;
            }
            // Same as case 52 for channel C, with a client bound to mHandlerC.
            case REQUEST_ENABLE_BTC:
            {
                if (resultCode == Activity.RESULT_OK) {
                    mRfcommClientC = new BluetoothRfcommClientC(this, mHandlerC);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.bt_not_enabled), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Mail result: either outcome only changes the toast text, after which live plotting
            // stops, the millimetre-paper view is flagged as shown and the intervals button is
            // hidden.
            case REQUEST_SEND_EMAIL:
            {
                if (resultCode == Activity.RESULT_OK) {                 // Was sent
                    Toast.makeText(this, "Mail delivery ok", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Mail delivered with warnings", Toast.LENGTH_SHORT).show();
                }
                okToShowPlot = false;
                mmPaperShown = true;
                IntervalsButton.setVisibility(View.GONE);
            }
            break;
            // BLE device pick; data must be non-null, and the "found" extra defaults to true when
            // absent.
            case REQUEST_SELECT_DEVICE: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    deviceTimoAddres = deviceAddress;
                    boolean found = data.getBooleanExtra("found", true);
                    if (found) {
                        // The first BLE device fills channel A; once BT2_connected is true a
                        // further pick fills channel B, and only when two_device_mode_allowed is
                        // set.
                        if (!SolvoTec.BT2_connected) {
                            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                            mDevicetoString = mDevice.toString();
                            Log.d("solvotec", "... onActivityResultdevice.address==" + mDevice + "mserviceValue" + mService);
                            address = deviceAddress;
                            // deviceNumber keeps the last five characters without colons, so an
                            // address ending in "1A:2B" gives "1A2B"; addresses of five characters
                            // or fewer leave the previous value.
                            if (address.length() > 5) {
                                deviceNumber = address.substring(address.length() - 5, address.length());
                                deviceNumber = deviceNumber.replace(":", "");
                            }
                            setAnalysisParameters(address);
                            mConnectedDeviceName = mDevice.getName();
                            bleModeWanted = true;
                            BT_device_name_given = true;
                            // Only the channel A branch writes the profile; the channel B branch
                            // stores its device without it.
                            Write_profile_into_file(false);
                        } else {
                            if (two_device_mode_allowed) {
                                mDeviceB = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                                mDeviceBtoString = mDeviceB.toString();
                                Log.i("mDeviceBtoString", "REQUEST_SELECT_DEVICE:   " + mDeviceB);
                                Log.d("solvotec", "... onActivityResultdevice.address==" + mDevice + "mserviceValue" + mService);
                                addressB = deviceAddress;
                                mConnectedDeviceNameB = mDeviceB.getName();
                                bleModeWanted = true;
                                BT_device_name_givenB = true;
                            }
                        }
                        // Without a UART service, or for a pick that filled no channel, nothing
                        // connects here; otherwise the connect runs 100 ms later on the main thread
                        // using the stored address.
                        if (SolvoTec.mService != null && (!BT2_connected || two_device_mode_allowed)) {
                            Handler delay = new Handler();
                            delay.postDelayed(new Runnable() {
                                public void run() {
                                    Log.i("TimoDeviceFound", "3    " + deviceTimoAddres + "    MOI   " + address);
                                    boolean connectionOK = mService.connect(deviceTimoAddres);
                                    Log.i("TimoDeviceFound", "4   " + String.valueOf(connectionOK) + "  MOI   " + String.valueOf(files_are_open));
                                    // A failed connect while no files are open tears down and
                                    // rebuilds the BLE service after another 100 ms and asks the
                                    // user to scan again; with open files the failure is only
                                    // logged.
                                    if (!connectionOK) {
                                        if (!files_are_open) {
                                            Handler delay2 = new Handler();
                                            delay2.postDelayed(new Runnable() {
                                                public void run() {
                                                    stopBluetoothBLE();
                                                    removeBleServices();
                                                    service_init();
                                                    setUpBluetoothConnection();
                                                    Toast.makeText(instance.getApplicationContext(), "Scan again", Toast.LENGTH_SHORT).show();
                                                }
                                            }, 100);
                                        }
                                    }
                                }
                            }, 100);
                        }
                    } else {
                        // Device not found: same teardown, rebuild and rescan prompt as a failed
                        // connect, again only when no files are open.
                        if (!files_are_open)//connection cannot be established
                        {
                            Handler delay = new Handler();
                            delay.postDelayed(new Runnable() {
                                public void run() {
                                    stopBluetoothBLE();
                                    removeBleServices();
                                    service_init();
                                    setUpBluetoothConnection();
                                    Toast.makeText(instance.getApplicationContext(), "Scan again", Toast.LENGTH_SHORT).show();
                                }
                            }, 100);
                        }
                    }
                }
                break;
            }
        }
    }



      /**
       * Sizes the map frame to the stored width, height and margins when the map is both wanted
       * and requested, and to zero width and height otherwise. The cast needs the frame's layout
       * params to be RelativeLayout ones, and attachMap runs only while mMap is null. The params
       * are set back on the view so the layout change takes effect.
       */
      public static void setMapViewParameters(boolean wantsToShowMap) {
        // Size and position of the map frame
        RelativeLayout.LayoutParams mapViewParameters = (RelativeLayout.LayoutParams) instance.findViewById(R.id.map_content_frame).getLayoutParams();
        if (SolvoTec.MainBeatmapWanted && wantsToShowMap) {
            mapViewParameters.width = mapViewParametersWidth;
            mapViewParameters.height = mapViewParametersHeight;
            mapViewParameters.alignWithParent = true;
            mapViewParameters.leftMargin = mapViewParametersLeftMargin;
            mapViewParameters.bottomMargin = mapViewParametersBottomMargin;
            // SlopeTextView is used without a null check on this branch, so it must exist whenever
            // the map is shown.
            SolvoTec.SlopeTextView.setVisibility(View.VISIBLE);
            if (mMap == null) {
                attachMap();
            }
        } else {
            mapViewParameters.width = 0;
            mapViewParameters.height = 0;
            if (SolvoTec.SlopeTextView != null) {
                SolvoTec.SlopeTextView.setVisibility(View.GONE);
            }
        }
        (instance.findViewById(R.id.map_content_frame)).setLayoutParams(mapViewParameters);
    }

    /**
     * Sizes the map frame first, then configures controls, gestures and listeners only if mMap is
     * already set; with no map yet only the frame sizing happens, so a later call is needed once
     * the map exists.
     */
    void setUpMapIfNeeded() {
        setMapViewParameters(true);
        if (SolvoTec.mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setAllGesturesEnabled(true);
            mMap.setOnInfoWindowClickListener(this);
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latlng) {
                }
            });
            // Records each camera zoom into zoomLevel, except the first change while
            // firstZoomLevel is true, which stores 13 and clears the flag.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    zoomLevel = position.zoom;
                    if (firstZoomLevel) {
                        zoomLevel = 13;
                        firstZoomLevel = false;
                    }
                }
            });
        }
    }

    /**
     * Tapping a marker's info window just closes it.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();
    }

    /**
     * Shows or hides the overlay controls with one visibility value; annotationTextView is always
     * hidden and must be non-null. The stop button is never shown by the analysis branch and
     * reappears only when the value is not GONE, inFragment is 73 and files are open.
     */
    private static void setDisplayOptionsButtonsVisibility(int visibility) {
        Log.i("setDisplayOptionsButtonsVisibility", String.valueOf(visibility));
        annotationTextView.setVisibility(View.GONE);
        if (visibility == View.GONE && showGPSlocchecked && SlopeTextView != null) {
            SlopeTextView.setVisibility(visibility);
        }
        if (analysisOn) {
            if (MmPaperButton != null) {
                MmPaperButton.setVisibility(visibility);
            }
            if (IntervalsButton != null) {
                IntervalsButton.setVisibility(visibility);
            }
            if (StopButton != null) {
                StopButton.setVisibility(View.GONE);
            }
        }
        // Hiding also clears FFT state; without the heart-rate histogram it resets the markers to
        // 1 and 50000 and previousLongPressX to 0, so a new selection starts fresh.
        if (visibility == View.GONE) {
            if (StopButton != null) {
                StopButton.setVisibility(View.GONE);
            }
            if (FFTtextView != null) {
                FFTtextView.setVisibility(View.GONE);
                FFT_is_ready = false;
                if (!showHeartRateHistogram) {
                    marker1_is_given = false; // iOS tag= marker1_is_given
                    marker2_is_given = false; // iOS tag= marker2_is_given
                    marker1_index = 1;
                    marker2_index = 50000;
                    previousLongPressX = 0;
                }
            }
        } else if (inFragment == SURFACEVIEW && files_are_open) {
            StopButton.setVisibility(View.VISIBLE);
        }
        if (MenuButton != null) {
            MenuButton.setVisibility(visibility);
        }
        if (AnalyzeECGButton != null) {
            AnalyzeECGButton.setVisibility(visibility);
        }
        if (EventButton != null) {
            EventButton.setVisibility(visibility);
        }
        Log.i("EventButton.setVisibility", String.valueOf(visibility));
        // The condition reduces to showGPSlocchecked && !analysisOn, so in that case heart rate,
        // HRV and the heart image are hidden whatever value is passed; otherwise they follow
        // visibility, blood pressure only when pulse transit time is available and HRV only when
        // showRMSSDchecked.
        if (showGPSlocchecked && (!showGPSlocchecked || !analysisOn)) {
            // heartRatetextView is kept visible during the analysis
            if (!analysisOn) {
                if (null != heartRatetextView) {
                    heartRatetextView.setVisibility(View.GONE);
                }
                if (null != HRVtextView) {
                    HRVtextView.setVisibility(View.GONE);
                }
                if (null != heartImageView) {
                    heartImageView.setVisibility(View.GONE);
                }
            }
        } else {
            if (null != heartRatetextView) {
                heartRatetextView.setVisibility(visibility);
            }
            if (null != heartImageView) {
                heartImageView.setVisibility(visibility);
            }
            if (null != bloodPressuretextView && pulseTransitTimeIsAvailable) {
                bloodPressuretextView.setVisibility(visibility);
            }
            if (showRMSSDchecked) {
                HRVtextView.setVisibility(visibility);
            }
        }
    }

    /**
     * Single-channel mode keeps 450000 samples, about 907 s at 495.94 Hz; dual display or pulse
     * transit time halves it to 225000 per channel, with B data starting at index 225000.
     * dataSaveInterval becomes 150000 or 75000, and only pulseTransitTimeIsAvailable switches
     * two-channel ECG on.
     */
    private void setUpDisplayOptionsButtons() {
        if (!showECGABchecked && !pulseTransitTimeIsAvailable) {
            MainBeatMAX_ECG_SAMPLES = MAX_ECG_SAMPLES;
            MainBeatSartECGBindex = 0;                                      // Do not show real time double ECG
            dataSaveInterval = MainBeatMAX_ECG_SAMPLES / 3;
        } else {
            MainBeatMAX_ECG_SAMPLES = 225000;
            MainBeatSartECGBindex = MainBeatMAX_ECG_SAMPLES;
            dataSaveInterval = MainBeatMAX_ECG_SAMPLES / 3;
        }
        if (pulseTransitTimeIsAvailable) {
            set2channelECG(true);
        } else {
            set2channelECG(false);
        }
    }

    /**
     * Resets zoom, drag and offset state and derives every scale from display metrics; instance
     * must be set. Example: xdpi 406.4 gives 16 px/mm, so margins of 192 and 160 px,
     * mm50_s_ecgTimeScale = 800 / 495.94 ≈ 1.613 px per sample and HRtimeScale = 16 / 6 ≈ 2.667.
     */
    public static void setDefaultScales() {

        ecgScale = 1;
        HRtimeScale = 1;
        ecg_offset = 0;
        startDragX = 0;
        startDragY = 0;
        spacingDragX = 0;
        spacingDragY = 0;
        spacingX = 0;
        spacingY = 0;
        midPointX = 0;
        midPointY = 0;
        OldEcg_offset = 0; OldEcgb_offset = 0 ; OldEcg_offsetMmPaper = 0;
        scaleEcgText = "1.00mV";
        scaleEcgTimeText = "0.200sec";
        scaleHRTimeText = "1.00min";
        DisplayMetrics dm = new DisplayMetrics();
        instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
        height = dm.heightPixels;
        width = dm.widthPixels;
        pixels_per_millimetre_x = dm.xdpi/25.4f;
        pixels_per_millimetre_y = dm.ydpi/25.4f;
        leftMargin = 12 * pixels_per_millimetre_x;
        rightMargin = 10 * pixels_per_millimetre_x;
        mm50_s_ecgTimeScale = (50.0*pixels_per_millimetre_x)/ArduinoECGSamplingFrequency;
        HRtimeScale = (float) (pixels_per_millimetre_x/6.0); // 6 mm per minute
        ecgTimeScale = mm50_s_ecgTimeScale;
        e_scale = pixels_per_millimetre_y/ecgScaleDivider;
        // With e_scale = 16 / 124.0909 ≈ 0.1289, raw value 8192 maps to 700 + 0.1289 * 8192 ≈ 1756
        // px, and both channels start from that same zero line.
        top_o  = (int)(screen_offset+(e_scale*arduino_offset));
        top_oB = (int)(screen_offset+(e_scale*arduino_offset));
        double_tapped = false;
        _ecgScale = 1.0;
        OldEcgScale = 1.0;
        OldHRtimeScale = 1.0;
        OldEcgTimeScale = 1.0;
        // The working time scale restarts at the 50 mm per second value, while the stored old
        // scales return to 1.0.
        _ecgTimeScale = mm50_s_ecgTimeScale;
    }

	public static void initializeAllVariables() {

		sweepSpeedHRindex = 0;
		sweepSpeedECGindex = 0;

		BT2_connected = false;

		zoomLevel = 14f;
		firstZoomLevel = true;

		mMapDrawCounter = 0;
		ecgFilterOn = false;
		readyFindPulseTransient = false;
		PULSEminimumFound = false;
		minimumPULSEsample = 32000;
		maximumPULSEsample = -32000;

		minimumPULSEsampleIndex = 0;
		maximumPULSEsampleIndex = 0;

		ReceiverRequiresPinIsRegistered = false;

		pixels_per_millimetre_x = 16f;
		pixels_per_millimetre_y = 16f;

		mmPaperShown = false;
		N_event = 0;

		STsegmentIsAnalysed = false;
		showSTsegmentAnalysis = false;
		showHeartRateHistogram = false;

		ArduinoECGSamplingFrequency = 495.94;
		// Recomputed straight after the frequency is restored so the three-second limit always
		// matches the current sampling rate.
		MAX_NON_RRI_ARRIVED = (int) (3 * ArduinoECGSamplingFrequency);

		i2 = 0;
		i2B = 0;

		MainBeatmapZoomLevel = 13;

		MainBeatcurrent_ecg_range = 1;
		MainBeatcurrent_ecg_rangeB = 1;
		MainBeatcurrent_ecg_rangeC = 1;

		MainBeat_save_data_index = 0;
		last_rri_arrived_save_data_index = 0;

		previous_rri_arrived_save_data_index = 0;
		numberOfNonArrivedRRI = 0;
		nonArrivedRRIdialogOn = false;
		oldMonitor = false;

		MainBeat_save_data_indexB = 0;
		MainBeat_save_data_indexC = 0;

		save_data_index = 0;
		save_data_indexB = 0;
		save_data_indexC = 0;

		save_RRIdata_index = 0;

		files_are_open = false;
		closeFiles = false;
		fileSNC_is_open = false;
		fileANT_is_open = false;
		continuationRecordingWanted = false;
		inFileChannelFormat = true;

		MainBeatallowECGBC = false;
		MainBeatanalysisModeWanted = false;
		MainBeatmapWanted = false;

		pulseTransitTime = 0;
		pulseTransitTimeText = " ";
		pulseTransitTimeIsAvailable = false;

		okToShowPlot = false;
		okToShowSolvotecView = true;

		setProgressBarVisible = true;
		IntervalsButtonShowed = false;

		durationPText = null;
		intervalPRText = null;
		durationQRSText = null;
		intervalSTText = null;
		durationPTeksti = "";
		intervalPRTeksti = "";
		durationQRSTeksti = "";
		intervalSTTeksti = "";
		QTcTeksti = "";
		// Clears the first 20 ST_text entries, so that array must hold at least 20 elements.
		for (int i = 0; i < 20; i++) {
			ST_text[i] = "";
		}

		pressureSensorAvailable = false;

		millibars_of_pressure = 0;

		for (int i = 0; i < ALTITUDE_BUFFER_SIZE; i++) {
			m_altitude_buffer[i] = 0;
		}
		altitude_buffer_counter = 0;
		pressure_counter = 0;

		// Reference sea-level pressure for altitude, restarting at the standard atmosphere of
		// 1013.25 hPa.
		sea_press = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;

		// Resetting the base to now makes the chronometer show zero; startTime below is then
		// elapsedRealtime minus this base, so it comes out near 0 ms.
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();

		accIndex = 0;
		save_accIndex = 0;
		start_save_accIndex = 0;
		accIndexActual = 0;

		__run = false;
		ecg_file_was_read = false;

		wanted_ecg_range = 1;
		wanted_ecg_rangeB = 1;
		wanted_ecg_rangeC = 1;
		start_save_data_index = 0;
		start_save_data_indexB = 0;
		start_save_data_indexC = 0;
		dataIndex1 = 0;
		save_data_RRI_index = 0;
		save_data_GPS_index = 0;
		indexHRRaw = 0;

		file_ECG_is_being_read = false;
		ecg_file_was_read = false;
		file_ECG_was_read = false;

		progressText = "";

		recording_just_started = false;
		stopRecordingPressed = false;
		km_travelled = 0;
		km_mileStone = 1;
		km_active_travelled = 0;
		km_active_travelledRange = 0;

		metresTravelledForSlope = 0;
		measuringSlope = false;

		resting_time = 0;
		resting_timeRange = 0;

		ecgScale = 1;
		HRtimeScale = 1;

		ecg_offset = 0;
		ecgb_offset = 600;
		ecg_offsetMmPaper = 0;
		analysisOn = false;

		// All three analysis positions start at 2400, half of 4800.
		analysis_data_index = 4800 / 2;
		analysis_data_indexB = 4800 / 2;
		analysis_data_indexC = 4800 / 2;
		analysisMode = 40;
		analysis_mista = 0;
		analysis_mistaB = 0;
		analysis_mistaC = 0;

		longPressX = 0;
		longPressY = 0;

		longIsPressed = false;
		menuIsVisible = false;

		startStopButtonWasPressed = false;
		iBeat_gps = 0;

		startTime = SystemClock.elapsedRealtime() - mChronometer.getBase();
		startTimeRange = startTime;

		new_time_ST = SystemClock.elapsedRealtime();
		old_time_ST = new_time_ST;

		SportsTrackerInUse = false;

		long Time = 0;
		// Fills 50001 history slots; Time grows by 1000 before each store, so slot i holds (i + 1)
		// × 1000, giving 1000, 2000, … up to 50001000 for the HR and GPS time vectors.
		for (int i = 0; i < 50001; i++) {
			RMSSD_vector[i] = 10;
			HR_vector[i] = 60;
			PulseTransitTime_vector[i] = 200;
			Time = Time + 1000;
			longTime_HR_vector[i] = Time;
			longTime_GPS_vector[i] = Time;
			analysis_accIndex[i] = 0;
		}

		yRange = 300;

		// The 1024 spectrum slots match nFFT, which is set to 1024 further down.
		for (int i = 0; i < 1024; i++) {
			HR_spectrum[i] = 340;
		}

		RMSSD = 10;
		nBeat = 0;

		data_saved = false;

		set_data_ready = true;
		HR_data_ready = true;
		HR = 0;
		sRMSSD = 0;
		SD = 0;

		kcal = 0;
		MET = 1.0;

		kcal_text = "kcal";
		HR_ave_text = "";
		HR_ave_active_text = "";
		HR_percentage_text = "";
		MET_text = "MET";
		elapsed_time_text = "00:00";
		active_time_text = "00:00";
		speed_text = "0.0";
		speed_ave_text = " ";
		speed_active_ave_text = " ";
		km_travelled_text = "0.0";
		distance_per_beat_text = " ";
		distance_per_beat_ave_text = " ";
		distance_per_beat_active_ave_text = " ";

		HR_sum = 0;
		HR_ave = 0;
		HR_active_sum = 0;
		HR_active_count = 0;
		km_travelled = 0;
		km_mileStone = 1;
		km_active_travelled = 0;
		km_active_travelledRange = 0;
		travelled_100m = 0;
		old_time = -10;
		max_altitude = -10000;
		min_altitude = 20000;

		scale_altitude = 1;
		altitudeStep = 1;
		startDragX = 0;
		startDragY = 0;

		spacingDragX = 0;
		spacingDragY = 0;
		spacingX = 0;
		spacingY = 0;
		midPointX = 0;
		midPointY = 0;

		OldEcg_offset = 0;
		OldEcgb_offset = 0;
		OldEcg_offsetMmPaper = 0;
		OldAnalysis_mista = 0;
		OldAnalysis_mistaB = 0;
		OldAnalysis_mistaC = 0;
		analysisBeat = 0;
		oldAnalysisBeat = 0;

		enlarged_ecg_time_scale_wanted = false;
		new_ecg_range_wanted = false;
		// Markers default to times 60000 and 120000 and to indices 1 and 50000, spanning nearly
		// the whole 50001-slot history.
		marker1time = 60000;
		marker2time = 120000;
		marker1_index = 1;
		marker2_index = 50000;
		marker1_is_given = false;
		marker2_is_given = false;
		previousLongPressX = 0;

		delta_t = 1000;

		nFFT = 1024;

		anal_HR_text = " ";
		anal_HR_min_max_text = "";
		anal_iBeats_text = " ";
		anal_RMSSD_text = " ";
		anal_FFT_text = " ";
		reading_data_from_files_text = " ";
		FFT_is_ready = false;
		laskuri = 0;
		back_was_pressed = false;

		raw_index = 0;
		raw_indexPULSE = 0;
		previousAcc = 0;
		NxAccZeroCrossing = 0;
		previousxZeroCrossingIndex = 0;
		NyAccZeroCrossing = 0;
		previousyZeroCrossingIndex = 0;
		NzAccZeroCrossing = 0;
		previouszZeroCrossingIndex = 0;

		xCadence_text = "";
		yCadence_text = "";
		zCadence_text = "";
		N_Steps = 0;

		xMaxAcceleration = -5000;
		xMinAcceleration = 5000;
		yMaxAcceleration = -5000;
		yMinAcceleration = 5000;
		zMaxAcceleration = -5000;
		zMinAcceleration = 5000;

		// Clears slots 0 to 4 of every five-element filter history, ECG included.
		for (int i = 0; i <= 4; i++) {
			xInputSamples[i] = 0;
			xOutputSamples[i] = 0;

			yInputSamples[i] = 0;
			yOutputSamples[i] = 0;

			zInputSamples[i] = 0;
			zOutputSamples[i] = 0;

			InputECGSamples[i] = 0;
			OutputECGSamples[i] = 0;
		}

		oldxStepTime = System.currentTimeMillis();
		System.currentTimeMillis();
		scaleEcgText = "1.00mV";
		scaleEcgTimeText = "0.200sec";
		scaleHRTimeText = "1.00min";
		analysis_time_point_text = "00:00";

		variables_initialised = true;

		ecg_thread_started = false;

		// A first value only: the delayed display setup below derives scaledWidth from the
		// window's final metrics.
		scaledWidth = width;

		untilA = 10000;
		untilB = 10000;
		untilC = 10000;
		emgBampl = 0;
		emgCampl = 0;
		emgBamplitude = 0;
		emgCamplitude = 0;

		// ================= Orto ============================
		ortoStandUpPlayed = false;
		ortoLayDownPlayed = false;
		ortoStopPlayed = false;
		ortoText = "";
		mediaPlayer = null;

		// ortoUP, ortoDOWN and ortoSTOP are spaced 240000 apart, which is twice wait_time.
		ortoUP = 300000;
		ortoDOWN = 540000;
		ortoSTOP = 780000;
		wait_time = 120000;

		HR_orto_rest1_sum = 0;
		HR_orto_rest1_count = 0;
		HR_orto_rest2_sum = 0;
		HR_orto_rest2_count = 0;
		HR_orto_stand_sum = 0;
		HR_orto_stand_count = 0;

		HR_orto_rest1_RMSSD = 0;
		HR_orto_rest2_RMSSD = 0;
		HR_orto_stand_RMSSD = 0;

		wants_to_see_orto = false;

		// ================= Orto End ========================

		// initialising display parameters ===========================//
		DisplayMetrics dm = new DisplayMetrics();
		// Requires instance to be a live activity with a window; this first read may not give
		// final metrics, hence the delayed repeat below.
		instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
		height = dm.heightPixels;
		width = dm.widthPixels;

		// Dividing dots per inch by 25.4 mm per inch gives pixels per millimetre, e.g. 400 dpi →
		// about 15.75 px/mm; the margins are then 12 mm and 10 mm in pixels.
		pixels_per_millimetre_x = dm.xdpi / 25.4f;
		pixels_per_millimetre_y = dm.ydpi / 25.4f;
		leftMargin = (float) 12 * pixels_per_millimetre_x;
		rightMargin = (float) 10 * pixels_per_millimetre_x;

		// Pixels per sample at a 50 mm/s paper speed: px/mm × 50 mm/s ÷ samples/s; at 16 px/mm
		// that is 800 ÷ 495.94 ≈ 1.61 px per sample.
		mm50_s_ecgTimeScale = pixels_per_millimetre_x * 50.0
				/ ArduinoECGSamplingFrequency;
		HRtimeScale = (float) (pixels_per_millimetre_x / 6.0);
		ecgTimeScale = mm50_s_ecgTimeScale;
		// Vertical ECG scale is px/mm divided by ecgScaleDivider, and the ST-segment scale is five
		// times that.
		e_scale = pixels_per_millimetre_y / ecgScaleDivider;
		ST_segment_scale = (float) (5.0 * e_scale);

		// repeat the display setup once the window has its final metrics
		new Handler().postDelayed(new Runnable() {
			// Runs 500 ms after the post, so every statement after the postDelayed call has
			// already run by then.
			public void run() {
				DisplayMetrics dm = new DisplayMetrics();
				instance.getWindowManager().getDefaultDisplay()
						.getMetrics(dm);
				height = dm.heightPixels;
				width = dm.widthPixels;

				pixels_per_millimetre_x = dm.xdpi / 25.4f;
				pixels_per_millimetre_y = dm.ydpi / 25.4f;
				leftMargin = (float) 12 * pixels_per_millimetre_x;
				rightMargin = (float) 10 * pixels_per_millimetre_x;

				mm50_s_ecgTimeScale = pixels_per_millimetre_x * 50.0
						/ ArduinoECGSamplingFrequency;
				HRtimeScale = (float) (pixels_per_millimetre_x / 6.0);
				ecgTimeScale = mm50_s_ecgTimeScale;
				// scaledWidth follows the final width, margins and time scale
				setECGtimescale();
				e_scale = pixels_per_millimetre_y / ecgScaleDivider;
				ST_segment_scale = (float) (5.0 * e_scale);

				// jelp counts whole 10 mm grid squares in half the plotting width, truncated; the
				// marker then sits that many squares left of the right margin, rounded by +0.5.
				// Example: width 1080 and 16 px/mm give margins 192 and 160, half-width 364, jelp
				// 2, and marker 1080 − 160 − 320 = 600.
				int jelp = (int) (0.5 * (width - leftMargin - rightMargin)
						/ (10.0 * pixels_per_millimetre_x));
				ecgMarkerPosition = (int) (width - rightMargin - jelp
						* (10.0 * pixels_per_millimetre_x) + 0.5);

				// The map view is 30 × 25 mm, with a 12 mm left and a 2 mm bottom margin, all
				// converted to pixels with the fresh densities.
				mapViewParametersWidth = (int) (30 * pixels_per_millimetre_x);
				mapViewParametersHeight = (int) (25 * pixels_per_millimetre_y);
				mapViewParametersLeftMargin = (int) (12 * pixels_per_millimetre_x);
				mapViewParametersBottomMargin = (int) (2 * pixels_per_millimetre_y);

				// Vertical baseline at 45% of screen height, shifted by e_scale × arduino_offset;
				// top_o and top_oB use the same formula.
				screen_offset = (int) (0.45 * (float) height);
				top_o = (int) (screen_offset + e_scale
						* arduino_offset);
				top_oB = (int) (screen_offset + e_scale
						* arduino_offset);

				double_tapped = false;
				// Zoom working values go back to 1 and the time scale to the 50 mm/s value,
				// discarding any pinch zoom left from earlier.
				_ecgScale = 1.0;
				OldEcgScale = 1;
				OldHRtimeScale = 1;
				OldEcgTimeScale = 1;
				_ecgTimeScale = mm50_s_ecgTimeScale;

				// Old width and height become 0 while the old margins copy the new ones, so the
				// stored old and new values differ only in size.
				mapViewOldParametersWidth = 0;
				mapViewOldParametersHeight = 0;
				mapViewOldParametersLeftMargin = mapViewParametersLeftMargin;
				mapViewOldParametersBottomMargin = mapViewParametersBottomMargin;

			}
		}, 500);

		// Runs at once, before the delayed callback, together with the reset of the P, QRS and T
		// fiducial indices below.
		ecgMarker = 0;

		onsetP = 0;
		endP = 0;
		onsetQRS = 0;
		endQRS = 0;
		endT = 0;
	}

	/**
	 * Per-recording reset that leaves display scales and chronometer alone; its loop covers 50002
	 * slots, so every vector it touches must hold at least that many elements.
	 */
	public static void initializeVariables() {
		nMissing = 0;
		startMissingIndex = 0;

		MainBeatfile_tag = "";
		MainBeatecgAnalysisFile_text = "";
		identificationStringForWaveformView = "";
		
		MainBeatdataAvailableInMemory = false;

		MainBeat_save_data_index = 0;
		MainBeat_save_data_indexB = 0;
		MainBeat_save_data_indexC = 0;

		for (int i = 0; i < 50002; i++) {
			MainBeatiGPS_vector[i] = 0;
			MainBeatRRI_index_vector[i] = 1;
			MainBeatRRI_vector[i] = 600;
			PulseTransitTime_vector[i] = 200;
			// J-point and onset-Q indices start at -1, a value outside any array index range,
			// while ST levels start at 0.
			JpointIndex_vector[i] = -1;
			onQpointIndex_vector[i] = -1;
			STlevel_vector[i] = 0;
		}

		// Each service is stopped only when its flag says it ran, and the flag is then cleared, so
		// a repeated call does not stop it again.
		if (STsegmentIsAnalysed) {
			SolvoTec.stopST_SegmentService();
		}
		STsegmentIsAnalysed = false;

		if (HeartRateHistogramCalculated) {
			SolvoTec.stopHeartRateHistogramService();
		}
		HeartRateHistogramCalculated = false;

		MainBeatiGPS = 0;
		MainBeatecgAnalysisFile_text = "";

		// Every slot of the beat ECG buffer is set to 5000, not 0.
		Arrays.fill(MainBeatECG, (short) 5000);
		MainBeatiBeat = 0;

		showGPSlocchecked = false;
		showDistancechecked = false;
		showSpeedchecked = false;
		
		MainBeatmapWanted = false;
		// Called after MainBeatmapWanted is cleared, with false, so the map layout update sees the
		// map as not wanted.
		setMapViewParameters(false);
		
		BlePriorityHigh = false;
		stopRecording = false;
	}

	/**
	 * Switches between single-channel and two-channel (pulse-transit) layouts. In two-channel mode
	 * the ECG buffer is split in half, the second channel starts at 225000, and the plot width is
	 * halved. For example, with width 800, margins of 80 and timescale 1, scaledWidth is 320
	 * instead of 640.
	 */
	static void set2channelECG(boolean statePulseTransitTime)
	{
		pulseTransitTimeIsAvailable = statePulseTransitTime;
		ecgTimeScale = mm50_s_ecgTimeScale;

		if (pulseTransitTimeIsAvailable)
		{
			MainBeatMAX_ECG_SAMPLES = 225000;
			MainBeatSartECGBindex = MainBeatMAX_ECG_SAMPLES;
			// The int cast covers the whole parenthesised width, so the /2 is integer division.
			scaledWidth = (int) ((width - leftMargin - rightMargin)/ecgTimeScale + 0.5)/2;
			ecgStep = 1;
			ArduinoECGSamplingFrequency = 256.7;
			if (bloodPressuretextView != null) bloodPressuretextView.setVisibility(View.VISIBLE);
		}
		else
		{
			MainBeatMAX_ECG_SAMPLES = MAX_ECG_SAMPLES;
			MainBeatSartECGBindex = 0;
			scaledWidth = (int) ((width - leftMargin - rightMargin)/ecgTimeScale + 0.5);
			ecgStep = 1;
			if (bloodPressuretextView != null) bloodPressuretextView.setVisibility(View.GONE);
		}
		// The time scale has to be set before the scale helpers run, because they read
		// ecgTimeScale and scaledWidth.
		setECGtimescale();
		setECGscale();

		// The notch coefficients depend on fs. They must be recomputed here because the static
		// initialisers used the 495.94 Hz default.
		fs          = ArduinoECGSamplingFrequency;

		fn = 50.0;           // notch frequency (Hz)
		fb = 20.0;           // 3db rejection bandwith (Hz)

		omega0T  = fn/(fs/2)*Math.PI;
		deltaT   = fb/(fs/2)*Math.PI;
		a2       = (1-Math.tan(deltaT/2))/(1+Math.tan(deltaT/2));
		a1       = (1+a2)*Math.cos(omega0T);
		a2_1_2 = (1+a2)/2;

	}

	/**
	 * Called once per beat with the RR interval in ms. HR_data_ready stays false from the start of
	 * the update until the very end, so readers can tell a beat is still being written.
	 */
	public static void set_HR_data(int rri_data, boolean miniMal_beat_dist_Ok)
	{
		HR_data_ready = false;

		index_apu = MainBeat_save_data_index;

		Date Clock = new Date();
		longTime_HR_vector[MainBeatiBeat%50000] = Clock.getTime();// current Time in milliseconds
		if (showScaleschecked) setHRtimescale();
		long now = SystemClock.elapsedRealtime();
		// Elapsed recording time is measured from the chronometer base, offset by startTime. This
		// value drives both the displayed clock and the orto phase windows.
		long real_elapsed_time = now - mChronometer.getBase() - startTime;
		elapsed_time_text = SolvoTec.milliseconds_to_hh_mm_ss(real_elapsed_time);

		nBeat++;

		MainBeatRRI_vector[MainBeatiBeat%50000] = rri_data;
		if (!miniMal_beat_dist_Ok )
		{
			// Only beats after the third are flagged. The low 16 bits still hold the interval,
			// which is why the successive-difference step masks with 0xFFFF.
			if (MainBeatiBeat > 2)  MainBeatRRI_vector[MainBeatiBeat%50000] = 0x80000000 | rri_data;
			// sign bit marks a beat that failed the check
		}
		MainBeatRRI_index_vector[MainBeatiBeat%50000] = index_apu;

		if (rri_data > 0)
		{
			// An 800 ms interval gives 75 bpm. In the plot scale that is (75-20)/8·16+0.5 = 110.5,
			// stored as 110.
			double HRd = 60000.0/rri_data;
			if (showGPSlocchecked)
			{
				HR_sum += HRd;
				if (nBeat > 0)
				{
					HR_ave = HR_sum/nBeat;
					HR_ave_text = String.format("%.0f", HR_ave);
				}
			}
			HR_vector[MainBeatiBeat%50000] = (short)((HRd - 20)/8*pixels_per_millimetre_y+0.5);
			if (!analysisOn)
			{
				HR = (int) (HRd + 0.5);	heartRatetextView.setText(String.valueOf(HR));
				if (maximumHRcalculated > 0)
				{
					HR_percentage_text = String.format("%.0f", 100*HRd/maximumHRcalculated) +" %";
				}
				else HR_percentage_text = " ";
			}
		}

		if (MainBeatiBeat > 0)
		{
			// Absolute difference between consecutive intervals, ignoring the flag bit. For 800
			// then 850 the result is 50, below the threshold of 200, so it becomes SD.
			int ero = Math.abs((MainBeatRRI_vector[MainBeatiBeat%50000]&0xFFFF)
					-  (MainBeatRRI_vector[(MainBeatiBeat - 1)%50000]&0xFFFF));
			if (ero < MainBeatextraDifferenceTreshold) SD = ero;// otherwise keep the previous value
		}
		else
		{
			SD = 0;
			RMSSD = 100;
		}
		// SD is capped at 180 before squaring, which limits how far one beat can move the average.
		if (SD > 180) SD = 180;
		// Exponential average of squared differences with weight 0.2. Starting from 100 with SD =
		// 50: 80 + 500 = 580, sqrt ≈ 24.08, shown as 24 and stored as 48 after the ×2 scale.
		RMSSD = 0.8*RMSSD + 0.2*SD*SD;
		sqrtRMSSD = Math.sqrt(RMSSD);
		sRMSSD = (int)(sqrtRMSSD+0.5);
		RMSSD_vector[MainBeatiBeat%50000] = (short)(scaleHRRMSSD * sqrtRMSSD + 0.5);
		HRVtextView.setText(String.valueOf(sRMSSD));
		// Pulse transit time is stored ×64 as fixed point; convertPTTtoBPAnalysis divides by 64 to
		// undo this.
		PulseTransitTime_vector[MainBeatiBeat%50000] = (int)(64*pulseTransitTime + 0.5);
		short help = convertPTTtoBP(pulseTransitTime);
		// Only estimates from 21 to 499 are shown. Otherwise the previous beat's plotted value is
		// repeated, or 12.5 mm (200 px at 16 px/mm) is used near the start.
		if (help > 20 && help < 500)
		{
			bloodPressuretextView.setText(String.valueOf(help));
			BloodPressure_vector[MainBeatiBeat%50000] =
					(short)((help - 20.0)/8*pixels_per_millimetre_y+0.5);
		}
		else
		{
			if (MainBeatiBeat > 1)
				BloodPressure_vector[MainBeatiBeat%50000] = BloodPressure_vector[(MainBeatiBeat - 1)%50000];
			else
				BloodPressure_vector[MainBeatiBeat%50000] = (short)(12.5*pixels_per_millimetre_y+0.5);
		}

		analysis_accIndex[MainBeatiBeat%50000] = accIndex;
		N_Steps_vector[MainBeatiBeat%50000] = N_Steps;
		MainBeatiGPS_vector[MainBeatiBeat%50000] = MainBeatiGPS;
		// The record must be written before MainBeatiBeat is incremented, because
		// writeRRIDataIntoFile reads the slot at the current index.
		writeRRIDataIntoFile();

		MainBeatiBeat++;

		// Files close after every 50000 beats or when the accelerometer buffer is full. They are
		// reopened only when files are closed and __run is false.
		if (MainBeatiBeat % 50000 == 0 || accIndex >= MAX_ACCELERATION_SAMPLES)
		{

			continuationRecordingWanted = true;
			close_Files();
		}
		if (continuationRecordingWanted)
		{
			if (!files_are_open)
			{
				if (!__run)
				{
					openFiles();
				}
			}
		}
		if (wants_to_see_orto)
		{

			if (files_are_open)
			{
				if (rri_data > 0)
				{
					// Each phase window adds bpm and SD² for the phase that matches the elapsed
					// time.
					if (real_elapsed_time > wait_time && real_elapsed_time < ortoUP)
					{
						HR_orto_rest1_sum += 60000.0/rri_data;
						HR_orto_rest1_RMSSD += (SD*SD);
						HR_orto_rest1_count++;
					}
					if (real_elapsed_time > wait_time + ortoUP && real_elapsed_time < ortoDOWN)
					{
						HR_orto_stand_sum += 60000.0/rri_data;
						HR_orto_stand_RMSSD += (SD*SD);
						HR_orto_stand_count++;
					}
					if (real_elapsed_time > wait_time + ortoDOWN && real_elapsed_time < ortoSTOP )
					{
						HR_orto_rest2_sum += 60000.0/rri_data;
						HR_orto_rest2_RMSSD += (SD*SD);
						HR_orto_rest2_count++;

						// Phase means and RMSSD are recomputed on every beat of the last window,
						// as sums divided by counts with a square root for RMSSD.
						HRr1 = HR_orto_rest1_sum/HR_orto_rest1_count;
						RMSSDr1 = Math.sqrt(HR_orto_rest1_RMSSD/HR_orto_rest1_count);

						HRr2 = HR_orto_rest2_sum/HR_orto_rest2_count;
						RMSSDr2 = Math.sqrt(HR_orto_rest2_RMSSD/HR_orto_rest2_count);

						HRs = HR_orto_stand_sum/HR_orto_stand_count;
						RMSSDs = Math.sqrt(HR_orto_stand_RMSSD/HR_orto_stand_count);

					}
				}
			}

			// The player-idle and files-open checks apply only to the stand-up cue. The lay-down
			// and stop cues are judged on elapsed time and their played flags alone.
			if ((stateMediaPlayer != 0 && files_are_open && !mediaPlayer.isPlaying()
					&& real_elapsed_time > ortoUP && !ortoStandUpPlayed) 			||
					(real_elapsed_time > ortoDOWN && !ortoLayDownPlayed) 	||
					(real_elapsed_time > ortoSTOP && !ortoStopPlayed))
			{

				// The stand-up and stop cues share one sound and the lay-down cue uses the other.
				if ((real_elapsed_time > ortoUP && !ortoStandUpPlayed) || (real_elapsed_time > ortoSTOP && !ortoStopPlayed))
				{
					mediaPlayer = MediaPlayer.create(getContext(), R.raw.satakielib);
				}
				else if (real_elapsed_time > ortoDOWN && !ortoLayDownPlayed)
				{
					mediaPlayer = MediaPlayer.create(getContext(), R.raw.satakielia);
				}
				try
				{

					mediaPlayer.start();
					stateMediaPlayer = 1;
				}
				catch(IllegalArgumentException e)
				{

					stateMediaPlayer = 0;
					e.printStackTrace();
				}
				catch(IllegalStateException e)
				{

					stateMediaPlayer = 0;
					e.printStackTrace();
				}
				stateMediaPlayer = 1;

				// Each cue is marked played once its time has passed, so it starts only once per
				// test.
				if (real_elapsed_time > ortoUP)
				{ortoStandUpPlayed = true;}
				if (real_elapsed_time > ortoDOWN)
				{

					ortoLayDownPlayed = true;
				}
				// At the end of the test the files are closed, the end time is taken, and results
				// are built only when all three phases have at least one beat. This keeps the
				// divisions on non-zero counts.
				if (real_elapsed_time > ortoSTOP)
				{
					close_Files();
					ortoStopPlayed = true;
					Calendar lCDateTime = Calendar.getInstance();
					endTime = lCDateTime.getTimeInMillis();
					if (HR_orto_rest1_count > 0 && HR_orto_stand_count > 0 && HR_orto_rest2_count > 0)
					{
						ortoText = " ORTO " + instance.getResources().getString(R.string.results) +
								":" + "\r\n          " +
								instance.getResources().getString(R.string.HR) +
								" [bpm]     " +
								"RMSSD [ms]" +
								"\r\n " +
								instance.getResources().getString(R.string.lying) +

								"    " + String.format("%.1f", HR_orto_rest1_sum/HR_orto_rest1_count)
								+ "               " +
								String.format("%.1f", Math.sqrt(HR_orto_rest1_RMSSD/HR_orto_rest1_count))
								+ "\r\n " +
								instance.getResources().getString(R.string.standing) +
								"   " + String.format("%.1f", HR_orto_stand_sum/HR_orto_stand_count)
								+ "               " +
								String.format("%.1f", Math.sqrt(HR_orto_stand_RMSSD/HR_orto_stand_count))
								+ "\r\n " +
								instance.getResources().getString(R.string.lying) +

								"    " + String.format("%.1f", HR_orto_rest2_sum/HR_orto_rest2_count)
								+ "               " +
								String.format("%.1f", Math.sqrt(HR_orto_rest2_RMSSD/HR_orto_rest2_count))
								+ "\r\n";
					}
					else
					{
						ortoText = "";
					}
					ortoResultsText.setText(ortoText + "\r\n\r\n" + instance.getResources().getString(R.string.Press_window));
					StartStopButtonText = instance.getResources().getString(R.string.START);
					wants_to_see_orto = false;
					// Test results are appended after the display text and button label have been
					// updated.
					appendOrtoFile();
				}
			}
		}
		HR_data_ready = true;
	}

	/**
	 * Writes one 32-byte big-endian record per beat: PTT, steps, timestamp (8 bytes),
	 * accelerometer index, GPS index, RRI with its flag bit, and ECG sample index. Both indexes
	 * are relative to the start of the current file.
	 */
	private static void writeRRIDataIntoFile()
	{
		save_RRIdata_index = MainBeatiBeat;
		RRIputInt(PulseTransitTime_vector[save_RRIdata_index%50000]);
		RRIputInt(N_Steps_vector[save_RRIdata_index%50000]);
		RRIputLong(longTime_HR_vector[save_RRIdata_index%50000]);
		RRIputInt(analysis_accIndex[save_RRIdata_index%50000] - start_save_accIndex);
		RRIputInt(MainBeatiGPS_vector[save_RRIdata_index%50000]);
		RRIputInt(MainBeatRRI_vector[save_RRIdata_index%50000]);
		RRIputInt(MainBeatRRI_index_vector[save_RRIdata_index%50000] - start_save_data_index);
	}

	/**
	 * FileOutputStream.write(int) writes the low 8 bits of its argument, so each of the four bytes
	 * is written in turn, followed by a flush.
	 */
	private static void RRIputInt(int a)
	{
		for(int i=0;i<4;i++)
		{
			try {

				fileChannelRRI.write(intToByteArray(a)[i]);

			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		try {

			fileChannelRRI.flush();

		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	// big-endian byte order
	private static byte[] intToByteArray(int a)
	{
		// For example, 0x12345678 becomes 12 34 56 78.
		byte[] ret = new byte[4];
		ret[3] = (byte) (a & 0xFF);
		ret[2] = (byte) ((a >> 8) & 0xFF);
		ret[1] = (byte) ((a >> 16) & 0xFF);
		ret[0] = (byte) ((a >> 24) & 0xFF);
		return ret;
	}

	private static  	void RRIputLong (long a)
	{
		for(int i=0;i<8;i++)
		{
			try {
				fileChannelRRI.write(longToByteArray(a)[i]);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		try {

			fileChannelRRI.flush();

		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	// big-endian byte order
	private static byte[] longToByteArray(long l) {

		// The buffer fills from the last index down, taking the low byte each time, which puts the
		// most significant byte first.
		byte[] result = new byte[8];
		for (int i = 7; i >= 0; i--) {
			result[i] = (byte)(l & 0xFF);
			l >>= 8;
		}
		return result;
	}

	/**
	 * Each accelerometer sample becomes 6 bytes: x, y and z as big-endian 16-bit values taken from
	 * the ring slot.
	 */
	static void writeAccDataIntoFile(int save_accIndex)
	{
		ACCputShort(xAccelerationVector[save_accIndex%MAX_ACCELERATION_SAMPLES]);
		ACCputShort(yAccelerationVector[save_accIndex%MAX_ACCELERATION_SAMPLES]);
		ACCputShort(zAccelerationVector[save_accIndex%MAX_ACCELERATION_SAMPLES]);
	}

	private static  	void ACCputShort (short a){
		try
		{
			fileChannelACC.write((byte)((a >> 8) & 0xFF));
			fileChannelACC.write((byte)( a & 0xFF));

			fileChannelACC.flush();

		} catch (IOException e)
		{}
	}

	/**
	 * Writes a 28-byte GPS record: latitude and longitude ×1e7, altitude ×10, distance ×1000,
	 * speed ×1000, then the 8-byte time.
	 */
	public static void writeGPSDataIntoFile()
	{
		int save_i = MainBeatiGPS;
		double value = latitude_vector[save_i%50000];
		// Adding ±0.5 before the cast, which truncates toward zero, rounds half away from zero.
		// For example, -60.12345678 becomes -601234568.
		if  (value > 0)
		{
			GPSputInt((int)(1e7 * value + 0.5));
		}
		else
		{
			GPSputInt((int)(1e7 * value - 0.5));

		}
		value = longitude_vector[save_i%50000];
		if  (value > 0)
		{
			GPSputInt((int)(1e7 * value + 0.5));
		}
		else
		{
			 GPSputInt((int)(1e7 * value - 0.5));
		}
		GPSputInt((int)(10*altitude_vector[save_i%50000]+ 0.5));
		GPSputInt((int)(1000*km_travelled_vector[save_i%50000]+ 0.5));
		GPSputInt((int)(1000*speed_vector[save_i%50000]+ 0.5));
		GPSputLong(longTime_GPS_vector[save_i%50000]);
	}

	private static  	void GPSputInt (int a)
	{
		for(int i=0;i<4;i++)
		{
			try {
				fileChannelGPS.write(intToByteArray(a)[i]);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		try {
			fileChannelGPS.flush();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	private static void GPSputLong (long a)
	{
		for(int i=0;i<8;i++)
		{
			try {
				fileChannelGPS.write(longToByteArray(a)[i]);

			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		try {

			fileChannelGPS.flush();

		} catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	public static void setHRtimescale()
	{
		scaleHRTimeText =String.format("%.2f", pixels_per_millimetre_x/6.0/HRtimeScale) + "min";
	}

	/**
	 * Linear mapping from pulse transit time to pressure. PTT 100 gives -58.08 + 269.4 = 211.32,
	 * returned as 211.
	 */
	public static short convertPTTtoBP(double PTT)
	{
		// -0.5808x + 269.4
		PTT = -0.5808*PTT + 269.4 ;
		return (short)(PTT + 0.5);
	}
	/**
	 * Takes the ×64 stored value. For example, 6400 gives 100 and then 211.
	 */
	public static int convertPTTtoBPAnalysis(int PTT)
	{
		// -0.5808x + 269.4, PTT stored scaled by 64
		PTT = (int)(-0.5808*PTT/64.0 + 269.4 + 0.5);
		return (short)PTT;
	}

	/**
	 * Second-order IIR notch: y0 = a1·y1 − a2·y2 + (1+a2)/2·(x0+x2) − a1·x1. The history is
	 * shifted before the newest input goes into slot 0.
	 */
	private static void digital50HzNotchFilter()
	{
		double fs = ArduinoECGSamplingFrequency;  // sampling frequency
		double fn = 50.0;           // notch frequency (Hz)
		double fb = 20.0;           // 3db rejection bandwith (Hz)
		double omega0T = fn/(fs/2)*Math.PI;
		double deltaT  = fb/(fs/2)*Math.PI;
		double a2 = (1-Math.tan(deltaT/2))/(1+Math.tan(deltaT/2));
		double a1 = (1+a2)*Math.cos(omega0T);
		double a2_1_2 = (1+a2)/2;
		double[] InputECGnotchSamples = new double[3];
		double[] OutputECGnotchSamples = new double[3];
		for (int j = 2 ; j > 0; j--)
		{
			InputECGnotchSamples[j] = 	InputECGnotchSamples[j-1];
			OutputECGnotchSamples[j] =	OutputECGnotchSamples[j-1];
		}
		InputECGnotchSamples[0] = raw ; 		// latest unfiltered value
		OutputECGnotchSamples[0] = a1*OutputECGnotchSamples[1]
				- a2*OutputECGnotchSamples[2]
				+ a2_1_2*(InputECGnotchSamples[0] + InputECGnotchSamples[2])
				- a1*InputECGnotchSamples[1]; // filtered new value
	}


    /**
     * Picks a storage root (removable card or primary storage), then lists the recording files of
     * personIDanalysis into my_file_list.
     */
    private static void findRecordingDates() {
        String filePathTestSD = "";
        if (useExternalSD) {
            // With no mounted external storage, the flag is dropped and the primary storage path
            // is used.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                filePathTestSD = Environment.getExternalStorageDirectory().getPath();
                useExternalSD = false;
                if (internalExternalSD != null) internalExternalSD.setText("intSD"); // text flip
            } else {
                // Index 1 of the app's external files directories is the removable card when one
                // is present; a single entry means there is no card.
                File[] Dirs = ContextCompat.getExternalFilesDirs(instance.getApplicationContext(), null);
                if (Dirs.length > 1) {
                    File testSDDir = Dirs[1];
                    String pathSD = Dirs[1].toString();
                    // Keep the path up to and including its third slash (the SD card root)
                    int firstOpen = pathSD.indexOf("/");
                    // For /storage/ABCD/Android/data/pkg/files the slashes are at 0, 8 and 13, so
                    // the root kept is /storage/ABCD/.
                    int secondOpen = pathSD.indexOf("/", firstOpen + 1);
                    int thirdOpen = pathSD.indexOf("/", secondOpen + 1);
                    String filename = pathSD.substring(firstOpen, thirdOpen + 1);
                    File path = new File(filename);
                    filePathTestSD = path.toString();
                } else {
                    filePathTestSD = Environment.getExternalStorageDirectory().getPath();
                    useExternalSD = false;
                    if (internalExternalSD != null) internalExternalSD.setText("intSD"); // text flip
                }
            }
        } else {
            filePathTestSD = Environment.getExternalStorageDirectory().getPath();
        }
        if(filePathTestSD != null) {

            // Select all recordings from the ready-made directory list
            // Read from standard folder location: /SolvoTec/Recordings/
            File image = new File(filePathTestSD);
            // Recordings sit in root/SolvoTec/Recordings/person; if that folder is missing, the
            // user is told and the list is emptied.
            File image1 = new File(image.getPath() + "/Beat2Phone/Recordings/" + personIDanalysis);
            Log.i("folder", image1.getPath());
            boolean folderTest = false;
            if (image1.isDirectory()) {
                folderTest = true;
            } else {
                folderTest = false;
                Toast.makeText(SolvoTec.instance.getApplicationContext(), "No recordings found.", Toast.LENGTH_SHORT).show();
            }

            if (folderTest == true) { // the directory exists

                File[] imagelist;

                FilenameFilter imagefilter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Keeps .RRI files, _rri.txt files and any name with no dot at all.
                        return (name.endsWith(".RRI") || name.endsWith("_rri.txt") || !name.contains("."));
                    }
                };

                imagelist = image1.listFiles(imagefilter);

                // Cleared before refilling so names from a previous person or storage choice do
                // not remain.
                my_file_list.clear();
                for (int i = 0; i < imagelist.length; i++) {
                    my_file_list.add(imagelist[i].getName());
                }
                // Names that begin with the yyyy_mm_dd stamp sort into date order.
                Collections.sort(my_file_list);
            } else {
                my_file_list.clear();
            }
        }
    }

    /**
     * For j from 0 to 9, marks a day 2*j days before today blue and the day 16 days ahead green,
     * each with white text. The offset comes from the difference of two Calendars built from the
     * same minute: j = 3 moves maxdate_Cal six days back, which in the usual case gives days of -6
     * and a blueDate six days before today.
     */
    private static void setCustomResourceForDates() {

        for (int j = 0; j < 10; j++) {

            Calendar now = Calendar.getInstance();

            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH); // Note: zero based!
            int day = now.get(Calendar.DAY_OF_MONTH);
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);

            Calendar mindate_Cal = Calendar.getInstance();
            mindate_Cal.set(year, month, day, hour, minute);

            Calendar maxdate_Cal = Calendar.getInstance();
            maxdate_Cal.set(year, month, day, hour, minute);
            maxdate_Cal.add(Calendar.DAY_OF_MONTH, j * (-2));


            long diffmilli = maxdate_Cal.getTimeInMillis() - mindate_Cal.getTimeInMillis();
            long days = TimeUnit.MILLISECONDS.toDays(diffmilli);

            Log.i("days", String.valueOf(days));

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, (int) days);
            Date blueDate = cal.getTime();

            cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 16);
            Date greenDate = cal.getTime();

            // Skipped when no calendar has been built yet.
            if (caldroidFragment != null) {
                caldroidFragment.setBackgroundDrawableForDate(ContextCompat.getDrawable(instance, R.color.blue), blueDate);
                caldroidFragment.setBackgroundDrawableForDate(ContextCompat.getDrawable(instance, R.color.green), greenDate);
                caldroidFragment.setTextColorForDate(R.color.white, blueDate);
                caldroidFragment.setTextColorForDate(R.color.white, greenDate);
            }
        }
    }

    /**
     * Builds a new calendar fragment on every call and installs it, along with a listener that
     * opens the file selector for days that have recordings.
     */
    public static void setUpCalendar() {


        final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

        // Setup caldroid to use as embedded fragment
        caldroidFragment = new SolvoTecCaldroidCustomFragment();

        if (initialYear > 0) { // user has changed the shown month

            Bundle args = new Bundle();
            // onChangeMonth stores the month as Caldroid reports it, so it is passed back
            // unchanged here.
            args.putInt(CaldroidFragment.MONTH, initialMonth);
            args.putInt(CaldroidFragment.YEAR, initialYear);
            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
            args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
            caldroidFragment.setArguments(args);

        } else { // based on current date

            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance(); // Dip to current date if nothing selected
            // Calendar months are zero based, so one is added before the current month is passed.
            args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
            args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
            args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
            caldroidFragment.setArguments(args);
        }

        // Filled before the calendar appears so that onSelectDate counts against this person's
        // current files.
        findRecordingDates();

        okToShowPlot = false;
        inFragment = 77; // Calendar selection screen
        // Replaces whatever fragment is in the calendar1 container with the new calendar.
        android.support.v4.app.FragmentTransaction t = instance.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar1, caldroidFragment);
        t.commit();

        if(personIDtextView != null){
            personIDtextView.setText(personIDanalysis);
            personIDtextView.setVisibility(View.VISIBLE);
        }
        if(idTitle != null){
            idTitle.setVisibility(View.VISIBLE);
        }
        if(internalExternalSD != null){
            internalExternalSD.setVisibility(View.VISIBLE);
        }

        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                Log.i("files", "date " + date.toString());
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(date);
                Log.i("files", String.valueOf(cal1.get(Calendar.YEAR)));
                // ERA is 1 (AD), which makes the zero based month one based
                Log.i("files", String.valueOf(cal1.get(Calendar.MONTH) + cal1.get(Calendar.ERA)));
                Log.i("files", String.valueOf(cal1.get(Calendar.DATE)));

                // Worked example: a date with MONTH 2 and DATE 5 gives sMonth 03 and sDay 05, so
                // the template is the year followed by _03_05.
                String sMonth = String.valueOf(cal1.get(Calendar.MONTH) + cal1.get(Calendar.ERA));
                if ((cal1.get(Calendar.MONTH) + cal1.get(Calendar.ERA)) < 10) {
                    sMonth = "0" + sMonth;
                }
                String sDay = String.valueOf(cal1.get(Calendar.DATE));
                if (cal1.get(Calendar.DATE) < 10) {
                    sDay = "0" + sDay;
                }

                // Find files that include date
                filesTemplate = String.valueOf(cal1.get(Calendar.YEAR)) +
                        "_" +
                        sMonth +
                        "_" +
                        sDay;

                // Counts recordings made on the chosen day; for a day with none, the calendar
                // stays on screen and nothing else happens.
                int numberOdDayRecordings = my_file_list.size();
                int numberOfSelectedFiles = 0;
                for (int i = 0; i < numberOdDayRecordings; i++) {
                    if (my_file_list.get(i).toString().startsWith(filesTemplate)) {
                        numberOfSelectedFiles++;
                    }
                }
                // Open file selector
                if (numberOfSelectedFiles > 0) {

                    analysisFromCalendar = true; // Separate analysis file select from calendar and from read file

                    // Overwrites the profile FileDirectory.txt with this person's folder and the
                    // value 1 before the file selector opens.
                    Write_directory_into_file("/" + personIDanalysis, 1);

                    detachCalendarFragment();
                    // A single ReadFileFragment is created on first use and reused for later
                    // selections.
                    if (rf_fragment == null) rf_fragment = new ReadFileFragment();
                    android.support.v4.app.FragmentTransaction t1 = instance.getSupportFragmentManager().beginTransaction();
                    t1.replace(R.id.readfile_content_frame, rf_fragment);
                    t1.commit();
                    inFragment = 10; // Read rri file selection
                }
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Remember month that is shown
                initialMonth = month;
                initialYear = year;
            }

            @Override
            public void onLongClickDate(Date date, View view) {
                Toast.makeText(instance, "Long click " + formatter.format(date),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCaldroidViewCreated() {
            }

        };

        // Attach listener to caldroid
        caldroidFragment.setCaldroidListener(listener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the calendar's state in the bundle under CALDROID_SAVED_STATE, but only when a
        // calendar exists.
        if (caldroidFragment != null) {
            caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }
    }

    /**
     * Removes the calendar from its container and hides the person ID, its title and the storage
     * label; nothing happens if no calendar has been built. The field still points at the removed
     * fragment afterwards.
     */
    public static void detachCalendarFragment() {
        if (caldroidFragment != null) {
            android.support.v4.app.FragmentTransaction t1 = SolvoTec.instance.getSupportFragmentManager().beginTransaction();
            t1.remove(caldroidFragment);
            t1.commit();
            personIDtextView.setVisibility(View.GONE);
            idTitle.setVisibility(View.GONE);
            if(internalExternalSD != null){
                internalExternalSD.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Writes two CRLF-terminated lines, the directory and then the internalExternal value, to
     * SolvoTec/Profile/FileDirectory.txt on the primary external storage, replacing any earlier
     * content. The Profile folder is created first if needed; if the file cannot be opened, the
     * method logs and returns without writing.
     */
    public static void Write_directory_into_file(String directory, int internalExternal) {

        FileOutputStream fosDirectory = null;

        File filePath = android.os.Environment.getExternalStorageDirectory();
        File filePath1 = new File(filePath.getPath() + "/Beat2Phone/Profile");

        Log.i("Write_directory_into_file", filePath1.getPath() + "/" + "FileDirectory.txt");

        if (!filePath1.exists()) {
            filePath1.mkdirs();
        }
        try {
            fosDirectory = new FileOutputStream(filePath1.getPath() + "/" + "FileDirectory.txt");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i("FileNotFoundException", filePath1.getPath() + "/" + "FileDirectory.txt");
        }
        if (fosDirectory == null) {
            return;
        }
        Log.i("Trying", filePath1.getPath() + "/" + "FileDirectory.txt");
        try {
            fosDirectory.write((directory + "\r\n").getBytes());
            fosDirectory.write((String.valueOf(internalExternal) + "\r\n").getBytes());
            Log.i("Closing", filePath1.getPath() + "/" + "FileDirectory.txt");
            fosDirectory.close();
        } catch (IOException e) {
            Log.i("IOException e", filePath1.getPath() + "/" + "FileDirectory.txt");
            e.printStackTrace();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; starts the arrhythmia algorithm service,
     * which stopArrhythmiaService stops.
     */
    public void startArrhythmiaService(View view) {
        startService(new Intent(getBaseContext(), ArrhythmiaAlgorithmService.class));
    }

    public void stopArrhythmiaService(View view) {
        stopService(new Intent(getBaseContext(), ArrhythmiaAlgorithmService.class));
    }

    /**
     * Switches plot display off before the ST-segment service starts; instance must already be
     * set, as in every static service helper here.
     */
    public static void startST_SegmentService() {
        okToShowPlot = false;
        instance.startService(new Intent(instance.getBaseContext(), ST_SegmentAlgorithmService.class));
    }

    public static void stopST_SegmentService() {
        instance.stopService(new Intent(instance.getBaseContext(), ST_SegmentAlgorithmService.class));
    }

    /**
     * Start and stop both use the shared HistogramService Intent, so they address the same
     * service.
     */
    public static void startHeartRateHistogramService() {
        okToShowPlot = false;
        instance.startService(HistogramService);
    }

    public static void stopHeartRateHistogramService() {
        instance.stopService(HistogramService);
    }

    public static void startGPSDataService() {
        instance.startService(new Intent(instance.getBaseContext(), GPSDataService.class));
    }

    public static void stopGPSDataService() {
        instance.stopService(new Intent(instance.getBaseContext(), GPSDataService.class));
    }

    // Microphone recording
    public static void startMICRecService() {
        instance.startService(new Intent(instance.getBaseContext(), MICRecService.class));
    }

    public static void stopMICRecService() {
        instance.stopService(new Intent(instance.getBaseContext(), MICRecService.class));
    }

    /**
     * Fills each effective limit from the user value when it is above zero, otherwise from a
     * default: resting 60, maximum 210 - 0.65*age, aerobic 75% and unaerobic 85% of maximum. Each
     * height is (bpm - 20) / 8 millimetres times pixels_per_millimetre_y, rounded by adding 0.5
     * before the cast. restingHRcalculated is set, but none of the heights is computed from it.
     */
    public static void calculateHRtresholds() {

        // call every time a threshold of any kind is changed
        // Use linear thresholds

        if(restingHR > 0) restingHRcalculated   = restingHR;
        else restingHRcalculated = 60;

        if(maximumHR > 0) maximumHRcalculated   = maximumHR;
        else maximumHRcalculated = 210 - 0.65 * age;

        if(aerobicHR > 0) aerobicHRcalculated   = aerobicHR;
        else aerobicHRcalculated = maximumHRcalculated * 0.75;

        // perus takes the height of the aerobic limit.
        perus = (int)((aerobicHRcalculated-20)/8.0*pixels_per_millimetre_y + 0.5);

        if(unaerobicHR > 0) unaerobicHRcalculated   = unaerobicHR;
        else unaerobicHRcalculated = maximumHRcalculated * 0.85;

        // aerobic takes the height of the unaerobic limit.
        aerobic = (int)((unaerobicHRcalculated-20)/8.0*pixels_per_millimetre_y + 0.5);

        // Worked example with age 40, no user limits and 16 pixels per millimetre: maximum 184 bpm
        // gives palauttava 181 (60%), perus 236 (aerobic 138), aerobic 273 (unaerobic 156.4),
        // unaerobic 310 (95%) and maxHRd 328.
        palauttava = (int)((maximumHRcalculated*0.6 - 20)/8.0*pixels_per_millimetre_y + 0.5);
        unaerobic  = (int)((maximumHRcalculated*0.95 - 20)/8.0*pixels_per_millimetre_y + 0.5);
        maxHRd  = (int)((maximumHRcalculated - 20)/8.0*pixels_per_millimetre_y + 0.5);

    }
}
