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
package solvotec.ecgemg.monitor;

import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class SolvoTec extends FragmentActivity implements SensorEventListener, GoogleMap.OnInfoWindowClickListener
{

	public static double mm50_s_ecgTimeScale;

	public static SolvoTec instance = null;

	public static double HR_ave;
	public static double HR_sum;

	public static int[] 	MainBeatRRI_vector;
	public static int[] 	MainBeatRRI_index_vector;
	public static int[] 	MainBeatiGPS_vector;
	public static int 		MainBeatiGPS;

	public static Chronometer mChronometer = null;
	public static long  startTime = 0;
	public static int index_apu = 0;
	public static int stateMediaPlayer;

	public static 	int MainBeatiBeat 						= 0;
	public static 	int MainBeatMAX_ECG_SAMPLES;
	public static 	int MainBeatextraDifferenceTreshold 	= 200;
	public static 	int MainBeatSartECGBindex 				= 0;
	public static 	int MainBeat_save_data_index 			= 0;


	public static float pixels_per_millimetre_y 			= 16.0f;
	public static float leftMargin  = 80;
	public static float rightMargin = 80;

	/**
	 * Default ECG sampling rate in Hz; set2channelECG replaces it with 256.7 in pulse-transit
	 * mode.
	 */
	public static double ArduinoECGSamplingFrequency	= 495.94;

	private static double fs = ArduinoECGSamplingFrequency;  // sampling frequency
	private static double fn = 50.0;           // notch frequency (Hz)
	private static double fb = 20.0;           // 3db rejection bandwith (Hz)

	/**
	 * Notch coefficients at the default rate: omega0T = 50/247.97·π ≈ 0.634 rad, deltaT ≈ 0.253
	 * rad, giving a2 ≈ 0.774 and a1 ≈ 1.430.
	 */
	private static double omega0T = fn/(fs/2)*Math.PI;
	private static double deltaT  = fb/(fs/2)*Math.PI;
	static double a2 = (1-Math.tan(deltaT/2))/(1+Math.tan(deltaT/2));
	static double a1 = (1+a2)*Math.cos(omega0T);
	static double a2_1_2 = (1+a2)/2;

	/**
	 * Accelerometer ring buffers of 1,080,000 samples each. When accIndex reaches that size,
	 * set_HR_data closes the current files and requests a continuation recording.
	 */
	public static short[] 	xAccelerationVector = new short[360000 * 3];
	public static short[] 	yAccelerationVector = new short[360000 * 3];
	public static short[] 	zAccelerationVector = new short[360000 * 3];
	public static double   [] latitude_vector;

	public static int accIndex = 0;
	public static int start_save_accIndex = 0;
	public static int N_Steps = 0;
	public static int[] N_Steps_vector = new int[50000 + 2];
	public static int[] analysis_accIndex = new int[50000 + 2];

	public static volatile boolean __run = false;
	public static long endTime 	= 0;
	public static MediaPlayer mediaPlayer = null;
	public static boolean ortoStandUpPlayed = false;
	public static boolean ortoLayDownPlayed = false;
	public static boolean ortoStopPlayed = false;
	public static String ortoText = "";
	/**
	 * Orto phase boundaries in milliseconds of elapsed time (5, 9 and 13 minutes). The first
	 * wait_time (2 minutes) after each boundary is left out of the statistics, so the windows are
	 * 120000–300000, 420000–540000 and 660000–780000 ms.
	 */
	private static long   ortoUP     = 300000;
	private static long   ortoDOWN   = 540000;
	private static long   ortoSTOP   = 780000;
	private static long   wait_time  = 120000;

	public static int width  = 800;
	public static int scaledWidth = 800;
	public static int start_save_data_index = 0;
	public static double ecgTimeScale = 1.0;
	public static int ecgStep = 1;

	public static double scaleHRRMSSD = 2.0;

	public static boolean showScaleschecked   = false;
	public static boolean showGPSlocchecked   = true;
	public static int nBeat           = 0;
	public static int HR = 0;
	public static int SD = 0;
	public static int sRMSSD = 0;

	public static double RMSSD        = 10.0;
	public static double sqrtRMSSD        = 10.0;
	public static double maximumHRcalculated 	= -1;


	public static double HR_orto_rest1_sum   	= 0;
	public static int 	 HR_orto_rest1_count 	= 0;
	public static double HR_orto_rest2_sum   	= 0;
	public static int 	 HR_orto_rest2_count 	= 0;
	public static double HR_orto_stand_sum   	= 0;
	public static int 	 HR_orto_stand_count 	= 0;

	public static double HR_orto_rest1_RMSSD   	  	= 0;
	public static double HR_orto_rest2_RMSSD   	  	= 0;
	public static double HR_orto_stand_RMSSD   	  	= 0;

	public static double HRr1   = 0;
	public static double RMSSDr1 = 0;
	public static double HRr2 = 0;
	public static double RMSSDr2 = 0;
	public static double HRs = 0;
	public static double RMSSDs = 0;

	public static boolean wants_to_see_orto 	= false;

	/**
	 * Per-beat ring buffers holding plot-scaled values. They are always indexed modulo 50000, so
	 * the two extra slots are never reached through those indexes.
	 */
	public static short[] HR_vector = new short[50000 + 2];
	public static short[] RMSSD_vector = new short[50000 + 2];
	public static short[] BloodPressure_vector = new short[50000 + 2];
	public static int[] PulseTransitTime_vector = new int[50000 + 2];

	public static double pulseTransitTime = 0;
	public static boolean  pulseTransitTimeIsAvailable = false;

	public static long[] longTime_HR_vector = new long[50000 + 2];

	public static boolean HR_data_ready = true;
	public static boolean analysisOn = false;
	public static int save_RRIdata_index = 0;

	public static String HR_ave_text = "";
	public static String HR_percentage_text = "";

	public static FileOutputStream fileChannelRRI = null;
	public static boolean files_are_open = false;

	public static TextView ortoResultsText = null;

	public static boolean continuationRecordingWanted = false;

	public static String elapsed_time_text = "";

	public static TextView heartRatetextView = null;
	public static TextView bloodPressuretextView = null;
	public static TextView HRVtextView = null;

	public static String StartStopButtonText = "Start";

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
			MainBeatMAX_ECG_SAMPLES = 450000;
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
		if (MainBeatiBeat % 50000 == 0 || accIndex >= 360000 * 3)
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
		ACCputShort(xAccelerationVector[save_accIndex%(360000 * 3)]);
		ACCputShort(yAccelerationVector[save_accIndex%(360000 * 3)]);
		ACCputShort(zAccelerationVector[save_accIndex%(360000 * 3)]);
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
}
