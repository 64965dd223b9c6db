package solvotec.ecgemg.monitor;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

/**
 * Long-press handler for the waveform. In analysis mode two successive accepted presses set
 * marker1 and then marker2. In online mode a press toggles plot display.
 */
public class WaveformView extends SurfaceView implements SurfaceHolder.Callback {
	
	public WaveformPlotThread plot_thread;
	
	public static int height = 442;
	private static int sweepHRarea = 160;
	private static int ly5mm = 1;
	
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public void onLongPress(MotionEvent e) {
			
			if (SolvoTec.analysisOn){
				
				// Only presses in the strip below height-ly5mm count, e.g. y > 441 with the
				// defaults.
				if (SolvoTec.okToShowPlot && e.getY() > height-ly5mm) {
					
					SolvoTec.longPressX = e.getX();
					
					Log.i("longPress", SolvoTec.previousLongPressX+"   " + SolvoTec.longPressX);
					
					// A press within 20 px of the last accepted one is ignored, so a repeated
					// press on the same spot cannot re-place a marker.
					if (Math.abs(SolvoTec.previousLongPressX - SolvoTec.longPressX) > 20  ) 	{
					
						SolvoTec.longPressY = e.getY();
						
						// This same press then also runs the marker2 block below. There it maps to
						// the same index as marker1, so the distance check rejects it, and marker2
						// needs a later press.
						if (!SolvoTec.longIsPressed) {// this is about the first marker
							
							if (!SolvoTec.SportsTrackerInUse) {
								
								// the code here makes 'calibration' of the HR / time vector
								int temp_beat=0;// global index in the raw vector of data
								
								// Marker time is the analysis beat's timestamp plus the pixel
								// offset converted to ms. For example, 100 px left with
								// HRtimeScale 50 gives -2000 ms.
								if (SolvoTec.longPressX < SolvoTec.ecgMarkerPosition) {
									
									// raw mapping of marker1 time to hr/time vector
									
									SolvoTec.marker1time = SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000] + (long) (1000.0 * (SolvoTec.longPressX -  SolvoTec.ecgMarkerPosition )/ SolvoTec.HRtimeScale);// absolute ms
									
									// raw index of hr must be found
									
									temp_beat=SolvoTec.analysisBeat;
									
									// Walks back through the 50000-entry ring buffer until a
									// timestamp falls before the marker, never below index 1.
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
									
									// The forward walk never passes MainBeatiBeat, so no beat
									// later than that index is read.
									if (temp_beat<SolvoTec.MainBeatiBeat) {
										
										while (SolvoTec.marker1time>= SolvoTec.longTime_HR_vector[temp_beat%50000] && (temp_beat<SolvoTec.MainBeatiBeat) ) {
											
											temp_beat++;
										}
									}
								}
								// temp_beat holds now the closest index in raw hr-data
								
								// distance to the other marker
								
								if (Math.abs(temp_beat-SolvoTec.marker2_index)>2 ) {
									
									// Only accepted when more than 2 beats from marker2. Setting
									// marker1 clears marker2 and the previous FFT.
									SolvoTec.marker1_index=temp_beat;
									SolvoTec.marker1_is_given=true;
									SolvoTec.marker2_is_given=false;
									SolvoTec.FFT_is_ready=false;
									SolvoTec.longIsPressed=true;
								}
								
							}
							else {
								// Sports-tracker samples are 1278 ms apart, so beat 10 with zero
								// offset gives 12780 ms and index 10.
								SolvoTec.marker1time = SolvoTec.analysisBeat*1278 + (1000.0 * (SolvoTec.longPressX - SolvoTec.ecgMarkerPosition ) )/ SolvoTec.HRtimeScale;// absolute ms
								int temp = (int) (SolvoTec.marker1time/1278d);// this is raw index in 1278 ms increments

								// Sports-tracker markers must be more than 20 samples apart.
								if (Math.abs(temp-SolvoTec.marker2_index)>20) {
									
									SolvoTec.marker1_index=temp;
									SolvoTec.marker1_is_given=true;
									SolvoTec.marker2_is_given=false;
									SolvoTec.FFT_is_ready=false;
									SolvoTec.longIsPressed=true;
								}
								
							}
							
						}
						if (SolvoTec.longIsPressed) {
							
							
							if (!SolvoTec.SportsTrackerInUse) {
								
								// the code here makes 'calibration' of the HR / time vector
								
								int temp_beat=0;
								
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
									
									
									SolvoTec.marker2_index=temp_beat;
									SolvoTec.marker2_is_given=true;
									SolvoTec.FFT_is_ready=false;
									SolvoTec.longIsPressed=false;
									
									if (SolvoTec.showHeartRateHistogram){
										
										SolvoTec.histogramStart=SolvoTec.marker1_index;
										SolvoTec.histogramStop=SolvoTec.marker2_index;
										
										// An already calculated histogram is stopped before the
										// service restarts on the new range.
										if (SolvoTec.HeartRateHistogramCalculated) SolvoTec.stopHeartRateHistogramService();
										SolvoTec.startHeartRateHistogramService();
									}
									if (!SolvoTec.showHeartRateHistogram)	makeFFTtoHR();
									
								}
								
								
							}
							
							else {
								
								SolvoTec.marker2time = SolvoTec.analysisBeat*1278 + (1000.0 * (SolvoTec.longPressX - SolvoTec.ecgMarkerPosition ) )/ SolvoTec.HRtimeScale;// absolute ms
								int temp = (int) (SolvoTec.marker2time/1278d);// this is raw index in 1278 ms increments 
								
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
						
						// Only accepted presses, past the 20 px check, update the reference X.
						SolvoTec.previousLongPressX=SolvoTec.longPressX;
					}
				}
			}
			
			else {// online mode
				
				// Only presses above the HR sweep area and a 20 px margin count, e.g. y < 262 with
				// the defaults.
				if (SolvoTec.inFragment==73 && e.getY() < height - sweepHRarea-20) {
					
					if (SolvoTec.okToShowPlot) {
						// Plotting is hidden only when the GPS location option is unchecked.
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
	}
	
	
	
}
