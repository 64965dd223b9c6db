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
package solvotec.ecgemg.monitor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Receives sensor events and map info-window clicks, but its recording state lives in static
 * fields, so it outlives any single instance and must be reset explicitly by openFiles.
 */
public class SolvoTec extends FragmentActivity implements SensorEventListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Static handle to the running activity; openFiles reads resource strings through it and
     * getExternalStorageTest takes its application context, so it must be assigned before either
     * runs.
     */
    public static SolvoTec instance;

    private static boolean two_device_mode_allowed = false;
    public static boolean HeartRateHistogramCalculated = false;
    public static int N_event = 0;
    /**
     * Written unchanged as the first line of every _snc.txt header when a recording opens.
     */
    public static double ArduinoECGSamplingFrequency = 495.94;
    public static int dataSaveCount = 0;
    public static GoogleMap mMap = null;
    public static boolean STsegmentIsAnalysed = false;
    public static int savedToFile_data_index = 0;
    public static File MainBeatecgAnalysisFile = null;
    public static String fileNameACC;
    public static String fileNameANT;
    public static String fileNameECG;
    public static String fileNameECGB;
    public static String fileNameECGC;
    public static String fileNameGPS;
    public static String fileNameRRI;
    public static int current_ecg__save_range;
    public static long elapsed_time;
    public static long elapsed_timeRange;
    public static long resting_time;
    public static long resting_timeRange;
    public static int accMinneIndex = 0;
    public static int accIndex = 0;
    public static int start_save_accIndex = 0;
    static int accIndexActual = 0;
    public static int N_Steps = 0;
    /**
     * Holds 240 altitude samples; openFiles zeroes every slot and resets altitude_buffer_counter
     * together with it.
     */
    public static double[] m_altitude_buffer = new double[240];
    public static int altitude_buffer_counter = 0;
    /**
     * Max starts far below and min far above any real altitude, so the first sample replaces both;
     * openFiles restores these same start values for each recording.
     */
    public static double max_altitude = -10000.0;
    public static double min_altitude = 20000.0;
    public static double scale_altitude = 1.0;
    public static int altitudeStep = 1;
    private static int pressure_counter = 0;
    public static long startTime;
    public static long startTimeRange;
    public static long beginTime = 0;
    public static int dayOfWeek = 0;
    public static int stateMediaPlayer;
    public static MediaPlayer mediaPlayer = null;
    public static boolean ortoStandUpPlayed = false;
    public static boolean ortoLayDownPlayed = false;
    public static boolean ortoStopPlayed = false;
    public static String ortoText = "";
    public static String mConnectedDeviceName = null;
    public static String mConnectedDeviceNameB = null;
    public static String mConnectedDeviceNameC = null;
    public static BluetoothAdapter mBluetoothAdapter = null;
    public static BluetoothAdapter mBluetoothAdapterB = null;
    public static BluetoothAdapter mBluetoothAdapterC = null;
    static BluetoothRfcommClient mRfcommClient = null;
    private static BluetoothRfcommClientB mRfcommClientB = null;
    private static BluetoothRfcommClientC mRfcommClientC = null;
    static int i2 = 0;
    public static boolean rriDataAvailable = false;
    public static int start_save_data_index = 0;
    public static int start_save_data_indexB = 0;
    public static int start_save_data_indexC = 0;
    public static String personID = "nnn";         // Näillä identifioidaan puhelinmuistiin tallennettavat tiedostot
    public static String address;
    public static String addressB;
    public static String addressC;
    public static boolean GPS_enabloitu = false;
    public static double km_travelled = 0.0;
    public static double km_mileStone = 1;
    public static int iBeat_gps = 0;
    public static int nBeat = 0;
    public static int MainBeatiGPS = 0;
    public static int MainBeatiBeat = 0;
    public static double HR_sum = 0.0;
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
    public static boolean wants_to_see_orto = false;
    public static double km_active_travelled = 0.0;
    public static double km_active_travelledRange = 0.0;
    public static double millibars_of_pressure;
    public static double kcal = 0.0;
    public static boolean pulseTransitTimeIsAvailable = false;
    public static boolean recording_just_started = false;
    public static boolean stopRecordingPressed = false;
    public static int save_data_index = 0;
    public static int save_data_indexB = 0;
    public static int save_data_indexC = 0;
    public static int save_accIndex = 0;
    public static int save_RRIdata_index = 0;
    public static int MainBeat_save_data_index = 0;
    public static int MainBeat_save_data_indexB = 0;
    public static int MainBeat_save_data_indexC = 0;
    public static String HR_ave_text = "";
    public static String HR_percentage_text = "";
    public static String HR_ave_active_text = "";
    public static String speed_ave_text = "0.0";
    public static String speed_active_ave_text = "0.0";
    public static String km_travelled_text = "0.0";
    public static String distance_per_beat_text = " ";
    public static String distance_per_beat_ave_text = " ";
    public static String distance_per_beat_active_ave_text = " ";
    public static String file_tag = "";
    public static Chronometer mChronometer;
    /**
     * Chooses the Bluetooth branch on exit: false disables the adapters again, true asks the user
     * to re-enable Bluetooth if it is off by then.
     */
    public static boolean BT_was_enabled_on_start = false;
    /**
     * The _snc stream gets its header and is closed inside openFiles; the _ant stream stays open
     * for other writers.
     */
    public static FileOutputStream fosSNC = null;
    public static FileOutputStream fosANT = null;
    /**
     * Set to true only at the end of the try block in openFiles; onExitSolvoTec calls
     * close_Files only while it is true.
     */
    public static boolean files_are_open = false;
    protected PowerManager.WakeLock mWakeLock;
    private static NotificationManager notificationManager = null;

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
                startActivityForResult(enableIntent, 2);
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
                fileNameECG = fileNameECG.replace(oldExt, ext);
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
            for (int i = 0; i < 240; i++) {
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
        // concatenation. The stream is then closed at once.
        try {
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
     * Returns the root of the second storage volume when primary storage is mounted, and otherwise
     * the primary path. It also sets useExternalSD and the label to match.
     */
    public static String getExternalStorageTest() {
        File path;
        String filename;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File Directory = Environment.getExternalStorageDirectory();
            filename = Directory.getAbsolutePath();
            useExternalSD = true;
            if (internalExternalSD != null) {
                internalExternalSD.setText("extSD");
            }
            // Index 1 is the second entry that getExternalFilesDirs reports, after the primary
            // volume at index 0.
            File[] secondary_sd_dirs = ContextCompat.getExternalFilesDirs(instance.getApplicationContext(), null);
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
            // When primary storage is not mounted, its path is still returned but useExternalSD is
            // false.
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
}
