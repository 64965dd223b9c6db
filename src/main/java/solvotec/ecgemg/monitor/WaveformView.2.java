package solvotec.ecgemg.monitor;

import static solvotec.ecgemg.monitor.SolvoTec.*;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.Date;

// Plot ECG, HR series and map
public class WaveformView extends SurfaceView implements SurfaceHolder.Callback {

	private static long actionDownTimePoint,actionUpTimePoint;
    public static Marker mMarker = null;
    public static int width=800, height=442;
	
	private static boolean ecgTouched = false;
	private static boolean ecgbTouched = false;
	private static boolean HRTouched = false;
	private static boolean mapMoveTouched = false;
	private static boolean mapResizeTouched = false;
	private int i1;
	private static int sweepHRarea = 160;
	private static int mapTouchArea = 20;
	//  allow_ecg_drag is to prohibit the jump from vertical ecg drag to HR and back
	private static boolean allow_ecg_drag = false;
	private static boolean action_up_visited = true;

	private static double latit=0,longit=0;

	private static int mode = 0;
	
	private static int ly1mm=1;
	private static int ly2mm=1;
	public WaveformPlotThread plot_thread;
	GestureDetector gestureDetector;
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {

    	// Touches are not handled while an ECG file is being read, but the gesture detector still
    	// gets them.
    	if (!file_ECG_is_being_read) {
	        	try  {
	    
    switch (e.getAction() & MotionEvent.ACTION_MASK) {

    case MotionEvent.ACTION_DOWN: 
    	if (analysisOn) {
	    	// The low 16 bits of a beat entry hold the RR interval in ms. HR is 60000 divided by
	    	// it, rounded, so 800 ms gives 75 bpm. Beat vectors are indexed modulo 50000, so the
	    	// index wraps into 50000 slots.
	    	HR = (int)((60.0 * 1000.0 / (double)(MainBeatRRI_vector[analysisBeat%50000] & 0xffff) + 0.5) );
			RMSSDint = (int)((double)RMSSD_vector[analysisBeat%50000]/scaleHRRMSSD+0.5);
			heartRatetextView.setText(String.valueOf(HR));
			HRVtextView.setText(String.valueOf(RMSSDint));
			bloodPressuretextView.setText(String.valueOf(convertPTTtoBPAnalysis(PulseTransitTime_vector[analysisBeat%50000])));
    	}
    	
		 startDragX = e.getX();
		 startDragY = e.getY();
         Date date = new Date(); 
         actionDownTimePoint = date.getTime();
	    	    	
    	// A new touch stops any running sweep.
    	sweepSpeedHRindex=0;
    	sweepSpeedECGindex=0;

    	// Map margins are measured from the bottom, so y is compared against height minus the
    	// margin. The box is widened by mapTouchArea on every side. The left half of the map moves
    	// it and the right half resizes it.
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
    	else if ((double)startDragY<height-sweepHRarea) {
    		mapResizeTouched=false;
    		mapMoveTouched=false;
    		ecgTouched=true;
    		allow_ecg_drag=false;
    		if (startDragX>width/2) ecgbTouched=true;
    		else ecgbTouched=false;
    	}
    	else if ((double)startDragY>=height-sweepHRarea && (double)startDragY<=(height-ly2mm) && okToShowPlot && action_up_visited) {
    		mapResizeTouched=false;
    		mapMoveTouched=false;
    		ecgTouched=false; HRTouched=true;
    		allow_ecg_drag = true;
    		Log.i("ACTION_DOWN allow_ecg_drag",String.valueOf(allow_ecg_drag));
    	}
    	else if ((double)startDragY>=height-sweepHRarea && mmPaperShown) {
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
	    	// With pulse transit time there are two traces, and the touched half decides which
	    	// offset is saved.
	    	if (!pulseTransitTimeIsAvailable) OldEcg_offset=ecg_offset;
	    	else {
	    		if (ecgbTouched) OldEcgb_offset=ecgb_offset;
	    		else OldEcg_offset=ecg_offset;
	    	}
	    	
	    }
    	else if (mmPaperShown) OldEcg_offsetMmPaper=ecg_offsetMmPaper;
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
		
        // Modes: 0 is idle, 1 is a one-finger drag, 2 is a horizontal pinch and 3 is a vertical
        // pinch.
        mode = 1;
        break;
        
    case MotionEvent.ACTION_UP:
    	Log.i("actionUP",String.valueOf(ly1mm)+"  "+String.valueOf(spacingDragY)+"  HRT "+String.valueOf(HRTouched)+"  a_ecg "+String.valueOf(allow_ecg_drag)+"  UP "+String.valueOf(action_up_visited));
    	
    	action_up_visited=true;
    	Log.i("actionUP"," ");
		allow_ecg_drag=true;
	    if (okToShowPlot && analysisOn) {
	    	// release inside the heart rate area
	    	if ((double)e.getY()>=height-sweepHRarea && (double)e.getY()<=(height-ly2mm)) {
	    		sweepSpeedECGindex=0;

		    	Date date2=new Date(); 
		    	actionUpTimePoint=date2.getTime();
    	    	long dt=actionUpTimePoint-actionDownTimePoint;
		    	    // A short release (under 500 ms) after an HR-area touch counts as a fling. The
		    	    // speed is in px per ms, so 120 px in 300 ms gives 0.4. Above 0.1 the sweep
		    	    // continues and the readouts are blanked; below it, the values at the current
		    	    // beat are shown.
		    	    if (dt>0 && dt < 500 && HRTouched && mode==1) {
			    		sweepSpeedHRindex=(e.getX()-startDragX)/dt;
			    		Log.i("sweepSpeedHRindex",String.valueOf(sweepSpeedHRindex));
	    	    		if (sweepSpeedHRindex>0.1 || sweepSpeedHRindex<-0.1) {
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

    	    	if (dt>0 && ecgTouched && mode==1 ) { 
				spacingDragX = e.getX()-startDragX;
		    		sweepSpeedECGindex=spacingDragX/dt;
		    		Log.i("sweepSpeedECGindex",String.valueOf(sweepSpeedECGindex));
	    	    	// The ECG fling threshold is 0.2 px per ms. Slower releases leave the trace
	    	    	// where the drag put it.
	    	    	if (sweepSpeedECGindex>0.2 || sweepSpeedECGindex<-0.2) {
	    	    		// Drag pixels divided by ecgTimeScale give samples; dragging right moves
	    	    		// to earlier samples. For example, 100 px at scale 2 moves back 50
	    	    		// samples. The new position is kept only if it lies strictly between 0 and
	    	    		// MainBeatmax_current_ecg_samples.
	    	    		int tentativeAnalysis_mista=OldAnalysis_mista-(int)((double)spacingDragX/ecgTimeScale+0.5);
	    	    		if (tentativeAnalysis_mista<MainBeatmax_current_ecg_samples && tentativeAnalysis_mista>0) {
	    	    			analysis_mista = tentativeAnalysis_mista;
	    	    			OldAnalysis_mista=analysis_mista;
	    	    			setECGtimeRange();
							analysis_mistaB=OldAnalysis_mistaB-(int)((double)spacingDragX/ecgTimeScale+0.5);
							analysis_mistaC=OldAnalysis_mistaC-(int)((double)spacingDragX/ecgTimeScale+0.5);
							// HR    	    						
							HRtimeTarget=OldHRtimeTarget-(int)((double)1000/ArduinoECGSamplingFrequency*(double)spacingDragX/ecgTimeScale+0.5);
							// Steps analysisBeat one beat at a time toward analysis_mista. The
							// loop is bounded to 1 and MainBeatiBeat-1, so it never leaves the
							// recorded beats.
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
	    	    		}
	    	    	}
	    	    	else sweepSpeedECGindex=0;
    	    	}
	    	}
	    }				
    	// no break: ACTION_UP also ends the gesture like ACTION_POINTER_UP
    case MotionEvent.ACTION_POINTER_UP:
		Log.i("actionPOINTER_UP",String.valueOf(ly1mm)+"  "+String.valueOf(spacingDragY)+"  HRT "+String.valueOf(HRTouched)+"  a_ecg "+String.valueOf(allow_ecg_drag)+"  UP "+String.valueOf(action_up_visited));

    	action_up_visited=true;
    	Log.i("action_POINTER_UP"," ");

		allow_ecg_drag=true;
  	      // Releasing after a vertical pinch applies the last ratio to the scale saved at pointer
  	      // down.
  	      if(mode == 3) {
	                ecgScale = OldEcgScale*_ecgScale;
  	      }
  	      mode = 0;
  	      break;

	    case MotionEvent.ACTION_MOVE:
	    // Any movement stops the HR sweep.
	    sweepSpeedHRindex=0;
        if (mode == 1) { // one finger drag
            	spacingDragX = e.getX()-startDragX;
            	spacingDragY = e.getY()-startDragY;
	    	
	    	// A mainly vertical drag (over 3 times the horizontal movement and over 10 px) that
	    	// starts in the HR area is turned into an ECG offset drag. Clearing action_up_visited
	    	// blocks switching back until the finger is lifted.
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

	    // A 2 px dead zone keeps a plain tap from moving anything.
	    if ((Math.abs(spacingDragX) > 2 || Math.abs(spacingDragY)>2) ) { // drag large enough to react
	    	boolean erotetaanEKG=false;
	    	if (mapMoveTouched) {
	    		if (mMap != null) {
	    			erotetaanEKG=true;
		    		// Screen y grows downward, so dragging down reduces the bottom margin.
		    		mapViewParametersBottomMargin=mapViewOldParametersBottomMargin-(int)spacingDragY;
		    		mapViewParametersLeftMargin=mapViewOldParametersLeftMargin+(int)spacingDragX;
		    		setMapViewParameters(true);
		    		setMapRectangle();
	    		}
	    	}
	    	else if (mapResizeTouched) {
	    		if (mMap != null) {
	    			erotetaanEKG=true;
		    		mapViewParametersHeight=mapViewOldParametersHeight-(int)spacingDragY;
		    		mapViewParametersWidth=mapViewOldParametersWidth+(int)spacingDragX;
		    		setMapViewParameters(true);
		    		setMapRectangle();
	    		}
	    	}
	    	else if (ecgTouched) {
			    if (okToShowPlot) {
			    	if (!pulseTransitTimeIsAvailable) ecg_offset = OldEcg_offset+(int)spacingDragY;
			    	else {
			    		if (ecgbTouched) ecgb_offset = OldEcgb_offset+(int)spacingDragY;
			    		else ecg_offset = OldEcg_offset+(int)spacingDragY;
			    	}
			    }
		    	else if (mmPaperShown) ecg_offsetMmPaper = OldEcg_offsetMmPaper+(int)spacingDragY;
	    	}
	
		    	// erotetaanEKG is set when the drag went to the map, which keeps the ECG from
		    	// scrolling at the same time.
		    	if (analysisOn && ecgTouched && !erotetaanEKG) {
					int tentativeAnalysis_mista=OldAnalysis_mista-(int)((double)spacingDragX/ecgTimeScale+0.5);
	    	    	if (tentativeAnalysis_mista<MainBeatmax_current_ecg_samples && tentativeAnalysis_mista>0) {
	    	    		analysis_mista = tentativeAnalysis_mista;
	    	    		setECGtimeRange();
						analysis_mistaB=OldAnalysis_mistaB-(int)((double)spacingDragX/ecgTimeScale+0.5);
						analysis_mistaC=OldAnalysis_mistaC-(int)((double)spacingDragX/ecgTimeScale+0.5);
						// HR    	    						
						HRtimeTarget=OldHRtimeTarget-(int)((double)1000/ArduinoECGSamplingFrequency*(double)spacingDragX/ecgTimeScale+0.5);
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

					iAnnotationFound=-1;
					// Bits 16 to 26 of the beat entry, masked with 2047, give an index into
					// annotationArray.
					if (((MainBeatRRI_vector[this.i1%50000]) & 0x18000000) > 0) iAnnotationFound = (MainBeatRRI_vector[analysisBeat%50000] >>>16) &2047;
							
					if (iAnnotationFound > -1) {
						String annotationtekst = annotationArray.get(iAnnotationFound);
						boolean audioAnnotation=false;
						String comment_for_textview = "";
						String annotationNumberForAudioFile="";
						
						// "##" marks a text comment and "#$" marks a voice comment whose leading
						// part is its number. The marker must not be at position 0 and must have
						// more than two characters after it.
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
	        				// For example, "rec_rri.txt" with number "3" gives "rec_3.3gp".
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
					// Horizontal pixels divided by HRtimeScale give a beat count. The result is
					// used only when it lies strictly between 0 and MainBeatiBeat.
					int test_index = oldAnalysisBeat - (int)((double)spacingDragX/HRtimeScale);
					if (test_index>0 && test_index<MainBeatiBeat) analysisBeat = test_index;
					if (analysisBeat>0) {
		        		new_ecg_range_wanted=false;
						                    	
						// Jumping to a beat moves the ECG position and the HR time to that beat.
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

					if (analysisOn) {
				 		// Elapsed time since the first beat, with hours shown only when nonzero.
				 		// For example, 3725000 ms gives "1:02:05" and 125000 ms gives "02:05".
				 		// Hours wrap at 24.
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
						if (mMap != null) {
							longit=longitude_vector[analysisiGPS];
							latit=latitude_vector[analysisiGPS];
							// The old marker is removed so only one marker is shown.
							if (mMarker != null) mMarker.remove();
							LatLng coordinate = new LatLng(latit, longit);
							CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(coordinate, zoomLevel);				    	
							mMap.animateCamera(yourLocation);						
							mMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(latit,longit)).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_sydan_kierretty)));						    
						}								
						analysis_time_point_text=convertDate(String.valueOf(longTime_HR_vector[analysisBeat%50000]), "kk:mm:ss");
// GPS SLOPE calculation
						if (measuringSlope) {
						double dDiff=(altitude_vector[analysisiGPS]-altitude_vector[slopeStartAnalysisIndex % 50000]);
						double dDistance=(km_travelled_vector[analysisiGPS]-km_travelled_vector[slopeStartAnalysisIndex % 50000]);
						// Zero distance would divide by zero, so the slope text stays unchanged.
						if (dDistance != 0) {
							// Altitude is in m and distance in km, so percent =
							// dDiff/(dDistance*1000)*100 = 0.1*dDiff/dDistance. For example, 20 m
							// over 0.5 km gives 4.0%.
							double dSlope = 0.1 * dDiff / dDistance;
							if (dSlope<0) SlopeTextView.setText(" "+String.format("%.1f",(dSlope))+"%  diff="+String.format("%.0f",(dDiff))+"m  dist="+String.format("%.0f",(double)(dDistance*1000))+"m ");			
							else SlopeTextView.setText(" +"+String.format("%.1f",(dSlope))+"%  diff="+String.format("%.0f",(dDiff))+"m  dist="+String.format("%.0f",(double)(dDistance*1000))+"m ");			
							SlopeTextView.setBackgroundColor(0xAA888888);
						}
						}
					}	
	        		double_tapped=false;
					// Restarts plotting so the changes are drawn.
					plot_thread.setRunning(true);
	    }
        }
        	else if (mode == 2 && okToShowPlot) { // two finger bar X zoom
                // The new scale is the ratio of current to initial finger spacing times the scale
                // saved at pointer down. For example, 300/200 px gives 1.5 times.
                spacingX = Math.abs(e.getX(0) - e.getX(1));
                // Spacings of 10 px or less are ignored, which also avoids dividing by a near-zero
                // distance.
                if (spacingX > 10 && oldDistX>10) { 
                	if (midPointY<height-sweepHRarea){ // ECG time scale
                		_ecgTimeScale = (double)spacingX / oldDistX;
                		ecgTimeScale=OldEcgTimeScale*_ecgTimeScale;
						setECGtimescale();
                	}
                	else if (midPointY>=height-sweepHRarea){ // HR time scale
                		_HRtimeScale = (double)spacingX / oldDistX;
                		HRtimeScale=OldHRtimeScale*_HRtimeScale;
		    			setHRtimescale();
                	}
		    		plot_thread.setRunning(true);
                }
        	}
        	else if (mode == 3 && okToShowPlot) { //  two finger bar Y zoom
                spacingY = Math.abs(e.getY(0) - e.getY(1));
                if (spacingY > 10 && oldDistY>10) {
                	_ecgScale = (double)spacingY / oldDistY;
                	ecgScale=OldEcgScale*_ecgScale;
            		setECGscale();
		    		plot_thread.setRunning(true);
                }
        	}
        	break;
		case MotionEvent.ACTION_POINTER_DOWN:
            oldDistX = Math.abs(e.getX(0) - e.getX(1));
            oldDistY = Math.abs(e.getY(0) - e.getY(1));
            if ((oldDistX > 10 || oldDistY>10) && okToShowPlot) {
                midPointX = (e.getX(0) + e.getX(1))/2;
                midPointY = (e.getY(0) + e.getY(1))/2;
                     // The dominant spread axis picks time zoom or amplitude zoom. For time zoom,
                     // the midpoint picks the HR or the ECG time scale.
                     if (oldDistX > oldDistY) {
                    	mode = 2;
                    	if (midPointY>height-sweepHRarea) OldHRtimeScale = HRtimeScale;
                    	else  OldEcgTimeScale = ecgTimeScale;                		
                	}
                    else {
                    	mode = 3;
                    	OldEcgScale = ecgScale;
                    }
            }
          break;
        }
        if (analysisOn) { // acceleration values at the analysed beat
        	// Accelerometer samples are indexed modulo 1080000 and shown relative to 2048.
        	int iapu = analysis_accIndex[analysisBeat%50000];
        	xAccString="Down-Up:  "+String.valueOf(xAccelerationVector[iapu%1080000]-2048); 
        	yAccString="Right-Left:  "+String.valueOf(yAccelerationVector[iapu%1080000]-2048); 
        	zAccString="Supine-Prone:  "+String.valueOf(zAccelerationVector[iapu%1080000]-2048); 
        }

	    	} catch (Exception e4)  {}
	        }
	    return gestureDetector.onTouchEvent(e);
	}

	
}
