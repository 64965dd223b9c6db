/*
 * Keeps the shared static state of a live ECG and heart-rate monitor screen and two Handlers that
 * act on it. mHandlerC takes Bluetooth messages (state change, data read, device name, toast). It
 * parses each data buffer either as a binary heart-rate packet from a device whose name starts
 * with "ST" or as an ASCII digit stream. It stores samples in a wrapping region of MainBeatECG and
 * passes heart-rate values to mWaveform. hrHandler redraws the heart rate, RMSSD, blood-pressure,
 * annotation, map and slope views for the beat at analysisBeat. Both handlers reach resources and
 * views only through static fields, so the constructor must have set instance first.
 */
package solvotec.ecgemg.monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SolvoTec extends FragmentActivity implements SensorEventListener, GoogleMap.OnInfoWindowClickListener {

        /**
         * Annotation lines that hrHandler indexes through the annotation bits packed into
         * MainBeatRRI_vector entries.
         */
        public static ArrayList <String>annotationArray = new ArrayList<String>();
        /**
         * Index into latitude_vector, longitude_vector, altitude_vector and km_travelled_vector.
         * Unlike analysisBeat, hrHandler uses it without a modulo.
         */
        public static int analysisiGPS = 0;

        public static GoogleMap mMap = null;
        public static Polyline line = null;
        public static float zoomLevel = 14;

        public static int MainBeatSartECGCindex = 0;
        public static int MainBeatMAX_ECG_SAMPLES;
        public static int MainBeat_save_data_indexC;

        public static short[] MainBeatECG;
        public static int[] MainBeatRRI_vector;

        public static double[] latitude_vector;
        public static double[] longitude_vector;

        public static boolean MainBeatdataAvailableInMemory = false;

        public static double emgCampl = 0;
        public static int emgCamplitude = 0;

        /**
         * The per-sample arrays hold 50002 entries, but hrHandler wraps its indices with % 50000,
         * so only the first 50000 slots are reached that way.
         */
        public static double [] altitude_vector = new double[50002];
        public static double [] km_travelled_vector = new double[50002];
        public static volatile boolean SportsTrackerInUse = false;
        public static String [] ST_text = new String[20];
        public static long new_time_ST = 0;
        public static long old_time_ST = 0;

        public static String mConnectedDeviceNameC = null;
        public static BluetoothAdapter mBluetoothAdapterC = null;
        private static BluetoothRfcommClientC mRfcommClientC = null;

        public static WaveformView mWaveform = null;

        private static int rawC = 0;

        public static int data_lengthC = 0;
        public static int MainBeatcurrent_ecg_range;
        public static int REQ_statusC = 0;
        public static String BT_status_textC = "unconnected";

        private static int raw_indexC = 0;
        private static int previous_rawC = 0;
        private static boolean bDataAvailableC = false;

        public static boolean BT_connection_attempt_failedC = false;
        public static boolean BT_device_name_givenC = false;
        public static boolean BT2_connectedC = false;
        public static TextView threadModifiedText = null;
        public static ProgressBar progressBar= null;

        static BluetoothDevice deviceC = null;
        static int treshold;
        public static  String fileNameRRI;

        public static boolean back_was_pressed = false;

        private SensorManager mSensorManager;
        private Sensor mPressure;
        protected PowerManager.WakeLock mWakeLock;

        String deviceTimoAddres = null;
        public final int stateMP_Pausing = 3;
        private static int initialMonth = 0;
        private static int initialYear = 0;

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

      // File name options
        public static ArrayList<String> my_file_list = new ArrayList<String>();

        public static SolvoTec instance;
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

        public static TextView heartRatetextView = null;
        public static TextView annotationTextView = null;
        public static TextView bloodPressuretextView = null;
        public static TextView HRVtextView = null;
        public static TextView SlopeTextView = null;

        public static int HR = 0;
        public static int RMSSDint = 0;
        public static int[] PulseTransitTime_vector = new int [50002];
        public static boolean analysisOn = false;
        public static boolean file_ECG_is_being_read = false;
        public static boolean file_ECG_was_read = false;
        public static int analysisBeat = 0;  // RRI vectorin kohta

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
                    case 1: // state change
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
                    case 2: // data read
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

                    case 4: // device name
                        // Stores the name that the connected case and the connecting text use.
                        mConnectedDeviceNameC = msg.getData().getString("device_name");
                        Toast.makeText(instance.getApplicationContext(), instance.getResources().getString(R.string.Device) + " " + mConnectedDeviceNameC + " " +
                                instance.getResources().getString(R.string.connected), Toast.LENGTH_SHORT).show();
                        break;
                    case 5: // toast
                        Toast.makeText(instance.getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                        break;

            }
        }
    };
    /**
     * Settings read by hrHandler: showGPSlocchecked controls map updates, and measuringSlope with
     * slopeStartAnalysisIndex sets the start point for the slope.
     */
    public static boolean showGPSlocchecked = true;
    public static double metresTravelledForSlope = 0;
    public static boolean measuringSlope = false;
    public static int slopeStartAnalysisIndex = 0;
 }
