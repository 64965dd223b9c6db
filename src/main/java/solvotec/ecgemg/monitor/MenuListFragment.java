/*
 * Shows the settings menu as a dialog fragment. onCreateView fills one title per menu position and
 * publishes the list view and a new MenuAdapter through static fields, which the adapter reads to
 * redraw the list after each tap; finish hands closing back to SolvoTec.
 */
package solvotec.ecgemg.monitor;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class MenuListFragment extends DialogFragment {
	/**
	 * Replaced on each onCreateView and null before the first one; MenuAdapter depends on both
	 * being set.
	 */
	public static ListView listview2 = null;
	public static MenuAdapter adapter = null;
    private View view2 = null;

	
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
	    final View view = inflater.inflate(R.layout.list_menu, container, false); // Inflate the layout for this fragment   
	    // Indexes up to 14 are written unconditionally, so numberOfMenuItems must be at least 15,
	    // and at least 18 when it is above 15, because rows 16 and 17 are then filled too.
	    String[] titles = new String[SolvoTec.numberOfMenuItems];     
	    if (SolvoTec.numberOfMenuItems > 9) titles[9] = "   "+getResources().getString(R.string.ECGnotch);
	    titles[10] = "   "+getResources().getString(R.string.ECGnotch);			      
	    titles[11] = "   "+getResources().getString(R.string.user_is_patient);      
	    // Row 11 ends up as a blank line; switchCase has no action for it.
	    titles[11] = " ";
	    titles[12] = getResources().getString(R.string.menu);
	    titles[13] = "   "+getResources().getString(R.string.Orthostatic);
	    titles[14] = "   "+getResources().getString(R.string.on_Map);
	    titles[7] = "   "+getResources().getString(R.string.Statistics);
		if (SolvoTec.numberOfMenuItems>15) {
			titles[15] = "   "+getResources().getString(R.string.connectExtra);
			// While connected, the row for the current mode offers to change it and the other row
			// offers to connect: with bleModeWanted set, row 16 connects classic and row 17
			// changes BLE.
			if ( SolvoTec.BT2_connected ) {
				if (SolvoTec.bleModeWanted) {
		  		    titles[16] = "   "+getResources().getString(R.string.connectClassic);
       		        titles[17] = "   "+getResources().getString(R.string.changeBLE);
				} else {
		  		    titles[16] = "   "+getResources().getString(R.string.changeClassic);
       		        titles[17] = "   "+getResources().getString(R.string.connectBLE);
				}
			} else {
	  		    titles[16] = "   "+getResources().getString(R.string.connectClassic);
   		        titles[17] = "   "+getResources().getString(R.string.connectBLE);
			} 
			if ( SolvoTec.BT2_connectedB ) titles[15] = "   "+getResources().getString(R.string.disconnectExtra);
		}
	    
	    
	    titles[0] =  getResources().getString(R.string.Settings);

	    titles[1] = "   "+getResources().getString(R.string.Profile);

	    titles[2] = "   "+getResources().getString(R.string.HR);

	    titles[3] = "   "+getResources().getString(R.string.RMSSD);
	           
	    titles[4] = "   "+getResources().getString(R.string.ST_SEGMENTS);

	    titles[5] = "   "+getResources().getString(R.string.ACCELERATION);

	    // Row 6 uses SolvoTec.GPSdata unchanged, without the three-space indent the other items
	    // get.
	    titles[6] = SolvoTec.GPSdata;
	           
	    titles[8] = "   "+getResources().getString(R.string.SCALES);

	    titles[9] = "   "+getResources().getString(R.string.GRID);

	    view2=view;
	    MenuListFragment.adapter = new MenuAdapter(view.getContext(), titles); 
	    view2.setBackgroundColor(SolvoTec.backGroundColor);
	    ListView listview = (ListView) view.findViewById(R.id.list);
	    MenuListFragment.listview2 = listview;
	    listview2.setAdapter(MenuListFragment.adapter); 
	    
	    return view;   
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	/* Asks the main activity to detach this menu fragment */  
	public static void finish(boolean allowMap)   {
		SolvoTec.detachMenuListFragment(allowMap);
	}


}
