/*
 * Shows a dialog list of annotation labels and saves the chosen one against a heartbeat, in one of
 * two modes decided by SolvoTec.BT2_connected and SolvoTec.analysisOn. In analysis mode a pick
 * rewrites the "_ant.txt" file through updateAnnotationFile, which reads, appends, sorts, rewrites
 * and re-parses it into SolvoTec's event arrays and marks beats in MainBeatRRI_vector. In event
 * mode a pick is appended to the open SolvoTec.fosANT stream by addEventIntoAnnotationFile.
 * Comment rows hide the list and open AnnotationFragment, and detachAnnotationFragment later saves
 * commentAnnotation and closes the list. State is shared through static fields here and in
 * SolvoTec.
 */
package solvotec.ecgemg.monitor;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class EventListFragment extends DialogFragment {

	/**
	 * Static and shared by every instance; onCreateView replaces it only when one of the two modes
	 * holds, otherwise the list keeps the adapter left by an earlier call, or none.
	 */
	private static EventAdapter adapter = null;
	/**
	 * Created on the first comment pick and reused after that; detachAnnotationFragment removes it
	 * from the fragment manager.
	 */
	private static AnnotationFragment an_fragment = null;
	/**
	 * Root view of the most recent list, kept static so the click handler can hide it while the
	 * comment editor is shown.
	 */
	public static View view2 = null;
	static ViewGroup containerA = null;

	/**
	 * Comment text saved by detachAnnotationFragment; cleared when the list is built and again
	 * when a comment row is picked.
	 */
	public static String commentAnnotation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_menu, container, false);

		containerA = container;

		// Row ids index this array in the click handler: 0 is the header, 1 to 4 are saved at
		// once, 5 opens the comment editor and 6 starts voice recording.
		String[] eventAnnotations = {
				getResources().getString(R.string.ADD_EVENT), 
				"  " + getResources().getString(R.string.Irregular_rhythm),
				"  " + getResources().getString(R.string.Extra_beat),
				"  " + getResources().getString(R.string.Palpitation),
				"  " + getResources().getString(R.string.Chest_pain),
				"  " + getResources().getString(R.string.Comment),
				"  " + getResources().getString(R.string.VoiceRec) 
		};

		// Rows line up index for index with the annotations array at the end, so one id selects
		// both a label and its code; rows 0, 20, 21, 37 and 38 are headers or spacers and are
		// ignored on click.
		String[] analysisAnnotations = {
				"Beat annotations", "  Normal beat",
				"  Left bundle branch block beat",
				"  Right bundle branch block beat",
				"  Bundle branch block beat (unspecified)",
				"  Atrial premature beat", "  Aberrated atrial premature beat",
				"  Nodal (junctional) premature beat",
				"  Supraventricular premature or ectopic beat (atrial or nodal)",
				"  Premature ventricular contraction",
				"  R-on-T premature ventricular contraction",
				"  Fusion of ventricular and normal beat",
				"  Atrial escape beat", "  Nodal (junctional) escape beat",
				"  Supraventricular escape beat (atrial or nodal)",
				"  Ventricular escape beat", "  Paced beat",
				"  Fusion of paced and normal beat",
				"  Unclassifiable beat", "  Beat not classified during learning",
				" ", // special annotation field
				"Rhythm annotations", "  Atrial bigeminy", "  Atrial fibrillation",
				"  Atrial flutter", "  Ventricular bigeminy",
				"  2° heart block",
				"  Idioventricular rhythm", "  Normal sinus rhythm",
				"  Nodal (A-V junctional) rhythm", "  Paced rhythm",
				"  Pre-excitation (WPW)", "  Sinus bradycardia",
				"  Supraventricular tachyarrhythmia",
				"  Ventricular trigeminy", "  Ventricular flutter",
				"  Ventricular tachycardia",
				" ", // special annotation field
				"Non-beat annotations",
				"  Start of ventricular flutter/fibrillation",
				"  Ventricular flutter wave",
				"  End of ventricular flutter/fibrillation", // ]
				"  Non-conducted P-wave (blocked APC)",
				"  Waveform onset", // (
				"  Waveform end", // )
				"  Peak of P-wave", // p
				"  Peak of T-wave", // t
				"  Peak of U-wave", // u
				"  PQ junction", // `
				"  J-point", // '
				"  (Non-captured) pacemaker artifact", // ^
				"  Isolated QRS-like artifact", // |
				"  Change in signal quality", // ~
				"  Rhythm change", // +
				"  ST segment change", // s
				"  T-wave change", // T
				"  Systole", // *
				"  Diastole", // D
				"  Measurement annotation", // =
				"  Comment annotation" };

		commentAnnotation = "";
		view2 = view;
		if (SolvoTec.BT2_connected == false && SolvoTec.analysisOn) {
			adapter = new EventAdapter(view.getContext(), analysisAnnotations);
			// Analysis mode lets the list fill the container; event mode pads a quarter of
			// SolvoTec.width on each side, so a width of 1080 leaves a 540-pixel-wide list centred
			// between 270-pixel margins.
			container.setPadding(0, 0, 0, 0);
		} else if (SolvoTec.BT2_connected && SolvoTec.analysisOn == false) {
			adapter = new EventAdapter(view.getContext(), eventAnnotations);

			container.setPadding(SolvoTec.width / 4, 0, SolvoTec.width / 4,
					0);
			view2.setAlpha((float) 0.9);

		}
		view2.setBackgroundColor((SolvoTec.backGroundColor));

		ListView listview = (ListView) view.findViewById(R.id.list);
		listview.setAdapter(adapter);
		listview.setSelection(0);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				boolean correctExit = true;

				// The mode is tested again at click time, so a mode change after the list was
				// built decides how the click is handled.
				if (SolvoTec.BT2_connected == false && SolvoTec.analysisOn) {
					if ((int) id != 0 && (int) id != 20 && (int) id != 21
							&& (int) id != 37 && (int) id != 38) {
						if ((int) id != 59) {
							try {
								// Writes the label, two spaces and its code; id 9 gives "
								// Premature ventricular contraction  V".
								updateAnnotationFile(analysisAnnotations[(int) id]+ "  "+ annotations[(int) id]);
							} catch (IOException e) {
								Toast.makeText(SolvoTec.instance,"Annotation failed",Toast.LENGTH_SHORT).show();
								correctExit = false;
								e.printStackTrace();
							}
							if (correctExit)Toast.makeText(SolvoTec.instance,analysisAnnotations[(int) id],Toast.LENGTH_SHORT).show();
							// Runs whether or not the write succeeded, so the list closes even
							// after a failed save.
							EventListFragment.finish();
						} else if ((int) id == 59) {
							commentAnnotation = "";
							SolvoTec.inFragment = 75;
							EventListFragment.view2.setVisibility(View.GONE);
							if (an_fragment == null) {
								an_fragment = new AnnotationFragment();
							}
							FragmentTransaction ft = SolvoTec.instance
									.getSupportFragmentManager()
									.beginTransaction();
							ft.replace(R.id.annotation_content_frame,
									an_fragment);
							ft.commit();
						}
					}
				} else if (SolvoTec.BT2_connected
						&& SolvoTec.analysisOn == false) {

					if ((int) id != 0 && (int) id != 5 && (int) id != 6) {
						try {
							// Event rows end in a space and a double quote, the same code used for
							// comments.
							addEventIntoAnnotationFile(eventAnnotations[(int) id] + " \"");
						} catch (IOException e) {
							e.printStackTrace();
						}
						EventListFragment.finish();
					} else if ((int) id == 5) {
						commentAnnotation = "";
						SolvoTec.inFragment = 75;
						EventListFragment.view2.setVisibility(View.GONE);
						if (an_fragment == null)
							an_fragment = new AnnotationFragment();
						FragmentTransaction ft = SolvoTec.instance
								.getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.annotation_content_frame, an_fragment);
						ft.commit();
					} else if ((int) id == 6) {
						// With a recorder already present the click does nothing and the list
						// stays open.
						if (SolvoTec.mediaRecorder == null) {
							try {
								// The "audio" ending makes addEventIntoAnnotationFile use the "#$"
								// marker in place of "##".
								addEventIntoAnnotationFile(eventAnnotations[(int) id] + " audio");
							} catch (IOException e) {
								e.printStackTrace();
							}
							SolvoTec.startMICRecService();
							EventListFragment.finish();
						}
					}
				}
			}
		});

		return view;
	}

	/**
	 * Removes the comment editor, then saves commentAnnotation in whichever mode is active and
	 * closes the list; in event mode the save also needs SolvoTec.files_are_open.
	 */
	public static void detachAnnotationFragment() {
		FragmentTransaction ft = SolvoTec.instance
				.getSupportFragmentManager().beginTransaction();
		ft.remove(an_fragment);
		ft.commit();

		boolean correctExit = true;

		if (SolvoTec.BT2_connected == false && SolvoTec.analysisOn) {
			try {
				// Index 59 is the comment code, so the stored line ends with the comment, two
				// spaces and a double quote.
				updateAnnotationFile(commentAnnotation+ "  "+ annotations[59]);
			} catch (IOException e) {
				Toast.makeText(SolvoTec.instance,"Annotation failed", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				correctExit = false;
			}
		} else if (SolvoTec.BT2_connected && SolvoTec.files_are_open) {
			try {
				addEventIntoAnnotationFile(commentAnnotation + "  \"");
			} catch (IOException e) {
				Toast.makeText(SolvoTec.instance,"Annotation failed", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				correctExit = false;
			}
		}

		if (correctExit && commentAnnotation != "")
			Toast.makeText(SolvoTec.instance,commentAnnotation + "     saved", Toast.LENGTH_SHORT).show();

		EventListFragment.finish();
	}

	/**
	 * Rebuilds the analysis annotation file with one new line and reloads every event from it; all
	 * of this runs only while SolvoTec.analysisOn is set.
	 */
	private static void updateAnnotationFile(String str) throws IOException {

		if (SolvoTec.analysisOn) {

			ArrayList<String> arr = new ArrayList<String>();

			String fileNameANT = SolvoTec.MainBeatecgAnalysisFile000.toString()
					.replace("_ecg.txt", "_ant.txt");

			File file = new File(fileNameANT);
			if (!file.exists()) { // remove device name (short form)
				// Example: "a__DEV_123_ant.txt" gives doubleUnderscore=1, and deviceEnd lands on the
				// underscore before "123". This removes "DEV_" and leaves "a__123_ant.txt".
				int doubleUnderscore = fileNameANT.lastIndexOf("__");
				int deviceEnd = fileNameANT.lastIndexOf("_");
				// Moves deviceEnd back from the last underscore to the one before it.
				if (deviceEnd > 0)deviceEnd = fileNameANT.lastIndexOf("_", deviceEnd-1);
				if (doubleUnderscore > 0
						&& deviceEnd > 0
						&& (doubleUnderscore + 2) < fileNameANT.length()
						&& (deviceEnd + 1) < fileNameANT.length()) {
					String s = fileNameANT.substring((doubleUnderscore + 2), (deviceEnd + 1));
					fileNameANT = fileNameANT.replace(s, "");
					Log.i("ANT", s + "    " + fileNameANT);
				}
				file = new File(fileNameANT);
			}
			Log.i("KOE", "event update annotation    :" + fileNameANT);

			if (file.exists()) {
				Log.i("ANT", "file exists    " + fileNameANT);
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(file));
					String line = "";
					while ((line = br.readLine()) != null) {
						arr.add(line);

					}
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException ignored) {
						}
					}
				}
				// The old file is deleted once its lines are in memory; the whole list is written
				// back below.
				boolean d = file.delete();
				Log.i("ANT", "delete   " + String.valueOf(d));
			}

			// The time comes from a 50000-slot ring buffer indexed by beat number modulo 50000, so
			// beat 50007 reads slot 7.
			String str2 = WaveformView.convertDate(
					String.valueOf(SolvoTec.longTime_HR_vector[SolvoTec.analysisBeat % 50000]),"kk:mm:ss");

			// Stored as beat number, "##", the time and then the label text; the text begins with
			// its own spaces.
			arr.add(String.valueOf(SolvoTec.analysisBeat) + "## " + str2 + str);
			
			SolvoTec.annotationTextView.setText(str2+str);
			SolvoTec.annotationTextView.setVisibility(View.VISIBLE);

			// Strings sort by character, so a line for beat "100" is placed before one for beat
			// "99".
			if (arr.size() > 1)
				Collections.sort(arr);
			FileOutputStream fosAnt = null;

			try {

				// Opening the stream creates or empties the file; if that fails, nothing is
				// written, but the reload below still runs on whatever file exists.
				fosAnt = new FileOutputStream(fileNameANT);

			} catch (Exception e1) {
				Log.i("ANT", "FileNotFoundException");
				e1.printStackTrace();
			}

			if (fosAnt != null) {

				Log.i("ANT", "arr[0]   " + arr.get(0));

				for (int i = 0; i < arr.size(); i++) {

					try {
						// Lines end in CRLF; a failed write skips that line and the loop goes on.
						String temp = arr.get(i) + "\r\n";
						fosAnt.write(temp.getBytes());
					} catch (IOException ignored) {
					}

				}
				fosAnt.close();
			}

			File filea2 = new File(fileNameANT);

			// The event count and list are reset so they mirror the rewritten file, up to
			// SolvoTec.MAX_EVENTS entries.
			SolvoTec.N_event = 0;
			SolvoTec.annotationArray.clear();
			BufferedReader brann = null;
			try {
				if (filea2.exists()) {
					brann = new BufferedReader(new FileReader(filea2));
					String Str;

					for (Str = brann.readLine(); Str != null
							&& SolvoTec.N_event < SolvoTec.MAX_EVENTS; Str = brann.readLine()) {
						int p = Str.lastIndexOf("##");
						int pa = Str.lastIndexOf("#$");

						// A line counts as an event if a "##" or "#$" marker sits after its first
						// character and at least two characters follow the marker.
						if ((p > 0 && Str.length() > p + 3)
								|| (pa > 0 && Str.length() > pa + 3)) {										 
							
							SolvoTec.annotationArray.add(Str);
							int pc = Str.lastIndexOf(" ");
							if (pc  > 0 && pc < Str.length() ){
								// The code is the text after the last space: "812## 10:15:03
								// Premature ventricular contraction  V" gives "V".
								SolvoTec.annotationCode_vector[SolvoTec.N_event] = Str.substring(pc+1, Str.length());
							}
							else SolvoTec.annotationCode_vector[SolvoTec.N_event] = "";

							if (pa > 0)
								Str = Str.substring(0, pa);
							else if (p > 0)
								Str = Str.substring(0, p);

							Log.i("Event", Str + "  "
									+ SolvoTec.annotationArray.get(SolvoTec.N_event));
							// The text before the marker must parse as a beat number; a parse
							// failure ends the reload at the catch below, keeping the events read
							// so far.
							SolvoTec.Event_vector[SolvoTec.N_event++] = Integer.parseInt(Str
									.toString());
						}
					}
				}
			} catch (Exception ignored) {
			} finally {
				if (brann != null) {
					try {
						brann.close();
					} catch (IOException ignored) {
					}
				}
			}

			// add events to annotation
			for (int ii = 0; ii < SolvoTec.N_event; ii++) {
				// The mask keeps bit 31 and the low 16 bits of the beat's word and clears bits 16
				// to 30; the event index then goes into bits 16 to 26, so index 2048 wraps to 0.
				SolvoTec.MainBeatRRI_vector[SolvoTec.Event_vector[ii] % 50000] = SolvoTec.MainBeatRRI_vector[SolvoTec.Event_vector[ii] % 50000] & 0x8000ffff;
				SolvoTec.MainBeatRRI_vector[SolvoTec.Event_vector[ii] % 50000] = (SolvoTec.MainBeatRRI_vector[SolvoTec.Event_vector[ii] % 50000] | ((ii << 16) & (0x7ff0000)));

				// Counts events that share a beat, up to 4; for beats 812, 812, 900 the word for
				// 812 keeps index 0 and gets count 2 in bits 27 and up.
				int mm = 1;
				while (SolvoTec.Event_vector[ii] == SolvoTec.Event_vector[ii + 1]&&ii<4095) {
						if (mm < 4) {
							ii++;
							mm++;
					    }else break;
				}
				SolvoTec.MainBeatRRI_vector[SolvoTec.Event_vector[ii] % 50000] = SolvoTec.MainBeatRRI_vector[SolvoTec.Event_vector[ii]% 50000] | (mm << 27);

			}
		}
	}

	/**
	 * Appends a live event to the already open SolvoTec.fosANT stream against the last finished
	 * beat, MainBeatiBeat - 1, and nothing happens before the first beat.
	 */
	private static void addEventIntoAnnotationFile(String str) throws IOException {

		boolean correctExit = true;

		if (SolvoTec.MainBeatiBeat > 0) {
			String ANT = "##";

			if (str.endsWith("audio")){
				ANT = "#$";
			}
			
			int curBeat = SolvoTec.MainBeatiBeat - 1;

			String str2 = WaveformView.convertDate(
					String.valueOf(SolvoTec.longTime_HR_vector[(SolvoTec.MainBeatiBeat - 1) % 50000]),"kk:mm:ss");
			
			try {
				SolvoTec.fosANT.write((String.valueOf(SolvoTec.MainBeatiBeat - 1)+ ANT+" " + str2 + str + "\r\n").getBytes());
			} catch (IOException e) {
  			    correctExit = false;
				e.printStackTrace();
			}
			
			if (correctExit){

			Toast.makeText(SolvoTec.getContext(), str + " recorded  " + str2, Toast.LENGTH_SHORT).show();

			// The slot wraps at MAX_EVENTS while N_event keeps growing.
			SolvoTec.Event_vector[SolvoTec.N_event++ % SolvoTec.MAX_EVENTS] = curBeat;
			SolvoTec.annotationArray.add(String.valueOf(SolvoTec.MainBeatiBeat - 1)+ ANT+" " + str2 + str);
			SolvoTec.annotationTextView.setText(str2+str);
			SolvoTec.annotationTextView.setVisibility(View.VISIBLE);
			// Subtraction binds tighter than the shift, so the new event index (N_event - 1) goes
			// into bits 16 to 26.
			SolvoTec.MainBeatRRI_vector[curBeat % 50000] = SolvoTec.MainBeatRRI_vector[curBeat % 50000]| ((SolvoTec.N_event-1 << 16) & (0x7ff0000));
			// Bit 27 is the same position updateAnnotationFile uses for an event count of 1.
			SolvoTec.MainBeatRRI_vector[curBeat % 50000] = SolvoTec.MainBeatRRI_vector[curBeat % 50000]| (0x08000000); // annotation flag
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Closes the list through SolvoTec, and is called after each finished pick or saved comment.
	 */
	public static void finish() {
		SolvoTec.detachEventListFragment();
	}

	/**
	 * One code for each row of analysisAnnotations; header and spacer rows get blank strings, and
	 * the last entry, a space and a double quote, marks comments.
	 */
	public static final String[] annotations = { " ", "N", "L", "R", "B", "A",
			"a", "J", "S", "V", "r", "F", "e", "j", "n", "E", "/", "f", "Q",
			"?", "  ", " ", // special annotation field
			"(AB", "(AFIB", "(AFL", "(B", "(BII", "(IVR", "(N", "(NOD", "(P",
			"(PREX", "(SBR", "(SVTA", "(T", "(VFL", "(VT", "  ", " ", // special annotation field
			"[", "!", "]", "x", "(", ")", "p", "t", "u", "`", "'", "^", "|",
			"~", "+", "s", "T", "*", "D", "=", " \""};

}
