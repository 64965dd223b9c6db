/*
 * Runs the monitor's single activity and drives its screen flow through static methods. Each
 * attach method hides the plot controls, zeroes the interval markers and swaps a fragment into its
 * frame; each detach method removes that fragment and then either restores the plot view or opens
 * the initial menu. Screen state is kept in static fields that fragments read and write:
 * inFragment records which screen is up and okToShowPlot gates the plot. Every static method
 * reaches the activity through instance, so instance must be set first. Button handlers lead to
 * recording start and stop, analysis modes, interval marking, deleting a recording, and a PNG
 * snapshot that is emailed.
 */
package solvotec.ecgemg.monitor;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Serves at once as the activity, the sensor listener and the map info-window listener, so
 * fragments call back into it through the static instance field.
 */
public class SolvoTec extends FragmentActivity implements SensorEventListener, GoogleMap.OnInfoWindowClickListener {

  public static String fileNameECG;
  /**
   * Static handle to the running activity; every fragment and view method below dereferences it,
   * so calling any of them before it is set throws NullPointerException.
   */
  public static SolvoTec instance;

  /**
   * Compared against a fixed prefix, suffix and length in detachReadKeyboardPasswordFragment; a
   * match clears user_is_patient.
   */
  public static String passWord = " ";

  /**
   * Starts true and is set false only by the password match; while false, the analyze button
   * offers deletion of the recording when no files are open.
   */
  public static boolean user_is_patient = true;	 
  public static boolean HeartRateHistogramCalculated = false;
  public static boolean userWantsToSeeInitialMenu = false;
  public static boolean okToShowPlot = false; 
  
  /**
   * Non-null only while a map is attached; detachMap uses it to decide whether to remove
   * map_fragment, and always sets it back to null.
   */
  public static GoogleMap mMap = null;
 
  public static boolean STsegmentIsAnalysed = false;  
  public static boolean showSTsegmentAnalysis = false;
  public static boolean showHeartRateHistogram = false; 
  
  public static String identificationStringForWaveformView = ""; 
  /**
   * deleteFiles takes the recording folder from this file's path; while it is null, deletion does
   * nothing.
   */
  public static File MainBeatecgAnalysisFile = null;
  public static String MainBeatfile_tag = "";
  public static long endTime = 0;
  /**
   * Code of the screen now shown: 72 menu list, 73 plot view, 76 initial menu, 80 password, 11
   * profile, 79 profile item. detachMenuListFragment leaves the plot hidden for 11 and 12, and
   * detachReadKeyboardProfileFragment keeps the screen unchanged for 79.
   */
  public static int inFragment = 73;
  
  public static boolean read_analysis_file = true;

  public static String emailAddress = "  ";
  public static String personIDanalysis = null;
  
  public static String file_tag = "";
  
  public static boolean BT2_connected = false;
  public static boolean GPS_enabloitu = false;
  public static boolean mWaveform_is_ready = false;
  public static boolean showGPSlocchecked = true;
  public static boolean analysisOn = false;
  
  /**
   * The statistics, map and SMS buttons set 42, 41 and 44 before processAnalysis; stopping a
   * recording sets 43.
   */
  public static int analysisMode = 40; // 40, 41, 42, 43, 44 / View ECG,...  
  public static boolean files_are_open = false;
  
  public static ImageView logo = null;
  public static TextView SlopeTextView = null;
  public static ImageView MenuButton = null;
  public static boolean menuButtonPressed = false;
  public static TextView SolvotecView = null;
  public static ImageView MmPaperButton = null;
  public static ImageView AnalyzeECGButton = null;
  public static ImageView IntervalsButton = null;
  public static Button OnsetPButton = null;
  public static Button EndPButton = null;
  public static Button OnsetQRSButton = null;
  public static Button EndQRSButton = null;
  public static Button EndTButton = null;
  public static String StartStopButtonText = "Start";
  public static boolean startStopButtonWasPressed = false;
  public static ProgressBar progressBar;
  public static TextView threadModifiedText;
  static boolean setProgressBarVisible = true;
  /**
   * Volatile, so a write is visible to every thread that reads it; sendMail resets it to empty and
   * copies it into threadModifiedText.
   */
  public static volatile String progressText;
  
