/*
 * Declares the monitor's main activity, but what is shown is only its shared state: every field is
 * static, so values outlive any single activity object and stay in place as long as the class
 * stays loaded. The fields fall into groups that work together. Request and message codes tag
 * activity results and handler messages. Coefficient tables are paired with small sample histories
 * for recursive filters on ECG, pulse and acceleration input. Large preallocated sample buffers
 * come with their write indexes. The rest are flags, texts and timers for Bluetooth links, GPS,
 * the map, files and profile data.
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

/**
 * Implements SensorEventListener and GoogleMap.OnInfoWindowClickListener, so the activity itself
 * can be registered to receive sensor events and map info-window clicks.
 */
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
	 */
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
     */
    private static double[] InputECGSamples = new double[5];  
    private static double[] OutputECGSamples = new double[5];
    
    // Parameters for Notch filters
    private static double fs = SolvoTec.ArduinoECGSamplingFrequency; 
    private static double fn = 50.0;
    private static double fb = 20.0; 
    private static double omega0T = ((double) (SolvoTec.fn/(SolvoTec.fs/2.0)))*Math.PI;
    private static double deltaT = ((double) (SolvoTec.fb/(SolvoTec.fs/2.0)))*Math.PI;
        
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
    static final double[] ACoef = {0.08703076682142839, 0.0, -0.17406153364285679, 0.0, 0.08703076682142839};
    static final double[] BCoef = {1.0, -2.985597625207853, 3.3605941307186042, -1.742299438992325, 0.36795336948814217};
    
    /**
     * Each axis has its own input/output pair, so filtering x leaves the y and z histories
     * untouched even though all three use ACoef and BCoef.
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
    static int accIndexActual = 0;
    public static int NxAccZeroCrossing =  0;
    public static int previousxZeroCrossingIndex = 0;
    
    /**
     * Max starts low and min high so that the first sample replaces both. The y and z pairs below
     * follow the same pattern.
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
     */
    public static int[] analysis_accIndex = new int[SolvoTec.MainBeatMAX_BEATS + 2];
    
    // Pressure and altitude
    public static boolean pressureSensorAvailable;
    public static double millibars_of_pressure;
    /**
     * 1013.25 is the standard sea-level pressure in millibars (hectopascals), used as the starting
     * reference.
     */
    public static double sea_press = 1013.25;
    public static double m_altitude;
    public static double alti;
    public static double old_alti;
    public static double[] m_altitude_buffer = new double[ALTITUDE_BUFFER_SIZE];
    public static int altitude_buffer_counter = 0;
    /**
     * Max starts at −10000 and min at 20000 so the first altitude replaces both.
     */
    public static double max_altitude = -10000.0;
    public static double min_altitude = 20000.0;
    public static double scale_altitude = 1.0;
    public static int altitudeStep = 1;
    private static int pressure_counter = 0;

    // For stopping the recording
    public static boolean stopRecording = false;

    /**
     * All four are milliseconds: 300000, 540000, 780000 and 120000. The three ordered thresholds
     * rise in steps of 240000 ms. The products stay well inside int range before the cast to long.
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
   
    private static boolean two_device_mode_allowed = false;
    
    public static String GPSdata;

    /*.............Heart rate histogram and other analyses.................*/
    public static final int HR_DISTRIBUTION_SIZE = 800;
    /**
     * One counter per bin, 800 bins, all starting at zero.
     */
    public static int[] HR_distribution_vector = new int[HR_DISTRIBUTION_SIZE];
    public static boolean HeartRateHistogramCalculated = false;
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
    
    public static boolean bleModeWanted = true;
    public static boolean BlePriorityHigh;
    private static boolean bleServiceInitialized = false;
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
	 * Not final, so it is not a compile-time constant. A static initializer that reads it sees
	 * 495.94 only if it appears after this line, because static fields are assigned in textual
	 * order.
	 */
	public static double ArduinoECGSamplingFrequency = 495.94;
 	
 	/**
 	 * 150000 samples, one third of MAX_ECG_SAMPLES; at 495.94 samples per second that is about 302
 	 * s.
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
	public static int MAX_NON_RRI_ARRIVED = (int) (3.0*SolvoTec.ArduinoECGSamplingFrequency);
	
	public static boolean okToShowPlot = false;
	static boolean okToShowSolvotecView = false;
	
	private static boolean comingFromOnRestart = false;
	
	public static boolean comingFromOnCreate = true;
	
	public static boolean fileAccessAllowed = false;
	
	static boolean DialogTextViewIsVisible = false;
	
	
	// Google Map
	public static GoogleMap mMap = null;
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
	
	public static float zoomLevel = (float) 14.0; //just a base value
	public static boolean firstZoomLevel = true;
	
	public static int mMapDrawCounter = 0;
	
	// For error reconstruction
	public static double MainBeatSPEEDtreshold = 2.0;
	
	public static int MainBeatextraDifferenceTreshold = 200;
	
	
	/**.......This is for the MainBeat Configuration.......................*/
	public static final int stateMP_Error = 0;
	public static final int stateMP_Playing = 1;
	public static final int stateMP_NotStarter = 2;
	public static int stateMediaPlayer;
	/**
	 * MainBeatECG, the RRI vectors and MainBeatiGPS_vector stay null, and MainBeatMAX_ECG_SAMPLES
	 * stays 0, until allocated elsewhere.
	 */
	public static short[] MainBeatECG; 
	public static int MainBeatMAX_ECG_SAMPLES;
		
	/**
	 * A compile-time constant, so fields declared above it that use it already see 50000.
	 */
	public static final int MainBeatMAX_BEATS = 50000;
	
	public static int[] MainBeatRRI_vector;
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
	public static int MainBeat_save_data_index = 0;
	public static int MainBeat_save_data_indexB = 0;
	public static int MainBeat_save_data_indexC = 0;
	public static int MainBeatiBeat = 0;
	public static int MainBeatiGPS = 0;
	
	public static int[] MainBeatiGPS_vector;
	
	public static int MainBeatmapZoomLevel;
	
	public static int MainBeatSartECGBindex = 0;
	public static int MainBeatSartECGCindex = 0;
	public static boolean MainBeatallowECGBC = false;
	public static String MainBeatECG_FILENAME = "";
	public static String MainBeatECGB_FILENAME = "";
	public static String MainBeatECGC_FILENAME = "";
	
	private static final int REQUEST_VIEW_MAP = 22;
	
	public static boolean STsegmentIsAnalysed = false;
	public static int histogramStart; // index
	public static int histogramStop; // index
	
	public static boolean showSTsegmentAnalysis = false;
	
	public static boolean showHeartRateHistogram = false;
	
	// For scaling the ST analysis plot
	public static float ST_segment_scale = (float) 1.0;
	
	/**
	 * Null until allocated; ST_text alone is preallocated, with 20 null entries.
	 */
	public static int[] STlevel_vector;
	public static int[] JpointIndex_vector;
	public static int[] onQpointIndex_vector;
	public static String[] ST_text = new String[20];
	public static long new_time_ST = 0L;
	public static long old_time_ST = 0L;
	
	/**.................................................*/
	public static String mDeviceBtoString;
	public static String mDevicetoString;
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
 	
 	public static File MainBeatecgAnalysisFile = null;
 	public static File MainBeatecgAnalysisFile000 = null;
 	public static File MainBeatecgAnalysisFileB = null;
 	public static File MainBeatecgAnalysisFileC = null;
 	
 	public static boolean MainBeatdataAvailableInMemory = false; // this should become TRUE when data is available
 																// for all to read
 	
 	public static boolean MainBeatanalysisModeWanted = false;
 	public static boolean MainBeatmapWanted = false;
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
    private static boolean calendarToastNotShown = true;
    public static boolean analysisFromCalendar = true;
    public static long beginTime = 0L;
    public static long endTime = 0L;
    public static int dayOfWeek = 0;
    /**
     * cal captures the moment the class is loaded and keeps it until changed. calIntent is built
     * once with the ACTION_EDIT action string and is then shared by every use.
     */
    public static Calendar cal = Calendar.getInstance();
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
 	static long oldxStepTime;
 	static long newxStepTime;
 	private static long longTimeMenuButtonPressedAt;
 	private static long longTimeSettingsButtonPressedAt;

 	public static long delta_tGPS = 1;
 	public static double d = 1.0;
 	public static boolean set_GPS_data_ready = true;
 	public static double delta_t;
 	
 	// GPS data
 	public static double[] latitude_vector;
 	public static double[] longitude_vector;
 	public static double[] altitude_vector = new double[MainBeatMAX_BEATS + 2];
 	public static double[] km_travelled_vector = new double[MainBeatMAX_BEATS + 2];
 	public static int analysisiGPS = 0;
 	public static volatile boolean SportsTrackerInUse = false;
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
 	 */
 	public static int inFragment = SURFACEVIEW;
 	
 	// Bluetooth connections
 	public static String mConnectedDeviceName = null;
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
 	public static double mm50_s_ecgTimeScale;
 	public static String scaleEcgText;
 	public static String scaleEcgTimeText;
 	public static String scaleHRTimeText;
 	public static int ecgMarkerPosition;
 	public static int marker1_index;
 	public static double marker1time;
 	public static int marker2_index;
 	public static double marker2time;
 	public static double indexOfRpeak;
 	public static String analysis_time_point_text;
 	public static float pixels_per_millimetre_x = 16.0F;
 	public static float pixels_per_millimetre_y = 16.0F;
 	public static float leftMargin = 80.0F;
 	public static float rightMargin = 80.0F;
 	public static boolean mmPaperShown = false;
 	
 	// Raw data processing
 	static int raw = 0;
 	private static int rawB = 0;
 	private static int rawC = 0;
 	static int previous_raw;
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
 	
 	public static boolean read_analysis_file = true;
 	
 	public static int flagECG = 0;
 	public static int flagECGshouldBe = 0;
 	public static int flagRRI = 0;
 	public static int flagRRIshouldBe = 0;
 	
 	// Events and annotations
 	public static int[] Event_vector = new int[MAX_EVENTS];
 	public static String[] annotationCode_vector = new String[MAX_EVENTS];
 	public static int N_event = 0;
 	public static ArrayList<String> annotationArray = new ArrayList<>();
 	/**
 	 * Starts at −1, which no array index can equal.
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
 	 */
 	public static volatile boolean __run = false;
 	public static volatile boolean ecg_file_was_read = false;
 	public static volatile int percentageRead = 0;
 	public static volatile int wanted_ecg_range = 1;
 	public static volatile int wanted_ecg_rangeB = 1;
 	public static volatile int wanted_ecg_rangeC = 1;
 	public static volatile String progressText;
 	public static ProgressBar progressBar;
 	public static TextView threadModifiedText;
 	public static String reading_data_from_files_text;
 	static String No_recording_text;
 	public static String filesTemplate = "";
 	public static boolean folderFileView = false;
 	public static int listviewReadFilePosition = 0;
 	public static boolean useExternalSD = false;
 	public static boolean okToEnterinternal = true;
 	public static boolean SDstorageSelected = false;
 	
 	// Media
 	public static MediaRecorder mediaRecorder = null;
 	public static MediaPlayer mediaPlayer = null;
 	
 	// Menus and settings
 	public static boolean userWantsToSeeInitialMenu = false;
 	public static boolean containerWidthSet = false;
 	public static boolean containerReadPersonIDWidthSet = false;
 	public static int numberOfMenuItems = 10;
 	public static int numberOfonDoubleTaps = 0;
 	private static boolean settingMade = false;
 	
    public static String BT_status_text = "unconnected";
    public static String BT_status_textB = "unconnected";
    public static String BT_status_textC = "unconnected";
    /*
     * Device number
     */
    public static String deviceNumber = "";
    
    // Profile
    public static String passWord = " ";
    /**
     * Most profile strings start as a single space (emailAddress as two) rather than empty,
     * personID as "nnn" and personIDanalysis as null, so a test for no value must compare against
     * these defaults.
     */
    public static boolean user_is_patient = true;
    public static String firstName = " ";
    public static String lastName = " ";
    public static String telephoneNumber = " ";
    public static String emailAddress = "  ";
    public static String personID = "nnn";
    public static String personIDanalysis = null;
    public static String file_tag = "";
    
}
