/*
 * Starts the app through Launch, which answers its permission request with every permission
 * granted, and checks that the first screen's list holds three rows labelled in order; the After
 * hook closes each started activity.
 */
package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitialMenuTest {
    @After
    public void leave() {
        Launch.leave();
    }

    @Test
    public void startShowsTheInitialMenuWithItsThreeRows() {
        SolvoTec activity = Launch.start().get();
        assertTrue(SolvoTec.fileAccessAllowed);
        assertEquals(76, SolvoTec.inFragment);
        ListView list = (ListView) activity.findViewById(R.id.initialmenu_content_frame).findViewById(R.id.list);
        // getChildCount counts only row views that are laid out, so all three rows must fit the
        // window.
        assertEquals(3, list.getChildCount());
        String[] rows = {"Start recording", "History", "Settings"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
    }
}