  /**
   * The five marker positions are reset to 0 by every attach method and whenever the interval
   * buttons are hidden.
   */
  public static int onsetP = 0;
  public static int endP = 0;
  public static int onsetQRS = 0;
  public static int endQRS = 0;
  public static int endT = 0;
  public static boolean IntervalsButtonShowed = false;
  /**
   * Each TextView pairs with a private text field; setIntervalsButtonsVisibility copies the field
   * into the view and empties both when the buttons are hidden.
   */
  public static TextView durationPText = null;
  private static String durationPTeksti;
  public static TextView intervalPRText = null;
  private static String intervalPRTeksti;
  public static TextView durationQRSText = null;
  private static String durationQRSTeksti;
  public static TextView intervalSTText = null;
  private static String intervalSTTeksti;
  public static TextView QTcText = null;
  private static String QTcTeksti;

  /**
   * Each fragment is created once on first use and then reused, so a later attach puts the same
   * instance back into its frame.
   */
  private static MenuListFragment ml_fragment = null;
  private static EventListFragment el_fragment = null;
  private static ReadKeyboardFiletagFragment readFiletag_fragment = null;
  private static ReadKeyboardProfileFragment readProfile_fragment = null;
  private static ReadKeyboardProfileItemFragment RKPIfragment = null;
  private static InitialMenuFragment initialMenu_fragment = null;
  private static FragmentTransaction MapFragmentTransaction = null;
  private static MyMapFragment map_fragment = null;
  private static ReadPersonIDFragment id_fragment =  null;
  
  private static ReadKeyboardPasswordFragment Passwordfragment = null;
  
 
  
  /**
   * Hides the plot, display options, logo and interval buttons, then replaces
   * menulist_content_frame with the menu list. commit() only schedules the transaction, so
   * inFragment is already 72 by the time detachMenuListFragment reads it.
   */
  public static void showMenuList() {
	  
	 setMapViewParameters(false);
	 okToShowPlot = false;
	 setDisplayOptionsButtonsVisibility(View.GONE);
	 logo.setVisibility(View.GONE);
	 setIntervalsButtonsVisibility(View.GONE);
	 IntervalsButtonShowed = false;
	 onsetP = 0;
	 endP = 0;
	 onsetQRS = 0;
	 endQRS = 0; 
	 endT = 0;
	 
	 if (ml_fragment == null) {
		 ml_fragment = new MenuListFragment();
	 }
	 
	 android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	 transaction.replace(R.id.menulist_content_frame, ml_fragment); 
     transaction.commit();
	  
	  inFragment = 72;
	 
  }
  
  /**
   * Uses the platform FragmentManager rather than the support manager the other screens use, so
   * the map transaction and its back-stack entry live in a separate manager.
   */
  public static void attachMap() {
	  MapFragmentTransaction = instance.getFragmentManager().beginTransaction();
	  
	  if (map_fragment == null) {
	  map_fragment = new MyMapFragment();
	  }

	    // Add the fragment to the activity, pushing this transaction
	    // on to the back stack.
	   MapFragmentTransaction.replace(R.id.map_content_frame, map_fragment);
	   MapFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	   // The back-stack entry lets the back key pop the map fragment off again.
	   MapFragmentTransaction.addToBackStack("TIMO");
	   MapFragmentTransaction.commit();

  }
  
   
  /**
   * Removes the fragment only when both a map and the fragment exist; because mMap is nulled in
   * every case, a second call does nothing until a map is set again.
   */
  public static void detachMap() {	  
	  if ((mMap != null) && (map_fragment != null)) {    
		  MapFragmentTransaction = instance.getFragmentManager().beginTransaction(); 
		  MapFragmentTransaction.remove(map_fragment);
		  MapFragmentTransaction.commit();	   
	  }
    mMap = null;   
  }
 
  
  /**
   * Takes the view back to the initial menu: drops the map, turns off analysis display, shows the
   * logo, hides every plot and interval control, zeroes the markers and sets inFragment to 76. The
   * optional views are null-checked, but logo is dereferenced directly, so it must already be set.
   */
  private static void attachInitialMenuFragment() {
	  
	detachMap();
	okToShowPlot = false;
	analysisOn = false;
	logo.setVisibility(View.VISIBLE);
	inFragment = 76;
	setDisplayOptionsButtonsVisibility(View.GONE);
	if (MenuButton != null) {
		MenuButton.setVisibility(View.GONE);
	}
	
	if (SolvoTec.MmPaperButton != null) {
		
		SolvoTec.MmPaperButton.setVisibility(View.GONE); 
	} 
	
	if (SolvoTec.IntervalsButton != null) {
		SolvoTec.IntervalsButton.setVisibility(View.GONE);
	}
	setIntervalsButtonsVisibility(View.GONE);
	if (SlopeTextView != null) {
		SlopeTextView.setVisibility(View.GONE);
	}
	IntervalsButtonShowed = false;
	onsetP = 0;
	endP = 0;
	onsetQRS = 0;
	endQRS = 0; 
	endT = 0;
	
	if (initialMenu_fragment == null) {
		initialMenu_fragment = new InitialMenuFragment();
	}
	android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	transaction.replace(R.id.initialmenu_content_frame, initialMenu_fragment); 
	transaction.commit();
  }
  

