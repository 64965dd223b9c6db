/*
 * Draws a live and analysis display of ECG, heart rate, GPS and accelerometer data on an Android
 * SurfaceView, and turns touches into movement through the recorded data. Almost every value, flag
 * and scale is a static field, reached here or through the static import, and is read and written
 * by touch handling, drawing and the long-press handler. setDisplayScales has to size every paint
 * and position before drawing: PlotPoints runs it on its first draw and surfaceCreated runs it
 * again. In analysis mode, drags, flings and long presses move analysis_mista and analysisBeat and
 * refresh the text views, and PlotPoints then redraws everything around ecgMarkerPosition. Two
 * accepted long presses bound a beat range, which makeFFTtoHR or the histogram service then
 * analyses.
 */
package solvotec.ecgemg.monitor;

import android.content.Context;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.google.android.gms.maps.model.Marker;
import java.text.SimpleDateFormat;
import static solvotec.ecgemg.monitor.SolvoTec.*;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.Date;
import android.os.Handler;
import android.text.format.DateFormat;
import android.widget.Toast;
import java.io.IOException;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.util.TypedValue;
import android.graphics.Canvas;
import android.annotation.SuppressLint;

// Plot ECG, HR series and map
//===========================================================================
// This is a waveform screen. GUI of the ECG waveform view is formed here
//===========================================================================
/**
 * Drawing surface for the plots; it receives its own surface lifecycle callbacks. Nearly all state
 * here is static, so every instance and every later instance of this view shares and inherits it.
 * Surface view whose layout and paints live in static fields, shared by every instance;
 * setDisplayScales must run before drawing, or the defaults below are used.
 * Surface view that redraws the whole monitor screen: grid, heart rate, ECG, GPS and accelerometer
 * traces. All layout values and paints are static, so every instance shares them.
 * Long-press handler for the waveform. In analysis mode two successive accepted presses set
 * marker1 and then marker2. In online mode a press toggles plot display.
 */
