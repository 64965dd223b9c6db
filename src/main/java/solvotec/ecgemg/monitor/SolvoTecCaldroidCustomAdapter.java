package solvotec.ecgemg.monitor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.roomorama.caldroid.CaldroidGridAdapter;
import hirondelle.date4j.DateTime;
import java.util.Map;

/**
 * Day cells of one calendar month in layout custom_cell: the day number in tv1 and, on a blue cell,
 * the number of the shown person's recordings that day in tv2. The recordings are the names in
 * SolvoTec.my_file_list, which setUpCalendar fills before the calendar shows; a name that starts
 * with the day's yyyy_MM_dd belongs to that day, the same rule onSelectDate uses.
 */
public class SolvoTecCaldroidCustomAdapter extends CaldroidGridAdapter {

    public SolvoTecCaldroidCustomAdapter(Context context, int month, int year,
            Map<String, Object> caldroidData, Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cellView = convertView;
        if (cellView == null) {
            cellView = LayoutInflater.from(context).inflate(R.layout.custom_cell, parent, false);
        }
        TextView tv1 = (TextView) cellView.findViewById(R.id.tv1);
        TextView tv2 = (TextView) cellView.findViewById(R.id.tv2);

        DateTime dateTime = datetimeList.get(position);
        String day = dateTime.format("YYYY_MM_DD");
        int recordings = 0;
        for (String name : SolvoTec.my_file_list) {
            if (name.startsWith(day)) recordings++;
        }

        tv1.setText(String.valueOf(dateTime.getDay()));
        if (recordings > 0) {
            cellView.setBackgroundResource(R.color.blue);
            tv1.setTextColor(Color.WHITE);
            tv2.setTextColor(Color.WHITE);
            tv2.setText(String.valueOf(recordings));
        } else {
            // Days of the neighbouring months are grey; today keeps Caldroid's red border.
            cellView.setBackgroundResource(dateTime.equals(getToday()) ? com.caldroid.R.drawable.red_border
                    : com.caldroid.R.drawable.cell_bg);
            tv1.setTextColor(dateTime.getMonth() == month ? Color.BLACK : Color.GRAY);
            tv2.setText("");
        }

        // Colours given with setBackgroundDrawableForDate and setTextColorForDate go on top.
        setCustomResources(dateTime, cellView, tv1);
        return cellView;
    }
}