  /**
   * Leaves the initial menu for the plot view with inFragment 73. The logo is shown only while
   * showHeartRateHistogram is false.
   */
  public static void detachInitialMenuFragment() {

	setMapViewParameters(true);
	if (initialMenu_fragment != null) {
	    android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	    transaction.remove(initialMenu_fragment);
	    transaction.commit();

	}
		
	inFragment = 73;
	if (!showHeartRateHistogram) {
	  SolvoTec.logo.setVisibility(View.VISIBLE);
	}
	okToShowPlot = true;
	setDisplayOptionsButtonsVisibility(View.VISIBLE);
	
	if (MenuButton != null) {
	  MenuButton.setVisibility(View.VISIBLE);
		}
	  
  }
  
  /**
   * Opens the password entry in readkeyboardprofileitem_content_frame, the frame the profile-item
   * editor also uses, so each replaces the other; inFragment becomes 80.
   */
  public static void attachReadKeyboardPasswordFragment() {	  
			 setMapViewParameters(false);
			 okToShowPlot = false;
			 setDisplayOptionsButtonsVisibility(View.GONE);
			 if (MenuButton != null) {
			      MenuButton.setVisibility(View.GONE);
				}
			 
			 setIntervalsButtonsVisibility(View.GONE);
			 IntervalsButtonShowed = false;
			 onsetP = 0;
			 endP = 0;
			 onsetQRS = 0;
			 endQRS = 0; 
			 endT = 0;
			 if (Passwordfragment == null) {
				 Passwordfragment = new ReadKeyboardPasswordFragment();
			 }
			 inFragment = 80;
			 android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
			 transaction.replace(R.id.readkeyboardprofileitem_content_frame, Passwordfragment); 
		     transaction.commit();
	  }

  
  /**
   * After removing the password entry, picks the next screen. A matching passWord switches the
   * user out of patient mode and always opens the initial menu. Otherwise the initial menu opens
   * only when menuButtonPressed is false; when it is true, the plot view is restored with
   * inFragment 73.
   */
  public static void detachReadKeyboardPasswordFragment() { 
	  if (Passwordfragment != null) {
	    android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	    transaction.remove(Passwordfragment);
	    transaction.commit();
	  }
	  
	  if (passWord.endsWith("s17") && passWord.length() == 6 && passWord.startsWith("Hyk")) {
		  user_is_patient = false;
		  userWantsToSeeInitialMenu = true; 
		  attachInitialMenuFragment();
	  }
	  else {
	  if (menuButtonPressed == false) {
		   userWantsToSeeInitialMenu = true; 
		   attachInitialMenuFragment();	 
		  } else {
			 inFragment = 73;
			  if (!showHeartRateHistogram) {
				 SolvoTec.logo.setVisibility(View.VISIBLE);
			  }
			  okToShowPlot = true;
			  setDisplayOptionsButtonsVisibility(View.VISIBLE);
			  if (MenuButton != null) {
			      MenuButton.setVisibility(View.VISIBLE);
				}
			 }
	  }
  }
  
  
  
  /**
   * Shows the person-ID entry without changing inFragment or the plot controls;
   * detachPersonIDFragment is the matching exit.
   */
  public static void attachPersonIDFragment() {
	  if (id_fragment == null) {
		  id_fragment = new ReadPersonIDFragment();
	  }
	  
	  android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	  transaction.replace(R.id.read_person_id_content_frame, id_fragment);
	  transaction.commit();
  }
  
