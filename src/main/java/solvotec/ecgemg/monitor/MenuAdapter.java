/*
 * Draws each row of the settings menu and sends taps on a row's right-hand icon, and taps anywhere
 * on a row, into switchCase, which runs the action for that position. Menu state lives in static
 * SolvoTec flags: getView mostly renders them, clearing two of them when SolvoTec.files_are_open
 * is set, while switchCase changes them. MenuListFragment's static listview2 and adapter must be
 * set before any row is drawn, because getView installs the row click listener on listview2 and
 * that listener rebuilds the list through them while keeping its scroll position.
 */
package solvotec.ecgemg.monitor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * List adapter for the settings menu. Row meaning is fixed by position: 0 and 12 are headers, 2 to
 * 10 are toggles, and the rest are actions. Tick state is read from and written to static fields
 * of SolvoTec.
 */
public class MenuAdapter extends ArrayAdapter<String> { 
    /**
     * Used only to reach the layout inflater service in getView.
     */
    private final Context context;
	private final String[] titles;
	/**
	 * Reassigned on every isLocationEnabled call; no other shown code reads it.
	 */
	private LocationManager locationManager;
 
	public MenuAdapter(Context context, String[] menu_array_values) {
		// getView never uses this layout, because it inflates R.layout.menurowlayout itself; the
		// base class still holds the titles array as its items.
		super(context, R.layout.rowlayout, menu_array_values);
		this.context = context;
		this.titles = menu_array_values;
	}
 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call and convertView is ignored, so no icon or listener
		// from a row drawn for another position can carry over.
		final View rowView = inflater.inflate(R.layout.menurowlayout, parent, false);
		final TextView titleView = (TextView) rowView.findViewById(R.id.label);
		final ImageView leftimageView = (ImageView) rowView.findViewById(R.id.lefticon);
		final ImageView rightimageView = (ImageView) rowView.findViewById(R.id.righticon);
		
		titleView.setText(titles[position]);
    	
    	// Change the icon if it's turned on. Otherwise keep the empty icon (as below)
    	if (position != 12 && position != 0){
    		// Rows other than 0 and 12 get this teal text; the two header rows take the else
    		// branch and get bold italic white instead.
    		titleView.setTextColor(Color.rgb(122,197,205));
	        // Only positions 2 to 11 reach the switch, and 11 falls into default; rows 1 and 13
	        // upward keep whatever right icon the layout gives them.
	        if(position>1 && position<12){
		        switch (position) {
		        	    case 2:
		        	            if (SolvoTec.showHRchecked) {
		        					rightimageView.setImageResource(R.drawable.checkbox_tick);
		        				} else {
		        					rightimageView.setImageResource(R.drawable.checkbox_empty);
		        				} 
		        	            break; 
		        	    case 3:
		        	            if (SolvoTec.showRMSSDchecked) {
	        					rightimageView.setImageResource(R.drawable.checkbox_tick);
		        				} else {
		        					rightimageView.setImageResource(R.drawable.checkbox_empty);
		        				} 
		        	            break; 
		        	    case 4:
		        	            // The ST row can only show a tick while SolvoTec.files_are_open is
		        	            // false; otherwise the flag itself is cleared here, so simply
		        	            // redrawing the menu turns the feature off.
		        	            if (SolvoTec.showSTsegmentAnalysis && !SolvoTec.files_are_open) {
		        					rightimageView.setImageResource(R.drawable.checkbox_tick);
		        				} else {
		        					rightimageView.setImageResource(R.drawable.checkbox_empty);
		        					SolvoTec.showSTsegmentAnalysis = false;
				    	        } 
		        	            break; 
		        	    case 5:
		        	            if (SolvoTec.showMETchecked) {
		        					rightimageView.setImageResource(R.drawable.checkbox_tick);
		        				} else {
		        					rightimageView.setImageResource(R.drawable.checkbox_empty);
		        				} 
		        	            break; 
		        	    case 6:
		        	            if (SolvoTec.showGPSlocchecked) {
		        					rightimageView.setImageResource(R.drawable.checkbox_tick);
		        				} else {
		        					rightimageView.setImageResource(R.drawable.checkbox_empty);
		        				} 
		        	            break; 
		        	    case 7:
		        	            // Same rule as the ST row: with files open, drawing this row
		        	            // clears showHeartRateHistogram.
		        	            if (!SolvoTec.files_are_open && SolvoTec.showHeartRateHistogram ) {
		        					rightimageView.setImageResource(R.drawable.checkbox_tick);
		        				} else {
		        					rightimageView.setImageResource(R.drawable.checkbox_empty);
		    						SolvoTec.showHeartRateHistogram = false;
		        				} 
		        	            break; 
		        	    case 8:
		        	            if (SolvoTec.showScaleschecked) {
		    						rightimageView.setImageResource(R.drawable.checkbox_tick);
		    					} else {
		    						rightimageView.setImageResource(R.drawable.checkbox_empty);
		    					} 
		        	            break; 
		        	    case 9:
		        	            if (SolvoTec.showGridchecked) {
		    						rightimageView.setImageResource(R.drawable.checkbox_tick);
		    					} else {
		    						rightimageView.setImageResource(R.drawable.checkbox_empty);
		    					} 
		        	            break; 
		        	    case 10:
		        	            if (SolvoTec.ecgFilterOn) {
		    						rightimageView.setImageResource(R.drawable.checkbox_tick);
		    					} else {
		    						rightimageView.setImageResource(R.drawable.checkbox_empty);
		    					} 
		        	            break; 
		        	    default: 
                }
	        }      
    	} else {
    		titleView.setTypeface(null, Typeface.BOLD_ITALIC);
    		titleView.setTextColor(Color.WHITE);
    	} 

