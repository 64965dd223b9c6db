package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Patient use: settings open only through the password. */
@RunWith(RobolectricTestRunner.class)
public class PatientPasswordTest {
    @After
    public void leave() {
        Launch.leave();
    }

    @Test
    public void wrongPasswordKeepsSettingsClosed() {
        AsUser.launch();
        // The phone is set up for a patient: its profile says patient use (no screen of this
        // version sets it).
        SolvoTec.user_is_patient = true;
        SolvoTec.Write_profile_into_file(false);

        SolvoTec app = AsUser.launch();
        Launch.tapRow(Launch.list(app, R.id.initialmenu_content_frame), 2);
        assertEquals(80, SolvoTec.inFragment);
        assertTrue(Launch.screen(app).contains("Password"));
        AsUser.type(app, R.id.profileitem, "123456");

        assertEquals(76, SolvoTec.inFragment);
        assertTrue(SolvoTec.user_is_patient);
        assertNull(app.findViewById(R.id.menulist_content_frame).findViewById(R.id.list));
        assertTrue(Launch.screen(app).contains("Settings"));
    }
}