  /**
   * Only a fragment that was created gets removed and triggers readECG_RRI_GPS_files, so calling
   * this before attachPersonIDFragment reads nothing.
   */
  public static void detachPersonIDFragment() {
	  if (id_fragment != null) {
	      android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	      transaction.remove(id_fragment);
	      transaction.commit();
	      readECG_RRI_GPS_files();
	  }
  }
  
  
  
  /**
   * Unlike the other attach methods, commits the swap before hiding the controls. Setting
   * inFragment to 11 makes detachMenuListFragment keep the plot hidden when the menu list closes
   * over this screen.
   */
  public static void attachProfileFragment() {
	  setMapViewParameters(false);
	  if (readProfile_fragment == null) {
		  readProfile_fragment = new ReadKeyboardProfileFragment();
	  }
	  android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	  transaction.replace(R.id.readkeyboardprofile_content_frame, readProfile_fragment);
      transaction.commit();
      inFragment = 11;
      okToShowPlot = false;
      setDisplayOptionsButtonsVisibility(View.GONE);
	  if (MenuButton != null) {
	      MenuButton.setVisibility(View.GONE);
		}
	  
	  setIntervalsButtonsVisibility(View.GONE);
	  IntervalsButtonShowed = false;
	  onsetP = 0;
	  endP = 0;
	  onsetQRS = 0;
	  endQRS = 0; 
	  endT = 0;
  }
  
  
  /**
   * Leaves the file-tag entry for the plot view. It copies MainBeatfile_tag into file_tag and
   * marks the waveform ready before calling openFiles. MenuButton and AnalyzeECGButton are used
   * without null checks, so both must already be set.
   */
  public static void detachReadKeyboardFiletagFragment() {
	  setMapViewParameters(true);
	  if (readFiletag_fragment != null) {
	    android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	    transaction.remove(readFiletag_fragment);
	    transaction.commit();
	  }
		inFragment = 73;
		 if (!showHeartRateHistogram) {
		    SolvoTec.logo.setVisibility(View.VISIBLE);
		}
		okToShowPlot = true;
		setDisplayOptionsButtonsVisibility(View.VISIBLE);
		MenuButton.setVisibility(View.VISIBLE);
		AnalyzeECGButton.setVisibility(View.VISIBLE);
		file_tag = MainBeatfile_tag; 
		mWaveform_is_ready = true;
		openFiles();
	  	  
  }
  
  
  /**
   * Calls Write_profile_into_file(false) once the fragment is removed. When inFragment is 79, as
   * set by attachReadKeyboardProfileItemFragment, the method stops there and leaves the screen as
   * is. Otherwise menuButtonPressed chooses between the initial menu and the plot view, as in the
   * password exit.
   */
  public static void detachReadKeyboardProfileFragment() {
	  setMapViewParameters(true);
	  if (readProfile_fragment != null) {
	    android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	    transaction.remove(readProfile_fragment);
	    transaction.commit();
	  }
	  
	  Write_profile_into_file(false);
	  Log.i("inFragment", String.valueOf(inFragment));
	  if (inFragment != 79) {  
	    if (menuButtonPressed == false) {
		  userWantsToSeeInitialMenu = true; 
		  attachInitialMenuFragment();	
	  } else {
		inFragment = 73;
		if (!showHeartRateHistogram) {
		   SolvoTec.logo.setVisibility(View.VISIBLE);
	    }
		okToShowPlot = true;
		setDisplayOptionsButtonsVisibility(View.VISIBLE);
		if (MenuButton != null) {
			MenuButton.setVisibility(View.VISIBLE);
		}
	   }
    }
  }
  
  
 
