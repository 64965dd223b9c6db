/*
 * Draws the file browser list: row 0 is a grey header and every other row shows a file or folder
 * name with an optional annotation line. Folder rows get a checkbox whose state lives in a
 * check.txt file inside the folder, under a path built from ReadFileFragment's static
 * externalStorageName and directory. Tapping the icon reads that file and writes the opposite
 * value, and the icon follows the result of the write.
 */
package solvotec.ecgemg.monitor;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ReadFileArrayAdapter extends ArrayAdapter<String> { 
    private final Context context;
	private final ArrayList<String> titles;
	/**
	 * Scratch values overwritten for each folder row drawn; they carry nothing between rows.
	 */
	private static String fileSTS = "";
	private static String directory = "";
	/**
	 * Matched to titles by position; it may be shorter, and rows past its end get no subtitle.
	 */
	private final ArrayList<String> annotation;
 
	public ReadFileArrayAdapter(Context context, ArrayList<String> my_array_list,ArrayList<String> annotations) {
		super(context, R.layout.rowlayout, my_array_list);
		this.context = context;
		this.titles = my_array_list;
		this.annotation = annotations;
	}
 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
		final TextView titleView = (TextView) rowView.findViewById(R.id.label);
		final TextView subtitleView = (TextView) rowView.findViewById(R.id.secondLine);
		final ImageView leftimageView = (ImageView) rowView.findViewById(R.id.lefticon);
		final ImageView rightimageView = (ImageView) rowView.findViewById(R.id.righticon);
		
		String fileFolder = titles.get(position).toString();
		Log.i("viewTag","0    "+fileFolder);
		
		
		
		if (position > 0) {
			// With folderFileView set, names are shown in full and the clock-time shortening is
			// skipped.
			if (SolvoTec.folderFileView) {
				titleView.setText(fileFolder); 
			} else {
				if (fileFolder.contains("_") && fileFolder.contains("-")){
		            // The short label is five characters after the last dash, with underscores
		            // shown as colons. For example, "a-12_30_15_" shows "12:30". A name with fewer
		            // than five characters after that dash is shown in full.
		            int index__=fileFolder.lastIndexOf("-");  // Clock time follows the last dash
					// index__>0 means a dash at the very start does not count, and the length test
					// needs five characters after the dash: "a-12_30" qualifies, "a-12_3" does
					// not.
					if (index__>0 && fileFolder.length()>=index__+1+5) {
			            String clockTime= fileFolder.substring(index__+1, index__+1+5).replace("_", ":");
				        titleView.setText(clockTime);
					} else {
						titleView.setText(fileFolder);
					}
				} else {
					titleView.setText(fileFolder);
				}
			}
			titleView.setTextColor(Color.rgb(122,197,205));
			
			String annot = null;
			if (position < annotation.size()) annot = annotation.get(position); 
	        // Names without a dot are taken as folders; file rows get no checkbox picture from
	        // this code.
	        if (!fileFolder.contains(".")) {
	        	leftimageView.setImageResource(R.drawable.folder32);
	        	
	        	// This result is replaced two lines below, so the path read is always the folder's
	        	// check.txt; for directory "/d" and folder "f" it is externalStorageName +
	        	// "/Beat2Phone/Recordings/d/f/check.txt".
	        	fileSTS = fileFolder.replace(".","_sts.txt");
	        	directory = ReadFileFragment.externalStorageName+"/Beat2Phone/Recordings"+ReadFileFragment.directory+"/";
	        	fileSTS = directory+fileFolder+"/check.txt";
	        	Log.i("fileSTS",fileSTS);
	        	if (Read_status_file(fileSTS)) {
					rightimageView.setImageResource(R.drawable.checkbox_tick);
				} else {
					rightimageView.setImageResource(R.drawable.checkbox_empty);
				}
	        }      
    		if (!(annot==null)) {
    			subtitleView.setText(annot);
    			subtitleView.setTextColor(Color.WHITE);
    		}

    		rightimageView.setTag(new Integer(position));	
		    rightimageView.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		String leftText = titles.get((Integer) v.getTag() ).toString(); 
		    		Log.i("viewTag","1     "+leftText);
		    		
		    		// Only recording folders can be checked
		    		if (!leftText.contains(".") && !leftText.contains(":")) {

		    		    // Beyond the dot and colon test, only names with a dash and a trailing
		    		    // underscore respond; taps on other rows do nothing.
		    		    if (leftText.contains("-") && leftText.endsWith("_")) {
			    			leftText = ReadFileFragment.externalStorageName+"/Beat2Phone/Recordings"+ReadFileFragment.directory+"/"+leftText+"/check.txt";
			    			Log.i("viewTag","2     "+leftText);
			        		// The toggle follows the file, not the icon, so the next tap acts on
			        		// whatever the file holds at that moment.
			        		if (Read_status_file(leftText)) {
								rightimageView.setImageResource(R.drawable.checkbox_empty);
								Write_status_file(leftText,false);
							} else {
								// If writing true fails, the icon stays empty.
								if (!Write_status_file(leftText,true)) rightimageView.setImageResource(R.drawable.checkbox_empty);
								else rightimageView.setImageResource(R.drawable.checkbox_tick);
							}

		    		    }
		    		} 
		    	}
		    });
		    
	 
		} else {
			titleView.setText(fileFolder);
			titleView.setTextColor(Color.BLACK);
			rowView.setBackgroundColor(Color.rgb(220, 220, 220));
		}
	    
		return rowView;
	}
	
	  /**
	   * Writes "true" or "false" plus CRLF, replacing any earlier content. Every failure,
	   * including a stream that could not be opened, ends in the catch, which shows a toast and
	   * makes the method return false.
	   */
	  private boolean Write_status_file(String fileSTS, boolean checked) {
		  FileOutputStream fos = null;
		  boolean success = true;
		  String s = checked+"\r\n";
		  try {
		     fos = new FileOutputStream(fileSTS);
		  } catch (FileNotFoundException e) {
			e.printStackTrace();
				Log.i("FileNotFoundException",fileSTS);
		  }
			Log.i("Trying",fileSTS);
		  try
		  {
				  fos.write(s.getBytes());
				  fos.close();
		  } 
		  catch(Exception e) {
				Log.i("Exception e",fileSTS);
				Toast.makeText(SolvoTec.instance,"File cannot be checked", Toast.LENGTH_SHORT).show(); 
				e.printStackTrace();
				success = false;
		  } 
			 
		 
		 return success;
	}
	  
	  /**
	   * Returns false for a missing file, an empty file or any read error; otherwise the first
	   * line decides, and only "true" in any letter case gives true. The reader is closed in every
	   * case.
	   */
	  private boolean Read_status_file(String fileSTS) {
		  boolean checked = false;
		  
		  File file = new File(fileSTS);
		  if (!file.exists()) {
				checked = false;
			  return checked;
		  } else {
			    BufferedReader br = null;
			    try {
			        br = new BufferedReader(new FileReader(file));
			        String line = br.readLine();
			        try {
			        	checked = Boolean.parseBoolean(line.toString());
			        } 
			        catch(NumberFormatException nfe) 
			        { 
			        }
			    } catch (Exception ignored) {
			        // Error occurred while reading the status file.
			    } finally {
			        try {
			            if (br != null)
			            	br.close();
			        } catch (IOException e) {
			        }
			    }
		    

		  } 
		  
		 return checked;
	} 
	
	  
}
