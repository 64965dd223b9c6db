package solvotec.ecgemg.monitor;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import hirondelle.date4j.DateTime;
import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

/**
 * Makes a recording with the app's own recording code, fed as a connected monitor and GPS would
 * feed it: start_Recording names and opens the files (Recordings/personID/yyyy_MM_dd-HH_mm_/),
 * each beat's ECG samples go to the open _ecg chunk as the Bluetooth decoder writes them (two
 * big-endian bytes a sample), then one acceleration sample and one GPS point are written and
 * set_HR_data stores the beat; an event line goes to the _ant stream as the event list writes it,
 * and close_Files closes everything. Call it on a started SolvoTec (Launch.start()). load() then
 * opens it as a user does, with the calendar tap (tapToday) that the history tests share.
 */
final class Recording {
    private Recording() {
    }

    /** The value of ECG sample k. */
    static short sample(int k) {
        return (short) (1000 + k % 700);
    }

    /** Records the beats rri (ms) with an event on beat eventBeat; returns the _rri file. */
    static File make(int[] rri, int eventBeat, String event) throws IOException {
        // The connected monitor, as the BLE device picker leaves it.
        SolvoTec.address = "C4:4F:D7:41:E3:92";
        SolvoTec.mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SolvoTec.address);
        SolvoTec.mConnectedDeviceName = "ST-B2P";
        SolvoTec.deviceNumber = "E392";
        SolvoTec.startStopButtonWasPressed = false;
        SolvoTec.start_Recording();
        for (int beat = 0; beat < rri.length; beat++) {
            for (int k = (int) (rri[beat] * SolvoTec.ArduinoECGSamplingFrequency / 1000); k > 0; k--) {
                short s = sample(SolvoTec.MainBeat_save_data_index++);
                SolvoTec.fileChannelECG[SolvoTec.ecgFileNumber].write((s >> 8) & 0xFF);
                SolvoTec.fileChannelECG[SolvoTec.ecgFileNumber].write(s & 0xFF);
            }
            SolvoTec.xAccelerationVector[SolvoTec.accIndex] = (short) (2048 + beat);
            SolvoTec.writeAccDataIntoFile(SolvoTec.accIndex++);
            SolvoTec.latitude_vector[SolvoTec.MainBeatiGPS] = 60.1 + beat / 1e4;
            SolvoTec.longitude_vector[SolvoTec.MainBeatiGPS] = 24.9;
            SolvoTec.writeGPSDataIntoFile();
            SolvoTec.MainBeatiGPS++;
            SolvoTec.set_HR_data(rri[beat], true);
            if (beat == eventBeat) {
                String time = WaveformView.convertDate(String.valueOf(SolvoTec.longTime_HR_vector[beat]), "kk:mm:ss");
                SolvoTec.fosANT.write((beat + "## " + time + event + " \"\r\n").getBytes());
            }
        }
        SolvoTec.close_Files();
        return new File(SolvoTec.fileNameRRI);
    }

    /** As a user: History, today in the calendar, then the newest recording: it loads into the analysis view. */
    static void load(SolvoTec activity) throws InterruptedException {
        Launch.tapRow(Launch.list(activity, R.id.initialmenu_content_frame), 1); // History
        Launch.idle(500);
        tapToday(activity);
        WaveformView plot = (WaveformView) activity.findViewById(R.id.SignalPanel);
        plot.surfaceCreated(plot.getHolder()); // the platform's surface: the plot thread runs
        try {
            Launch.tapRow(Launch.list(activity, R.id.readfile_content_frame), 1);
            for (int i = 0; i < 100 && !SolvoTec.ecg_file_was_read; i++) Thread.sleep(50);
        } finally {
            plot.surfaceDestroyed(plot.getHolder());
        }
        Launch.idle(200);
    }

    /** Taps today in the calendar's shown month and returns its cell. */
    static View tapToday(SolvoTec activity) {
        GridView month = monthGrid(activity.getWindow().getDecorView());
        SolvoTecCaldroidCustomAdapter days = (SolvoTecCaldroidCustomAdapter) month.getAdapter();
        DateTime today = DateTime.today(TimeZone.getDefault());
        int position = 0;
        while (!days.getDatetimeList().get(position).isSameDayAs(today)) position++;
        View cell = month.getChildAt(position);
        month.performItemClick(cell, position, position);
        Launch.idle(100);
        return cell;
    }

    private static GridView monthGrid(View view) {
        if (view instanceof GridView && ((GridView) view).getAdapter() instanceof SolvoTecCaldroidCustomAdapter) {
            // Each page holds six weeks; its 15th day is in the page's own month.
            DateTime middle = ((SolvoTecCaldroidCustomAdapter) ((GridView) view).getAdapter()).getDatetimeList().get(15);
            if (middle.getMonth().equals(DateTime.today(TimeZone.getDefault()).getMonth())) return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = monthGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
