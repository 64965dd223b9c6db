/*
 * Drives the SolvoTec monitor activity: it keeps app-wide state in static fields, builds a
 * Caldroid calendar for choosing a recording day, and starts or stops the analysis and logging
 * services. setUpCalendar first calls findRecordingDates to fill my_file_list from the person's
 * Recordings folder, then shows the calendar. A tapped date becomes the yyyy_mm_dd filesTemplate,
 * and if any listed file starts with it, the calendar is removed and ReadFileFragment takes its
 * place. Static methods reach the activity through instance and record the visible screen in
 * inFragment, while calculateHRtresholds turns heart-rate limits into pixel heights for plotting.
 */
package solvotec.ecgemg.monitor;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SolvoTec extends FragmentActivity implements SensorEventListener,
        GoogleMap.OnInfoWindowClickListener
{

    // Use static variables from another class as "classname.variable"
    //
    public static SolvoTec instance;
    // Static so that any other class can use these static methods and variables
    // by calling them "SolvoTec.method()" without creating an object

    public static int inFragment = 73;

    /**
     * When true, findRecordingDates looks on the removable card; it resets this to false and sets
     * the label to intSD whenever no card can be used.
     */
    public static boolean useExternalSD = false;

    public static String filesTemplate = ""; // yyyy_mm_dd

    public static Calendar cal = Calendar.getInstance();

    private static Intent HistogramService;

    // Separate analysis file select from calendar and from read file
    public static boolean analysisFromCalendar = true;

    /**
     * Vertical scale that calculateHRtresholds uses to turn millimetres into pixel heights.
     */
    public static float pixels_per_millimetre_y = 16;

    /**
     * Cleared whenever the calendar is built or the ST-segment or histogram service starts.
     */
    public static boolean okToShowPlot = false;

    private static CaldroidFragment caldroidFragment;

    /**
     * Person folder name under SolvoTec/Recordings; findRecordingDates and onSelectDate build
     * paths from it, so it is expected to be set before setUpCalendar runs.
     */
    public static String personIDanalysis = null;
    public static double age = 40;
    /**
     * User-entered limits in beats per minute; -1, or any value not above zero, means the computed
     * default is used instead.
     */
    public static double  restingHR = -1, aerobicHR = -1, unaerobicHR = -1, maximumHR = -1;
    /**
     * Effective limits, written by calculateHRtresholds.
     */
    public static double  restingHRcalculated = 60, aerobicHRcalculated = -1, unaerobicHRcalculated = -1, maximumHRcalculated = -1;
    /**
     * Pixel heights of the zone boundaries, recomputed by calculateHRtresholds; these starting
     * values hold only until it first runs.
     */
    public static int palauttava = 100, perus = 110, aerobic = 120, unaerobic = 130, maxHRd = 140;

    public static TextView personIDtextView = null;
    public static TextView idTitle = null;
    public static TextView internalExternalSD = null;

    // For file and person selection
    private static ReadFileFragment rf_fragment = null;
    /**
     * Month and year last shown in the calendar, kept by onChangeMonth; initialYear zero means
     * none yet, so the current month is used.
     */
    private static int initialMonth = 0, initialYear = 0;
    static int i2 = 0;


    /**
     * Sorted names of the selected person's recordings, refilled by findRecordingDates;
     * onSelectDate counts the entries whose names start with filesTemplate.
     */
    public static ArrayList<String> my_file_list = new ArrayList<String>();


    /**
     * Picks a storage root (removable card or primary storage), then lists the recording files of
     * personIDanalysis into my_file_list.
     */
    private static void findRecordingDates() {
        String filePathTestSD = "";
        if (useExternalSD) {
            // With no mounted external storage, the flag is dropped and the primary storage path
            // is used.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                filePathTestSD = Environment.getExternalStorageDirectory().getPath();
                useExternalSD = false;
                if (internalExternalSD != null) internalExternalSD.setText("intSD"); // text flip
            } else {
                // Index 1 of the app's external files directories is the removable card when one
                // is present; a single entry means there is no card.
                File[] Dirs = ContextCompat.getExternalFilesDirs(instance.getApplicationContext(), null);
                if (Dirs.length > 1) {
                    File testSDDir = Dirs[1];
                    String pathSD = Dirs[1].toString();
                    // Keep the path up to and including its third slash (the SD card root)
                    int firstOpen = pathSD.indexOf("/");
                    // For /storage/ABCD/Android/data/pkg/files the slashes are at 0, 8 and 13, so
                    // the root kept is /storage/ABCD/.
                    int secondOpen = pathSD.indexOf("/", firstOpen + 1);
                    int thirdOpen = pathSD.indexOf("/", secondOpen + 1);
                    String filename = pathSD.substring(firstOpen, thirdOpen + 1);
                    File path = new File(filename);
                    filePathTestSD = path.toString();
                } else {
                    filePathTestSD = Environment.getExternalStorageDirectory().getPath();
                    useExternalSD = false;
                    if (internalExternalSD != null) internalExternalSD.setText("intSD"); // text flip
                }
            }
        } else {
            filePathTestSD = Environment.getExternalStorageDirectory().getPath();
        }
        if(filePathTestSD != null) {

            // Select all recordings from the ready-made directory list
            // Read from standard folder location: /SolvoTec/Recordings/
            File image = new File(filePathTestSD);
            // Recordings sit in root/SolvoTec/Recordings/person; if that folder is missing, the
            // user is told and the list is emptied.
            File image1 = new File(image.getPath() + "/Beat2Phone/Recordings/" + personIDanalysis);
            Log.i("folder", image1.getPath());
            boolean folderTest = false;
            if (image1.isDirectory()) {
                folderTest = true;
            } else {
                folderTest = false;
                Toast.makeText(SolvoTec.instance.getApplicationContext(), "No recordings found.", Toast.LENGTH_SHORT).show();
            }

            if (folderTest == true) { // the directory exists

                File[] imagelist;

                FilenameFilter imagefilter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Keeps .RRI files, _rri.txt files and any name with no dot at all.
                        return (name.endsWith(".RRI") || name.endsWith("_rri.txt") || !name.contains("."));
                    }
                };

                imagelist = image1.listFiles(imagefilter);

                // Cleared before refilling so names from a previous person or storage choice do
                // not remain.
                my_file_list.clear();
                for (int i = 0; i < imagelist.length; i++) {
                    my_file_list.add(imagelist[i].getName());
                }
                // Names that begin with the yyyy_mm_dd stamp sort into date order.
                Collections.sort(my_file_list);
            } else {
                my_file_list.clear();
            }
        }
    }

    /**
     * For j from 0 to 9, marks a day 2*j days before today blue and the day 16 days ahead green,
     * each with white text. The offset comes from the difference of two Calendars built from the
     * same minute: j = 3 moves maxdate_Cal six days back, which in the usual case gives days of -6
     * and a blueDate six days before today.
     */
    private static void setCustomResourceForDates() {

        for (int j = 0; j < 10; j++) {

            Calendar now = Calendar.getInstance();

            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH); // Note: zero based!
            int day = now.get(Calendar.DAY_OF_MONTH);
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);

            Calendar mindate_Cal = Calendar.getInstance();
            mindate_Cal.set(year, month, day, hour, minute);

            Calendar maxdate_Cal = Calendar.getInstance();
            maxdate_Cal.set(year, month, day, hour, minute);
            maxdate_Cal.add(Calendar.DAY_OF_MONTH, j * (-2));


            long diffmilli = maxdate_Cal.getTimeInMillis() - mindate_Cal.getTimeInMillis();
            long days = TimeUnit.MILLISECONDS.toDays(diffmilli);

            Log.i("days", String.valueOf(days));

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, (int) days);
            Date blueDate = cal.getTime();

            cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 16);
            Date greenDate = cal.getTime();

            // Skipped when no calendar has been built yet.
            if (caldroidFragment != null) {
                caldroidFragment.setBackgroundResourceForDate(R.color.blue, blueDate);
                caldroidFragment.setBackgroundResourceForDate(R.color.green, greenDate);
                caldroidFragment.setTextColorForDate(R.color.white, blueDate);
                caldroidFragment.setTextColorForDate(R.color.white, greenDate);
            }
        }
    }

    /**
     * Builds a new calendar fragment on every call and installs it, along with a listener that
     * opens the file selector for days that have recordings.
     */
    public static void setUpCalendar() {


        final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

        // Setup caldroid to use as embedded fragment
        caldroidFragment = new SolvoTecCaldroidCustomFragment();

        if (initialYear > 0) { // user has changed the shown month

            Bundle args = new Bundle();
            // onChangeMonth stores the month as Caldroid reports it, so it is passed back
            // unchanged here.
            args.putInt(CaldroidFragment.MONTH, initialMonth);
            args.putInt(CaldroidFragment.YEAR, initialYear);
            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
            args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
            caldroidFragment.setArguments(args);

        } else { // based on current date

            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance(); // Dip to current date if nothing selected
            // Calendar months are zero based, so one is added before the current month is passed.
            args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
            args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
            args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
            caldroidFragment.setArguments(args);
        }

        // Filled before the calendar appears so that onSelectDate counts against this person's
        // current files.
        findRecordingDates();

        okToShowPlot = false;
        inFragment = 77; // Calendar selection screen
        // Replaces whatever fragment is in the calendar1 container with the new calendar.
        android.support.v4.app.FragmentTransaction t = instance.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar1, caldroidFragment);
        t.commit();

        if(personIDtextView != null){
            personIDtextView.setText(personIDanalysis);
            personIDtextView.setVisibility(View.VISIBLE);
        }
        if(idTitle != null){
            idTitle.setVisibility(View.VISIBLE);
        }
        if(internalExternalSD != null){
            internalExternalSD.setVisibility(View.VISIBLE);
        }

        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                Log.i("files", "date " + date.toString());
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(date);
                Log.i("files", String.valueOf(cal1.get(Calendar.YEAR)));
                // ERA is 1 (AD), which makes the zero based month one based
                Log.i("files", String.valueOf(cal1.get(Calendar.MONTH) + cal1.get(Calendar.ERA)));
                Log.i("files", String.valueOf(cal1.get(Calendar.DATE)));

                // Worked example: a date with MONTH 2 and DATE 5 gives sMonth 03 and sDay 05, so
                // the template is the year followed by _03_05.
                String sMonth = String.valueOf(cal1.get(Calendar.MONTH) + cal1.get(Calendar.ERA));
                if ((cal1.get(Calendar.MONTH) + cal1.get(Calendar.ERA)) < 10) {
                    sMonth = "0" + sMonth;
                }
                String sDay = String.valueOf(cal1.get(Calendar.DATE));
                if (cal1.get(Calendar.DATE) < 10) {
                    sDay = "0" + sDay;
                }

                // Find files that include date
                filesTemplate = String.valueOf(cal1.get(Calendar.YEAR)) +
                        "_" +
                        sMonth +
                        "_" +
                        sDay;

                // Counts recordings made on the chosen day; for a day with none, the calendar
                // stays on screen and nothing else happens.
                int numberOdDayRecordings = my_file_list.size();
                int numberOfSelectedFiles = 0;
                for (int i = 0; i < numberOdDayRecordings; i++) {
                    if (my_file_list.get(i).toString().startsWith(filesTemplate)) {
                        numberOfSelectedFiles++;
                    }
                }
                // Open file selector
                if (numberOfSelectedFiles > 0) {

                    analysisFromCalendar = true; // Separate analysis file select from calendar and from read file

                    // Overwrites the profile FileDirectory.txt with this person's folder and the
                    // value 1 before the file selector opens.
                    Write_directory_into_file("/" + personIDanalysis, 1);

                    detachCalendarFragment();
                    // A single ReadFileFragment is created on first use and reused for later
                    // selections.
                    if (rf_fragment == null) rf_fragment = new ReadFileFragment();
                    android.support.v4.app.FragmentTransaction t1 = instance.getSupportFragmentManager().beginTransaction();
                    t1.replace(R.id.readfile_content_frame, rf_fragment);
                    t1.commit();
                    inFragment = 10; // Read rri file selection
                }
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Remember month that is shown
                initialMonth = month;
                initialYear = year;
            }

            @Override
            public void onLongClickDate(Date date, View view) {
                Toast.makeText(instance, "Long click " + formatter.format(date),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCaldroidViewCreated() {
            }

        };

        // Attach listener to caldroid
        caldroidFragment.setCaldroidListener(listener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the calendar's state in the bundle under CALDROID_SAVED_STATE, but only when a
        // calendar exists.
        if (caldroidFragment != null) {
            caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }
    }

    /**
     * Removes the calendar from its container and hides the person ID, its title and the storage
     * label; nothing happens if no calendar has been built. The field still points at the removed
     * fragment afterwards.
     */
    public static void detachCalendarFragment() {
        if (caldroidFragment != null) {
            android.support.v4.app.FragmentTransaction t1 = SolvoTec.instance.getSupportFragmentManager().beginTransaction();
            t1.remove(caldroidFragment);
            t1.commit();
            personIDtextView.setVisibility(View.GONE);
            idTitle.setVisibility(View.GONE);
            if(internalExternalSD != null){
                internalExternalSD.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Writes two CRLF-terminated lines, the directory and then the internalExternal value, to
     * SolvoTec/Profile/FileDirectory.txt on the primary external storage, replacing any earlier
     * content. The Profile folder is created first if needed; if the file cannot be opened, the
     * method logs and returns without writing.
     */
    public static void Write_directory_into_file(String directory, int internalExternal) {

        FileOutputStream fosDirectory = null;

        File filePath = android.os.Environment.getExternalStorageDirectory();
        File filePath1 = new File(filePath.getPath() + "/Beat2Phone/Profile");

        Log.i("Write_directory_into_file", filePath1.getPath() + "/" + "FileDirectory.txt");

        if (!filePath1.exists()) {
            filePath1.mkdirs();
        }
        try {
            fosDirectory = new FileOutputStream(filePath1.getPath() + "/" + "FileDirectory.txt");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i("FileNotFoundException", filePath1.getPath() + "/" + "FileDirectory.txt");
        }
        if (fosDirectory == null) {
            return;
        }
        Log.i("Trying", filePath1.getPath() + "/" + "FileDirectory.txt");
        try {
            fosDirectory.write((directory + "\r\n").getBytes());
            fosDirectory.write((String.valueOf(internalExternal) + "\r\n").getBytes());
            Log.i("Closing", filePath1.getPath() + "/" + "FileDirectory.txt");
            fosDirectory.close();
        } catch (IOException e) {
            Log.i("IOException e", filePath1.getPath() + "/" + "FileDirectory.txt");
            e.printStackTrace();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; starts the arrhythmia algorithm service,
     * which stopArrhythmiaService stops.
     */
    public void startArrhythmiaService(View view) {
        startService(new Intent(getBaseContext(), ArrhythmiaAlgorithmService.class));
    }

    public void stopArrhythmiaService(View view) {
        stopService(new Intent(getBaseContext(), ArrhythmiaAlgorithmService.class));
    }

    /**
     * Switches plot display off before the ST-segment service starts; instance must already be
     * set, as in every static service helper here.
     */
    public static void startST_SegmentService() {
        okToShowPlot = false;
        instance.startService(new Intent(instance.getBaseContext(), ST_SegmentAlgorithmService.class));
    }

    public static void stopST_SegmentService() {
        instance.stopService(new Intent(instance.getBaseContext(), ST_SegmentAlgorithmService.class));
    }

    /**
     * Start and stop both use the shared HistogramService Intent, so they address the same
     * service.
     */
    public static void startHeartRateHistogramService() {
        okToShowPlot = false;
        instance.startService(HistogramService);
    }

    public static void stopHeartRateHistogramService() {
        instance.stopService(HistogramService);
    }

    public static void startGPSDataService() {
        instance.startService(new Intent(instance.getBaseContext(), GPSDataService.class));
    }

    public static void stopGPSDataService() {
        instance.stopService(new Intent(instance.getBaseContext(), GPSDataService.class));
    }

    // Microphone recording
    public static void startMICRecService() {
        instance.startService(new Intent(instance.getBaseContext(), MICRecService.class));
    }

    public static void stopMICRecService() {
        instance.stopService(new Intent(instance.getBaseContext(), MICRecService.class));
    }

    /**
     * Fills each effective limit from the user value when it is above zero, otherwise from a
     * default: resting 60, maximum 210 - 0.65*age, aerobic 75% and unaerobic 85% of maximum. Each
     * height is (bpm - 20) / 8 millimetres times pixels_per_millimetre_y, rounded by adding 0.5
     * before the cast. restingHRcalculated is set, but none of the heights is computed from it.
     */
    public static void calculateHRtresholds() {

        // call every time a threshold of any kind is changed
        // Use linear thresholds

        if(restingHR > 0) restingHRcalculated   = restingHR;
        else restingHRcalculated = 60;

        if(maximumHR > 0) maximumHRcalculated   = maximumHR;
        else maximumHRcalculated = 210 - 0.65 * age;

        if(aerobicHR > 0) aerobicHRcalculated   = aerobicHR;
        else aerobicHRcalculated = maximumHRcalculated * 0.75;

        // perus takes the height of the aerobic limit.
        perus = (int)((aerobicHRcalculated-20)/8.0*pixels_per_millimetre_y + 0.5);

        if(unaerobicHR > 0) unaerobicHRcalculated   = unaerobicHR;
        else unaerobicHRcalculated = maximumHRcalculated * 0.85;

        // aerobic takes the height of the unaerobic limit.
        aerobic = (int)((unaerobicHRcalculated-20)/8.0*pixels_per_millimetre_y + 0.5);

        // Worked example with age 40, no user limits and 16 pixels per millimetre: maximum 184 bpm
        // gives palauttava 181 (60%), perus 236 (aerobic 138), aerobic 273 (unaerobic 156.4),
        // unaerobic 310 (95%) and maxHRd 328.
        palauttava = (int)((maximumHRcalculated*0.6 - 20)/8.0*pixels_per_millimetre_y + 0.5);
        unaerobic  = (int)((maximumHRcalculated*0.95 - 20)/8.0*pixels_per_millimetre_y + 0.5);
        maxHRd  = (int)((maximumHRcalculated - 20)/8.0*pixels_per_millimetre_y + 0.5);

    }

}
