package solvotec.ecgemg.monitor;

import com.google.android.gms.maps.MapFragment;

public class MyMapFragment extends MapFragment {
}
