/*
 * Edits profile fields through Settings > Profile, leaves the app, starts it again and reads the
 * field captions back. Each new start closes the activity before it, and that stop writes the
 * profile, so the tests check which write survives.
 */
package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile: a field edited in Settings > Profile is saved and read back at the next start. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @After
    public void leave() {
        Launch.leave();
    }

    /**
     * Row 1 of the settings list opens the profile editor; its fields then show in the
     * readkeyboardprofile frame.
     */
    private static ListView openProfile(SolvoTec app) {
        Launch.tapRow(SettingsMenuTest.openSettings(app), 1);
        return Launch.list(app, R.id.readkeyboardprofile_content_frame);
    }

    private static String caption(ListView profile, int row) {
        return ((TextView) Launch.row(profile, row).findViewById(R.id.ItemCaption)).getText().toString();
    }

    @Test
    public void editedFieldIsSavedAndReadBackAtNextStart() {
        SolvoTec app = AsUser.launch();
        Launch.tapRow(openProfile(app), 0);
        AsUser.type(app, R.id.profileitem, "Anna");
        ListView profile = Launch.list(app, R.id.readkeyboardprofile_content_frame);
        assertEquals("Anna", caption(profile, 0));
        app.onBackPressed();
        Launch.idle(100);
        assertEquals(76, SolvoTec.inFragment);

        app = AsUser.launch();
        // After the restart the static firstName reads a single space, while row 0 still shows the
        // saved name.
        assertEquals(" ", SolvoTec.firstName);
        assertEquals("Anna", caption(openProfile(app), 0));
    }

    @Test
    public void startLeftBeforeAnyTapKeepsTheProfile() {
        SolvoTec app = AsUser.launch();
        Launch.tapRow(openProfile(app), 1);
        AsUser.type(app, R.id.profileitem, "Berg");
        app.onBackPressed();
        // This start is closed by the next one with no tap in between, and its stop must not
        // overwrite the saved surname.
        AsUser.launch();
        // The start before is left at once, with no tap.
        app = AsUser.launch();
        assertEquals("Berg", caption(openProfile(app), 1));
    }
}
