/*
 * Drives the app through Robolectric as a user would: EcgDevice bonds a simulated classic monitor,
 * the settings list picks it, a synthetic stream is fed to it, and the recording is stopped. The
 * analysis then runs from settings-menu rows, and the results are read back from SolvoTec's static
 * fields. Services the app starts are not run on their own: runService takes the matching start
 * intent from the queue and runs it, so a test ticks its menu row before calling runService. The
 * orthostatic tests move the clock with Launch.idle so that beats arrive at fixed offsets from the
 * test's start, and each audio cue is checked after such a beat.
 */
package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    /**
     * JUnit runs this after each test, failing ones included, so Launch.leave is never skipped.
     */
    @After
    public void leave() {
        Launch.leave();
    }

    /**
     * Every monitor bonded in this class uses this address.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void statisticsGiveTheHeartRateHistogramAndEnergyOfTheRecording() throws Exception {
        // The inner call adds 300 intervals of 1000 ms and the outer call adds 400 of 750 ms. That
        // is 300 s at 60 bpm and 300 s at 80 bpm, the five minutes each that the energy figure
        // below assumes.
        SolvoTec app = recordAndAnalyse(rri(rri(new EcgDevice(), 1000, 300), 750, 400));
        menuRow(7); // Statistics
        // The menu row's tick is what queues this service's start intent. Without it runService
        // runs past the end of the queue and fails on a null intent.
        runService(HeartRateHistogramService.class);

        // Quarter-bpm bins from 10 bpm: 60 bpm is bin 200, 80 bpm bin 280; bin 0 holds the peak.
        assertEquals(300, SolvoTec.HR_distribution_vector[200]);
        // 750 ms is 80 bpm, and (80 − 10) × 4 = 280. For the 1000 ms beats, (60 − 10) × 4 = 200.
        assertEquals(400, SolvoTec.HR_distribution_vector[280]);
        // Bin 0 equals the larger of the two counts, 400 rather than 300.
        assertEquals(400, SolvoTec.HR_distribution_vector[0]);
        // Default profile (second set, 80 kg, rest 60, max 180): 5 min at 60 bpm (heart rate
        // reserve 0) and 5 min at 80 bpm (reserve 1/6), in kcal/min.
        double at60 = 0.449 + 0.00743 * 80;
        // At 80 bpm the reserve is (80 − 60) / (180 − 60) = 1/6, which scales both the 6.27 term
        // and the 0.1-per-kg term. This gives about 3.422 kcal/min against 1.043 at 60 bpm.
        double at80 = 0.449 + 6.27 / 6 + 0.00743 * 80 + 0.1 / 6 * 80;
        // 5 × 1.043 + 5 × 3.422 ≈ 22.33, rounded to 22 kcal.
        assertEquals(Math.round(5 * at60 + 5 * at80), SolvoTec.energyConsumed);
        // The value is matched between newlines so that it cannot match inside some other drawn
        // number.
        assertTrue(plotTexts(app).contains("\n" + SolvoTec.energyConsumed + " kcal\n"));
    }

    @Test
    public void stSegmentsOfARecordedEcg() throws Exception {
        // 20 beats, 800 ms apart, with the ST segment held at level 150.
        EcgDevice ecg = new EcgDevice().st(150).beats(20, 800);
        recordAndAnalyse(ecg);
        menuRow(4); // ST segments
        runService(ST_SegmentAlgorithmService.class);

        assertTrue(SolvoTec.STsegmentIsAnalysed);
        // 800 ms converted to samples at EcgDevice.RATE and rounded to the nearest whole sample.
        // Beat k's interval ends at R peak k + 1.
        int period = (int) Math.round(800 * EcgDevice.RATE / 1000);
        // The loop is bounded by the app's own beat count, not by the 20 beats generated.
        for (int beat = 0; beat < SolvoTec.MainBeatiBeat; beat++) {
            int r = (beat + 1) * period + 10; // the R peak that this beat's interval ends at
            assertEquals(r - 11, SolvoTec.onQpointIndex_vector[beat]); // before the R wave's rise
            assertEquals(r + 10, SolvoTec.JpointIndex_vector[beat]); // where it meets the ST level
            assertEquals(150, SolvoTec.STlevel_vector[beat]);
        }
    }

    @Test
    public void arrhythmiaServiceMarksTheExtraBeatOfAShortLongShortRun() throws Exception {
        // Four 800 ms beats, then 500, 1100, 800, 800, 500, 800, then three more of 800 ms below.
        // The short-long-short run starts at index 4. The later 500 at index 8 is followed by an
        // ordinary 800, so it is not marked.
        EcgDevice stream = rri(new EcgDevice(), 800, 4).rri(500).rri(1100).rri(800).rri(800).rri(500).rri(800);
        SolvoTec app = recordAndAnalyse(rri(stream, 800, 3));
        app.startArrhythmiaService(null);
        runService(ArrhythmiaAlgorithmService.class);
        // Stopping here is what puts the service on the stopped queue read below.
        app.stopArrhythmiaService(null);

        for (int beat = 0; beat < SolvoTec.MainBeatiBeat; beat++) {
            // A marked beat shows as a negative value, so the sign carries the mark. Only index 4
            // may have it.
            assertEquals("beat " + beat, beat == 4, SolvoTec.MainBeatRRI_vector[beat] < 0);
        }
        // Masking to the low 16 bits removes the mark and gives back the original 500 ms.
        assertEquals(500, SolvoTec.MainBeatRRI_vector[4] & 0xFFFF);
        assertEquals(ArrhythmiaAlgorithmService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void orthostaticTestPlaysItsCuesAndAppendsItsResults() throws Exception {
        // Every media source gets a length of 1000 ms and no preparation delay, so each cue starts
        // playing without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SolvoTec app = Launch.start().get();
        BluetoothDevice monitor = startOrthostaticTest(app);
        // All phase times below are offsets from this moment.
        long start = SystemClock.elapsedRealtime();
        assertEquals(R.raw.satakielia, playing()); // lie down

        // A phase's cue is checked only after a beat past that phase's end has been fed.
        beatsAt(monitor, start + 150_000, 1000, 1000, 1000, 1000);
        beatsAt(monitor, start + 305_000, 1000);
        assertEquals(R.raw.satakielib, playing()); // stand up
        // Standing beats. The one 790 ms interval gives the standing RMSSD.
        beatsAt(monitor, start + 450_000, 750, 750, 790, 750);
        beatsAt(monitor, start + 545_000, 750);
        assertEquals(R.raw.satakielia, playing()); // lie down
        beatsAt(monitor, start + 700_000, 1000, 1020, 1000, 1000);
        // The files are still open during the last lying phase. The final beat closes them.
        assertTrue(SolvoTec.files_are_open);
        beatsAt(monitor, start + 785_000, 1000);
        assertEquals(R.raw.satakielib, playing()); // done

        assertFalse(SolvoTec.files_are_open);
        assertFalse(SolvoTec.wants_to_see_orto);
        // subList(2, 8) skips the file's first two entries and takes the three HR and RMSSD pairs.
        List<String> orto = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Beat2Phone/Orto/OrtoData.txt").toPath());
        // Lying: HR, RMSSD; lying again; standing (the phases' beats after their first 2 minutes).
        assertEquals(List.of("60.0", "0.0", "59.7", "14.1", "79.0", "28.3"), orto.subList(2, 8));
        assertTrue(SolvoTec.ortoText.contains("79.0"));

        // Still connected, not recording: the notice flashes for 700 ms every 4000 samples.
        EcgDevice.feed(monitor, flat(4000).bytes());
        assertEquals(View.VISIBLE, SolvoTec.SolvotecView.getVisibility());
        assertEquals(app.getString(R.string.NOT_RECORDING).trim(), SolvoTec.SolvotecView.getText().toString().trim());
        // Checked after 700 ms of clock time, the end of the notice's flash.
        Launch.idle(700);
        assertEquals(View.GONE, SolvoTec.SolvotecView.getVisibility());
    }

    @Test
    public void orthostaticResultsThatCannotBeSavedEndTheTestWithoutACrash() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SolvoTec app = Launch.start().get();
        File orto = new File(Environment.getExternalStorageDirectory(), "Beat2Phone/Orto");
        orto.getParentFile().mkdirs();
        // With a file at the folder's path, the Orto folder cannot be created.
        assertTrue(orto.createNewFile()); // a file where the folder goes: no results file can be made
        BluetoothDevice monitor = startOrthostaticTest(app);
        long start = SystemClock.elapsedRealtime();
        // Two 1000 ms beats at each phase boundary the first test uses, which carry the test
        // through all of its phases.
        for (long at : new long[] {150_000, 305_000, 450_000, 545_000, 700_000, 785_000}) {
            beatsAt(monitor, start + at, 1000, 1000);
        }
        // Both flags are cleared even though saving failed, so the test still ends normally.
        assertFalse(SolvoTec.wants_to_see_orto);
        assertFalse(SolvoTec.files_are_open);
    }

    @Test
    public void monitorAccelerationGivesStepsAndCadenceAndPressureAltitude() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        // The pressure sensor is registered before Launch.start, ahead of anything the app looks
        // up at launch.
        shadowOf(sensors).addSensor(pressure);
        SolvoTec app = Launch.start().get();
        BluetoothDevice monitor = EcgDevice.bond(ADDRESS, "ECG 4455");
        EcgDevice.pick(app, 16, monitor);
        EcgDevice.await(() -> SolvoTec.BT2_connected);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SolvoTec.MenuButton.performClick();
        Launch.idle(100);
        menuRow(6); // location: the walking view

        // Walking: x swings ±500 in strides of 20 samples, 36 strides, a pause, 4 more.
        long before1 = System.currentTimeMillis();
        EcgDevice.feed(monitor, walk(720).bytes());
        long after1 = System.currentTimeMillis();
        // A one-second pause between the two parts gives the cadence a span long enough to
        // measure.
        Thread.sleep(1000);
        long before2 = System.currentTimeMillis();
        EcgDevice.feed(monitor, walk(80).bytes());
        long after2 = System.currentTimeMillis();
        // 720 / 20 + 80 / 20 = 40 strides, and 37 are counted.
        assertEquals(37, SolvoTec.N_Steps); // one a stride, the first three in the filter's settling
        // Cadence: 4 steps over the time from the 32nd step (first part) to the 36th (second part).
        int cadence = Integer.parseInt(SolvoTec.xCadence_text);
        // Four steps over a span in ms gives 4 × 60000 / span = 240000 / span steps a minute. The
        // span lies between before2 − after1 and after2 − before1, so the cadence lies between the
        // two quotients; the +1 allows for integer rounding.
        assertTrue(cadence >= 240000 / (after2 - before1) && cadence <= 240000 / (before2 - after1) + 1);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[] {1013.25f}).build());
        // The first reading is 1013.25, standard sea-level pressure. The second is 12 hPa lower,
        // and the asserted altitude is for that drop.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[] {1001.25f}).build());
        assertEquals(103.4, SolvoTec.m_altitude, 0.1);
    }

    @Test
    public void longSilenceBringsTheNoHeartRateDialogAndOkResetsTheCount() throws Exception {
        SolvoTec app = Launch.start().get();
        BluetoothDevice monitor = EcgDevice.bond(ADDRESS, "ECG 4455");
        EcgDevice.pick(app, 16, monitor);
        EcgDevice.await(() -> SolvoTec.BT2_connected);
        // The sample count is 66 × EcgDevice.RATE, truncated to an int.
        EcgDevice.feed(monitor, flat((int) (66 * EcgDevice.RATE)).bytes()); // 66 s without a beat
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.HR_cannot) + "\r\n" + app.getString(R.string.check_electrodes),
                shadowOf(dialog).getMessage().toString());
        assertEquals(21, SolvoTec.numberOfNonArrivedRRI);
        // The dialog's positive button is its OK. Pressing it clears both the missing-interval
        // count and the dialog flag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle(10);
        assertFalse(dialog.isShowing());
        assertEquals(0, SolvoTec.numberOfNonArrivedRRI);
        assertFalse(SolvoTec.nonArrivedRRIdialogOn);
    }

    /**
     * As a user: the README's start, the monitor picked in settings, its stream recorded, stop;
     * then the recording in the analysis view, as the recordings browser hands it over, and the
     * settings menu open on it.
     */
    private static SolvoTec recordAndAnalyse(EcgDevice stream) throws Exception {
        SolvoTec app = Launch.start().get();
        BluetoothDevice monitor = EcgDevice.bond(ADDRESS, "ECG 4455");
        EcgDevice.pick(app, 16, monitor);
        EcgDevice.await(() -> SolvoTec.BT2_connected);
        EcgDevice.feed(monitor, stream.bytes());
        // Stopping ends the recording that picking the monitor started.
        stop();
        SolvoTec.detachInitialMenuFragment();
        SolvoTec.detachReadFileFragment();
        SolvoTec.MenuButton.performClick();
        // The menu is open when this returns, ready for menuRow to tick a row.
        Launch.idle(100);
        return app;
    }

    /** Stop, and yes: the recording ends, the initial menu shows. */
    /** The classic monitor, then stop; then the settings menu's orthostatic test, which records. */
    private static BluetoothDevice startOrthostaticTest(SolvoTec app) throws Exception {
        BluetoothDevice monitor = EcgDevice.bond(ADDRESS, "ECG 4455");
        EcgDevice.pick(app, 16, monitor);
        EcgDevice.await(() -> SolvoTec.BT2_connected);
        stop();
        ShadowBluetoothDevice.reset(); // the monitor's next socket
        ListView initial = app.findViewById(R.id.initialmenu_content_frame).findViewById(R.id.list);
        initial.performItemClick(null, 2, 2); // Settings
        Launch.idle(100);
        MenuListFragment.listview2.performItemClick(null, 13, 13); // Orthostatic test
        // The test has started once its files are open, and the callers' phase offsets count from
        // here.
        EcgDevice.await(() -> SolvoTec.files_are_open);
        return monitor;
    }

    private static void stop() {
        // Stop asks for confirmation, and the latest dialog's positive button answers yes.
        SolvoTec.StopButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle(100);
    }

    /** Ticks a row of the open settings menu and closes the menu. */
    private static void menuRow(int row) {
        MenuListFragment.listview2.performItemClick(null, row, row);
        SolvoTec.MenuButton.performClick();
        Launch.idle(100);
    }

    /**
     * Baseline-only ECG samples with no beats, as many as asked.
     */
    private static EcgDevice flat(int samples) {
        EcgDevice stream = new EcgDevice();
        for (int i = 0; i < samples; i++) stream.ecg(EcgDevice.BASELINE);
        return stream;
    }

    /**
     * Accelerometer samples: x is a sine of amplitude 500 with a period of 20 samples, and y and z
     * stay fixed. For example, n = 5 gives x = 500 and n = 15 gives −500; one period is one
     * stride.
     */
    private static EcgDevice walk(int samples) {
        EcgDevice stream = new EcgDevice();
        for (int n = 0; n < samples; n++) stream.acc((int) Math.round(500 * Math.sin(2 * Math.PI * n / 20)), -50, 980);
        return stream;
    }

    /**
     * Appends the same interval `times` times and returns the same stream, so calls can be nested
     * as in the first test.
     */
    private static EcgDevice rri(EcgDevice stream, int ms, int times) {
        for (int i = 0; i < times; i++) stream.rri(ms);
        return stream;
    }

    /** The monitor's RR intervals at elapsedRealtime time. */
    private static void beatsAt(BluetoothDevice monitor, long time, int... rri) throws Exception {
        // Advances the clock to the target time. Callers pass targets in increasing order, so this
        // difference stays positive.
        Launch.idle(time - SystemClock.elapsedRealtime());
        EcgDevice stream = new EcgDevice();
        for (int ms : rri) stream.rri(ms);
        EcgDevice.feed(monitor, stream.bytes());
    }

    /**
     * Asserts that a cue is playing and returns its raw resource id, for comparison with R.raw.
     */
    private static int playing() {
        assertTrue(SolvoTec.mediaPlayer.isPlaying());
        return shadowOf(SolvoTec.mediaPlayer).getSourceResId();
    }

    /** Android's part: runs the service that the app started. */
    private static <T extends Service> T runService(Class<T> service) {
        Intent intent;
        // Skips start intents for other service classes until it finds the wanted one. It fails on
        // a null intent if that one was never started.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        // Creates the service and starts it with the found intent, using flags 0 and start id 1,
        // then returns the instance.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** The texts that the plot draws in one frame. */
    private static String plotTexts(SolvoTec app) {
        StringBuilder texts = new StringBuilder();
        // drawText on this canvas records each string and a newline instead of drawing, so one
        // frame's labels can be searched. The bitmap is only there to back the canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1200, 700, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.append(text).append('\n');
            }
        };
        ((WaveformView) app.findViewById(R.id.SignalPanel)).PlotPoints(canvas);
        return texts.toString();
    }
}
