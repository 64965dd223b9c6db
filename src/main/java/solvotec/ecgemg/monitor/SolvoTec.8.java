/*
 * Builds the main screen's touch controls and wires them to the activity's shared static state.
 * setupTouchWIndows looks up every button and text view, then sets its visibility from flags such
 * as MainBeatmapWanted, analysisOn, mmPaperShown, files_are_open and inFragment, and attaches the
 * click and touch listeners. The listeners change the same static flags and swap fragments into
 * the event-list frame, so later calls to setupTouchWIndows and the plotting code see the new
 * mode. Later visibility writes override earlier ones, and the inFragment check at the end has the
 * last word. The millimetre-paper button has two states: enter the paper view, then render and
 * save it.
 */
package solvotec.ecgemg.monitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;

/**
 * Activity that holds the views and mode flags as static fields, so listeners and other code reach
 * them without a reference to the activity; instance is used for the fragment manager when opening
 * the event list.
 */
public class SolvoTec extends FragmentActivity implements SensorEventListener, GoogleMap.OnInfoWindowClickListener  {

	    /**
	     * Analysis marker sample indices; the FFT text touch handler resets them to 1 and 50000
	     * along with marker1_is_given and marker2_is_given.
	     */
	    public static int marker1_index, marker2_index;
	    
	    /**
	     * Read at index analysisBeat % 50000 when slope measurement starts during analysis, so
	     * beat 50003 reads entry 3; the value is stored in slopeStartAnalysisIndex.
	     */
	    public static int MainBeatiGPS_vector[];
	    /**
	     * Set to a padded GPS label each time the non-patient menu is opened.
	     */
	    public static String GPSdata = null;
	    /**
	     * Current altitude and the baseline for slope measurement; touching the slope view outside
	     * analysis copies alti into old_alti.
	     */
	    public static double alti = 0.0, old_alti=0.0; 
	    
	    /**
	     * Used by the event-list listeners to reach getSupportFragmentManager from inside
	     * anonymous classes.
	     */
	    public static SolvoTec instance;
	    
	    public static String personIDanalysis = null;
	    /**
	     * Defaults to true, so the menu, person-ID and storage toggles do nothing until another
	     * part of the program clears it.
	     */
	    public static boolean user_is_patient = true;
	    /**
	     * Chooses the storage label shown: "extSD" when true, "intSD" when false.
	     */
	    public static boolean useExternalSD = false;
	    /**
	     * Gate for the storage toggle; cleared on entry and set again 400 ms later by a posted
	     * Runnable.
	     */
	    public static boolean okToEnterinternal = true;
	    public static boolean SDstorageSelected = false;

	    /**
	     * Volatile so a write on one thread is seen by reads on other threads; the paper-save path
	     * sets it to the progress message.
	     */
	    public static volatile String progressText = null;
	    public static TextView ortoResultsText;
	    public static ProgressBar progressBar;
	    public static TextView threadModifiedText;

	    public static boolean MainBeatanalysisModeWanted = false;
	    public static boolean MainBeatmapWanted = false;

	    /**
	     * Time of the last menu press, taken from SystemClock.elapsedRealtime so clock changes do
	     * not affect it.
	     */
	    private static long longTimeMenuButtonPressedAt = 0L;

	    /**
	     * Pixels per ECG sample at a paper speed of 50 mm/s; it stays 0.0 until the paper view is
	     * first entered.
	     */
	    public static double mm50_s_ecgTimeScale = 0.0;
	    /**
	     * Defaults of 16 px/mm are replaced by xdpi/25.4 and ydpi/25.4 when the paper view is
	     * entered.
	     */
	    public static float pixels_per_millimetre_x= (float) 16.0, pixels_per_millimetre_y = (float) 16.0;
	    /**
	     * Left and right plot margins in pixels, recomputed as 12 mm and 10 mm at the screen's
	     * real density.
	     */
	    public static float leftMargin = (float) 80.0;
	    public static float rightMargin = (float) 80.0;
	    
	    /**
	     * True while the millimetre-paper view is shown; it decides which branch the paper button
	     * runs and hides the other controls when the screen is set up.
	     */
	    public static boolean mmPaperShown = false;
	    /**
	     * Index of the annotation found at the touch point, or -1 for none; removeAnnotation is
	     * called only when it is above -1.
	     */
	    public static int iAnnotationFound = -1;


	    // Initialize sampling rate
	    public static double ArduinoECGSamplingFrequency = 495.94;
	    /**
	     * Only logged when the paper bitmap is drawn; the bitmap itself uses its own fixed 2560 by
	     * 1550 size.
	     */
	    public static int height = 442;
	    public static int width = 800;
	    /**
	     * Set to true once setupTouchWIndows has applied the button visibility rules.
	     */
	    private static boolean settingMade = false;
	    /**
	     * Plotting is allowed only while this is true; it is cleared in the paper view and
	     * whenever inFragment is not 73.
	     */
	    public static boolean okToShowPlot = false;
	    /**
	     * While false, the heart-rate, heart image, blood-pressure and HRV views start hidden;
	     * while true, their visibility is left as it was.
	     */
	    private static boolean comingFromOnRestart = false;
	    public static boolean showHeartRateHistogram = false;
	    
