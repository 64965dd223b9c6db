/*
 * Drives the event button of a running recording and checks what lands in the _ant file and in the
 * beat vector. openEventList opens the list fragment from the static EventButton, and antLines
 * rereads the whole file at fileNameANT on each call. The tests also check that the list keeps its
 * rows after a link drop and a configuration change, that a voice note records to the path
 * playback derives, and that a note that fails to load still lets the next one play.
 */
package solvotec.ecgemg.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** The event button during a recording: events, comments and voice notes go into _ant.txt on the current beat. */
@RunWith(RobolectricTestRunner.class)
public class RecordingEventsTest {
    @After
    public void leave() {
        Launch.leave();
    }


    private static ListView openEventList(SolvoTec app) {
        SolvoTec.EventButton.performClick();
        // Lets the main looper run so the list is in its frame before it is looked up.
        Launch.idle(100);
        return Launch.list(app, R.id.eventlist_content_frame);
    }

    private static List<String> antLines() throws Exception {
        return Files.readAllLines(Paths.get(SolvoTec.fileNameANT));
    }

    @Test
    public void eventAndCommentLandInAntFileOnTheCurrentBeat() throws Exception {
        SolvoTec app = AsUser.startRecording(false);
        AsUser.beats(3);
        // Row 2 after three beats: its line starts with 2, the zero-based index of the current
        // beat.
        Launch.tapRow(openEventList(app), 2);
        AsUser.beats(2);
        Launch.tapRow(openEventList(app), 5);
        // Row 5 asks for a comment; the typed text becomes the second line, on beat 4 after two
        // more beats.
        AsUser.type(app, R.id.mfile_tag, "dizzy");

        List<String> lines = antLines();
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("2## \\d\\d:\\d\\d:\\d\\d  Extra beat \""));
        assertTrue(lines.get(1), lines.get(1).matches("4## \\d\\d:\\d\\d:\\d\\d  dizzy  \""));
        // Each beat carries its event's index (bits 16-26) and the annotation flag (bit 27).
        assertEquals(0x08000000, SolvoTec.MainBeatRRI_vector[2] & 0x7fff0000);
        // 0x08010000 is bit 27 plus index 1 in bits 16-26, so the comment is the second event;
        // beat 2 above carried index 0.
        assertEquals(0x08010000, SolvoTec.MainBeatRRI_vector[4] & 0x7fff0000);
        // The low 16 bits keep the beat's RR interval, 800 ms for the beats fed here.
        assertEquals(800, SolvoTec.MainBeatRRI_vector[4] & 0xffff);
        assertEquals(73, SolvoTec.inFragment);
    }

    @Test
    public void eventListStillShowsItsRowsAfterTheMonitorDropsOut() throws Exception {
        SolvoTec app = AsUser.startRecording(false);
        AsUser.beats(1);
        ListView events = openEventList(app);
        // Registers this binder so the rebind that the drop-out makes gets an answer.
        UartService service = Robolectric.setupService(UartService.class); // the drop-out binds it again
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), service.onBind(null));
        new UartBroadcastReceiver().onReceive(app, new Intent("DC")); // the link drops, the list stays open
        Launch.idle(100);
        RuntimeEnvironment.setQualifiers("+land"); // the window is resized, and the list lays out its rows again
        Launch.last.configurationChange();
        Launch.idle(100);
        // Row 6 is looked up relative to the first visible row, so it must be on screen, and its
        // label must match the adapter's item.
        assertEquals(events.getAdapter().getItem(6),
                ((TextView) Launch.row(events, 6).findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void voiceNoteRecordsWherePlaybackLooks() throws Exception {
        SolvoTec app = AsUser.startRecording(false);
        AsUser.beats(3);
        // Row 6 on beat 2 writes a line with "#$" in place of "##" and asks for the recording
        // service.
        Launch.tapRow(openEventList(app), 6);

        String line = antLines().get(0);
        assertTrue(line, line.matches("2#\\$ \\d\\d:\\d\\d:\\d\\d  Voice recording audio"));
        // Android starts the service that the event list asked for.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MICRecService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MICRecService.class, started).create().startCommand(0, 1);

        // Playback's rule: the number in front of "#$" replaces "rri.txt" in fileNameRRI.
        String played = SolvoTec.fileNameRRI.replace("_rri.txt", "_" + line.substring(0, line.indexOf("#$")) + ".3gp");
        // With fileNameRRI ending x_rri.txt and a line starting 2#$, played is x_2.3gp; the
        // recorder must write exactly there.
        ShadowMediaRecorder mic = shadowOf(SolvoTec.mediaRecorder);
        assertEquals(played, mic.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());

        // While it records, "voice" does nothing; when the recorder reports the note full, it is closed.
        Launch.tapRow(openEventList(app), 6);
        // Still one line: the second tap on row 6 during the recording added nothing.
        assertEquals(1, antLines().size());
        // Reporting the maximum duration ends the note here; the recorder must then be released
        // and the static cleared.
        mic.getInfoListener().onInfo(SolvoTec.mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.getState());
        assertNull(SolvoTec.mediaRecorder);
    }

    @Test
    public void voiceNoteThatCannotBeReadLeavesPlaybackToTheNextOne() throws Exception {
        Launch.start();
        String missing = new File(Environment.getExternalStorageDirectory(), "x_2.3gp").getPath();
        String recorded = new File(Environment.getExternalStorageDirectory(), "x_5.3gp").getPath();
        // The shadow player throws IOException for the first path and treats the second as a 1000
        // ms clip with no preparation delay.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("No such file"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The analysis plays the voice note of each beat it reaches.
        WaveformView.makeVoiceComment(missing);
        // The failed load must not block this one: the second note starts playing at once.
        WaveformView.makeVoiceComment(recorded);
        assertTrue(WaveformView.mediaPlayer.isPlaying());
        // Ten seconds outlast the 1000 ms clip, so completion has run and the static player is
        // gone.
        Launch.idle(10_000);
        assertNull(WaveformView.mediaPlayer);
    }
}
