package solvotec.ecgemg.monitor;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view whose layout and paints live in static fields, shared by every instance;
 * setDisplayScales must run before drawing, or the defaults below are used.
 */
public class WaveformView extends SurfaceView implements SurfaceHolder.Callback {

	private static float circleRadius = 10, circleRadiusAnnotation = 10;
	public static int width=800;
	public static int height=442;
	private static int sweepHRarea=160;

	/**
	 * Evaluated once at class load from the yRange of that moment; setDisplayScales recomputes it
	 * after it changes yRange.
	 */
	private static double accScale=(double)SolvoTec.yRange/(double)1024.0/(double)4;
	private static int xHRpointBig=80;
	private static int yHRpointBig=300;
	private static int xHRpointSmall=80;
	private static int yHRpointSmall=350;

	private static int xSPEEDpointBig=300;
	private static int ySPEEDpointBig=300;
	private static int xSPEEDpointSmall=300;
	private static int ySPEEDpointSmall=350;

	private static int xMPBpointBig=600;
	private static int yMPBpointBig=300;
	private static int xMPBpointSmall=600;
	private static int yMPBDpointSmall=350;
	private static int gapBetweenAveActive25=100;
	private static int gapBetweenAveActive30=100;

	private static int xCADENCEpointBig=800;
	private static int yCADENCEpointBig=300;

	private static int veryBigTextSize=80;
	private static int bigTextSize=36;
	private static int smallTextSize=16;
	private static int offset40=40;
	private static int offset16=16;
	private static int mapTouchArea = 20;


	private static long ortoUP =300000;
	private static long ortoDOWN =540000;
	private static long ortoSTOP =780000;
	private static long wait_time =120000;
	
	private static Paint maaliWHITEecg = new Paint();
	private static Paint marked_color = new Paint();
	private static Paint dottedPaint = new Paint();
	private static Paint dottedPaintRED = new Paint();
	private static Paint ecgMarkerColor = new Paint();
	private static int firstMark=10;
	
	/**
	 * Every spacing is 1 pixel until setDisplayScales converts millimetres to pixels.
	 */
	private static int ly1mm=1, ly2mm=1, ly8mm=1, ly9mm=1, ly5mm=1, ly10mm=1, ly14mm=1, ly17mm=1, ly20mm=1, ly23mm=1;
	private static int lx1mm=1, lx2mm=1, lx10mm=1, lx20mm=1, lx12mm=1, lx4mm=1, lx6mm=1, lx8mm=1;
	
	private static Paint bigGridColor = new Paint();
	private static Paint smallGridColor = new Paint();


	private static Paint[] maaliGREENvariations = new Paint[256];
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
	private static Paint maaliMAGENTA = new Paint ();
	private static Paint maaliBLUE = new Paint();
	private static Paint maaliRGB2556464 = new Paint();
	private static Paint maaliRGB122197205 = new Paint();
	private static Paint maaliRGB100100100 = new Paint();
	private static Paint maaliRGB707070 = new Paint();
	private static Paint maaliRGB25528220 = new Paint();
	private static Paint maaliEvent = new Paint();
	private static Paint maaliEventText = new Paint();
	private static Paint maaliRGB25528220marker = new Paint();

	/**
	 * Recomputes all positions, sizes and paints from the screen size in pixels. It needs
	 * SolvoTec.instance to be set, because the text sizes read its display metrics.
	 */
	public static void setDisplayScales(int widthX,int heightX) {

		width=widthX;
		height=heightX;

		// Example: height 442 gives 0.45*442 = 198.9, truncated to 198.
		SolvoTec.screen_offset=(int) (0.45*(float)height);

		// Multiplies before dividing so integer division keeps precision; height 442 gives
		// 12376/480 = 25.
		mapTouchArea=height*28/480;

		SolvoTec.analysisiGPS=0;

		// grid spacings in pixels
		ly1mm=(int) (1*SolvoTec.pixels_per_millimetre_y+0.5);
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
		
		circleRadius = ly1mm;
		// Integer division happens before conversion to float, so ly1mm of 1 gives a radius of 0.
		circleRadiusAnnotation = ly1mm/2;

		// applyDimension converts millimetres to pixels from the display density; the cast
		// truncates.
		smallTextSize= (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_MM, 2.5f, SolvoTec.instance.getResources().getDisplayMetrics());
		veryBigTextSize= (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_MM, 12f, SolvoTec.instance.getResources().getDisplayMetrics());
		bigTextSize= (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_MM, 5f, SolvoTec.instance.getResources().getDisplayMetrics());

		// vertical distance of the value labels from the bottom edge
		int siirra=(int) (0.6666666666666666*(float)height);
		xHRpointBig=(int) (SolvoTec.leftMargin-(lx10mm/2)+lx1mm);
		yHRpointBig=height-siirra;

		xHRpointSmall=xHRpointBig;
		// The small labels go one big-text line plus 1 mm below the big ones, so bigTextSize must
		// be set first.
		yHRpointSmall=yHRpointBig+bigTextSize+ly1mm;
		
		gapBetweenAveActive30 = 3*bigTextSize;
		gapBetweenAveActive25 = (int) (2.5*bigTextSize);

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
		
		// One third of the height; 442*240/720 = 106080/720 = 147.
		sweepHRarea=height*240/720;

		dottedPaint.setColor(Color.rgb(60, 60, 60));
		dottedPaint.setStyle(Paint.Style.STROKE);
		// Dashes are 2 pixels drawn, then 4 pixels skipped.
		dottedPaint.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));

		// Integer division rounds down to whole 40-pixel bands, minus one. Height 442 gives
		// (402/40 - 1)*40 = 9*40 = 360.
		SolvoTec.yRange = (double)(((height-40)/40-1))*40.0;
		// Must follow the yRange line above; with yRange 360 this is 360/1024/4, about 0.0879.
		accScale=(double)SolvoTec.yRange/(double)1024.0/(double)4;

     	// Restores the values these fields start with, so every call leaves them at these
     	// defaults.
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


		SolvoTec.calculateHRtresholds();

		bigGridColor.setColor(Color.rgb(0, 76, 153));
		bigGridColor.setStyle(Paint.Style.STROKE);
		bigGridColor.setStrokeWidth(2);

		smallGridColor.setColor(Color.rgb(0,51,102));

		// Index i holds rgb(0, i, 0), so any intensity from 0 to 255 can be used as an index
		// directly. A new Paint is allocated for each entry on every call.
		for(int i = 0; i < 256; i++) {
			maaliGREENvariations[i] = new Paint();
			maaliGREENvariations[i].setColor(Color.rgb(0,i,0));
		}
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

		// 1.8 mm in pixels. The number in the paint names below is not their pixel size; the size
		// comes from this value.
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

		// 4 mm in pixels; also used as offset40 further down.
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
		// Reusing apu for 3 mm leaves the paints sized earlier unchanged, because setTextSize took
		// the old number as a value.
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
		// Spacing tied to the 4 mm text size, so it scales with the display.
		offset40 = apu36;

		// Height of the 1.8 mm text plus 2 pixels.
		offset16 = apu3 + 2;
		
		maaliRED20.setColor(Color.RED);
		maaliRED20.setTextSize(apu20);

		maaliOrangeThin.setColor(Color.rgb(255, 127, 0));
		maaliOrangeThin.setStyle(Paint.Style.STROKE);
		// A stroke width of 0 draws a hairline, one pixel wide whatever the canvas scale.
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

		// Twice the left margin, truncated to whole pixels.
		firstMark=(int) (SolvoTec.leftMargin*2);
		
		// Runs last, after every size and position above has been set.
		setMapRectangle();
	}

}
