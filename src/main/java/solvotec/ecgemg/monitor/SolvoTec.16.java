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
package solvotec.ecgemg.monitor;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/*
 * The main class SolvoTec extends android.support.v4.app.FragmentActivity because it uses Google Maps.
 */
public class SolvoTec extends FragmentActivity implements SensorEventListener,
        GoogleMap.OnInfoWindowClickListener
{
    /**
     * Per-channel sample capacity: setUpDisplayOptionsButtons sets it to 450000 for one channel or
     * 225000 when two are shown, and always sets dataSaveInterval to a third of it.
     */
    static public int MainBeatMAX_ECG_SAMPLES;
    /**
     * Write positions for channels A, B and C; case 10 of onActivityResult copies them into the
     * analysis indexes after a file has been read.
     */
    static public int MainBeat_save_data_index;
    static public int MainBeat_save_data_indexB;
    static public int MainBeat_save_data_indexC;
    /**
     * Hardware addresses picked for each channel; address also feeds deviceNumber and
     * setAnalysisParameters when a BLE device is picked.
     */
    public static String address;
    public static String addressB;
    public static String addressC;
    /**
     * Gates whether a second BLE device may be taken while BT2_connected is true; when false, case
     * 101 ignores that pick.
     */
    private static boolean two_device_mode_allowed = false;
    /**
     * Pixels per millimetre; 16 is only the starting value until setDefaultScales reads the real
     * display metrics.
     */
    static public float pixels_per_millimetre_x = 16;
    static public float pixels_per_millimetre_y = 16;
    static public float leftMargin = 80;
    static public float rightMargin = 80;
    static public boolean mmPaperShown = false;
    static public boolean bleModeWanted = true;
    static public BluetoothDevice mDevice = null;
    static public BluetoothDevice mDeviceB = null;
    static public String mDevicetoString;
    static public String mDeviceBtoString;
    static public int top_oB;
    static public int top_o;
    /**
     * Samples per second of the ECG stream; dividing a paper speed in pixels per second by it
     * gives pixels per sample.
     */
    static public double ArduinoECGSamplingFrequency = 495.94; // Hz = 991.88/2
    static public String scaleEcgText;
    static public String scaleEcgTimeText;
    static public String scaleHRTimeText;
    /**
     * After setUpDisplayOptionsButtons this equals MainBeatMAX_ECG_SAMPLES / 3, e.g. 450000 / 3 =
     * 150000, the same as this starting value.
     */
    static public int dataSaveInterval = 150000;
    static public boolean okToShowPlot = false;
    /**
     * The running activity; static methods such as setMapViewParameters and setDefaultScales
     * dereference it, so it must be set before they are called.
     */
    static public SolvoTec instance;
    static public GoogleMap mMap = null;
    /**
     * Map frame size and margins in pixels, applied by setMapViewParameters only when the map is
     * both wanted and requested.
     */
    static public int mapViewParametersWidth = 100;
    static public int mapViewParametersHeight = 200;
    static public int mapViewParametersLeftMargin = 120;
    static public int mapViewParametersBottomMargin = 20;
    /**
     * Last zoom reported by the map camera; the first camera change stores 13 instead of the
     * reported value.
     */
    static public float zoomLevel = 14;
    static public boolean firstZoomLevel = true;
    public static int MainBeatSartECGBindex = 0;
    static public boolean showHeartRateHistogram = false;
    static public boolean MainBeatdataAvailableInMemory = false;
    static public boolean MainBeatmapWanted = false;
    public static String MainBeatfile_tag = "";
    public static double d = 1.0;
    /**
     * Compared with 73 in setDisplayOptionsButtonsVisibility; only with that value and open files
     * does the stop button reappear.
     */
    public static int inFragment = 73;
    public static double e_scale;
    public static String mConnectedDeviceName = null;
    public static String mConnectedDeviceNameB = null;
    public static BluetoothAdapter mBluetoothAdapter = null;
    public static BluetoothAdapter mBluetoothAdapterB = null;
    static BluetoothRfcommClient mRfcommClient = null;
    private static BluetoothRfcommClientB mRfcommClientB = null;
    private static BluetoothRfcommClientC mRfcommClientC = null;
    /**
     * Screen size in pixels; setDefaultScales replaces these with the real display metrics.
     */
    static public int height = 442;
    static public int width = 800;

    static UartService mService = null;

    static public String deviceNumber = "";

    static public String file_tag = "";
    public static int screen_offset = 700; //Assumed y-value zero offset in pixels

    // ECG y-value zero offset in numbers
    static public int arduino_offset = 8192;
    static public double ecgScale = 1.0;         // Multiply data from bluetooth by this before showing on screen
    public static double ecgTimeScale = 1.0;
    public static double HRtimeScale = 1.0;
    /**
     * Divisor turning pixels per millimetre into pixels per ECG count: e_scale =
     * pixels_per_millimetre_y / ecgScaleDivider, so at 16 px/mm one count spans about 0.129 px.
     */
    public static double ecgScaleDivider = 124.0909;

    public static int ecg_offset = 0;         // Offset for ecg and icg vertical zero value

    /**
     * Reset to 0 whenever a new classic device is picked for channel A or B.
     */
    public static int numberOfBT_connectionAttempts = 0;

    public static boolean BT_device_name_given = false;
    public static boolean BT2_connected = false;
    public static boolean BT_device_name_givenB = false;
    public static boolean BT_device_name_givenC = false;

    static BluetoothDevice device = null;
    static BluetoothDevice deviceB = null;
    static BluetoothDevice deviceC = null;

    public static boolean mWaveform_is_ready = false;

    // Button listener switch
    public static boolean showRMSSDchecked = true;
    public static boolean showECGABchecked = false;
    public static boolean showGPSlocchecked = true;
    public static int HR = 0;
    public static boolean pulseTransitTimeIsAvailable = false;

    // Analysis tools
    static public boolean analysisOn = false;

    public static boolean file_ECG_was_read = false;

    public static boolean stopRecordingPressed = false;
    /**
     * Latest analysis position per channel; 2400 is three screen widths at the default width 800,
     * matching how case 10 places analysis_mista three widths behind the index.
     */
    public static int analysis_data_index = 2400;
    public static int analysis_data_indexB = 2400;
    public static int analysis_data_indexC = 2400;
    /**
     * Start of the analysed window, kept width * 3 samples before the matching
     * analysis_data_index.
     */
    public static int analysis_mista = 0;
    public static int analysis_mistaB = 0;
    public static int analysis_mistaC = 0;
    // Double finger stretch and pinch and then unpinch
    static public double startDragX = 0;
    static public double startDragY = 0;
    static public double spacingDragX = 0;
    static public double spacingDragY = 0;
    static public double spacingX = 0;
    static public double spacingY = 0;
    static public double midPointX = 0;
    static public double previousLongPressX = 0;
    static public boolean marker1_is_given = false;
    static public boolean marker2_is_given = false;
    /**
     * Sample indexes of the two user markers; 1 and 50000 are restored when the FFT view is hidden
     * without the heart-rate histogram.
     */
    static public int marker1_index;
    static public int marker2_index;
    /**
     * Pixels per sample at a paper speed of 50 mm per second, computed in setDefaultScales.
     */
    static public double mm50_s_ecgTimeScale;
    static public boolean FFT_is_ready = false;
    static public boolean files_are_open = false;
    static public String elapsed_time_text = "";
    static public ImageView heartImageView = null;
    static public TextView heartRatetextView = null;
    static public TextView annotationTextView = null;
    static public TextView threadModifiedText;
    static public TextView bloodPressuretextView = null;
    static public TextView HRVtextView = null;
    static public TextView FFTtextView = null;
    static public TextView SlopeTextView = null;
    public static ImageView MenuButton = null;
    public static ImageView MmPaperButton = null;
    public static ImageView StopButton = null;
    public static ImageView AnalyzeECGButton = null;
    public static ImageView EventButton = null;
    public static ImageView IntervalsButton = null;

    /**
     * Kept as a field because the delayed connect in case 101 reads it after onActivityResult has
     * returned.
     */
    String deviceTimoAddres = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Classic Bluetooth pick for channel A: the address extra is resolved through
            // mBluetoothAdapter, BLE mode is switched off and mDevice cleared before the RFCOMM
            // client connects, so mBluetoothAdapter and mRfcommClient must already exist.
            case 1: {
                //When the DeviceListActivity return, with the selected device address
                if (resultCode == Activity.RESULT_OK) {
                    address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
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
            case 2:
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
            case 10:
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
            case 11:
            {
                okToShowPlot = true;
            }
            break;
            case 12:
            {
                SolvoTec.file_tag = SolvoTec.MainBeatfile_tag;
                SolvoTec.mWaveform_is_ready = true;
                openFiles();
            }
            break;
            // After quitting a recording: results are appended only when the stop button was
            // pressed, then analysis starts; a failed result shows an error and exits.
            case 22: {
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
            case 51:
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
            case 52:
            {
                if (resultCode == Activity.RESULT_OK) {
                    mRfcommClientB = new BluetoothRfcommClientB(this, mHandlerB);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.bt_not_enabled), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Channel C pick; unlike case 51 it leaves numberOfBT_connectionAttempts unchanged.
            case 61:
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
            case 62:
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
            case 71:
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
            case 101: {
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
                        // Without a UART service nothing connects here; with one, the connect runs
                        // 100 ms later on the main thread using the stored address.
                        if (SolvoTec.mService != null) {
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
    private void setUpMapIfNeeded() {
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
                    zoomLevel = (float) position.zoom;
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
        } else if (inFragment == 73 && files_are_open) {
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
            MainBeatMAX_ECG_SAMPLES = 450000;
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
        leftMargin = (float) (12 * pixels_per_millimetre_x);
        rightMargin = (float) (10 * pixels_per_millimetre_x);
        mm50_s_ecgTimeScale = (double)((50.0*pixels_per_millimetre_x)/ArduinoECGSamplingFrequency);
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

}
