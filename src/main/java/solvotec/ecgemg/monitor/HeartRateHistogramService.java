package solvotec.ecgemg.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * This service calculates a heart rate histogram between the time points histogramStart and histogramStop
 *
 */

public class HeartRateHistogramService extends Service {

    private static final String TAG = HeartRateHistogramService.class.getSimpleName();
    private static final int MIN_SAMPLES = 10;
    private static double max_HR = 0;

    int mStartMode;       // indicates how to behave if the service is killed
    IBinder mBinder;      // interface for clients that bind
    boolean mAllowRebind; // indicates whether onRebind should be used

    @Override
    public void onCreate() {
    }


    // The service is starting, due to a call to startService()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CalculateHRhistogram();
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
     * Fills HR_distribution_vector from beats histogramStart up to but not including
     * histogramStop. MainBeatRRI_vector is read as a 50000-entry ring buffer.
     */
    private static void CalculateHRhistogram() {
        max_HR = 0;
        double energyConsumed = 0.0;

        // Needs more than MIN_SAMPLES beats. Otherwise the previous histogram and energy values
        // stay as they were, but the flags below are still set.
        if (SolvoTec.histogramStop-SolvoTec.histogramStart> MIN_SAMPLES) {
            SolvoTec.HRaveTotal=0.0;
            SolvoTec.energyConsumed = 0;
            long HR = 0;
            for (int i = 0; i < SolvoTec.HR_DISTRIBUTION_SIZE; i++) SolvoTec.HR_distribution_vector[i] = 0;
            for (int i = SolvoTec.histogramStart; i < SolvoTec.histogramStop; i++) {
                // Only the low 16 bits are used as the RRI in ms. Bins are quarter-bpm from 10
                // bpm, so 1000 ms gives 60 bpm and (60-10)*4 = bin 200.
                if ((SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF) > 0)
                    HR = Math.round((60000.0 / (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF)-10)*4 );
                // Valid bins run from 1 to 799, that is above 10 bpm up to 209.75 bpm. Rates
                // outside this are left out of the histogram.
                if (HR > 0 && HR < SolvoTec.HR_DISTRIBUTION_SIZE) SolvoTec.HR_distribution_vector[(int) HR] = SolvoTec.HR_distribution_vector[(int) HR] + 1;
                // Each beat's per-minute energy is weighted by its length in minutes (rri/60000),
                // so the sum covers the whole interval.
                energyConsumed = energyConsumed + (energy(SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF))*(SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF)/60000.0;
            }
            SolvoTec.energyConsumed = (int) Math.round(SolvoTec.kcalCoefficient * energyConsumed);
            // Find maks
            int maks = 0;
            for (int i = 0; i < SolvoTec.HR_DISTRIBUTION_SIZE; i++)
                if (SolvoTec.HR_distribution_vector[i] > maks) maks = SolvoTec.HR_distribution_vector[i];
            // Bin 0 never receives a count because HR must be above 0, so it is reused to hold the
            // peak count.
            SolvoTec.HR_distribution_vector[0] = maks; // Stores maximum of this histogram to position 0.
        }
        // Set even when there were too few samples, so the plot shows whatever the vector already
        // held.
        SolvoTec.HeartRateHistogramCalculated = true;
        SolvoTec.okToShowPlot = true;
    }


    /**
     *
     * energy() calculates the energy consumption for the MainBeatRRI variable
     *
     * @param rri beat-to-beat interval in milliseconds
     * @return energy expenditure for this heart rate, 0 if rri is not positive
     */
    public static double energy( int rri) {
        double energy_expenditure = 0.0;
        if (rri > 0) {
            // Beat rate in bpm, for example 750 ms gives 80. Going through float gives up
            // precision.
            double u = (float) (60000.0 / rri);
            // Heart rate as a fraction of the reserve between the resting and maximum values.
            double HRR = (u - SolvoTec.restingHR) / (SolvoTec.maximumHRcalculated - SolvoTec.restingHRcalculated);
            // sex == 1 selects the first coefficient set. Any other value selects the second.
            if (SolvoTec.sex == 1) {
                if (u < 80)
                    energy_expenditure = 0.744 + 2.16 * HRR + 0.00699 * SolvoTec.weight + 0.102 * HRR * SolvoTec.weight;
                else if (u > 110)
                    energy_expenditure = 0.165 + 6.88 * HRR + 0.02666 * SolvoTec.weight + 0.05 * HRR * SolvoTec.weight;
                else {
                    // Between 80 and 110 bpm the two formulas are blended linearly so the curve
                    // has no jump at either edge. At 95 bpm f = 0.5, an equal mix.
                    double f = (u - 80) / 30.0;
                    energy_expenditure = (1 - f) * (0.744 + 2.16 * HRR + 0.00699 * SolvoTec.weight + 0.102 * HRR * SolvoTec.weight) +
                            f * (0.165 + 6.88 * HRR + 0.02666 * SolvoTec.weight + 0.05 * HRR * SolvoTec.weight);
                }
            } else {
                if (u < 80)
                    energy_expenditure = 0.449 + 6.27 * HRR + 0.00743 * SolvoTec.weight + 0.1 * HRR * SolvoTec.weight;
                else if (u > 110)
                    energy_expenditure = 1.044 + 2.50 * HRR + 0.01088 * SolvoTec.weight + 0.177 * HRR * SolvoTec.weight;
                else {
                    // Same 80 to 110 bpm blend as above, using the second coefficient set.
                    double f = (u - 80) / 30.0;
                    energy_expenditure = (1 - f) * (0.449 + 6.27 * HRR + 0.00743 * SolvoTec.weight + 0.10 * HRR * SolvoTec.weight) +
                            f * (1.044 + 2.50 * HRR + 0.01088 * SolvoTec.weight + 0.177 * HRR * SolvoTec.weight);
                }
            }
        }
        return energy_expenditure;
    }
}
