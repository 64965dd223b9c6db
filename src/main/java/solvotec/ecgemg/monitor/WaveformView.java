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

/**
 * Drawing surface for the plots; it receives its own surface lifecycle callbacks. Nearly all state
 * here is static, so every instance and every later instance of this view shares and inherits it.
 */
public class WaveformView extends SurfaceView implements SurfaceHolder.Callback {

	private static long oldTimePoint;

	private static int nActualSamples;

	// y range of the plot scaled onto the +-4096 sample range
	private static double accScale = SolvoTec.yRange / 4096.0;

	// Google maps:
	public static Marker mMarker = null;
	private static float circleRadius = 10;
	private static float circleRadiusAnnotation = 10;

	/**
	 * Shared by all instances. It stays null until assigned.
	 */
	public static MediaPlayer mediaPlayer;


	// ----------------------------------------------------------------------------------------------------------
	// Screen size and geometry:
	// ----------------------------------------------------------------------------------------------------------

	public static int width  = 800;
	public static int height = 442;

	private static int sweepHRarea = 160;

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

	private static int gapBetweenAveActive25 = 100;
	private static int gapBetweenAveActive30 = 100;

	private static int xCADENCEpointBig	= 800;
	private static int yCADENCEpointBig   = 300;



	private static int veryBigTextSize = 80;
	private static int bigTextSize = 36;
	private static int smallTextSize = 16;
	private static int offset40 = 40;
	/**
	 * Copies smallTextSize's value of 16 once at class load. It must stay declared after
	 * smallTextSize, and later changes to smallTextSize do not carry over.
	 */
	private static int offset16 = smallTextSize;


	private static int mapTouchArea = 20;


	private static boolean allow_ecg_drag = false;

	private static long actionDownTimePoint;
	private static long actionUpTimePoint;

	private static boolean ecgTouched = false;
	private static boolean ecgbTouched = false;
	private static boolean HRTouched = false;
	private static boolean mapResizeTouched = false;
	private static boolean mapMoveTouched = false;

	private static boolean action_up_visited = true;
	private static double latit = 0;
	private static double longit = 0;

	// Plot coordinates:
	private static int xLeft = 1;
	private static int xRight = 1;
	private static int xMiddle = 1;
	/**
	 * Worked out once at class load from height's initial value: 442 / 2 = 221. It must stay
	 * declared after height, or it would read 0. Later changes to height do not update it.
	 */
	private static int yBottom = height / 2;
	/**
	 * Also fixed at class load, here to 442, and not updated when height changes.
	 */
	private static int yTop = height;
	private static int yTopPilkku = 100;

	// Gestures:
	//  long tap, double tap, scroll, fling
	GestureDetector gestureDetector;


	/**
	 * Values for mode. Only one applies at a time.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOMx = 2;
	static final int ZOOMy = 3;

	/**
	 * Starts as 0, which equals NONE.
	 */
	private static int mode = 0;

	private static boolean surfacecreated = false;
	private static boolean threadrunning = false;

	private static boolean ready = false;

	/**
	 * Durations are in milliseconds: 5 * 60 * 1000 = 300000 ms, which is 5 minutes.
	 */
	private static long ortoUP = 5 * 60 * 1000;

	/**
	 * 9 * 60 * 1000 = 540000 ms, which is 9 minutes.
	 */
	private static long ortoDOWN = 9 * 60 * 1000;

	/**
	 * 13 * 60 * 1000 = 780000 ms, which is 13 minutes. The int product still fits before it widens
	 * to long.
	 */
	private static long ortoSTOP = 13 * 60 * 1000;

	/**
	 * 2 * 60 * 1000 = 120000 ms, which is 2 minutes.
	 */
	private static long wait_time = 2 * 60 * 1000;

	// ----------------------------------------------------------------------------------------------------------
	// Paint()'s
	// ----------------------------------------------------------------------------------------------------------

	// Plot paint's

	private static Paint maaliWHITEecg = new Paint();

	private static Paint marked_color = new Paint();
	private static Paint dottedPaint = new Paint();
	private static Paint dottedPaintRED = new Paint();

	private static Paint ecgMarkerColor = new Paint();


	// ECG visual impedance tag limits:
	private static int firstMark = 10;

	// Optimization:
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

	private static Paint bigGridColor = new Paint();

	private static Paint smallGridColor = new Paint();

	/**
	 * 256 slots, indexed 0..255. Each slot is null until a Paint is stored in it.
	 */
	private static Paint[] maaliGREENvariations = new Paint[256];

	/**
	 * Same 0..255 range as the green variations. Slots stay null until filled.
	 */
	private static Paint[] maaliGRAYvariations = new Paint[256];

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
	
	
	
	private static Paint maaliFFT = new Paint();

	// Helpers:
	private float t1_, t2_;

	private float Aika1, Aika2;

	private int persu_iHR;

	private int persu_iGPS;

	private float GPSTimeShift;

	private float h1, h2;

	private int xx;

	/**
	 * HH prints the hour on the 24-hour clock. SimpleDateFormat is not thread-safe, so use this
	 * instance from one thread only.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	private float yHorizontal;

	private static double miniLog = 1e16;

	private int mMinne;

	private float xOnP;

	private double helppi;
	private int i1, i2;
	private int kk1;

	/**
	 * Stays null until it is assigned.
	 */
	public WaveformPlotThread plot_thread;



	/***********************************************************************/
	/**   Android graphics initializing                                   **/
	/***********************************************************************/


	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this registration the surface create, change and destroy callbacks would never
		// reach this view.
		getHolder().addCallback(this);

		// Create the gesture detector for navigation etc.

		gestureDetector = new GestureDetector(context, new GestureListener());

		// mode is static, so this also resets the gesture state left over from any earlier
		// instance.
		mode = NONE;  // initialization

		// Restores the default size, because static fields keep whatever value a previous instance
		// left in them.
		width = 800;
		height = 442;

		// Set last, so the flag becomes true only after the gesture detector and defaults are in
		// place.
		SolvoTec.mWaveform_is_ready = true;

	}

} // END class WaveformView
