package solvotec.ecgemg.monitor;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The recordings browser, put into readfile_content_frame. It lists root + "/Beat2Phone/Recordings"
 * + directory and starts where FileDirectory.txt says: the calendar writes the person's folder at
 * level 1, the person-ID list's folder view the root at level 0. Row 0 is a heading; the other rows
 * are folders and recordings (their _rri.txt files), newest first, in calendar view only those of
 * the chosen day. A tapped folder is entered; a tapped recording, or in calendar view a recording
 * folder, is read into SolvoTec and the analysis takes over.
 */
public class ReadFileFragment extends Fragment {

    public static int level = 0;
    public static String directory = "";
    public static String externalStorageName = "";
    public static int positionID = -1;
    public static TextView FolderFileText;

    /** The listed folders and recordings; row r shows imagelist[r - 1]. */
    public static File[] imagelist = new File[0];
    static ArrayList<String> my_array_list = new ArrayList<>();
    static ArrayList<String> annotations = new ArrayList<>();
    private static ListView listview = null;
    public static View view2 = null;

    /** Folders and recordings; with a day chosen in the calendar (filesTemplate), only that day's. */
    private static final FilenameFilter listed = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith("_rri.txt") || !name.contains(".")) && name.startsWith(SolvoTec.filesTemplate);
        }
    };

    public ReadFileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.readfilefragment, container, false);
        view2 = view;
        view2.setBackgroundColor(Color.rgb(0, 25, 51));
        FolderFileText = (TextView) view.findViewById(R.id.hellofiles);
        listview = (ListView) view.findViewById(R.id.list);
        listview.setOnItemLongClickListener(new ReadFileItemLongClickListener());
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // Row 0 is the heading.
                if (position < 1) return;
                File picked = imagelist[position - 1];
                // In calendar view a folder row stands for the recording in it.
                if (!SolvoTec.folderFileView) picked = recordingIn(picked);
                if (picked.isDirectory()) {
                    directory = directory + "/" + picked.getName();
                    level++;
                    SolvoTec.listviewReadFilePosition = 0;
                    FolderFileText.setText("/Beat2Phone/Recordings" + directory);
                    listEcgFiles(directory);
                } else {
                    SolvoTec.listviewReadFilePosition = position;
                    readRecording(picked);
                    SolvoTec.detachReadFileFragment();
                    // The plot thread reads the first ECG chunk once the analysis is set up.
                    SolvoTec.__run = true;
                }
            }
        });

        // The root is primary external storage, or the SD card's root (its files directory's path
        // up to and including the third '/') when the SD card is used and mounted as a second entry.
        externalStorageName = Environment.getExternalStorageDirectory().getPath();
        File[] dirs = ContextCompat.getExternalFilesDirs(SolvoTec.instance.getApplicationContext(), null);
        if (SolvoTec.useExternalSD && dirs.length > 1 && dirs[1] != null) {
            String pathSD = dirs[1].toString();
            externalStorageName = new File(pathSD.substring(0, pathSD.indexOf("/", pathSD.indexOf("/", 1) + 1) + 1)).toString();
        }

        // FileDirectory.txt holds the folder to start in and its level.
        directory = "";
        level = 0;
        ArrayList<String> start = readLines(new File(Environment.getExternalStorageDirectory().getPath() + "/Beat2Phone/Profile/FileDirectory.txt"));
        if (start.size() > 1) {
            directory = start.get(0);
            level = Integer.parseInt(start.get(1).trim());
        }
        FolderFileText.setText("/Beat2Phone/Recordings" + directory);
        listEcgFiles(directory);
        return view;
    }

    /** Lists root + "/Beat2Phone/Recordings" + dir; a missing folder lists nothing. */
    public static void listEcgFiles(String dir) {
        File[] found = new File(externalStorageName + "/Beat2Phone/Recordings" + dir).listFiles(listed);
        imagelist = (found == null) ? new File[0] : found;
        Arrays.sort(imagelist, Collections.reverseOrder());

        my_array_list.clear();
        annotations.clear();
        // The heading names the chosen day in calendar view.
        my_array_list.add(imagelist.length == 0 ? SolvoTec.instance.getResources().getString(R.string.empty_dir)
                : SolvoTec.folderFileView ? SolvoTec.instance.getResources().getString(R.string.folders_and_files)
                : SolvoTec.filesTemplate);
        annotations.add("");
        for (File f : imagelist) {
            my_array_list.add(f.getName());
            annotations.add(annotationText(recordingIn(f)));
        }
        listview.setAdapter(new ReadFileArrayAdapter(view2.getContext(), my_array_list, annotations));
        listview.setSelection(SolvoTec.listviewReadFilePosition);
    }

    /**
     * Deletes the entry on row position + 1 and lists the folder again: a folder with all it
     * holds, or a recording's files (those named like its _rri.txt up to "rri.txt") and its
     * annotation file.
     */
    public static void deleteFiles(int position) {
        File f = imagelist[position];
        if (f.isDirectory()) {
            SolvoTec.deleteContents(f);
        } else {
            antFile(f.getPath().replace("_rri.txt", "_ecg.txt")).delete();
            String stem = f.getName().replace("rri.txt", "");
            for (File g : f.getParentFile().listFiles()) {
                if (g.getName().startsWith(stem)) g.delete();
            }
        }
        if (f.exists() && !f.delete()) {
            Toast.makeText(SolvoTec.instance, "File cannot be deleted", Toast.LENGTH_SHORT).show();
        }
        listEcgFiles(directory);
    }

    /** The recording (_rri.txt) in a folder, or f itself when it is a file or holds none. */
    private static File recordingIn(File f) {
        File[] inside = f.listFiles(listed);
        if (inside != null) {
            for (File g : inside) {
                if (g.isFile()) return g;
            }
        }
        return f;
    }

    /**
     * Reads one recording into SolvoTec as the analysis and WaveformPlotThread use it: the beats
     * from _rri (32-byte records), GPS points from _gps (28 bytes), acceleration samples from _acc
     * (6 bytes), device A's analysis parameters from _snc and the annotations from _ant.txt, all as
     * openFiles, set_HR_data and the annotation code write them. The ECG chunk files _ecg.txt,
     * _ecg001.txt ... are left to the plot thread; their total length is the range the analysis
     * moves in.
     */
    static void readRecording(File rri) {
        String base = rri.getPath().substring(0, rri.getPath().length() - "_rri.txt".length());
        SolvoTec.fileNameRRI = rri.getPath();
        SolvoTec.MainBeatecgAnalysisFile000 = new File(base + "_ecg.txt");
        SolvoTec.MainBeatecgAnalysisFile = SolvoTec.MainBeatecgAnalysisFile000;
        SolvoTec.MainBeatecgAnalysisFileB = new File(base + "_pulse.txt");
        SolvoTec.MainBeatecgAnalysisFile_text = rri.getName().replace("_rri.txt", "");
        SolvoTec.identificationStringForWaveformView = SolvoTec.MainBeatecgAnalysisFile_text;
        try {
            DataInputStream in = open(rri);
            int n = (int) Math.min(rri.length() / 32, SolvoTec.MainBeatMAX_BEATS);
            for (int i = 0; i < n; i++) {
                SolvoTec.PulseTransitTime_vector[i] = in.readInt();
                SolvoTec.N_Steps_vector[i] = in.readInt();
                SolvoTec.longTime_HR_vector[i] = in.readLong();
                SolvoTec.analysis_accIndex[i] = in.readInt();
                SolvoTec.MainBeatiGPS_vector[i] = in.readInt();
                SolvoTec.MainBeatRRI_vector[i] = in.readInt();
                SolvoTec.MainBeatRRI_index_vector[i] = in.readInt();
            }
            in.close();
            SolvoTec.MainBeatiBeat = n;

            File gps = new File(base + "_gps.txt");
            SolvoTec.MainBeatiGPS = (int) Math.min(gps.length() / 28, SolvoTec.MainBeatMAX_BEATS);
            SolvoTec.max_altitude = -10000.0;
            SolvoTec.min_altitude = 20000.0;
            if (SolvoTec.MainBeatiGPS > 0) {
                in = open(gps);
                for (int i = 0; i < SolvoTec.MainBeatiGPS; i++) {
                    // An undefined location is written as Integer.MAX_VALUE and kept as such, the
                    // mark the map code skips.
                    int la = in.readInt();
                    int lo = in.readInt();
                    SolvoTec.latitude_vector[i] = (la == Integer.MAX_VALUE) ? la : la / 1e7;
                    SolvoTec.longitude_vector[i] = (lo == Integer.MAX_VALUE) ? lo : lo / 1e7;
                    SolvoTec.altitude_vector[i] = in.readInt() / 10.0;
                    SolvoTec.km_travelled_vector[i] = in.readInt() / 1000.0;
                    SolvoTec.speed_vector[i] = in.readInt() / 1000.0;
                    SolvoTec.longTime_GPS_vector[i] = in.readLong();
                    SolvoTec.max_altitude = Math.max(SolvoTec.max_altitude, SolvoTec.altitude_vector[i]);
                    SolvoTec.min_altitude = Math.min(SolvoTec.min_altitude, SolvoTec.altitude_vector[i]);
                }
                in.close();
            }

            File acc = new File(base + "_acc.txt");
            SolvoTec.accIndex = (int) Math.min(acc.length() / 6, SolvoTec.MAX_ACCELERATION_SAMPLES);
            if (SolvoTec.accIndex > 0) {
                in = open(acc);
                for (int i = 0; i < SolvoTec.accIndex; i++) {
                    SolvoTec.xAccelerationVector[i] = in.readShort();
                    SolvoTec.yAccelerationVector[i] = in.readShort();
                    SolvoTec.zAccelerationVector[i] = in.readShort();
                }
                in.close();
            }
        } catch (IOException e) {
            Log.e("readRecording", e.toString());
            Toast.makeText(SolvoTec.instance, SolvoTec.instance.getResources().getString(R.string.Error_reading), Toast.LENGTH_LONG).show();
        }

        // A recording with GPS points is shown with its route, as the location setting does.
        SolvoTec.showGPSlocchecked = SolvoTec.MainBeatiGPS > 0;
        SolvoTec.showDistancechecked = SolvoTec.showGPSlocchecked;
        SolvoTec.showSpeedchecked = SolvoTec.showGPSlocchecked;
        SolvoTec.MainBeatmapWanted = SolvoTec.showGPSlocchecked;

        // The plot thread reads a pulse file of 1000 bytes or less as missing.
        SolvoTec.pulseTransitTimeIsAvailable = SolvoTec.MainBeatecgAnalysisFileB.length() > 1000;
        // The _snc header: sampling frequency, two zero lines, then "name address" of devices A,
        // B and C.
        ArrayList<String> snc = readLines(new File(base + "_snc.txt"));
        if (snc.size() > 3) {
            SolvoTec.setAnalysisParameters(snc.get(3).substring(snc.get(3).lastIndexOf(" ") + 1));
        }

        readAnnotations(antFile(SolvoTec.MainBeatecgAnalysisFile000.getPath()));

        // Two bytes a sample, in chunk files of MainBeatMAX_ECG_SAMPLES samples each.
        long ecgBytes = 0;
        for (File f : rri.getParentFile().listFiles()) {
            if (f.getPath().startsWith(base) && f.getName().matches(".*_ecg\\d*\\.txt")) ecgBytes += f.length();
        }
        SolvoTec.MainBeatmax_current_ecg_samples = (int) (ecgBytes / 2);
        SolvoTec.inFileChannelFormat = true;
        SolvoTec.splittedECGfiles = true;
        SolvoTec.oldExt = ".";
        SolvoTec.wanted_ecg_range = 1;
        SolvoTec.wanted_ecg_rangeB = 1;
        SolvoTec.file_ECG_was_read = true;
    }

    /**
     * Reads the annotation lines as the annotation code keeps them: the beat index before "##" (or
     * "#$" for a voice note), the code after the last space. Each annotated beat's RRI entry gets
     * the index of its first annotation in bits 16-26 and their number, up to 4, from bit 27 on.
     */
    private static void readAnnotations(File ant) {
        SolvoTec.N_event = 0;
        SolvoTec.annotationArray.clear();
        for (String line : readLines(ant)) {
            int p = line.indexOf('#');
            if (p > 0 && line.length() > p + 3 && SolvoTec.N_event < SolvoTec.MAX_EVENTS - 1) {
                try {
                    SolvoTec.Event_vector[SolvoTec.N_event] = Integer.parseInt(line.substring(0, p));
                } catch (NumberFormatException e) {
                    continue;
                }
                SolvoTec.annotationArray.add(line);
                SolvoTec.annotationCode_vector[SolvoTec.N_event++] = line.substring(line.lastIndexOf(" ") + 1);
            }
        }
        for (int i = 0; i < SolvoTec.N_event; i++) {
            int first = i;
            while (i + 1 < SolvoTec.N_event && SolvoTec.Event_vector[i + 1] == SolvoTec.Event_vector[first] && i - first < 3) i++;
            int beat = SolvoTec.Event_vector[first] % 50000;
            SolvoTec.MainBeatRRI_vector[beat] = (SolvoTec.MainBeatRRI_vector[beat] & 0x8000FFFF)
                    | ((first << 16) & 0x07FF0000) | ((i - first + 1) << 27);
        }
    }

    /** The annotation texts of a recording, for its row's second line. */
    private static String annotationText(File rri) {
        String text = "";
        for (String line : readLines(antFile(rri.getPath().replace("_rri.txt", "_ecg.txt")))) {
            int p = line.indexOf('#');
            if (p > 0 && line.length() > p + 3) text = text + line.substring(p + 2).trim() + "   ";
        }
        return text;
    }

    /**
     * The annotation file beside an ECG file, "_ecg.txt" turned into "_ant.txt"; when that does not
     * exist, the name without the device part, as openFiles names it after the person only.
     */
    static File antFile(String ecgName) {
        String ant = ecgName.replace("_ecg.txt", "_ant.txt");
        int doubleUnderscore = ant.lastIndexOf("__");
        int deviceEnd = ant.lastIndexOf("_", ant.lastIndexOf("_") - 1);
        if (!new File(ant).exists() && doubleUnderscore > 0 && deviceEnd > doubleUnderscore + 1) ant = ant.replace(ant.substring(doubleUnderscore + 2, deviceEnd + 1), "");
        return new File(ant);
    }

    private static DataInputStream open(File f) throws IOException {
        return new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
    }

    /** The file's lines, none when it cannot be read. */
    private static ArrayList<String> readLines(File f) {
        ArrayList<String> lines = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            for (String line = br.readLine(); line != null; line = br.readLine()) lines.add(line);
            br.close();
        } catch (IOException e) {
            Log.i("readLines", e.toString());
        }
        return lines;
    }
}
