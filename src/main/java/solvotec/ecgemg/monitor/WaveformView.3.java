package solvotec.ecgemg.monitor;

import android.media.MediaPlayer;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;

public class WaveformView extends SurfaceView implements SurfaceHolder.Callback{

    public WaveformPlotThread plot_thread;
    public static int width = 800;
    public static int height = 442;
    private static int mapTouchArea = 20; //touch margin around the map rectangle
    private static int xLeft = 1, xRight=1, xMiddle=1, yBottom=height/2, yTop=height, yTopPilkku=100;
    private static boolean surfacecreated = false, threadrunning = false, ready = false;;
    public static MediaPlayer mediaPlayer;

    public static void makeVoiceComment(final String AudioSavePathInDevice) {
        // Only one clip plays at a time. The delayed task releases the player after 10 s, which
        // frees it for the next call.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(AudioSavePathInDevice);
                mediaPlayer.prepare();
            } catch (IOException eMedia) {
                eMedia.printStackTrace();
            }
            mediaPlayer.start();
            Toast.makeText(SolvoTec.instance, "Recording Playing",
                    Toast.LENGTH_LONG).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (mediaPlayer != null){
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            }, 10000);
        }
    }

    public static String convertDate(String dateInMilliseconds,String dateFormat) {
        // The time arrives as a decimal millisecond string. Non-numeric text throws
        // NumberFormatException.
        return DateFormat.format(dateFormat, Long.parseLong(dateInMilliseconds)).toString();
    }

    private void setECGtimeRange(){
        if (!SolvoTec.analysisOn) return;
        if(!SolvoTec.BT2_connected){
            // Integer division plus one, e.g. 2500/1000+1 = 3 ranges.
            SolvoTec.wanted_ecg_range = SolvoTec.analysis_mista / SolvoTec.MainBeatMAX_ECG_SAMPLES+1;
            if(SolvoTec.wanted_ecg_range != SolvoTec.MainBeatcurrent_ecg_range){
                SolvoTec.wanted_ecg_rangeB = SolvoTec.wanted_ecg_range;
                SolvoTec.wanted_ecg_rangeC = SolvoTec.wanted_ecg_range;
                SolvoTec.__run = true;
            }
        }
        if(!SolvoTec.file_ECG_was_read){ //jos ecg file read, on koko ecg range muuttujissa
            SolvoTec.MainBeatmax_current_ecg_samples = SolvoTec.MainBeat_save_data_index;
            SolvoTec.MainBeatcurrent_ecg_range = SolvoTec.MainBeat_save_data_index / SolvoTec.MainBeatMAX_ECG_SAMPLES+1;
        }
    }

    public static void setECGscale(){
        // Values up to 2 show in mV, larger ones in uV. For example, 4 gives 250.0uV.
        if(SolvoTec.ecgScale > 0){
            if(SolvoTec.ecgScale <= 2) {
                SolvoTec.scaleEcgText = String.format("%.2f", 1 / SolvoTec.ecgScale) + "mV";
            } else {
                SolvoTec.scaleEcgText = String.format("%.1f", 1000 / SolvoTec.ecgScale) + "uV";
            }
        }

    }

    public static void setECGtimescale(){
        SolvoTec.scaleEcgTimeText = String.format("%.3f", SolvoTec.mm50_s_ecgTimeScale/ SolvoTec.ecgTimeScale/5) + "sec";
        if (SolvoTec.ecgTimeScale>0){
            // Adding 0.5 before the int cast rounds a positive width to the nearest pixel.
            SolvoTec.scaledWidth  = (int)((width - SolvoTec.leftMargin - SolvoTec.rightMargin ) / (SolvoTec.ecgTimeScale) + 0.5 );
        }
    }

    public void setHRtimescale(){
        SolvoTec.scaleHRTimeText = String.format("%.2f", SolvoTec.pixels_per_millimetre_x / 6.0/SolvoTec.HRtimeScale)  + "min";
    }

    // touch bounds of the map view, clamped to the view
    private static void setMapRectangle(){
        xLeft   = SolvoTec.mapViewParametersLeftMargin - mapTouchArea;
        if(xLeft<1)xLeft = 1;
        if(xLeft >= width) xLeft = width-1;
        xRight   = SolvoTec.mapViewParametersLeftMargin+SolvoTec.mapViewParametersWidth + mapTouchArea;
        if(xRight<1)xRight = 1;
        if(xRight >= width) xRight = width-1;
        xMiddle = SolvoTec.mapViewParametersLeftMargin+SolvoTec.mapViewParametersWidth/2;
        if(xMiddle<1) xMiddle = 1;
        if(xMiddle >= width) xMiddle = width-1;
        // Margins count up from the bottom, so y is flipped. With height 442, bottom margin 50 and
        // map height 100: yBottom=412, yTop=272.
        yBottom = height-(SolvoTec.mapViewParametersBottomMargin - mapTouchArea);
        if(yBottom<1) yBottom = 1;
        if(yBottom > height-1) yBottom = height-1;
        yTop    = height-(SolvoTec.mapViewParametersBottomMargin+SolvoTec.mapViewParametersHeight + mapTouchArea);
        if(yTop<1) yTop = 1;
        if(yTop > height-1) yTop = height-1;
        // Offset from the clamped yTop, but not clamped itself.
        yTopPilkku=yTop+mapTouchArea-14;
    }

    public void precomputeFFTsincos(int n) { //n is size of FFT
        SolvoTec.cosFFT = new double[n/2];
        SolvoTec.sinFFT = new double[n/2];
        for(int i=0; i < n/2; i++) {
            // The negative angle gives the forward transform.
            SolvoTec.cosFFT[i] = Math.cos(i * 2 * -Math.PI / n);
            SolvoTec.sinFFT[i] = Math.sin(i * 2 * -Math.PI / n);
        }
    }

    /**
     * In-place radix-2 transform: x holds real parts and y imaginary parts, and n must be a power
     * of two with both arrays at least n long. With n=8, m=3 stages.
     */
    public void fft(int n, double[] x, double[] y) {
        // The tables are rebuilt on every call and sized n/2, which is all the twiddle index
        // reaches.
        precomputeFFTsincos(n);
        int m = (int)(Math.log(n) / Math.log(2));

        // bit reversal
        {
            int j = 0;
            int n2 = n/2;
            for(int i = 1; i < n - 1; i++) {
                int n1 = n2;
                while (j >= n1) {
                    j = j - n1;
                    n1 = n1/2;
                }
                j = j + n1;

                // Swapping only when i < j exchanges each bit-reversed pair once. A second swap
                // would undo the first.
                if (i < j) {
                    double t1 = x[i];
                    x[i] = x[j];
                    x[j] = t1;
                    t1 = y[i];
                    y[i] = y[j];
                    y[j] = t1;
                }
            }
        }

        // Compute the FFT
        int n1 = 0;
        int n2 = 1;

        for (int i=0; i < m; i++) {
            n1 = n2;
            n2 = n2 + n2;
            int a = 0;

            for (int j=0; j < n1; j++) {
                double c = SolvoTec.cosFFT[a];
                double s = SolvoTec.sinFFT[a];

                // Twiddle index steps by 2^(m-i-1), so it stays below n/2. With n=8 at the last
                // stage it takes 0, 1, 2, 3.
                a +=  1 << (m-i-1);

                for (int k=j; k < n; k=k + n2) {
                    double t1 = c*x[k+n1] - s*y[k+n1];
                    double t2 = s*x[k+n1] + c*y[k+n1];
                    x[k+n1] = x[k] - t1;
                    y[k+n1] = y[k] - t2;
                    x[k] = x[k] + t1;
                    y[k] = y[k] + t2;
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        height = h;
        width = w;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        plot_thread = new WaveformPlotThread(getHolder(), this);
        height      = getHeight();
        width       = getWidth();
        setDisplayScales(width,height);
        plot_thread.setRunning(true);
        plot_thread.start();
        ready = true;
        WaveformView.surfacecreated=true;
        WaveformView.threadrunning=true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        plot_thread.setRunning(false);
        // Keep joining until the join succeeds, so drawing has stopped before the surface is
        // released.
        while(retry){
            try{
                plot_thread.join();
                retry = false;
            } catch (InterruptedException e){}
        }
    }

}
