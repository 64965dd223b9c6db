/*
 * Loads a synthetic recording made from interval lists with Recording.make and Recording.load,
 * then works the analysis view's tools. Touch events go to the signal panel and clicks go to its
 * buttons. Results are read back from SolvoTec's static fields and text views. dragEcg and
 * longPress turn sample counts and plot coordinates into gestures, and both idle afterwards before
 * the next step.
 */
package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The analysis view's tools on a recording loaded from the history (its monitor samples at 528 Hz). */
@RunWith(RobolectricTestRunner.class)
public class AnalysisToolsTest {
    @After
    public void leave() {
        Launch.leave();
    }

    /** Beats 5..8 (800, 500, 1000, 810 ms) hold an extra beat: short, long, short. */
    private static final int[] RRI = {1000, 800, 750, 900, 820, 800, 500, 1000, 810, 790, 800, 830};

    private SolvoTec app;
    private View plot;

    /**
     * make gets −1 and an empty text here, where the annotation test passes a beat and its text.
     * plot holds the signal panel that every gesture targets.
     */
    private void loaded() throws Exception {
        app = Launch.start().get();
        Recording.make(RRI, -1, "");
        Recording.load(app);
        plot = app.findViewById(R.id.SignalPanel);
    }

    @Test
    public void intervalButtonsMeasureBetweenTheMarkedSamples() throws Exception {
        loaded();
        app.findViewById(R.id.intervalsButton).performClick();
        assertEquals(View.VISIBLE, app.findViewById(R.id.onsetPButton).getVisibility());
        // From T end back: QRS end 160 samples before, QRS onset 45 more, P end 45, P onset 60.
        int[] back = {0, 160, 45, 45, 60};
        int[] buttons = {R.id.endTButton, R.id.endQRSButton, R.id.onsetQRSButton, R.id.endPButton, R.id.onsetPButton};
        // The marker starts at the T end. Each drag moves it back, and each button then stamps the
        // point under it.
        int endT = SolvoTec.analysis_mista;
        for (int i = 0; i < buttons.length; i++) {
            dragEcg(back[i]);
            app.findViewById(buttons[i]).performClick();
            Launch.idle(10);
        }
        // 0 + 160 + 45 + 45 + 60 = 310 samples back in all.
        assertEquals(endT - 310, SolvoTec.analysis_mista);
        // At 528 Hz: P is 60 samples ≈ 114 ms, PR is 105 ≈ 199 ms, QRS is 45 ≈ 85 ms and ST is 160
        // ≈ 303 ms. QT is 205 samples ≈ 388 ms, and 388 / √0.8 ≈ 434.
        assertEquals("P  114 ms", text(R.id.durationPTextView));
        assertEquals("PR  199 ms", text(R.id.intervalPRTextView));
        assertEquals("QRS  85 ms", text(R.id.durationQRSTextView));
        assertEquals("ST    303 ms", text(R.id.intervalSTTextView));
        assertEquals("QTc  434 ms", text(R.id.QTcTextView)); // QT 388 ms over the root of RR 0.8 s
    }

    @Test
    public void twoLongPressesMarkBeatsAndShowTheirHrvAndFft() throws Exception {
        loaded();
        longPress(30); // far left on the HR time axis: the first beat
        longPress(310); // far right: the last beat
        // The two marks land on beat 1 and on the last beat, index 11.
        assertEquals(1, SolvoTec.marker1_index);
        assertEquals(RRI.length - 1, SolvoTec.marker2_index);
        assertEquals(View.VISIBLE, SolvoTec.FFTtextView.getVisibility());
        String text = SolvoTec.FFTtextView.getText().toString();
        // 1000 ms is 60 bpm and 500 ms is 120 bpm. RMSSD 202.1 equals √(449300 / 11), taken over
        // the 11 successive differences of all twelve intervals.
        String[] lines = {"HRave = 77.0   +- 14.5 bpm", "HRmin = 60 HRmax = 120", "Beats  = 11",
            "Extras\u2191\u2193 = 1", "Extras\u2193   = 0", "RMSSD =202.1 ms", "FFT max = "};
        // Each entry must follow a CRLF and two spaces, so the check fixes the layout as well as
        // the numbers.
        for (String line : lines) assertTrue(text, text.contains("\r\n  " + line));
    }

