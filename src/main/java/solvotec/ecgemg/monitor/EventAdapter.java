/*
 * Builds list rows from a title array, inflating eventrowlayout for every row. When analysis is on
 * and BT2 is not connected, each row also shows the matching entry of
 * EventListFragment.annotations, so in that state that array must be at least as long as titles.
 * Rows 0, 21 and 38 are drawn white and bold-italic; every other title uses rgb(122, 197, 205).
 */
package solvotec.ecgemg.monitor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class EventAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] titles;

    public EventAdapter(Context context, String[] titles) {
        super(context, R.layout.rowlayout, titles);
        this.context = context;
        this.titles = titles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The analysis rows carry an abbreviation; in any other state a plain row is inflated.
        View rowView = null;
        
        // Both branches inflate the same layout; only the abbreviation text and color differ.
        if(!SolvoTec.BT2_connected && SolvoTec.analysisOn)
        {
            rowView = inflater.inflate(R.layout.eventrowlayout, parent, false);
            TextView abbreviation = (TextView) rowView.findViewById(R.id.abbrn);
            abbreviation.setText(EventListFragment.annotations[position]);
            abbreviation.setTextColor(Color.rgb(122, 197, 205));
        }
        else
        {
            rowView = inflater.inflate(R.layout.eventrowlayout, parent, false);
        }
        
        if(rowView != null) {
            TextView titleView = (TextView) rowView.findViewById(R.id.label);
            titleView.setText(titles[position]);
            // Fixed indexes: with fewer than 39 titles, position 38 is simply never reached.
            if(position == 0 || position == 21 || position == 38) {
                titleView.setTypeface(null,Typeface.BOLD_ITALIC);
                titleView.setTextColor(Color.WHITE);
            }
            else
                titleView.setTextColor(Color.rgb(122, 197, 205));
        }
        return rowView;
    }
}
