package solvotec.ecgemg.monitor;
import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

//===========================================================================
// This is a waveform screen. GUI of the ECG waveform view is formed here
//===========================================================================


@SuppressWarnings("unused")
public class WaveformView extends SurfaceView implements SurfaceHolder.Callback {
    public static int height = 442;
    private static int ly10mm = 1;
    private static int nActualSamples;
    private static double miniLog=10000000000000000.0;

    public WaveformPlotThread plot_thread;

    //===================================================================================================================
    // GestureListener
    //===================================================================================================================
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @SuppressLint("DefaultLocale")
        private void makeFFTtoHR() {
            String extraDown_text, extra_text, PTtime_text, ST_level_text, TRratio_text;
            int minimiRRI = 5000000, maximiRRI=1, apuI = 0;
            double anal_HR_ave = 0.,anal_HR2_ave= 0., anal_RMSSD=0., anal_PTtime_ave = 0.,anal_PTtime2_ave = 0.,ST_level=0.;
            double t1=0., t2= 0., HR1, HR2, t_even = 0., dc;
            int iBeat = 0, i, ii;
            int m;
            int n;

            Boolean extraFound = false;

            // Markers may arrive in either order; after the swap marker1_index <= marker2_index.
            if(SolvoTec.marker1_index > SolvoTec.marker2_index) {apuI = SolvoTec.marker1_index; SolvoTec.marker1_index = SolvoTec.marker2_index; SolvoTec.marker2_index = apuI; }
            // Index marker1_index-1 is read for the starting HR1 and the first RMSSD difference,
            // so it must be at least 1.
            if(SolvoTec.marker1_index < 1) SolvoTec.marker1_index = 1; // to avoid IOBound - Exception
            if(SolvoTec.marker2_index > (SolvoTec.MainBeatiBeat-1)) SolvoTec.marker2_index = SolvoTec.MainBeatiBeat-1;

            for (i= SolvoTec.marker1_index; i <= SolvoTec.marker2_index; i++) {
                // RRI values are read as unsigned 16-bit milliseconds from a 50000-entry ring
                // buffer.
                if(minimiRRI > (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF))
                    minimiRRI = (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF);
                if(maximiRRI < (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF))
                    maximiRRI = (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF);
            }
            SolvoTec.delta_t = minimiRRI / 2; // to calculate number of samples in interpolated RRI-vector
            int nextra = 0;
            int nextraDown = 0;
            int halfDiff = -SolvoTec.MainBeatextraDifferenceTreshold/2;
            // A short-long-short RRI pattern (drop by more than half the threshold, rise by more
            // than the threshold, drop again) counts as one up+down extra. ii++ skips its long
            // interval so it is not matched again. Up to ii+3 is read.
            for (ii=SolvoTec.marker1_index; ii<SolvoTec.marker2_index; ii++) {
                if(((SolvoTec.MainBeatRRI_vector[(ii+1) % 50000]&0xFFFF) - (SolvoTec.MainBeatRRI_vector[ii % 50000]&0xFFFF) < halfDiff) &&
                        ((SolvoTec.MainBeatRRI_vector[(ii +2) % 50000]&0xFFFF) -(SolvoTec.MainBeatRRI_vector[(ii +1) % 50000]&0xFFFF) > SolvoTec.MainBeatextraDifferenceTreshold) &&
                        ((SolvoTec.MainBeatRRI_vector[(ii +3) % 50000]&0xFFFF) - (SolvoTec.MainBeatRRI_vector[(ii +2) % 50000]&0xFFFF) < halfDiff)) {
                    nextra++; extraFound = true; ii++;
                }
                // A long-short pair counts as a down-only extra, but only if the up+down pattern
                // did not match in this pass.
                if((!extraFound) && ((SolvoTec.MainBeatRRI_vector[(ii+1) % 50000]&0xFFFF) - (SolvoTec.MainBeatRRI_vector[ii % 50000]&0xFFFF) >
                        SolvoTec.MainBeatextraDifferenceTreshold) && ((SolvoTec.MainBeatRRI_vector[(ii+2) % 50000]&0xFFFF) -
                        (SolvoTec.MainBeatRRI_vector[(ii +1) % 50000]&0xFFFF) < -SolvoTec.MainBeatextraDifferenceTreshold) ) {
                    nextraDown++;
                }
                extraFound = false;
            }
            extra_text = "Extras\u2191\u2193 = " + String.valueOf(nextra); // Up + down
            extraDown_text = "Extras\u2193   = " + String.valueOf(nextraDown); // down only

            //===========================
            TRratio_text = "{T/R}ave = " + String.format("%.3f",(estimateTRratio()));
            //======================


            t1=0.; t2=0.;
            // 2^15 = 32768 caps how many interpolated samples can be stored.
            n = (int) Math.pow(2.,15);
            double [] im = new double[n];
            double [] re = new double[n];

            for(i=0; i<n; i++) {
                re[i] = 0.;
                im[i] = 0.;
            }
            // initializations of some variables

            anal_HR_ave = 0.;
            anal_HR2_ave = 0.;
            anal_RMSSD = 0.;
            iBeat = 0;
            t_even = 0.;
            t1=0.; t2=0.;
            anal_PTtime_ave = 0.;
            anal_PTtime2_ave = 0.;
            ST_level = 0.;
            SolvoTec.nFFT = 0;
            // 2^(m+1) lies between 2x and 4x the beat span, e.g. 100 beats: log2(200) gives m=7,
            // so the span is split into 256 steps.
            m = (int) Math.floor(Math.log(2*(SolvoTec.marker2_index-SolvoTec.marker1_index)) / Math.log(2));
            nActualSamples = SolvoTec.marker2_index-SolvoTec.marker1_index;

            if (!SolvoTec.SportsTrackerInUse) {
                SolvoTec.delta_t = (SolvoTec.longTime_HR_vector[SolvoTec.marker2_index%50000] - SolvoTec.longTime_HR_vector[SolvoTec.marker1_index%50000]) / Math.pow(2,m+1);
                // Interpolation starts from the rate of the beat before marker1.
                HR1 = 60000. / (SolvoTec.MainBeatRRI_vector[(SolvoTec.marker1_index-1) % 50000] & 0xFFFF);

                for (i=SolvoTec.marker1_index; i<=SolvoTec.marker2_index; i++) {
                    // t1 and t2 are the start and end of this beat in ms. The divisor below equals
                    // t2-t1, so HR moves linearly from HR1 to HR2. E.g. t1=0, t2=800, t_even=200
                    // gives 0.75*HR1 + 0.25*HR2.
                    t2 += (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF);
                    HR2 = 60000. / (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF);

                    // Also stops at n so re and im cannot overflow.
                    while((t_even < t2) && (SolvoTec.nFFT<n)) {
                        re[SolvoTec.nFFT] = ((t2-t_even)*HR1 + (t_even-t1)*HR2) / (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF);
                        t_even += SolvoTec.delta_t;
                        SolvoTec.nFFT++;
                    }

                    t1=t2;
                    HR1 = HR2;
                    iBeat++;
                    anal_HR_ave += HR1;
                    // Sums of HR and HR squared give the standard deviation later as sqrt(E[x^2] -
                    // E[x]^2).
                    anal_HR2_ave += HR1 * HR1;
                    anal_RMSSD += ((SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF) -
                            (SolvoTec.MainBeatRRI_vector[(i-1) % 50000] & 0xFFFF))*((SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF) -
                            (SolvoTec.MainBeatRRI_vector[(i-1) % 50000] & 0xFFFF));
                    ST_level += SolvoTec.STlevel_vector[i % 50000];
                    if (SolvoTec.pulseTransitTimeIsAvailable) {
                        anal_PTtime_ave += SolvoTec.PulseTransitTime_vector[i % 50000];
                        anal_PTtime2_ave += SolvoTec.PulseTransitTime_vector[i % 50000] * SolvoTec.PulseTransitTime_vector[i % 50000];
                    }
                }
            } else {
                // Every beat is given a fixed 1278 ms spacing here. ST level and pulse transit
                // time are not summed, so ST_level stays 0.
                SolvoTec.delta_t = (SolvoTec.marker2_index-SolvoTec.marker1_index)*1278 / Math.pow(2,m+1);
                HR1 = 60000. / (SolvoTec.MainBeatRRI_vector[(SolvoTec.marker1_index-1) % 50000] & 0xFFFF);

                for (i=SolvoTec.marker1_index; i<=SolvoTec.marker2_index; i++) {
                    t2 += 1278.;
                    HR2 = 60000. / (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF);

                    while((t_even < t2) && (SolvoTec.nFFT<n)) {
                        re[SolvoTec.nFFT] = ((t2-t_even)*HR1 + (t_even-t1)*HR2) / (1278.);
                        t_even += SolvoTec.delta_t;
                        SolvoTec.nFFT++;
                    }

                    t1=t2;
                    HR1 = HR2;
                    iBeat++;
                    anal_HR_ave += HR1;
                    anal_HR2_ave += HR1 * HR1;
                    anal_RMSSD += ((SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF) -
                            (SolvoTec.MainBeatRRI_vector[(i-1) % 50000] & 0xFFFF))*((SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF) -
                            (SolvoTec.MainBeatRRI_vector[(i-1) % 50000] & 0xFFFF));
                }
            }

            // iBeat counts marker1..marker2 inclusive, so it is at least 1 only while
            // marker2_index >= marker1_index.
            ST_level /= iBeat;

            if(SolvoTec.STsegmentIsAnalysed)
                ST_level_text = "ST-segment ave = " + String.format("%.3f", ST_level/(SolvoTec.ecgScaleDivider*10.)) + " mV";
            else
                ST_level_text = " ";

            anal_HR_ave /= iBeat;
            anal_HR2_ave /= iBeat;
            // Transit times are kept in 1/64 ms, so the squared sum needs 64*64.
            anal_PTtime_ave = anal_PTtime_ave / iBeat / 64.; // units ms
            anal_PTtime2_ave = anal_PTtime2_ave / iBeat / 64. / 64.;

            if (SolvoTec.pulseTransitTimeIsAvailable)
                PTtime_text = "PTTave = " + String.format("%.1f",anal_PTtime_ave) + "   +- " +
                        String.format("%.1f",Math.sqrt(anal_PTtime2_ave-anal_PTtime_ave*anal_PTtime_ave)) + " ms";
            else
                PTtime_text = ""; // no text!


            // iBeat differences are summed, the first against the beat before marker1.
            anal_RMSSD = Math.sqrt(anal_RMSSD / iBeat);

            SolvoTec.anal_HR_text = "HRave = " + String.format("%.1f",anal_HR_ave) + "   +- " +
                    String.format("%.1f",Math.sqrt(anal_HR2_ave-anal_HR_ave*anal_HR_ave)) + " bpm";

            // The longest interval gives the lowest rate, e.g. 1000 ms gives 60 bpm.
            if(minimiRRI > 0)
                SolvoTec.anal_HR_min_max_text = "HRmin = " + String.format("%.0f",(60000./maximiRRI)) + " HRmax = " + String.format("%.0f",(60000./minimiRRI));
            else
                SolvoTec.anal_HR_min_max_text = "";

            if (!SolvoTec.SportsTrackerInUse)
                SolvoTec.anal_iBeats_text = "Beats  = " + String.valueOf(iBeat);
            else
                SolvoTec.anal_iBeats_text = "Beats  = " + String.format("%.0f", (SolvoTec.marker2_index-SolvoTec.marker1_index)*anal_HR_ave*1278./60000.);

            SolvoTec.anal_RMSSD_text = "RMSSD =" + String.format("%.1f",anal_RMSSD) + " ms";

            // FFT length is the largest power of two that fits the interpolated samples
            m = (int) Math.floor(Math.log(SolvoTec.nFFT) / Math.log(2));
            // E.g. 300 samples gives m=8, so 256 are used.
            SolvoTec.nFFT = (int) Math.pow(2, m);
            dc=0.;

            for (i=0; i<SolvoTec.nFFT; i++)
                dc +=  re[i];

            dc /= SolvoTec.nFFT; // this average must be subtracted from every sample value

            for (i=0; i<SolvoTec.nFFT; i++)
                re[i] -= dc;

            if(SolvoTec.nFFT > n) SolvoTec.nFFT =n;

            // The transform results are read back from re and im.
            fft(SolvoTec.nFFT,re,im);

            double maxi = -1E16;  // Min possible

            double [] sum3 = new double [2];

            // Bin 0, the mean, is left out of the magnitudes and the maximum. Only the first half
            // of the bins is used.
            for (i=1; i<(SolvoTec.nFFT/2); i++) {
                re[i] = 2.*Math.sqrt(re[i]*re[i]+im[i]*im[i]) / SolvoTec.nFFT; // 2 and nFFT must be there to adjust scales

                if (re[i] > maxi) maxi = re[i];
            }

            // Each bin becomes the RMS of itself and its two neighbours. sum3 holds one result
            // back, so re[i-1] is overwritten only after it has served as input for bin i. This
            // seed is the value for bin 2.
            sum3[0] = Math.sqrt((re[1]*re[1]+re[2]*re[2]+re[3]*re[3]) / 3. );
            for (i=3; i < (SolvoTec.nFFT/2-3); i++) {
                double s = (re[i - 1] * re[i - 1] + re[i] * re[i] + re[i + 1] * re[i + 1]) / 3;
                sum3[i % 2] = Math.sqrt(s);
                re[i - 1] = sum3[(i - 1) % 2];
            }

            // The frequency step per bin shrinks as delta_t or nFFT grows.
            SolvoTec.fftFreqScale = (4000000 / SolvoTec.delta_t) / SolvoTec.nFFT ; // mHz

            SolvoTec.anal_FFT_text = "FFT max = " + String.format("%.2f",maxi) + "  n="+String.valueOf(SolvoTec.nFFT);

            // logarithmic conversion of FFT
            miniLog=-4;
            double maxiLog=1; // 0-level in screen
            // So the vertical scale (= 10 mm in screen) is 5 d-Units

            for (i = 0; i < (SolvoTec.nFFT/2) ; i++) {
                // With miniLog=-4 and maxiLog=1, each decade moves the point up ly10mm pixels from
                // height. E.g. 0.01 plots at height - 2*ly10mm.
                SolvoTec.HR_spectrum[i] = height - (int) (ly10mm*5*(Math.log10(re[i]) - miniLog ) / (maxiLog - miniLog));
            }

            SolvoTec.FFT_is_ready = true;
            plot_thread.setRunning(true); // let's make sure

            SolvoTec.FFTtextView.setText(
                    "\r\n  " + SolvoTec.anal_HR_text + "\r\n  " + SolvoTec.anal_HR_min_max_text + "\r\n  " + SolvoTec.anal_iBeats_text +
                    "\r\n  " + extra_text + "\r\n  " + extraDown_text + "\r\n  " + SolvoTec.anal_RMSSD_text + "\r\n  " +
                    ST_level_text + "\r\n  " + TRratio_text + "\r\n  " + PTtime_text + "\r\n  " + SolvoTec.anal_FFT_text + "\r\n ");

            // The text stays hidden while the histogram is shown.
            if (!SolvoTec.showHeartRateHistogram)
                SolvoTec.FFTtextView.setVisibility(View.VISIBLE);

            // End analysis #1
        }

