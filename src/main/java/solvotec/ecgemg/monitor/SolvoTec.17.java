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
package solvotec.ecgemg.monitor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.widget.Chronometer;
import com.google.android.gms.maps.GoogleMap;
import java.util.Arrays;

/**
 * Activity that also receives sensor events and map info-window clicks; its public static fields
 * act as state shared across the program and are reset by the two static methods below.
 */
public class SolvoTec extends FragmentActivity implements SensorEventListener,
		GoogleMap.OnInfoWindowClickListener {

	public static double HR_ave;
	public static double HR_sum;
	public static int MainBeat_save_data_index;
	public static int MainBeat_save_data_indexB;
	public static int MainBeat_save_data_indexC;
	public static int MainBeatcurrent_ecg_range;
	public static int MainBeatcurrent_ecg_rangeB;
	public static int MainBeatcurrent_ecg_rangeC;
	public static int MainBeatmapZoomLevel;
	private static String QTcTeksti;
	public static String analysis_time_point_text;
	public static double delta_t;
	private static String durationPTeksti;
	private static String durationQRSTeksti;
	public static double e_scale;
	public static int ecgMarkerPosition;
	public static SolvoTec instance;
	private static String intervalPRTeksti;
	private static String intervalSTTeksti;
	public static int last_rri_arrived_save_data_index;
	public static Chronometer mChronometer;
	public static int marker1_index;
	public static double marker1time;
	public static int marker2_index;
	public static double marker2time;
	public static double millibars_of_pressure;
	public static double mm50_s_ecgTimeScale;
	public static int nFFT;
	public static int numberOfNonArrivedRRI;
	/**
	 * Holds a System.currentTimeMillis() wall-clock value, unlike startTime, which is measured
	 * against SystemClock.elapsedRealtime().
	 */
	static long oldxStepTime;
	public static boolean pressureSensorAvailable;
	public static int previous_rri_arrived_save_data_index;
	/**
	 * Declared volatile so a write from one thread is seen by reads on another without extra
	 * locking.
	 */
	public static volatile String progressText;
	static int raw_index;
	static int raw_indexPULSE;
	public static String reading_data_from_files_text;
	public static long resting_time;
	public static long resting_timeRange;
	public static String scaleEcgText;
	public static String scaleEcgTimeText;
	public static String scaleHRTimeText;
	public static long startTime;
	public static long startTimeRange;
	public static int top_o;
	public static int top_oB;
	public static int N_event = 0;
	/**
	 * The 16 px/mm densities and 80 px margins are only defaults; initializeAllVariables replaces
	 * them with values computed from the display's dpi.
	 */
	public static float pixels_per_millimetre_x = 16f;
	public static float pixels_per_millimetre_y = 16f;
	public static float leftMargin = 80f;
	public static float rightMargin = 80f;
	public static boolean mmPaperShown = false;
	/**
	 * MAX_NON_RRI_ARRIVED is derived from this frequency, so changing it needs that field
	 * recomputed, as initializeAllVariables does; 3 × 495.94 = 1487.82 truncates to 1487 samples.
	 */
	public static double ArduinoECGSamplingFrequency = 495.94;
	static boolean nonArrivedRRIdialogOn = false;
	private static boolean ReceiverRequiresPinIsRegistered = false;
	public static boolean oldMonitor = false;
	// three seconds of ECG samples
	public static int MAX_NON_RRI_ARRIVED = (int) (3 * SolvoTec.ArduinoECGSamplingFrequency);
	public static boolean okToShowPlot = false;
	static boolean okToShowSolvotecView = false;
	public static int mapViewParametersWidth = 100;
	public static int mapViewParametersHeight = 200;
	public static int mapViewParametersLeftMargin = 120;
	public static int mapViewParametersBottomMargin = 20;
	public static int mapViewOldParametersWidth = 0;
	public static int mapViewOldParametersHeight = 0;
	public static int mapViewOldParametersLeftMargin = 0;
	public static int mapViewOldParametersBottomMargin = 0;
	public static float zoomLevel = 14f;
	public static boolean firstZoomLevel = true;
	public static int mMapDrawCounter = 0;
	public static boolean MainBeatallowECGBC = false;
	public static boolean STsegmentIsAnalysed = false;
	public static boolean showSTsegmentAnalysis = false;
	public static boolean showHeartRateHistogram = false;
	public static float ST_segment_scale = 1f;
	public static boolean MainBeatanalysisModeWanted = false;
	public static boolean MainBeatmapWanted = false;
	public static double emgBampl = 0;
	public static double emgCampl = 0;
	public static int emgBamplitude = 0;
	public static int emgCamplitude = 0;
	static boolean readyFindPulseTransient = false;
	static boolean PULSEminimumFound = false;
	/**
	 * Minimum and maximum start at opposite extremes, +32000 and -32000; initializeAllVariables
	 * restores the same pair.
	 */
	static double minimumPULSEsample = 32000;
	static double maximumPULSEsample = -32000;
	static int minimumPULSEsampleIndex = 0;
	static int maximumPULSEsampleIndex = 0;
	public static boolean ecgFilterOn = false;
	/**
	 * Five-slot sample histories for ECG and the x, y and z axes; initializeAllVariables zeroes
	 * all five slots of each.
	 */
	private static double[] InputECGSamples = new double[5];
	private static double[] OutputECGSamples = new double[5];
	static double[] xInputSamples = new double[5];
	static double[] xOutputSamples = new double[5];
	private static double[] yInputSamples = new double[5];
	private static double[] yOutputSamples = new double[5];
	private static double[] zInputSamples = new double[5];
	private static double[] zOutputSamples = new double[5];
	public static int accIndex = 0;
	public static int save_accIndex = 0;
	public static int start_save_accIndex = 0;
	static int accIndexActual = 0;
	public static int NxAccZeroCrossing = 0;
	public static int previousxZeroCrossingIndex = 0;
	/**
	 * The maximum starts at -5000 and the minimum at +5000, the reverse of their names, and the
	 * same pair is restored for every axis on reset.
	 */
	public static double xMaxAcceleration = -5000;
	public static double xMinAcceleration = 5000;
	public static String xCadence_text = "";
	public static int N_Steps = 0;
	public static int previousAcc = 0;
	public static int NyAccZeroCrossing = 0;
	public static int previousyZeroCrossingIndex = 0;
	public static double yMaxAcceleration = -5000;
	public static double yMinAcceleration = 5000;
	public static String yCadence_text = "";
	public static int NzAccZeroCrossing = 0;
	/**
	 * Placeholder height only; it is overwritten from DisplayMetrics during initialization.
	 */
	public static int height = 442;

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

		for (int i = 0; i < 240; i++) {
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

		// Copies width before the display metrics are read below, so scaledWidth takes the width
		// held before this call.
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
	}

}
