/*
 * Shows the user profile as a 16-row list. Each row has a title, a current value caption and an
 * entry hint, held in static arrays. setListView fills the arrays from SolvoTec fields. The static
 * adapter and listview2 let the item editor refresh the list after it saves one value. The array
 * index of each row is the item number that ReadProfileAdapter.itemPosition uses.
 */
package solvotec.ecgemg.monitor;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ReadKeyboardProfileFragment extends DialogFragment {

    /**
     * listview2 and adapter are static so ReadKeyboardProfileItemFragment can re-attach the
     * adapter after an edit. They are null until onCreateView has run.
     */
    public static ListView listview2 = null;
    public static ReadProfileAdapter adapter=null;

    /**
     * ItemText holds the last text entered in a profile or password dialog. Those dialogs reset it
     * to empty when they open.
     */
    public static String ItemText;

    /**
     * The size of 16 matches rows 0 to 15 written in setListView. Adding a row needs a larger size
     * here, or setListView will throw ArrayIndexOutOfBoundsException.
     */
    public final static String[] myTitles = new String[16];
    public final static String[] myHints = new String[16];
    public final static String[] myCaptions = new String[16];

    private View view2 = null;

    public ReadKeyboardProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout to use as dialog or embedded fragment
        View view=inflater.inflate(R.layout.list_menu, container, false);
        // The arrays are filled before the adapter is built, so the first drawing shows current
        // values.
        setListView();
        ItemText="";
        view2 = view;
        // The adapter receives the array objects themselves, so values refreshed by a later
        // setListView appear once the adapter is set on the list again.
        adapter = new ReadProfileAdapter(view.getContext(), myTitles, myCaptions, myHints);

        view2.setBackgroundColor(SolvoTec.backGroundColor);

        ListView listview = (ListView) view.findViewById(R.id.list);
        listview2=listview;
        listview.setAdapter(adapter);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * finish is public so other classes can close this list through SolvoTec.
     */
    public static void finish() {
        SolvoTec.detachReadKeyboardProfileFragment();
    }

    /**
     * Rebuilds every row from the current SolvoTec values. The row order here is the index that
     * the item editor and ReadProfileAdapter.itemPosition rely on.
     */
    public static void setListView() {

        // The heart-rate thresholds are recalculated first, because rows 8 to 11 read the
        // calculated fields that this call refreshes.
        SolvoTec.calculateHRtresholds();

        myCaptions[0]=SolvoTec.firstName;
        myHints[0]=SolvoTec.instance.getResources().getString(R.string.First_name);
        myTitles[0]=" "+SolvoTec.instance.getResources().getString(R.string.First_name);

        myCaptions[1]=SolvoTec.lastName;
        myHints[1]=SolvoTec.instance.getResources().getString(R.string.Last_name);
        myTitles[1]=" "+SolvoTec.instance.getResources().getString(R.string.Last_name);

        myCaptions[2]=SolvoTec.emailAddress;
        myHints[2]="xx@yy.zz";
        myTitles[2]=" "+SolvoTec.instance.getResources().getString(R.string.Email_Address);

        myCaptions[3]=SolvoTec.telephoneNumber;
        myHints[3]=" ";
        myTitles[3]=" "+SolvoTec.instance.getResources().getString(R.string.Telephone_number);

        // Gender is shown as the stored number; the hint gives the codes, 1 for female and 2 for
        // male.
        myCaptions[4]=String.valueOf(SolvoTec.sex);
        myHints[4]="1= female, 2= male";
        myTitles[4]=" "+SolvoTec.instance.getResources().getString(R.string.Gender);

        myCaptions[5]=String.valueOf(SolvoTec.weight);
        myHints[5]=" ";
        myTitles[5]=" "+SolvoTec.instance.getResources().getString(R.string.Weightkg);

        myCaptions[6]=String.valueOf(SolvoTec.personHeight);
        myHints[6]=" ";
        myTitles[6]=" "+SolvoTec.instance.getResources().getString(R.string.Heightcm);

        // The %.0f format rounds to a whole number, so an age of 59.6 is shown as "60". It uses
        // the default locale.
        myCaptions[7]=String.format("%.0f",SolvoTec.age);
        myHints[7]="60";
        myTitles[7]=" "+SolvoTec.instance.getResources().getString(R.string.Ageyears);

        myCaptions[8]=String.format("%.0f",SolvoTec.restingHRcalculated);
        myHints[8]="60";
        myTitles[8]=" "+SolvoTec.instance.getResources().getString(R.string.Rest_Heart_Ratebpm);

        myCaptions[9]=String.format("%.0f",SolvoTec.aerobicHRcalculated);
        myHints[9]="123";
        myTitles[9]=" "+SolvoTec.instance.getResources().getString(R.string.Aerobic_Heart_Ratebpm);

        myCaptions[10]=String.format("%.0f",SolvoTec.unaerobicHRcalculated);
        myHints[10]="153";
        myTitles[10]=" "+SolvoTec.instance.getResources().getString(R.string.Anaerobic_Heart_Ratebpm);

        myCaptions[11]=String.format("%.0f",SolvoTec.maximumHRcalculated);
        myHints[11]="170";
        myTitles[11]=" "+SolvoTec.instance.getResources().getString(R.string.Maximum_Heart_Ratebpm);

        myCaptions[12]=String.valueOf(SolvoTec.MainBeatSPEEDtreshold);
        myHints[12]="5";
        myTitles[12]=" "+SolvoTec.instance.getResources().getString(R.string.Speed_tresholdkmh);

        myCaptions[13]=String.valueOf(SolvoTec.MainBeatextraDifferenceTreshold);
        myHints[13]=" ";
        myTitles[13]=" "+SolvoTec.instance.getResources().getString(R.string.Extra_difference_tresholdms);

        // Row 14 is titled with the Device_Number string but shows SolvoTec.address.
        myCaptions[14]=SolvoTec.address;
        myHints[14]="";
        myTitles[14]=" "+SolvoTec.instance.getResources().getString(R.string.Device_Number);

        // Row 15 is the person ID. The item editor adds a three_characters note to its title.
        myCaptions[15]=SolvoTec.personID;
        myHints[15]=" ";
        myTitles[15]=" "+SolvoTec.instance.getResources().getString(R.string.Person_ID);
    }
}
