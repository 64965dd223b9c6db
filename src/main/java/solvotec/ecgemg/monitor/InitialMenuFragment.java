/*
 * Shows the start menu as a dialog fragment and passes each choice on to static methods and flags
 * in SolvoTec. Each of the three items first checks fileAccessAllowed and calls alertForFileaccess
 * when access is not allowed. Building the view also hides some main-screen controls and clears
 * okToShowPlot. When the menu is not wanted and the user is a patient with file access, recording
 * starts at once and the fragment detaches itself. finish() only asks SolvoTec to detach this
 * fragment.
 */
package solvotec.ecgemg.monitor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class InitialMenuFragment extends DialogFragment {

	private LocationManager locationManager;
	InitialMenuAdapter adapter=null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Get the view from list_initial_menu.xml
		View view = inflater.inflate(R.layout.list_initial_menu,
				container, false);
		
		// Menu titles from string resources
		String[] initialMenuTitles = new String[] { getResources().getString(R.string.START_RECORDING),
                getResources().getString(R.string.HISTORY), getResources().getString(R.string.SETTINGS) };
		int dimensionInDp = 20; // some dp value
		Resources r = this.getResources();
		// Converts dp to pixels with the screen density; at density 2.0, 20 dp gives 40.0 px.
		float dimensionInPixels = TypedValue.applyDimension(
		     		  TypedValue.COMPLEX_UNIT_DIP, dimensionInDp, r.getDisplayMetrics());
		Log.i("dimensionInPixels",String.valueOf(dimensionInPixels));
		
		
		view.setBackgroundColor(SolvoTec.backGroundColor); //Background of initialMenu
		
		ImageView logo = (ImageView) view.findViewById(R.id.tunnus);
		logo.setImageResource(R.drawable.b2p_tunnus);
		
		// ui text
        TextView softwareVersion = (TextView) view.findViewById(R.id.softwareversion);
		
		softwareVersion.setText("V 1.7.1   API 27");
		softwareVersion.setBackgroundColor(SolvoTec.backGroundColor); 
		softwareVersion.setTextColor(Color.WHITE); 
		
		//rowlayout
		dimensionInDp = 40; // some dp value
		dimensionInPixels = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dimensionInDp, r.getDisplayMetrics());

		ListView listview = (ListView) view.findViewById(R.id.list);
		adapter = new InitialMenuAdapter(view.getContext(), initialMenuTitles);

		listview.setBackgroundColor(SolvoTec.backGroundColor); 
		listview.setAdapter(adapter);
		listview.setSelection(0);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View item,
					int position, long id) {
				// For an ArrayAdapter the item id equals the row position, so 0, 1 and 2 match the
				// title order.
				switch ((int) id) {
				case 0:

					if (SolvoTec.fileAccessAllowed == true) {
						/*
						Menu item 0: starts recording
						 */
						if (!isLocationEnabled())
							Toast.makeText(SolvoTec.instance,
									SolvoTec.instance.getResources().getString(R.string.location_services),
									Toast.LENGTH_LONG).show();
						SolvoTec.Read_profile_from_file(false);
						SolvoTec.comingFromOnCreate=false;
						// Only non-patient users start a recording from this item; for patients it
						// only reloads the profile.
						if (SolvoTec.user_is_patient==false) {
							finish();
							// The fragment is detached and state is reset before the Bluetooth
							// setup runs. The setup is posted 100 ms later on a Handler tied to
							// the calling thread's looper.
							SolvoTec.initializeVariables();
							SolvoTec.startStopButtonWasPressed=false;
							SolvoTec.wants_to_see_orto=false;
							SolvoTec.GPSdata="   "+getResources().getString(R.string.GPS); 
							Handler newRecordingHandler = new Handler();
							newRecordingHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									SolvoTec.setUpBluetoothConnection();
								}
							}, 100); // 100 ms
						}
					} else SolvoTec.alertForFileaccess();
					break;
				case 1:
					/*
					Menu item 1: Analyze ECG
					 */
					if (SolvoTec.fileAccessAllowed == true) {
						SolvoTec.GPSdata="   "+getResources().getString(R.string.GPS);
						// The profile is read only for the first choice after onCreate; clearing
						// the flag makes later choices skip it.
						if (SolvoTec.comingFromOnCreate) SolvoTec.Read_profile_from_file(false);
						SolvoTec.comingFromOnCreate=false;
						finish();
						// With no storage chosen, internal storage is used, and the label is
						// updated when it exists.
						if (SolvoTec.SDstorageSelected==false) {
							Environment.getExternalStorageDirectory().getPath();
							SolvoTec.useExternalSD=false;
							if (SolvoTec.internalExternalSD!=null) SolvoTec.internalExternalSD.setText("intSD");
						}
						// analysisFromCalendar is set before AnalyzeECGButtonPressed runs.
						SolvoTec.analysisFromCalendar=true;
						SolvoTec.AnalyzeECGButtonPressed();
					} else SolvoTec.alertForFileaccess();
					break;
				case 2:
					/*Menu item 2: view/change settings
					 */
					if (SolvoTec.fileAccessAllowed == true) {
						SolvoTec.Read_profile_from_file(false);
						SolvoTec.comingFromOnCreate=false;
						// Settings clears GPSdata, while the other two items set it to the GPS
						// label.
						SolvoTec.GPSdata="";
						finish();
						// Non-patients open the menu list directly; patients get the password
						// fragment first.
						if (SolvoTec.user_is_patient==false) {
							SolvoTec.menuButtonPressed=false;
							SolvoTec.showMenuList();
						}
						else
							SolvoTec.attachReadKeyboardPasswordFragment();
					} else SolvoTec.alertForFileaccess();
					break;
				}
			}
		});

		// Each control is null-checked because it may not have been created yet.
		if (SolvoTec.AnalyzeECGButton != null)
			SolvoTec.AnalyzeECGButton.setVisibility(View.GONE);
		if (SolvoTec.MenuButton != null)
			SolvoTec.MenuButton.setVisibility(View.GONE);
		if (SolvoTec.EventButton != null)
			SolvoTec.EventButton.setVisibility(View.GONE);
		if (SolvoTec.SlopeTextView != null)
			SolvoTec.SlopeTextView.setVisibility(View.GONE);

		SolvoTec.okToShowPlot=false;

		// When userWantsToSeeInitialMenu is false, a patient with file access starts recording
		// without picking an item.
		if (!SolvoTec.userWantsToSeeInitialMenu) {
			if (SolvoTec.user_is_patient && (SolvoTec.fileAccessAllowed == true)) {
				// Patients skip the menu and start recording directly
				SolvoTec.initializeVariables();
				SolvoTec.startStopButtonWasPressed=false;
				SolvoTec.wants_to_see_orto=false;
				SolvoTec.setUpBluetoothConnection();
				finish();
			}
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected boolean isLocationEnabled() {
		locationManager = (LocationManager) SolvoTec.instance.getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider is checked, so a device with only GPS enabled gets the toast.
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	// handle the procedure to proceed from this fragment
	public static void finish() {
		// Detaching is left to SolvoTec. The method is static so the click listener can call it
		// directly.
		SolvoTec.detachInitialMenuFragment();
	}

}