    @Test
    public void ecgFlingSweepsMarkersBAndCWithTheEcg() throws Exception {
        loaded();
        // Offsets of markers B and C from the main marker, which the fling must leave unchanged.
        int b = SolvoTec.analysis_mistaB - SolvoTec.analysis_mista;
        int c = SolvoTec.analysis_mistaC - SolvoTec.analysis_mista;
        int start = SolvoTec.analysis_mista;
        long t = SystemClock.uptimeMillis();
        plot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 200, 0));
        Thread.sleep(20); // the fling's speed is taken from the clock
        // A 200 px swipe to the left in 20 ms.
        plot.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 200, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(WaveformView.width, WaveformView.height, Bitmap.Config.ARGB_8888));
        // Five frames, each drawn after 20 ms, which gives the fling time to move the marker.
        for (int frame = 0; frame < 5; frame++) {
            Thread.sleep(20);
            ((WaveformView) plot).PlotPoints(canvas); // each frame of the plot thread sweeps on
        }
        // The leftward fling moves the marker to later samples.
        assertTrue(SolvoTec.analysis_mista > start);
        assertEquals(b, SolvoTec.analysis_mistaB - SolvoTec.analysis_mista);
        assertEquals(c, SolvoTec.analysis_mistaC - SolvoTec.analysis_mista);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy canvas draws no pixels into a bitmap
    public void millimetrePaperIsSavedAsPngAndMailed() throws Exception {
        loaded();
        SolvoTec.MmPaperButton.performClick(); // the paper view
        SolvoTec.MmPaperButton.performClick(); // send it
        // Time for the save and the share to happen before the chooser intent is read.
        Launch.idle(600);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("image/png", mail.getType());
        File png = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "solvotecECG.png"), png);
        Bitmap paper;
        try (FileInputStream in = new FileInputStream(png)) {
            paper = BitmapFactory.decodeStream(in);
        }
        assertEquals(2560, paper.getWidth());
        assertEquals(1550, paper.getHeight());
        assertEquals(Color.rgb(0xFF, 0x7F, 0x00), paper.getPixel(2559, 700)); // the grid's right edge line
    }

    @Test
    public void annotationRemovedInAnalysisIsGoneFromTheFileAndTheBeat() throws Exception {
        app = Launch.start().get();
        // Beat 1 carries the annotation "Chest pain". The made file's folder also holds its
        // annotation file.
        File folder = Recording.make(RRI, 1, "Chest pain").getParentFile();
        // The recording's annotation file, found by its "_ant.txt" suffix.
        File ant = folder.listFiles((dir, name) -> name.endsWith("_ant.txt"))[0];
        Files.write(ant.toPath(), "3## 12:00:03Dizzy \"\r\n".getBytes(), StandardOpenOption.APPEND); // a second event
        Recording.load(app);
        plot = app.findViewById(R.id.SignalPanel);
        dragEcg(10); // still beat 1, whose annotation shows
        assertTrue(SolvoTec.annotationTextView.getText().toString().contains("Chest pain"));
        SolvoTec.annotationTextView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Remove annotation
        Launch.idle(100);
        // Only the appended event is left in the file.
        assertEquals(List.of("3## 12:00:03Dizzy \""), Files.readAllLines(ant.toPath()));
        // Beat 1's interval has gone back to its plain value, with no flag bits.
        assertEquals(RRI[1], SolvoTec.MainBeatRRI_vector[1]);
        // Beat 3 keeps bit 27 set above its 900 ms interval.
        assertEquals(1 << 27 | RRI[3], SolvoTec.MainBeatRRI_vector[3]); // the other event, now the first
        assertEquals("", SolvoTec.annotationTextView.getText().toString());
    }

    /** Drags the ECG right by the width of the given samples: the marker line moves that many samples back. */
    private void dragEcg(int samples) {
        if (samples == 0) return;
        // Samples become pixels through ecgTimeScale, starting from x = 20. For example, 160
        // samples at a scale of 2 end the drag at x = 340.
        float x = 20 + (float) (samples * SolvoTec.ecgTimeScale);
        long t = SystemClock.uptimeMillis();
        plot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
        plot.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 200, 0));
        plot.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 200, 0));
        // Idles 400 ms so the drag takes effect before the next button press.
        Launch.idle(400);
    }

    /** A long press at x on the plot's bottom strip (its HR time axis). */
    private void longPress(float x) {
        long t = SystemClock.uptimeMillis();
        // Five pixels above the plot's bottom edge, inside the HR time axis strip.
        float y = WaveformView.height - 5;
        plot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1000 ms of clock time before release makes the press a long press.
        Launch.idle(1000);
        plot.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Launch.idle(400);
    }

    private String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }
}
