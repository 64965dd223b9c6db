package solvotec.ecgemg.monitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;

/**
 * The small live map of the main screen, put into map_content_frame by SolvoTec.attachMap. Its map
 * view sits in mapb2p; once the view exists the map becomes SolvoTec.mMap and is set up there.
 */
public class MyMapFragment extends MapFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.map, container, false);
		((ViewGroup) view.findViewById(R.id.mapb2p)).addView(super.onCreateView(inflater, container, savedInstanceState));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SolvoTec.mMap = getMap();
		((SolvoTec) getActivity()).setUpMapIfNeeded();
	}
}
