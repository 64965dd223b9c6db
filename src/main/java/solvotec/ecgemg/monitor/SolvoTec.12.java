/*
 * Holds the app's shared state in public static fields that other screens read and write, and
 * routes the back key to the screen to close or show next, based on the inFragment code. Two
 * append routines rebuild a text file in the Orto folder on external storage. They copy the old
 * file line by line into a temp file, add one record that starts with "#" and beginTime, then
 * delete the old file and rename the temp file in its place. When a recording is stopped,
 * exitDialog asks for confirmation, stops both Bluetooth links, may show the GPS track, closes the
 * files and then either exits the app or returns to the initial menu.
 */
package solvotec.ecgemg.monitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

// The main class for the SolvoTec application. The Activity class.	
public class SolvoTec extends FragmentActivity implements SensorEventListener,
		GoogleMap.OnInfoWindowClickListener {

	// set to true if user wants to access recorded file
	public static boolean analysisFromCalendar = true;

	// this is set True if the ECG signal is being read from file and not from the heart rate device
	public static boolean file_ECG_is_being_read = false;

	/**
	 * Lets static code such as appendOrtoFile reach resources, so it must be set before that
	 * method shows a toast.
	 */
	public static SolvoTec instance = null;	
	
	// set to true when the initial menu is to be shown:
	public static boolean userWantsToSeeInitialMenu = false;
	
	// set True if the ECG acquisition is to be stopped:
	public static boolean stopRecording = false;

	// true when the recorded files are viewed folder by folder:
	public static boolean folderFileView = false;
	/**
	 * Reset to 0 whenever back moves up one folder level in the file list.
	 */
	public static int listviewReadFilePosition = 0;
	
	/**
	 * True while the mm paper view is shown; back clears it and brings the normal buttons and
	 * readouts back.
	 */
	public static boolean mmPaperShown = false;
	
	/**
	 * Set true when back leaves the mm paper view.
	 */
	public static boolean okToShowPlot = false;
	/**
	 * exitSolvoTec writes the profile only when this is true.
	 */
	public static boolean fileAccessAllowed = false;

	public static Polyline line = null;
	
	/**
	 * While true, back leaves the logo hidden.
	 */
	public static boolean showHeartRateHistogram = false;
	/**
	 * Case 12 of onBackPressed fills this from the file tag edit field.
	 */
	public static String MainBeatfile_tag = "";
	/**
	 * Written after "#" as the header line of each Orto and results record; exitDialog sets
	 * endTime to the current time before showing the track.
	 */
	public static long beginTime = 0;
	public static long endTime = 0;
	/**
	 * Written on the line after the record header.
	 */
	public static int dayOfWeek = 0;
		
	// inFragment = 72: menu list
	// inFragment = 73 mm paper with ECG trace
	// inFragment = 10: list of heart beat files viewed for analysis
	// inFragment = 74: Event list
	public static int inFragment = 73;   

	/**
	 * Cleared in exitDialog before the map is shown for the track.
	 */
	public static boolean read_analysis_file = true;  
	/**
	 * Logged on every back press together with inFragment.
	 */
	public static String personID = "nnn";	
	
	/**
	 * Divisor in scaleEcgTimeText, built in onBackPressed.
	 */
	public static double ecgTimeScale = 1.0;
	
	/**
	 * Cleared when back leaves live analysis.
	 */
	public static boolean longIsPressed = false;
	/**
	 * Live analysis on the ECG trace screen is handled only when this and analysisOn are both
	 * true.
	 */
	public static boolean BT2_connected = false;
	public static boolean back_was_pressed = false;
	/**
	 * Gates the HRV readout each time back restores the readouts.
	 */
	public static boolean showRMSSDchecked = true;
 	/**
 	 * Gates the slope readout; exitDialog also uses it to show the GPS track once, then clears it.
 	 */
 	public static boolean showGPSlocchecked = true;  

 	// heart rate and RMSSD values written to the orto file:
	public static double HRr1 = 0;
 	/**
 	 * The six values below are written in the order HRr1, RMSSDr1, HRr2, RMSSDr2, HRs, RMSSDs,
 	 * each with one decimal.
 	 */
 	public static double RMSSDr1 = 0;
 	
	public static double HRr2 = 0;
 	public static double RMSSDr2 = 0;
 	
	public static double HRs = 0;
 	public static double RMSSDs = 0;
 	
 	// this is true when Blood Pressure is availabe from pulse transit time:
 	public static boolean pulseTransitTimeIsAvailable = false;
 	
	/**
	 * True while analysis is shown; back clears it when it leaves live analysis.
	 */
	public static boolean analysisOn = false;
	
	/**
	 * Cleared each time appendResultsFile runs.
	 */
	public static boolean stopRecordingPressed = false;		
	/**
	 * exitDialog sets 43 before showing the map.
	 */
	public static int analysisMode = 40;
	/**
	 * These three flags are cleared together when back leaves live analysis, so the next analysis
	 * starts with no markers and no FFT.
	 */
	public static boolean marker1_is_given = false;
	public static boolean marker2_is_given = false;
	public static boolean FFT_is_ready = false;

	/**
	 * Platform line separator put after each written line.
	 */
	public static String newline = System.getProperty("line.separator");
	
	/**
	 * Decides whether the Stop button is shown and whether back opens the stop dialog instead of
	 * the initial menu.
	 */
	public static boolean files_are_open = false;
	
	public static double mm50_s_ecgTimeScale;
	public static String scaleEcgTimeText;
	
	/**
	 * Only some of these views are null-checked before use in onBackPressed.
	 */
	public static ImageView logo = null;
	public static ImageView heartImageView = null;
	public static TextView heartRatetextView = null; 
	public static TextView bloodPressuretextView = null; 
	public static TextView HRVtextView = null; 
	public static TextView FFTtextView = null; 
	public static TextView SlopeTextView = null; 
	public static ImageView MenuButton = null;
	public static boolean menuButtonPressed = false;
	public static ImageView MmPaperButton = null;
	public static ImageView StopButton = null;
	public static ImageView AnalyzeECGButton = null;
	public static ImageView EventButton = null;
	public static ImageView IntervalsButton = null;
	/**
	 * Cleared when back hides the interval buttons.
	 */
	public static boolean IntervalsButtonShowed = false;
		
	
	/**
	 * Appends one record of eight lines to OrtoData.txt: the header "#"+beginTime, dayOfWeek, then
	 * the six heart rate and RMSSD values. It copies the old lines into OrtoDataTemp.txt, adds the
	 * record, and the temp file then replaces the original. Because it is static, it reaches
	 * resources through instance.
	 */
	private static void appendOrtoFile() {
		FileOutputStream fosOrto = null;
		File ortoPath  = Environment.getExternalStorageDirectory();
		String ortoPathString = ortoPath.getPath() + "/Beat2Phone/Orto";
		
		File ortoDir = new File(ortoPathString);
		// Becomes false when no old file exists, which lets the rename go ahead even though delete
		// then returns false.
		boolean ortoFileOK = true;

		// Create directory before the file:
		if (!ortoDir.exists()) {
			// The folder must exist before the stream below is opened, since FileOutputStream does
			// not create missing parent folders.
			ortoDir.mkdirs();
		}
		String ortoFileString = ortoPathString+"/"+"OrtoData.txt"; 
		
		String temporaryFileString = ortoPathString+"/"+"OrtoDataTemp.txt"; 
		 
		 File fileTemp = new File(temporaryFileString);
				
		try {
			// Opening the temp file truncates any temp file left from an earlier run.
			fosOrto = new FileOutputStream(temporaryFileString);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}


		// A file containing Orto data already exists:
		// its lines are copied into the temporary file
		boolean ok = true;	
		File file = new File(ortoFileString);
		if (file.exists()) {  
			
            String readResultText = null;
    		BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(file));
                try {
            		// Stops at end of file or after the first failed write; ok is tested after
            		// readLine, so one more line is read but not written.
            		while ( ((readResultText = in.readLine()) != null)  &&  (ok) ) {
            			 try {
								fosOrto.write((readResultText+newline).getBytes());
            					} catch (IOException e) {
								ok =false;
								}
            		 }  // while
                } catch (IOException e1) { 
                } 
            } catch (Exception e4) {

                try {
                	// Shown when the old file cannot be opened as a reader.
                	Toast.makeText(getContext(), instance.getResources().getString(R.string.OrtoData_corrupted), Toast.LENGTH_LONG).show();
                 } finally {
                	if (in != null) try { in.close(); } catch (IOException e) {}
                }

            } finally {
                // this gets called even if there is an exception somewhere above
                if(in != null)
                    try { in.close(); } catch (IOException e) {}
            }

 
            
		}		
		else{
			 // With no old file, the new file holds just this record.
			 Toast.makeText(getContext(), instance.getResources().getString(R.string.OrtoData_file_not), Toast.LENGTH_LONG).show();
			 ortoFileOK = false;
		}
		// now one orto result is appended to the orto file:
                try {
                    fosOrto.write(("#"+String.valueOf(beginTime)+newline).getBytes());
                    fosOrto.write((String.valueOf(dayOfWeek)+newline).getBytes()); 
        			// "%.1f" follows the default locale and may give a comma, so the comma is
        			// replaced with a dot; for example 72.46 gives "72,5" and then "72.5".
        			String formatted = String.format("%.1f",HRr1);
        			formatted = formatted.replace(",", "."); 
                    fosOrto.write((formatted+newline).getBytes());
        			formatted = String.format("%.1f",RMSSDr1);
        			formatted = formatted.replace(",", "."); 
                    fosOrto.write((formatted+newline).getBytes());
        			formatted = String.format("%.1f",HRr2);
        			formatted = formatted.replace(",", "."); 
                    fosOrto.write((formatted+newline).getBytes());
        			formatted = String.format("%.1f",RMSSDr2);
        			formatted = formatted.replace(",", "."); 
                    fosOrto.write((formatted+newline).getBytes());
        			formatted = String.format("%.1f",HRs);
        			formatted = formatted.replace(",", "."); 
                    fosOrto.write((formatted+newline).getBytes());
        			formatted = String.format("%.1f",RMSSDs);
        			formatted = formatted.replace(",", "."); 
                    fosOrto.write((formatted+newline).getBytes());
                    // Closed before the rename below, so the temp file holds all its data when it
                    // takes the old name.
                    fosOrto.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

        // the new file is copied to the old file:
        boolean deleted = file.delete();
        // If the old file existed but could not be deleted, the temp file is not renamed and the
        // old file stays as it was; with no old file, delete returns false but ortoFileOK is
        // false, so the rename still runs.
        if ( deleted   ||   !ortoFileOK ) {
        	fileTemp.renameTo(file);
        }
		
	}
	

	/**
	 * Works like appendOrtoFile on ResultsData.txt, but the record is the header, dayOfWeek and
	 * the title and results strings from GMapViewActivity. It also clears stopRecordingPressed.
	 */
	private void appendResultsFile() {
		stopRecordingPressed = false;
		FileOutputStream fosResults = null;
		File ortoPath  = Environment.getExternalStorageDirectory();
		String ortoPathString = ortoPath.getPath() + "/Beat2Phone/Orto";
		
		File ortoDir = new File(ortoPathString);
		// Cleared when no results file exists yet, so the temp file is renamed even though delete
		// fails.
		boolean resultsFileOK = true;

		// Create directory before the file:
		if (!ortoDir.exists()) {
			ortoDir.mkdirs();
		}
		String resultsFileString = ortoPathString+"/"+"ResultsData.txt"; 
		
		String temporaryFileString = ortoPathString+"/"+"ResultsDataTemp.txt"; 
		 
		 File fileTemp = new File(temporaryFileString);
				
		try {
			fosResults = new FileOutputStream(temporaryFileString);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// A file containing results data already exists:
		// its lines are copied into the temporary file
		boolean ok = true;	
		File file = new File(resultsFileString);
		if (file.exists()) {  
			
            String readResultText = null;
    		BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(file));
                try {
            		// Copies old records until end of file or the first failed write.
            		while ( ((readResultText = in.readLine()) != null)  &&  (ok) ) {
            			 try {
								fosResults.write((readResultText+newline).getBytes());
							} catch (IOException e) {
								ok =false;
							}
            		 }  // while
                } catch (IOException e1) { 
                } 
            } catch (Exception e4) {

                try {
                	Toast.makeText(this, getResources().getString(R.string.ResultsData_corrupted), Toast.LENGTH_LONG).show();
                 } finally {
                	if (in != null) try { in.close(); } catch (IOException e) {}
                }

            } finally {
                // this gets called even if there is an exception somewhere above
                if(in != null)
                    try { in.close(); } catch (IOException e) {}
            }

 
            
		}		
		else{
			 Toast.makeText(this, getResources().getString(R.string.ResultsData_not), Toast.LENGTH_LONG).show();
			 resultsFileOK = false;
		}
		// now one result is appended to the results file:
                try {
                    fosResults.write(("#"+String.valueOf(beginTime)+newline).getBytes());
                    fosResults.write((String.valueOf(dayOfWeek)+newline).getBytes()); 
                    // Title and results are joined by "\r\n" whatever the platform separator is,
                    // and the record ends with newline.
                    fosResults.write((GMapViewActivity.finalTitleString+"\r\n"+GMapViewActivity.finalResultsString+newline).getBytes());
                    fosResults.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

        // the new file is copied to the old file:
        boolean deleted = file.delete();
        // The same replace rule as appendOrtoFile: rename only after a successful delete or when
        // there was no old file.
        if ( deleted   ||   !resultsFileOK ) {
        	fileTemp.renameTo(file);
        }
		
	}

	@Override 
	public void onBackPressed () {
		// Logs personID and the current inFragment code for each back press.
		Log.i("onBackPressed()", personID+" "+String.valueOf(inFragment));
		
		switch (inFragment) {	
				
			// Closes the menu list and hides Stop during live analysis; if the menu was not opened
			// with the menu button, back returns to the initial menu.
			case 72: // MenuListFragment
				detachMenuListFragment(true);
				
				if ( analysisOn   &&  BT2_connected ) StopButton.setVisibility(View.GONE);

				if ( ! menuButtonPressed  ) {
					userWantsToSeeInitialMenu = true;
					attachInitialMenuFragment();	
				}
				break;	
			case 73: // mm paper with ECG trace
 				if ( analysisOn   &&  BT2_connected ) {
 					
					// From mm paper during live analysis, back restores the normal trace screen:
					// the grid icon, interval button, menu, event and analyze buttons, the
					// readouts that are switched on, and the map settings.
					if ( mmPaperShown ) { 
						mmPaperShown = false;
 	             		okToShowPlot = true;
						MmPaperButton.setImageResource(R.drawable.icon_grid_double );
						MmPaperButton.setBackgroundColor(0);
 			        	IntervalsButton.setVisibility(View.VISIBLE);

 			        	if( MenuButton != null ) MenuButton.setVisibility(View.VISIBLE);
 						if( EventButton != null ) EventButton.setVisibility(View.VISIBLE);
 	 					if ( AnalyzeECGButton != null ) { 
 							AnalyzeECGButton.setVisibility(View.VISIBLE);
 	 					}
 	 					
 						if ( heartRatetextView != null ) { 
 							heartRatetextView.setVisibility(View.VISIBLE);
 	 					}
 	 						
 						if ( heartImageView != null ) { 
 							heartImageView.setVisibility(View.VISIBLE);
 	 					}
 	 						
 	 					if (showRMSSDchecked) { 
 	 						HRVtextView.setVisibility(View.VISIBLE);
 	 					}
 	 					if ( bloodPressuretextView != null ) { 
 	 			 			if ( pulseTransitTimeIsAvailable ) { 
 	 							bloodPressuretextView.setVisibility(View.VISIBLE);
 	 		 	 			}
 	 					}
 					
 	 	 				if (logo != null) { 
 							if ( ! showHeartRateHistogram ) { 
 								logo.setVisibility(View.VISIBLE);
 							}
 	 	 				}
 	 	 				setMapViewParameters(true);

					} else {
						// Without mm paper, back leaves live analysis: the interval and mm paper
						// buttons hide, Stop shows only while files are open, and all analysis
						// flags are cleared.
						IntervalsButton.setVisibility(View.GONE);
						setIntervalsButtonsVisibility(View.GONE);
						IntervalsButtonShowed = false;

					MmPaperButton.setVisibility(View.GONE);
					
					if ( StopButton != null ) {
 		 				if ( files_are_open )  StopButton.setVisibility(View.VISIBLE);
 		 			else StopButton.setVisibility(View.GONE);
				}
				analysisOn = false;
				longIsPressed = false;
				marker1_is_given = false;
				marker2_is_given = false;
				FFT_is_ready = false;
				
				FFTtextView.setVisibility(View.GONE);
				// Example: mm50_s_ecgTimeScale 1.0 and ecgTimeScale 1.0 give 1.0/1.0/5.0 = 0.2,
				// written "0.200sec", with a comma in locales that use one.
				scaleEcgTimeText = String.format("%.3f",(mm50_s_ecgTimeScale/ecgTimeScale/5.0))+"sec";
				if (showGPSlocchecked) {
					SlopeTextView.setVisibility(View.VISIBLE);
				}
				heartRatetextView.setVisibility(View.VISIBLE);
				heartImageView.setVisibility(View.VISIBLE);
				if (showRMSSDchecked) {
					HRVtextView.setVisibility(View.VISIBLE);
				}
 			if ( bloodPressuretextView != null ) { 
 				if ( pulseTransitTimeIsAvailable ) { 
 					bloodPressuretextView.setVisibility(View.VISIBLE);
 				}
 			}
 		
 					}  
 					 
				} // analysisOn
				else {
					// Without a live connection, back from mm paper restores the same controls,
					// and Stop follows files_are_open.
					if ( analysisOn  &&  mmPaperShown ) { 
						mmPaperShown = false;
 	             		okToShowPlot = true;
						MmPaperButton.setImageResource(R.drawable.icon_grid_double );
						MmPaperButton.setBackgroundColor(0);
 			        	IntervalsButton.setVisibility(View.VISIBLE);
 						if( MenuButton != null ) MenuButton.setVisibility(View.VISIBLE);
 						if( EventButton != null ) EventButton.setVisibility(View.VISIBLE);
 					if ( AnalyzeECGButton != null ) { 
 				   		AnalyzeECGButton.setVisibility(View.VISIBLE);
 					 }
 					 
 					if ( heartRatetextView != null ) { 
 						heartRatetextView.setVisibility(View.VISIBLE);
 					}
 	 						
 					if ( heartImageView != null ) { 
 						heartImageView.setVisibility(View.VISIBLE);
  					}
 	 						
 	 				if (showRMSSDchecked) {
 	 					HRVtextView.setVisibility(View.VISIBLE);
 	 				}
 					if ( bloodPressuretextView != null ) { 
 	 					if ( pulseTransitTimeIsAvailable ) { 
 							bloodPressuretextView.setVisibility(View.VISIBLE);
 					}
 				}
 	 					if (logo != null) { 
 							if ( ! showHeartRateHistogram ) { 
 								logo.setVisibility(View.VISIBLE);
 							}
 	 					}

 	 					if ( StopButton != null ) {
 		 					if ( files_are_open )  StopButton.setVisibility(View.VISIBLE);
 		 					else StopButton.setVisibility(View.GONE);
 	 					}
 	 					 setMapViewParameters(true);
 	 	 				
 					}  // mmPaperShown 
 					else {
 					
					// While a file ECG is being read, back only clears that flag.
					if ( file_ECG_is_being_read  ) { 
						file_ECG_is_being_read = false;
					} else { // analysisOn=false

						// With recording files open, back asks before stopping; the break skips
						// the initial menu.
						if ( files_are_open ) {
							exitDialog(); 
							break;
						} 
						else {
							// not reading from file in folder:
							userWantsToSeeInitialMenu = true;
							attachInitialMenuFragment();	
						}
					}
 					}
				}
				 break;
			case 74:  // EventListFragment
				detachEventListFragment();
				 break;
 		case 10:  // list of heart rate files 
 			// In folder view, back moves up one level by cutting the last "/segment" from the
 			// directory; for example "/a/b" at level 2 becomes "/a" at level 1, and the list is
 			// rebuilt from the top.
 			if ( folderFileView ) {
 				if ( ReadFileFragment.level > 0 ) { 
 					if ( ReadFileFragment.directory.length() > 0 ) {
 						int lastslash = ReadFileFragment.directory.lastIndexOf("/");
 						if ( lastslash >= 0 ) {
 							ReadFileFragment.directory = ReadFileFragment.directory.substring(0,lastslash);
 	 						if ( ReadFileFragment.level > 0 ) { 
 	 							ReadFileFragment.level--;
 	 						}
 						}
 					}
 					listviewReadFilePosition = 0;
 					ReadFileFragment.FolderFileText.setText("/Beat2Phone/Recordings"+ReadFileFragment.directory);
					ReadFileFragment.listEcgFiles(ReadFileFragment.directory);
 				} 			
 				else {
 					// At the top level, back closes the file list.
 					Toast.makeText(getContext(),"Data buffer is empty" , Toast.LENGTH_SHORT).show();; 
 					detachReadFileFragment();
 				}
 			} else {
 				// In calendar view, back closes the list and reopens analysis with
 				// analysisFromCalendar set.
 				detachReadFileFragment();
 				analysisFromCalendar = true;
 				AnalyzeECGButtonPressed();
 			}

 			break; 
 		case 75:  // AnnotationFragment
 			AnnotationFragment.getCommentAnnotation();
 			break;
 		case 76:  // EXIT
			// On EXIT, the profile is read and the exit hooks run before the process is ended.
			Read_profile_from_file (false); 

			onExitSolvoTec();
			
			exitSolvoTec();

 			break;
 		// Closing the calendar always returns to the initial menu.
 		case 77:  // CalendarFragment
 			detachCalendarFragment();
 			userWantsToSeeInitialMenu = true;  
 			attachInitialMenuFragment();	
 			break;
 		case 78:  // PersonIDFragment
 			detachPersonIDFragment();
 			break;
			case 11:  // ReadKeyboardProfileFragment
				detachReadKeyboardProfileFragment();
				break;
			case 12:  // ReadKeyboardFiletagFragment
				// The tag is taken from the edit field before the fragment is detached.
				MainBeatfile_tag = ReadKeyboardFiletagFragment.mfile_tagEdit.getText().toString();
				detachReadKeyboardFiletagFragment ();

				break;
				
 		case 80:  // ReadKeyboardPasswordFragment
 			detachReadKeyboardPasswordFragment();
 			break;
 	
 		}

		}
	
	   /**
	    * Asks whether to exit when inFragment is 76, or otherwise whether to stop recording. The
	    * dialog cannot be cancelled, so one of the two buttons must be pressed.
	    */
	   private void exitDialog () {

		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		 
		    // set title
		    alertDialogBuilder.setTitle(getResources().getString(R.string.exit_title));  

		    String message;

		    if ( inFragment == 76 ) { 
		    	message =  getResources().getString(R.string.want_exit);
		    }
		    else {
		    	message =  getResources().getString(R.string.want_to_stop);
		    }

		    // set dialog message
		    alertDialogBuilder
		        .setMessage(message)
		        .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Yes),new DialogInterface.OnClickListener() {
		            // Yes stops recording and both Bluetooth links. If the GPS track is on and
		            // files are open, it records the end time and shows the track once in mode 43.
		            // It then closes the files and either exits or returns to the initial menu.
		            public void onClick(DialogInterface dialog,int id) {

					stopRecording = true;
					stopBluetoothClassic ();  // stop BT2 if connected
					stopBluetoothBLE();
					
					if ( showGPSlocchecked   &&   files_are_open ) {

						// Cleared first, so the track is shown only once.
						showGPSlocchecked = false;
						
						Calendar lCDateTime = Calendar.getInstance();
						
						endTime = lCDateTime.getTimeInMillis();
						
						analysisMode = 43; // put track points on the map and compute track statistics
						read_analysis_file = false;
						viewGoogleMap(false);
					}

					// Files are closed after the map call, which runs while files_are_open is
					// still true.
					close_Files();
			        back_was_pressed = true;
			        
 					if ( inFragment == 76 ) { 
						onExitSolvoTec();
 						exitSolvoTec();
 					}
 	  				else {
 	  					// something else but EXIT
 						onExitSolvoTec();
 						userWantsToSeeInitialMenu = true;
 						attachInitialMenuFragment();	
 	  				  				}
				}
		        })
		        .setNegativeButton(getResources().getString(R.string.No),new DialogInterface.OnClickListener() {
		            // No changes nothing; recording goes on.
		            public void onClick(DialogInterface dialog,int id) {
		                // if this button is clicked, just close
		                dialog.cancel();
		            }
		        });
		 
		        // create alert dialog
		        AlertDialog alertDialog = alertDialogBuilder.create();
		 
		        // show it
		        alertDialog.show();
		        
	  }
			  
	   
		/**
		 * Writes the profile when file access is allowed, detaches the map, then kills its own
		 * process; System.exit follows as a second way to end it.
		 */
		private static void exitSolvoTec () {

			if ( fileAccessAllowed ) { 
				
				Write_profile_into_file (false);
			}
			
			detachMap();

		    int pid = android.os.Process.myPid();
		    android.os.Process.killProcess(pid);
			System.exit(0);
			
		}


}
