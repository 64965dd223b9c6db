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
package solvotec.ecgemg.monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorEventListener;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SolvoTec extends FragmentActivity implements SensorEventListener, GoogleMap.OnInfoWindowClickListener {

	/**
	 * Set elsewhere; the static methods here dereference it for the fragment manager, intents,
	 * binding and toasts, so it must be set before any of them run.
	 */
	public static SolvoTec instance;

	public static boolean HeartRateHistogramCalculated = false;
	public static int MainBeatMAX_ECG_SAMPLES;
	public static File MainBeatecgAnalysisFile = null;


	/**
	 * 3f*16/3 evaluates to 16 pixels per millimetre, and the time and heart rate scaling below are
	 * built on this value.
	 */
	static public float pixels_per_millimetre_x = 3f*16/3;
	static public float pixels_per_millimetre_y = 3f*16/3;
	public static float leftMargin = 80f;
	static public float rightMargin = 80f;


	public static boolean bleModeWanted = true;
	private static boolean bleServiceInitialized = false;

	static UartService mService = null;
	public static BluetoothDevice mDevice = null;

	/**
	 * Samples per second, used as the divisor that turns millimetres per second into pixels per
	 * sample.
	 */
	public static double ArduinoECGSamplingFrequency = 495.94;
	
	public static boolean okToShowPlot = false;

	public static GoogleMap mMap = null;
    
	public static int MainBeatextraDifferenceTreshold = 200;
	public static boolean MainBeatallowECGBC = false;
	
	public static boolean STsegmentIsAnalysed = false; 
	public static boolean showSTsegmentAnalysis = false;
	public static boolean showHeartRateHistogram = false;

	public static boolean splittedECGfiles;
	
	public static double mm50_s_ecgTimeScale;

	public static int savedMainBeat_save_data_index = 0;

	public static int MainBeatiGPS;
	public static int[] MainBeatiGPS_vector;
	public static int MainBeatiBeat;
	public static int[] MainBeatRRI_vector;
	public static int[] MainBeatRRI_index_vector;
	public static int MainBeat_save_data_index;
	public static int MainBeat_save_data_indexB;
	public static int MainBeat_save_data_indexC;
	public static int MainBeatcurrent_ecg_range;
	public static int MainBeatcurrent_ecg_rangeB;
	public static int MainBeatcurrent_ecg_rangeC;
	public static int MainBeatmax_current_ecg_samples;
	public static int MainBeatmax_current_ecg_samplesB;
	public static int MainBeatmax_current_ecg_samplesC;

	public static boolean MainBeatdataAvailableInMemory = false;

	public static boolean MainBeatmapWanted = false;

	public static int inFragment = 73;

	public static String mConnectedDeviceName = null;
	public static String mConnectedDeviceNameB = null;
	public static String mConnectedDeviceNameC = null;
	
	public static BluetoothAdapter mBluetoothAdapter = null;
	public static BluetoothAdapter mBluetoothAdapterB = null;
	public static BluetoothAdapter mBluetoothAdapterC = null;
	static BluetoothRfcommClient mRfcommClient = null;
	private static BluetoothRfcommClientB mRfcommClientB = null;

	public static int width = 800;
	public static int scaledWidth = width;

    public static double ecgScale = 1.0;
    public static double ecgTimeScale = 1.0;
	
	public static double scaleHRRMSSD = 2.0;

	public static int numberOfBT_connectionAttempts = 0;

	public static boolean BT_device_name_given = false;

	static public boolean BT2_connected = false;
	static public boolean BT2_connectedB = false;
	static BluetoothDevice device = null;


	public static int HR = 0;
	public static int SD = 0;
	public static int sRMSSD = 0;
	public static double RMSSD = 10;
	public static double sqrtRMSSD = 10;
	
	/**
	 * Indexed by beat number modulo 50000, so the buffers wrap after 50000 beats instead of
	 * overflowing.
	 */
	public static short HR_vector[] = new short[50000+2];
	public static short RMSSD_vector[] = new short[50000+2];

	static public boolean pulseTransitTimeIsAvailable = false;
    
	public static int histogramStart;
	public static int histogramStop;
    
	public static long longTime_HR_vector[] = new long[50000+2];

	public static boolean analysisOn = false;
	public static boolean file_ECG_was_read = false;

	/**
	 * Starts at 30 * 80 = 2400; the B and C copies below take this value when the class loads.
	 */
	public static int analysis_data_index = 30 * 80;
	public static int analysis_data_indexB = analysis_data_index;
	public static int analysis_data_indexC = analysis_data_index;

	public static int analysis_mista = 0;
	public static int analysis_mistaB = analysis_mista;
	public static int analysis_mistaC = analysis_mista;

	public static double previousLongPressX = 0;

	public static int analysisBeat = 0;
	public static int analysisiGPS = 0;
	public static int oldAnalysisBeat = 0;


	public static boolean enlarged_ecg_time_scale_wanted = false;

	public static long HRtimeTarget;
	public static long OldHRtimeTarget;

	/**
	 * One slot per numbered ECG file; writeDataIntoFile closes all 100 slots and probes the
	 * numbered files 1 to 99.
	 */
	public static FileOutputStream[] fileChannelECG = new FileOutputStream[100];

	public static FileOutputStream fileChannelRRI = null;
	public static FileOutputStream fileChannelGPS = null;
	public static FileOutputStream fileChannelACC = null;
	public static FileOutputStream fileChannelPULSE = null;

	public static String oldExt = ".";

	public static String fileNameECG;
	public static boolean files_are_open = false;
	public static boolean closeFiles = false;

    
	public static String address;


	public static String analysis_time_point_text;
	public static String elapsed_time_text = "";

	public static String scaleEcgText;
	public static String scaleEcgTimeText;

	public static TextView threadModifiedText;

	public static ImageView logo = null;
	public static ImageView MenuButton = null;
	
	

private static ReadFileFragment rf_fragment = null;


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
	inFragment = 73;
	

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

		analysisiGPS = MainBeatiGPS_vector[(int)analysisBeat % 50000];
		Log.i("analysisBeat",String.valueOf(analysisBeat));
		Log.i("analysisGPS",String.valueOf(analysisiGPS));

		// Lowers the GPS index to at most MainBeatiGPS-1 without going below 0; for example, 12
		// with MainBeatiGPS 10 becomes 9.
		while ((analysisiGPS > MainBeatiGPS-1) && (analysisiGPS > 0)) 
			analysisiGPS--;

		analysis_time_point_text = SolvoTec.convertDate(String.valueOf(longTime_HR_vector[(int)analysisBeat % 50000]),"kk:mm:ss");

		oldAnalysisBeat = analysisBeat;

		HRtimeTarget = longTime_HR_vector[(int)analysisBeat % 50000];
		OldHRtimeTarget = HRtimeTarget;

		// The beat's sample index in the ECG data, which becomes the centre of the analysis view.
		analysis_mista = MainBeatRRI_index_vector[(int)analysisBeat % 50000];
		Log.i("analysis_mista",String.valueOf(analysis_mista));
		// The stored interval is read as an unsigned 16-bit millisecond value; 800 gives 60000/800
		// + 0.5 = 75.5, which truncates to 75 bpm.
		HR = (int) ((60*1000.0) / ((MainBeatRRI_vector[(int)analysisBeat % 50000] & 0xFFFF)) + 0.5);
		
		if (!file_ECG_was_read) {
			// For live data, the sample limits come from the current write positions. The range is
			// a 1-based block number; for example, mista 2400 with 1000 samples per block gives 3.
			MainBeatmax_current_ecg_samples = MainBeat_save_data_index;
			MainBeatcurrent_ecg_range = (int) (analysis_mista/MainBeatMAX_ECG_SAMPLES) + 1;
			
			MainBeatmax_current_ecg_samplesB = MainBeat_save_data_indexB;
			MainBeatcurrent_ecg_rangeB = (int) (analysis_mistaB/MainBeatMAX_ECG_SAMPLES) + 1;
			
			MainBeatmax_current_ecg_samplesC = MainBeat_save_data_indexC;
			MainBeatcurrent_ecg_rangeC = (int) (analysis_mistaC/MainBeatMAX_ECG_SAMPLES) + 1;
			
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
	    instance.startActivityForResult(serverIntent, 1);

	}


	/**
	 * Shows ".." for the second channel and opens the same picker activity, this time with request
	 * code 51.
	 */
	private static void connect_to_another_BTB() {
	    mConnectedDeviceNameB = "..";
	    Intent serverIntent = new Intent(instance, DeviceListActivity.class);
	    instance.startActivityForResult(serverIntent, 51);
	}

	private void connect_to_another_BTC() {
		    mConnectedDeviceNameC = "..";
		    Intent serverIntent = new Intent(this, DeviceListActivity.class);
		    startActivityForResult(serverIntent, 61);
			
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


	// Listener of BLE UART service
	private static final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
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
			// A device without UART support gets a toast and an immediate disconnect through the
			// bound service.
			if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")){
			    Toast.makeText(instance, "Device doesn't support UART. Disconnecting", Toast.LENGTH_SHORT).show();
			    mService.disconnect();
			}			
		}
	};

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
				fileNameECG = fileNameECG.replace(oldExt,newExt);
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

}