	    // Calendar entry of the orthostatic test
	    public static long beginTime = 0L;
	    public static long endTime = 0L;
	    /**
	     * One shared calendar-insert intent; each touch on the orthostatic result text overwrites
	     * its type and extras before launching it.
	     */
	    public static Intent calIntent = new Intent("android.intent.action.EDIT");
	    public static String ortoText = "";
	    
	    /**
	     * Screen state code: 73 keeps the plot controls visible, 74 is set when the event list
	     * opens, 78 when the person-ID fragment opens, 77 allows the storage toggle and 72 makes
	     * the menu button close the menu list.
	     */
	    public static int inFragment = 73;
	    
	    // Check if we are in analysis mode
	    public static boolean analysisOn = false;

	    public static boolean BT2_connected = false;
	    public static boolean showGPSlocchecked = true;

	    /**
	     * Slope measurement state: the distance resets to 0 and the altitude baseline is captured
	     * when measurement is toggled outside analysis.
	     */
	    public static double metresTravelledForSlope = 0.0;
	    public static boolean measuringSlope = false;
	    public static int slopeStartAnalysisIndex = 0;
	    
	    /**
	     * Cleared to 0.0 together with the FFT markers when the FFT text is dismissed.
	     */
	    public static double previousLongPressX = 0.0;
	    public static int analysisBeat = 0;
	    /**
	     * Marker and FFT readiness flags, all cleared when the FFT text is dismissed while no
	     * heart-rate histogram is shown.
	     */
	    public static boolean marker1_is_given = false;
	    public static boolean marker2_is_given = false;
	    /**
	     * files_are_open makes the stop button visible outside analysis; fileANT_is_open lets the
	     * event button open the event list while BT2 is connected.
	     */
	    public static boolean FFT_is_ready = false;
	    public static boolean files_are_open = false;
	    public static boolean fileANT_is_open = false;
	    
	    // Views
	    public static ImageView logo = null;
	    public static ImageView heartImageView = null;
	    public static TextView heartRatetextView = null;
	    public static TextView annotationTextView = null;
	    public static TextView bloodPressuretextView = null;
	    public static TextView HRVtextView = null;
	    public static TextView FFTtextView = null;
	    public static TextView SlopeTextView = null;
	    public static TextView personIDtextView = null;
	    public static TextView idTitle = null;
	    public static TextView internalExternalSD = null;
	    public static ImageView MenuButton = null;
	    public static boolean menuButtonPressed = false;
	    public static TextView SolvotecView = null;
	    public static ImageView MmPaperButton = null;
	    public static ImageView StopButton = null;
	    public static ImageView AnalyzeECGButton = null;
	    public static ImageView EventButton = null;
	    public static ImageView IntervalsButton = null;
	    
	    // Interval marker buttons and their positions
	    public static Button OnsetPButton = null;
	    public static Button EndPButton = null;
	    public static Button OnsetQRSButton = null;
	    public static Button EndQRSButton = null;
	    public static Button EndTButton = null;
	    /**
	     * Interval marker positions; every path that hides the interval buttons also resets all
	     * five to 0.
	     */
	    public static int onsetP = 0;
	    public static int endP = 0;
	    public static int onsetQRS = 0;
	    public static int endQRS = 0;
	    public static int endT = 0;
	    /**
	     * Remembers whether the interval marker buttons were open, so setting up the screen again
	     * restores their state.
	     */
	    public static boolean IntervalsButtonShowed = false;
	    public static TextView durationPText = null;
	    public static TextView intervalPRText = null;
	    public static TextView durationQRSText = null;
	    public static TextView intervalSTText = null;
	    public static TextView QTcText = null;

		/**
		 * Created once and kept in a static field, so every later opening of the event list reuses
		 * the same fragment instance.
		 */
		private static EventListFragment el_fragment = null;

