package solvotec.ecgemg.monitor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

public class WaveformView extends SurfaceView implements SurfaceHolder.Callback {

    private static boolean HRTouched;
    private static boolean ecgTouched;
    public static int width = 800;   
    public static int height = 442;   
    
    private static int ly1mm=1;    // defined for high resolution screens, android ui sizes are for 160 dpi screens e.g galaxy nexus, but galaxy S3 has 240 dpi
    private static int ly2mm=1;
    private static int ly8mm=1;        
    private static int lx1mm=1;
    private static int lx2mm=1;
    private static int lx6mm=1;
    private static Paint maaliWHITE16 = new Paint();
    private int xx = 0;

    // Heart rate frequency distribution    
    private void drawHRdistribution(Canvas canvas) {                
        // Draws the heart rate histogram with zone colours, a bpm axis and a frame; nothing is
        // drawn until the guard below holds.
        Paint paint = new Paint();
        float sc = (float)(lx1mm*0.1); 
        float dSmall=8*sc;
        float xOri=0;
        // height+yOri is the vertical middle, so bars grow upward from mid-screen.
        float yOri=-height/2;   
        // Draw intensity zones
        int a1= (int) Math.round(4.0*(SolvoTec.aerobicHRcalculated-10.0));     
        int a2= (int) Math.round(4.0*(SolvoTec.unaerobicHRcalculated-10.0));         
        // enough beats and distribution data exist?
        if ((SolvoTec.MainBeatiBeat>30)&&(SolvoTec.HR_distribution_vector[0]>0)) {
            paint.setColor(Color.BLACK);
            canvas.drawRect(0, height/2+ly1mm, 790*sc, (float) (0.05*height), paint); // clear area
            // Draw fre distribution on heart rate axis   
            for (int i=1;i<800;i++) {
                if (i<=a1) paint.setColor(Color.GREEN);
                else if (i<=a2) paint.setColor(Color.LTGRAY);
                else paint.setColor(0xFFFF6699);
                if (!SolvoTec.SportsTrackerInUse) canvas.drawRect(xOri+(float)((i-1)*sc) , (float) (height+yOri-Math.round(0.4*height*SolvoTec.HR_distribution_vector[i]/(double)SolvoTec.HR_distribution_vector[0])), xOri+(float)((i+1)*sc), yOri+height, paint); // rectangle from bottom moving up
                else canvas.drawRect(i-1 , (float) (height-Math.round(0.5*height*SolvoTec.HR_distribution_vector[i]/(double)SolvoTec.HR_distribution_vector[0])), i+6, height-1, paint); // rectangle  from bottom moving up
            }
            float yy = (float) (0.085*height);  //  hr axis location at y direction
            float xxx=0;
            xOri=xOri+40*sc; // draw 10 bpm ticks
            // Major ticks every 10 bpm from 20 to 200 at 40*sc spacing; odd ones, 20, 40 up to
            // 200, get labels.
            for (int i=1;i<20;i++) {
                float xx = xOri+(i-1)*40*sc;
                canvas.drawLine(xx, yy, xx, yy+ly1mm , maaliWHITE16); // 10 bpm ticks
                if (i%2!=0) {
                    int hr=(i-1)*10+20;
                    xxx=xx-lx1mm;
                    // From the 100 bpm label on, three digits need the extra left shift.
                    if (i>7) xxx=(float) (xx-1.5*lx1mm);                                            
                    canvas.drawText(String.valueOf(hr), xxx,  yy-ly1mm , maaliWHITE16);
                }
                float xSmall=xx+dSmall-40*sc; // 2 bpm ticks
                // Four minor ticks at 8*sc, one every 2 bpm, between major ticks.
                for (int j=0;j<4;j++) { 
                    canvas.drawLine(xSmall, yy,  xSmall, yy+ly1mm/2 , maaliWHITE16); // 2 bpm ticks
                    xSmall=xSmall+dSmall;
                }
            } // end i   
            // xxx still holds the position of the last label, 200 bpm, so these texts sit under
            // the right end of the axis.
            canvas.drawText(String.valueOf(SolvoTec.energyConsumed)+" kcal", xxx-lx6mm,  ly8mm+yy, maaliWHITE16); 
            canvas.drawText("bpm", xxx-lx2mm,  ly2mm+yy+ly1mm, maaliWHITE16); 
            // frame around the distribution
            canvas.drawLine(0, yy, xOri+72*10*sc, yy , maaliWHITE16);
            canvas.drawLine(0, (float) (0.5*height), xOri+72*10*sc, (float) (0.5*height), maaliWHITE16);
            canvas.drawLine(0, (float) (0.5*height), 0, yy, maaliWHITE16);
            canvas.drawLine(xOri+72*10*sc,  (float) (0.5*height),  xOri+72*10*sc, yy, maaliWHITE16);
        }
    }
    
  
    //  CECKING WETHER TO SWEEP DYNAMCALLY
    private void sweepHRdynamically(long dTime) {          
        // Moves the analysis beat along the heart rate record by a touch-driven sweep and
        // refreshes the GUI texts for the new beat; does nothing unless analysis is on and the HR
        // view is touched.
        int i;
        if (SolvoTec.analysisOn) {
            if (HRTouched) {
                    // calculate times in ms elapsed from stop HR index
                    int testDiff=(int) ((SolvoTec.sweepSpeedHRindex*dTime/(double)SolvoTec.HRtimeScale)+0.5); // test difference beat nums from previous time slot
                    // If difference is zero, change analysis beat one index up or down
                    if (testDiff==0) {
                        // A zero step becomes one beat so every call moves; speed zero counts as
                        // positive and steps back one beat.
                        if (SolvoTec.sweepSpeedHRindex<0) testDiff=-1; else testDiff=1;
                    }                              
                    int test_index=SolvoTec.oldAnalysisBeat-testDiff;               
                    // Only indices 1 to MainBeatiBeat-1 are taken; otherwise analysisBeat keeps
                    // its old value and the same beat is shown again.
                    if ((test_index>0)&&(test_index<SolvoTec.MainBeatiBeat)) SolvoTec.analysisBeat=test_index;    
                    if (SolvoTec.analysisBeat>0) {  // if at least one beat in upper buffers
                        // Beat vectors are read modulo 50000, so beat 50001 reads slot 1.
                        SolvoTec.analysis_mista=SolvoTec.MainBeatRRI_index_vector[SolvoTec.analysisBeat % 50000];
                        SolvoTec.HRtimeTarget=SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000]; // update hr time target                          
                        setECGtimeRange();
                        SolvoTec.oldAnalysisBeat=SolvoTec.analysisBeat;
                        // update hr for GUI
                        SolvoTec.HR=(int)(60000.0/(SolvoTec.MainBeatRRI_vector[SolvoTec.analysisBeat % 50000] & 0xFFFF) +0.5);  // limit rri with bit mask to positivie value
                        SolvoTec.RMSSDint=(int) ((SolvoTec.RMSSD_vector[SolvoTec.analysisBeat % 50000]/SolvoTec.scaleHRRMSSD)+0.5); // update rmssd
                        i=SolvoTec.analysis_accIndex[SolvoTec.analysisBeat % 50000];
                        // Acceleration vectors are read modulo 1080000; a raw value of 2048 shows
                        // as 0.
                        SolvoTec.xAccString="Down-Up:  "+String.valueOf(SolvoTec.xAccelerationVector[i % 1080000]-2048); // x is down up
                        SolvoTec.yAccString="Right-Left:  "+String.valueOf(SolvoTec.yAccelerationVector[i % 1080000]-2048); // y is right-left
                        SolvoTec.zAccString="Supine-Prone:  "+String.valueOf(SolvoTec.zAccelerationVector[i % 1080000]-2048); // z is supine-prone                               
                    }
                    // elapsed time, ms to time string in text box
                    long milliseconds= SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000]-SolvoTec.longTime_HR_vector[0]; // update time interval since beginning of HR-vector                            
                    // Hours wrap at 24 and are left out when zero; 3725000 ms shows as 1:02:05,
                    // 65000 ms as 01:05.
                    int seconds = (int) (milliseconds / 1000) % 60;
                    int minutes = (int) ((milliseconds / (1000*60)) % 60);
                    int hours   = (int) ((milliseconds / (1000*60*60)) % 24);
                    String s="";
                    if (hours>0) s=s+String.valueOf(hours)+":"; // format time
                    if (minutes>9) s=s+String.valueOf(minutes)+":"; else s=s+"0"+String.valueOf(minutes)+":"; // 0 to 59
                    if (seconds>9) s=s+String.valueOf(seconds); else s=s+"0"+String.valueOf(seconds); // 0 to 59
                    SolvoTec.elapsed_time_text=s; // display elapbsed time
                    // If GPS data exist, compute text of levels at bottom of ECG plotting window
                    if (SolvoTec.showGPSlocchecked) {
                        SolvoTec.analysisiGPS=SolvoTec.MainBeatiGPS_vector[SolvoTec.analysisBeat % 50000];
                        while ((SolvoTec.analysisiGPS>SolvoTec.MainBeatiGPS-1)&&(SolvoTec.analysisiGPS>0)) SolvoTec.analysisiGPS--;
                        SolvoTec.gps_text="La= "+String.format("%.7f", SolvoTec.latitude_vector[SolvoTec.analysisiGPS])+" Lo= "+String.format("%.7f", SolvoTec.longitude_vector[SolvoTec.analysisiGPS])+" Al= "+ String.format("%.1f", SolvoTec.altitude_vector[SolvoTec.analysisiGPS]-SolvoTec.min_altitude) + " m  " + String.format("%.3f", SolvoTec.km_travelled_vector[SolvoTec.analysisiGPS]) + " km  " + String.format("%.1f", SolvoTec.speed_vector[SolvoTec.analysisiGPS]) + " km/h  "+convertDate(String.valueOf(SolvoTec.longTime_GPS_vector[SolvoTec.analysisiGPS]),"kk:mm:ss"); 
                    }
                    SolvoTec.analysis_time_point_text=convertDate(String.valueOf(SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000]),"kk:mm:ss"); 
                    SolvoTec.hrHandler.sendEmptyMessage(SolvoTec.HR);   // update heart rate displays           
            } // end if HRTouched     
        } // end if analysisOn  
     }   
    
        /**
         * Same for ECG sweeps: moves the analysis sample, keeps analysisBeat on the beat holding
         * it, then refreshes the texts.
         */
        private void sweepECGdynamically(long dTime) {          
        int i;
        if (SolvoTec.analysisOn) {
            if (ecgTouched) {
                    int testDiff=(int) ((SolvoTec.sweepSpeedECGindex*dTime/(double)SolvoTec.ecgTimeScale)+0.5); // test difference sample nums from previous time slot
                    // If difference is zero, change analysis point one index up or down
                    if (testDiff==0) {
                        if (SolvoTec.sweepSpeedECGindex<0) testDiff=-1; else testDiff=1;
                    }                              
                    int test_mista=SolvoTec.OldAnalysis_mista-testDiff;                    
                    // Positions outside 1 to MainBeatmax_current_ecg_samples-1 are ignored and
                    // nothing else is updated this call.
                    if ((test_mista<SolvoTec.MainBeatmax_current_ecg_samples)&&(test_mista>0)) { // position within ecg limits, update analysis_mista and draw marks
                        SolvoTec.analysis_mista=test_mista;
                        setECGtimeRange();                                                           
                        // B and C shift by the unforced rounded step, so when testDiff was forced
                        // from 0 to plus or minus 1 they stay where they were while analysis_mista
                        // moves.
                        SolvoTec.analysis_mistaB=SolvoTec.OldAnalysis_mistaB-(int) ((SolvoTec.sweepSpeedECGindex*dTime/(double)SolvoTec.ecgTimeScale)+0.5); // update analysis point B
                        SolvoTec.analysis_mistaC=SolvoTec.OldAnalysis_mistaC-(int) ((SolvoTec.sweepSpeedECGindex*dTime/(double)SolvoTec.ecgTimeScale)+0.5); // update analysis point C
                        // Samples become milliseconds at 1000/ArduinoECGSamplingFrequency each; at
                        // 500 Hz a step of 10 samples moves the target 20 ms.
                        SolvoTec.HRtimeTarget=SolvoTec.OldHRtimeTarget-(int) (((1000.0/SolvoTec.ArduinoECGSamplingFrequency)* SolvoTec.sweepSpeedECGindex*dTime/(double)SolvoTec.ecgTimeScale)+0.5); // update hr time target
                        // Re-pick the beat so its RRI index brackets analysis_mista, walking one
                        // beat at a time; it never goes below 1 or above MainBeatiBeat-1.
                        if (SolvoTec.HRtimeTarget<SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000]) { // if backward direction and new time slot below current beat time limist, then next slot index max is previous beat                                
                            if (SolvoTec.analysisBeat>1) while ((SolvoTec.analysis_mista < SolvoTec.MainBeatRRI_index_vector[(SolvoTec.analysisBeat-1) % 50000])&&(SolvoTec.analysisBeat>1)) SolvoTec.analysisBeat--;
                        } else   {  // if forward direction and new time above current beat limists then current beat is max                               
                            if (SolvoTec.analysisBeat<SolvoTec.MainBeatiBeat-2) while ((SolvoTec.analysis_mista > SolvoTec.MainBeatRRI_index_vector[(SolvoTec.analysisBeat+1) % 50000])&&(SolvoTec.analysisBeat<SolvoTec.MainBeatiBeat-1)) SolvoTec.analysisBeat++;
                        }
                        // Sweeps are relative to these stored values, so they are saved after
                        // every accepted step; the old B and C values are not updated here.
                        SolvoTec.OldHRtimeTarget=SolvoTec.HRtimeTarget;
                        SolvoTec.OldAnalysis_mista=SolvoTec.analysis_mista;
                        // update hr for GUI
                        SolvoTec.HR=(int)(60000.0/(SolvoTec.MainBeatRRI_vector[SolvoTec.analysisBeat % 50000] & 0xFFFF) +0.5);  // limit rri with bit mask to positivie value
                        SolvoTec.RMSSDint=(int) ((SolvoTec.RMSSD_vector[SolvoTec.analysisBeat % 50000]/SolvoTec.scaleHRRMSSD)+0.5); // update rmssd
                        i=SolvoTec.analysis_accIndex[SolvoTec.analysisBeat % 50000];
                        SolvoTec.xAccString="Down-Up:  "+String.valueOf(SolvoTec.xAccelerationVector[i % 1080000]-2048); // x is down up
                        SolvoTec.yAccString="Right-Left:  "+String.valueOf(SolvoTec.yAccelerationVector[i % 1080000]-2048); // y is right-left
                        SolvoTec.zAccString="Supine-Prone:  "+String.valueOf(SolvoTec.zAccelerationVector[i % 1080000]-2048); // z is supine-prone   
                        
                        long milliseconds= SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000]-SolvoTec.longTime_HR_vector[0]; // update time interval since beginning of HR-vector                            
                        int seconds = (int) (milliseconds / 1000) % 60;
                        int minutes = (int) ((milliseconds / (1000*60)) % 60);
                        int hours   = (int) ((milliseconds / (1000*60*60)) % 24);
                        String s="";
                        if (hours>0) s=s+String.valueOf(hours)+":"; // format time
                        if (minutes>9) s=s+String.valueOf(minutes)+":"; else s=s+"0"+String.valueOf(minutes)+":"; // 0 to 59
                        if (seconds>9) s=s+String.valueOf(seconds); else s=s+"0"+String.valueOf(seconds); // 0 to 59
                        SolvoTec.elapsed_time_text=s; // display elapbsed time
                        // If GPS data exist, compute text of levels at bottom of ECG plotting window
                        if (SolvoTec.showGPSlocchecked) {
                            SolvoTec.analysisiGPS=SolvoTec.MainBeatiGPS_vector[SolvoTec.analysisBeat % 50000];
                            while ((SolvoTec.analysisiGPS>SolvoTec.MainBeatiGPS-1)&&(SolvoTec.analysisiGPS>0)) SolvoTec.analysisiGPS--;
                            SolvoTec.gps_text="La= "+String.format("%.7f", SolvoTec.latitude_vector[SolvoTec.analysisiGPS])+" Lo= "+String.format("%.7f", SolvoTec.longitude_vector[SolvoTec.analysisiGPS])+" Al= "+ String.format("%.1f", SolvoTec.altitude_vector[SolvoTec.analysisiGPS]-SolvoTec.min_altitude) + " m  " + String.format("%.3f", SolvoTec.km_travelled_vector[SolvoTec.analysisiGPS]) + " km  " + String.format("%.1f", SolvoTec.speed_vector[SolvoTec.analysisiGPS]) + " km/h  "+convertDate(String.valueOf(SolvoTec.longTime_GPS_vector[SolvoTec.analysisiGPS]),"kk:mm:ss"); 
                        }
                        SolvoTec.analysis_time_point_text=convertDate(String.valueOf(SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000]),"kk:mm:ss"); 
                        SolvoTec.hrHandler.sendEmptyMessage(SolvoTec.HR);   // update heart rate displays 
                    } // end if over data indices                             
            } // end if ecgTouched   
    } // end if analysisOn
    }         
    

    
        
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the touch sequence so the detector keeps receiving the events that
        // make up a double tap.
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {  
        // numberOfonDoubleTaps is post-incremented and only counted when the fragment and
        // top-left-quarter tests pass, so the third such double tap is the first to show the menu.
        if ((SolvoTec.inFragment==73)&&(e.getY()<height/4)&&(e.getX()<width/4)&&(SolvoTec.numberOfonDoubleTaps++>1)) {                             
                Toast.makeText(SolvoTec.instance, "Menu is visible", Toast.LENGTH_SHORT).show();
                SolvoTec.numberOfMenuItems=18;
        } // end if upper left corner taouch                        
        return true;
    }


} // end GestureListener


} // end WaveformView
