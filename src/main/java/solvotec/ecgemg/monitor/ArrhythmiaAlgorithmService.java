package solvotec.ecgemg.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * This service marks the extra beats of the recorded beats 0..MainBeatiBeat-1
 *
 */

public class ArrhythmiaAlgorithmService extends Service {

	int mStartMode;       // indicates how to behave if the service is killed
	IBinder mBinder;      // interface for clients that bind
	boolean mAllowRebind; // indicates whether onRebind should be used

	@Override
	public void onCreate() {
	}

	// The service is starting, due to a call to startService()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		markExtraBeats();
		return mStartMode;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// All clients have unbound with unbindService()
	@Override
	public boolean onUnbind(Intent intent) {
		return mAllowRebind;
	}

	// A client is binding to the service with bindService(),
	// after onUnbind() has already been called
	@Override
	public void onRebind(Intent intent) {
	}

	// The service is no longer used and is being destroyed
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The extra-beat rule of the HRV analysis (WaveformView makeFFTtoHR) over all recorded beats:
	 * a short-long-short RRI run (drop by more than half the threshold, rise by more than the
	 * threshold, drop again) makes the beat that ends the short interval an extra. It gets the
	 * sign bit that set_HR_data gives a suspect beat, so the heart rate plot circles it. The long
	 * interval is skipped so it is not matched again.
	 */
	private static void markExtraBeats() {
		int halfDiff = -SolvoTec.MainBeatextraDifferenceTreshold/2;
		for (int ii = 0; ii + 3 < SolvoTec.MainBeatiBeat; ii++) {
			if (((SolvoTec.MainBeatRRI_vector[(ii+1) % 50000]&0xFFFF) - (SolvoTec.MainBeatRRI_vector[ii % 50000]&0xFFFF) < halfDiff) &&
					((SolvoTec.MainBeatRRI_vector[(ii+2) % 50000]&0xFFFF) - (SolvoTec.MainBeatRRI_vector[(ii+1) % 50000]&0xFFFF) > SolvoTec.MainBeatextraDifferenceTreshold) &&
					((SolvoTec.MainBeatRRI_vector[(ii+3) % 50000]&0xFFFF) - (SolvoTec.MainBeatRRI_vector[(ii+2) % 50000]&0xFFFF) < halfDiff)) {
				SolvoTec.MainBeatRRI_vector[(ii+1) % 50000] |= 0x80000000;
				ii++;
			}
		}
	}
}