  /**
   * Opens the editor for a single profile item after hiding the plot controls; inFragment 79 tells
   * detachReadKeyboardProfileFragment not to change screens.
   */
  public static void attachReadKeyboardProfileItemFragment() { 
	      setMapViewParameters(false);
	      okToShowPlot = false;
	      setDisplayOptionsButtonsVisibility(View.GONE);
		  if (MenuButton != null) {
		      MenuButton.setVisibility(View.GONE);
			}
		  setIntervalsButtonsVisibility(View.GONE);
		  IntervalsButtonShowed = false;
		  onsetP = 0;
		  endP = 0;
		  onsetQRS = 0;
		  endQRS = 0; 
		  endT = 0;
		  if (RKPIfragment == null) {
			  RKPIfragment = new ReadKeyboardProfileItemFragment();
		  }
		  inFragment = 79;
		  android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
		  transaction.replace(R.id.readkeyboardprofileitem_content_frame, RKPIfragment);
	      transaction.commit();
	  }

  
  /**
   * Returns from the item editor to the profile screen, creating it if needed, and sets inFragment
   * back to 11 so the profile's own exit takes its normal path later.
   */
  public static void detachReadKeyboardProfileItemFragment() {
	  if (RKPIfragment != null) {
		  android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
		  transaction.remove(RKPIfragment);
		  transaction.commit();
		  }
	   
	  if (readProfile_fragment == null) {
		  readProfile_fragment = new ReadKeyboardProfileFragment();
	  }
  android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
  transaction.replace(R.id.readkeyboardprofile_content_frame, readProfile_fragment); 
  transaction.commit();
  inFragment = 11;
}
  
  /**
   * Returns to the plot view after the event list; unlike the other exits it leaves MenuButton's
   * visibility unchanged.
   */
  public static void detachEventListFragment() {
	  setMapViewParameters(true);
	  if (el_fragment != null) {
	    android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	    transaction.remove(el_fragment);
	    transaction.commit();
	  }
		inFragment = 73;
		 if (!showHeartRateHistogram) {
		    SolvoTec.logo.setVisibility(View.VISIBLE);
		 }
		 okToShowPlot = true;
		 setDisplayOptionsButtonsVisibility(View.VISIBLE);	  
  }
  
