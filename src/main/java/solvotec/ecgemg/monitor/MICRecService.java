package solvotec.ecgemg.monitor;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Records a voice note from the microphone during a recording. The event list writes the line
 * "beat#$ hh:mm:ss  ... audio" into the _ant file just before it starts this service, and
 * playback opens fileNameRRI with "_rri.txt" replaced by "_beat.3gp", so the note is saved there.
 * SolvoTec.mediaRecorder is set while the note records and null again when it ends, which lets
 * the event list start the next one.
 */
public class MICRecService extends Service {

    private static final String TAG = MICRecService.class.getSimpleName();
    // Playback stops its player 10 s after starting it, so a note is kept as long.
    private static final int MAX_DURATION_MS = 10000;

    int mStartMode;       // indicates how to behave if the service is killed
    IBinder mBinder;      // interface for clients that bind

    // The service is starting, due to a call to startService()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SolvoTec.mediaRecorder == null) {
            startVoiceNote();
        }
        return mStartMode;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // The service is no longer used and is being destroyed
    @Override
    public void onDestroy() {
        stopVoiceNote();
        super.onDestroy();
    }

    /**
     * The note belongs to the last completed beat, MainBeatiBeat - 1, the number the event list has
     * just written in front of "#$".
     */
    private void startVoiceNote() {
        String voiceFile = SolvoTec.fileNameRRI.replace("_rri.txt", "_" + (SolvoTec.MainBeatiBeat - 1) + ".3gp");
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(voiceFile);
        recorder.setMaxDuration(MAX_DURATION_MS);
        // The recorder reports the end of the note itself; the note is closed and the service stops.
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopVoiceNote();
                    stopSelf();
                }
            }
        });
        try {
            recorder.prepare();
            recorder.start();
            SolvoTec.mediaRecorder = recorder;
            Log.i(TAG, "Recording " + voiceFile);
        } catch (IOException | RuntimeException e) {
            // No microphone or no file: the note is dropped and the event list stays usable.
            Log.e(TAG, "Voice note failed: " + e);
            recorder.release();
            stopSelf();
        }
    }

    private static void stopVoiceNote() {
        if (SolvoTec.mediaRecorder != null) {
            try {
                SolvoTec.mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when nothing was recorded; the file is then not valid
                Log.e(TAG, "Voice note stop: " + e);
            }
            SolvoTec.mediaRecorder.release();
            SolvoTec.mediaRecorder = null;
        }
    }
}