@SuppressWarnings("unused")
public class WaveformView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Wall-clock time of the previous PlotPoints pass in analysis mode; the difference to the
	 * current time is the frame interval handed to the sweep methods.
	 */
	private static long oldTimePoint;

	/**
	 * Number of beats between the two markers, set by makeFFTtoHR; PlotPoints draws spectrum bins
	 * only up to 70 % of it.
	 */
	private static int nActualSamples;

	// y range of the plot scaled onto the +-4096 sample range
	/**
	 * Evaluated once at class load from the yRange of that moment; setDisplayScales recomputes it
	 * after it changes yRange.
	 * Computed once when the class loads, so later changes to yRange do not reach accScale. A full
	 * 4096-count reading spans yRange pixels.
	 */
	private static double accScale = SolvoTec.yRange / 4096.0;

	// Google maps:
	public static Marker mMarker = null;
	/**
	 * setDisplayScales sets this to 1 mm in pixels and the annotation radius to half of that; both
	 * are used for the marker circles on samples and beats.
	 */
	private static float circleRadius = 10;
	private static float circleRadiusAnnotation = 10;

	/**
	 * Player for one annotation voice clip at a time; while it is non-null, makeVoiceComment
	 * ignores new requests.
	 */
	public static MediaPlayer mediaPlayer;


	// ----------------------------------------------------------------------------------------------------------
	// Screen size and geometry:
	// ----------------------------------------------------------------------------------------------------------

	public static int width  = 800;
	/**
	 * Screen size in pixels. The constructor sets both to 800 x 442, and surfaceChanged,
	 * surfaceCreated, setDisplayScales, PlotMillimetrePaper and PlotPoints overwrite them with the
	 * real size, so any of these can change the layout under a running drawing pass.
	 */
	public static int height = 442;

	/**
	 * Height in pixels of the heart-rate strip at the bottom of the view. Touches below height -
	 * sweepHRarea count as heart-rate area, and ECG touches must lie above it. setDisplayScales
	 * sets it to a third of the height, for example 240 px on a 720 px screen.
	 */
	private static int sweepHRarea = 160;

	/**
	 * Anchor points for the large and small value texts in the GPS view; setDisplayScales
	 * recomputes every one of them from the screen size.
	 */
	private static int xHRpointBig		= 80;
	private static int yHRpointBig		= 300;
	private static int xHRpointSmall	= 80;
	private static int yHRpointSmall	= 350;



	private static int xSPEEDpointBig	= 300;
	private static int ySPEEDpointBig   = 300;
	private static int xSPEEDpointSmall	= 300;
	private static int ySPEEDpointSmall	= 350;

	private static int xMPBpointBig	= 600;
	private static int yMPBpointBig   = 300;
	private static int xMPBpointSmall	= 600;
	private static int yMPBDpointSmall= 350;

	/**
	 * Horizontal gap from an average text to the active-average text beside it; setDisplayScales
	 * sets them to 2.5 and 3 big text heights.
	 */
	private static int gapBetweenAveActive25 = 100;
	private static int gapBetweenAveActive30 = 100;

	private static int xCADENCEpointBig	= 800;
	private static int yCADENCEpointBig   = 300;



	/**
	 * Text sizes in pixels; setDisplayScales replaces them with 12 mm, 5 mm and 2.5 mm converted
	 * through the display metrics.
	 */
	private static int veryBigTextSize = 80;
	private static int bigTextSize = 36;
	private static int smallTextSize = 16;
	/**
	 * Line offsets for the top text rows; setDisplayScales makes offset40 the 4 mm text size and
	 * offset16 the 1.8 mm size plus 2 px.
	 */
	private static int offset40 = 40;
	private static int offset16 = smallTextSize;


	//touch margin around the map rectangle
	private static int mapTouchArea = 20;


	//  allow_ecg_drag is to prohibit the jump from vertical ecg drag to HR and back
	private static boolean allow_ecg_drag = false;

	/**
	 * Times of the last ACTION_DOWN and ACTION_UP in ms; their difference is the divisor in the
	 * fling speed, which is in pixels per millisecond.
	 */
	private static long actionDownTimePoint;
	private static long actionUpTimePoint;

	/**
	 * Area where the current gesture began, set in ACTION_DOWN and read in ACTION_MOVE, ACTION_UP
	 * and the sweep methods. ecgbTouched marks a press in the right half, which selects the second
	 * trace offset when pulse transit time is available.
	 */
	private static boolean ecgTouched = false;
	private static boolean ecgbTouched = false;
	private static boolean HRTouched = false;
	private static boolean mapResizeTouched = false;
	private static boolean mapMoveTouched = false;

	/**
	 * Cleared when a vertical drag turns a heart-rate gesture into an ECG drag, and during a
	 * horizontal heart-rate drag; any finger up sets it again. While it is false, a press in the
	 * heart-rate strip falls through to the later branches of ACTION_DOWN, and the vertical switch
	 * cannot happen twice in one gesture.
	 */
	private static boolean action_up_visited = true;
	/**
	 * Coordinates of the GPS point of the analysed beat, used for the map camera and marker.
	 */
	private static double latit = 0;
	private static double longit = 0;

	// Plot coordinates:
	private static int xLeft = 1;
	/**
	 * Touch rectangle of the map in screen pixels, computed by setMapRectangle and drawn by
	 * PlotPoints; xMiddle splits it into the move half (left) and the resize half (right).
	 */
	private static int xRight = 1;
	private static int xMiddle = 1;
	/**
	 * Worked out once at class load from height's initial value: 442 / 2 = 221. It must stay
	 * declared after height, or it would read 0. Later changes to height do not update it.
	 * Both limits are taken from the initial height of 442 when the class loads, giving 221 and
	 * 442.
	 */
	private static int yBottom = height / 2;
	private static int yTop = height;
	/**
	 * Baseline for the upper map labels: yTop + mapTouchArea - 14.
	 */
	private static int yTopPilkku = 100;

	// Gestures:
	//  long tap, double tap, scroll, fling
	GestureDetector gestureDetector;


	/**
	 * Gesture modes: DRAG after one finger goes down, ZOOMx or ZOOMy chosen when a second finger
	 * lands, NONE after any finger lifts.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOMx = 2;
	static final int ZOOMy = 3;

	private static int mode = NONE;

	/**
	 * Set by surfaceCreated; startthread makes a new thread only when the surface exists and no
	 * thread is marked running.
	 */
	private static boolean surfacecreated = false;
	private static boolean threadrunning = false;

	/**
	 * True once surfaceCreated has built plot_thread; resumethread does nothing before that, which
	 * keeps it from touching a null thread.
	 */
	private static boolean ready = false;

	/**
	 * Durations in milliseconds: 5, 9, 13 and 2 minutes. setDisplayScales assigns the same values
	 * again.
	 */
	private static long ortoUP = 5 * 60 * 1000;

	private static long ortoDOWN = 9 * 60 * 1000;

	private static long ortoSTOP = 13 * 60 * 1000;

	private static long wait_time = 2 * 60 * 1000;

	// ----------------------------------------------------------------------------------------------------------
	// Paint()'s
	// ----------------------------------------------------------------------------------------------------------

	// Plot paint's

	private static Paint maaliWHITEecg = new Paint();

	/**
	 * Paint for the heart-rate trace; PlotPoints switches it per beat between yellow and white,
	 * white for beats inside the marker range.
	 */
	private static Paint marked_color = new Paint();
	/**
	 * Dashed paints, 2 px on and 4 px off; the red one is 2 px wide and marks ECG points and
	 * spectrum lines.
	 */
	private static Paint dottedPaint = new Paint();
	private static Paint dottedPaintRED = new Paint();

	/**
	 * Dashed line (4 px on, 8 off) that marks ecgMarkerPosition in analysis mode.
	 */
	private static Paint ecgMarkerColor = new Paint();


	// ECG visual impedance tag limits:
	private static int firstMark = 10;

	// Optimization:
	/**
	 * Every spacing is 1 pixel until setDisplayScales converts millimetres to pixels.
	 */
	// defined for high resolution screens, android ui sizes are for 160 dpi screens e.g galaxy nexus, but galaxy S3 has 240 dpi
	private static int ly1mm = 1;
	private static int ly2mm = 1;
	private static int ly8mm = 1;
	private static int ly9mm = 1;
	private static int ly5mm = 1;
	private static int ly10mm = 1;
	private static int ly14mm = 1;
	private static int ly17mm = 1;
	private static int ly20mm = 1;
	private static int ly23mm = 1;
	private static int lx1mm = 1;
	private static int lx2mm = 1;
	private static int lx10mm = 1;
	private static int lx20mm = 1;
	private static int lx12mm = 1;
	private static int lx4mm = 1;
	private static int lx6mm = 1;
	private static int lx8mm = 1;

	/**
	 * Every fifth grid line uses this paint; the others use smallGridColor.
	 */
	private static Paint bigGridColor = new Paint();

	private static Paint smallGridColor = new Paint();

	/**
	 * One paint per green level, indexed 0 to 255; setDisplayScales fills every slot.
	 */
	private static Paint[] maaliGREENvariations = new Paint[256];

	/**
	 * Same 0..255 range as the green variations. Slots stay null until filled.
	 * One paint per gray level, indexed by colorIndex from 0 to 255 in the fading part of the ECG
	 * sweep.
	 */
	private static Paint[] maaliGRAYvariations = new Paint[256];

	/**
	 * Translucent paints for the heart-rate zone bands in the GPS view: the 0x44 and 0x66 alpha
	 * ones fill the bands and the 0x99 ones label them.
	 */
	private static Paint maali0x4496C8AEsmallTextSize = new Paint();
	private static Paint maali0x9996C8AEsmallTextSize = new Paint();
	private static Paint maali0x44B99692smallTextSize = new Paint();
	private static Paint maali0x99B99692smallTextSize = new Paint();
	private static Paint maali0x44DC32A0smallTextSize = new Paint();
	private static Paint maali0x99DC32A0smallTextSize = new Paint();
	private static Paint maali0x66FF6699smallTextSize = new Paint();
	private static Paint maali0x99FF6699smallTextSize = new Paint();
	private static Paint maaliYELLOW16 = new Paint();
	private static Paint maaliGREEN16 = new Paint();
	private static Paint maaliMAGENTA16 = new Paint();
	private static Paint maaliRED16 = new Paint();
	private static Paint maaliWHITE16 = new Paint();
	private static Paint maaliYELLOW36 = new Paint();
	private static Paint maaliRGB0090 = new Paint();
	private static Paint maali0x44FF0000 = new Paint();
	private static Paint maali0x4400FF00 = new Paint();
	private static Paint maaliGRAY = new Paint();
	private static Paint maaliGRAY20 = new Paint();
	private static Paint maaliWHITE20 = new Paint();
	private static Paint maaliYELLOW20 = new Paint();
	private static Paint maaliGREEN20 = new Paint();

	private static Paint maaliLTGRAYsmallTextSize = new Paint();
	private static Paint maaliMAGENTAsmallTextSize = new Paint();

	private static Paint maaliYELLOWsmallTextSize = new Paint();
	private static Paint maaliGREENsmallTextSize = new Paint();

	private static Paint maaliREDsmallTextSize = new Paint();
	private static Paint maaliDKGRAY = new Paint();
	private static Paint maaliGREEN = new Paint();
	private static Paint maaliGREENdark = new Paint();

	private static Paint maaliYELLOW = new Paint();
	private static Paint maaliMAGENTA = new Paint();
	private static Paint maaliBLUE = new Paint();
	private static Paint maaliRGB2556464 = new Paint();
	private static Paint maaliRGB122197205 = new Paint();
	private static Paint maaliRGB100100100 = new Paint();
	private static Paint maaliRGB707070 = new Paint();

	private static Paint maaliRGB25528220 = new Paint(); 
	private static Paint maaliEvent = new Paint(); 
	private static Paint maaliEventText = new Paint();
	private static Paint maaliRGB25528220marker = new Paint();

	private static Paint maaliRGB15025550 = new Paint();

	private static Paint maaliRGB15025550cursor = new Paint();
	private static Paint maaliRGB24416496 = new Paint();
	private static Paint maaliRGB122197205veryBigTextSize = new Paint();
	private static Paint maaliRGB24416496veryBigTextSize = new Paint();
	private static Paint maaliYELLOWveryBigTextSize = new Paint();
	
	private static Paint maaliNose = new Paint();
	private static Paint maaliHead = new Paint();
	private static Paint maaliGREENveryBigTextSize = new Paint();
	private static Paint maaliGREENbigTextSize = new Paint();
	private static Paint maaliWHITEveryBigTextSize = new Paint();
	private static Paint maaliREDveryBigTextSize = new Paint();
	private static Paint maaliWHITE22 = new Paint();
	
	private static Paint maaliGREEN22 = new Paint();
	private static Paint maaliYELLOW22 = new Paint();
	private static Paint maaliYELLOWbigTextSize = new Paint();
	private static Paint maaliREDbigTextSize = new Paint();
	private static Paint maaliWHITEbigTextSize = new Paint();
	private static Paint maaliWHITE40 = new Paint();
	private static Paint maaliRED20 = new Paint();
	
	private static Paint maaliRGB122197205_20 = new Paint();
	private static Paint maaliRGB25528174smallTextSize = new Paint();
	
	private static Paint maaliOrangeThin = new Paint();
	private static Paint maaliOrangeThick = new Paint();
	private static Paint maaliBlackThick = new Paint();
	private static Paint maaliBlackThin = new Paint();
	private static Paint maaliBlueThick = new Paint();
	private static Paint maaliBlueThin = new Paint();	
	
	
	
	/**
	 * Stroke paint for the heart-rate spectrum.
	 */
	private static Paint maaliFFT = new Paint();

	// Helpers:
	private float t1_, t2_;

	/**
	 * Positions along the time axis in thousandths of a pixel. Millisecond differences times
	 * HRtimeScale land directly in this unit, and the value is divided by 1000 only when drawn, so
	 * fractional steps are not lost between beats.
	 */
	private float Aika1, Aika2;

	/**
	 * Beat index that the current heart-rate trace is anchored to; the GPS section later aligns
	 * its own time line to this beat.
	 */
	private int persu_iHR;

	private int persu_iGPS;

	/**
	 * Offset, in thousandths of a pixel, between the GPS time line and the anchored beat.
	 */
	private float GPSTimeShift;

	/**
	 * Screen y of the previous and the current sample inside the trace loops.
	 */
	private float h1, h2;

	private int xx;

	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Baseline of the ST-level trace, 30 mm above the bottom edge; PlotPoints sets it in analysis
	 * mode and also draws the ST scale bar on it.
	 */
	private float yHorizontal;

	/**
	 * Lower end of the log10 magnitude range; makeFFTtoHR sets it to -4 before mapping the
	 * spectrum.
	 */
	private static double miniLog = 1e16;

	/**
	 * Number of altitude and speed scale labels.
	 */
	private int mMinne;

	/**
	 * x position of the interval marker being drawn.
	 */
	private float xOnP;

	private double helppi;
	/**
	 * Indices of the end points of the segment being drawn in every plot loop: i1 the current
	 * point, i2 its neighbour in the drawing direction.
	 */
	private int i1, i2;
	private int kk1;

	/**
	 * Drawing thread; it is replaced by a new one on each surfaceCreated, startthread or
	 * resumethread restart.
	 */
	public WaveformPlotThread plot_thread;



	/***********************************************************************/
	/**   Android graphics initializing                                   **/
	/***********************************************************************/


	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registers this view for surface callbacks, so surfaceCreated can size the layout and
		// start the plot thread.
		getHolder().addCallback(this);

		// Create the gesture detector for navigation etc.

		gestureDetector = new GestureDetector(context, new GestureListener());

		// All gesture state is static, so a new view starts without a half-finished gesture left
		// by an earlier instance.
		mode = NONE;  // initialization

		// Default size until the surface reports its real one.
		width = 800;
		height = 442;

		// Tells other code that reads mWaveform_is_ready that the view exists.
		SolvoTec.mWaveform_is_ready = true;

	}
	
	/**
	 * Handles touches unless an ECG file is being read. ACTION_DOWN decides what the gesture
	 * controls and saves starting values, ACTION_MOVE applies drags and pinches relative to those
	 * values, and ACTION_UP can start a fling sweep. Any exception is swallowed, and the event is
	 * always passed on to gestureDetector for double taps and long presses.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {

    	if (!file_ECG_is_being_read) {
	        	try  {
	    
    // ACTION_MASK strips the pointer index, so second-finger events match ACTION_POINTER_DOWN and
    // ACTION_POINTER_UP.
    switch (e.getAction() & MotionEvent.ACTION_MASK) {

    case MotionEvent.ACTION_DOWN: 
    	// In analysis mode a touch shows the values of the beat under analysis at once. HR is
    	// 60000 / RRI in ms, so 800 ms gives 75 bpm. The 0xffff mask keeps the low 16 bits,
    	// dropping the flag bits stored above them, and beat indices wrap at 50000.
    	if (analysisOn) {
	    	HR = (int)((60.0 * 1000.0 / (double)(MainBeatRRI_vector[analysisBeat%50000] & 0xffff) + 0.5) );
			RMSSDint = (int)((double)RMSSD_vector[analysisBeat%50000]/scaleHRRMSSD+0.5);
			heartRatetextView.setText(String.valueOf(HR));
			HRVtextView.setText(String.valueOf(RMSSDint));
			bloodPressuretextView.setText(String.valueOf(convertPTTtoBPAnalysis(PulseTransitTime_vector[analysisBeat%50000])));
    	}
    	
		 startDragX = e.getX();
		 startDragY = e.getY();
         Date date = new Date(); 
         // Start time of the gesture, needed for the fling speed at ACTION_UP.
         actionDownTimePoint = date.getTime();
	    	    	
    	// A new touch stops a running fling, because PlotPoints sweeps only while one of these
    	// speeds is non-zero.
    	sweepSpeedHRindex=0;
    	sweepSpeedECGindex=0;

    	// The map area, widened by mapTouchArea on every side, is tested first, and only when the
    	// map is wanted. Map margins count up from the bottom edge, hence the height - ... bounds.
    	// The left half of the map moves it and the right half resizes it.
    	if (startDragY<height-(mapViewParametersBottomMargin-mapTouchArea) &&
    		startDragY>height-(mapViewParametersBottomMargin+mapViewParametersHeight+mapTouchArea) &&
    		startDragX>(mapViewParametersLeftMargin-mapTouchArea) &&
    		startDragX<(mapViewParametersLeftMargin+mapViewParametersWidth+mapTouchArea) &&
    		MainBeatmapWanted
    	  ) {
    		if (startDragX<(mapViewParametersLeftMargin+mapViewParametersWidth/2)) {
    			mapMoveTouched=true;
    			mapResizeTouched=false;
    		}
    		else {
    			mapMoveTouched=false;
    			mapResizeTouched=true;
    		}
    		ecgTouched=false;
    		HRTouched=false;
    		allow_ecg_drag=false;
    	}
    	else if (startDragY<height-sweepHRarea) {
    		mapResizeTouched=false;
    		mapMoveTouched=false;
    		ecgTouched=true;
    		allow_ecg_drag=false;
    		if (startDragX>width/2) ecgbTouched=true;
    		else ecgbTouched=false;
    	}
    	else if (startDragY>=height-sweepHRarea && startDragY<=(height-ly2mm) && okToShowPlot && action_up_visited) {
    		mapResizeTouched=false;
    		mapMoveTouched=false;
    		ecgTouched=false; HRTouched=true;
    		allow_ecg_drag = true;
    		Log.i("ACTION_DOWN allow_ecg_drag",String.valueOf(allow_ecg_drag));
    	}
    	else if (startDragY>=height-sweepHRarea && mmPaperShown) {
    		mapResizeTouched=false;
    		mapMoveTouched=false;
    		ecgTouched=false; HRTouched=true;
    		allow_ecg_drag = true;
    	}
    	else {
    		mapResizeTouched=false;
    		mapMoveTouched=false;
    		ecgTouched=false; HRTouched=false;
    		allow_ecg_drag = false;
    	}
    	
    	// save the old ecg_offset to a separate variable
    	// Map is handled with its own parameters (not by scaling)
	    if (okToShowPlot) {
	    	if (!pulseTransitTimeIsAvailable) OldEcg_offset=ecg_offset;
	    	else {
	    		if (ecgbTouched) OldEcgb_offset=ecgb_offset;
	    		else OldEcg_offset=ecg_offset;
	    	}
	    	
	    }
    	else if (mmPaperShown) OldEcg_offsetMmPaper=ecg_offsetMmPaper;
    	// Map geometry saved for the same reason: moves and resizes are measured from the
    	// ACTION_DOWN position.
    	mapViewOldParametersWidth = mapViewParametersWidth;
		mapViewOldParametersHeight = mapViewParametersHeight;
		mapViewOldParametersLeftMargin = mapViewParametersLeftMargin;
		mapViewOldParametersBottomMargin = mapViewParametersBottomMargin;
		
	   	// save to old values 
		OldAnalysis_mista=analysis_mista;
		OldAnalysis_mistaB=analysis_mistaB;
		OldAnalysis_mistaC=analysis_mistaC;
		oldAnalysisBeat=analysisBeat;
		OldHRtimeTarget=HRtimeTarget;
		
        // One finger down always starts a drag; a second finger switches to a zoom in
        // ACTION_POINTER_DOWN.
        mode = DRAG;
        break;
        
    case MotionEvent.ACTION_UP:
    	Log.i("actionUP",String.valueOf(ly1mm)+"  "+String.valueOf(spacingDragY)+"  HRT "+String.valueOf(HRTouched)+"  a_ecg "+String.valueOf(allow_ecg_drag)+"  UP "+String.valueOf(action_up_visited));
    	
    	// Any finger up ends the one-vertical-switch rule for the next gesture.
    	action_up_visited=true;
    	Log.i("actionUP"," ");
		allow_ecg_drag=true;
	    // Flings are handled only in analysis mode with the plot shown.
	    if (okToShowPlot && analysisOn) {
	    	// release inside the heart rate area
	    	if ((double)e.getY()>=height-sweepHRarea && (double)e.getY()<=(height-ly2mm)) {
	    		sweepSpeedECGindex=0;

		    	Date date2=new Date(); 
		    	actionUpTimePoint=date2.getTime();
    	    	long dt=actionUpTimePoint-actionDownTimePoint;
		    	    if (dt>0 && dt < 500 && HRTouched && mode==DRAG) {
			    		sweepSpeedHRindex=(e.getX()-startDragX)/dt;
			    		Log.i("sweepSpeedHRindex",String.valueOf(sweepSpeedHRindex));
	    	    		if (sweepSpeedHRindex>0.1 || sweepSpeedHRindex<-0.1) {
	    					// The sweep counts from this beat; the value views are blanked while
	    					// it runs.
	    					oldAnalysisBeat=analysisBeat;
	    	    			heartRatetextView.setText("");
	    	        		HRVtextView.setText("");
	    	        		bloodPressuretextView.setText("");
	    	        		HRVtextView.setText("");
	    	        	}						
						else {
							sweepSpeedHRindex=0;
				    		HR = (int)((60.0 * 1000.0 / (double)(MainBeatRRI_vector[analysisBeat%50000] & 0xffff) + 0.5) );
							heartRatetextView.setText(String.valueOf(HR));
							bloodPressuretextView.setText(String.valueOf(convertPTTtoBPAnalysis(PulseTransitTime_vector[analysisBeat%50000])));
							RMSSDint = (int)((double)RMSSD_vector[analysisBeat%50000]/scaleHRRMSSD+0.5);
							HRVtextView.setText(String.valueOf(RMSSDint));
						}
		    		}				
	    	}
	    	else {
	        	sweepSpeedHRindex=0;
		    	Date date2=new Date(); 
		    	actionUpTimePoint=date2.getTime();
    	    	long dt=actionUpTimePoint-actionDownTimePoint;

    	    	// Release anywhere else after an ECG drag. Above 0.2 px/ms the drag is committed
    	    	// and the speed is left for sweepECGdynamically; slower releases clear it.
    	    	if (dt>0 && ecgTouched && mode==DRAG ) { 
				spacingDragX = e.getX()-startDragX;
		    		sweepSpeedECGindex=spacingDragX/dt;
		    		Log.i("sweepSpeedECGindex",String.valueOf(sweepSpeedECGindex));
	    	    	if (sweepSpeedECGindex>0.2 || sweepSpeedECGindex<-0.2) {
	    	    		// Dragging right moves to earlier samples. ecgTimeScale is pixels per
	    	    		// sample, so 100 px at 2 px per sample moves analysis_mista back 50
	    	    		// samples. Positions outside 1 to MainBeatmax_current_ecg_samples - 1 are
	    	    		// rejected and nothing changes.
	    	    		int tentativeAnalysis_mista=OldAnalysis_mista-(int)(spacingDragX/ecgTimeScale+0.5);
	    	    		if (tentativeAnalysis_mista<MainBeatmax_current_ecg_samples && tentativeAnalysis_mista>0) {
	    	    			analysis_mista = tentativeAnalysis_mista;
	    	    			// Committing the new base lets the fling sweep continue from where the
	    	    			// finger left off.
	    	    			OldAnalysis_mista=analysis_mista;
	    	    			setECGtimeRange();
							analysis_mistaB=OldAnalysis_mistaB-(int)(spacingDragX/ecgTimeScale+0.5);
							analysis_mistaC=OldAnalysis_mistaC-(int)(spacingDragX/ecgTimeScale+0.5);
							OldAnalysis_mistaB=analysis_mistaB;
							OldAnalysis_mistaC=analysis_mistaC;
							// HR    	    						
							HRtimeTarget=OldHRtimeTarget-(int)((double)1000/ArduinoECGSamplingFrequency*spacingDragX/ecgTimeScale+0.5);
							OldHRtimeTarget=HRtimeTarget;
							// analysisBeat is then stepped back or forward until analysis_mista
							// lies between the first sample indices of its neighbouring beats; the
							// loop limits keep it between 1 and MainBeatiBeat - 1.
							if (HRtimeTarget < longTime_HR_vector[analysisBeat%50000]) {
								if (analysisBeat>1) {
									while (analysis_mista < MainBeatRRI_index_vector[(analysisBeat-1)%50000] && analysisBeat>1) analysisBeat--;
								}
							}
							else if (analysisBeat <MainBeatiBeat-2) {
								while (analysis_mista > MainBeatRRI_index_vector[(analysisBeat+1)%50000] && analysisBeat<MainBeatiBeat-1) analysisBeat++;
							}											
							
							// Value views follow the beat that was found.
							HR = (int)((60.0 * 1000.0/(double)(MainBeatRRI_vector[analysisBeat%50000] & 0xffff) + 0.5)); // HR
							heartRatetextView.setText(String.valueOf(HR));
							bloodPressuretextView.setText(String.valueOf(convertPTTtoBPAnalysis(PulseTransitTime_vector[analysisBeat%50000])));
							RMSSDint = (int)((double)RMSSD_vector[analysisBeat%50000]/scaleHRRMSSD+0.5);
							HRVtextView.setText(String.valueOf(RMSSDint));
	    	    		}
	    	    	}
	    	    	else sweepSpeedECGindex=0;
    	    	}
	    	}
	    }				
    	// no break: ACTION_UP also ends the gesture like ACTION_POINTER_UP
    case MotionEvent.ACTION_POINTER_UP:
		// ACTION_UP falls through to here, so every finger up also ends a zoom.
		Log.i("actionPOINTER_UP",String.valueOf(ly1mm)+"  "+String.valueOf(spacingDragY)+"  HRT "+String.valueOf(HRTouched)+"  a_ecg "+String.valueOf(allow_ecg_drag)+"  UP "+String.valueOf(action_up_visited));

    	action_up_visited=true;
    	Log.i("action_POINTER_UP"," ");

		allow_ecg_drag=true;
  	      // A Y pinch is set once more from its saved base and the last ratio. Every mode then
  	      // returns to NONE, so moving a remaining finger does not drag.
  	      if(mode == ZOOMy) {
	                ecgScale = OldEcgScale*_ecgScale;
  	      }
  	      mode = NONE;
  	      break;

	    case MotionEvent.ACTION_MOVE:
	    // A moving finger clears any fling, so the sweep does not fight the drag.
	    sweepSpeedHRindex=0;
        if (mode == DRAG) { // one finger drag
            	spacingDragX = e.getX()-startDragX;
            	spacingDragY = e.getY()-startDragY;
	    	
	    	// A mostly vertical drag, over 10 px and more than three times its horizontal
	    	// distance, that started in the heart-rate strip becomes an ECG offset drag. The half
	    	// of the screen it started in picks the trace, as in ACTION_DOWN.
	    	if (Math.abs(spacingDragY) > 3*Math.abs(spacingDragX) && Math.abs(spacingDragY) > 10
	    			&& allow_ecg_drag && action_up_visited) {
	    		Log.i("dragY2",String.valueOf(ly1mm)+"  "+String.valueOf(spacingDragY)+"  HRT "+String.valueOf(HRTouched)+"  a_ecg "+String.valueOf(allow_ecg_drag)+"  UP "+String.valueOf(action_up_visited));
	    		action_up_visited = false;
	    		HRTouched = false;
	    		ecgTouched = true;
	    		allow_ecg_drag = false;
	    		if (startDragX > width/2) ecgbTouched=true;
	    		else ecgbTouched=false;
	    	}

	    // Moves of 2 px or less are ignored, so a tap does not shift anything.
	    if ((Math.abs(spacingDragX) > 2 || Math.abs(spacingDragY)>2) ) { // drag large enough to react
	    	// Set when the drag moved or resized the map, so the ECG position is not changed as
	    	// well.
	    	boolean erotetaanEKG=false;
	    	if (mapMoveTouched) {
	    		if (mMap != null) {
	    			erotetaanEKG=true;
		    		// The map follows the finger from the values saved at ACTION_DOWN; y is
		    		// negated because the bottom margin grows upward.
		    		mapViewParametersBottomMargin=mapViewOldParametersBottomMargin-(int)spacingDragY;
		    		mapViewParametersLeftMargin=mapViewOldParametersLeftMargin+(int)spacingDragX;
		    		setMapViewParameters(true);
		    		setMapRectangle();
	    		}
	    	}
	    	else if (mapResizeTouched) {
	    		if (mMap != null) {
	    			erotetaanEKG=true;
		    		// Dragging up makes the map taller and dragging right makes it wider.
		    		mapViewParametersHeight=mapViewOldParametersHeight-(int)spacingDragY;
		    		mapViewParametersWidth=mapViewOldParametersWidth+(int)spacingDragX;
		    		setMapViewParameters(true);
		    		setMapRectangle();
	    		}
	    	}
	    	else if (ecgTouched) {
			    // Vertical ECG drag: the trace offset is the saved offset plus the drag distance.
			    if (okToShowPlot) {
			    	if (!pulseTransitTimeIsAvailable) ecg_offset = OldEcg_offset+(int)spacingDragY;
			    	else {
			    		if (ecgbTouched) ecgb_offset = OldEcgb_offset+(int)spacingDragY;
			    		else ecg_offset = OldEcg_offset+(int)spacingDragY;
			    	}
			    }
		    	else if (mmPaperShown) ecg_offsetMmPaper = OldEcg_offsetMmPaper+(int)spacingDragY;
	    	}
	
		    	// Same sample shift as a fling release, but the saved base values stay untouched,
		    	// so every move event is measured from the ACTION_DOWN position.
		    	if (analysisOn && ecgTouched && !erotetaanEKG) {
					int tentativeAnalysis_mista=OldAnalysis_mista-(int)(spacingDragX/ecgTimeScale+0.5);
	    	    	if (tentativeAnalysis_mista<MainBeatmax_current_ecg_samples && tentativeAnalysis_mista>0) {
	    	    		analysis_mista = tentativeAnalysis_mista;
	    	    		setECGtimeRange();
						analysis_mistaB=OldAnalysis_mistaB-(int)(spacingDragX/ecgTimeScale+0.5);
						analysis_mistaC=OldAnalysis_mistaC-(int)(spacingDragX/ecgTimeScale+0.5);
						// HR    	    						
						HRtimeTarget=OldHRtimeTarget-(int)((double)1000/ArduinoECGSamplingFrequency*spacingDragX/ecgTimeScale+0.5);
						if (HRtimeTarget < longTime_HR_vector[analysisBeat%50000]) {
							if (analysisBeat>1) {
								while (analysis_mista < MainBeatRRI_index_vector[(analysisBeat-1)%50000] && analysisBeat>1) analysisBeat--;
							}
						}
						else if (analysisBeat <MainBeatiBeat-2) {
							while (analysis_mista > MainBeatRRI_index_vector[(analysisBeat+1)%50000] && analysisBeat<MainBeatiBeat-1) analysisBeat++;
						}											
						
						HR = (int)((60.0 * 1000.0/(double)(MainBeatRRI_vector[analysisBeat%50000] & 0xffff) + 0.5)); // HR
						heartRatetextView.setText(String.valueOf(HR));
						bloodPressuretextView.setText(String.valueOf(convertPTTtoBPAnalysis(PulseTransitTime_vector[analysisBeat%50000])));
						RMSSDint = (int)((double)RMSSD_vector[analysisBeat%50000]/scaleHRRMSSD+0.5);
						HRVtextView.setText(String.valueOf(RMSSDint));

					// Bits 27 and 28 of the RRI word flag an annotation; bits 16 to 26 (11 bits, 0
					// to 2047) hold its index in annotationArray.
					iAnnotationFound=-1;
					if (((MainBeatRRI_vector[analysisBeat%50000]) & 0x18000000) > 0) iAnnotationFound = (MainBeatRRI_vector[analysisBeat%50000] >>>16) &2047;
							
					if (iAnnotationFound > -1) {
						String annotationtekst = annotationArray.get(iAnnotationFound);
						boolean audioAnnotation=false;
						String comment_for_textview = "";
						String annotationNumberForAudioFile="";
						
						// Text after the last "##" is a plain comment. Text after the last "#$" is
						// a comment with a voice clip, whose number is the text before the marker:
						// for "12#$turn", hasha is 2, the shown text is "turn" and the number is
						// "12". The marker must not start the string, and at least two characters
						// must follow it.
						int hashc=annotationtekst.lastIndexOf("##");
						int hasha=annotationtekst.lastIndexOf("#$");
						if (hashc>0 && annotationtekst.length()>hashc+3) {
							comment_for_textview+=annotationtekst.substring(hashc+2, annotationtekst.length())+"\r\n";
						}
						else if (hasha>0 && annotationtekst.length()>hasha+3) {
							comment_for_textview+=annotationtekst.substring(hasha+2, annotationtekst.length())+"\r\n";
							audioAnnotation=true;
							annotationNumberForAudioFile=annotationtekst.substring(0, hasha);
						}
						annotationTextView.setText(comment_for_textview);
						annotationTextView.setVisibility(View.VISIBLE);
						if (audioAnnotation) {
	        				// The clip lies next to the RRI file, with "_rri.txt" replaced by
	        				// "_12.3gp" in that example.
	        				String voiceFilePath=fileNameRRI.replace("_rri.txt", "_"+annotationNumberForAudioFile+".3gp");
			    			   makeVoiceComment(voiceFilePath);
						}
					}
					else {
						annotationTextView.setText("");
						annotationTextView.setVisibility(View.GONE);
					}									
	    	    	}
				}
		    	else if (analysisOn && HRTouched && Math.abs(spacingDragX) > 3*Math.abs(spacingDragY)) { // drag along heart rate area
					action_up_visited = false;
					int test_index = oldAnalysisBeat - (int)(spacingDragX/HRtimeScale);
					if (test_index>0 && test_index<MainBeatiBeat) analysisBeat = test_index;
					if (analysisBeat>0) {
		        		// new_ecg_range_wanted is cleared when a beat is available and set
		        		// otherwise.
		        		new_ecg_range_wanted=false;
						                    	
						// The ECG window jumps to the first sample of the chosen beat, and the
						// time target to its time.
						analysis_mista = MainBeatRRI_index_vector[analysisBeat%50000];
						HRtimeTarget = longTime_HR_vector[analysisBeat%50000];

	    	    		setECGtimeRange();
						HR = (int)((60.0 * 1000.0/(double)(MainBeatRRI_vector[analysisBeat%50000] & 0xffff) + 0.5)); // HR
						heartRatetextView.setText(String.valueOf(HR));
						bloodPressuretextView.setText(String.valueOf(convertPTTtoBPAnalysis(PulseTransitTime_vector[analysisBeat%50000])));
						RMSSDint = (int)((double)RMSSD_vector[analysisBeat%50000]/scaleHRRMSSD+0.5);
						HRVtextView.setText(String.valueOf(RMSSDint));

	    	    		int ia=0;
	    	    		iAnnotationFound=-1;
	    	    		// Here annotations are found by scanning Event_vector up to N_event
	    	    		// inclusive for an entry within one of analysisBeat.
	    	    		if (N_event>0) {
		    	    		while (ia <= N_event && iAnnotationFound<0) {
		    					if (Math.abs(Event_vector[ia]-analysisBeat) <1) iAnnotationFound=ia;
		    					ia++;
		    	    		}
			    			if (iAnnotationFound > -1) {
			    				String annotationtekst = annotationArray.get(iAnnotationFound);
			    				boolean audioAnnotation=false;
			    				String comment_for_textview = "";
			    				String annotationNumberForAudioFile="";
			    				
			    				int hashc=annotationtekst.lastIndexOf("##");
			    				int hasha=annotationtekst.lastIndexOf("#$");
			    				if (hashc>0 && annotationtekst.length()>hashc+3) {
			    					comment_for_textview+=annotationtekst.substring(hashc+2, annotationtekst.length())+"\r\n";
			    				}
			    				else if (hasha>0 && annotationtekst.length()>hasha+3) {
			    					comment_for_textview+=annotationtekst.substring(hasha+2, annotationtekst.length())+"\r\n";
			    					audioAnnotation=true;
			    					annotationNumberForAudioFile=annotationtekst.substring(0, hasha);
			    				}
			    				annotationTextView.setText(comment_for_textview);
			    				annotationTextView.setVisibility(View.VISIBLE);
			    				if (audioAnnotation) {
			        				String voiceFilePath=fileNameRRI.replace("_rri.txt", "_"+annotationNumberForAudioFile+".3gp");
					    			   makeVoiceComment(voiceFilePath);
			    				}
			    			}
			    			else {
			    				annotationTextView.setText("");
			    				annotationTextView.setVisibility(View.GONE);
			    			}
	    	    		}		

	    	    	}
					else new_ecg_range_wanted=true;
				}

					// Time since the first beat as [h:]mm:ss: 3,725,000 ms gives 1:02:05. Hours
					// wrap at 24 and are left out when zero.
					if (analysisOn) {
				 		long milliseconds = longTime_HR_vector[analysisBeat%50000] - longTime_HR_vector[0];
					    int seconds = (int) (milliseconds / 1000) % 60 ;
					    int minutes = (int) ((milliseconds / (1000*60)) % 60);
					    int hours   = (int) ((milliseconds / (1000*60*60)) % 24);
					    String sss="";
					    if (hours>0) sss=sss+String.valueOf(hours)+":";
					    if (minutes>9) sss=sss+String.valueOf(minutes)+":";
					    else sss=sss+"0"+String.valueOf(minutes)+":";
					    if (seconds>9) sss=sss+String.valueOf(seconds);
					    else sss=sss+"0"+String.valueOf(seconds);
					    elapsed_time_text=sss;
					    
// GPS
						analysisiGPS = MainBeatiGPS_vector[analysisBeat%50000];
						while (analysisiGPS>MainBeatiGPS-1 && analysisiGPS>0) analysisiGPS--;
						gps_text="La= "+String.format("%.7f",latitude_vector[analysisiGPS])+" Lo= "+String.format("%.7f",longitude_vector[analysisiGPS])+
								" Al= "+String.format("%.1f",(altitude_vector[analysisiGPS]-min_altitude))+" m  "+String.format("%.3f",(km_travelled_vector[analysisiGPS]))+" km  "+
								String.format("%.1f",(speed_vector[analysisiGPS]))+" km/h  "+
								convertDate(String.valueOf(longTime_GPS_vector[analysisiGPS]), "kk:mm:ss");
						// The map camera flies to the point, and the previous marker is removed so
						// only one marker shows.
						if (mMap != null) {
							longit=longitude_vector[analysisiGPS];
							latit=latitude_vector[analysisiGPS];
							if (mMarker != null) mMarker.remove();
							LatLng coordinate = new LatLng(latit, longit);
							CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(coordinate, zoomLevel);				    	
							mMap.animateCamera(yourLocation);						
							mMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(latit,longit)).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_sydan_kierretty)));						    
						}								
						// Clock time of the analysed beat, shown beside the marker line.
						analysis_time_point_text=convertDate(String.valueOf(longTime_HR_vector[analysisBeat%50000]), "kk:mm:ss");
// GPS SLOPE calculation
						if (measuringSlope) {
						// Climb and distance from the slope start point to the current GPS point.
						double dDiff=(altitude_vector[analysisiGPS]-altitude_vector[slopeStartAnalysisIndex % 50000]);
						double dDistance=(km_travelled_vector[analysisiGPS]-km_travelled_vector[slopeStartAnalysisIndex % 50000]);
						// Percent grade from metres of climb over kilometres: 0.1 * m / km equals
						// m / (km * 1000) * 100, so 20 m over 0.5 km gives 4.0 %. A zero distance
						// leaves the old text.
						if (dDistance != 0) {
							double dSlope = 0.1 * dDiff / dDistance;
							if (dSlope<0) SlopeTextView.setText(" "+String.format("%.1f",(dSlope))+"%  diff="+String.format("%.0f",(dDiff))+"m  dist="+String.format("%.0f",(dDistance*1000))+"m ");			
							else SlopeTextView.setText(" +"+String.format("%.1f",(dSlope))+"%  diff="+String.format("%.0f",(dDiff))+"m  dist="+String.format("%.0f",(dDistance*1000))+"m ");			
							SlopeTextView.setBackgroundColor(0xAA888888);
						}
						}
					}	
	        		// Any handled drag asks the plot thread to run, so the change is drawn.
	        		double_tapped=false;
					plot_thread.setRunning(true);
	    }
        }
        	else if (mode == ZOOMx && okToShowPlot) { // two finger bar X zoom
                // Horizontal pinch: the finger spread over the spread at POINTER_DOWN, times the
                // scale saved then; moving from 100 px to 150 px apart gives 1.5 times the old
                // scale. The finger midpoint picks the ECG time scale above the strip or the
                // heart-rate time scale inside it.
                spacingX = Math.abs(e.getX(0) - e.getX(1));
                if (spacingX > 10 && oldDistX>10) { 
                	if (midPointY<height-sweepHRarea){ // ECG time scale
                		_ecgTimeScale = spacingX / oldDistX;
                		ecgTimeScale=OldEcgTimeScale*_ecgTimeScale;
						setECGtimescale();
                	}
                	else if (midPointY>=height-sweepHRarea){ // HR time scale
                		_HRtimeScale = spacingX / oldDistX;
                		HRtimeScale=OldHRtimeScale*_HRtimeScale;
		    			setHRtimescale();
                	}
		    		plot_thread.setRunning(true);
                }
        	}
        	else if (mode == ZOOMy && okToShowPlot) { //  two finger bar Y zoom
                // Vertical pinch scales the ECG amplitude the same way; setECGscale updates the
                // scale label.
                spacingY = Math.abs(e.getY(0) - e.getY(1));
                if (spacingY > 10 && oldDistY>10) {
                	_ecgScale = spacingY / oldDistY;
                	ecgScale=OldEcgScale*_ecgScale;
            		setECGscale();
		    		plot_thread.setRunning(true);
                }
        	}
        	break;
		case MotionEvent.ACTION_POINTER_DOWN:
            // The larger finger spread picks the zoom axis, and only spreads over 10 px start a
            // zoom. The scale in effect now is saved as the base that ACTION_MOVE multiplies.
            oldDistX = Math.abs(e.getX(0) - e.getX(1));
            oldDistY = Math.abs(e.getY(0) - e.getY(1));
            if ((oldDistX > 10 || oldDistY>10) && okToShowPlot) {
                midPointX = (e.getX(0) + e.getX(1))/2;
                midPointY = (e.getY(0) + e.getY(1))/2;
                     if (oldDistX > oldDistY) {
                    	mode = ZOOMx;
                    	if (midPointY>height-sweepHRarea) OldHRtimeScale = HRtimeScale;
                    	else  OldEcgTimeScale = ecgTimeScale;                		
                	}
                    else {
                    	mode = ZOOMy;
                    	OldEcgScale = ecgScale;
                    }
            }
          break;
        }
        // Accelerometer readings of the analysed beat, shown as differences from 2048; sample
        // indices wrap at 1080000.
        if (analysisOn) { // acceleration values at the analysed beat
        	int iapu = analysis_accIndex[analysisBeat%50000];
        	xAccString="Down-Up:  "+String.valueOf(xAccelerationVector[iapu%1080000]-2048); 
        	yAccString="Right-Left:  "+String.valueOf(yAccelerationVector[iapu%1080000]-2048); 
        	zAccString="Supine-Prone:  "+String.valueOf(zAccelerationVector[iapu%1080000]-2048); 
        }

	    	} catch (Exception e4)  {}
	        }
	    // Its result is the return value, so an onDown that returns true keeps this view receiving
	    // the rest of the gesture.
	    return gestureDetector.onTouchEvent(e);
	}
;

    /**
     * Plays the voice clip at the given path, but only when no clip is playing. If setDataSource
     * or prepare fails, the player is released and set back to null. A Handler on the calling
     * thread, which needs a Looper, stops and releases the player after 10 seconds.
     */
    public static void makeVoiceComment(final String AudioSavePathInDevice) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(AudioSavePathInDevice);
                mediaPlayer.prepare();
            } catch (IOException eMedia) {
                eMedia.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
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

    /**
     * Formats a millisecond timestamp given as decimal text with an Android DateFormat pattern;
     * text that is not a long throws NumberFormatException.
     */
    public static String convertDate(String dateInMilliseconds,String dateFormat) {
        return DateFormat.format(dateFormat, Long.parseLong(dateInMilliseconds)).toString();
    }

    /**
     * Keeps the ECG range numbers in line with analysis_mista in analysis mode. Ranges are
     * numbered from 1 in blocks of MainBeatMAX_ECG_SAMPLES: with 100000 per block, sample 250000
     * lies in range 3. Without a BT2 connection, a change of range is copied to channels B and C
     * and __run is set. Unless an ECG file was read, the sample count and current range follow the
     * save index.
     */
    private void setECGtimeRange(){
        if (!SolvoTec.analysisOn) return;
        if(!SolvoTec.BT2_connected){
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

    /**
     * Label for the ECG amplitude scale: up to ecgScale 2 it shows 1/ecgScale in mV, above that
     * 1000/ecgScale in uV, so 0.5 gives "2.00mV" and 4 gives "250.0uV". A zero or negative scale
     * leaves the old text.
     */
    public static void setECGscale(){
        if(SolvoTec.ecgScale > 0){
            if(SolvoTec.ecgScale <= 2) {
                SolvoTec.scaleEcgText = String.format("%.2f", 1 / SolvoTec.ecgScale) + "mV";
            } else {
                SolvoTec.scaleEcgText = String.format("%.1f", 1000 / SolvoTec.ecgScale) + "uV";
            }
        }

    }

    /**
     * Time-scale label plus scaledWidth, the number of samples across the plot area: 800 px less
     * 40 + 40 px margins at 2 px per sample is 360 samples. The live sweep uses scaledWidth to
     * find the older data it shows behind the sweep front.
     */
    public static void setECGtimescale(){
        SolvoTec.scaleEcgTimeText = String.format("%.3f", SolvoTec.mm50_s_ecgTimeScale/ SolvoTec.ecgTimeScale/5) + "sec";
        if (SolvoTec.ecgTimeScale>0){
            SolvoTec.scaledWidth  = (int)((width - SolvoTec.leftMargin - SolvoTec.rightMargin ) / (SolvoTec.ecgTimeScale) + 0.5 );
        }
    }

    /**
     * Label for the heart-rate time scale, derived from pixels per millimetre and HRtimeScale.
     */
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
        yBottom = height-(SolvoTec.mapViewParametersBottomMargin - mapTouchArea);
        if(yBottom<1) yBottom = 1;
        if(yBottom > height-1) yBottom = height-1;
        yTop    = height-(SolvoTec.mapViewParametersBottomMargin+SolvoTec.mapViewParametersHeight + mapTouchArea);
        if(yTop<1) yTop = 1;
        if(yTop > height-1) yTop = height-1;
        yTopPilkku=yTop+mapTouchArea-14;
    }

    /**
     * Fills cosFFT and sinFFT with the n/2 factors cos and sin of -2 * pi * i / n. fft calls this
     * on every run, so the tables always match the last n.
     */
    public void precomputeFFTsincos(int n) { //n is size of FFT
        SolvoTec.cosFFT = new double[n/2];
        SolvoTec.sinFFT = new double[n/2];
        for(int i=0; i < n/2; i++) {
            SolvoTec.cosFFT[i] = Math.cos(i * 2 * -Math.PI / n);
            SolvoTec.sinFFT[i] = Math.sin(i * 2 * -Math.PI / n);
        }
    }

    /**
     * In-place radix-2 FFT of x (real part) and y (imaginary part). n must be a power of two, and
     * both arrays must hold at least n values. The input is put into bit-reversed order first,
     * then m = log2 n butterfly stages each double the block size.
     */
    public void fft(int n, double[] x, double[] y) {
        precomputeFFTsincos(n);
        // log2 of n, for example 10 for 1024, taken through floating-point logarithms.
        int m = (int)(Math.log(n) / Math.log(2));

        // bit reversal
        {
            int j = 0;
            int n2 = n/2;
            // j follows the bit-reversed value of i; swapping only when i < j handles each pair
            // once. For n = 8, index 1 swaps with 4 and 3 with 6.
            for(int i = 1; i < n - 1; i++) {
                int n1 = n2;
                while (j >= n1) {
                    j = j - n1;
                    n1 = n1/2;
                }
                j = j + n1;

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

            // At stage i, blocks of n2 = 2 * n1 points are combined, and the factor index steps by
            // 1 << (m-i-1): for n = 8 the steps are 4, 2 and 1 over the three stages.
            for (int j=0; j < n1; j++) {
                double c = SolvoTec.cosFFT[a];
                double s = SolvoTec.sinFFT[a];

                a +=  1 << (m-i-1);

                // Butterfly: the lower value plus and minus the upper value rotated by the factor.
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

    /**
     * New surface size; the paints and layout keep the old scale until setDisplayScales runs
     * again.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        height = h;
        width = w;
    }

    /**
     * Builds and starts a fresh plot thread for this holder, sizes every paint and position from
     * the real view size, and records that the surface and the thread exist, which startthread and
     * resumethread check.
     */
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
        while(retry){
            try{
                plot_thread.join();
                retry = false;
            } catch (InterruptedException e){}
        }
    }

	/**
	 * Recomputes all positions, sizes and paints from the screen size in pixels. It needs
	 * SolvoTec.instance to be set, because the text sizes read its display metrics.
	 */
	public static void setDisplayScales(int widthX,int heightX) {

		width=widthX;
		height=heightX;

		// ECG baseline at 45 % of the height, for example 324 px for 720.
		SolvoTec.screen_offset=(int) (0.45*(float)height);

		// Touch margin of 28 px per 480 px of height, 42 px for 720.
		mapTouchArea=height*28/480;

		// Starts GPS analysis again from the first point.
		SolvoTec.analysisiGPS=0;

		// grid spacings in pixels
		ly1mm=(int) (1*SolvoTec.pixels_per_millimetre_y+0.5);
		// Grid spacings rounded to whole pixels: at 7.87 px/mm, ly1mm is 8 and ly2mm is 16.
		ly2mm=(int) (2*SolvoTec.pixels_per_millimetre_y+0.5);
		ly8mm=(int) (8*SolvoTec.pixels_per_millimetre_y+0.5);
		ly9mm=(int) (9*SolvoTec.pixels_per_millimetre_y+0.5);
		ly5mm=(int) (5*SolvoTec.pixels_per_millimetre_y+0.5);
		ly10mm=(int) (10*SolvoTec.pixels_per_millimetre_y+0.5);
		ly14mm=(int) (14*SolvoTec.pixels_per_millimetre_y+0.5);
		ly17mm=(int) (17*SolvoTec.pixels_per_millimetre_y+0.5);
		ly20mm=(int) (20*SolvoTec.pixels_per_millimetre_y+0.5);
		ly23mm=(int) (23*SolvoTec.pixels_per_millimetre_y+0.5);
		
		lx1mm=(int) (1*SolvoTec.pixels_per_millimetre_x+0.5);
		lx2mm=(int) (2*SolvoTec.pixels_per_millimetre_x+0.5);
		lx20mm=(int) (20*SolvoTec.pixels_per_millimetre_x+0.5);
		lx10mm=(int) (10*SolvoTec.pixels_per_millimetre_x+0.5);
		lx12mm=(int) (12*SolvoTec.pixels_per_millimetre_x+0.5);
		lx4mm=(int) (4*SolvoTec.pixels_per_millimetre_x+0.5);
		lx6mm=(int) (6*SolvoTec.pixels_per_millimetre_x+0.5);
		lx8mm=(int) (8*SolvoTec.pixels_per_millimetre_x+0.5);
		
		// Circle sizes follow the millimetre grid.
		circleRadius = ly1mm;
		circleRadiusAnnotation = ly1mm/2;

		// Text sizes in millimetres turned into pixels with the display metrics, which need
		// instance to be set.
		smallTextSize= (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_MM, 2.5f, SolvoTec.instance.getResources().getDisplayMetrics());
		veryBigTextSize= (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_MM, 12f, SolvoTec.instance.getResources().getDisplayMetrics());
		bigTextSize= (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_MM, 5f, SolvoTec.instance.getResources().getDisplayMetrics());

		// vertical distance of the value labels from the bottom edge
		int siirra=(int) (0.6666666666666666*(float)height);
		// Value texts sit two thirds of the height up from the bottom. The HR text starts half of
		// 10 mm left of leftMargin, plus 1 mm, and the small text of each group goes one big text
		// height and 1 mm lower.
		xHRpointBig=(int) (SolvoTec.leftMargin-(lx10mm/2)+lx1mm);
		yHRpointBig=height-siirra;

		xHRpointSmall=xHRpointBig;
		yHRpointSmall=yHRpointBig+bigTextSize+ly1mm;
		
		gapBetweenAveActive30 = 3*bigTextSize;
		gapBetweenAveActive25 = (int) (2.5*bigTextSize);

		// Speed, distance-per-beat and cadence columns start at 35 %, 62 % and 83 % of the width
		// right of leftMargin.
		xSPEEDpointBig=(int) ((width-SolvoTec.leftMargin)*0.35);
		ySPEEDpointBig=height-siirra;

		xSPEEDpointSmall=xSPEEDpointBig-5;
		ySPEEDpointSmall=ySPEEDpointBig+bigTextSize+ly1mm;

		xMPBpointBig=(int) ((width-SolvoTec.leftMargin)*0.62);
		yMPBpointBig=height-siirra;

		xMPBpointSmall=xMPBpointBig;
		yMPBDpointSmall=yMPBpointBig+bigTextSize+ly1mm;

		xCADENCEpointBig=(int) ((width-SolvoTec.leftMargin)*0.83);
		yCADENCEpointBig=height-siirra;
		
		// The heart-rate strip is a third of the height.
		sweepHRarea=height*240/720;

		dottedPaint.setColor(Color.rgb(60, 60, 60));
		dottedPaint.setStyle(Paint.Style.STROKE);
		dottedPaint.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));

		// yRange is the height less 40 px, cut to whole 40 px steps, less one step: 720 px gives
		// (680 / 40 - 1) * 40 = 640. accScale then maps 4096 counts onto it, 0.15625 px per count.
		SolvoTec.yRange = (double)(((height-40)/40-1))*40.0;
		accScale=SolvoTec.yRange/1024.0/4;

     	// Same durations as the field defaults: 5, 9 and 13 minutes, and 2 minutes.
     	ortoUP =300000;
     	ortoDOWN =540000;
     	ortoSTOP =780000;
     	wait_time =120000;
     	
		dottedPaintRED.setColor(Color.RED);
		dottedPaintRED.setStyle(Paint.Style.STROKE);
		dottedPaintRED.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));
		dottedPaintRED.setStrokeWidth(2);

		ecgMarkerColor.setColor(Color.rgb(100, 200, 255));
		ecgMarkerColor.setStyle(Paint.Style.STROKE);
		ecgMarkerColor.setPathEffect(new DashPathEffect(new float[]{4, 8}, 0));
		ecgMarkerColor.setStrokeWidth(3);


		// Heart-rate thresholds are recomputed here, during the rescale.
		SolvoTec.calculateHRtresholds();

		bigGridColor.setColor(Color.rgb(0, 76, 153));
		bigGridColor.setStyle(Paint.Style.STROKE);
		bigGridColor.setStrokeWidth(2);

		smallGridColor.setColor(Color.rgb(0,51,102));

		// Paints are created again on each call, so every slot is filled after the first call.
		for(int i = 0; i < 256; i++) {
			maaliGREENvariations[i] = new Paint();
			maaliGREENvariations[i].setColor(Color.rgb(0,i,0));
		}
		// Gray levels 0 (black) to 255 (white) with 2 px strokes, for the fading part of the live
		// sweep.
		for(int i = 0; i < 256; i++) {
			maaliGRAYvariations[i] = new Paint();
			maaliGRAYvariations[i].setColor(Color.rgb(i,i, i));
		    maaliGRAYvariations[i].setStyle(Paint.Style.STROKE);
		    maaliGRAYvariations[i].setStrokeWidth(2);
		}

		maali0x4496C8AEsmallTextSize.setColor(0x4496C8AE);
		maali0x4496C8AEsmallTextSize.setTextSize(smallTextSize);
		maali0x9996C8AEsmallTextSize.setColor(0x9996C8AE);
		maali0x9996C8AEsmallTextSize.setTextSize(smallTextSize);


		maali0x44B99692smallTextSize.setColor(0x44B99692);
		maali0x99B99692smallTextSize.setTextSize(smallTextSize);

		maali0x44DC32A0smallTextSize.setColor(0x44DC32A0);
		maali0x44DC32A0smallTextSize.setTextSize(smallTextSize);
		maali0x99DC32A0smallTextSize.setColor(0x99DC32A0);
		maali0x99DC32A0smallTextSize.setTextSize(smallTextSize);


		maali0x66FF6699smallTextSize.setColor(0x66FF6699);
		maali0x66FF6699smallTextSize.setTextSize(smallTextSize);
		maali0x99FF6699smallTextSize.setColor(0x99FF6699);
		maali0x99FF6699smallTextSize.setTextSize(smallTextSize);

		maali0x9996C8AEsmallTextSize.setColor(0x9996C8AE);
		maali0x9996C8AEsmallTextSize.setTextSize(smallTextSize);

		// 1.8 mm text for the small labels; apu is reused below for 3 mm text.
		int apu=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1.8f, 
				SolvoTec.instance.getResources().getDisplayMetrics());
		
		maaliMAGENTA16.setColor(Color.MAGENTA);
		maaliMAGENTA16.setTextSize(apu);

		maaliYELLOW16.setColor(Color.YELLOW);
		maaliYELLOW16.setTextSize(apu);

		maaliGREEN16.setColor(Color.GREEN);
		maaliGREEN16.setTextSize(apu);

		maaliRED16.setColor(Color.RED);
		maaliRED16.setTextSize(apu);
		maaliRED16.setStyle(Paint.Style.FILL);
		maaliRED16.setStrokeWidth(2);

		maaliWHITE16.setColor(Color.WHITE);
		maaliWHITE16.setTextSize(apu);

		maaliYELLOW36.setColor(Color.YELLOW);

		maaliWHITEecg.setColor(Color.WHITE);
		maaliWHITEecg.setStyle(Paint.Style.FILL);
		maaliWHITEecg.setStrokeWidth(2);
		
		marked_color.setStyle(Paint.Style.FILL);
		marked_color.setStrokeWidth(2);

		// 4 mm text, also used as the top text line offset.
		int apu36=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 4f, 
				SolvoTec.instance.getResources().getDisplayMetrics()); 
		
		maaliYELLOW36.setTextSize(apu36);
		maaliRGB0090.setColor(Color.rgb(0,0,90));

		int apu20=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 2.8f, 
				SolvoTec.instance.getResources().getDisplayMetrics());

		int apu2=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 2.2f, 
				SolvoTec.instance.getResources().getDisplayMetrics());

		int apu3=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1.8f, 
				SolvoTec.instance.getResources().getDisplayMetrics());


		maali0x44FF0000.setColor(0x44FF0000);
		maali0x4400FF00.setColor(0x4400FF00);

		maaliGRAY.setColor(Color.GRAY);
		maaliGRAY.setTextSize(apu3);

		maaliGRAY20.setColor(Color.GRAY);
		maaliGRAY20.setTextSize(apu20);

		maaliWHITE20.setColor(Color.WHITE);
		maaliWHITE20.setTextSize(apu2);

		maaliYELLOW20.setStrokeWidth(2);
		maaliYELLOW20.setColor(Color.YELLOW);
		maaliYELLOW20.setTextSize(apu2);

		maaliGREEN20.setStrokeWidth(2);
		maaliGREEN20.setColor(Color.GREEN);
		maaliGREEN20.setTextSize(apu20);

		maaliLTGRAYsmallTextSize.setColor(Color.LTGRAY);
		maaliLTGRAYsmallTextSize.setTextSize(smallTextSize);

		maaliMAGENTAsmallTextSize.setColor(Color.MAGENTA);
		maaliMAGENTAsmallTextSize.setTextSize(smallTextSize);

		maaliYELLOWsmallTextSize.setColor(Color.YELLOW);
		maaliYELLOWsmallTextSize.setTextSize(smallTextSize);

		maaliGREENsmallTextSize.setColor(Color.GREEN);
		maaliGREENsmallTextSize.setTextSize(smallTextSize);

		maaliREDsmallTextSize.setColor(Color.RED);
		maaliREDsmallTextSize.setTextSize(smallTextSize);

		maaliDKGRAY.setColor(Color.DKGRAY);

		maaliGREEN.setColor(Color.rgb(0, 255, 0));
		 
		maaliGREENdark.setColor(Color.rgb(0, 128, 0));

		maaliYELLOW.setColor(Color.YELLOW);

		maaliMAGENTA.setColor(Color.MAGENTA);

		maaliMAGENTA.setStyle(Paint.Style.FILL);
		maaliMAGENTA.setStrokeWidth(2);

		maaliBLUE.setColor(Color.BLUE);

		maaliRGB2556464.setColor(Color.rgb(255, 64, 64));

		maaliRGB122197205.setColor(Color.rgb(122, 197, 205));
		maaliRGB122197205.setTextSize(apu3);
		maaliRGB122197205.setStyle(Paint.Style.FILL);
		maaliRGB122197205.setStrokeWidth(2);
		
		maaliRGB24416496.setTextSize(apu3);

		maaliRGB2556464.setTextSize(apu3);

		maaliNose.setColor(0xFF880A8C);
		maaliHead.setColor(0x88666666);

		maaliRGB100100100.setColor(Color.rgb(70, 70, 70));

		maaliRGB707070.setColor(Color.rgb(50, 50, 50));

		maaliRGB25528220marker.setColor(Color.rgb(255, 28, 220));
		
		maaliEvent.setColor(0xAA00FFFF);

		maaliEventText.setColor(0xFF00FFFF);
		maaliEventText.setTextSize(apu3);
		
		maaliRGB25528220.setColor(0x80FF1CDC);

		maaliRGB15025550cursor.setColor(0xAA70FF20);

		maaliRGB15025550.setColor(Color.rgb(150,255,50));

		maaliRGB24416496.setColor(Color.rgb(244,164,96));

		maaliRGB122197205veryBigTextSize.setColor(Color.rgb(122, 197, 205));

		maaliRGB24416496veryBigTextSize.setColor(Color.rgb(144, 164, 96));

		maaliYELLOWveryBigTextSize.setColor(Color.YELLOW);
		maaliYELLOWveryBigTextSize.setTextSize(veryBigTextSize);

		maaliRGB122197205veryBigTextSize.setTextSize(veryBigTextSize);
		maaliRGB24416496veryBigTextSize.setTextSize(veryBigTextSize);

		maaliGREENveryBigTextSize.setColor(Color.GREEN);
		maaliGREENveryBigTextSize.setTextSize(veryBigTextSize);

		maaliGREENbigTextSize.setColor(Color.GREEN);
		maaliGREENbigTextSize.setTextSize(bigTextSize);
		
		maaliWHITEveryBigTextSize.setColor(Color.WHITE);
		maaliWHITEveryBigTextSize.setTextSize(veryBigTextSize);

		maaliREDveryBigTextSize.setColor(Color.RED);
		maaliREDveryBigTextSize.setTextSize(veryBigTextSize);
		
		maaliGREEN22.setColor(Color.GREEN);
		apu=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 3f, 
				SolvoTec.instance.getResources().getDisplayMetrics());
		maaliGREEN22.setTextSize(apu);

		maaliWHITE22.setColor(Color.WHITE);
		maaliWHITE22.setTextSize(apu);
		
		maaliYELLOW22.setColor(Color.YELLOW);
		maaliYELLOW22.setTextSize(apu);
		
		maaliYELLOWbigTextSize.setColor(Color.YELLOW);
		maaliYELLOWbigTextSize.setTextSize(bigTextSize);

		maaliREDbigTextSize.setColor(Color.RED);
		maaliREDbigTextSize.setTextSize(bigTextSize);
		
		maaliWHITEbigTextSize.setColor(Color.WHITE);
		maaliWHITEbigTextSize.setTextSize(bigTextSize);

		maaliWHITE40.setColor(Color.WHITE);

		maaliWHITE40.setTextSize(apu36);
		// The top text rows are spaced by the 4 mm text size.
		offset40 = apu36;

		offset16 = apu3 + 2;
		
		maaliRED20.setColor(Color.RED);
		maaliRED20.setTextSize(apu20);

		maaliOrangeThin.setColor(Color.rgb(255, 127, 0));
		maaliOrangeThin.setStyle(Paint.Style.STROKE);
		maaliOrangeThin.setStrokeWidth(0);

		maaliOrangeThick.setColor(Color.rgb(255, 127, 0));
		maaliOrangeThick.setStyle(Paint.Style.STROKE);
		maaliOrangeThick.setStrokeWidth(2);

		maaliBlackThick.setColor(Color.BLACK);
		maaliBlackThick.setStyle(Paint.Style.STROKE);
		maaliBlackThick.setStrokeWidth(3);

		maaliBlackThin.setColor(Color.BLACK);
		maaliBlackThin.setStyle(Paint.Style.FILL);
		maaliBlackThin.setStrokeWidth(1);

		maaliBlueThick.setColor(Color.BLUE);
		maaliBlueThick.setStyle(Paint.Style.STROKE);
		maaliBlueThick.setStrokeWidth(3);

		maaliBlueThin.setColor(Color.BLUE);
		maaliBlueThin.setStyle(Paint.Style.FILL);
		maaliBlueThin.setStrokeWidth(1);

		maaliRGB122197205_20.setColor(Color.rgb(122, 197, 205));
		maaliRGB122197205_20.setTextSize(apu20);
		
		maaliRGB25528174smallTextSize.setColor(Color.rgb(255, 28, 174));
		maaliRGB25528174smallTextSize.setTextSize(smallTextSize);
		
		maaliFFT.setColor(Color.rgb(255, 28, 174));
		maaliFFT.setStyle(Paint.Style.FILL);
		maaliFFT.setStrokeWidth(3);

		// x origin of the spectrum, twice the left margin.
		firstMark=(int) (SolvoTec.leftMargin*2);
		
		// The map handles depend on the new width and height, so they are placed last.
		setMapRectangle();
	}

	   public void startthread()
	   {
		   // Starts a new thread only when the surface exists and none is marked running; a
		   // finished Thread cannot be started again.
		   if(surfacecreated && !threadrunning)
		   {	
		       plot_thread = new WaveformPlotThread(getHolder(),this);
		       plot_thread.setRunning(true);
		       plot_thread.start();
				threadrunning=true;
		   }
	   }
   
	   public void stopthread()
	   {
		   // Stops the thread and waits until it has ended, retrying after interrupts.
		   boolean retry = true;
		   while (retry) 
		   {
	               try 
	               {
	               	plot_thread.setRunning(false);
	               	plot_thread.join();
	       			threadrunning=false;
	               	retry = false;
	                         
	               } catch (InterruptedException e)
	               {
	               	
	               }
		   }                        
	   }
   
   public void resumethread()
   {	
	   // A stopped but still alive thread is only told to run again; one that has ended is
	   // replaced by a new thread, because a Thread can run only once.
	   if(ready && !plot_thread.isRunning())
	   {
	       plot_thread.setRunning(true);
	       if(!plot_thread.isAlive())
	       {
		       plot_thread = new WaveformPlotThread(getHolder(),this);
		       plot_thread.start();
	       }
	   }
   }
   

   @Override
   public void onDraw(Canvas canvas)
   {
	   // Every redraw of the view paints the full frame through PlotPoints.
	   PlotPoints(canvas);
   }

   
   public static void set_HR_dataB(int raw)
   {
   }
   
   public void set_HR_dataC(int raw)
   {
   }
   //set values for divide mm scale and time scale
   
   public static void set_data(int untilA,int untilB, int untilC)
   {
	
	   // Live mode only: refreshes both scale labels, puts analysis_mista the shared width before
	   // analysis_data_index, and stores the sweep front of each channel two samples before the
	   // given count.
	   if(!SolvoTec.analysisOn)
	   {
			setECGtimescale();
			setECGscale();
			SolvoTec.analysis_mista=SolvoTec.analysis_data_index-SolvoTec.width;
			SolvoTec.untilA=untilA-2;
			SolvoTec.untilB=untilB-2;
			SolvoTec.untilC=untilC-2;
   }
   }
   
   public void set_dataB(int untilB){
	   
	   // Live mode only: the B channel front is one sample before the count, and the thread is
	   // asked to draw it.
	   if(!SolvoTec.analysisOn)
	   {
			SolvoTec.untilB=untilB-1;
			plot_thread.setRunning(true);
	   }
	   
   }
     
  public void set_dataC(int untilC){
	   
	   if(!SolvoTec.analysisOn)
	   {
			SolvoTec.untilC=untilC-1;
			plot_thread.setRunning(true);
	   }
   }
  
  /**
   * Shows how many lines of a file have been read; the thread is paused while the text is replaced
   * and then resumed.
   */
  public void set_file_read_progress_info(int number_of_rows){
	   plot_thread.setRunning(false);
	   	SolvoTec.reading_data_from_files_text=""+String.valueOf(number_of_rows)+" lines read";
		plot_thread.setRunning(true);
	  }
  

	public void PlotEmptyScreen(Canvas canvas)
	{
		canvas.drawColor(Color.BLACK);
	}
	
	/**
	 * Draws a paper-style sheet: white background, orange 1 mm grid with every fifth line thick,
	 * the heart-rate history at 10 mm per minute and 8 bpm per mm, and ECG traces at
	 * mm50_s_ecgTimeScale pixels per sample that end at analysis_mista on the right edge.
	 */
	public void PlotMillimetrePaper(Canvas canvas)
	{
		int j=0;
		canvas.drawColor(Color.WHITE);//Paint Background white
		float deltaX=(float) (10.0*SolvoTec.pixels_per_millimetre_x);
		float deltaY=(float) (2.0*SolvoTec.pixels_per_millimetre_y);
		
		float textsize=(float) (2.5*SolvoTec.pixels_per_millimetre_y);
	  	  
		height=this.getHeight();
		width=this.getWidth();
		
		// A portrait view is drawn as landscape by swapping the sides.
		if(height>width){int my_width=height;height=width;width=my_width;} //make horizontal waveform (enable also vertical waveform)
  	  
  	 		float i;
	  		int iii=20;
	  		maaliBlackThin.setTextSize(textsize);
	  		maaliBlueThin.setTextSize(textsize);

	    	// Vertical lines start at the right edge, so the thick lines line up with the
	    	// right-aligned traces.
	    	for(i=width-1;i>0;i-=(SolvoTec.pixels_per_millimetre_x)){
	    	
	      	if((j++%5)==0){
		   		canvas.drawLine(i,height,i,1,maaliOrangeThick);
	    	}
	    	   else{
	    	        	canvas.drawLine(i,height,i,1,maaliOrangeThin);
	    	            }	    	   	
	    	}
	    	
	    	j=0;
	    	
	    	// Labels sit on the thick lines, every 5 mm and 40 bpm apart: 20 at the bottom, then
	    	// 60, 100, 140 and 180, where "bpm" and "HR" are added.
	    	for(i=height-1;i>0;i-=(SolvoTec.pixels_per_millimetre_y)){
		    	  
		      	if((j++%5)==0){
			   		canvas.drawLine(1,i,width-1,i,maaliOrangeThick);
			   		if(iii<200){
			   			if(iii==180)
			   			{  
			   				canvas.drawText(String.valueOf(iii)+"bpm",(width-9.5f*SolvoTec.pixels_per_millimetre_x),i-3,maaliBlueThin);
			   				canvas.drawText("HR",(width-4*SolvoTec.pixels_per_millimetre_x),i-3+(10*SolvoTec.pixels_per_millimetre_y),maaliBlueThin);
			   			}
			   			else
			   			{
			   				canvas.drawText(String.valueOf(iii),(width-9.5f*SolvoTec.pixels_per_millimetre_x),i-3,maaliBlueThin);
			   			}
			   			}  			
			   		iii+=40;
		    	}
		    	   else{
		    	        	canvas.drawLine(1,i,width-1,i,maaliOrangeThin);
		    	            }
	    	}
	    	
  	 // The heart-rate curve needs at least two beats.
  	 if(SolvoTec.MainBeatiBeat>1){

		  float HR_a,HR_b;
		  
		  float Aika1_end=(float) (1000.0*SolvoTec.rightMargin);
		  // Thousandths of a pixel per ms: ppmm_x / 6 per ms is 10 * ppmm_x pixels per 60000 ms,
		  // so one minute spans 10 mm.
		  float Aika1_beat=(float) (SolvoTec.pixels_per_millimetre_x/6.0);
		  
		  /*HR scattered plot*/
		  i1=SolvoTec.analysisBeat;i2=i1-1;
		  if(i1<0){i1=0;}
		  if(i2<0){i2=0;}
		  Aika1=(width)*1000;
		  float Aika1_beat0=Aika1;
		  persu_iHR=i1; 

		  Aika2=Aika1_beat0-((SolvoTec.longTime_HR_vector[((i1)%50000)])-(SolvoTec.longTime_HR_vector[((i2)%50000)]))*Aika1_beat;
			  						  
		  // y = height - (HR - 20) / 8 mm, matching the labels: 60 bpm lies 5 mm above the bottom.
		  HR_a=(float)(height-(60000.0/(SolvoTec.MainBeatRRI_vector[(i1)%50000]&0xffff)-20.0)/8.0*SolvoTec.pixels_per_millimetre_y);
		  HR_b=(float)(height-(60000.0/(SolvoTec.MainBeatRRI_vector[(i2)%50000]&0xffff)-20.0)/8.0*SolvoTec.pixels_per_millimetre_y);
		  // Stops when Aika2 falls below rightMargin in thousandths, which after subtracting
		  // rightMargin is the left edge, or when the beats run out.
		  while(Aika2>=Aika1_end && i2>1)
	    {
		  t1_=(Aika1/1000)-SolvoTec.rightMargin;
		  t2_=(Aika2/1000)-SolvoTec.rightMargin;
	      canvas.drawLine(t1_, HR_a,t2_, HR_b,maaliBlueThick);//Plot the curve
	      i1--;
	      i2--;
	      
	      if(i1<0)
	    	{i1=0;}
	      if(i2<0)
	    	{i2=0;}
	   		
	   	  Aika1=Aika2;
	   	  
	   	  HR_a=HR_b;
	   	  HR_b=(float)(height-(60000.0/(SolvoTec.MainBeatRRI_vector[(i2)%50000]&0xffff)-20.0)/8.0*SolvoTec.pixels_per_millimetre_y);
	   	  // Every point is placed from the anchor beat, not from the previous point, so rounding
	   	  // does not build up along the curve.
	   	  Aika2=Aika1_beat0-((SolvoTec.longTime_HR_vector[((persu_iHR)%50000)])-(SolvoTec.longTime_HR_vector[((i2)%50000)]))*Aika1_beat;
  	    }
		  // Scale bar over deltaX, 10 mm, which is one minute on this axis.
		  canvas.drawLine(width-2*deltaX,height-deltaY/2,width-3*deltaX,height-deltaY/2,maaliBlueThick);
		  canvas.drawLine(width-2*deltaX,height,width-2*deltaX,height-deltaY,maaliBlueThick);
		  canvas.drawLine(width-3*deltaX,height,width-3*deltaX,height-deltaY,maaliBlueThick);
	      canvas.drawText("1min", width-2.8f*deltaX , height-deltaY, maaliBlueThin);
	      
	     }
  		
  		// Pixels per ECG count on paper; top_o adds both drag offsets to the baseline.
  		double e_scale=(SolvoTec.pixels_per_millimetre_y)/SolvoTec.ecgScaleDivider;
  	  		SolvoTec.top_o=SolvoTec.ecg_offset+SolvoTec.ecg_offsetMmPaper+(int) (SolvoTec.screen_offset+SolvoTec.arduino_offset*e_scale);
  	  	float ecgMin=100000;
  	  	float ecgOffsetSpace=0;
  	  	
	  	     	  // Single channel: rows are drawn 30 mm apart, each higher than the last, until a
	  	     	  // row reaches the top of the sheet or the samples run out.
	  	     	  if(!SolvoTec.pulseTransitTimeIsAvailable){
	  	     		i1=SolvoTec.analysis_mista;
	  	     		i2=i1-1;
	  	     		float delt=(float) SolvoTec.mm50_s_ecgTimeScale;
	  	     		// draw traces 30 mm apart until a trace reaches the top of the screen
	  	     		while(ecgMin>0 && i2>0 && (SolvoTec.MainBeat_save_data_index-i2)<SolvoTec.MainBeatMAX_ECG_SAMPLES)
	  	  		{
	  	   		ecgMin=100000;
	  	  	   	t1_=width;
	  	  		t2_=t1_-delt;
	  	   		h1=0;
	  	   		h2=0;
	  	  		try{
	  	  			// Negative samples go to top_o + value * scale, the same distance above the
	  	  			// baseline as their absolute value, and are circled.
	  	  			if(SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]>=0)
	  	  			{
	  	  				h1=SolvoTec.top_o+ecgOffsetSpace-(float)(SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	  			}
	  	  			else
	  	  			{
	  	  				h1=SolvoTec.top_o+ecgOffsetSpace+(float)(SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	  			}
  	  		}
	  				catch(Exception e)
	 				{
	 				}
	  	  		while(i2>0 && t2_>0 && (SolvoTec.MainBeat_save_data_index-i2)<SolvoTec.MainBeatMAX_ECG_SAMPLES)
	  	    	{
	  	  	  	try{
	  	  	  		if(SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]>=0)
	  	  	  		{
	  	  	  			h2=SolvoTec.top_o+ecgOffsetSpace-(float)(SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	  	  		}
	  	  	  		else
	  	  	  		{
	  	  	  			h2=SolvoTec.top_o+ecgOffsetSpace+(float)(SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	  	  			//mark negative samples
	  	  	  			canvas.drawCircle(t2_, h2, circleRadius, maaliRGB25528220);
	  	  	  		}
	  	  	  	}
	  	  	  	catch(Exception e)
	  	  	  	{
	  	  	  	}
	   	  // ecgMin records the highest point of the row; once it is at or above 0 the outer loop
	   	  // stops.
	   	  if(h2<ecgMin){ecgMin=h2;}
	   	  // A segment is skipped only when both its ends are at or above the top edge.
	   	  if(h2>0 || h1>0)
	   	  {
	   	  		canvas.drawLine(t1_, h1, t2_, h2,maaliBlackThick);//Plot the curve
	   	  }
	   	  h1=h2;
	   	  t1_=t2_;
	   	  i1--;
	   	  i2--;
	   	  t2_-=delt;
	  	    }
	  	  		// The next row is drawn 30 mm higher and continues with older samples.
	  	  		ecgOffsetSpace-=SolvoTec.pixels_per_millimetre_y*30;
	  	  	}
	  	     	  }
	  	     	  else
	  	     	  {
	  	     		// With pulse transit time, channel A is drawn once, then channel B 30 mm
	  	     		// lower.
	  	     		i1=SolvoTec.analysis_mista;
	  	     		i2=i1-1;
	  	     		float delt=(float) SolvoTec.mm50_s_ecgTimeScale;
	  	     		ecgMin=100000;
	  	     		t1_=width;
	  	     		t2_=t1_-delt;
	  	     		h1=0;
	  	     		h2=0;
	  	     		try{
	  	     			if(SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]>=0)
	  	     			{
	  	     				h1=SolvoTec.top_o+ecgOffsetSpace-(float)(SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	     			}
	  	     			else
	  	     			{
	  	     				h1=SolvoTec.top_o+ecgOffsetSpace+(float)(SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	     			}
	  	     		}
	  	     		catch(Exception e)
	  	     		{
	  	     		}
	  	     		while(i2>0 && t2_>0 && (SolvoTec.MainBeat_save_data_index-i2)<SolvoTec.MainBeatMAX_ECG_SAMPLES)
	  	     		{
	  	     			try{
	  	     				if(SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]>=0)
	  	     				{
	  	     					h2=SolvoTec.top_o+ecgOffsetSpace-(float)(SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	     				}
	  	     				else
	  	     				{
	  	     					h2=SolvoTec.top_o+ecgOffsetSpace+(float)(SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	     					//mark negative samples
	  	     					canvas.drawCircle(t2_, h2, circleRadius, maaliRGB25528220);
	  	     				}
	  	     			}
	  	     			catch(Exception e)
	  	     			{
	  	     			}
	  	     			if(h2<ecgMin){ecgMin=h2;}
	  	     			if(h2>0 || h1>0)
	  	     			{
	  	     				canvas.drawLine(t1_, h1, t2_, h2,maaliBlackThick);//Plot the curve
	  	     			}
	  	     			h1=h2;
	  	     			t1_=t2_;
	  	     			i1--;
	  	     			i2--;
	  	     			t2_-=delt;
	  	     		}
	  	     		ecgOffsetSpace+=SolvoTec.pixels_per_millimetre_y*30;
	  	     		
	  	     		//second trace from the B channel samples
	  	     		i1=SolvoTec.analysis_mista;
	  	     		i2=i1-1;
	  	     		ecgMin=100000;
	  	     		t1_=width;
	  	     		t2_=t1_-delt;
	  	     		h1=0;
	  	     		h2=0;
	  	     		try{
	  	     			// % binds before +, so the B sample is MainBeatSartECGBindex plus the
	  	     			// wrapped index.
	  	     			h1=SolvoTec.top_o+ecgOffsetSpace-(float)(SolvoTec.MainBeatECG[SolvoTec.MainBeatSartECGBindex+i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	     		}
	  	     		catch(Exception e)
	  	     		{
	  	     		}
	  	     		while(i2>0 && t2_>0 && (SolvoTec.MainBeat_save_data_index-i2)<SolvoTec.MainBeatMAX_ECG_SAMPLES)
	  	     		{
	  	     			try{
	  	     				h2=SolvoTec.top_o+ecgOffsetSpace-(float)(SolvoTec.MainBeatECG[SolvoTec.MainBeatSartECGBindex+i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	     			}
	  	     			catch(Exception e)
	  	     			{
	  	     			}
	  	     			if(h2<ecgMin){ecgMin=h2;}
	  	     			if(h2>0 || h1>0)
	  	     			{
	  	     				canvas.drawLine(t1_, h1, t2_, h2,maaliBlackThick);//Plot the curve
	  	     			}
	  	     			h1=h2;
	  	     			t1_=t2_;
	  	     			i1--;
	  	     			i2--;
	  	     			t2_-=delt;
	  	     		}
	  	     	  }
	   
	    	// Scale labels printed in the top right corner.
	    	canvas.drawText("50mm/sec", (width-4f*deltaX), textsize, maaliBlackThin);
	    	canvas.drawText("10mm/mV", (width-2f*deltaX), textsize, maaliBlackThin);
	    	
	  	  // Header: recording identification and time when no BT2 device is connected, otherwise
	  	  // the personal ID and the analysed beat's date.
	  	  if(!SolvoTec.BT2_connected)
	  	  { 
	  	  	canvas.drawText(SolvoTec.identificationStringForWaveformView, (SolvoTec.pixels_per_millimetre_x), textsize, maaliBlackThin);
	  	  	canvas.drawText(SolvoTec.analysis_time_point_text, (SolvoTec.pixels_per_millimetre_x), 2*textsize, maaliBlackThin);
	  	  }
	  	  else  	  
	  	  {
	  	  	canvas.drawText(getResources().getString(R.string.birth_date)+": "+SolvoTec.personID, (SolvoTec.pixels_per_millimetre_x), textsize, maaliBlackThin);
	  	  	canvas.drawText(convertDate(String.valueOf(SolvoTec.longTime_HR_vector[(SolvoTec.analysisBeat)%50000])+"","dd.MM.yyyy   @kk:mm:ss"), (SolvoTec.pixels_per_millimetre_x), 2*textsize, maaliBlackThin);
	  	}

  	  }  	  	

/**
 * Draws one full frame in layers: background, map handles, grid, analysis marker and fling sweep,
 * spectrum, zone bands, heart-rate, RMSSD, blood-pressure and ST traces, GPS speed and altitude,
 * accelerometer, scales, big values, ECG traces and footer. Time axes are held in thousandths of a
 * pixel, and each point is placed from one anchored beat or GPS point, so errors do not add up
 * along a trace.
 */
public void PlotPoints (Canvas canvas)
{
	float persuAika;

	// First draw: sizes everything from the view, landscape, and only once, until waveformIsSet is
	// cleared.
	if (SolvoTec.waveformIsSet == false)
	{
		height = this.getHeight();
		width = this.getWidth();
		if (height > width)
		{
			int tmp = height;
			height = width;
			width = tmp;
		}

		setDisplayScales(width, height);
		SolvoTec.waveformIsSet = true;
	}

	if (SolvoTec.showGPSlocchecked)
		canvas.drawColor(Color.BLACK);
	else
		canvas.drawColor(SolvoTec.backGroundColor);

	// Dark blue background for the heart-rate strip in analysis mode.
	if (SolvoTec.analysisOn)
		canvas.drawRect(0, height-sweepHRarea, width, height-20, maaliRGB0090);		//background colour of analysis box

	// Red move half and green resize half of the map handles; the move labels appear only when the
	// map is wider than 90 px.
	if (SolvoTec.MainBeatmapWanted == true)
	{
		canvas.drawRect(xLeft, yBottom, xMiddle, yTop, maali0x44FF0000);
		canvas.drawRect(xMiddle, yBottom, xRight, yTop, maali0x4400FF00);
		if (SolvoTec.mapViewParametersWidth > 90)
		{
			canvas.drawText("Move Map", xLeft+20, yTopPilkku, maaliGRAY);
			canvas.drawText("Move Map", xLeft+20, yBottom-14, maaliGRAY);
		}
		canvas.drawText("Resize Map", xMiddle+20, yTopPilkku, maaliGRAY);
		canvas.drawText("Resize Map", xMiddle+20, yBottom-14, maaliGRAY);
	}

	canvas.drawLine(1, 0, width+1, 0, maaliDKGRAY);

	if (SolvoTec.showGridchecked)
	{
		// Two dotted lines at a quarter and three quarters of yRange.
		if (SolvoTec.showMETchecked)
		{
			canvas.drawLine(
				SolvoTec.leftMargin,
				height - (int) (3.0*SolvoTec.yRange/4.0+0.5),
				width - SolvoTec.rightMargin,
				height - (int) (3.0*SolvoTec.yRange/4.0+0.5),
				dottedPaint);

			canvas.drawLine(
				SolvoTec.leftMargin,
				height - (int) (SolvoTec.yRange/4.0+0.5),
				width - SolvoTec.rightMargin,
				height - (int) (SolvoTec.yRange/4.0+0.5),
				dottedPaint);
		}

		// Grid drawn from the right and bottom edges inward, one line per millimetre, every fifth
		// with the big grid paint.
		int k = 0;
		float y = height-1;
		float x = width - SolvoTec.rightMargin;
		// every fifth grid line is drawn with the big grid colour
		while (x > SolvoTec.leftMargin)
		{
			if (k++%5 == 0)
				canvas.drawLine(x, height, x, 1, bigGridColor);
			else
				canvas.drawLine(x, height, x, 1, smallGridColor);
			x = x - SolvoTec.pixels_per_millimetre_x;
		}
		k = 0;
		while (y > 0)
		{
			if (k++%5 == 0)
				canvas.drawLine(SolvoTec.leftMargin, y, width - SolvoTec.rightMargin, y, bigGridColor);
			else
				canvas.drawLine(SolvoTec.leftMargin, y, width - SolvoTec.rightMargin, y, smallGridColor);
			y = y - SolvoTec.pixels_per_millimetre_y;
		}
	}

	if (SolvoTec.analysisOn == true)
	{
		// Clock time and dashed vertical line at the analysis marker.
		canvas.drawText(SolvoTec.analysis_time_point_text, SolvoTec.ecgMarkerPosition+8, height, maaliWHITE22);
		canvas.drawLine(SolvoTec.ecgMarkerPosition, height, SolvoTec.ecgMarkerPosition, 100, ecgMarkerColor);

		Date newDate = new Date();
		long newTimePoint = newDate.getTime();

		// While a fling speed above 0.05 px/ms remains, the frame interval moves the analysis
		// point; a heart-rate sweep goes before an ECG sweep.
		if (SolvoTec.sweepSpeedHRindex > 0.05 || SolvoTec.sweepSpeedHRindex < -0.05)
			sweepHRdynamically(newTimePoint - oldTimePoint);
		else if (SolvoTec.sweepSpeedECGindex > 0.05 || SolvoTec.sweepSpeedECGindex < -0.05)
			sweepECGdynamically(newTimePoint - oldTimePoint);

		oldTimePoint = newTimePoint;
	}

	// Bin kk1 sits at log10(kk1 * fftFreqScale) times scaleFreq, and scaleFreq fits five decades
	// into the plot width. Drawing stops at the screen edge or at 70 % of the beat count.
	if (SolvoTec.nFFT > 0 && SolvoTec.FFT_is_ready == true)
	{
		kk1 = 1;
		double dLimit = 5.0;
		double scaleFreq = (width - SolvoTec.leftMargin - SolvoTec.rightMargin)/dLimit;
		helppi = SolvoTec.fftFreqScale;
		int nA = (int) (0.7*nActualSamples);

		// spectrum on a logarithmic frequency axis
		while ((Math.log10(helppi+SolvoTec.fftFreqScale)*scaleFreq <= width)
			&& (kk1 < nA))
		{
			canvas.drawLine((int)(Math.log10(helppi)*scaleFreq + firstMark),
				SolvoTec.HR_spectrum[kk1],
				(int)(Math.log10(helppi+SolvoTec.fftFreqScale)*scaleFreq + firstMark),
				SolvoTec.HR_spectrum[kk1+1],
				maaliFFT);
			kk1++;
			helppi = kk1*SolvoTec.fftFreqScale;
		}

		// Decade lines for 1, 10, 100 and 1000, with dotted lines at 2 to 9 times each and a solid
		// one at 5; the labels move a little right with each decade.
		int xo = lx1mm/2;
		for (int freq = 1; freq <= 1000; freq = freq*10)
		{
			float x = (float)(Math.log10(freq*4)*scaleFreq);
			canvas.drawLine(x + firstMark, ly8mm + ly1mm, x + firstMark, height - ly5mm, maaliRED16);

			canvas.drawText(String.valueOf(freq), firstMark + x - xo, ly8mm, maaliRGB25528174smallTextSize);
			for (int i3 = 2; i3 < 10; i3++)
			{
				x = (float)(Math.log10(i3*4*freq)*scaleFreq);
				if (firstMark + x < width - SolvoTec.rightMargin - lx6mm)
				{
					if (i3 != 5)
						canvas.drawLine(x + firstMark, ly8mm + ly1mm*2, x + firstMark, height - ly5mm, dottedPaintRED);
					else
						canvas.drawLine(x + firstMark, ly8mm + ly1mm*2, x + firstMark, height - ly5mm, maaliRED16);
				}
			}
			xo = xo + lx1mm*3/4;
		}

		// Magnitude labels, one decade per 10 mm: makeFFTtoHR puts magnitude 1 at height - 4 *
		// ly10mm and 0.001 at height - ly10mm.
		canvas.drawText("mHz", SolvoTec.leftMargin, ly8mm, maaliRGB25528174smallTextSize);
		canvas.drawText("    1", width - SolvoTec.leftMargin - lx1mm*2, height - ly10mm*4, maaliRGB25528174smallTextSize);
		canvas.drawText("  0.1", width - SolvoTec.leftMargin - lx1mm*3, height - ly10mm*3, maaliRGB25528174smallTextSize);
		canvas.drawText("  0.01", width - SolvoTec.leftMargin - lx4mm, height - ly10mm*2, maaliRGB25528174smallTextSize);
		canvas.drawText("0.001", width - SolvoTec.leftMargin - lx4mm, height - ly10mm, maaliRGB25528174smallTextSize);
	}

	// Heart-rate zone bands between the thresholds, drawn only in the GPS view.
	if (SolvoTec.showHRchecked == true && SolvoTec.showGPSlocchecked)
	{
		canvas.drawRect(SolvoTec.leftMargin, height-SolvoTec.perus, width-SolvoTec.rightMargin, height-SolvoTec.palauttava, maali0x4496C8AEsmallTextSize);
		canvas.drawText("basic", width/2-65, height-SolvoTec.palauttava-(SolvoTec.perus-SolvoTec.palauttava)/2+6, maali0x9996C8AEsmallTextSize);
		canvas.drawRect(SolvoTec.leftMargin, height-SolvoTec.aerobic, width-SolvoTec.rightMargin, height-SolvoTec.perus, maali0x44B99692smallTextSize);
		canvas.drawText(" aerobic", width/2-75, height-SolvoTec.perus-(SolvoTec.aerobic-SolvoTec.perus)/2+6, maali0x99B99692smallTextSize);
		canvas.drawRect(SolvoTec.leftMargin, height-SolvoTec.unaerobic, width-SolvoTec.rightMargin, height-SolvoTec.aerobic, maali0x44DC32A0smallTextSize);
		canvas.drawText("unaerobic", width/2-80, height-SolvoTec.aerobic-(SolvoTec.unaerobic-SolvoTec.aerobic)/2+6, maali0x99DC32A0smallTextSize);
		canvas.drawRect(SolvoTec.leftMargin, height-SolvoTec.maxHRd, width-SolvoTec.rightMargin, height-SolvoTec.unaerobic, maali0x66FF6699smallTextSize);
		canvas.drawText("maximal", width/2-73, height-SolvoTec.unaerobic-(SolvoTec.maxHRd-SolvoTec.unaerobic)/2+6, maali0x99FF6699smallTextSize);
	}

	// Traces need more than five beats.
	if (SolvoTec.MainBeatiBeat > 5)				// enough beats to plot
	{

		if (SolvoTec.analysisOn == true)			// analysis mode: plot around the analysis point
		{
			// ST baseline 30 mm above the bottom edge.
			yHorizontal = height-1-30.0F*SolvoTec.pixels_per_millimetre_y;	//move ST measurement/analysis point upwards

			i1 = SolvoTec.analysisBeat;  i2 = i1-1;
			if (i1<0) i1=0;
			if (i2<0) i2=0;
			// The analysed beat is anchored at the marker.
			Aika1 = SolvoTec.ecgMarkerPosition*1000;
			persuAika = Aika1;
			persu_iHR = i1;
			// A beat t ms before the anchor lies t * HRtimeScale thousandths of a pixel to the
			// left: at HRtimeScale 2, 30 s earlier is 60 px left.
			Aika2 = (float)(persuAika - (SolvoTec.longTime_HR_vector[i1%50000] - SolvoTec.longTime_HR_vector[i2%50000])*SolvoTec.HRtimeScale);
			marked_color.setColor(Color.YELLOW);
			t1_ = Aika1/1000.0f;
			t2_ = Aika2/1000.0f;
			while (t2_ > SolvoTec.leftMargin && i2>-1)
			{
				if (i1<0) i1=0;
				if (i2<0) i2=0;

				t1_ = Aika1/1000.0f;
				t2_ = Aika2/1000.0f;

				// && binds before ||, so a beat is yellow unless the FFT or the histogram is shown
				// and the beat lies between the markers.
				if (!SolvoTec.FFT_is_ready && !SolvoTec.showHeartRateHistogram
				|| i1 < SolvoTec.marker1_index || i1 > SolvoTec.marker2_index)
					marked_color.setColor(Color.YELLOW);
				else
					marked_color.setColor(Color.WHITE);

				if (SolvoTec.showRMSSDchecked == true) 						//RMSSD
					canvas.drawLine(t1_, height - SolvoTec.RMSSD_vector[i1 % 50000],
						t2_, height - SolvoTec.RMSSD_vector[i2 % 50000],
						maaliRED16);

				if (SolvoTec.pulseTransitTimeIsAvailable)
					canvas.drawLine(t1_, height - SolvoTec.BloodPressure_vector[i1%50000],
						t2_, height - SolvoTec.BloodPressure_vector[i2%50000],
						maaliMAGENTA);

				if (SolvoTec.showHRchecked == true)
				{
					// ST segment plotting
					if (SolvoTec.showSTsegmentAnalysis && SolvoTec.STsegmentIsAnalysed && SolvoTec.JpointIndex_vector[i1%50000] > 0
					&& SolvoTec.JpointIndex_vector[i2%50000] > 0 && (SolvoTec.onQpointIndex_vector[i1%50000] > 0)
					&& (SolvoTec.onQpointIndex_vector[i2%50000] > 0))
					{
						canvas.drawLine(t1_, yHorizontal-(int)(SolvoTec.ST_segment_scale*SolvoTec.STlevel_vector[i1%50000]+0.5),
							t2_, yHorizontal-(int)(SolvoTec.ST_segment_scale*SolvoTec.STlevel_vector[i2%50000]+0.5),
							maaliRGB122197205);
					}
					canvas.drawLine(t1_, height - SolvoTec.HR_vector[i1%50000], t2_, height - SolvoTec.HR_vector[i2%50000], marked_color);		//HR
					// Beats with bit 31 of the RRI word set get a circle.
					if ((SolvoTec.MainBeatRRI_vector[i1%50000] & 0x80000000) == Integer.MIN_VALUE)
					{
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadius, maaliRGB25528220);
					}

					if (SolvoTec.marker1_is_given && (i1 == SolvoTec.marker1_index))
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadius, maaliRGB15025550cursor);

					if (SolvoTec.marker2_is_given && (i1 == SolvoTec.marker2_index))
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadius, maaliRGB15025550cursor);

					// Annotated beats get a circle and up to three codes stacked 2 mm apart. The
					// first code slot comes from bits 16 to 26 and the count from bits 27 and 28.
					if ((SolvoTec.MainBeatRRI_vector[i1%50000] & 0x18000000) > 0)		//annotation yes or no
					{
						int liftUp = 0;
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadiusAnnotation, maaliEvent);
						int crt = SolvoTec.MainBeatRRI_vector[i1%50000] >> 16 & 0x7ff;
						int nAnnotations = SolvoTec.MainBeatRRI_vector[i1%50000] >> 27 & 3;
						for (int m = 0; m < nAnnotations && m < 3; m++)
						{
							if (SolvoTec.annotationCode_vector[crt%SolvoTec.MAX_EVENTS] != null)
							{
								canvas.drawText(SolvoTec.annotationCode_vector[crt%SolvoTec.MAX_EVENTS],
									t1_-circleRadiusAnnotation, height - SolvoTec.HR_vector[i1%50000]-circleRadiusAnnotation-ly1mm-liftUp,
									maaliEventText);
							}
							crt++;
							liftUp += ly2mm;
						}
					}
				}
				i1--; i2--;
				Aika1 = Aika2;

				// The next point is placed from the anchor beat again.
				if ((persu_iHR >= 0) && (i2 >= 0))
					Aika2 = (float)(persuAika - (SolvoTec.longTime_HR_vector[persu_iHR%50000] - SolvoTec.longTime_HR_vector[i2%50000])*SolvoTec.HRtimeScale);
			}

			// end drawing backwards
			// draw futureForward
			i1 = SolvoTec.analysisBeat;  i2 = i1+1;

			// Forward from the analysed beat, clamped to the stored beats.
			if (i1 > SolvoTec.MainBeatiBeat-1)
				i1 = SolvoTec.MainBeatiBeat-1;
			if (i2 > SolvoTec.MainBeatiBeat-1)
				i2 = SolvoTec.MainBeatiBeat-1;
			if (i1<0) i1=0;
			if (i2<0) i2=0;

			Aika1 = SolvoTec.ecgMarkerPosition*1000;
			persuAika = Aika1;
			persu_iHR = i1;

			Aika2 = (float)(persuAika - (SolvoTec.longTime_HR_vector[i1%50000] - SolvoTec.longTime_HR_vector[i2%50000])*SolvoTec.HRtimeScale);

			marked_color.setColor(Color.YELLOW);
			float limit = width*1000;

			t1_ = Aika1/1000.0f;
			t2_ = Aika2/1000.0f;
			// Runs until the right margin or the last beat; i2 also stays below 49998.
			while (Aika1 < limit && t1_ >= 0 &&
				t2_ < width - SolvoTec.rightMargin && i2 < 49998 && i2 < SolvoTec.MainBeatiBeat-1)
			{
				t1_ = Aika1/1000.0f;
				t2_ = Aika2/1000.0f;

				if (!SolvoTec.FFT_is_ready && !SolvoTec.showHeartRateHistogram
				|| i1 < SolvoTec.marker1_index || i1 > SolvoTec.marker2_index)
					marked_color.setColor(Color.YELLOW);
				else
					marked_color.setColor(Color.WHITE);

				if (SolvoTec.showRMSSDchecked == true) 						//RMSSD
					canvas.drawLine(t1_, height - SolvoTec.RMSSD_vector[i1 % 50000],
						t2_, height - SolvoTec.RMSSD_vector[i2 % 50000],
						maaliRED16);

				if (SolvoTec.pulseTransitTimeIsAvailable)
					canvas.drawLine(t1_, height - SolvoTec.BloodPressure_vector[i1%50000],
						t2_, height - SolvoTec.BloodPressure_vector[i2%50000],
						maaliMAGENTA);

				if (SolvoTec.showHRchecked == true)
				{
					// ST segment plotting
					if (SolvoTec.showSTsegmentAnalysis && SolvoTec.STsegmentIsAnalysed && SolvoTec.JpointIndex_vector[i1%50000] > 0
					&& SolvoTec.JpointIndex_vector[i2%50000] > 0 && (SolvoTec.onQpointIndex_vector[i1%50000] > 0)
					&& (SolvoTec.onQpointIndex_vector[i2%50000] > 0))
					{
						canvas.drawLine(t1_, yHorizontal-(int)(SolvoTec.ST_segment_scale*SolvoTec.STlevel_vector[i1%50000]+0.5),
							t2_, yHorizontal-(int)(SolvoTec.ST_segment_scale*SolvoTec.STlevel_vector[i2%50000]+0.5),
							maaliRGB122197205);
					}

					canvas.drawLine(t1_, height - SolvoTec.HR_vector[i1%50000], t2_,
						height - SolvoTec.HR_vector[i2%50000], marked_color);		//HR

					if ((SolvoTec.MainBeatRRI_vector[i1%50000] & 0x80000000) == Integer.MIN_VALUE)
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadius, maaliRGB25528220);

					if (SolvoTec.marker1_is_given && (i1 == SolvoTec.marker1_index))
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadius, maaliRGB15025550cursor);

					if (SolvoTec.marker2_is_given && (i1 == SolvoTec.marker2_index))
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadius, maaliRGB15025550cursor);

					if ((SolvoTec.MainBeatRRI_vector[i1%50000] & 0x18000000) > 0)		//annotation yes or no
					{
						int liftUp = 0;
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadiusAnnotation, maaliEvent);
						int crt = SolvoTec.MainBeatRRI_vector[i1%50000] >> 16 & 0x7ff;
						int nAnnotations = SolvoTec.MainBeatRRI_vector[i1%50000] >> 27 & 3;

						for (int m = 0; m < nAnnotations && m < 3; m++)
						{
							if (SolvoTec.annotationCode_vector[crt%SolvoTec.MAX_EVENTS] != null)
							{
								canvas.drawText(SolvoTec.annotationCode_vector[crt%SolvoTec.MAX_EVENTS],
									t1_-circleRadiusAnnotation, height - SolvoTec.HR_vector[i1%50000]-circleRadiusAnnotation-ly1mm-liftUp,
									maaliEventText);
							}
							crt++;
							liftUp += ly2mm;
						}
					}
				}
				i1++; i2++;
				Aika1 = Aika2;

				Aika2 = (float)(persuAika - (SolvoTec.longTime_HR_vector[persu_iHR%50000] - SolvoTec.longTime_HR_vector[i2%50000])*SolvoTec.HRtimeScale);
			}
			// end futureForward
		}

		else	// waveform mode
		{
			// Live mode: the newest beat is anchored at the right edge, less rightMargin.
			i1 = SolvoTec.MainBeatiBeat-1;  i2 = SolvoTec.MainBeatiBeat-2;
			if (i1<0) i1=0;
			if (i2<0) i2=0;

			Aika1 = width*1000;

			persuAika = Aika1;
			persu_iHR = i1;

			Aika2 = (float)(persuAika - (SolvoTec.longTime_HR_vector[i1%50000] - SolvoTec.longTime_HR_vector[i2%50000])*SolvoTec.HRtimeScale);

			t2_ = Aika2/1000.0f - SolvoTec.rightMargin;

			marked_color.setColor(Color.YELLOW);

			while (t2_ > SolvoTec.leftMargin && i2>1)
			{
				t1_ = Aika1/1000.0f - SolvoTec.rightMargin;
				t2_ = Aika2/1000.0f - SolvoTec.rightMargin;

				// Only beats between the markers turn white, and only while the FFT is ready.
				if (SolvoTec.FFT_is_ready && (i1 >= SolvoTec.marker1_index && i1 <= SolvoTec.marker2_index))
					marked_color.setColor(Color.WHITE);
				else
					marked_color.setColor(Color.YELLOW);

				if (SolvoTec.showRMSSDchecked == true) 						//RMSSD
					canvas.drawLine(t1_, height - SolvoTec.RMSSD_vector[i1 % 50000],
						t2_, height - SolvoTec.RMSSD_vector[i2 % 50000],
						maaliRED16);

				if (SolvoTec.pulseTransitTimeIsAvailable)
					canvas.drawLine(t1_, height - SolvoTec.BloodPressure_vector[i1%50000],
						t2_, height - SolvoTec.BloodPressure_vector[i2%50000],
						maaliMAGENTA);

				if (SolvoTec.showHRchecked == true)
				{
					canvas.drawLine(t1_, height - SolvoTec.HR_vector[i1%50000],
						t2_, height - SolvoTec.HR_vector[i2%50000],
						marked_color);		//HR

					if ((SolvoTec.MainBeatRRI_vector[i1%50000] & 0x80000000) == Integer.MIN_VALUE)
						canvas.drawCircle(t2_, height - SolvoTec.HR_vector[i1%50000], circleRadius, maaliRGB25528220);

					if (SolvoTec.marker1_is_given && (i1 == SolvoTec.marker1_index))
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadius, maaliRGB15025550cursor);

					if (SolvoTec.marker2_is_given && (i1 == SolvoTec.marker2_index))
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadius, maaliRGB15025550cursor);

					if ((SolvoTec.MainBeatRRI_vector[i1%50000] & 0x18000000) > 0)		//annotation yes or no
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadiusAnnotation, maaliEvent);
				}

				i1--; i2--;
				if (i1<0) i1=0;
				if (i2<0) i2=0;
				Aika1 = Aika2;
				Aika2 = (float)(persuAika
					- (SolvoTec.longTime_HR_vector[persu_iHR%50000]
					- SolvoTec.longTime_HR_vector[i2%50000])*SolvoTec.HRtimeScale);
			}

		} //else waveform

	}

	// GPS and speed here
	if (SolvoTec.MainBeatiGPS > 1 && SolvoTec.showGPSlocchecked)
	{
		// GPS traces in analysis mode, backward then forward from the analysed GPS point.
		if (SolvoTec.analysisOn == true)
		{
			i1 = SolvoTec.analysisiGPS;
			if (i1 < 1) {i1=1;}
			i2 = i1-1;
			if (i2<0) i2=0;
			// Places the GPS time line on the heart-rate time line: the time from the anchored
			// beat persu_iHR to the GPS point, scaled like the heart-rate axis. persu_iHR keeps
			// its value from the heart-rate traces drawn earlier.
			GPSTimeShift = (float)((SolvoTec.longTime_GPS_vector[i1%50000]-SolvoTec.longTime_HR_vector[persu_iHR%50000])*SolvoTec.HRtimeScale);
			t1_ = Aika1/1000.0f;

			Aika1 = SolvoTec.ecgMarkerPosition*1000;
			persu_iGPS = i1;
			persuAika = Aika1 + GPSTimeShift;
			Aika2 = (float)(persuAika - (SolvoTec.longTime_GPS_vector[i1%50000]
				- SolvoTec.longTime_GPS_vector[i2%50000])*SolvoTec.HRtimeScale);

			// Speed axis: 10 km/h per 5 mm.
			float coeff = (float) (ly5mm/10.0);
			t1_ = Aika1/1000.0f;
			t2_ = Aika2/1000.0f;

			while (t2_ > SolvoTec.leftMargin && i2>1)
			{
				t1_ = Aika1/1000.0f;
				t2_ = Aika2/1000.0f;

				canvas.drawLine(t1_, (float)(height-1)-(float)(coeff*SolvoTec.speed_vector[i1%50000]), t2_, (float)(height-1)-(float)(coeff*SolvoTec.speed_vector[i2%50000]), maaliGREEN);
				// Altitude above the lowest value, times scale_altitude.
				canvas.drawLine(t1_, (float)(height-1)-(float)((SolvoTec.altitude_vector[i1%50000]-SolvoTec.min_altitude)*SolvoTec.scale_altitude), t2_, (float)(height-1)-(float)((SolvoTec.altitude_vector[i2%50000]-SolvoTec.min_altitude)*SolvoTec.scale_altitude), maaliMAGENTA);

				i1--; i2--;
				if (i1<0) {i1=0;}
				if (i2<0) {i2=0;}
				Aika1 = Aika2;
				Aika2 = (float)(persuAika
					- (SolvoTec.longTime_GPS_vector[persu_iGPS%50000]
					- SolvoTec.longTime_GPS_vector[i2%50000])*SolvoTec.HRtimeScale);
			}

			// Forward from the analysed GPS point, up to the last stored point.
			i1 = SolvoTec.analysisiGPS;
			Aika1 = SolvoTec.ecgMarkerPosition*1000;
			persu_iGPS = i1;
			i2 = i1+1;
			persuAika = Aika1 + GPSTimeShift;
			Aika2 = (float)(persuAika - (SolvoTec.longTime_GPS_vector[i1%50000]
				- SolvoTec.longTime_GPS_vector[i2%50000])*SolvoTec.HRtimeScale);

			t1_ = Aika1/1000.0f;
			t2_ = Aika2/1000.0f;
			float limit = width*1000;

			while (Aika1 < limit
				&& t1_ >= 0 &&
				t2_ < width - SolvoTec.rightMargin
				&& i2 < SolvoTec.MainBeatiGPS-1)
			{
				t1_ = Aika1/1000.0f;
				t2_ = Aika2/1000.0f;

				canvas.drawLine(t1_,
					(float)(height-1)-(float)(coeff*SolvoTec.speed_vector[i1%50000]),
					t2_, (float)(height-1)-(float)(coeff*SolvoTec.speed_vector[i2%50000]), maaliGREEN);

				canvas.drawLine(t1_,
					(float)(height-1)-(float)((SolvoTec.altitude_vector[i1%50000]-SolvoTec.min_altitude)*SolvoTec.scale_altitude),
					t2_, (float)(height-1)-(float)((SolvoTec.altitude_vector[i2%50000]-SolvoTec.min_altitude)*SolvoTec.scale_altitude), maaliMAGENTA);

				i1++; i2++;
				if (i1<0) {i1=0;}
				if (i2<0) {i2=0;}

				Aika1 = Aika2;
				Aika2 = (float)(persuAika - (SolvoTec.longTime_GPS_vector[persu_iGPS%50000]
					- SolvoTec.longTime_GPS_vector[i2%50000])*SolvoTec.HRtimeScale);
			}
		}

		else
		{
			// Live mode: the newest GPS point is aligned with the newest beat.
			i1 = SolvoTec.MainBeatiGPS - 1;
			if (i1 < 1) {i1=1;}
			i2 = i1-1;
			if (i2<0) i2=0;
			if (SolvoTec.BT2_connected)
				GPSTimeShift = (float)((SolvoTec.longTime_GPS_vector[i1%50000]-SolvoTec.longTime_HR_vector[persu_iHR%50000])*SolvoTec.HRtimeScale);
			else
			{
				// Raw ms difference first. If it is over 1,000,000 ms while fewer than 5 beats
				// exist, no shift is applied; otherwise it is scaled to the axis.
				GPSTimeShift = SolvoTec.longTime_GPS_vector[i1%50000]-SolvoTec.longTime_HR_vector[persu_iHR%50000];
				if (Math.abs(GPSTimeShift) > 1E06F && SolvoTec.MainBeatiBeat < 5)
					GPSTimeShift = 0;
				else
					GPSTimeShift = (float)(GPSTimeShift*SolvoTec.HRtimeScale);
			}

			Aika1 = width*1000;
			persu_iGPS = i1;
			persuAika = Aika1+GPSTimeShift;
			Aika2 = (float)(persuAika
				- (SolvoTec.longTime_GPS_vector[i1%50000]
				- SolvoTec.longTime_GPS_vector[i2%50000])*SolvoTec.HRtimeScale);

			float coeff = (float) (ly5mm/10.0);

			while (Aika2 >= SolvoTec.leftMargin && i2>1)
			{
				t1_ = Aika1/1000.0f - SolvoTec.rightMargin;
				t2_ = Aika2/1000.0f - SolvoTec.rightMargin;

				canvas.drawLine(t1_, (float)(height-1)-(float)(coeff*SolvoTec.speed_vector[i1%50000]), t2_, (float)(height-1)-(float)(coeff*SolvoTec.speed_vector[i2%50000]), maaliGREEN);
				canvas.drawLine(t1_,
					(float)(height-1)-(float)((SolvoTec.altitude_vector[i1%50000]-SolvoTec.min_altitude)*SolvoTec.scale_altitude),
					t2_, (float)(height-1)-(float)((SolvoTec.altitude_vector[i2%50000]-SolvoTec.min_altitude)*SolvoTec.scale_altitude), maaliMAGENTA);

				i1--; i2--;
				if (i1<0) {i1=0;}
				if (i2<0) {i2=0;}

				Aika1 = Aika2;
				Aika2 = (float)(persuAika
					- (SolvoTec.longTime_GPS_vector[persu_iGPS%50000]
					- SolvoTec.longTime_GPS_vector[i2%50000])*SolvoTec.HRtimeScale);
			}
		}
	}

	// accelerometer
	if (SolvoTec.showMETchecked == true)
	{
		// Analysis mode: readings at the analysed beat, a posture sketch and traces both ways.
		if (SolvoTec.analysisOn == true)
		{
			canvas.drawText(SolvoTec.xAccString, SolvoTec.leftMargin,
				height-ly5mm*4, maaliRGB122197205);
			canvas.drawText(SolvoTec.yAccString, SolvoTec.leftMargin,
				height-ly5mm*3, maaliRGB24416496);
			canvas.drawText(SolvoTec.zAccString, SolvoTec.leftMargin,
				height-ly5mm*2, maaliRGB2556464);

			if (SolvoTec.analysisBeat > 0)
				i1 = SolvoTec.analysis_accIndex[SolvoTec.analysisBeat%50000];

			if (i1 > 0)
			{
				// Posture sketch: the nose circle is offset from the head centre by the x and z
				// readings; the sign of the y reading decides whether it is drawn under or over
				// the head circle.
				SolvoTec.zPosture = -(SolvoTec.yAccelerationVector[i1%1080000]-2048);
				SolvoTec.xPosture = -(SolvoTec.pixels_per_millimetre_x/200.0F*(SolvoTec.xAccelerationVector[i1%1080000]-2048));
				SolvoTec.yPosture = -(SolvoTec.pixels_per_millimetre_y/200.0F*(SolvoTec.zAccelerationVector[i1%1080000]-2048));

				if (SolvoTec.zPosture < 0)
				{
					canvas.drawCircle(lx6mm, ly17mm, lx4mm, maaliHead);
					canvas.drawCircle(lx6mm+SolvoTec.xPosture, ly17mm+SolvoTec.yPosture, circleRadius, maaliNose);
				}
				else
				{
					canvas.drawCircle(lx6mm+SolvoTec.xPosture, ly17mm+SolvoTec.yPosture, circleRadius, maaliNose);
					canvas.drawCircle(lx6mm, ly17mm, lx4mm, maaliHead);
				}

				i2 = i1-1;
				Aika1 = SolvoTec.ecgMarkerPosition*1000;

				// Accelerometer samples are spaced 1500 ms apart on the heart-rate axis, 1.5 *
				// HRtimeScale px.
				Aika2 = (float)(Aika1 - 1500.0*SolvoTec.HRtimeScale);
				t1_ = Aika1/1000.0f;
				t2_ = Aika2/1000.0f;

				while (t2_ > SolvoTec.leftMargin && i2>0)
				{
					t1_ = Aika1/1000.0f;
					t2_ = Aika2/1000.0f;

					canvas.drawLine(t1_, (float)(height - SolvoTec.yAccelerationVector[i1%1080000]*accScale),
						t2_, (float)(height - SolvoTec.yAccelerationVector[i2%1080000]*accScale), maaliRGB24416496);
					canvas.drawLine(t1_, (float)(height - SolvoTec.zAccelerationVector[i1%1080000]*accScale),
						t2_, (float)(height - SolvoTec.zAccelerationVector[i2%1080000]*accScale), maaliRGB2556464);
					canvas.drawLine(t1_, (float)(height - SolvoTec.xAccelerationVector[i1%1080000]*accScale),
						t2_, (float)(height - SolvoTec.xAccelerationVector[i2%1080000]*accScale), maaliRGB122197205);

					Aika1 = (float)(Aika1-1500.0*SolvoTec.HRtimeScale);
					Aika2 = (float)(Aika1-1500.0*SolvoTec.HRtimeScale);
					i1--; i2--;
				}
			}

			// Forward trace, limited by the last beat's index or, with a device connected, the
			// live count.
			i1 = SolvoTec.analysis_accIndex[SolvoTec.analysisBeat%50000];
			int nmaxi;
			if (SolvoTec.BT2_connected == false)
				nmaxi = SolvoTec.analysis_accIndex[SolvoTec.MainBeatiBeat%50000];
			else
				nmaxi = SolvoTec.accIndex;
			if (i1 < nmaxi)
			{
				i2 = i1+1;

				Aika1 = SolvoTec.ecgMarkerPosition*1000;

				Aika2 = (float)(Aika1 + 1500.0*SolvoTec.HRtimeScale);
				t1_ = Aika1/1000.0f;
				t2_ = Aika2/1000.0f;

				while (t2_ < width - SolvoTec.rightMargin &&
					i2 < nmaxi)
				{
					t1_ = Aika1/1000.0f;
					t2_ = Aika2/1000.0f;

					canvas.drawLine(t1_, (float)(height - SolvoTec.yAccelerationVector[i1%1080000]*accScale),
						t2_, (float)(height - SolvoTec.yAccelerationVector[i2%1080000]*accScale), maaliRGB24416496);
					canvas.drawLine(t1_, (float)(height - SolvoTec.zAccelerationVector[i1%1080000]*accScale),
						t2_, (float)(height - SolvoTec.zAccelerationVector[i2%1080000]*accScale), maaliRGB2556464);
					canvas.drawLine(t1_, (float)(height - SolvoTec.xAccelerationVector[i1%1080000]*accScale),
						t2_, (float)(height - SolvoTec.xAccelerationVector[i2%1080000]*accScale), maaliRGB122197205);

					Aika1 = (float)(Aika1+1500.0*SolvoTec.HRtimeScale);
					Aika2 = (float)(Aika1+1500.0*SolvoTec.HRtimeScale);
					i1++; i2++;
				}
			}
		}

		else if (SolvoTec.accIndex > 1)
		{
			// Live mode: the latest readings along the bottom and the posture sketch.
			canvas.drawText(SolvoTec.xAccString, SolvoTec.leftMargin, height-1, maaliRGB122197205);
			canvas.drawText(SolvoTec.yAccString, SolvoTec.leftMargin+lx10mm, height-1, maaliRGB24416496);
			canvas.drawText(SolvoTec.zAccString, SolvoTec.leftMargin+lx20mm, height-1, maaliRGB2556464);

			if (SolvoTec.zPosture < 0)
			{
				canvas.drawCircle(lx6mm, ly17mm, lx4mm, maaliHead);
				canvas.drawCircle(lx6mm+SolvoTec.xPosture, ly17mm+SolvoTec.yPosture, circleRadius, maaliNose);
			}
			else
			{
				canvas.drawCircle(lx6mm+SolvoTec.xPosture, ly17mm+SolvoTec.yPosture, circleRadius, maaliNose);
				canvas.drawCircle(lx6mm, ly17mm, lx4mm, maaliHead);
			}

			// Newest reading at the right edge, older ones to the left.
			i1 = SolvoTec.accIndex-1;  i2 = i1-1;
			Aika1 = width*1000;

			t1_ = Aika1/1000.0f - SolvoTec.rightMargin;

			Aika2 = (float)(Aika1 - 1500.0*SolvoTec.HRtimeScale);
			if (i1 > 0)
			{
				while (t1_ > SolvoTec.leftMargin && i2>0)
				{
					t1_ = Aika1/1000.0f - SolvoTec.rightMargin;
					t2_ = Aika2/1000.0f - SolvoTec.rightMargin;

					canvas.drawLine(t1_, (float)(height - SolvoTec.yAccelerationVector[i1%1080000]*accScale),
						t2_, (float)(height - SolvoTec.yAccelerationVector[i2%1080000]*accScale), maaliRGB24416496);
					canvas.drawLine(t1_, (float)(height - SolvoTec.zAccelerationVector[i1%1080000]*accScale),
						t2_, (float)(height - SolvoTec.zAccelerationVector[i2%1080000]*accScale), maaliRGB2556464);
					canvas.drawLine(t1_, (float)(height - SolvoTec.xAccelerationVector[i1%1080000]*accScale),
						t2_, (float)(height - SolvoTec.xAccelerationVector[i2%1080000]*accScale), maaliRGB122197205);

					Aika1 = (float)(Aika1-1500.0*SolvoTec.HRtimeScale);
					Aika2 = (float)(Aika1-1500.0*SolvoTec.HRtimeScale);
					i1--; i2--;
				}
			}
		}
	}

	if (SolvoTec.showScaleschecked)
	{
		mMinne = 8;
		if (SolvoTec.showGPSlocchecked)
		{
			// Altitude and speed labels in eight steps.
			for (int n = 0; n < mMinne; n++) 		//altitude scale
			{
				canvas.drawText(String.valueOf(SolvoTec.altitudeStep*n), width-SolvoTec.rightMargin-lx4mm,
					height-ly5mm*n*SolvoTec.ecgStep-1,
					maaliMAGENTA16);

				canvas.drawText(String.valueOf(n*10), width-SolvoTec.rightMargin-lx8mm, height-ly5mm*n*SolvoTec.ecgStep-1,
					maaliGREEN16);
			}
			canvas.drawText(" m", width-SolvoTec.rightMargin-lx4mm, height-mMinne*ly5mm*SolvoTec.ecgStep + ly1mm,
				maaliMAGENTA16);

			canvas.drawText("kph", width-SolvoTec.rightMargin-lx8mm, height-mMinne*ly5mm*SolvoTec.ecgStep + ly1mm,
				maaliGREEN16);
		}

		// 10 mm bar under the heart-rate time-scale label.
		canvas.drawText(SolvoTec.scaleHRTimeText, lx2mm, height-ly5mm+ly1mm, maaliYELLOW20);

		canvas.drawLine(lx1mm, height-ly5mm+ly1mm*2, lx1mm+lx10mm, height-ly5mm+ly1mm*2, maaliYELLOW20);
		canvas.drawLine(lx1mm, height-ly5mm+ly1mm*2, lx1mm, height-ly5mm+ly1mm, maaliYELLOW20);
		canvas.drawLine(lx1mm+lx10mm, height-ly5mm+ly1mm*2, lx1mm+lx10mm, height-ly5mm+ly1mm, maaliYELLOW20);

		if (SolvoTec.showHRchecked == true)
		{
			// Heart-rate axis labels at 5, 10, 15 and 20 mm above the bottom.
			canvas.drawText("   60", width-lx10mm, height-ly5mm, maaliYELLOW20);
			canvas.drawText(" 100", width-lx10mm, height-ly10mm, maaliYELLOW20);
			canvas.drawText(" 140", width-lx10mm, height-ly10mm-ly5mm, maaliYELLOW20);
			canvas.drawText(" 180", width-lx10mm, height-ly20mm, maaliYELLOW20);
		}
		if (SolvoTec.showRMSSDchecked == true)
		{
			canvas.drawText(" 20", width-lx4mm, height-ly5mm, maaliRED20);
			canvas.drawText(" 40", width-lx4mm, height-ly10mm, maaliRED20);
			canvas.drawText(" 60", width-lx4mm, height-ly10mm-ly5mm, maaliRED20);
			canvas.drawText(" 80", width-lx4mm, height-ly20mm, maaliRED20);
		}

		// ECG scale bars drawn only when the accelerometer view is off.
		if (SolvoTec.showMETchecked == false)
		{
			canvas.drawText(SolvoTec.scaleEcgTimeText, lx2mm, ly10mm+ly2mm, maaliWHITE20);

			canvas.drawLine(lx1mm, ly9mm, lx1mm+lx10mm, ly9mm, maaliWHITE20);
			canvas.drawLine(lx1mm+lx10mm, ly9mm, lx1mm+lx10mm, ly10mm, maaliWHITE20);
			canvas.drawText(SolvoTec.scaleEcgText, lx2mm, ly17mm, maaliWHITE20);
			canvas.drawLine(lx1mm, ly9mm, lx1mm, ly9mm+ly10mm, maaliWHITE20);
			canvas.drawLine(lx1mm, ly9mm+ly10mm, lx2mm, ly9mm+ly10mm, maaliWHITE20);
		}

		// Stored transit times are divided by 64 to ms.
		if (SolvoTec.pulseTransitTimeIsAvailable)
		{
			if (SolvoTec.BT2_connected && !SolvoTec.analysisOn)
				canvas.drawText("PTT  " + SolvoTec.pulseTransitTimeText, SolvoTec.ecgMarkerPosition - lx12mm, height-1, maaliGREEN20);
			else
				canvas.drawText(String.valueOf("PTT  " + SolvoTec.PulseTransitTime_vector[SolvoTec.analysisBeat%50000]/64), SolvoTec.ecgMarkerPosition - lx12mm, height-1, maaliGREEN20);
		}
	}

	if (!SolvoTec.analysisOn && !SolvoTec.SportsTrackerInUse && SolvoTec.showGPSlocchecked)
	{
		canvas.drawText(SolvoTec.xCadence_text, xCADENCEpointBig, yCADENCEpointBig, maaliRGB122197205veryBigTextSize);
	}

	// Big live values in the GPS view; the heart-rate values only with a BT2 device.
	if (SolvoTec.showGPSlocchecked && !SolvoTec.analysisOn && SolvoTec.MainBeatanalysisModeWanted == false)
	{
		if (SolvoTec.BT2_connected)
			canvas.drawText(String.valueOf(SolvoTec.HR), xHRpointBig, yHRpointBig, maaliYELLOWveryBigTextSize);
		canvas.drawText(SolvoTec.speed_text, xSPEEDpointBig, ySPEEDpointBig, maaliGREENveryBigTextSize);
		canvas.drawText(SolvoTec.distance_per_beat_text, xMPBpointBig, yMPBpointBig, maaliREDveryBigTextSize);
		canvas.drawText(" km/h", xSPEEDpointBig, ySPEEDpointBig - veryBigTextSize +5, maaliGREEN22);

		if (SolvoTec.BT2_connected)
		{
			canvas.drawText(" bpm         " + SolvoTec.HR_percentage_text, xHRpointBig, yHRpointBig - veryBigTextSize +5, maaliYELLOW22);
			canvas.drawText(SolvoTec.HR_ave_text, SolvoTec.leftMargin-lx10mm/2, yHRpointSmall, maaliYELLOWbigTextSize);
			canvas.drawText(SolvoTec.HR_ave_active_text, xHRpointSmall+gapBetweenAveActive25, yHRpointSmall, maaliYELLOWbigTextSize);

			canvas.drawText(SolvoTec.distance_per_beat_ave_text, xMPBpointSmall, yMPBDpointSmall, maaliREDbigTextSize);
			canvas.drawText(SolvoTec.distance_per_beat_active_ave_text, xMPBpointSmall+gapBetweenAveActive30, yMPBDpointSmall, maaliREDbigTextSize);
		}
		canvas.drawText(SolvoTec.speed_ave_text, xSPEEDpointSmall, ySPEEDpointSmall, maaliGREENbigTextSize);
		canvas.drawText(SolvoTec.speed_active_ave_text, xSPEEDpointSmall+gapBetweenAveActive25, ySPEEDpointSmall, maaliGREENbigTextSize);

		canvas.drawText(SolvoTec.active_time_text, (int)(width-SolvoTec.rightMargin - lx20mm), offset40*2, maaliWHITE40); 	//Act. time
		canvas.drawText(SolvoTec.km_travelled_text+" km", (int)(0.4*width), offset40, maaliWHITE40);
	}

	// Elapsed time, set by the drag and sweep code, top right.
	canvas.drawText(SolvoTec.elapsed_time_text, width-SolvoTec.rightMargin - lx20mm, offset40, maaliWHITE40); 	//Elapsed time

	if (!SolvoTec.SportsTrackerInUse)
	{
		// Pixels per ECG count: ecgScale times px per mm over ecgScaleDivider. top_o and top_oB
		// are the baselines of the two traces, each moved by its own drag offset.
		SolvoTec.e_scale = SolvoTec.ecgScale * SolvoTec.pixels_per_millimetre_y/SolvoTec.ecgScaleDivider;

		SolvoTec.top_o = SolvoTec.ecg_offset+(int)(SolvoTec.screen_offset + SolvoTec.e_scale*SolvoTec.arduino_offset);
		SolvoTec.top_oB = SolvoTec.ecgb_offset+(int)(SolvoTec.screen_offset + SolvoTec.e_scale*SolvoTec.arduino_offset);

		if (SolvoTec.analysisOn && !SolvoTec.file_ECG_is_being_read)
		{
			// Analysis mode: traces run from the marker backward, then forward.
			i1 = SolvoTec.analysis_mista;  i2 = i1-1;

			float dt = (float)SolvoTec.ecgTimeScale;
			t1_ = SolvoTec.ecgMarkerPosition;
			t2_ = t1_ - dt;

			h1 = 0.0f;
			h2 = 0.0f;

			try
			{
				// Negative samples land at top_o + scale * value, the same distance above the
				// baseline as their absolute value, and are circled.
				if (SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES] >= 0)
					h1 = SolvoTec.top_o - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]+0.5);
				else
				{
					h1 = SolvoTec.top_o + (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
					canvas.drawCircle(t1_, h1, circleRadius, maaliRGB25528220);
				}
			}
			catch (Exception e)
			{}

			// Start of the current ECG range. With a device connected and more than one range, the
			// last MainBeatMAX_ECG_SAMPLES samples are the limit, since older ones in the ring are
			// overwritten.
			int lowLimit = (SolvoTec.MainBeatcurrent_ecg_range-1)*SolvoTec.MainBeatMAX_ECG_SAMPLES;
			if (SolvoTec.BT2_connected == true && SolvoTec.MainBeatcurrent_ecg_range > 1)
				lowLimit = SolvoTec.MainBeat_save_data_index-SolvoTec.MainBeatMAX_ECG_SAMPLES;

			while (i2>0 && t2_ > SolvoTec.leftMargin
				&& i2 > lowLimit)
			{
				try
				{
					if (SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES] >= 0)
						h2 = SolvoTec.top_o - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]+0.5);
					else
					{
						h2 = SolvoTec.top_o + (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
						canvas.drawCircle(t2_, h2, circleRadius, maaliRGB25528220);
					}
				}
				catch (Exception e)
				{}

				canvas.drawLine(t1_, h1, t2_, h2, maaliWHITEecg);

				h1 = h2;
				t1_ = t2_;
				i1--; i2--;
				t2_ -= dt;
			}

			// First and last drawn samples bound the window for the ST markers below.
			int lowestECGindexOnScreen = i1;
			i1 = SolvoTec.analysis_mista;  i2 = i1+1;
			dt = (float)SolvoTec.ecgTimeScale;
			t1_ = SolvoTec.ecgMarkerPosition;
			t2_ = t1_ + dt;
			h1 = 0.0f;
			h2 = 0.0f;
			try
			{
				if (SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES] >= 0)
					h1 = SolvoTec.top_o - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]+0.5);
				else
				{
					h1 = SolvoTec.top_o + (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
					canvas.drawCircle(t1_, h1, circleRadius, maaliRGB25528220);
				}
			}
			catch (Exception e)
			{}

			// End of the current range, or the newest sample when live.
			int highLimit = lowLimit + SolvoTec.MainBeatMAX_ECG_SAMPLES;
			boolean okToGo = true;

			if (SolvoTec.BT2_connected)
			{
				highLimit = SolvoTec.MainBeat_save_data_index;
				// Nothing forward is drawn when the start point has already left the live buffer.
				if (SolvoTec.MainBeat_save_data_index - i2 >= SolvoTec.MainBeatMAX_ECG_SAMPLES)
					okToGo = false;
			}

			while (t2_ < width - SolvoTec.rightMargin
				&& i2 < highLimit
				&& i2 < SolvoTec.MainBeatmax_current_ecg_samples
				&& okToGo)
			{
				try
				{
					if (SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES] >= 0)
						h2 = SolvoTec.top_o - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]+0.5);
					else			//negative values plotted upwards
					{
						h2 = SolvoTec.top_o + (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
						canvas.drawCircle(t2_, h2, circleRadius, maaliRGB25528220);
					}
				}
				catch (Exception e)
				{}

				canvas.drawLine(t1_, h1, t2_, h2, maaliWHITEecg);
				h1 = h2;
				t1_ = t2_;
				i1++; i2++;
				t2_ += dt;
			}
			int highestECGindexOnScreen = i1;

			//ST Segment plotting
			if (SolvoTec.showSTsegmentAnalysis && SolvoTec.STsegmentIsAnalysed == true)
			{
				// For every beat, J-point and Q-onset samples inside the visible window get an 80
				// px dashed mark centred on the sample.
				for (int iii = 0; iii < SolvoTec.MainBeatiBeat; iii++)
				{
					int i4 = iii%50000;
					if (SolvoTec.JpointIndex_vector[i4] > lowestECGindexOnScreen && SolvoTec.JpointIndex_vector[i4] < highestECGindexOnScreen
						&& SolvoTec.JpointIndex_vector[i4] > 0)
					{
						float Jpoint = (float)(SolvoTec.ecgMarkerPosition - (SolvoTec.analysis_mista-SolvoTec.JpointIndex_vector[i4])*SolvoTec.ecgTimeScale);
						float hy = (float)(SolvoTec.top_o - SolvoTec.e_scale*SolvoTec.MainBeatECG[SolvoTec.JpointIndex_vector[i4]%SolvoTec.MainBeatMAX_ECG_SAMPLES]+40.0);
						canvas.drawLine(Jpoint, hy, Jpoint, hy-80, dottedPaintRED);	//J-point red marker
					}
					if (SolvoTec.onQpointIndex_vector[i4] > lowestECGindexOnScreen && SolvoTec.onQpointIndex_vector[i4] < highestECGindexOnScreen
						&& SolvoTec.onQpointIndex_vector[i4] > 0)
					{
						float onQpoint = (float)(SolvoTec.ecgMarkerPosition - (SolvoTec.analysis_mista-SolvoTec.onQpointIndex_vector[i4])*SolvoTec.ecgTimeScale);
						float hy = (float)(SolvoTec.top_o - SolvoTec.e_scale*SolvoTec.MainBeatECG[SolvoTec.onQpointIndex_vector[i4]%SolvoTec.MainBeatMAX_ECG_SAMPLES]+40.0);

						canvas.drawLine(onQpoint, hy, onQpoint, hy-80, dottedPaintRED);	//onset of Q wave (QRSonset) red marker
					}
				}
				// ST scale bar: 5 mm high, labelled 0.1mV, 1 mm right of leftMargin.
				int ST_s = (int) (SolvoTec.pixels_per_millimetre_y*5.0 + 0.5);
				canvas.drawLine(SolvoTec.leftMargin, yHorizontal, width, yHorizontal, dottedPaintRED);	//ST

				int left = (int) (SolvoTec.leftMargin+SolvoTec.pixels_per_millimetre_x + 0.5);	//move to next small square
				canvas.drawLine(left, yHorizontal, left, yHorizontal-ST_s, maaliRGB122197205);
				canvas.drawLine(left, yHorizontal, left+9, yHorizontal, maaliRGB122197205);
				canvas.drawLine(left, yHorizontal-ST_s, left+9, yHorizontal-ST_s, maaliRGB122197205);
				canvas.drawText("0.1mV", left + 6, yHorizontal-17.0F, maaliRGB122197205);
			}

			// Interval points are vertical dashed lines at marker - (analysis_mista - index) *
			// ecgTimeScale, drawn only when on screen.
			if (SolvoTec.IntervalsButtonShowed)
			{
				if (SolvoTec.onsetP > 0)
				{
					xOnP = (float) (SolvoTec.ecgMarkerPosition
						- (SolvoTec.analysis_mista-SolvoTec.onsetP)*SolvoTec.ecgTimeScale);
					if (xOnP > 0 && xOnP < width)
						canvas.drawLine(xOnP, height-sweepHRarea, xOnP, 100, dottedPaintRED);
				}
				if (SolvoTec.endP > 0)
				{
					xOnP = (float) (SolvoTec.ecgMarkerPosition
						- (SolvoTec.analysis_mista-SolvoTec.endP)*SolvoTec.ecgTimeScale);
					if (xOnP > 0 && xOnP < width)
						canvas.drawLine(xOnP, height-sweepHRarea, xOnP, 100, dottedPaintRED);
				}

				if (SolvoTec.onsetQRS > 0)
				{
					xOnP = (float) (SolvoTec.ecgMarkerPosition
						- (SolvoTec.analysis_mista-SolvoTec.onsetQRS)*SolvoTec.ecgTimeScale);
					if (xOnP > 0 && xOnP < width)
						canvas.drawLine(xOnP, height-sweepHRarea, xOnP, 100, dottedPaintRED);
				}
				if (SolvoTec.endQRS > 0)
				{
					xOnP = (float) (SolvoTec.ecgMarkerPosition
						- (SolvoTec.analysis_mista-SolvoTec.endQRS)*SolvoTec.ecgTimeScale);
					if (xOnP > 0 && xOnP < width)
						canvas.drawLine(xOnP, height-sweepHRarea, xOnP, 100, dottedPaintRED);
				}

				if (SolvoTec.endT > 0)
				{
					xOnP = (float) (SolvoTec.ecgMarkerPosition
						- (SolvoTec.analysis_mista-SolvoTec.endT)*SolvoTec.ecgTimeScale);
					if (xOnP > 0 && xOnP < width)
						canvas.drawLine(xOnP, height-sweepHRarea, xOnP, 100, dottedPaintRED);
				}
			}

			// second channel, stored from MainBeatSartECGBindex on
			if (SolvoTec.pulseTransitTimeIsAvailable)
			{
				// Second channel, stored from MainBeatSartECGBindex on, drawn in light gray from
				// its own baseline.
				i1 = SolvoTec.analysis_mista;  i2 = i1-1;

				dt = (float)SolvoTec.ecgTimeScale;
				t1_ = SolvoTec.ecgMarkerPosition;
				t2_ = t1_ - dt;

				h1 = 0.0f;
				h2 = 0.0f;

				try
				{
					h1 = SolvoTec.top_oB
						- (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[SolvoTec.MainBeatSartECGBindex+i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]+0.5);
				}
				catch (Exception e)
				{}

				while (i2>0
					&& t2_ > SolvoTec.leftMargin
					&& SolvoTec.MainBeat_save_data_index - i2 < SolvoTec.MainBeatMAX_ECG_SAMPLES)
				{
					try
					{
						h2 = SolvoTec.top_oB - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[SolvoTec.MainBeatSartECGBindex+i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]+0.5);
					}
					catch (Exception e)
					{}

					canvas.drawLine(t1_, h1, t2_, h2, maaliLTGRAYsmallTextSize);
					h1 = h2;
					t1_ = t2_;
					i1--; i2--;
					t2_ -= dt;
				}

				i1 = SolvoTec.analysis_mista;  i2 = i1+1;
				dt = (float)SolvoTec.ecgTimeScale;

				t1_ = SolvoTec.ecgMarkerPosition;
				t2_ = t1_ + dt;
				h1 = 0.0f;
				h2 = 0.0f;
				try
				{
					h1 = SolvoTec.top_oB - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[SolvoTec.MainBeatSartECGBindex+i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]+0.5);
				}
				catch (Exception e)
				{}

				while (t2_ < width - SolvoTec.rightMargin
					&& SolvoTec.MainBeat_save_data_index - i2 < SolvoTec.MainBeatMAX_ECG_SAMPLES)
				{
					try
					{
						h2 = SolvoTec.top_oB - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[SolvoTec.MainBeatSartECGBindex+i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]+0.5);
					}
					catch (Exception e)
					{}

					canvas.drawLine(t1_, h1, t2_, h2, maaliLTGRAYsmallTextSize);

					h1 = h2;
					t1_ = t2_;
					i1++; i2++;
					t2_ += dt;
				}
			}

		} // analysis on

		else if (!SolvoTec.file_ECG_is_being_read)
		{
			// Live sweep: offsetY is the fallback y when a sample index fails.
			float offsetY = height/3;

			xx = 0;
			float time = SolvoTec.leftMargin;
			float dt = (float)SolvoTec.ecgTimeScale;

			try
			{
				if (SolvoTec.MainBeatECG[SolvoTec.untilA%SolvoTec.MainBeatMAX_ECG_SAMPLES] >= 0)
					h1 = SolvoTec.top_o - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[SolvoTec.untilA%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
				else
					h1 = SolvoTec.top_o + (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[SolvoTec.untilA%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
			}
			catch (Exception e)
			{
				h1 = offsetY;
			}

			// newest samples first
			int k = SolvoTec.untilA+1;

			// Samples after untilA up to the newest are drawn left to right from leftMargin; xx
			// counts how far the sweep front has got.
			while (time < width - SolvoTec.rightMargin
				&& k < SolvoTec.MainBeat_save_data_index)
			{
				try
				{
					if (SolvoTec.MainBeatECG[k%SolvoTec.MainBeatMAX_ECG_SAMPLES] >= 0)
						h2 = SolvoTec.top_o - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[k%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
					else
					{
						h2 = SolvoTec.top_o + (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[k%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
						canvas.drawCircle(time+dt, h2, circleRadius, maaliRGB25528220);
					}
				}
				catch (Exception e)
				{
					h2 = offsetY;
				}

				canvas.drawLine(time, h1, time+dt, h2, maaliWHITEecg);
				h1 = h2;
				time += dt;
				k++;
				xx += SolvoTec.ecgStep;
			}

			// rest of the screen from the previous sweep, drawn in fading gray levels
			int j = SolvoTec.untilA - SolvoTec.scaledWidth + xx/SolvoTec.ecgStep;
			// j is the sample one screen width, scaledWidth, before untilA, plus the part already
			// drawn, so the rest of the screen shows data from the previous pass.
			h1 = offsetY; h2 = h1;
			if (j<0) j=0;

			try
			{
				if (SolvoTec.MainBeatECG[j%SolvoTec.MainBeatMAX_ECG_SAMPLES] >= 0)
					h1 = SolvoTec.top_o - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[j%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
				else
					h1 = SolvoTec.top_o + (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[j%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
			}
			catch (Exception e)
			{
				h1 = offsetY;
			}

			k = 1;
			// Gray rises one level every two samples from 0 to 255: sample 100 after the front is
			// gray 50, and from 512 on the trace is white, which leaves a dark fade just right of
			// the front.
			int colorIndex = 0;

			while (time < width - SolvoTec.rightMargin)
			{
				try
				{
					if (SolvoTec.MainBeatECG[(j+k)%SolvoTec.MainBeatMAX_ECG_SAMPLES] >= 0)
						h2 = SolvoTec.top_o - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[(j+k)%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
					else
					{
						h2 = SolvoTec.top_o + (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[(j+k)%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
						canvas.drawCircle(time+dt, h2, circleRadius, maaliRGB25528220);
					}
				}
				catch (Exception e)
				{
					h2 = offsetY;
				}
				canvas.drawLine(time, h1, time+dt, h2, maaliGRAYvariations[colorIndex]);

				h1 = h2;
				time += dt;
				k++;
				if (k < 512)
					colorIndex = k >> 1;
				else
					colorIndex = 255;
				xx += SolvoTec.ecgStep;
			}

			// second channel, stored from MainBeatSartECGBindex on
			if (SolvoTec.pulseTransitTimeIsAvailable)
			{
				// Second channel gets the same sweep from its own baseline.
				xx = 0;
				time = SolvoTec.leftMargin;

				try
				{
					h1 = SolvoTec.top_oB - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[SolvoTec.MainBeatSartECGBindex+SolvoTec.untilA%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
				}
				catch (Exception e)
				{
					h1 = offsetY;
				}

				for (k = SolvoTec.untilA+1; k < SolvoTec.MainBeat_save_data_index; k++)
				{
					try
					{
						h2 = SolvoTec.top_oB - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[SolvoTec.MainBeatSartECGBindex+k%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
					}
					catch (Exception e)
					{
						h2 = offsetY;
					}
					canvas.drawLine(time, h1, time+dt, h2, maaliLTGRAYsmallTextSize);
					h1 = h2;
					time += dt;
					xx += SolvoTec.ecgStep;
				}

				j = SolvoTec.untilA - SolvoTec.scaledWidth + xx/SolvoTec.ecgStep;
				h1 = offsetY; h2 = h1;
				if (j<0) j=0;

				try
				{
					h1 = SolvoTec.top_oB - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[SolvoTec.MainBeatSartECGBindex+j%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
				}
				catch (Exception e)
				{
					h1 = offsetY;
				}

				k = 1;
				colorIndex = 0;

				while (time < width - SolvoTec.rightMargin)
				{
					try
					{
						h2 = SolvoTec.top_oB - (int)(SolvoTec.e_scale*SolvoTec.MainBeatECG[SolvoTec.MainBeatSartECGBindex
							+ (j+k)%SolvoTec.MainBeatMAX_ECG_SAMPLES]);
					}
					catch (Exception e)
					{
						h2 = offsetY;
					}
					canvas.drawLine(time, h1, time+dt, h2, maaliGRAYvariations[colorIndex]);

					h1 = h2;
					time += dt;
					k++;
					if (k < 512)
						colorIndex = k >> 1;
					else
						colorIndex = 255;
					xx += SolvoTec.ecgStep;
				}
			}
		}
	}

	// Footer with beat count, ID and received kilobytes.
	if (SolvoTec.BT2_connected)
	{
		canvas.drawText("Beats "+String.valueOf(SolvoTec.nBeat)+"     ID: "+SolvoTec.personID, 0, height-1, maaliWHITE16);
		canvas.drawText("kBytes "+String.valueOf(SolvoTec.laskuri/1000), width-SolvoTec.rightMargin-lx10mm, height-1, maaliWHITE16);
		if (SolvoTec.showGPSlocchecked && !SolvoTec.analysisOn)
			canvas.drawText("steps "+String.valueOf(SolvoTec.N_Steps), 740, height-1, maaliWHITE16);
	}

	if (SolvoTec.showGPSlocchecked)
		canvas.drawText(SolvoTec.gps_text, 0, offset16, maaliWHITE16);

	if (SolvoTec.analysisOn && SolvoTec.BT2_connected == false)
	{
		canvas.drawText(SolvoTec.identificationStringForWaveformView, 0, height-5, maaliWHITE16);		//left bottom
	}

	// Histogram only when calculated and no device is connected.
	if (SolvoTec.showHeartRateHistogram == true && SolvoTec.HeartRateHistogramCalculated == true &&
		SolvoTec.BT2_connected == false)
		drawHRdistribution(canvas);

}

    // Heart rate frequency distribution    
    private void drawHRdistribution(Canvas canvas) {                
        // Draws the heart-rate histogram in the top half of the screen with 4 bins per bpm,
        // coloured by zone, plus a bpm axis, energy text and frame; it needs more than 30 beats
        // and a non-zero reference count.
        Paint paint = new Paint();
        // One bin is a tenth of a millimetre wide.
        float sc = (float)(lx1mm*0.1); 
        float dSmall=8*sc;
        float xOri=0;
        // yOri moves the bar bottoms to the middle of the screen.
        float yOri=-height/2;   
        // Draw intensity zones
        int a1= (int) Math.round(4.0*(SolvoTec.aerobicHRcalculated-10.0));     
        // Zone limits in bins: 4 bins per bpm starting at 10 bpm, so an aerobic limit of 130 bpm
        // is bin 480.
        int a2= (int) Math.round(4.0*(SolvoTec.unaerobicHRcalculated-10.0));         
        // enough beats and distribution data exist?
        if ((SolvoTec.MainBeatiBeat>30)&&(SolvoTec.HR_distribution_vector[0]>0)) {
            // Clears the histogram area first.
            paint.setColor(Color.BLACK);
            canvas.drawRect(0, height/2+ly1mm, 790*sc, (float) (0.05*height), paint); // clear area
            // Draw fre distribution on heart rate axis   
            for (int i=1;i<SolvoTec.HR_DISTRIBUTION_SIZE;i++) {
                if (i<=a1) paint.setColor(Color.GREEN);
                else if (i<=a2) paint.setColor(Color.LTGRAY);
                else paint.setColor(0xFFFF6699);
                // Bar height is the bin count over HR_distribution_vector[0], times 40 % of the
                // height.
                if (!SolvoTec.SportsTrackerInUse) canvas.drawRect(xOri+((i-1)*sc) , (height+yOri-Math.round(0.4*height*SolvoTec.HR_distribution_vector[i]/(double)SolvoTec.HR_distribution_vector[0])), xOri+((i+1)*sc), yOri+height, paint); // rectangle from bottom moving up
                else canvas.drawRect(i-1 , (float) (height-Math.round(0.5*height*SolvoTec.HR_distribution_vector[i]/(double)SolvoTec.HR_distribution_vector[0])), i+6, height-1, paint); // rectangle  from bottom moving up
            }
            // bpm axis near the top of the screen.
            float yy = (float) (0.085*height);  //  hr axis location at y direction
            float xxx=0;
            // Ticks every 40 bins (10 bpm), labelled on odd i from 20 bpm; i = 1 lies near bin 40,
            // which is 20 bpm by the same 4-bins-per-bpm rule.
            xOri=xOri+40*sc; // draw 10 bpm ticks
            for (int i=1;i<20;i++) {
                float xx = xOri+(i-1)*40*sc;
                canvas.drawLine(xx, yy, xx, yy+ly1mm , maaliWHITE16); // 10 bpm ticks
                if (i%2!=0) {
                    int hr=(i-1)*10+20;
                    xxx=xx-lx1mm;
                    if (i>7) xxx=(float) (xx-1.5*lx1mm);                                            
                    canvas.drawText(String.valueOf(hr), xxx,  yy-ly1mm , maaliWHITE16);
                }
                // Four small ticks between big ones, one every 2 bpm.
                float xSmall=xx+dSmall-40*sc; // 2 bpm ticks
                for (int j=0;j<4;j++) { 
                    canvas.drawLine(xSmall, yy,  xSmall, yy+ly1mm/2 , maaliWHITE16); // 2 bpm ticks
                    xSmall=xSmall+dSmall;
                }
            } // end i   
            canvas.drawText(String.valueOf(SolvoTec.energyConsumed)+" kcal", xxx-lx6mm,  ly8mm+yy, maaliWHITE16); 
            canvas.drawText("bpm", xxx-lx2mm,  ly2mm+yy+ly1mm, maaliWHITE16); 
            // frame around the distribution
            canvas.drawLine(0, yy, xOri+72*10*sc, yy , maaliWHITE16);
            // Frame from the axis down to the middle of the screen.
            canvas.drawLine(0, (float) (0.5*height), xOri+72*10*sc, (float) (0.5*height), maaliWHITE16);
            canvas.drawLine(0, (float) (0.5*height), 0, yy, maaliWHITE16);
            canvas.drawLine(xOri+72*10*sc,  (float) (0.5*height),  xOri+72*10*sc, yy, maaliWHITE16);
        }
    }
    
  
    //  CECKING WETHER TO SWEEP DYNAMCALLY
    private void sweepHRdynamically(long dTime) {          
        // Moves the analysis beat by one frame of a fling: speed in px/ms times frame ms over
        // HRtimeScale beats, at least one beat in the fling direction. For example, 0.5 px/ms over
        // 40 ms at HRtimeScale 2 gives 10 beats. Out-of-range steps keep the beat, and the values,
        // texts and heart-rate display are then updated for it.
        int i;
        if (SolvoTec.analysisOn) {
            if (HRTouched) {
                    // calculate times in ms elapsed from stop HR index
                    int testDiff=(int) ((SolvoTec.sweepSpeedHRindex*dTime/SolvoTec.HRtimeScale)+0.5); // test difference beat nums from previous time slot
                    // If difference is zero, change analysis beat one index up or down
                    if (testDiff==0) {
                        if (SolvoTec.sweepSpeedHRindex<0) testDiff=-1; else testDiff=1;
                    }                              
                    int test_index=SolvoTec.oldAnalysisBeat-testDiff;               
                    if ((test_index>0)&&(test_index<SolvoTec.MainBeatiBeat)) SolvoTec.analysisBeat=test_index;    
                    // Values are updated only while at least one beat lies before the analysis
                    // point.
                    if (SolvoTec.analysisBeat>0) {  // if at least one beat in upper buffers
                        SolvoTec.analysis_mista=SolvoTec.MainBeatRRI_index_vector[SolvoTec.analysisBeat % 50000];
                        SolvoTec.HRtimeTarget=SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000]; // update hr time target                          
                        setECGtimeRange();
                        // The next frame steps from here, so the sweep goes on until a new touch
                        // clears the speed.
                        SolvoTec.oldAnalysisBeat=SolvoTec.analysisBeat;
                        // update hr for GUI
                        SolvoTec.HR=(int)(60000.0/(SolvoTec.MainBeatRRI_vector[SolvoTec.analysisBeat % 50000] & 0xFFFF) +0.5);  // limit rri with bit mask to positivie value
                        SolvoTec.RMSSDint=(int) ((SolvoTec.RMSSD_vector[SolvoTec.analysisBeat % 50000]/SolvoTec.scaleHRRMSSD)+0.5); // update rmssd
                        i=SolvoTec.analysis_accIndex[SolvoTec.analysisBeat % 50000];
                        SolvoTec.xAccString="Down-Up:  "+String.valueOf(SolvoTec.xAccelerationVector[i % 1080000]-2048); // x is down up
                        SolvoTec.yAccString="Right-Left:  "+String.valueOf(SolvoTec.yAccelerationVector[i % 1080000]-2048); // y is right-left
                        SolvoTec.zAccString="Supine-Prone:  "+String.valueOf(SolvoTec.zAccelerationVector[i % 1080000]-2048); // z is supine-prone                               
                    }
                    // elapsed time, ms to time string in text box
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
                    // Sends the new heart rate to hrHandler for the other views.
                    SolvoTec.hrHandler.sendEmptyMessage(SolvoTec.HR);   // update heart rate displays           
            } // end if HRTouched     
        } // end if analysisOn  
     }   
    
        /**
         * Moves the ECG analysis point by one frame of a fling, speed times frame ms over
         * ecgTimeScale samples, at least one sample. Out-of-range positions change nothing. It
         * then finds the beat around the new point and updates values, texts and the heart-rate
         * display.
         */
        private void sweepECGdynamically(long dTime) {          
        int i;
        if (SolvoTec.analysisOn) {
            if (ecgTouched) {
                    // Same rounding as the heart-rate sweep; for example 0.4 px/ms over 50 ms at 2
                    // px per sample gives 10 samples.
                    int testDiff=(int) ((SolvoTec.sweepSpeedECGindex*dTime/SolvoTec.ecgTimeScale)+0.5); // test difference sample nums from previous time slot
                    // If difference is zero, change analysis point one index up or down
                    if (testDiff==0) {
                        if (SolvoTec.sweepSpeedECGindex<0) testDiff=-1; else testDiff=1;
                    }                              
                    int test_mista=SolvoTec.OldAnalysis_mista-testDiff;                    
                    if ((test_mista<SolvoTec.MainBeatmax_current_ecg_samples)&&(test_mista>0)) { // position within ecg limits, update analysis_mista and draw marks
                        SolvoTec.analysis_mista=test_mista;
                        setECGtimeRange();                                                           
                        SolvoTec.analysis_mistaB=SolvoTec.OldAnalysis_mistaB-(int) ((SolvoTec.sweepSpeedECGindex*dTime/SolvoTec.ecgTimeScale)+0.5); // update analysis point B
                        SolvoTec.analysis_mistaC=SolvoTec.OldAnalysis_mistaC-(int) ((SolvoTec.sweepSpeedECGindex*dTime/SolvoTec.ecgTimeScale)+0.5); // update analysis point C
                        // The time target moves by the same samples in ms, 1000 /
                        // ArduinoECGSamplingFrequency each.
                        SolvoTec.HRtimeTarget=SolvoTec.OldHRtimeTarget-(int) (((1000.0/SolvoTec.ArduinoECGSamplingFrequency)* SolvoTec.sweepSpeedECGindex*dTime/SolvoTec.ecgTimeScale)+0.5); // update hr time target
                        if (SolvoTec.HRtimeTarget<SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000]) { // if backward direction and new time slot below current beat time limist, then next slot index max is previous beat                                
                            if (SolvoTec.analysisBeat>1) while ((SolvoTec.analysis_mista < SolvoTec.MainBeatRRI_index_vector[(SolvoTec.analysisBeat-1) % 50000])&&(SolvoTec.analysisBeat>1)) SolvoTec.analysisBeat--;
                        } else   {  // if forward direction and new time above current beat limists then current beat is max                               
                            if (SolvoTec.analysisBeat<SolvoTec.MainBeatiBeat-2) while ((SolvoTec.analysis_mista > SolvoTec.MainBeatRRI_index_vector[(SolvoTec.analysisBeat+1) % 50000])&&(SolvoTec.analysisBeat<SolvoTec.MainBeatiBeat-1)) SolvoTec.analysisBeat++;
                        }
                        // Sweeps are relative to these stored values, so they are saved after
                        // every accepted step.
                        SolvoTec.OldHRtimeTarget=SolvoTec.HRtimeTarget;
                        SolvoTec.OldAnalysis_mista=SolvoTec.analysis_mista;
                        SolvoTec.OldAnalysis_mistaB=SolvoTec.analysis_mistaB;
                        SolvoTec.OldAnalysis_mistaC=SolvoTec.analysis_mistaC;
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
    

    
        
    //===================================================================================================================
    // GestureListener
    //===================================================================================================================
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Returning true makes the first event of each gesture count as handled, so the view keeps
     * receiving the rest of it.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    /**
     * In the waveform fragment, double taps in the upper-left quarter raise numberOfonDoubleTaps.
     * The test reads the old count, so from the third such tap on the menu is announced and
     * numberOfMenuItems set to 18.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {  
        if ((SolvoTec.inFragment==SolvoTec.SURFACEVIEW)&&(e.getY()<height/4)&&(e.getX()<width/4)&&(SolvoTec.numberOfonDoubleTaps++>1)) {                             
                Toast.makeText(SolvoTec.instance, "Menu is visible", Toast.LENGTH_SHORT).show();
                SolvoTec.numberOfMenuItems=18;
        } // end if upper left corner taouch                        
        return true;
    }
		
		/**
		 * Analysis mode: presses in the bottom 5 mm set marker1, then marker2, which starts the
		 * analysis. Online mode: presses above the heart-rate strip toggle the plot.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			
			if (SolvoTec.analysisOn){
				
				// Only the bottom 5 mm strip sets markers, and only while the plot is shown.
				if (SolvoTec.okToShowPlot && e.getY() > height-ly5mm) {
					
					SolvoTec.longPressX = e.getX();
					
					Log.i("longPress", SolvoTec.previousLongPressX+"   " + SolvoTec.longPressX);
					
					// A press within 20 px of the previous one is ignored, so the same spot cannot
					// set both markers.
					if (Math.abs(SolvoTec.previousLongPressX - SolvoTec.longPressX) > 20  ) 	{
					
						SolvoTec.longPressY = e.getY();
						
						// No first marker pending: this press sets marker1.
						if (!SolvoTec.longIsPressed) {// this is about the first marker
							
							if (!SolvoTec.SportsTrackerInUse) {
								
								// the code here makes 'calibration' of the HR / time vector
								int temp_beat=0;// global index in the raw vector of data
								
								// The press x becomes an absolute time: the analysed beat's time
								// plus 1000 * dx / HRtimeScale ms. At HRtimeScale 2, a press 40 px
								// left of the marker is 20,000 ms earlier.
								if (SolvoTec.longPressX < SolvoTec.ecgMarkerPosition) {
									
									// raw mapping of marker1 time to hr/time vector
									
									SolvoTec.marker1time = SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000] + (long) (1000.0 * (SolvoTec.longPressX -  SolvoTec.ecgMarkerPosition )/ SolvoTec.HRtimeScale);// absolute ms
									
									// raw index of hr must be found
									
									temp_beat=SolvoTec.analysisBeat;
									
									// Steps back to the last beat before that time, but not below
									// beat 1.
									if (temp_beat>1)
										
										while (SolvoTec.marker1time<= SolvoTec.longTime_HR_vector[temp_beat%50000] && (temp_beat>1) ) {
											
											temp_beat--;
										}
									
								}
								else {// longPressX >= ecgMarkerPosition
									
									// raw mapping of marker1 time to hr/time vector
									
									SolvoTec.marker1time = SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000] + (long) (1000.0 * (SolvoTec.longPressX -  SolvoTec.ecgMarkerPosition )/ SolvoTec.HRtimeScale);// absolute ms
									
									// raw index of hr must be found
									
									temp_beat=SolvoTec.analysisBeat;
									
									// Steps forward to the first beat after that time, but not
									// beyond MainBeatiBeat.
									if (temp_beat<SolvoTec.MainBeatiBeat) {
										
										while (SolvoTec.marker1time>= SolvoTec.longTime_HR_vector[temp_beat%50000] && (temp_beat<SolvoTec.MainBeatiBeat) ) {
											
											temp_beat++;
										}
									}
								}
								// temp_beat holds now the closest index in raw hr-data
								
								// distance to the other marker
								
								if (Math.abs(temp_beat-SolvoTec.marker2_index)>2 ) {
									
									// Accepted only more than 2 beats away from marker2. Setting
									// marker1 clears marker2 and the FFT, and waits for the second
									// press.
									SolvoTec.marker1_index=temp_beat;
									SolvoTec.marker1_is_given=true;
									SolvoTec.marker2_is_given=false;
									SolvoTec.FFT_is_ready=false;
									SolvoTec.longIsPressed=true;
								}
								
							}
							else {
								// Here the time is the sample index times the sample interval, and
								// the new index must lie more than 20 samples from marker2.
								SolvoTec.marker1time = SolvoTec.analysisBeat*SolvoTec.SPORTS_TRACKER_SAMPLE_INTERVAL + (1000.0 * (SolvoTec.longPressX - SolvoTec.ecgMarkerPosition ) )/ SolvoTec.HRtimeScale;// absolute ms
								int temp = (int) (SolvoTec.marker1time/SolvoTec.SPORTS_TRACKER_SAMPLE_INTERVAL);// this is raw index in 1278 ms increments

								if (Math.abs(temp-SolvoTec.marker2_index)>20) {
									
									SolvoTec.marker1_index=temp;
									SolvoTec.marker1_is_given=true;
									SolvoTec.marker2_is_given=false;
									SolvoTec.FFT_is_ready=false;
									SolvoTec.longIsPressed=true;
								}
								
							}
							
						}
						// This block also runs in the same call right after marker1 was set; its
						// distance test against that new marker1 then sees 0 and fails, so marker2
						// always needs another press.
						if (SolvoTec.longIsPressed) {
							
							
							if (!SolvoTec.SportsTrackerInUse) {
								
								// the code here makes 'calibration' of the HR / time vector
								
								int temp_beat=0;
								
								// The second marker is mapped to a beat the same way as the first.
								if (SolvoTec.longPressX < SolvoTec.ecgMarkerPosition) {
									
									// raw mapping of marker2 time to hr/time vector
									
									SolvoTec.marker2time = SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000] + (long) (1000.0 * (SolvoTec.longPressX -  SolvoTec.ecgMarkerPosition )/ SolvoTec.HRtimeScale);// absolute ms
									
									// raw index of hr must be found
									
									temp_beat=SolvoTec.analysisBeat;
									
									if (temp_beat>1)
										
										while (SolvoTec.marker2time<= SolvoTec.longTime_HR_vector[temp_beat%50000] && (temp_beat>1) ) {
											
											temp_beat--;
										}
									
								}
								else {// longPressX >= ecgMarkerPosition
									
									// raw mapping of marker2 time to hr/time vector
									
									SolvoTec.marker2time = SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000] + (long) (1000.0 * (SolvoTec.longPressX -  SolvoTec.ecgMarkerPosition )/ SolvoTec.HRtimeScale);// absolute ms
									
									// raw index of hr must be found
									
									temp_beat=SolvoTec.analysisBeat;
									
									if (temp_beat<SolvoTec.MainBeatiBeat) {
										
										while (SolvoTec.marker2time>= SolvoTec.longTime_HR_vector[temp_beat%50000] && (temp_beat<SolvoTec.MainBeatiBeat) ) {
											
											temp_beat++;
										}
									}
								}
								// temp_beat holds now the closest index in raw hr-data
								
								// distance to marker1
								
								if (Math.abs(temp_beat-SolvoTec.marker1_index)>2) {
									
									
									// Accepting marker2 clears longIsPressed, so the next press
									// starts a new marker1.
									SolvoTec.marker2_index=temp_beat;
									SolvoTec.marker2_is_given=true;
									SolvoTec.FFT_is_ready=false;
									SolvoTec.longIsPressed=false;
									
									// The histogram service is restarted for the beat range
									// between the markers.
									if (SolvoTec.showHeartRateHistogram){
										
										SolvoTec.histogramStart=SolvoTec.marker1_index;
										SolvoTec.histogramStop=SolvoTec.marker2_index;
										
										if (SolvoTec.HeartRateHistogramCalculated) SolvoTec.stopHeartRateHistogramService();
										SolvoTec.startHeartRateHistogramService();
									}
									// Without the histogram, the range is analysed by FFT right
									// away.
									if (!SolvoTec.showHeartRateHistogram)	makeFFTtoHR();
									
								}
								
								
							}
							
							else {
								
								SolvoTec.marker2time = SolvoTec.analysisBeat*SolvoTec.SPORTS_TRACKER_SAMPLE_INTERVAL + (1000.0 * (SolvoTec.longPressX - SolvoTec.ecgMarkerPosition ) )/ SolvoTec.HRtimeScale;// absolute ms
								int temp = (int) (SolvoTec.marker2time/SolvoTec.SPORTS_TRACKER_SAMPLE_INTERVAL);// this is raw index in 1278 ms increments 
								
								if (Math.abs(temp-SolvoTec.marker1_index)>20) {
									
									SolvoTec.marker2_index=temp;
									SolvoTec.marker2_is_given=true;
									SolvoTec.FFT_is_ready=false;
									SolvoTec.longIsPressed=false;
									
									plot_thread.setRunning(true);
									makeFFTtoHR();
									
								}
								
								
							}
							
						}
						
						// Remembered for the 20 px test on the next press.
						SolvoTec.previousLongPressX=SolvoTec.longPressX;
					}
				}
			}
			
			else {// online mode
				
				// Long press above the heart-rate strip in the waveform fragment toggles
				// okToShowPlot and the analysis button; hiding happens only when the GPS view is
				// off.
				if (SolvoTec.inFragment==SolvoTec.SURFACEVIEW && e.getY() < height - sweepHRarea-20) {
					
					if (SolvoTec.okToShowPlot) {
						if (!SolvoTec.showGPSlocchecked) {
							SolvoTec.okToShowPlot = false;
							SolvoTec.AnalyzeECGButton.setVisibility(View.GONE);
							Toast toast = Toast.makeText(SolvoTec.instance.getApplicationContext(), WaveformView.this.getResources().getString(R.string.press_long), Toast.LENGTH_LONG);
							toast.show();
						}
						
					} else {
						SolvoTec.okToShowPlot = true;
						SolvoTec.AnalyzeECGButton.setVisibility(View.VISIBLE);
					}
				}
				
			}
			
			
		}

        /**
         * Analyses the beats between the two markers: orders and clamps the markers, counts
         * extra-beat patterns, estimates the T/R ratio, resamples heart rate on an even time grid,
         * and computes mean, SD, min and max, RMSSD, ST and PTT averages. A smoothed log-magnitude
         * spectrum goes into HR_spectrum for PlotPoints, and the text summary into FFTtextView.
         */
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

            // Markers may be set in either order; they are swapped into ascending order.
            if(SolvoTec.marker1_index > SolvoTec.marker2_index) {apuI = SolvoTec.marker1_index; SolvoTec.marker1_index = SolvoTec.marker2_index; SolvoTec.marker2_index = apuI; }
            if(SolvoTec.marker1_index < 1) SolvoTec.marker1_index = 1; // to avoid IOBound - Exception
            if(SolvoTec.marker2_index > (SolvoTec.MainBeatiBeat-1)) SolvoTec.marker2_index = SolvoTec.MainBeatiBeat-1;

            // Shortest and longest RRI in the range, in ms, for the min and max heart rate.
            for (i= SolvoTec.marker1_index; i <= SolvoTec.marker2_index; i++) {
                if(minimiRRI > (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF))
                    minimiRRI = (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF);
                if(maximiRRI < (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF))
                    maximiRRI = (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF);
            }
            // First estimate of the grid step; it is replaced below for both data kinds.
            SolvoTec.delta_t = minimiRRI / 2; // to calculate number of samples in interpolated RRI-vector
            int nextra = 0;
            int nextraDown = 0;
            // A drop counts when it is more than half the threshold.
            int halfDiff = -SolvoTec.MainBeatextraDifferenceTreshold/2;
            // An up-down pattern counts when RRI drops by more than half the threshold, then rises
            // by more than the threshold, then drops by more than half again, and the next beat is
            // skipped. Otherwise a rise over the threshold followed by a fall over it counts as a
            // down-only extra.
            for (ii=SolvoTec.marker1_index; ii<SolvoTec.marker2_index; ii++) {
                if(((SolvoTec.MainBeatRRI_vector[(ii+1) % 50000]&0xFFFF) - (SolvoTec.MainBeatRRI_vector[ii % 50000]&0xFFFF) < halfDiff) &&
                        ((SolvoTec.MainBeatRRI_vector[(ii +2) % 50000]&0xFFFF) -(SolvoTec.MainBeatRRI_vector[(ii +1) % 50000]&0xFFFF) > SolvoTec.MainBeatextraDifferenceTreshold) &&
                        ((SolvoTec.MainBeatRRI_vector[(ii +3) % 50000]&0xFFFF) - (SolvoTec.MainBeatRRI_vector[(ii +2) % 50000]&0xFFFF) < halfDiff)) {
                    nextra++; extraFound = true; ii++;
                }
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
            // 2^15 = 32768 slots; the grid below uses fewer than that for ranges under 8192 beats.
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
            // m = floor(log2(2 * beats)): 300 beats give log2 600 = 9.2, so m = 9 and delta_t
            // spreads 2^10 = 1024 grid points over the span. That is always between 2 and 4 points
            // per beat.
            m = (int) Math.floor(Math.log(2*(SolvoTec.marker2_index-SolvoTec.marker1_index)) / Math.log(2));
            nActualSamples = SolvoTec.marker2_index-SolvoTec.marker1_index;

            if (!SolvoTec.SportsTrackerInUse) {
                SolvoTec.delta_t = (SolvoTec.longTime_HR_vector[SolvoTec.marker2_index%50000] - SolvoTec.longTime_HR_vector[SolvoTec.marker1_index%50000]) / Math.pow(2,m+1);
                // Starts from the heart rate of the beat before marker1, which is why marker1 is
                // clamped to at least 1.
                HR1 = 60000. / (SolvoTec.MainBeatRRI_vector[(SolvoTec.marker1_index-1) % 50000] & 0xFFFF);

                for (i=SolvoTec.marker1_index; i<=SolvoTec.marker2_index; i++) {
                    t2 += (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF);
                    HR2 = 60000. / (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF);

                    // Grid points inside this beat interpolate linearly between the previous and
                    // the current HR. With t1 = 1000, t2 = 1800, t_even = 1200, HR1 = 60 and HR2 =
                    // 75: (600 * 60 + 200 * 75) / 800 = 63.75.
                    while((t_even < t2) && (SolvoTec.nFFT<n)) {
                        re[SolvoTec.nFFT] = ((t2-t_even)*HR1 + (t_even-t1)*HR2) / (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF);
                        t_even += SolvoTec.delta_t;
                        SolvoTec.nFFT++;
                    }

                    t1=t2;
                    HR1 = HR2;
                    iBeat++;
                    // HR1 now holds this beat's rate, so the sums cover every beat from marker1 to
                    // marker2.
                    anal_HR_ave += HR1;
                    anal_HR2_ave += HR1 * HR1;
                    // Sum of squared successive RRI differences, for RMSSD.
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
                // Sports tracker data have a fixed sample interval in place of RRI spacing.
                SolvoTec.delta_t = (SolvoTec.marker2_index-SolvoTec.marker1_index)*SolvoTec.SPORTS_TRACKER_SAMPLE_INTERVAL / Math.pow(2,m+1);
                HR1 = 60000. / (SolvoTec.MainBeatRRI_vector[(SolvoTec.marker1_index-1) % 50000] & 0xFFFF);

                for (i=SolvoTec.marker1_index; i<=SolvoTec.marker2_index; i++) {
                    t2 += SolvoTec.SPORTS_TRACKER_SAMPLE_INTERVAL;
                    HR2 = 60000. / (SolvoTec.MainBeatRRI_vector[i % 50000] & 0xFFFF);

                    while((t_even < t2) && (SolvoTec.nFFT<n)) {
                        re[SolvoTec.nFFT] = ((t2-t_even)*HR1 + (t_even-t1)*HR2) / (SolvoTec.SPORTS_TRACKER_SAMPLE_INTERVAL);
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

            // Averages over iBeat = marker2 - marker1 + 1 beats.
            ST_level /= iBeat;

            if(SolvoTec.STsegmentIsAnalysed)
                ST_level_text = "ST-segment ave = " + String.format("%.3f", ST_level/(SolvoTec.ecgScaleDivider*10.)) + " mV";
            else
                ST_level_text = " ";

            anal_HR_ave /= iBeat;
            anal_HR2_ave /= iBeat;
            // Stored transit times are in 1/64 ms, so the mean and the mean square are scaled to
            // ms.
            anal_PTtime_ave = anal_PTtime_ave / iBeat / 64.; // units ms
            anal_PTtime2_ave = anal_PTtime2_ave / iBeat / 64. / 64.;

            // SD as sqrt(mean of squares - square of mean).
            if (SolvoTec.pulseTransitTimeIsAvailable)
                PTtime_text = "PTTave = " + String.format("%.1f",anal_PTtime_ave) + "   +- " +
                        String.format("%.1f",Math.sqrt(anal_PTtime2_ave-anal_PTtime_ave*anal_PTtime_ave)) + " ms";
            else
                PTtime_text = ""; // no text!


            // RMSSD as the root of the mean squared successive difference.
            anal_RMSSD = Math.sqrt(anal_RMSSD / iBeat);

            SolvoTec.anal_HR_text = "HRave = " + String.format("%.1f",anal_HR_ave) + "   +- " +
                    String.format("%.1f",Math.sqrt(anal_HR2_ave-anal_HR_ave*anal_HR_ave)) + " bpm";

            // The longest RRI gives the lowest rate: 1200 ms is 50 bpm.
            if(minimiRRI > 0)
                SolvoTec.anal_HR_min_max_text = "HRmin = " + String.format("%.0f",(60000./maximiRRI)) + " HRmax = " + String.format("%.0f",(60000./minimiRRI));
            else
                SolvoTec.anal_HR_min_max_text = "";

            // Sports tracker data hold samples, not beats, so the beat count is estimated as the
            // span in ms times the average HR over 60000.
            if (!SolvoTec.SportsTrackerInUse)
                SolvoTec.anal_iBeats_text = "Beats  = " + String.valueOf(iBeat);
            else
                SolvoTec.anal_iBeats_text = "Beats  = " + String.format("%.0f", (SolvoTec.marker2_index-SolvoTec.marker1_index)*anal_HR_ave*SolvoTec.SPORTS_TRACKER_SAMPLE_INTERVAL/60000.);

            SolvoTec.anal_RMSSD_text = "RMSSD =" + String.format("%.1f",anal_RMSSD) + " ms";

            // FFT length is the largest power of two that fits the interpolated samples
            m = (int) Math.floor(Math.log(SolvoTec.nFFT) / Math.log(2));
            // Rounded down to a power of two for the FFT: 1100 points give 1024.
            SolvoTec.nFFT = (int) Math.pow(2, m);
            dc=0.;

            // The mean is removed so bin 0 does not swamp the spectrum.
            for (i=0; i<SolvoTec.nFFT; i++)
                dc +=  re[i];

            dc /= SolvoTec.nFFT; // this average must be subtracted from every sample value

            for (i=0; i<SolvoTec.nFFT; i++)
                re[i] -= dc;

            if(SolvoTec.nFFT > n) SolvoTec.nFFT =n;

            // Transforms in place; the imaginary input is all zeros.
            fft(SolvoTec.nFFT,re,im);

            double maxi = -1E16;  // Min possible

            double [] sum3 = new double [2];

            // One-sided amplitude 2|X|/N for bins 1 to N/2 - 1, with the peak recorded for the
            // summary.
            for (i=1; i<(SolvoTec.nFFT/2); i++) {
                re[i] = 2.*Math.sqrt(re[i]*re[i]+im[i]*im[i]) / SolvoTec.nFFT; // 2 and nFFT must be there to adjust scales

                if (re[i] > maxi) maxi = re[i];
            }

            // Three-point RMS smoothing. sum3 holds each result for one step before it is written
            // to re[i-1], so every window still reads unsmoothed neighbours.
            sum3[0] = Math.sqrt((re[1]*re[1]+re[2]*re[2]+re[3]*re[3]) / 3. );
            for (i=3; i < (SolvoTec.nFFT/2-3); i++) {
                double s = (re[i - 1] * re[i - 1] + re[i] * re[i] + re[i + 1] * re[i + 1]) / 3;
                sum3[i % 2] = Math.sqrt(s);
                re[i - 1] = sum3[(i - 1) % 2];
            }

            // Frequency step per bin, from the grid step delta_t and nFFT.
            SolvoTec.fftFreqScale = (4000000 / SolvoTec.delta_t) / SolvoTec.nFFT ; // mHz

            SolvoTec.anal_FFT_text = "FFT max = " + String.format("%.2f",maxi) + "  n="+String.valueOf(SolvoTec.nFFT);

            // logarithmic conversion of FFT
            miniLog=-4;
            // Log10 magnitudes from -4 to 1 span five decades; each decade becomes 10 mm on
            // screen.
            double maxiLog=1; // 0-level in screen
            // So the vertical scale (= 10 mm in screen) is 5 d-Units

            for (i = 0; i < (SolvoTec.nFFT/2) ; i++) {
                // y = height - ly10mm * (log10 magnitude + 4), so magnitude 1 lies 40 mm and 0.001
                // lies 10 mm above the bottom.
                SolvoTec.HR_spectrum[i] = height - (int) (ly10mm*5*(Math.log10(re[i]) - miniLog ) / (maxiLog - miniLog));
            }

            // PlotPoints draws the spectrum only once this is set.
            SolvoTec.FFT_is_ready = true;
            plot_thread.setRunning(true); // let's make sure

            SolvoTec.FFTtextView.setText(
                    "\r\n  " + SolvoTec.anal_HR_text + "\r\n  " + SolvoTec.anal_HR_min_max_text + "\r\n  " + SolvoTec.anal_iBeats_text +
                    "\r\n  " + extra_text + "\r\n  " + extraDown_text + "\r\n  " + SolvoTec.anal_RMSSD_text + "\r\n  " +
                    ST_level_text + "\r\n  " + TRratio_text + "\r\n  " + PTtime_text + "\r\n  " + SolvoTec.anal_FFT_text + "\r\n ");

            if (!SolvoTec.showHeartRateHistogram)
                SolvoTec.FFTtextView.setVisibility(View.VISIBLE);

            // End analysis #1
        }

        /**
         * Averages the ratio of T-wave height to R-peak height over beats found between the
         * markers, both measured from a PQ baseline. Window lengths scale with
         * ArduinoECGSamplingFrequency: at 400 Hz N10 is 4 samples, N20 8, N30 12 and N40 16.
         * Returns 0 when no beat qualifies.
         */
        private double estimateTRratio() {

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
                // A candidate R needs the sample N20 ahead to exceed both the current sample and
                // the one N40 ahead by more than 600 counts, with the signal not rising from N10
                // to N30.
                if (((SolvoTec.MainBeatECG[keski % SolvoTec.MainBeatMAX_ECG_SAMPLES] - SolvoTec.MainBeatECG[iecg % SolvoTec.MainBeatMAX_ECG_SAMPLES]) > 600) &&
                        ((SolvoTec.MainBeatECG[keski % SolvoTec.MainBeatMAX_ECG_SAMPLES] - SolvoTec.MainBeatECG[(iecg + N40) % SolvoTec.MainBeatMAX_ECG_SAMPLES]) > 600) &&
                        (SolvoTec.MainBeatECG[(iecg+N30) % SolvoTec.MainBeatMAX_ECG_SAMPLES] - SolvoTec.MainBeatECG[(iecg + N10) % SolvoTec.MainBeatMAX_ECG_SAMPLES] <= 0))
                { // R is just before decreasing

                    // Steps back 6 samples at 400 Hz, then climbs to the local maximum, stopping
                    // at the first sample of the marker2 beat.
                    keski  -= (int)(6.0*SolvoTec.ArduinoECGSamplingFrequency/400.0+0.5); // better R peak (there is a delay)

                    while( (SolvoTec.MainBeatECG[(keski+1) % SolvoTec.MainBeatMAX_ECG_SAMPLES] - SolvoTec.MainBeatECG[keski % SolvoTec.MainBeatMAX_ECG_SAMPLES]) > 0)
                    {   if(keski < SolvoTec.MainBeatRRI_index_vector[SolvoTec.marker2_index % 50000] )
                    keski++;
                    else
                        break; }; // now R peak is at keski location

                    int R = SolvoTec.MainBeatECG[keski % SolvoTec.MainBeatMAX_ECG_SAMPLES];
                    int i, PQ=0;
                    // The PQ baseline is the mean of N20 samples starting shift (24 at 400 Hz)
                    // before the R peak.
                    int shift = (int)(24.0*SolvoTec.ArduinoECGSamplingFrequency/400.0+0.5);

                    for(i=0; i<N20; i++)
                        PQ += SolvoTec.MainBeatECG[(keski-shift+i) % SolvoTec.MainBeatMAX_ECG_SAMPLES];
                    PQ /= N20;
//=================================
                    iecg += (int)(80.0*SolvoTec.ArduinoECGSamplingFrequency/400.0+0.5); // move on towards the T-wave
                    int etu = 0;
                    int taka = 1;

                    // search until the T-wave stops rising
                    while (taka - etu > 0)
                    {
                        // Slides forward while the N20-sample sum N40 ahead is larger than the
                        // current one, so the wave is still rising; the search stops at the
                        // marker2 beat.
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

                    // T is the mean of N20 samples, taken N20 after the point where the rise
                    // stopped.
                    int T = 0;
                    iecg += N20;

                    for(i=0; i<N20; i++)
                        T += SolvoTec.MainBeatECG[(iecg++) % SolvoTec.MainBeatMAX_ECG_SAMPLES];
                    T /= N20;

                    // Skips 50 more samples at 400 Hz, which also moves the scan past this beat.
                    iecg += (int)(50.0*SolvoTec.ArduinoECGSamplingFrequency/400.0+0.5);

                    // For example R = 1000, PQ = 100 and T = 400 give 300 / 900 = 0.333; beats
                    // with R not above PQ are left out.
                    if(R > PQ) {TRratio += ((double)(T-PQ) / (double)(R-PQ)); ratioCounter++; }

                }
            }

            // Average over the beats that qualified.
            if(ratioCounter > 0) TRratio /= ratioCounter;

            return TRratio;
        }
} // end GestureListener
} // END class WaveformView
