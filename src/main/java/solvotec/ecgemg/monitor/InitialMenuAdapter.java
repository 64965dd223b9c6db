/*
 * Builds the rows of the three-entry start menu. Each call inflates a new row and sets its title
 * from the array. Positions 0, 1 and 2 each get their own bar image and left icon. Any other
 * position keeps the images from the layout.
 */
package solvotec.ecgemg.monitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class InitialMenuAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * Kept so getView can index titles by row position, so its length sets the valid positions.
	 */
	private final String[] titles;

	public InitialMenuAdapter(Context context, String[] titles) {
		super(context, R.layout.rowlayout, titles);
		this.context = context;
		this.titles = titles;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing false attaches nothing now; the list view adds the returned row itself.
		View rowView = inflater.inflate(R.layout.initialmenurowlayout, parent,false); 
		
		TextView titleView = (TextView) rowView.findViewById(R.id.label);
		ImageView leftimageView = (ImageView) rowView.findViewById(R.id.lefticon);
		ImageView view = (ImageView) rowView.findViewById(R.id.righticon);
		ImageView palkkiView = (ImageView) rowView.findViewById(R.id.palkki);
		titleView.setText(titles[position]);

		// The cases follow the order of the titles built in InitialMenuFragment: recording,
		// history, settings.
		switch (position) {
		case 0:
			palkkiView.setImageResource(R.drawable.navisininenpalkki);
			leftimageView.setImageResource(R.drawable.icon_startrecording);
			break;
		case 1:
			palkkiView.setImageResource(R.drawable.navipunainenpalkki);
			leftimageView.setImageResource(R.drawable.icon_history);
			break;
		case 2:
			palkkiView.setImageResource(R.drawable.navivihreapalkki);
			leftimageView.setImageResource(R.drawable.icon_settings);
			break;
		}
		return rowView;
	}
	
	
	

}
