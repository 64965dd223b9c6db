package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)   // the canvas keeps what is drawn on it
public class HeartRateAnalysisTest {
    @After
    public void leave() {
        Launch.leave();
    }

    @Test
    public void drawsTheHeartRateStatisticsOfTheRecording() {
        SolvoTec activity = RecordedRoute.startWithGps();
        // Three beats at 120 bpm and two at 100 bpm after each fix
        RecordedRoute.feed(activity, 14, 500, 500, 500, 600, 600);
        SolvoTec.StatisticsButtonPressed();   // the HR/GPS statistics handler; no view calls it
        Intent route = shadowOf(activity).getNextStartedActivityForResult().intent;
        GMapViewActivity map = Robolectric.buildActivity(GMapViewActivity.class, route).setup().get();
        Intent analysis = shadowOf(map).getNextStartedActivityForResult().intent;
        HeartRateAnalysisActivity screen = Robolectric.buildActivity(HeartRateAnalysisActivity.class, analysis).setup().get();

        screen.drawView.layout(0, 0, 1280, 720);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        screen.drawView.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadow.extract(canvas);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        // Ten-beat blocks hold six beats at 120 and four at 100 bpm.
        assertTrue(texts.toString(), texts.contains("Max heart rate = 112.0 bpm"));
        assertTrue(texts.contains("Max speed = 13.3 km/h"));
        // The distribution: 5 bars per bpm from 40 bpm; the highest (120 bpm) is 0.77 of the
        // height, and 100 bpm, with 2/3 of its beats, is 2/3 of that.
        float[] tops = new float[800];
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent bar = drawn.getDrawnRect(i);
            if (bar.right - bar.left == 3) {
                tops[(int) bar.left + 1] = bar.top;
            }
        }
        assertEquals(719 - Math.round(0.77 * 720), tops[400], 0);
        assertEquals(719 - Math.round(0.77 * 720 * 2 / 3), tops[300], 0);
        assertEquals(719, tops[350], 0);
        // The curve of three-beat means, 3 px per bpm: 120, 120 and 100 bpm give 719 - 340.
        boolean curve = false;
        for (int i = 0; i < drawn.getLinePaintHistoryCount(); i++) {
            curve |= Math.abs(drawn.getDrawnLine(i).startY - 379) < 0.01;
        }
        assertTrue(curve);
    }

    @Test
    public void aZeroIntervalLeavesTheMaximumHeartRateOfTheBeats() {
        SolvoTec activity = RecordedRoute.startWithGps();
        RecordedRoute.feed(activity, 14, 500, 500, 500, 500, 500);
        SolvoTec.set_HR_data(0, true);   // a beat with an interval of zero
        SolvoTec.StatisticsButtonPressed();
        Intent route = shadowOf(activity).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(GMapViewActivity.class, route).setup();
        assertTrue(GMapViewActivity.SMSmessage, GMapViewActivity.SMSmessage.contains(" max 120.0 bpm\n"));
    }
}
