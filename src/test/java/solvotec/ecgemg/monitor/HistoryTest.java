/*
 * Walks the app's History screens as a user would. A recording made by Recording.make is found
 * through the calendar day, the folder list and the person-ID folder view, and then loaded into
 * the analysis plot. Tests that load a recording create the plot's surface, poll a static read
 * flag with sleeps, and always destroy the surface in a finally block. Other tests cover
 * day-folder labels, reading a later ECG chunk, a plot thread whose first canvas is missing, back
 * navigation, storage choice and long-press deletion by user role. Results are read from
 * SolvoTec's static fields.
 */
package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static solvotec.ecgemg.monitor.Launch.list;
import static solvotec.ecgemg.monitor.Launch.tapRow;
import static solvotec.ecgemg.monitor.Recording.tapToday;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @After
    public void leave() {
        Launch.leave();
    }

    /**
     * Five RR intervals in ms; the second, 800, is the beat the analysis starts at, read back as
     * 75 bpm.
     */
    private static final int[] RRI = {1000, 800, 750, 900, 820};

    @Test
    public void historyDayAndRecordingLoadIntoTheAnalysis() throws Exception {
        SolvoTec activity = Launch.start().get();
        File rri = Recording.make(RRI, 1, "Chest pain");
        tapRow(list(activity, R.id.initialmenu_content_frame), 1); // History
        Launch.idle(500);
        View today = tapToday(activity);
        assertEquals("1", ((TextView) today.findViewById(R.id.tv2)).getText().toString());

        ListView files = list(activity, R.id.readfile_content_frame);
        assertEquals(rri.getParentFile().getName(), files.getAdapter().getItem(1));
        WaveformView plot = (WaveformView) activity.findViewById(R.id.SignalPanel);
        plot.surfaceCreated(plot.getHolder()); // the platform's surface: the plot thread runs
        try {
            tapRow(files, 1);
            // Polls every 50 ms for up to 1200 rounds, about 60 s, until loading sets the read
            // flag.
            for (int i = 0; i < 1200 && !SolvoTec.ecg_file_was_read; i++) Thread.sleep(50);
        } finally {
            // Inside finally, so the surface is always torn down, even when the tap or the wait
            // throws.
            plot.surfaceDestroyed(plot.getHolder());
        }
        Launch.idle(200);

        assertEquals(73, SolvoTec.inFragment);
        assertEquals(RRI.length, SolvoTec.MainBeatiBeat);
        // Each stored interval is masked to 16 unsigned bits before it is compared with the value
        // that was written.
        for (int i = 0; i < RRI.length; i++) assertEquals(RRI[i], SolvoTec.MainBeatRRI_vector[i] & 0xFFFF);
        // The ECG file holds two bytes per sample, so half its length is the sample count; the
        // save index is the last sample's position, one less.
        int samples = (int) (new File(rri.getPath().replace("_rri.txt", "_ecg.txt")).length() / 2);
        assertEquals(samples - 1, SolvoTec.MainBeat_save_data_index);
        // Spot-checks every 97th loaded sample against the value Recording wrote there.
        for (int k = 0; k < samples; k += 97) assertEquals(Recording.sample(k), SolvoTec.MainBeatECG[k]);
        // One position is stored for each beat; the second, at index 1, lies at 60.1001 degrees.
        assertEquals(RRI.length, SolvoTec.MainBeatiGPS);
        assertEquals(60.1001, SolvoTec.latitude_vector[1], 1e-7);

        // The analysis starts at beat 1; a touch on the plot shows its heart rate, 60000/800 ms.
        plot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals("75", SolvoTec.heartRatetextView.getText().toString());
        assertEquals(View.VISIBLE, SolvoTec.heartRatetextView.getVisibility());
        SolvoTec.hrHandler.sendEmptyMessage(SolvoTec.HR); // as a sweep of the plot updates the readouts
        Launch.idle(10);
        assertTrue(SolvoTec.annotationTextView.getText().toString().contains("Chest pain"));
    }

    @Test
    public void dayListShowsAFolderWithAShortNameAfterItsDashInFull() throws Exception {
        SolvoTec activity = Launch.start().get();
        File rri = Recording.make(RRI, -1, "");
        // The day is the leading part of the recording folder's name, as long as the yyyy_MM_dd
        // pattern.
        String day = rri.getParentFile().getName().substring(0, "yyyy_MM_dd".length());
        // A sibling folder with the same day and a short "-run" suffix must be listed under its
        // whole name.
        assertTrue(new File(rri.getParentFile().getParentFile(), day + "-run").mkdir()); // a folder of the user's
        tapRow(list(activity, R.id.initialmenu_content_frame), 1); // History
        Launch.idle(500);
        tapToday(activity);

        ListView files = list(activity, R.id.readfile_content_frame);
        assertEquals(day + "-run", ((TextView) Launch.row(files, 1).findViewById(R.id.label)).getText().toString());
        // A recording folder's row shows the five characters after the day and its dash, with
        // underscores as colons, so a name ending "-10_00_" reads "10:00".
        assertEquals(rri.getParentFile().getName().substring(day.length() + 1, day.length() + 6).replace("_", ":"),
                ((TextView) Launch.row(files, 2).findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void secondEcgChunkLoadsFromAPersonFolderWithADotInItsName() throws Exception {
        SolvoTec activity = Launch.start().get();
        // The recording sits in a person folder with a dot in its name, beside its first ECG file
        // and a chunk file whose name ends in 001.
        File folder = new File(Environment.getExternalStorageDirectory(), "Beat2Phone/Recordings/j.doe/2024_05_02-10_00_");
        folder.mkdirs();
        File ecg = new File(folder, "2024_05_02-10_00__ecg.txt");
        Files.write(ecg.toPath(), new byte[] {0x03, (byte) 0xE8});
        // The chunk's four bytes are the big-endian 16-bit samples 500 and 512 that the assertions
        // expect at positions 0 and 1.
        Files.write(new File(folder, "2024_05_02-10_00__ecg001.txt").toPath(), new byte[] {0x01, (byte) 0xF4, 0x02, 0x00});
        SolvoTec.MainBeatecgAnalysisFile = ecg; // as loading the recording leaves it
        SolvoTec.inFileChannelFormat = true;
        SolvoTec.splittedECGfiles = true;
        SolvoTec.oldExt = ".";
        SolvoTec.pulseTransitTimeIsAvailable = false;
        SolvoTec.wanted_ecg_range = 2; // the analysis moved into the second chunk
        SolvoTec.ecg_file_was_read = false;
        SolvoTec.__run = true;
        WaveformView plot = (WaveformView) activity.findViewById(R.id.SignalPanel);
        plot.surfaceCreated(plot.getHolder());
        try {
            // Up to 200 polls of 50 ms, about 10 s, for the chunk to be read once the surface
            // exists.
            for (int i = 0; i < 200 && !SolvoTec.ecg_file_was_read; i++) Thread.sleep(50);
        } finally {
            plot.surfaceDestroyed(plot.getHolder());
        }

        // Index 1 means two samples were loaded, and both come from the chunk file.
        assertEquals(1, SolvoTec.MainBeat_save_data_index);
        assertEquals(500, SolvoTec.MainBeatECG[0]);
        assertEquals(512, SolvoTec.MainBeatECG[1]);
    }

    @Test
    public void plotDrawsOnceTheSurfaceGivesACanvas() throws Exception {
        SolvoTec activity = Launch.start().get();
        AtomicInteger posted = new AtomicInteger();
        // A surface that is not ready at first: its first lock gives no canvas.
        SurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder() {
            private int locks;

            @Override
            public Canvas lockCanvas(Rect dirty) {
                // The first lock returns null; later locks return a 100 x 100 bitmap canvas, so
                // any post shows the thread got past the null and drew.
                return locks++ == 0 ? null : new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                posted.incrementAndGet();
            }
        };
        // Runs the plot thread directly on the fake holder, outside the view's own surface
        // callbacks.
        WaveformPlotThread thread = new WaveformPlotThread(surface, (WaveformView) activity.findViewById(R.id.SignalPanel));
        thread.setRunning(true);
        thread.start();
        // Waits up to about 2 s for a first post; stopping and joining the thread before the
        // assert keeps it from outliving the test.
        for (int i = 0; i < 200 && posted.get() == 0; i++) Thread.sleep(10);
        thread.setRunning(false);
        thread.join();
        assertTrue(posted.get() > 0);
    }

    @Test
    public void folderViewWalksIntoFoldersAndBackUp() throws Exception {
        SolvoTec activity = Launch.start().get();
        File rri = Recording.make(RRI, -1, "");
        tapRow(list(activity, R.id.initialmenu_content_frame), 1);
        Launch.idle(500);
        SolvoTec.personIDtextView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Launch.idle(100);
        tapRow(list(activity, R.id.read_person_id_content_frame), 1); // Folder & File View
        Launch.idle(100);

        // The paths shown below Beat2Phone/Recordings at each level: the top, the nnn folder, then
        // the recording's folder; rows holds the item expected at index 1 on each level.
        String[] walk = {"", "/nnn", "/nnn/" + rri.getParentFile().getName()};
        String[] rows = {"nnn", rri.getParentFile().getName(), rri.getName()};
        for (int level = 0; level < walk.length; level++) {
            assertEquals(level, ReadFileFragment.level);
            assertEquals("/Beat2Phone/Recordings" + walk[level], ReadFileFragment.FolderFileText.getText().toString());
            ListView files = list(activity, R.id.readfile_content_frame);
            assertEquals(rows[level], files.getAdapter().getItem(1));
            if (level < 2) tapRow(files, 1);
        }
        // Back goes up one level at a time and restores both the path text and the list at each
        // step.
        for (int level = 1; level >= 0; level--) {
            activity.onBackPressed();
            assertEquals(level, ReadFileFragment.level);
            assertEquals("/Beat2Phone/Recordings" + walk[level], ReadFileFragment.FolderFileText.getText().toString());
            assertEquals(rows[level], list(activity, R.id.readfile_content_frame).getAdapter().getItem(1));
        }
        activity.onBackPressed(); // at the top, back closes the list
        Launch.idle(100);
        assertEquals(73, SolvoTec.inFragment);
    }

    @Test
    public void personIdListWithExtSdChosenAndNoCardListsPrimaryStorage() throws Exception {
        SolvoTec activity = Launch.start().get();
        Recording.make(RRI, -1, "");
        tapRow(list(activity, R.id.initialmenu_content_frame), 1);
        Launch.idle(500);
        // extSD was chosen while a card was in, and the card is out now (this device has none).
        SolvoTec.useExternalSD = true;
        SolvoTec.personIDtextView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Launch.idle(100);
        // With no card present, the person-ID list still shows the primary storage's nnn folder as
        // its third item.
        assertEquals("nnn", list(activity, R.id.read_person_id_content_frame).getAdapter().getItem(2));
        tapRow(list(activity, R.id.read_person_id_content_frame), 1); // the folder view of the recordings
        assertEquals("nnn", list(activity, R.id.readfile_content_frame).getAdapter().getItem(1));
    }

    @Test
    public void longPressDeletesForProfessionalsAndNotForPatients() throws Exception {
        SolvoTec activity = Launch.start().get();
        File folder = Recording.make(RRI, -1, "").getParentFile();
        tapRow(list(activity, R.id.initialmenu_content_frame), 1);
        Launch.idle(500);
        tapToday(activity);
        ListView files = list(activity, R.id.readfile_content_frame);
        // A handled long press opens a dialog whose neutral button deletes the folder, after which
        // the list is left with a single row.
        assertTrue(longPress(files, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Launch.idle(100);
        assertFalse(folder.exists());
        assertEquals(1, files.getAdapter().getCount());

        // Patient use: the settings menu hides its switch (row 11 is blank), so the flag is set here.
        folder = Recording.make(RRI, -1, "").getParentFile();
        SolvoTec.user_is_patient = true;
        activity.onBackPressed(); // back to the calendar
        Launch.idle(500);
        tapToday(activity);
        // For a patient the long press is not handled, and the folder stays on disk.
        assertFalse(longPress(list(activity, R.id.readfile_content_frame), 1));
        assertTrue(folder.exists());
        activity.onBackPressed(); // the list's fragment is SolvoTec's static one: leave it removed
        Launch.idle(500);
    }

    /**
     * Calls the list's long-click listener directly with the row's child view and returns whether
     * it handled the press.
     */
    private static boolean longPress(ListView list, int row) {
        return list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
    }

    @Test
    public void storageChoiceWithoutASecondVolumeKeepsThePrimaryOne() {
        Launch.start();
        // Only the primary volume is mounted, so the storage check returns its path and the
        // external-SD flag stays off.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the primary volume alone
        assertEquals(Environment.getExternalStorageDirectory().getPath(), SolvoTec.getExternalStorageTest());
        assertFalse(SolvoTec.useExternalSD);
    }
}