  /**
   * The argument is passed straight to setMapViewParameters. The plot is restored only when
   * inFragment is neither 11 nor 12. A service then starts only for a feature that is switched on
   * and not yet done. GPS has one more condition: analysis must be off or BT2_connected set.
   * Example: showGPSlocchecked true, GPS_enabloitu false, analysisOn true and BT2_connected false,
   * so startGPSDataService is skipped.
   */
  public static void detachMenuListFragment(boolean attachMap) {
	  setMapViewParameters(attachMap);	  
	  if (ml_fragment != null) {
	    android.support.v4.app.FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
	    transaction.remove(ml_fragment);
	    transaction.commit();
	  }
	  
	 if ((SolvoTec.inFragment != 12) && (SolvoTec.inFragment != 11)) {  
		inFragment = 73;
		 if (!SolvoTec.showHeartRateHistogram) {
		    SolvoTec.logo.setVisibility(View.VISIBLE);
	      }
		 okToShowPlot = true;
		 setDisplayOptionsButtonsVisibility(View.VISIBLE);	
		if (showSTsegmentAnalysis && !STsegmentIsAnalysed) {
			startST_SegmentService();
		}
		if (showHeartRateHistogram && !HeartRateHistogramCalculated) {
			startHeartRateHistogramService();
		}
		if (showGPSlocchecked && !GPS_enabloitu) {
			if (!analysisOn || BT2_connected) {
			      startGPSDataService();
			}
		}
	 }
  }
  
  

  
  /**
   * Writes the bitmap as a PNG to a fixed file name in external storage, overwriting any earlier
   * snapshot; PNG is lossless, so the quality value of 100 has no effect. The mail is sent only
   * when compress reports success, after the stream is flushed and closed, so the attachment is
   * complete. Errors are only logged.
   */
  public void saveBitmap(Bitmap bitmap) {
	  String PathToImage = Environment.getExternalStorageDirectory()
	          +File.separator+"solvotecECG.png";
       File imagePath = new File(PathToImage); 
       try {
           FileOutputStream fos = new FileOutputStream(imagePath);
           if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
               Toast.makeText(getContext(), "Succesful image compression", Toast.LENGTH_SHORT).show();    
               fos.flush();
               fos.close();
               sendMail(PathToImage);     
             } else {
               Toast.makeText(getContext(), "Unsuccesful image compression", Toast.LENGTH_LONG).show();
               fos.flush();
               fos.close();
             }
        } catch (FileNotFoundException e) {
               Log.e("GREC",e.getMessage(),e);
        } catch (IOException e) {
               Log.e("GREC",e.getMessage(),e);
         }
   }
  
  
  public void sendMail(String path){
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
      if (BT2_connected) {
	            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Solvotec ECG.   " + getResources().getString(R.string.birth_date) + ": " + personIDanalysis) ;	
      } else {	  
	  emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Solvotec ECG.   " + identificationStringForWaveformView) ;
	     }
	     
	  emailIntent.setType("image/png");
      Uri myUri = Uri.parse("file://" + path);
      emailIntent.putExtra(Intent.EXTRA_STREAM, myUri);
      startActivity(Intent.createChooser(emailIntent, "Send mail..."));
      SolvoTec.threadModifiedText.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
	  progressText = "";
	  SolvoTec.threadModifiedText.setText(progressText);
      SolvoTec.SolvotecView.setVisibility(View.GONE);
      SolvoTec.MmPaperButton.setVisibility(View.VISIBLE);
  } 
 
  
  /**
   * Applies one visibility to all five marker buttons and copies the stored interval texts into
   * their views. Only for GONE does it then empty the texts and views and zero the markers;
   * VISIBLE leaves them in place. Every view is null-checked, so this can run before the layout is
   * inflated.
   */
  private static void setIntervalsButtonsVisibility(int param) {
	  if (OnsetPButton != null) {
		  OnsetPButton.setVisibility(param);
	  }
	  if (EndPButton != null) {
		  EndPButton.setVisibility(param);
	  }
	  if (OnsetQRSButton != null) {
		  OnsetQRSButton.setVisibility(param);
	  }
	  if (EndQRSButton != null) {
		  EndQRSButton.setVisibility(param);
	  }
	  if (EndTButton != null) {
		  EndTButton.setVisibility(param);
	  }
	  if (durationPText != null) {
		  durationPText.setText(durationPTeksti);
	  }
	  if (intervalPRText != null) {
		  intervalPRText.setText(intervalPRTeksti);
	  }
	  if (durationQRSText != null) {
		  durationQRSText.setText(durationQRSTeksti);
	  }
	  if (intervalSTText != null) {
		  intervalSTText.setText(intervalSTTeksti);
	  }
	  if (QTcText != null) {
		  QTcText.setText(QTcTeksti);
	  }
	  // hiding the buttons also clears the measured intervals
	  if (param == View.GONE) {
		  durationPTeksti = "";
		  intervalPRTeksti = "";
		  durationQRSTeksti = "";
		  intervalSTTeksti = "";
		  QTcTeksti = "";
		  if (durationPText != null) {
			  durationPText.setText("");
		  }
		  if (intervalPRText != null) {
			  intervalPRText.setText("");
		  }
		  if (durationQRSText != null) {
			  durationQRSText.setText("");
		  }
		  if (intervalSTText != null) {
			  intervalSTText.setText("");
		  }
		  if (QTcText != null) {
			  QTcText.setText("");
		  }
		  onsetP = 0;
		  endP = 0;
		  onsetQRS = 0;
		  endQRS = 0;
		  endT = 0;
	  }
  }
  
  
  // deletes the folder holding the analysis file together with its contents
  private static void deleteFiles() {
	  // The folder is the path up to the last '/' of the analysis file; for example, /x/rec1/a.txt
	  // gives /x/rec1. Its contents are deleted first because File.delete fails on a non-empty
	  // directory. A failed folder delete shows a toast, and fileNameECG is overwritten along the
	  // way.
	  if (MainBeatecgAnalysisFile != null) {
		  fileNameECG = MainBeatecgAnalysisFile.toString();
		  Log.i("AnalysisFolder", fileNameECG);
		  int i1 = fileNameECG.lastIndexOf("/");
		  String folderName = fileNameECG.substring(0, i1);
		  Log.i("AnalysisFolder", folderName);
		  File folder = new File(folderName);
		  Log.i("AnalysisFolder", String.valueOf(deleteContents(folder)));
		  if (!folder.delete()) {
			  Toast.makeText(instance, "File cannot be deleted", Toast.LENGTH_SHORT).show();
		  }
	  }
  }
  
  
  /**
   * Works depth first, emptying each subdirectory before trying to delete it. success stays true
   * only if every delete works. When listFiles returns null, because dir is not a directory or
   * cannot be read, the result is true. dir itself is left in place.
   */
  public static boolean deleteContents(File dir) {
	  File[] files = dir.listFiles();
	  boolean success = true;
	  if (files != null) {
		  for (File file : files) {
			  if (file.isDirectory()) {
				  success &= deleteContents(file);
			  }
			  if (!file.delete()) {
				  Log.i("folder", "Failed to delete " + file);
				  success = false;
			  }
		  }
		  return success;
	  }
	  return success;
  }
   
    // File menu Button click handler
	public void myMenuButtonClickHandler(View view){		
		
		// Dispatches on the view id, and each branch gives haptic feedback before acting. With no
		// files open, the analyze button shows a dialog only to a non-patient. With files open, it
		// acts as back while analysis is on and starts analysis otherwise.
		switch (view.getId()) {
		  case R.id.analyzeECGButton: 
			// provide vibration response to a user
			AnalyzeECGButton.setHapticFeedbackEnabled(true);
		    AnalyzeECGButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			  if (!files_are_open) {
				  if (!user_is_patient) {
					 
					  // The positive button, labelled cancel, only dismisses the dialog; deletion
					  // is on the neutral button.
					  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SolvoTec.getContext());
	
					  // set dialog message
					  alertDialogBuilder
						 .setMessage("Want to ?")
						 .setCancelable(true)
						 .setPositiveButton("cancel",new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog,int id) {
								   dialog.cancel();
							  }
						}); 
          
						alertDialogBuilder.setNeutralButton("delete recording", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog,int id) {  
								// Deletes the recording folder first, then dismisses the dialog
								// and opens the initial menu.
								deleteFiles();
								dialog.cancel();
								userWantsToSeeInitialMenu = true;
								attachInitialMenuFragment();	
						         }
					   });					

					// create alert dialog
					AlertDialog alert = alertDialogBuilder.create();

					// show it
					alert.show();
					}
					
			} else {
					if (analysisOn) {
					  onBackPressed();
					} else {
					AnalyzeECGButtonPressed();
					}
			}
              break;
          
		  case R.id.onsetPButton:
			  // provide vibration response to a user
			  OnsetPButton.setHapticFeedbackEnabled(true);
			  OnsetPButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			  OnsetPButtonPressed();
			  break;
			  
		  case R.id.endPButton:
			  EndPButton.setHapticFeedbackEnabled(true);
			  EndPButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			  EndPButtonPressed();
			  break;
			  
		  case R.id.onsetQRSButton:
			  OnsetQRSButton.setHapticFeedbackEnabled(true);
			  OnsetQRSButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			  OnsetQRSButtonPressed();
			  break;
			  
		  case R.id.endQRSButton:
			  EndQRSButton.setHapticFeedbackEnabled(true);
			  EndQRSButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			  EndQRSButtonPressed();
		 	  break;
		 	  
		  case R.id.intervalsButton:
			  IntervalsButton.setHapticFeedbackEnabled(true);
			  IntervalsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			  IntervalsButtonPressed();
			  break;
		  
		  case R.id.endTButton:
		      	 EndTButton.setHapticFeedbackEnabled(true);
		      	 EndTButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		      	 EndTButtonPressed();
			   	 break;
		 default: break;
		}
	
	}
	
	/**
	 * Toggles on files_are_open. With no files open, it starts a recording and relabels the button
	 * STOP. With files open, it closes them and relabels it START.
	 */
	public static void StartStopButtonPressed() {
		if (!files_are_open) {
			analysisOn = false;
			StartStopButtonText = instance.getResources().getString(R.string.STOP);
			setProgressBarVisible = false;
			start_Recording();
			
		}else {  
			close_Files();
			
			StartStopButtonText = instance.getResources().getString(R.string.START);
			
			// Only for tags not starting with "orto" does stopping record endTime, set
			// analysisMode 43 and clear read_analysis_file; the map opens only when
			// startStopButtonWasPressed is set.
			if (!file_tag.startsWith("orto") ) {
			  Calendar now = Calendar.getInstance();
			  endTime = now.getTimeInMillis();
			  analysisMode = 43;
			  read_analysis_file = false;
			  if (startStopButtonWasPressed) {
				  viewGoogleMap(false);
			  }
			} 
		}
	}
	
	
	/**
	 * Each of these three sets analysisMode before processAnalysis reads it: 42 for statistics, 41
	 * for the map and 44 for SMS.
	 */
	public static void StatisticsButtonPressed() {  
		analysisMode = 42;
		processAnalysis();
	}
	public static void AnalyzeOnMapButtonPressed() {
		analysisMode = 41;
		processAnalysis();
	}
	public static void SendSMSButtonPressed() {
		analysisMode = 44;
		processAnalysis();
	}
	
	
	
  
	} // SolvoTec.class ends
