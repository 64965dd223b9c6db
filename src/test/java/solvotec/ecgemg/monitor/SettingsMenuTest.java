/*
 * Drives the settings menu under Robolectric through SolvoTec's static flags and the tick
 * drawables of the row views. One test flips the HR row by its tick icon and back by a row tap;
 * the other checks that during a recording rows 4 and 7 stay off and files stay open.
 */
package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings menu: each row toggles its flag with its tick, or runs its action. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    @After
    public void leave() {
        Launch.leave();
    }


    /**
     * Taps row 2 of the initial menu, then returns the list shown in the menu frame.
     */
    static ListView openSettings(SolvoTec app) {
        Launch.tapRow(Launch.list(app, R.id.initialmenu_content_frame), 2);
        return Launch.list(app, R.id.menulist_content_frame);
    }

    /**
     * Robolectric's shadow gives the resource the tick's drawable was made from, so the checks
     * compare R.drawable ids.
     */
    private static int tick(ListView menu, int row) {
        ImageView tick = (ImageView) menu.getChildAt(row).findViewById(R.id.righticon);
        return shadowOf(tick.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowTogglesItsFlagAndTick() {
        SolvoTec app = AsUser.launch();
        ListView menu = openSettings(app);
        assertEquals(72, SolvoTec.inFragment);
        assertEquals("   HR", ((TextView) menu.getChildAt(2).findViewById(R.id.label)).getText().toString());
        // Expectations are relative to the starting flag, so the test passes whichever way the HR
        // flag starts; after the two toggles, flag and tick must match their start again.
        boolean before = SolvoTec.showHRchecked;
        int tickBefore = tick(menu, 2);

        menu.getChildAt(2).findViewById(R.id.righticon).performClick();
        assertEquals(!before, SolvoTec.showHRchecked);
        assertEquals(before ? R.drawable.checkbox_empty : R.drawable.checkbox_tick, tick(menu, 2));

        Launch.tapRow(menu, 2);
        assertEquals(before, SolvoTec.showHRchecked);
        assertEquals(tickBefore, tick(menu, 2));
    }

    @Test
    public void duringRecordingSTSegmentsAndStatisticsStayOff() {
        AsUser.startRecording(false);
        SolvoTec.MenuButton.performClick();
        Launch.idle(100);
        ListView menu = Launch.list(SolvoTec.instance, R.id.menulist_content_frame);
        // Tapping these rows during a recording must leave both flags off.
        Launch.tapRow(menu, 4);
        Launch.tapRow(menu, 7);
        assertFalse(SolvoTec.showSTsegmentAnalysis);
        assertFalse(SolvoTec.showHeartRateHistogram);
        assertEquals(R.drawable.checkbox_empty, tick(menu, 4));
        assertEquals(R.drawable.checkbox_empty, tick(menu, 7));
        assertTrue(SolvoTec.files_are_open);
    }
}
