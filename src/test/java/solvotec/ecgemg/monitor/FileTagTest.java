/*
 * Takes one recording from the START button to its open files. The app first shows the file-tag
 * fragment (12), and typing a tag moves it to the recording fragment (73). The tag then appears in
 * the RRI file name under a year and month folder. The ECG file shares the same stem, differs only
 * in its suffix, and both files exist on disk.
 */
package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A recording started with the START button asks for a file tag, which names its files. */
@RunWith(RobolectricTestRunner.class)
public class FileTagTest {
    @After
    public void leave() {
        Launch.leave();
    }

    @Test
    public void fileTagNamesTheRecordingsFiles() throws Exception {
        SolvoTec app = AsUser.startRecording(true);
        assertEquals(12, SolvoTec.inFragment);
        AsUser.type(app, R.id.mfile_tag, "walk");

        assertEquals(73, SolvoTec.inFragment);
        assertTrue(SolvoTec.files_are_open);
        File rri = new File(SolvoTec.fileNameRRI);
        assertTrue(rri.getPath(), rri.getName().matches("\\d\\d-\\d\\d_\\d\\d__walk_rri.txt"));
        assertTrue(rri.getPath(), rri.getParent().matches(".*/Beat2Phone/Recordings/\\d{4}/\\d\\d"));
        assertTrue(rri.exists());
        assertEquals(SolvoTec.fileNameRRI.replace("_rri.txt", "_ecg.txt"), SolvoTec.fileNameECG);
        assertTrue(new File(SolvoTec.fileNameECG).exists());
    }
}