        /**
         * Averages (T-PQ)/(R-PQ) over beats found between the markers' ECG sample indexes. Returns
         * 0 when no beat qualifies.
         */
        private double estimateTRratio() {

            // Number of samples in 10 ms at any sampling rate, rounded: 400 Hz gives 4, 500 Hz
            // gives 5.
            int N10 = (int) ( 4.0*SolvoTec.ArduinoECGSamplingFrequency/400.0 + 0.5);
            int N20 = (2*N10);
            int N30 = (3*N10);
            int N40 = (4*N10);
            int ratioCounter = 0;
            double TRratio = 0.;

// First find R correcly, otherwice calculation of T-R ratio is difficult.

            for (int iecg=SolvoTec.MainBeatRRI_index_vector[SolvoTec.marker1_index % 50000];
                 iecg < (SolvoTec.MainBeatRRI_index_vector[SolvoTec.marker2_index % 50000]) ; iecg++)
            {
                int keski = iecg + N20;
                // The sample 20 ms ahead must exceed the samples at 0 and 40 ms by more than 600.
                // The signal must also not rise from 10 to 30 ms.
                if (((SolvoTec.MainBeatECG[keski % SolvoTec.MainBeatMAX_ECG_SAMPLES] - SolvoTec.MainBeatECG[iecg % SolvoTec.MainBeatMAX_ECG_SAMPLES]) > 600) &&
                        ((SolvoTec.MainBeatECG[keski % SolvoTec.MainBeatMAX_ECG_SAMPLES] - SolvoTec.MainBeatECG[(iecg + N40) % SolvoTec.MainBeatMAX_ECG_SAMPLES]) > 600) &&
                        (SolvoTec.MainBeatECG[(iecg+N30) % SolvoTec.MainBeatMAX_ECG_SAMPLES] - SolvoTec.MainBeatECG[(iecg + N10) % SolvoTec.MainBeatMAX_ECG_SAMPLES] <= 0))
                { // R is just before decreasing

                    // Step back 15 ms, then climb while the signal rises, never past marker2's
                    // sample index.
                    keski  -= (int)(6.0*SolvoTec.ArduinoECGSamplingFrequency/400.0+0.5); // better R peak (there is a delay)

                    while( (SolvoTec.MainBeatECG[(keski+1) % SolvoTec.MainBeatMAX_ECG_SAMPLES] - SolvoTec.MainBeatECG[keski % SolvoTec.MainBeatMAX_ECG_SAMPLES]) > 0)
                    {   if(keski < SolvoTec.MainBeatRRI_index_vector[SolvoTec.marker2_index % 50000] )
                    keski++;
                    else
                        break; }; // now R peak is at keski location

                    int R = SolvoTec.MainBeatECG[keski % SolvoTec.MainBeatMAX_ECG_SAMPLES];
                    int i, PQ=0;
                    // The PQ baseline is the mean of 20 ms of samples starting 60 ms before R.
                    int shift = (int)(24.0*SolvoTec.ArduinoECGSamplingFrequency/400.0+0.5);

                    for(i=0; i<N20; i++)
                        PQ += SolvoTec.MainBeatECG[(keski-shift+i) % SolvoTec.MainBeatMAX_ECG_SAMPLES];
                    PQ /= N20;
//=================================
                    iecg += (int)(80.0*SolvoTec.ArduinoECGSamplingFrequency/400.0+0.5); // move on towards the T-wave
                    int etu = 0;
                    // taka starts above etu so the search runs at least once. It continues while
                    // the window 40 ms later sums higher.
                    int taka = 1;

                    // search until the T-wave stops rising
                    while (taka - etu > 0)
                    {
                        if (iecg < SolvoTec.MainBeatRRI_index_vector[SolvoTec.marker2_index % 50000]) {
                            etu = 0; // T rise
                            taka = 0; // T descent
                            for (i=0; i<N20; i++) {
                                etu += SolvoTec.MainBeatECG[(iecg+i) % SolvoTec.MainBeatMAX_ECG_SAMPLES];
                                taka += SolvoTec.MainBeatECG[(iecg+i+N40) % SolvoTec.MainBeatMAX_ECG_SAMPLES];
                            }
                            iecg++;
                        }
                        else break;
                    }

                    int T = 0;
                    // Skip 20 ms, then average 20 ms as the T level. The loop also advances iecg
                    // past that window.
                    iecg += N20;

                    for(i=0; i<N20; i++)
                        T += SolvoTec.MainBeatECG[(iecg++) % SolvoTec.MainBeatMAX_ECG_SAMPLES];
                    T /= N20;

                    // Skip 125 ms so the same beat is not detected again.
                    iecg += (int)(50.0*SolvoTec.ArduinoECGSamplingFrequency/400.0+0.5);

                    // Beats with R not above the baseline are left out, which avoids a zero or
                    // negative divisor.
                    if(R > PQ) {TRratio += ((double)(T-PQ) / (double)(R-PQ)); ratioCounter++; }

                }
            }

            if(ratioCounter > 0) TRratio /= ratioCounter;

            return TRratio;
        }
    }
}
