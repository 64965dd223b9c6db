/*
 * Draws a full-screen chart of a recorded session. It shows heart rate, GPS altitude and speed
 * against one shared time axis, over a background histogram of heart rate zones. All data comes
 * from static arrays and counters in SolvoTec and GMapViewActivity. onCreate resets the static
 * fields and installs a DrawView as the whole content. Each onDraw first stores the view size in
 * static fields, then draws the grid, fixes the time window and scales, and finally draws the
 * layers; the helper methods read those size fields. Pressing back, or returning when analysisMode
 * is 40, finishes the activity with RESULT_OK.
 */
package solvotec.ecgemg.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class HeartRateAnalysisActivity extends Activity {
	DrawView drawView;
	private static String Puhelintieto = "";
	/**
	 * Pixel size of the view, refreshed at the start of every onDraw; drawGrid and
	 * drawHRdistribution read them, so they are only valid once onDraw has set them.
	 */
	private static int width, height;
	/**
	 * Heart rate in bpm at the bottom edge of the plot; the curve subtracts it and the bpm axis
	 * labels add it back, so both must use the same value.
	 */
	private static int hr_offset=40;
	/**
	 * Cleared in onCreate and set just before the activity leaves through onActivityResult.
	 */
	private static boolean returning_from_exit;
	private static String name,poBox,street,city,state,postalCode,country,type,phoneNumber,emailAddress;

	Button back;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features once content has
        // been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
       	// These are static, so they outlive a single activity instance; they are reset on every
       	// creation.
       	Puhelintieto ="Ei tietoa";
        name="";
        poBox="";
        street="";
        city="";
        state="";
        postalCode="";
        country="";
        type="";
        phoneNumber="";
        emailAddress="";

       	// The view is the only content, and the black background keeps the white and coloured
       	// lines readable.
       	drawView=new DrawView(this);
       	drawView.setBackgroundColor(Color.BLACK);
       	setContentView(drawView);
       	returning_from_exit=false;
    }

	/**
	 * The lifecycle callbacks down to onRestoreInstanceState only delegate to the superclass;
	 * nothing is saved or restored here, since onCreate rebuilds the view and the data lives in
	 * static fields.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
	
}
	@Override
	public void onStart() {
		super.onStart();

	}
	@Override
	public void onStop() {
		super.onStop();

	}
	@Override
	public void onResume() {
		super.onResume();

	}
	@Override
	public void onPause() {
		super.onPause();

	}



	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onBackPressed() {
		// Returns an empty Intent, so the caller receives only the RESULT_OK code.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Leave the analysis view when the exit mode has been selected
		if(SolvoTec.analysisMode == 40) {
			// The flag is raised before onBackPressed, so it is already set when the activity
			// finishes.
			returning_from_exit = true;
    		onBackPressed();
		} 

	}
	

	/**
	 * Custom view that paints the whole chart on every draw, entirely from the shared static data.
	 */
	public class DrawView extends View {
		

		/**
		 * One Paint is shared by every drawing step, so each step sets its own colour first; text
		 * size carries over from whichever step set it last.
		 */
		Paint paint = new Paint();;



		
		public DrawView(Context context){
			super(context);
    		paint.setColor(Color.WHITE);

		}

		@Override
		public void onDraw(Canvas canvas){
    		boolean GPS_data_available=false;
    		int i_start=0;
    		// Sentinel larger than any real timestamp; it stays in place unless the matching data
    		// spans a positive time, and the check at the no-data branch relies on it.
    		long startTimeGPS=98765432109876L; // large number to allow searching minimum starting time
    		long startTimeBeat=98765432109876L; 
    		long startTime=0L;
    		long stopTime=0L;
		    
    		// The last GPS index considered is MainBeatiGPS-2; it is clamped to 0 so an empty
    		// track never indexes below the array.
    		int i_stop=SolvoTec.MainBeatiGPS-2;
    		if(i_stop < 0) i_stop=0;
    		double scaleX=0.0;
    		double scale_speed=1.0;
    		height=drawView.getHeight();
    		width=drawView.getWidth(); 
    		// Tall views start the heart rate axis at 0 bpm, short ones at 40 bpm. For example,
    		// with height 500 the plot runs from 40 bpm upward.
    		if(height > 600){
    			hr_offset = 0;
    		}
    		else{
    			hr_offset = 40;
    		}
    		// Check beat (GMapViewActivity.iBeat)
    		// and GPS data (SolvoTec.MainBeatiGPS) parallel start/stop
    		// First calculate parallel start/stop and then draw
    		
    		drawGrid(canvas);
    		// Set after drawGrid, which leaves the size at 20.
    		paint.setTextSize(30);
			paint.setColor(Color.WHITE);
			if(SolvoTec.MainBeatiGPS > GMapViewActivity.MIN_SAMPLES){
				// skip entries without a valid position (latitude Integer.MAX_VALUE)
				while (SolvoTec.latitude_vector[i_start] == Integer.MAX_VALUE && i_start < SolvoTec.MainBeatiGPS-1){
					i_start=i_start+1;
				}
				// i_start stops at MainBeatiGPS-1 at most and i_stop never drops below i_start, so
				// both indices stay in range even when no fix is valid.
				while (SolvoTec.latitude_vector[i_stop] == Integer.MAX_VALUE && i_stop > i_start){
					i_stop=i_stop-1;
				}
				
				// The GPS start time is accepted only if the valid part of the track covers a
				// positive time span.
				if((SolvoTec.longTime_GPS_vector[i_stop]-SolvoTec.longTime_GPS_vector[i_start])>0){
					startTimeGPS=SolvoTec.longTime_GPS_vector[i_start];
				}
				
			}

			if(GMapViewActivity.iBeat > GMapViewActivity.MIN_SAMPLES){
				// Beat times run from index 0 to iBeat-1, and the same positive-span rule applies.
				if((SolvoTec.longTime_HR_vector[GMapViewActivity.iBeat-1]-SolvoTec.longTime_HR_vector[0])>0){
					startTimeBeat=SolvoTec.longTime_HR_vector[0];
				}
			}
			
			// Both start times still hold the sentinel, so neither data set qualifies.
			if(startTimeBeat >= 98765432109876L && startTimeGPS >= 98765432109876L){
				// don't draw HR and/or GPS graphs
				canvas.drawText(this.getResources().getString(R.string.No_data), 350, 200, paint);

			}
			else{
			    // If both HR and GPS data are available, then start and stop must match 
				// If only one, then plot only it
				if (SolvoTec.MainBeatiGPS > GMapViewActivity.MIN_SAMPLES && GMapViewActivity.iBeat > GMapViewActivity.MIN_SAMPLES){
					// With both data sets present, the window covers the union of their spans: the
					// earlier start and the later stop.
					if(startTimeBeat < startTimeGPS){
						startTime = startTimeBeat;
					}
					else{
						startTime = startTimeGPS;
					}	
					if(SolvoTec.longTime_HR_vector[GMapViewActivity.iBeat-1]  > SolvoTec.longTime_GPS_vector[i_stop]){
						stopTime = SolvoTec.longTime_HR_vector[GMapViewActivity.iBeat-1];
					}
					else{
						stopTime = SolvoTec.longTime_GPS_vector[i_stop];
					}	
					if(stopTime > startTime){
						// Pixels per millisecond, so the window fills width-100 pixels and leaves
						// 100 px at the right for axis labels. Example: width 1100 and a 600000 ms
						// span give about 0.00167 px/ms.
						scaleX = (double)(width-100)/(double)(stopTime-startTime);
					}	
				}
				else if (SolvoTec.MainBeatiGPS > GMapViewActivity.MIN_SAMPLES){
					startTime = startTimeGPS;					
					stopTime = SolvoTec.longTime_GPS_vector[i_stop];
					if(stopTime > startTime){
						scaleX = (double)(width-100)/(double)(stopTime-startTime);
					}		
				}
				else if (GMapViewActivity.iBeat > GMapViewActivity.MIN_SAMPLES){
					startTime = startTimeBeat;			
					stopTime = SolvoTec.longTime_HR_vector[GMapViewActivity.iBeat-1];
					if(stopTime > startTime){
						scaleX = (double)(width-100)/(double)(stopTime-startTime);
					}		
				}
				
				// Window length in seconds picks the scale bar length. Example: 600 s is not under
				// 600 but is under 1800, so the bar is 120 s, labelled "2 min", and drawn
				// 0.00167*120000 = 200 px long.
				double scale_lengthX = (stopTime-startTime)*0.001;
				String scaleXtext = "";
				// If stop does not exceed start, scaleX stays 0, the label stays empty and the
				// scale bar has zero length.
				if(scaleX > 0){	
					if(scale_lengthX < 10){
						scale_lengthX=1;
						scaleXtext = "1 s";
					}
					else if(scale_lengthX < 100){
						scale_lengthX=10;
						scaleXtext = "10 s";
					}
					else if(scale_lengthX < 600){
						scale_lengthX=60;
						scaleXtext = "1 min";
					}
					else if(scale_lengthX < 1800){
						scale_lengthX=120;
						scaleXtext = "2 min";
					}
					else if(scale_lengthX < 3000){
						scale_lengthX=300;
						scaleXtext = "5 min";
					}
					else if(scale_lengthX < 6000){
						scale_lengthX=600;
						scaleXtext = "10 min";
					}
					else if(scale_lengthX < 18000){
						scale_lengthX=1200;
						scaleXtext = "20 min";
					}					
					else if(scale_lengthX < 30000){
						scale_lengthX=3600;
						scaleXtext = "1 h";
					}
					else{
						scale_lengthX=7200;
						scaleXtext = "2 h";
					}					
				}
				
				if (SolvoTec.MainBeatiGPS > GMapViewActivity.MIN_SAMPLES ||  GMapViewActivity.iBeat > GMapViewActivity.MIN_SAMPLES){
					
						// Draw altitude and speed graphs if GPS data is available
					int i,div_altitude;
					double scale_altitude;
					if (SolvoTec.MainBeatiGPS > GMapViewActivity.MIN_SAMPLES){
						
						// Every branch keeps div_altitude*scale_altitude at 60 px, so one altitude
						// label step matches one 60 px grid row. Example: a range of 80 m gives 6
						// px/m and labels every 10 m.
						if(GMapViewActivity.max_altitude-GMapViewActivity.min_altitude < 50.0d){
								scale_altitude=12.0;
								div_altitude=5;
						}
						else if(GMapViewActivity.max_altitude-GMapViewActivity.min_altitude < 100.0d){
							scale_altitude=6.0;
							div_altitude=10;
						}
						else if(GMapViewActivity.max_altitude-GMapViewActivity.min_altitude < 200.0d){
							scale_altitude=3.0;
							div_altitude=20;
						}
						else if(GMapViewActivity.max_altitude-GMapViewActivity.min_altitude < 350.0d){
							scale_altitude=1.2;
							div_altitude=50;
						}
						else if(GMapViewActivity.max_altitude-GMapViewActivity.min_altitude < 700.0d){
							scale_altitude=0.6;
							div_altitude=100;
						}
						else if(GMapViewActivity.max_altitude-GMapViewActivity.min_altitude < 1400.0d){
							scale_altitude=0.3;
							div_altitude=200;
						}
						else if(GMapViewActivity.max_altitude-GMapViewActivity.min_altitude < 2800.0d){
							scale_altitude=0.15;
							div_altitude=400;
						}
						else{
							scale_altitude=0.075;
							div_altitude=800;
						}
						// Above 70 km/h the speed plot is compressed to half scale so it stays
						// within the view.
						if(GMapViewActivity.max_speed > 70.0d){
							scale_speed = 0.5;
						}
						// Same condition that accepted startTimeGPS; without it the time axis
						// would not be based on the GPS window.
						if((SolvoTec.longTime_GPS_vector[i_stop]-SolvoTec.longTime_GPS_vector[i_start])>0){
							
							// Draw HR distribution on Background
							drawHRdistribution(canvas);
							// Marks that the distribution background is already drawn, so the
							// heart rate branch does not draw it a second time over the lines.
							GPS_data_available=true;
							
							// Text size of 1.7 mm converted to pixels for the current screen
							// density; later text, including the heart rate labels, keeps this
							// size.
							int apu15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1.7f, SolvoTec.instance.getResources().getDisplayMetrics());
							paint.setTextSize(apu15);
							
							// Draw altitude and speed
							for (i = 1; i < SolvoTec.MainBeatiGPS-2; i++) {
								// A segment is drawn only between two valid fixes, leaving gaps
								// where the position was missing.
								if(SolvoTec.latitude_vector[i] < Integer.MAX_VALUE && SolvoTec.latitude_vector[i+1] < Integer.MAX_VALUE){
									paint.setColor(Color.RED);
									// Minimum altitude sits on the bottom edge and higher points
									// move up by scale_altitude pixels per metre.
									canvas.drawLine((float)((SolvoTec.longTime_GPS_vector[i  ]-startTime)*scaleX), 
											       (float)((double)height-1-(SolvoTec.altitude_vector[i] -GMapViewActivity.min_altitude)*scale_altitude), 
											       (float)((SolvoTec.longTime_GPS_vector[i+1]-startTime)*scaleX), 
											       (float)((double)height-1-(SolvoTec.altitude_vector[i+1]-GMapViewActivity.min_altitude)*scale_altitude), paint);
									paint.setColor(Color.GREEN);
									// Twice the sum of three speeds equals 6 times their average,
									// so at scale_speed 1 each km/h is 6 px and one 60 px row is
									// 10 km/h.
									canvas.drawLine((float)((SolvoTec.longTime_GPS_vector[i  ]-startTime)*scaleX), 
										       (float)((double)height-1-2.0*(scale_speed)*
										    		   		(SolvoTec.speed_vector[i] + SolvoTec.speed_vector[i-1] +SolvoTec.speed_vector[i+1])), 
											       (float)((SolvoTec.longTime_GPS_vector[i+1]-startTime)*scaleX), 
											       (float)((double)height-1-2.0*(scale_speed)*
													   		(SolvoTec.speed_vector[i+1] + SolvoTec.speed_vector[i]+ SolvoTec.speed_vector[i+2])), paint);
								}
							} 

							paint.setColor(Color.rgb(00, 100, 0));
							// Uses the same 6*scale_speed factor as the smoothed speed curve, so
							// the threshold line sits at the matching height.
							canvas.drawLine((float) 0, (float)((double)height-1-6.0*(scale_speed)*SolvoTec.MainBeatSPEEDtreshold), (float)width,
									  (float)((double)height-1-6.0*(scale_speed)*SolvoTec.MainBeatSPEEDtreshold), paint);
							canvas.drawText(getResources().getString(R.string.speed_treshold), 60, (float)((double)height+18-6.0*(scale_speed)*SolvoTec.MainBeatSPEEDtreshold), paint);
			
							paint.setColor(Color.RED);
							canvas.drawText(String.valueOf(Character.toChars(0x0394))+getResources().getString(R.string.altitude)+" = "+String.format("%.1f",(GMapViewActivity.max_altitude-GMapViewActivity.min_altitude))+" m", (float)(0), (float)(78), paint);
							paint.setColor(Color.GREEN);
							canvas.drawText(getResources().getString(R.string.Max_Speed)+" = "+String.format("%.1f",GMapViewActivity.max_speed)+" km/h", (float)(240), (float)(78), paint);

							for (i = 0; i < width/100-1; i++) {
								paint.setColor(Color.RED);
								canvas.drawText(String.valueOf(i*div_altitude), width-95, height-3-i*60, paint);
								paint.setColor(Color.GREEN);
								// Speed label per 60 px row: 10 km/h at normal scale, 20 km/h when
								// scale_speed is 0.5.
								canvas.drawText(String.format("%.0f",i*10.0/scale_speed), width-60, height-3-i*60, paint);
							}
							canvas.drawText("kph", width-67, 88, paint);
							paint.setColor(Color.RED);
							canvas.drawText("m", width-90, 88, paint);
						}
					}
					// Draw heart rate if beat data is available
					if (GMapViewActivity.iBeat > GMapViewActivity.MIN_SAMPLES){
						
						if(!GPS_data_available){
							// Draw HR distribution on Background
							drawHRdistribution(canvas);
						}
						paint.setColor(Color.YELLOW);

						// Runs up to iBeat-3 so the i+2 neighbour used in hr2 stays below iBeat.
						for (i = 1; i < GMapViewActivity.iBeat-2; i++) {
							// Average heart rate over three beats
							float hr1=((float)(60000.0/SolvoTec.MainBeatRRI_vector[i])+(float)(60000.0/SolvoTec.MainBeatRRI_vector[i+1])+(float)(60000.0/SolvoTec.MainBeatRRI_vector[i-1]))/3.0f;
							float hr2=((float)(60000.0/SolvoTec.MainBeatRRI_vector[i+1])+(float)(60000.0/SolvoTec.MainBeatRRI_vector[i+2])+(float)(60000.0/SolvoTec.MainBeatRRI_vector[i])  )/3.0f;
							
							// 3 px per bpm above hr_offset. Example: 100 bpm with offset 40 on a
							// 500 px view gives y = 499 - 180 = 319.
							float HR1=(float)height-1-3.0f*(hr1-hr_offset);
							float HR2=(float)height-1-3.0f*(hr2-hr_offset);
		
							canvas.drawLine((float)((SolvoTec.longTime_HR_vector[i  ]-startTime)*scaleX), HR1, 
									   (float)((SolvoTec.longTime_HR_vector[i+1]-startTime)*scaleX), HR2, paint);
							
						}
						paint.setColor(Color.YELLOW);
						
						canvas.drawText(getResources().getString(R.string.Max_Heart_Rate)+" = "+String.format("%.1f",GMapViewActivity.max_HR)+" bpm",505, 78, paint);
						canvas.drawText(getResources().getString(R.string.Average_heart_rate)+" = "+String.format("%.1f",GMapViewActivity.HRaveTotal)+" bpm",505, 98, paint);
						for (i = 0; i < height/60-1; i++) {
							// At 3 px per bpm, one 60 px row is 20 bpm, starting from hr_offset at
							// the bottom.
							canvas.drawText(String.valueOf(i*20+hr_offset), width-30, height-3-i*60, paint);
						}

						canvas.drawText("bpm", width-33, 88, paint);

					}

		

					// Wide views place the scale bar at x 700; narrower ones move it to the left
					// edge and slightly lower.
					if(width>900){ 
						paint.setColor(Color.LTGRAY);
						// Bar length is the chosen length in seconds converted to ms and then to
						// pixels with scaleX.
						canvas.drawLine((float)700.0, (float)(90.0), (float)(700.0+scaleX*scale_lengthX*1000.0), (float)(90.0), paint);
						canvas.drawLine((float)700.0, (float)(90.0), (float)(700.0), (float)(75.0), paint);
						canvas.drawLine((float)(700.0+scaleX*scale_lengthX*1000.0), (float)(90.0), (float)(700.0+scaleX*scale_lengthX*1000.0), (float)(75.0), paint);
						canvas.drawText(scaleXtext, (float)(700.0+7), (float)82.0, paint);
					}
					else{
						paint.setColor(Color.LTGRAY);
						canvas.drawLine((float)(1.0), (float)(105.0), (float)(1.0+scaleX*scale_lengthX*1000.0), (float)(105.0), paint);
						canvas.drawLine((float)(1.0), (float)(105.0), (float)(1.0), (float)(90.0), paint);
						canvas.drawLine((float)(1.0+scaleX*scale_lengthX*1000.0), (float)(105.0), (float)(1.0+scaleX*scale_lengthX*1000.0), (float)(90.0), paint);
						canvas.drawText(scaleXtext, (float)(1+7), (float)97.0, paint);
						
					}

				}
			}

		}// onDraw end

    	/**
    	 * Draws the background grid and the top bpm axis of the histogram, then the analysis file
    	 * text. Reads width and height, so it must be called after onDraw has stored them.
    	 */
    	public void drawGrid(Canvas canvas){
    		paint.setColor(Color.rgb(100, 100, 100));
    		int i;
			for (i = 0; i < width/100; i++) {
				canvas.drawLine((float)0.0, 
					   (float)(height-1-i*60), 
					   (float)width, 
					   (float)(height-1-i*60), paint);	
				canvas.drawLine((float)(i*100), 
									  (float)45, 
									  (float)(i*100), 
									  (float)(width-1), paint);
				canvas.drawLine((float)(i*100+50), 
						  (float)45, 
						  (float)(i*100+50), 
						  (float)(60), paint);
			}				
			// Fine ticks every 10 px in the top band between y 52 and y 60.
			for (i = 0; i < width/10; i++) {
				canvas.drawLine((float)(i*10), 
						  (float)52, 
						  (float)(i*10), 
						  (float)(60), paint);

			}
			// Top labels give the bpm of the histogram bars: the bar index equals the x pixel and
			// there are 5 bars per bpm from 40, so every 100 px is 20 bpm more.
			if(GMapViewActivity.iBeat > 30){
				paint.setTextSize(16);
				paint.setColor(Color.LTGRAY);

				for (i = 1; i < width/100; i++) {
					canvas.drawText(String.valueOf(i*20+40), (float)(i*100-11), (float)(38), paint);
				}
	
				canvas.drawText("bpm", width-67, 38, paint);
				canvas.drawText("40", 0, 38, paint);
			}
			paint.setColor(Color.WHITE);
			paint.setTextSize(20);
			// Drawn last in white at the top-left, after the text size has been set back to 20.
			canvas.drawText(SolvoTec.MainBeatecgAnalysisFile_text, (float)(0.0), (float)18.0, paint);

    	
    	}// end drawGrid
    	
    	/**
    	 * Draws the heart rate histogram as vertical bars from the bottom edge, coloured by
    	 * training zone.
    	 */
    	public void drawHRdistribution(Canvas canvas){
    		// Bar indices where the heart rate zones (60/70/80/90 % of reserve) begin, 5 bars per bpm from 40 bpm
			int a1=(int)Math.round(5.0*(0.6*(SolvoTec.maximumHR-SolvoTec.restingHR) + SolvoTec.restingHR-40.0));
			// Example with maximumHR 190 and restingHR 60: the reserve is 130, so a1 =
			// 5*(78+60-40) = 490, a2 = 555, a3 = 620 and a4 = 685.
			int a2=(int)Math.round(5.0*(0.7*(SolvoTec.maximumHR-SolvoTec.restingHR) + SolvoTec.restingHR-40.0));
			int a3=(int)Math.round(5.0*(0.8*(SolvoTec.maximumHR-SolvoTec.restingHR) + SolvoTec.restingHR-40.0));
			int a4=(int)Math.round(5.0*(0.9*(SolvoTec.maximumHR-SolvoTec.restingHR) + SolvoTec.restingHR-40.0));
			int x;
    		// The histogram is drawn only when there are more than 30 beats, the same threshold
    		// drawGrid uses for its bpm labels.
    		if(GMapViewActivity.iBeat > 30){ // data points available

				// Index 0 is skipped and bar x is drawn at pixel x, so the top axis labels line up
				// with the bars.
				for (x = 1; x < GMapViewActivity.HR_DISTRIBUTION_SIZE; x++) {
				
					// Bars up to a1 are grey, and each following zone boundary switches to a
					// stronger colour.
					if(x<=a1){	
						paint.setColor(Color.LTGRAY);	
					}
					else if(x<=a2){	
						paint.setColor(Color.rgb(150, 200, 174));	
					}
					else if(x<=a3){
						paint.setColor(Color.rgb(185, 150, 146));
					}
					else if(x<=a4){
						paint.setColor(Color.rgb(220, 50, 160));
					}				
					else{
						paint.setColor(Color.rgb(255, 102, 153));	
					}
	    			
	    			if(SolvoTec.SportsTrackerInUse == false){
	    				// Bar height scales with the count and the view height. Example: height
	    				// 600 and count 1000000 give about 462 px. Normal bars are 3 px wide and
	    				// overlap their neighbours; the wider 7 px bars are used when
	    				// SportsTrackerInUse is set.
	    				canvas.drawRect(x-1 , height-1-Math.round(0.00000077*height*GMapViewActivity.HR_distribution_vector[x]), 
									x+2 , height-1, paint);
	    			}
	    			else{
						canvas.drawRect(x-1 , height-1-Math.round(0.00000077*height*GMapViewActivity.HR_distribution_vector[x]), 
									x-1+7 , height-1, paint);
						}

				}
			}
    		
    	}
}


}