		/**
		 * Builds the controls and sets their visibility from the current static flags.
		 * IntervalsButton and AnalyzeECGButton are looked up further down, so the null checks
		 * above that point skip them on the first call and refer to the previous call's views
		 * afterwards.
		 */
		private void setupTouchWIndows() {
	    // TITLE TEXT VIEW
		
		// Buttons
		if (MainBeatmapWanted) {
	
		// Map layout: the paper and stop buttons start hidden, and the event button keeps the
		// visibility it already has.
		SolvotecView = (TextView)findViewById(R.id.solvotecView); 
		SolvotecView.setVisibility(View.GONE);
		SolvotecView.setBackgroundColor(Color.DKGRAY);

	    EventButton = (ImageView) findViewById(R.id.eventButton);

	    MmPaperButton = (ImageView) findViewById(R.id.mmPaperButton);
		MmPaperButton.setAlpha(0.5f);
	    MmPaperButton.setVisibility(View.GONE);
	    MmPaperButton.setBackgroundColor(Color.TRANSPARENT);
		StopButton = (ImageView) findViewById(R.id.stopButton);
		StopButton.setVisibility(View.GONE);
		StopButton.setBackgroundColor(Color.TRANSPARENT);
		
		// The paper view disables plotting and hides the intervals and stop buttons; otherwise
		// plotting is enabled and the intervals button follows analysisOn.
		if (mmPaperShown == true) {

			// Set the flag
			okToShowPlot = false;
			if (IntervalsButton != null) { 
		    	IntervalsButton.setVisibility(View.GONE);
			}
			if (StopButton != null) {
				StopButton.setVisibility(View.GONE); 
			}
		}
		else {
			
			// Set the flag
			okToShowPlot = true;
			if (IntervalsButton != null) {
		    	if (analysisOn == true)
		    		IntervalsButton.setVisibility(View.VISIBLE);
		    	else
		    		IntervalsButton.setVisibility(View.GONE);
			 }
			if (StopButton != null) {
				if (analysisOn == true)
					StopButton.setVisibility(View.GONE);
				else {
					// Outside analysis the stop button appears only while files are open; if none
					// are open it stays hidden from the earlier GONE.
					if (files_are_open == true)
						StopButton.setVisibility(View.VISIBLE);
				}
			}
		}

		}
		else {
	    
	    // Non-map layout: the event button is shown, and the paper button is shown only in
	    // analysis.
	    SolvotecView = (TextView)findViewById(R.id.solvotecView); 
		SolvotecView.setVisibility(View.GONE);

	    EventButton = (ImageView) findViewById(R.id.eventButton);
	    EventButton.setVisibility(View.VISIBLE);

	    MmPaperButton = (ImageView) findViewById(R.id.mmPaperButton);
		MmPaperButton.setAlpha(0.5f);
	    MmPaperButton.setBackgroundColor(Color.TRANSPARENT);

		StopButton = (ImageView) findViewById(R.id.stopButton);
		StopButton.setVisibility(View.GONE);
		StopButton.setBackgroundColor(Color.TRANSPARENT);
		
		// Analysis hides the stop button; recording with open files shows it instead.
		if (analysisOn == true) {
			MmPaperButton.setVisibility(View.VISIBLE);
			StopButton.setVisibility(View.GONE);
		}
		else {
			MmPaperButton.setVisibility(View.GONE);
			if (files_are_open == true)
				StopButton.setVisibility(View.VISIBLE);
		}
		
		if (mmPaperShown == true) {

			// Set the flag
			okToShowPlot = false;
			
			// Disable display options
			if (IntervalsButton != null) { 
		    	// Paper view: all display options are hidden so only the paper plot stays on
		    	// screen.
		    	IntervalsButton.setVisibility(View.GONE);
			}
			if (EventButton != null) {
				EventButton.setVisibility(View.GONE); 
			 }	
			if (AnalyzeECGButton != null) {
				AnalyzeECGButton.setVisibility(View.GONE); 
			 }	
			if (StopButton != null)
				StopButton.setVisibility(View.GONE);
			
		}
		else {
			
			// Set the flag
			okToShowPlot = true;
			
			// Enable display options
			if (EventButton != null) {
				// Normal view: the event and analyze buttons return, and the intervals and stop
				// buttons follow the same analysis and open-file rules as the map layout.
				EventButton.setVisibility(View.VISIBLE); 
			 }	
			if (AnalyzeECGButton != null) {
				AnalyzeECGButton.setVisibility(View.VISIBLE); 
			 }	
			if (IntervalsButton != null) {
		    	if (analysisOn == true)
		    		IntervalsButton.setVisibility(View.VISIBLE);
		    	else
		    		IntervalsButton.setVisibility(View.GONE);
			 }
			if (StopButton != null) {
				if (analysisOn == true)
					StopButton.setVisibility(View.GONE);
				else {
					if (files_are_open == true)
						StopButton.setVisibility(View.VISIBLE);
				}
			}
		}
	    
		}
		
		// Records that the mode-dependent button visibility has been applied.
		settingMade = true;
		
		// TEXTVIEW MESSAGES
		// Orthostatic test results
		ortoResultsText = (TextView)findViewById(R.id.textView1); 
		// Orthostatic result text on a translucent grey background; it starts empty.
		ortoResultsText.setVisibility(View.VISIBLE);
	    ortoResultsText.setText("");
	    ortoResultsText.setTextColor(Color.WHITE);
	    ortoResultsText.setBackgroundColor(0x88888888);

        // Check if the user presses the textView
        // this activates the calendar
      
	    ortoResultsText.setOnTouchListener(new OnTouchListener(){
	    // Any touch clears the result text and opens the calendar editor, prefilled with
	    // beginTime, endTime and ortoText as they stand at that moment.
	    public boolean onTouch(View v,  MotionEvent event) {
		ortoResultsText.setHapticFeedbackEnabled(true);
		ortoResultsText.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
		// Make it blank
		ortoResultsText.setText("");

        // Extras use the calendar provider's event column names; hasAlarm 0 adds the event without
        // a reminder.
        calIntent.setType("vnd.android.cursor.item/event");
        calIntent.putExtra("beginTime", beginTime);
        calIntent.putExtra("allDay", false);
        calIntent.putExtra("endTime", endTime);
        calIntent.putExtra("title", "Orthostatic test");
        calIntent.putExtra("description", ortoText);
        calIntent.putExtra("hasAlarm", 0);
        startActivity(calIntent);	
		
		// Returning false leaves the touch unconsumed.
		return false;
		}	
	    } );

		// Progress message and spinner used by the paper save; the spinner starts hidden.
		threadModifiedText = (TextView)findViewById(R.id.ecgReadTextView);
		threadModifiedText.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		
	    // Heart rate
	    heartRatetextView = (TextView)findViewById(R.id.heartrate);
	    heartRatetextView.setTextColor(Color.YELLOW);
	    // Skipping these hides after a restart keeps the live readouts on screen.
	    if (comingFromOnRestart == false)
	    	heartRatetextView.setVisibility(View.GONE);
	    
	    // Annotation
	    annotationTextView = (TextView)findViewById(R.id.annotationTextView);
	    annotationTextView.setTextColor(Color.rgb(0,255,255));
	    // Text size is given in millimetres, so the annotation has the same physical size on any
	    // screen density.
	    annotationTextView.setTextSize(TypedValue.COMPLEX_UNIT_MM, 3.5f);
	    annotationTextView.setVisibility(View.GONE);
	    
	    // Heart image view	
		heartImageView = (ImageView) findViewById(R.id.heart);
	    if (comingFromOnRestart == false)
	    	heartImageView.setVisibility(View.GONE);

	    // Blood pressure
	    bloodPressuretextView = (TextView)findViewById(R.id.bloodpressure);
	    bloodPressuretextView.setTextColor(Color.MAGENTA);
	    if (comingFromOnRestart == false)
	    	bloodPressuretextView.setVisibility(View.GONE);
	    
	    // Show HRV 
	    HRVtextView = (TextView) findViewById(R.id.hrvtext);
	    HRVtextView.setTextColor(Color.RED);
	    if (comingFromOnRestart == false)
	    	HRVtextView.setVisibility(View.GONE);
	    
		// FFT textview
	    FFTtextView = (TextView)findViewById(R.id.fftTextView); 
	    FFTtextView.setVisibility(View.GONE);	
	    FFTtextView.setTextColor(Color.WHITE);	
		FFTtextView.setBackgroundColor(0x88888888);	
	    // Touching the FFT text dismisses it, and outside histogram mode it also discards both
	    // markers so a new FFT range must be picked.
	    FFTtextView.setOnTouchListener(new OnTouchListener(){
	    public boolean onTouch(View v,  MotionEvent event) {
	    FFTtextView.setHapticFeedbackEnabled(true);
	    FFTtextView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
		// Get rid of the features displayed
		FFTtextView.setVisibility(View.GONE);

		// Reset the markers and the FFT state
		if (!showHeartRateHistogram) {
			// Marker 1 resets to sample 1 and marker 2 to 50000, and FFT_is_ready is cleared so
			// the old spectrum is no longer treated as current.
			marker1_is_given = false;
			marker2_is_given = false;
			marker1_index = 1;
			marker2_index = 50000; 
			FFT_is_ready = false;
			previousLongPressX = 0.0;
			}
		
		return false;
		}	
	    } );
	    
	    // Measured slope
	    SlopeTextView = (TextView)findViewById(R.id.slopeTextView);
	    // The slope readout is shown only while GPS location display is checked; " +-% " is its
	    // idle placeholder.
	    if (showGPSlocchecked) {
	    	SlopeTextView.setVisibility(View.VISIBLE);
	    }
	    else
	    	SlopeTextView.setVisibility(View.GONE);
	    SlopeTextView.setTextColor(Color.WHITE);	
		SlopeTextView.setBackgroundColor(0x88888888);
		SlopeTextView.setTextSize(32);
		SlopeTextView.setText(" +-% ");
	    // Each touch toggles slope measurement and first records a fresh starting point for it.
	    SlopeTextView.setOnTouchListener(new OnTouchListener(){
	    public boolean onTouch(View v,  MotionEvent event) {
	    
	    SlopeTextView.setHapticFeedbackEnabled(true);
	    SlopeTextView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
				// If not analysing
	    		if (!analysisOn) {
	    			// Live mode: the slope baseline is the current altitude and a distance of
	    			// zero.
	    			metresTravelledForSlope = 0.0;
	    			old_alti = alti;
	    		}
	    		else {
	    			// Analysis mode: the start point is the GPS index stored for the current beat,
	    			// wrapped into 0..49999.
	    			slopeStartAnalysisIndex = MainBeatiGPS_vector[analysisBeat % 50000];
	    		}
			
			// Stopping restores the placeholder text; starting tints the view coral, which marks
			// that a measurement is running.
			if (measuringSlope) {
				SlopeTextView.setText(" +-% ");
				measuringSlope = false;
			}
			else
			{
				SlopeTextView.setBackgroundColor(0x88FF7F50);
				measuringSlope = true;
			}
			return false;
		}	
	    } );

	    
	    // ECG Analysis metrics !
	    AnalyzeECGButton = (ImageView)findViewById(R.id.analyzeECGButton);
	    // Analyze button at half opacity; its visibility is set by the mode checks above and
	    // below.
	    AnalyzeECGButton.setBackgroundColor(Color.TRANSPARENT);	
	    AnalyzeECGButton.setAlpha(0.5f);
	    
		// Interval marker buttons and their result views; setIntervalsButtonsVisibility shows or
		// hides the markers as a group.
		OnsetPButton = (Button)findViewById(R.id.onsetPButton);
		EndPButton = (Button)findViewById(R.id.endPButton);
		OnsetQRSButton = (Button)findViewById(R.id.onsetQRSButton);
		EndQRSButton = (Button)findViewById(R.id.endQRSButton);
		IntervalsButton = (ImageView)findViewById(R.id.intervalsButton);
		EndTButton = (Button)findViewById(R.id.endTButton);
		
		durationPText = (TextView)findViewById(R.id.durationPTextView);
		intervalPRText = (TextView)findViewById(R.id.intervalPRTextView);
		durationQRSText = (TextView)findViewById(R.id.durationQRSTextView);
		intervalSTText = (TextView)findViewById(R.id.intervalSTTextView);
		QTcText = (TextView)findViewById(R.id.QTcTextView);

		OnsetPButton.setTextSize(19.0f);
		EndPButton.setTextSize(19.0f);
		OnsetQRSButton.setTextSize(19.0f);
		EndQRSButton.setTextSize(19.0f);
		EndTButton.setTextSize(19.0f);
		
		// 0x888888 has no alpha byte, so this colour is fully transparent before setAlpha is
		// applied.
		IntervalsButton.setBackgroundColor(0x888888);
		IntervalsButton.setAlpha(0.5f);
		
		// Pop up button
        MenuButton = (ImageView)findViewById(R.id.menuButton); 
        MenuButton.setBackgroundColor(Color.TRANSPARENT);
        MenuButton.setAlpha(0.5f);
        
        
        // These checks run after the earlier layout branches and override them: in analysis mode
        // the intervals and paper buttons are visible and the markers follow
        // IntervalsButtonShowed, otherwise all three are hidden.
        if (MainBeatanalysisModeWanted) {
    		IntervalsButton.setVisibility(View.VISIBLE);
    		MmPaperButton.setVisibility(View.VISIBLE);
        	if (IntervalsButtonShowed) {
        		setIntervalsButtonsVisibility(View.VISIBLE);
        	}
        	else
        		setIntervalsButtonsVisibility(View.GONE);
        }
        else if (analysisOn) {
    		IntervalsButton.setVisibility(View.VISIBLE);
    		MmPaperButton.setVisibility(View.VISIBLE);
        	if (IntervalsButtonShowed) {
        		setIntervalsButtonsVisibility(View.VISIBLE);
        	}
        	else
        		setIntervalsButtonsVisibility(View.GONE);
        }
        else {
        	IntervalsButton.setVisibility(View.GONE);
        	MmPaperButton.setVisibility(View.GONE);
        	setIntervalsButtonsVisibility(View.GONE);
        }

        // The menu works only for non-patients; when inFragment is 72 a press closes the menu list
        // instead of opening it again.
        MenuButton.setOnClickListener(new OnClickListener()
        {
        public void onClick(View v)
          {        
    		// Show only when the user is not a patient
    		if (!user_is_patient) {
	        	if (inFragment == 72) {
	        		detachMenuListFragment(true);
	        		}
	        	else {
	        		MenuButton.setHapticFeedbackEnabled(true);
	        		MenuButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        		Log.i("DEFAULT_KEYS_DIALER", String.valueOf(1));
	        		// The press time and menuButtonPressed are set before showMenuList runs.
	        		longTimeMenuButtonPressedAt = android.os.SystemClock.elapsedRealtime();
	        		menuButtonPressed = true;
	        		GPSdata = "   " + getResources().getString(R.string.GPS);
	        		showMenuList();
	        	}
    		}
          }
});
        
        // Tapping the title banner hides it and brings back the menu and analyze buttons, and
        // plotting resumes.
        SolvotecView.setOnClickListener(new OnClickListener()
    	  {
    	  @Override
    	  public void onClick(View v)
    		{
   		    SolvotecView.setHapticFeedbackEnabled(true);
    	    SolvotecView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    		SolvotecView.setVisibility(View.GONE);
    		MenuButton.setVisibility(View.VISIBLE);
    		AnalyzeECGButton.setVisibility(View.VISIBLE);
    		okToShowPlot = true;
    		}
    	   });

        // The event list opens only during analysis without BT2, or with an ANT file open outside
        // analysis while BT2 is connected; in any other state a press gives only haptic feedback.
        if (EventButton != null) {        
		EventButton.setOnClickListener(new OnClickListener()
		{
		  public void onClick(View v)
		  {
		  EventButton.setHapticFeedbackEnabled(true);
		  EventButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		  // Analysis is ongoing without BT2, or an ANT file is open with BT2
		  if ((analysisOn == true && BT2_connected == false) || 
			  (fileANT_is_open == true && analysisOn == false && BT2_connected == true)) {
			  
			  // Before the list replaces the plot, the display options and interval markers are
			  // hidden and the marker positions are reset to 0.
			  setDisplayOptionsButtonsVisibility(View.GONE);
			  setIntervalsButtonsVisibility(View.GONE);
			  IntervalsButtonShowed = false;
			  onsetP = 0;
			  endP = 0;
			  onsetQRS = 0;
			  endQRS = 0;
			  endT = 0;

			  // eventListFragment
			  if (el_fragment == null) {
				  // The fragment is created on first use, then swapped into the event-list frame
				  // with replace, so repeated presses never stack copies.
				  el_fragment = new EventListFragment();
			  }
			  FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
			  transaction.replace(R.id.eventlist_content_frame, el_fragment); 
			  transaction.commit();

			  // Hide the map
			  setMapViewParameters(false);

			  // The map and logo are hidden and inFragment becomes 74, which later setup calls
			  // read to keep the plot controls hidden.
			  logo.setVisibility(View.GONE); 
			  inFragment = 74;
			  
		  		}
		       } 		
		 });
                
        }
		
		
        // The paper button is looked up again here, and its visibility is set again from
        // analysisOn alone, before its click listener is attached.
        MmPaperButton = (ImageView)findViewById(R.id.mmPaperButton);
        MmPaperButton.setBackgroundColor(Color.TRANSPARENT);
        if (analysisOn)
        	MmPaperButton.setVisibility(View.VISIBLE);
        else
        	MmPaperButton.setVisibility(View.GONE);
        MmPaperButton.setOnClickListener(new OnClickListener()
        {
        	  public void onClick(View v)
        	  {
          		  MmPaperButton.setHapticFeedbackEnabled(true);
        		  MmPaperButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        		  
        		  // Second press, while the paper view is shown: render the paper plot off-screen
        		  // and save it.
        		  if (mmPaperShown == true) {

        			// Notify on the textview of the procedure
    	    		Toast.makeText(SolvoTec.getContext(), "Compressing image", Toast.LENGTH_SHORT).show();  
    	    		Log.i("send","Compressing image");

                	// 500mS delay for button disappearance
    	    		final Handler handler = new Handler();
    	            // The Handler is created on the UI thread inside the click callback, so the
    	            // Runnable runs there 500 ms later.
    	            handler.postDelayed(new Runnable() {
    	              @Override
    	              public void run() {
                    	  
                        	MmPaperButton.setVisibility(View.GONE);
    	                }
    	            }, 500);

				    	    		
    	    		// Progress bar
    	    		progressText = "Compressing image";
    	    		// The progress text, spinner and banner are updated before the bitmap work,
    	    		// which runs on the UI thread in this same callback.
    	    		threadModifiedText.setText(progressText);
    	    		threadModifiedText.setVisibility(View.VISIBLE);
    	    		progressBar.setVisibility(View.VISIBLE);
    	    		
    	    		// Notify on the SolvoTec textview
    	    		SolvotecView.setText("Compressing image");
    	    		SolvotecView.setBackgroundColor(0x66888888);
    	    		SolvotecView.setTextColor(0x66FF7F50);
    	    		SolvotecView.setVisibility(View.VISIBLE);
    	    		SolvotecView.setTextSize(TypedValue.COMPLEX_UNIT_MM, 7.0f);
    	    		
        	  		// At 4 bytes per ARGB_8888 pixel, 2560 by 1550 is 3,968,000 pixels, or
        	  		// 15,872,000 bytes for the bitmap.
        	  		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        	  		int Width = 2560;
        	  		int Height = 1550;
        	  		Bitmap bmp = Bitmap.createBitmap(Width, Height, conf);
        	  		Log.i("canvas","w="+String.valueOf(width)+"   h="+String.valueOf(height));
        	  		Canvas canvas = new Canvas(bmp);

        	  		// mmPaperShown is false during the off-screen draw and true again afterwards,
        	  		// so the screen stays in the paper view after saving.
        	  		mmPaperShown = false;
        	  		
        	        // To canvas
        	  		PlotMillimetrePaper1(canvas, Width, Height);

        	        mmPaperShown = true;
        	        
        	        // Save the bitmap
        			saveBitmap(bmp);
        			
        		  } // mmPaperShown == true
        		  else {
        			  
            		// First press: compute the real pixel scales from the screen DPI and switch
            		// into the paper view.
            		DisplayMetrics dm = new DisplayMetrics();
            		getWindowManager().getDefaultDisplay().getMetrics(dm);
            		
            		// Compute correct scales
            		pixels_per_millimetre_x = dm.xdpi/25.4f;
            		// Worked example: xdpi 406.4 gives 16 px/mm, so leftMargin is 192 px,
            		// rightMargin is 160 px and mm50_s_ecgTimeScale is 50*16/495.94, about 1.61 px
            		// per sample.
            		pixels_per_millimetre_y = dm.ydpi/25.4f;
          	  		// The margins are in millimetres converted with the x scale, so their physical
          	  		// width is the same on any device.
          	  		leftMargin = (float) (12.0*pixels_per_millimetre_x);
          	  		rightMargin = (float) (10.0*pixels_per_millimetre_x);
          	  		
          	  		// ECG time scale at 50 mm/s
          	  		mm50_s_ecgTimeScale = (50.0*pixels_per_millimetre_x)/ArduinoECGSamplingFrequency;
          	  		
            		// Plotting is switched off here; the paper plot is drawn through the
            		// mmPaperShown path instead.
            		mmPaperShown = true;
            		okToShowPlot = false;
            		Log.i("mmPerPixel",String.valueOf(pixels_per_millimetre_x));
        	  		Log.i("canvas","w="+String.valueOf(width)+"   h="+String.valueOf(height));
        	  		
          	        // Make invisible all surface elements
	        		MmPaperButton.setImageResource(R.drawable.icon_send_kierretty);
	        		// The icon changes to the send image, which marks that the next press saves
	        		// instead of entering the paper view.
	        		MmPaperButton.setBackgroundColor(Color.TRANSPARENT);
        			IntervalsButton.setVisibility(View.GONE);
        			if (MenuButton != null)
        				MenuButton.setVisibility(View.GONE);
        			if (EventButton != null)
        				EventButton.setVisibility(View.GONE);
        			if (AnalyzeECGButton != null)
        				AnalyzeECGButton.setVisibility(View.GONE);
        			
            		// The interval markers are hidden and reset so no stale marker positions
            		// remain on the paper view.
            		setIntervalsButtonsVisibility(View.GONE);
            		IntervalsButtonShowed = false;
            		onsetP = 0;
                    endP = 0;
                    onsetQRS = 0;
                    endQRS = 0;
                    endT = 0;
        			
        			// The live readouts, heart image and logo are hidden, each only if it exists,
        			// and the map is hidden as well.
        			if (heartRatetextView != null)
        				heartRatetextView.setVisibility(View.GONE);
        			if (HRVtextView != null)
        				HRVtextView.setVisibility(View.GONE);
        			if(bloodPressuretextView != null)
        				bloodPressuretextView.setVisibility(View.GONE);
    				if (heartImageView != null)
    					heartImageView.setVisibility(View.GONE);
    	    		if (logo != null)
    	    			logo.setVisibility(View.GONE);
    				setMapViewParameters(false);
        		  } // mmPaperShown == false
        	  } // MmPaper.OnClick 
        }); // MmPaperButton.setOnClickListener
	    

	    // LOGO
	    logo.setOnClickListener(new OnClickListener()
    	  {
    	  // Tapping the logo restores the default plot scales through setDefaultScales.
    	  @Override
    	  public void onClick(View v)
    		{
   		    logo.setHapticFeedbackEnabled(true);
    	    logo.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    	    setDefaultScales();
    		}
    	   });
	   
		// The stop button asks for confirmation through exitDialog instead of stopping directly.
		StopButton.setOnClickListener(new OnClickListener()
    	  {
    	  @Override
    	  public void onClick(View v)
    		{
		    StopButton.setHapticFeedbackEnabled(true);
		    StopButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    	    exitDialog();
    		}
    	   });
	    
	    // Annotation events
	    annotationTextView.setOnClickListener(new OnClickListener()
  	  {
  	  @Override
  	  public void onClick(View v)
  		{
  		    // The annotation dialog opens only when no files are open, so annotations can be
  		    // edited only while reviewing.
  		    if (!files_are_open) {
	  		    annotationTextView.setHapticFeedbackEnabled(true);
	  		    annotationTextView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	  		    // The positive button is labelled cancel and just closes the dialog; edit and
	  		    // remove use the negative and neutral slots.
	  		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SolvoTec.getContext());
	  		    alertDialogBuilder.setMessage(getResources().getString(R.string.want_to))
	  		            .setCancelable(true)
	  		            .setPositiveButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
	  		                public void onClick(DialogInterface dialog,int id) {
	  		                    dialog.cancel();
	  		               }
	  		            });
	  		    // Edit removes the annotation found, if any, then opens the event list with the
	  		    // same resets as the event button, so a new annotation can be chosen.
	  		    alertDialogBuilder.setNegativeButton(getResources().getString(R.string.edit_annotation),new DialogInterface.OnClickListener() {
	  		                public void onClick(DialogInterface dialog,int id) {
	  		                   if (iAnnotationFound > -1) {
	  		                	   removeAnnotation();
	  		                   }
	  		                   dialog.cancel();
				  			  setDisplayOptionsButtonsVisibility(View.GONE);
				  			  setIntervalsButtonsVisibility(View.GONE);
				  			  IntervalsButtonShowed = false;
				  			  onsetP = 0;
				  			  endP = 0;
				  			  onsetQRS = 0;
				  			  endQRS = 0;
				  			  endT = 0;

				  			  // eventListFragment
							  if (el_fragment == null) {
							  	  el_fragment = new EventListFragment();
							  	  }
				  			  logo.setVisibility(View.GONE); 
							  inFragment = 74;
				  			  FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
				  			  transaction.replace(R.id.eventlist_content_frame, el_fragment); 
				  			  transaction.commit();
	  		               }
	  		            });
	  		    // Remove deletes the annotation only when iAnnotationFound points at one; with -1
	  		    // it just closes the dialog.
	  		    alertDialogBuilder.setNeutralButton(getResources().getString(R.string.remove_annotation),new DialogInterface.OnClickListener() {
	  		                public void onClick(DialogInterface dialog,int id) {
	  		                   if (iAnnotationFound > -1) {
	  		                	   removeAnnotation();
	  		                   }
	  		                   dialog.cancel();
	  		               }
	  		            });
	  		 
	  		            // Create alert dialog
	  		            AlertDialog alert = alertDialogBuilder.create();
	  		 
	  		            // Show alert
	  		            alert.show();
  		    }
  		}
  	   });
	   

	    // Check who is here :)
	    idTitle = (TextView)findViewById(R.id.id_textview);
	    // The ID title and person ID start hidden; the person ID text is taken from
	    // personIDanalysis and may be null.
	    idTitle.setText("ID");
	    idTitle.setTextColor(Color.rgb(44, 171, 226));
	    idTitle.setVisibility(View.GONE);
	    personIDtextView = (TextView)findViewById(R.id.person_id_textview);
	    personIDtextView.setText(personIDanalysis);
	    personIDtextView.setVisibility(View.GONE);
	    
	    // Internal/external SD card toggle
	    internalExternalSD = (TextView)findViewById(R.id.internal_externalSD);
	    // The label reflects the saved storage choice when the screen is built.
	    if (useExternalSD) {
	    	 internalExternalSD.setText("extSD");
	    }
	    else {
	    	 internalExternalSD.setText("intSD");
	    }
	    internalExternalSD.setTextColor(Color.rgb(44, 171, 226));
	    internalExternalSD.setVisibility(View.GONE);

	    // For non-patients, a touch hides the ID views, removes the calendar fragment, sets
	    // inFragment to 78 and attaches the person-ID fragment in that order.
	    personIDtextView.setOnTouchListener(new OnTouchListener(){
	      public boolean onTouch(View v,  MotionEvent event) {
	      if (!user_is_patient) {

       		    personIDtextView.setHapticFeedbackEnabled(true);
       		    personIDtextView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
       		    personIDtextView.setVisibility(View.GONE);
       		    idTitle.setVisibility(View.GONE);
       		    detachCalendarFragment();
       		    inFragment = 78;
       		    attachPersonIDFragment();
       		    Log.i("personID",personIDtextView.getText().toString());
     		}
	      return false;
	      } });
	 
	    internalExternalSD.setOnTouchListener(new OnTouchListener(){
		      public boolean onTouch(View v,  MotionEvent event) {
		      // Toggling is allowed only for non-patients, only when inFragment is 77, and only
		      // when the 400 ms gate is open; a single tap sends several touch events, and the
		      // gate stops them from toggling more than once.
		      if (!user_is_patient && 
		    		  inFragment == 77 && okToEnterinternal) {
		    		  okToEnterinternal = false;
		    		  internalExternalSD.setHapticFeedbackEnabled(true);
		    		  internalExternalSD.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		    		    // Toggle and overwrite previous settings
		    		    if (useExternalSD) {
		    		    	internalExternalSD.setText("intSD");
		    		    	useExternalSD = false;
		    		    }
		    		    else {
		    		    	// External storage is chosen only when it is mounted; if it is not,
		    		    	// the choice stays internal and the label is unchanged.
		    		    	if (Environment.getExternalStorageState().
		    		    			equals(Environment.MEDIA_MOUNTED))
		    		    	{
		    		    		internalExternalSD.setText("extSD");
		    		    		useExternalSD = true;
		    		    	}
		    		    }

		    		    // The choice is marked as made and the calendar is rebuilt even when the
		    		    // toggle changed nothing.
		    		    SDstorageSelected = true;
		   	    		detachCalendarFragment();
		   	    		setUpCalendar();
		   	    		
		   	            // The gate reopens 400 ms later on the UI thread.
		   	            final Handler handler = new Handler();
		   	            handler.postDelayed(new Runnable() {
		   	              @Override
		   	              public void run() {

		   	            	okToEnterinternal = true;
		   	            		
		   	                }
		   	            }, 400);

		      	  	}
		      return false;
		      } });

	    // Any state other than 73 overrides all the visibility set above: plotting stops and every
	    // plot control is hidden.
	    if (inFragment != 73) {
	    	okToShowPlot = false;
	    	EventButton.setVisibility(View.GONE);
	    	IntervalsButton.setVisibility(View.GONE);
	    	MmPaperButton.setVisibility(View.GONE);
	    	AnalyzeECGButton.setVisibility(View.GONE);
	    	MenuButton.setVisibility(View.GONE);
	    }
		} // setupTouchWIndows()


} // SolvoTec class