		// The position is stored in the icon's tag so the click callback can recover which row and
		// title it belongs to.
		rightimageView.setTag(new Integer(position));	
	    rightimageView.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		final String leftText = titles[(Integer) v.getTag() ];
	    		Log.i("viewTag",leftText);
	    		int i = (Integer) v.getTag() ;
	    		// The row's own icon is passed so switchCase can change its picture at once,
	    		// without a redraw.
	    		switchCase(i, rightimageView);
	    	}
	    });
	  
	    // Every getView call replaces this single listener on the list, so the rightimageView it
	    // captures belongs to whichever row was drawn last, not necessarily the tapped one;
	    // setting the adapter again afterwards redraws every row from the SolvoTec flags, so the
	    // tapped row still shows its new state.
	    MenuListFragment.listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(final AdapterView<?> parent, final View list_view, final int position, final long id) {
	    		// ArrayAdapter returns the position as the item id, so j is the tapped row's index
	    		// into titles.
	    		int j = (int) id;
				Log.i("Menu2 index",String.valueOf(j));
				Log.i("Menu2 item",titles[j]);
				// Together with top, this lets the list return to the same scroll position after
				// the adapter is set again.
				int index = MenuListFragment.listview2.getFirstVisiblePosition();
                
				// Save the vertical location of the first visible item in the list
			    int top = MenuListFragment.listview2.getChildAt(0) == null ? 0 : MenuListFragment.listview2.getChildAt(0).getTop() - MenuListFragment.listview2.getPaddingTop();
			    switchCase(j, rightimageView);
			    MenuListFragment.listview2.setAdapter(MenuListFragment.adapter);
			    // setAdapter resets the scroll, so this puts the saved row back at its offset; for
			    // example, a first child at top 40 with padding 10 is restored 30 pixels below the
			    // padding.
			    MenuListFragment.listview2.setSelectionFromTop(index, top);
		    }
	   });
	    return rowView;
	}

	/**
	 * Applies the action for menu position i and flips the matching SolvoTec flag and icon.
	 * Positions 0, 11 and 12 have no branch and do nothing. Positions 1 and 17 close the menu with
	 * allowMap false; positions 13 to 16 close it with true.
	 */
	void switchCase(int i,  ImageView rightimageView){
  		switch (i) {
	      case 1:
	  		    SolvoTec.ProfileButtonPressed();
	  			MenuListFragment.finish(false);
	  		    break; 
	      case 2:
        		 if (!SolvoTec.showHRchecked) {
        			rightimageView.setImageResource(R.drawable.checkbox_tick);
        			SolvoTec.showHRchecked=true;
				} else {
					rightimageView.setImageResource(R.drawable.checkbox_empty);
					SolvoTec.showHRchecked=false;
		        } 
		        break;
	      case 3:
  		        if (!SolvoTec.showRMSSDchecked) {
					rightimageView.setImageResource(R.drawable.checkbox_tick);
					SolvoTec.showRMSSDchecked=true;
				} else {
					rightimageView.setImageResource(R.drawable.checkbox_empty);
					SolvoTec.showRMSSDchecked=false;
		        } 
		        break;
	      case 4:
  		        // While BT2_connected is set, the ST row can only be switched off: any tap leaves
  		        // the icon empty and clears the flag.
  		        if (!SolvoTec.BT2_connected) {
					if (!SolvoTec.showSTsegmentAnalysis) {
						rightimageView.setImageResource(R.drawable.checkbox_tick);
						SolvoTec.showSTsegmentAnalysis = true;
					} else {
						rightimageView.setImageResource(R.drawable.checkbox_empty);
						SolvoTec.showSTsegmentAnalysis = false;
			        } 	
		        } else {
		        	rightimageView.setImageResource(R.drawable.checkbox_empty);
					SolvoTec.showSTsegmentAnalysis=false;
		        }
		        break;
	      case 5:
		        if (!SolvoTec.showMETchecked) {
					rightimageView.setImageResource(R.drawable.checkbox_tick);
					SolvoTec.showMETchecked=true;
				} else {
					rightimageView.setImageResource(R.drawable.checkbox_empty);
					SolvoTec.showMETchecked=false;
		        } 
		        break;
	      case 6:
		        // Turning GPS on needs location permission, an active network and the network
		        // location provider, checked in that order; each failure leaves the flags
		        // unchanged and shows a toast, with checkNetworkStatus showing its own.
		        if (!SolvoTec.showGPSlocchecked && SolvoTec.GPSdata!="") {
		        	if (ContextCompat.checkSelfPermission(SolvoTec.instance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)  {
		        		Toast.makeText(SolvoTec.instance,SolvoTec.instance.getResources().getString(R.string.cannot_access_location), Toast.LENGTH_LONG).show();
		        	} else {
        				if ( checkNetworkStatus()==true ) {
        					if (isLocationEnabled()==true) {
								rightimageView.setImageResource(R.drawable.checkbox_tick);
								SolvoTec.showGPSlocchecked=true;
								// Enabling GPS also enables distance, speed and the beat map and
								// resets HR_sum to 0; switching off below clears the same three
								// flags but leaves HR_sum alone.
								SolvoTec.showDistancechecked=true;
	                            SolvoTec.showSpeedchecked=true;
	                            SolvoTec.MainBeatmapWanted=true;
	                            SolvoTec.HR_sum=0;
        				    } else {
        				    	Toast.makeText(SolvoTec.instance,SolvoTec.instance.getResources().getString(R.string.location_off), Toast.LENGTH_LONG).show();
        				    }
        		        }
		        	}
		        	
				} else if (SolvoTec.GPSdata!=""){
					rightimageView.setImageResource(R.drawable.checkbox_empty);
					SolvoTec.showGPSlocchecked=false;
					SolvoTec.showDistancechecked=false;
                    SolvoTec.showSpeedchecked=false;
					SolvoTec.MainBeatmapWanted = false;
				} 
		        break;
	      case 7:
		         if (!SolvoTec.files_are_open){
					if (!SolvoTec.showHeartRateHistogram) {
						rightimageView.setImageResource(R.drawable.checkbox_tick);
						SolvoTec.logo.setVisibility(View.GONE);
						SolvoTec.showHeartRateHistogram=true;
						SolvoTec.marker2_is_given=true;
						SolvoTec.marker1_is_given=true;
						// Turning the histogram on places the two markers at the first and last
						// beats: with MainBeatiBeat at 500 they become 1 and 499.
						SolvoTec.marker2_index=SolvoTec.MainBeatiBeat-1;
						SolvoTec.marker1_index=1;
					} else {
						rightimageView.setImageResource(R.drawable.checkbox_empty); 
						SolvoTec.showHeartRateHistogram=false;
						// Turning it off widens the histogram range back to 0 through
						// MainBeatiBeat.
						SolvoTec.histogramStart=0;
						SolvoTec.histogramStop=SolvoTec.MainBeatiBeat;
						// Only the stop call is guarded by the if; HeartRateHistogramCalculated is
						// set false in both cases.
						if (SolvoTec.HeartRateHistogramCalculated) SolvoTec.stopHeartRateHistogramService();SolvoTec.HeartRateHistogramCalculated=false;
						SolvoTec.marker1_is_given=false;
						SolvoTec.marker2_is_given=false;
					} 
		         } else {
					// With files open, a tap can only clear the histogram flag.
					rightimageView.setImageResource(R.drawable.checkbox_empty);
					SolvoTec.showHeartRateHistogram=false;
		         }
		         break;	 
	     case 8:
		        if (!SolvoTec.showScaleschecked) {
					rightimageView.setImageResource(R.drawable.checkbox_tick);
					SolvoTec.showScaleschecked=true;
				} else {
					rightimageView.setImageResource(R.drawable.checkbox_empty);
					SolvoTec.showScaleschecked=false;
		        } 
		        break;	 
	     case 9:
		        if (!SolvoTec.showGridchecked) {
					rightimageView.setImageResource(R.drawable.checkbox_tick);
					SolvoTec.showGridchecked=true;
				} else {
					rightimageView.setImageResource(R.drawable.checkbox_empty);
					SolvoTec.showGridchecked=false;
		        } 
		        break;	 
		case 10:
		        if (!SolvoTec.ecgFilterOn) {
					rightimageView.setImageResource(R.drawable.checkbox_tick);
					SolvoTec.ecgFilterOn=true;
				} else {
					rightimageView.setImageResource(R.drawable.checkbox_empty);
				    SolvoTec.ecgFilterOn = false;
				} 
		        break;
		case 13:
  		        // When either condition fails nothing happens and the menu stays open.
  		        if (!SolvoTec.BT2_connected && !SolvoTec.files_are_open) {
  		        	SolvoTec.initializeVariables();
  		        	SolvoTec.startStopButtonWasPressed=false;
  		        	SolvoTec.wants_to_see_orto=true;
  		        	SolvoTec.setUpBluetoothConnection();
  		        	MenuListFragment.finish(true);
  		        }
  		        break;
		case 14:
  		        SolvoTec.AnalyzeOnMapButtonPressed();
  		        MenuListFragment.finish(true);
  		        break;
		case 15:
				SolvoTec.ExtraMonitorButtonPressed();
				MenuListFragment.finish(true);
				break;
  		case 16:
  			    SolvoTec.ClassicHeartMonitorButtonPressed();
  			    MenuListFragment.finish(true);
  			    break;
  		case 17:
  			    SolvoTec.BT_device_name_given=false;
  			    SolvoTec.Write_profile_into_file(false);
  			    SolvoTec.BleButtonPressed();
  			    MenuListFragment.finish(false);
  			    break;
  	  }

	}
	
	/**
	 * Only the network provider is checked, so with it off this returns false and the GPS row
	 * stays unticked even if another provider is on.
	 */
	protected boolean isLocationEnabled(){
	    locationManager = (LocationManager) SolvoTec.instance.getSystemService( Context.LOCATION_SERVICE );
	    return  locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
	}
	
	/**
	 * Asks whether to turn on patient use. Yes ticks the icon and sets SolvoTec.user_is_patient;
	 * No clears both, then sets the list adapter again at its saved scroll position, as a row tap
	 * does. The dialog is not cancelable, so one of the two buttons must be chosen.
	 */
	private void checkDialog(ImageView rightimageView) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SolvoTec.getContext());
             
	        alertDialogBuilder.setTitle("WARNING!");
	        String s = "If 'Patient use' is checked, a password is needed to change settings.\r\n";
	        s += "Do you want to check it?";

	     
	        // set dialog message
	        alertDialogBuilder
	                .setMessage(s)
	                .setCancelable(false)
	                .setPositiveButton(SolvoTec.instance.getResources().getString(R.string.Yes),new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,int id) {
						rightimageView.setImageResource(R.drawable.checkbox_tick);
						SolvoTec.user_is_patient = true;
	                    }
	                  })
	                .setNegativeButton(SolvoTec.instance.getResources().getString(R.string.No),new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,int id) {
						rightimageView.setImageResource(R.drawable.checkbox_empty);
						SolvoTec.user_is_patient = false;
				        int index = MenuListFragment.listview2.getFirstVisiblePosition();
				         
					    // Save the vertical location of the first visible item in the list
						int top = MenuListFragment.listview2.getChildAt(0) == null ? 0 : MenuListFragment.listview2.getChildAt(0).getTop() - MenuListFragment.listview2.getPaddingTop();
					    MenuListFragment.listview2.setAdapter(MenuListFragment.adapter);
					    MenuListFragment.listview2.setSelectionFromTop(index, top);
	                        dialog.cancel();
	                    }
	                });
	 
	        AlertDialog alertDialog = alertDialogBuilder.create();
	        alertDialog.show();  
	}
	
	/**
	 * Returns true only when an active network exists and is connected; otherwise it shows a short
	 * toast itself, so callers need not report the failure again.
	 */
	private boolean checkNetworkStatus() {
		boolean status = false;
		
		ConnectivityManager conMgr =  (ConnectivityManager) SolvoTec.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			status = true;
		} else {
		    // notify user
			Toast.makeText(SolvoTec.instance,SolvoTec.instance.getResources().getString(R.string.Mobile_data), Toast.LENGTH_SHORT).show();	
		    status = false;		    
		}

		return status;	

	}	
}
