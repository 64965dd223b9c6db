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
package solvotec.ecgemg.monitor;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import java.lang.reflect.Method;

public class SolvoTec extends FragmentActivity implements SensorEventListener, GoogleMap.OnInfoWindowClickListener
{
	public static SolvoTec instance;
	private static boolean two_device_mode_allowed = false;
	public static int addCorrection = 0;
	public static int[] MainBeatRRI_vector;
	public static float pixels_per_millimetre_x = 16;
	public static float pixels_per_millimetre_y = 16;
	public static double mm50_s_ecgTimeScale;
	public static double e_scale;
	public static boolean bleModeWanted = true;
	private static boolean bleServiceInitialized = false;
	/**
	 * The default rate of 495.94 is only the start value; setAnalysisParameters overwrites it, and
	 * every millisecond conversion below divides by whatever is current.
	 */
	public static double ArduinoECGSamplingFrequency = 495.94;  // May be changed in setAnalysisParameters
	private static boolean ReceiverRequiresPinIsRegistered = false;
	public static ProgressBar progressBar;
	public static float ST_segment_scale = 1;
	/**
	 * Static fields initialise in textual order, so fs reads the rate declared above; moving this
	 * line above ArduinoECGSamplingFrequency would leave fs at 0 and make the coefficients below
	 * infinite or NaN.
	 */
	private static double fs = ArduinoECGSamplingFrequency;
	private static double fn = 50.0;
	private static double fb = 20.0;
	/**
	 * Centre (fn) and bandwidth (fb) are turned into angles per sample, e.g. with fs = 495.94
	 * omega0T is about 0.633 rad and deltaT about 0.253 rad.
	 */
	private static double omega0T = 2 * fn / fs * Math.PI;
	private static double deltaT = 2 * fb / fs * Math.PI;
	/**
	 * With the default rate these give a2 ≈ (1 − 0.127)/(1 + 0.127) ≈ 0.774, a1 ≈ 1.774 ×
	 * cos(0.633) ≈ 1.431 and a2_1_2 ≈ 0.887; setAnalysisParameters recomputes all three whenever
	 * the rate changes.
	 */
	static double a2 = (1 - Math.tan(deltaT / 2)) / (Math.tan(deltaT / 2) + 1);
	static double a1 = (1 + a2) * Math.cos(omega0T);
	static double a2_1_2 = (1 + a2) / 2;
	public static BluetoothAdapter mBluetoothAdapter = null;
	static BluetoothRfcommClient mRfcommClient = null;
	private static BluetoothRfcommClientB mRfcommClientB = null;
	private static BluetoothRfcommClientC mRfcommClientC = null;
	public static int arduino_offset = 8192;
	public static double ecgScale = 1.0;
	public static double ecgScaleDivider = 124.0909;
	public static double trickerLatencyFromRpeak = 100.0;
	public static double scaleHRRMSSD = 2.0;
	public static boolean longIsPressed = false;
	public static int numberOfBT_connectionAttempts = 0;
	public static boolean BT_device_name_given = false;
	public static boolean BT2_connected = false;
	public static boolean BT_device_name_givenB = false;
	static BluetoothDevice device = null;
	static BluetoothDevice deviceB = null;
	static BluetoothDevice deviceToBePaired = null;
	private static boolean pinGiven = false;
	public static TextView threadModifiedText;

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
				instance.startActivityForResult(newIntent, 101);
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
		// and go straight to BTConnect.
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
		BTConnect();
	}

	public static void BleButtonPressed()
	{
		// SDK above 17 means API 18 (Android 4.3) or later; older systems only get the
		// not-supported toast.
		if (Build.VERSION.SDK_INT > 17)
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
				instance.startActivityForResult(enableIntent, 2);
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
					instance.startActivityForResult(newIntent, 101);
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
					instance.startActivityForResult(newIntent, 101);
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

	public static final Handler mHandler = new Handler()
	{
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg)
		{
			Log.i("tasks:" + String.valueOf(msg.getData().getInt("int1")), "mHandlerC");
			Log.i("Process memory:" + String.valueOf(msg.getData().getInt("int2")), "mHandlerC");
			Log.i("Total memory:" + String.valueOf(msg.getData().getInt("int3")), "mHandlerC");
			threadModifiedText.setVisibility(View.VISIBLE);
			threadModifiedText.setText("Memory free:" + String.format("%d", msg.getData().getInt("int2")) + " kB");
		}
	};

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

	static int tries = 0;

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

	static boolean deviceBonded = false;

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

	public static boolean showGPSlocchecked = true;
	public static boolean pulseTransitTimeIsAvailable = false;
	public static boolean analysisOn = false;
	public static int analysisMode = 40;
	private static long longTimeMenuButtonPressedAt;
	public static int analysis_mista = 0;      // location mista
	public static double sweepSpeedHRindex = 0;
	public static double sweepSpeedECGindex = 0;
	public static int analysisBeat = 0;
	private static String durationPTeksti;
	private static String intervalPRTeksti;
	private static String durationQRSTeksti;
	private static String intervalSTTeksti;
	private static String QTcTeksti;
	public static boolean marker1_is_given = false;
	public static int marker1_index;
	public static boolean marker2_is_given = false;
	public static int marker2_index;
	public static boolean FFT_is_ready = false;
	public static TextView FFTtextView = null;
	public static TextView SlopeTextView = null;
	public static int heartRatetextViewLeft = 0;
	public static int heartRatetextViewBottom = 0;

	public static ImageView MenuButton = null;
	public static boolean menuButtonPressed = false;
	public static ImageView MmPaperButton = null;
	public static ImageView StopButton = null;
	public static ImageView IntervalsButton = null;
	public static int onsetP = 0;
	public static int endP = 0;
	public static int onsetQRS = 0;
	public static int endQRS = 0;
	public static int endT = 0;
	public static boolean IntervalsButtonShowed = false;
	public static TextView durationPText = null;
	public static TextView intervalPRText = null;
	public static TextView durationQRSText = null;
	public static TextView intervalSTText = null;
	public static TextView QTcText = null;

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
	
}
