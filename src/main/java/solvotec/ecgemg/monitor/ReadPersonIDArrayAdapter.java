/*
 * Builds the rows of the person ID picker from a list of strings. The first two positions get
 * fixed styling, matching the "SELECT ID" header and the "Folder & File View" entry that
 * ReadPersonIDFragment puts at the front. getView also measures the text width once and pads the
 * fragment's container so the list is centred. A flag in SolvoTec stops that padding from being
 * applied more than once.
 */
package solvotec.ecgemg.monitor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ReadPersonIDArrayAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final ArrayList<String> titles;

    public ReadPersonIDArrayAdapter(Context context, ArrayList<String> my_array_list) {
        super(context, R.layout.personidrowlayout, my_array_list);

        this.context = context;
        this.titles = my_array_list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.eventrowlayout, parent, false);
        TextView titleView = (TextView) rowView.findViewById(R.id.label);
        titleView.setText(titles.get(position).toString());

        // Row 0 is styled as a dark bold-italic header and row 1 gets a grey background. All other
        // rows keep the layout's default look.
        if (position==0) {
            titleView.setTypeface(null, Typeface.BOLD_ITALIC);
            rowView.setBackgroundColor(Color.rgb(0,25,51));
            titleView.setTextColor(Color.WHITE);
        }
        else if (position==1) {
            rowView.setBackgroundColor(Color.rgb(220, 220, 220));
        }


        // Both arguments are WRAP_CONTENT, which is -2. Measuring with them lets the text report
        // its own natural width.
        titleView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int wl = titleView.getMeasuredWidth();
        Log.i("widths","list   "+String.valueOf(wl));

        // Center the list once by padding the container by a third of the free width
        if (wl>0) {
            int wi = ReadPersonIDFragment.view2.getMeasuredWidth();
            // With a view width of 900 and a text width of 300, the padding is 200 on each side.
            // That leaves 500 for the list.
            int padding = (wi - wl) / 3;
            // The SolvoTec flag stops later rows from padding the container again.
            if (padding > 0 && SolvoTec.containerReadPersonIDWidthSet == false) {
                ReadPersonIDFragment.containerA.setPadding(padding, 0, padding, 0);
                SolvoTec.containerReadPersonIDWidthSet = true;
            }
        }

        return rowView;
    }



}
