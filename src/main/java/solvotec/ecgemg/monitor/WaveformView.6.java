package solvotec.ecgemg.monitor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Date;

/**
 * Surface view that redraws the whole monitor screen: grid, heart rate, ECG, GPS and accelerometer
 * traces. All layout values and paints are static, so every instance shares them.
 */
public class WaveformView extends SurfaceView implements SurfaceHolder.Callback
{
	private static int nActualSamples;
	private static long oldTimePoint;
	private static float circleRadius = 10.0F;
	private static float circleRadiusAnnotation = 10.0F;
	public static int width = 800;
	public static int height = 442;
	private static int sweepHRarea = 160;
	/**
	 * Computed once when the class loads, so later changes to yRange do not reach accScale. A full
	 * 4096-count reading spans yRange pixels.
	 */
	private static double accScale = SolvoTec.yRange / 4096.0;
	private static int xHRpointBig = 80;
	private static int yHRpointBig = 300;
	private static int xHRpointSmall = 80;
	private static int yHRpointSmall = 350;
	private static int xSPEEDpointBig = 300;
	private static int ySPEEDpointBig = 300;
	private static int xSPEEDpointSmall = 300;
	private static int ySPEEDpointSmall = 350;
	private static int xMPBpointBig = 600;
	private static int yMPBpointBig = 300;
	private static int xMPBpointSmall = 600;
	private static int yMPBDpointSmall = 350;
	private static int gapBetweenAveActive25 = 100;
	private static int gapBetweenAveActive30 = 100;
	private static int xCADENCEpointBig = 800;
	private static int yCADENCEpointBig = 300;
	private static int veryBigTextSize = 80;
	private static int offset40 = 40;
	private static int offset16 = 16;
	private static int xLeft = 1;
	private static int xRight = 1;
	private static int xMiddle = 1;
	/**
	 * Both limits are taken from the initial height of 442 when the class loads, giving 221 and
	 * 442.
	 */
	private static int yBottom = WaveformView.height / 2;
	private static int yTop = WaveformView.height;
	private static int yTopPilkku = 100;
	private static Paint maaliWHITEecg = new Paint();
	private static Paint marked_color = new Paint();
	private static Paint dottedPaint = new Paint();
	private static Paint dottedPaintRED = new Paint();
	private static Paint ecgMarkerColor = new Paint();
	private static int firstMark = 10;
	private static int ly1mm = 1;
	private static int ly2mm = 1;
	private static int ly8mm = 1;
	private static int ly9mm = 1;
	private static int ly5mm = 1;
	private static int ly10mm = 1;
	private static int ly17mm = 1;
	private static int ly20mm = 1;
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
	 * One paint per gray level, indexed by colorIndex from 0 to 255 in the fading part of the ECG
	 * sweep.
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
	private static Paint maaliGREEN16 = new Paint();
	private static Paint maaliMAGENTA16 = new Paint();
	private static Paint maaliRED16 = new Paint();
	private static Paint maaliWHITE16 = new Paint();
	private static Paint maaliRGB0090 = new Paint();
	private static Paint maali0x44FF0000 = new Paint();
	private static Paint maali0x4400FF00 = new Paint();
	private static Paint maaliGRAY = new Paint();
	private static Paint maaliWHITE20 = new Paint();
	private static Paint maaliYELLOW20 = new Paint();
	private static Paint maaliGREEN20 = new Paint();
	private static Paint maaliLTGRAYsmallTextSize = new Paint();
	private static Paint maaliDKGRAY = new Paint();
	private static Paint maaliGREEN = new Paint();
	private static Paint maaliMAGENTA = new Paint();
	private static Paint maaliRGB2556464 = new Paint();
	private static Paint maaliRGB122197205 = new Paint();
	private static Paint maaliRGB25528220 = new Paint();
	private static Paint maaliEvent = new Paint();
	private static Paint maaliEventText = new Paint();
	private static Paint maaliRGB15025550cursor = new Paint();
	private static Paint maaliRGB24416496 = new Paint();
	private static Paint maaliRGB122197205veryBigTextSize = new Paint();
	private static Paint maaliYELLOWveryBigTextSize = new Paint();
	private static Paint maaliNose = new Paint();
	private static Paint maaliHead = new Paint();
	private static Paint maaliGREENveryBigTextSize = new Paint();
	private static Paint maaliGREENbigTextSize = new Paint();
	private static Paint maaliREDveryBigTextSize = new Paint();
	private static Paint maaliWHITE22 = new Paint();
	private static Paint maaliGREEN22 = new Paint();
	private static Paint maaliYELLOW22 = new Paint();
	private static Paint maaliYELLOWbigTextSize = new Paint();
	private static Paint maaliREDbigTextSize = new Paint();
	private static Paint maaliRED20 = new Paint();

/**
 * Draws one full frame. Layers are painted in order, so later blocks cover earlier ones; the
 * heart-rate histogram always comes last.
 */
public void PlotPoints (Canvas canvas)
{
	float persuAika;

	// Runs once until waveformIsSet is cleared. Width and height are swapped when needed so width
	// is always the longer side, and the layout scales are derived from that landscape size.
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

	if (SolvoTec.analysisOn)
		canvas.drawRect(0, height-sweepHRarea, width, height-20, maaliRGB0090);		//background colour of analysis box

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
		if (SolvoTec.showMETchecked)
		{
			// Dotted guide lines at one quarter and three quarters of yRange, rounded to the
			// nearest pixel.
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

		// Vertical lines start at the right margin and step left by one millimetre, so the big
		// lines line up with the right edge rather than the left. Horizontal lines start at the
		// bottom row.
		int k = 0;
		float x = height-1;
		float y = width - SolvoTec.rightMargin;
		// every fifth grid line is drawn with the big grid colour
		while (y > SolvoTec.leftMargin)
		{
			int i = k++;
			if (i%5 == 0)
				canvas.drawLine(y, height, y, 1, bigGridColor);
			else
				canvas.drawLine(y, height, y, 1, smallGridColor);
			y = y - SolvoTec.pixels_per_millimetre_x;
		}
		k = 0;
		while (x > 0)
		{
			int i = k++;
			if (i%5 == 0)
				canvas.drawLine(SolvoTec.leftMargin, x, width - SolvoTec.rightMargin, x, bigGridColor);
			else
				canvas.drawLine(SolvoTec.leftMargin, x, width - SolvoTec.rightMargin, x, smallGridColor);
			x = x - SolvoTec.pixels_per_millimetre_y;
		}
	}

	if (SolvoTec.analysisOn == true)
	{
		canvas.drawText(SolvoTec.analysis_time_point_text, SolvoTec.ecgMarkerPosition+8, height, maaliWHITE22);
		canvas.drawLine(SolvoTec.ecgMarkerPosition, height, SolvoTec.ecgMarkerPosition, 100, ecgMarkerColor);

		Date newDate = new Date();
		long newTimePoint = newDate.getTime();

		// Speeds within ±0.05 count as still. A moving HR sweep takes precedence over an ECG
		// sweep, and both receive the milliseconds since the previous frame.
		if (SolvoTec.sweepSpeedHRindex > 0.05 || SolvoTec.sweepSpeedHRindex < -0.05)
			sweepHRdynamically(newTimePoint - oldTimePoint);
		else if (SolvoTec.sweepSpeedECGindex > 0.05 || SolvoTec.sweepSpeedECGindex < -0.05)
			sweepECGdynamically(newTimePoint - oldTimePoint);

		// Updated on every analysis frame, even when neither sweep moves, so the next interval
		// covers only one frame.
		oldTimePoint = newTimePoint;
	}

	if (SolvoTec.nFFT > 0 && SolvoTec.FFT_is_ready == true)
	{
		kk1 = 1;
		double dLimit = 5.0;
		// The plot width covers five decades of log10 frequency. Example: a 750 px usable width
		// gives 150 px per decade.
		double scaleFreq = (width - SolvoTec.leftMargin - SolvoTec.rightMargin)/dLimit;
		helppi = SolvoTec.fftFreqScale;
		// Only the first 70 % of the samples are plotted; each step also reads the next bin,
		// kk1+1.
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

		int xo = lx1mm/2;
		// Labels 1, 10, 100 and 1000 are placed at log10(4·freq), so label 1 sits at log10(4) ≈
		// 0.60 decades. Example: 150 px per decade puts it about 90 px from firstMark.
		for (int freq = 1; freq <= 1000; freq = freq*10)
		{
			float x = (float)(Math.log10(freq*4)*scaleFreq);
			canvas.drawLine(x + firstMark, ly8mm + ly1mm, x + firstMark, height - ly5mm, maaliRED16);

			canvas.drawText(String.valueOf(freq), firstMark + x - xo, ly8mm, maaliRGB25528174smallTextSize);
			// Minor lines for 2 to 9 times each decade. The 5× line is solid, the others dotted,
			// and none is drawn within lx6mm of the right margin.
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
			// Labels with more digits are moved further left so their text stays centred on the
			// line.
			xo = xo + lx1mm*3/4;
		}

		canvas.drawText("mHz", SolvoTec.leftMargin, ly8mm, maaliRGB25528174smallTextSize);
		canvas.drawText("    1", width - SolvoTec.leftMargin - lx1mm*2, height - ly10mm*4, maaliRGB25528174smallTextSize);
		canvas.drawText("  0.1", width - SolvoTec.leftMargin - lx1mm*3, height - ly10mm*3, maaliRGB25528174smallTextSize);
		canvas.drawText("  0.01", width - SolvoTec.leftMargin - lx4mm, height - ly10mm*2, maaliRGB25528174smallTextSize);
		canvas.drawText("0.001", width - SolvoTec.leftMargin - lx4mm, height - ly10mm, maaliRGB25528174smallTextSize);
	}

	if (SolvoTec.showHRchecked == true && SolvoTec.showGPSlocchecked)
	{
		canvas.drawRect(SolvoTec.leftMargin, height-SolvoTec.perus, width-SolvoTec.rightMargin, height-SolvoTec.palauttava, maali0x4496C8AEsmallTextSize);
		// Each zone label sits at the vertical middle of its band, moved 6 px down to centre the
		// text.
		canvas.drawText("basic", width/2-65, height-SolvoTec.palauttava-(SolvoTec.perus-SolvoTec.palauttava)/2+6, maali0x9996C8AEsmallTextSize);
		canvas.drawRect(SolvoTec.leftMargin, height-SolvoTec.aerobic, width-SolvoTec.rightMargin, height-SolvoTec.perus, maali0x44B99692smallTextSize);
		canvas.drawText(" aerobic", width/2-75, height-SolvoTec.perus-(SolvoTec.aerobic-SolvoTec.perus)/2+6, maali0x99B99692smallTextSize);
		canvas.drawRect(SolvoTec.leftMargin, height-SolvoTec.unaerobic, width-SolvoTec.rightMargin, height-SolvoTec.aerobic, maali0x44DC32A0smallTextSize);
		canvas.drawText("unaerobic", width/2-80, height-SolvoTec.aerobic-(SolvoTec.unaerobic-SolvoTec.aerobic)/2+6, maali0x99DC32A0smallTextSize);
		canvas.drawRect(SolvoTec.leftMargin, height-SolvoTec.maxHRd, width-SolvoTec.rightMargin, height-SolvoTec.unaerobic, maali0x66FF6699smallTextSize);
		canvas.drawText("maximal", width/2-73, height-SolvoTec.unaerobic-(SolvoTec.maxHRd-SolvoTec.unaerobic)/2+6, maali0x99FF6699smallTextSize);
	}

	// No beat curves are drawn until more than 5 beats exist.
	if (SolvoTec.MainBeatiBeat > 5)				// enough beats to plot
	{

		if (SolvoTec.analysisOn == true)			// analysis mode: plot around the analysis point
		{
			yHorizontal = height-1-30.0F*SolvoTec.pixels_per_millimetre_y;	//move ST measurement/analysis point upwards

			// The drawing starts from the beat under the analysis marker; negative indexes are
			// clamped to 0.
			i1 = SolvoTec.analysisBeat;  i2 = i1-1;
			if (i1<0) i1=0;
			if (i2<0) i2=0;
			Aika1 = SolvoTec.ecgMarkerPosition*1000;
			persuAika = Aika1;
			persu_iHR = i1;
			// Positions are kept multiplied by 1000 and divided back into t1_ and t2_ just before
			// drawing. Each beat's x is its time distance from the anchor beat, scaled by
			// HRtimeScale and subtracted from the marker position.
			Aika2 = (float)(persuAika - (SolvoTec.longTime_HR_vector[i1%50000] - SolvoTec.longTime_HR_vector[i2%50000])*SolvoTec.HRtimeScale);
			marked_color.setColor(Color.YELLOW);
			t1_ = Aika1/1000.0f;
			t2_ = Aika2/1000.0f;
			// Walks backwards beat by beat until the left margin is reached or the indexes run
			// out.
			while (t2_ > SolvoTec.leftMargin && i2>-1)
			{
				if (i1<0) i1=0;
				if (i2<0) i2=0;

				t1_ = Aika1/1000.0f;
				t2_ = Aika2/1000.0f;

				// The curve turns white only between marker1_index and marker2_index, and only
				// while an FFT result or the histogram is shown.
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
					// The mask test is true exactly when bit 31 of the stored word is set, so only
					// beats whose word is negative get the filled circle; the other bits of the
					// same word carry annotation data.
					if ((SolvoTec.MainBeatRRI_vector[i1%50000] & 0x80000000) == Integer.MIN_VALUE)
					{
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadius, maaliRGB25528220);
					}

					if (SolvoTec.marker1_is_given && (i1 == SolvoTec.marker1_index))
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadius, maaliRGB15025550cursor);

					if (SolvoTec.marker2_is_given && (i1 == SolvoTec.marker2_index))
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadius, maaliRGB15025550cursor);

					// Bits 27 and 28 act as a two-bit annotation count, so this is true for 1 to 3
					// annotations; bits 16 to 26 give the first index into annotationCode_vector.
					if ((SolvoTec.MainBeatRRI_vector[i1%50000] & 0x18000000) > 0)		//annotation yes or no
					{
						int liftUp = 0;
						canvas.drawCircle(t1_, height - SolvoTec.HR_vector[i1%50000], circleRadiusAnnotation, maaliEvent);
						// Example: a word holding 0x08050000 gives crt = 5 and nAnnotations = 1,
						// so one label is read from slot 5.
						int crt = SolvoTec.MainBeatRRI_vector[i1%50000] >> 16 & 0x7ff;
						int nAnnotations = SolvoTec.MainBeatRRI_vector[i1%50000] >> 27 & 3;
						// The count field is two bits, so it can never exceed 3; each further
						// label uses the next slot and is lifted ly2mm higher so labels do not
						// overlap.
						for (int m = 0; m < nAnnotations && m < 3; m++)
						{
							// Empty slots are skipped, but crt and liftUp still advance so later
							// labels keep their positions.
							if (SolvoTec.annotationCode_vector[crt%4096] != null)
							{
								canvas.drawText(SolvoTec.annotationCode_vector[crt%4096],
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

				// Aika2 is always recomputed from the anchor persu_iHR rather than stepped from
				// the previous value, so float rounding does not build up over thousands of beats.
				// The i2 guard keeps the lookup index from going negative.
				if ((persu_iHR >= 0) && (i2 >= 0))
					Aika2 = (float)(persuAika - (SolvoTec.longTime_HR_vector[persu_iHR%50000] - SolvoTec.longTime_HR_vector[i2%50000])*SolvoTec.HRtimeScale);
			}

			// end drawing backwards
			// draw futureForward
			i1 = SolvoTec.analysisBeat;  i2 = i1+1;

			// Forward drawing never starts beyond the last recorded beat.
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
			// The forward walk stops at the right margin, at the last beat, or before i2 reaches
			// 49998.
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
							if (SolvoTec.annotationCode_vector[crt%4096] != null)
							{
								canvas.drawText(SolvoTec.annotationCode_vector[crt%4096],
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
			// In waveform mode the newest beat is anchored at the right edge, less the right
			// margin, and older beats run leftwards.
			i1 = SolvoTec.MainBeatiBeat-1;  i2 = SolvoTec.MainBeatiBeat-2;
			if (i1<0) i1=0;
			if (i2<0) i2=0;

			Aika1 = width*1000;

			persuAika = Aika1;
			persu_iHR = i1;

			Aika2 = (float)(persuAika - (SolvoTec.longTime_HR_vector[i1%50000] - SolvoTec.longTime_HR_vector[i2%50000])*SolvoTec.HRtimeScale);

			t2_ = Aika2/1000.0f - SolvoTec.rightMargin;

			marked_color.setColor(Color.YELLOW);

			// Stops before i2 reaches 1 so the clamps below never hold the walk on index 0.
			while (t2_ > SolvoTec.leftMargin && i2>1)
			{
				t1_ = Aika1/1000.0f - SolvoTec.rightMargin;
				t2_ = Aika2/1000.0f - SolvoTec.rightMargin;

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
		if (SolvoTec.analysisOn == true)
		{
			i1 = SolvoTec.analysisiGPS;
			if (i1 < 1) {i1=1;}
			i2 = i1-1;
			if (i2<0) i2=0;
			// persu_iHR is whatever the heart-rate block above left in it, so this block depends
			// on running after that one. If fewer than six beats were plotted this frame, the
			// value is the one left from an earlier frame.
			GPSTimeShift = (float)((SolvoTec.longTime_GPS_vector[i1%50000]-SolvoTec.longTime_HR_vector[persu_iHR%50000])*SolvoTec.HRtimeScale);
			t1_ = Aika1/1000.0f;

			Aika1 = SolvoTec.ecgMarkerPosition*1000;
			persu_iGPS = i1;
			persuAika = Aika1 + GPSTimeShift;
			Aika2 = (float)(persuAika - (SolvoTec.longTime_GPS_vector[i1%50000]
				- SolvoTec.longTime_GPS_vector[i2%50000])*SolvoTec.HRtimeScale);

			// Speed is scaled so that 10 units rise ly5mm pixels, matching the 10-step speed
			// labels.
			float coeff = (float) (ly5mm/10.0);
			t1_ = Aika1/1000.0f;
			t2_ = Aika2/1000.0f;

			while (t2_ > SolvoTec.leftMargin && i2>1)
			{
				t1_ = Aika1/1000.0f;
				t2_ = Aika2/1000.0f;

				canvas.drawLine(t1_, (float)(height-1)-(float)(coeff*SolvoTec.speed_vector[i1%50000]), t2_, (float)(height-1)-(float)(coeff*SolvoTec.speed_vector[i2%50000]), maaliGREEN);
				canvas.drawLine(t1_, (float)(height-1)-(float)((SolvoTec.altitude_vector[i1%50000]-SolvoTec.min_altitude)*SolvoTec.scale_altitude), t2_, (float)(height-1)-(float)((SolvoTec.altitude_vector[i2%50000]-SolvoTec.min_altitude)*SolvoTec.scale_altitude), maaliMAGENTA);

				i1--; i2--;
				if (i1<0) {i1=0;}
				if (i2<0) {i2=0;}
				Aika1 = Aika2;
				Aika2 = (float)(persuAika
					- (SolvoTec.longTime_GPS_vector[persu_iGPS%50000]
					- SolvoTec.longTime_GPS_vector[i2%50000])*SolvoTec.HRtimeScale);
			}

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
			i1 = SolvoTec.MainBeatiGPS - 1;
			if (i1 < 1) {i1=1;}
			i2 = i1-1;
			if (i2<0) i2=0;
			if (SolvoTec.BT2_connected)
				GPSTimeShift = (float)((SolvoTec.longTime_GPS_vector[i1%50000]-SolvoTec.longTime_HR_vector[persu_iHR%50000])*SolvoTec.HRtimeScale);
			else
			{
				GPSTimeShift = SolvoTec.longTime_GPS_vector[i1%50000]-SolvoTec.longTime_HR_vector[persu_iHR%50000];
				// Without a BT2 link, a shift above 1e6 raw time units while fewer than 5 beats
				// exist is treated as unaligned and set to zero, so the trace is not pushed far
				// off screen; otherwise the shift is scaled like the HR axis.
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

			// Unlike the other walks, this one tests the scaled Aika2 against leftMargin, not t2_.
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
				// 2048 is taken as the rest value, so the posture values are signed offsets from
				// it.
				SolvoTec.zPosture = -(SolvoTec.yAccelerationVector[i1%1080000]-2048);
				SolvoTec.xPosture = -(SolvoTec.pixels_per_millimetre_x/200.0F*(SolvoTec.xAccelerationVector[i1%1080000]-2048));
				SolvoTec.yPosture = -(SolvoTec.pixels_per_millimetre_y/200.0F*(SolvoTec.zAccelerationVector[i1%1080000]-2048));

				// The drawing order sets which circle covers the other: with a negative zPosture
				// the nose is drawn over the head, otherwise the head covers it.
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

				// Accelerometer samples are a fixed 1500 raw time units apart, scaled by the same
				// HRtimeScale as beats.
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

			i1 = SolvoTec.analysis_accIndex[SolvoTec.analysisBeat%50000];
			int nmaxi;
			// Without a BT2 link, forward drawing is limited to the sample matching the last beat;
			// with the link, to the newest accelerometer sample.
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
		// Eight scale labels are drawn, each ly5mm·ecgStep pixels above the previous one.
		mMinne = 8;
		if (SolvoTec.showGPSlocchecked)
		{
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

		canvas.drawText(SolvoTec.scaleHRTimeText, lx2mm, height-ly5mm+ly1mm, maaliYELLOW20);

		canvas.drawLine(lx1mm, height-ly5mm+ly1mm*2, lx1mm+lx10mm, height-ly5mm+ly1mm*2, maaliYELLOW20);
		canvas.drawLine(lx1mm, height-ly5mm+ly1mm*2, lx1mm, height-ly5mm+ly1mm, maaliYELLOW20);
		canvas.drawLine(lx1mm+lx10mm, height-ly5mm+ly1mm*2, lx1mm+lx10mm, height-ly5mm+ly1mm, maaliYELLOW20);

		if (SolvoTec.showHRchecked == true)
		{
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

		if (SolvoTec.showMETchecked == false)
		{
			canvas.drawText(SolvoTec.scaleEcgTimeText, lx2mm, ly10mm+ly2mm, maaliWHITE20);

			canvas.drawLine(lx1mm, ly9mm, lx1mm+lx10mm, ly9mm, maaliWHITE20);
			canvas.drawLine(lx1mm+lx10mm, ly9mm, lx1mm+lx10mm, ly10mm, maaliWHITE20);
			canvas.drawText(SolvoTec.scaleEcgText, lx2mm, ly17mm, maaliWHITE20);
			canvas.drawLine(lx1mm, ly9mm, lx1mm, ly9mm+ly10mm, maaliWHITE20);
			canvas.drawLine(lx1mm, ly9mm+ly10mm, lx2mm, ly9mm+ly10mm, maaliWHITE20);
		}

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

	canvas.drawText(SolvoTec.elapsed_time_text, width-SolvoTec.rightMargin - lx20mm, offset40, maaliWHITE40); 	//Elapsed time

	if (!SolvoTec.SportsTrackerInUse)
	{
		SolvoTec.e_scale = SolvoTec.ecgScale * SolvoTec.pixels_per_millimetre_y/SolvoTec.ecgScaleDivider;

		SolvoTec.top_o = SolvoTec.ecg_offset+(int)(SolvoTec.screen_offset + SolvoTec.e_scale*SolvoTec.arduino_offset);
		SolvoTec.top_oB = SolvoTec.ecgb_offset+(int)(SolvoTec.screen_offset + SolvoTec.e_scale*SolvoTec.arduino_offset);

		if (SolvoTec.analysisOn && !SolvoTec.file_ECG_is_being_read)
		{
			i1 = SolvoTec.analysis_mista;  i2 = i1-1;

			float dt = (float)SolvoTec.ecgTimeScale;
			t1_ = SolvoTec.ecgMarkerPosition;
			t2_ = t1_ - dt;

			h1 = 0.0f;
			h2 = 0.0f;

			try
			{
				// Negative samples use the plus branch with no rounding term and get a circle
				// marker. An index that throws leaves h1 at its previous value instead of stopping
				// the frame.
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

			// The backwards walk stops at the start of the current ECG range. With a BT2 link and
			// more than one range, it instead stops one buffer length behind the save index, the
			// oldest sample the ring buffer can still hold.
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

			// After the backwards walk i1 holds the oldest index drawn; with
			// highestECGindexOnScreen it limits the J-point and Q-onset markers to samples
			// actually on screen.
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

			// The forward limit is one buffer length past lowLimit, or the save index when a BT2
			// link is up.
			int highLimit = lowLimit + SolvoTec.MainBeatMAX_ECG_SAMPLES;
			boolean okToGo = true;

			if (SolvoTec.BT2_connected)
			{
				highLimit = SolvoTec.MainBeat_save_data_index;
				// If the first forward sample is a full buffer length or more behind the save
				// index, its slot has already been reused, so nothing is drawn forward.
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
				for (int iii = 0; iii < SolvoTec.MainBeatiBeat; iii++)
				{
					int i4 = iii%50000;
					if (SolvoTec.JpointIndex_vector[i4] > lowestECGindexOnScreen && SolvoTec.JpointIndex_vector[i4] < highestECGindexOnScreen
						&& SolvoTec.JpointIndex_vector[i4] > 0)
					{
						// A sample index becomes an x position as its distance from analysis_mista
						// times ecgTimeScale, measured from the marker line.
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
				// The calibration bar is 5 mm tall and labelled 0.1mV. Example: 6 px/mm gives a 30
				// px bar.
				int ST_s = (int) (SolvoTec.pixels_per_millimetre_y*5.0 + 0.5);
				canvas.drawLine(SolvoTec.leftMargin, yHorizontal, width, yHorizontal, dottedPaintRED);	//ST

				int left = (int) (SolvoTec.leftMargin+SolvoTec.pixels_per_millimetre_x + 0.5);	//move to next small square
				canvas.drawLine(left, yHorizontal, left, yHorizontal-ST_s, maaliRGB122197205);
				canvas.drawLine(left, yHorizontal, left+9, yHorizontal, maaliRGB122197205);
				canvas.drawLine(left, yHorizontal-ST_s, left+9, yHorizontal-ST_s, maaliRGB122197205);
				canvas.drawText("0.1mV", left + 6, yHorizontal-17.0F, maaliRGB122197205);
			}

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
				// A third of the screen height is the fallback trace level whenever a sample
				// cannot be read.
				h1 = offsetY;
			}

			// newest samples first
			int k = SolvoTec.untilA+1;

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

			// k restarts at 1 so the fading segment begins dark at the sweep boundary.
			k = 1;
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
				// colorIndex fades up to full intensity over the first 512 segments after the
				// sweep boundary. Example: k = 300 gives index 150, and from k = 512 on it stays
				// at 255, the last element of the 256-entry paint table.
				if (k < 512)
					colorIndex = k >> 1;
				else
					colorIndex = 255;
				xx += SolvoTec.ecgStep;
			}

			// second channel, stored from MainBeatSartECGBindex on
			if (SolvoTec.pulseTransitTimeIsAvailable)
			{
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

	// Drawn last so the histogram covers all the traces; only shown without a BT2 link.
	if (SolvoTec.showHeartRateHistogram == true && SolvoTec.HeartRateHistogramCalculated == true &&
		SolvoTec.BT2_connected == false)
		drawHRdistribution(canvas);

}

}
