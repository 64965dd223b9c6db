/*
 * Keeps ECG analysis state in static fields shared across the activity and draws it onto a canvas
 * as simulated ECG paper. removeAnnotation deletes the selected annotation, rewrites or deletes
 * the matching _ant.txt file, then rereads that file to rebuild Event_vector,
 * annotationCode_vector and the annotation bits packed into MainBeatRRI_vector.
 * PlotMillimetrePaper1 reads those same vectors together with MainBeatECG and longTime_HR_vector
 * to draw the grid, a heart-rate trend, one or two ECG traces ending at analysis_mista, header
 * text and a calibration mark. The indexes analysisBeat, analysis_mista and iAnnotationFound are
 * only read by these methods, so callers set them first.
 */
package solvotec.ecgemg.monitor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class SolvoTec extends FragmentActivity implements SensorEventListener, GoogleMap.OnInfoWindowClickListener
{

	/**
	 * Sample ring buffer read modulo MainBeatMAX_ECG_SAMPLES; in two-lead mode the second lead is
	 * read starting at MainBeatSartECGBindex.
	 */
	public static short[] MainBeatECG;

	/**
	 * Annotation lines as stored in the _ant.txt file, each with a beat index before "##" and a
	 * code after the last space; sorted before being written.
	 */
	public static ArrayList<String> annotationArray = new ArrayList<String>();
	public static int iAnnotationFound = -1; 
	/**
	 * Beat index of each loaded annotation, parallel to annotationCode_vector; N_event counts the
	 * valid entries and is capped at 4095 on load.
	 */
	public static int[] Event_vector = new int[4 * 1024];
	public static String[] annotationCode_vector = new String[4 * 1024];
	public static int N_event = 0;

	public static float pixels_per_millimetre_x = 16;
	public static float pixels_per_millimetre_y = 16;
	public static float rightMargin = 80;

	static public Polyline line = null;

	static public int MainBeatSartECGBindex = 0;

	public static String identificationStringForWaveformView = "";

	public static File MainBeatecgAnalysisFile000 = null;

	static public String personIDanalysis = null;

	/**
	 * A raw sample equal to this value is drawn at 75% of the view height plus ecg_offset;
	 * ecgScaleDivider raw counts make one millimetre vertically.
	 */
	static public int arduino_offset = 8192;
	static public double ecgScaleDivider = 124.0909;
	static public int ecg_offset = 0;

	static public boolean BT2_connected = false;
	static public boolean pulseTransitTimeIsAvailable = false;

	/**
	 * Beat timestamps indexed modulo 50000 like MainBeatRRI_vector; their differences set the
	 * horizontal spacing of the heart-rate trend.
	 */
	static public long[] longTime_HR_vector = new long[50002];

	public static int analysis_mista = 0;
	public static int analysisBeat = 0;

	public static int MainBeat_save_data_index;
	public static int MainBeatMAX_ECG_SAMPLES;

	/**
	 * Packed per-beat word: the low 16 bits are the RR interval used as 60000 / interval for heart
	 * rate, bits 16 and up hold annotation data, and bit 31 is kept by every annotation update.
	 */
	public static int[] MainBeatRRI_vector;

	public static int MainBeatiBeat;

	public static String analysis_time_point_text;

	public static int top_o;
	public static double mm50_s_ecgTimeScale;

	public static TextView annotationTextView = null;
	
	/**
	 * Removes annotationArray[iAnnotationFound] for beat analysisBeat, saves the remaining list
	 * and reloads it; the reload, not the in-memory list, rebuilds Event_vector,
	 * annotationCode_vector and the RRI annotation bits, so the file contents decide the final
	 * state.
	 */
	private static void removeAnnotation() {

		FileOutputStream fosANT = null;

		annotationTextView.setText("");

		// Poistetaan annotaatio

		annotationArray.remove(iAnnotationFound);
		// Masking with 0x8000FFFF clears bits 16..30, dropping this beat's annotation index and
		// count while keeping the RR interval and bit 31.
		MainBeatRRI_vector[analysisBeat % 50000] &= 0x8000FFFF;
		if (annotationArray.size() > 1) {
			// String order keeps lines with the same beat prefix adjacent ("123##" lines can't be
			// split by "1234##" lines), which the grouping loop at the end relies on.
			Collections.sort(annotationArray);
		}

		// KIrjoitetaan
		String fileNameANT = (MainBeatecgAnalysisFile000.toString())
				.replace("_ecg.txt", "_ant.txt");

		File file = new File(fileNameANT);
		// Falls back to a name without the device part when the derived file is not on disk.
		if (!file.exists()) {

			// Ei ole --DEVICE--- muodossa eli polku ei toimi

			// Etsit채채n ______ Devicename alkaa _____ ja loppuu _
			int pos00 = fileNameANT.lastIndexOf("__");
			// The device part runs from after the last "__" up to and including the second-to-last
			// "_"; for "rec__DEV_01_ant.txt" it is "DEV_", giving "rec__01_ant.txt". replace()
			// removes every occurrence of that text.
			int pos__ = fileNameANT.lastIndexOf("_");
			if (pos__ > 0) {
				pos__ = fileNameANT.lastIndexOf("_", pos__ - 1);
			}
			if (pos00 > 0 && pos__ > 0 && pos00 + 2 < fileNameANT.length()
					&& pos__ + 1 < fileNameANT.length()) {
				String dev = fileNameANT.substring(pos00 + 2, pos__ + 1);
				fileNameANT = fileNameANT.replace(dev, "");
				Log.i("ANT", dev + "    " + fileNameANT);
			}
			file = new File(fileNameANT);
		}

		Log.i("KOE", "b2P remove annotation    :" + fileNameANT);

		boolean fileOK = true;
		// N_event still holds the count loaded before this removal, so 1 or less means the removed
		// annotation was the last one, and the file is deleted instead of rewritten.
		if (N_event > 1) {
			try {
				fosANT = new FileOutputStream(fileNameANT);
			} catch (FileNotFoundException e1) {
				fileOK = false;
				e1.printStackTrace();
			}
			if (fileOK) {
				// Each remaining line is written with CRLF; a write error on one line is ignored
				// and the loop goes on.
				for (int i = 0; i < annotationArray.size(); i++) {
					try {
						fosANT.write(
								(annotationArray.get(i) + "\r\n")
								.getBytes());
					} catch (IOException e) {
					}
				}
			}
			if (fileOK) {
				try {
					fosANT.close();
				} catch (IOException e) {
				}
			}
		} else {

			try {
				(new File(fileNameANT)).delete();
			} catch (Exception e) {
				 e.printStackTrace();
			}
			N_event = 0;
		}

		if (!fileOK) {
			Toast.makeText(getContext(), "Annotation failed",
					Toast.LENGTH_LONG).show();
		}
		// Rereads the file so every derived vector matches what was actually saved.
		file = new File(fileNameANT);
		{ // Luetaan annotaatiot
			N_event = 0;
			annotationArray.clear();
			BufferedReader reader = null;
			try {
				if (file.exists()) {
					reader = new BufferedReader(new FileReader(file));
					String line = reader.readLine();
					while (line != null) {
						// Stops after 4095 entries so N_event stays inside the 4096-slot vectors.
						if (N_event >= 4095) {
							break;
						}
						// Beat index before "##", annotation code after the last space
						int pos = line.lastIndexOf("##");
						// A line counts only if "##" is not at its start and at least three
						// characters follow it.
						if (pos > 0 && line.length() > pos + 3) {
							annotationArray.add(line);
							int space = line.lastIndexOf(" ");
							if (space > 0 && space < line.length()) {
								annotationCode_vector[N_event] = line
										.substring(space + 1, line.length());
							} else {
								annotationCode_vector[N_event] = "";
							}
							// The text before "##" is parsed as the beat index; a non-numeric
							// prefix throws and ends the whole read through the catch below.
							line = line.substring(0, pos);
							Log.i("Event",line + "  " + annotationArray.get(N_event));
							Event_vector[N_event++] = Integer.parseInt(line
									.toString());
						}
						line = reader.readLine();
					}
				}
			} catch (Exception ex) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}
		{
			// Annotation index in bits 16..26, count of annotations on the same beat in bits 27..
			for (int i = 0; i < N_event; i++) {
				if (i >= 4095)
					break;
				// Clear-then-set runs once per group of same-beat entries, so the beat stores the
				// index of its first annotation.
				MainBeatRRI_vector[Event_vector[i] % 50000] &= 0x8000FFFF;
				// Only 11 bits are kept, so indexes above 2047 lose their high bits; index 5 gives
				// 0x00050000.
				MainBeatRRI_vector[Event_vector[i] % 50000] |= (i << 16)
						& 0x07FF0000;
				// Counts how many following entries share the beat, up to 4, advancing i past
				// them; three annotations on one beat at i=7..9 store index 7 and count 3.
				int anno_lenght = 1;
				while ((Event_vector[i] == Event_vector[i + 1] && i < 4095)
						&& (anno_lenght < 4)) {
					i++;
					anno_lenght++;
				}
				// Count 3 shifted by 27 adds 0x18000000.
				MainBeatRRI_vector[Event_vector[i] % 50000] |= (anno_lenght << 27);
			}
		}
	} /* removeAnnotation */
	

	/**
	 * Draws in pixels derived from pixels_per_millimetre_x/y: a 1 mm grid, a heart-rate trend of
	 * beats up to analysisBeat, ECG samples before analysis_mista at about 50 mm/s, then text and
	 * a calibration box. Each call allocates fresh Paint objects and repaints the whole canvas.
	 */
	public void PlotMillimetrePaper1(Canvas canvas, int width, int height) {

		final float ECG_TRACE_DOT_SIZE = pixels_per_millimetre_y;
		Paint Orange10THIN = new Paint();
		Paint Orange10 = new Paint();
		Paint black20 = new Paint();
		Paint blackFill = new Paint();
		Paint blue20 = new Paint();
		Paint blueFill = new Paint();
		Paint rgb25528220 = new Paint();

		Orange10THIN.setColor(Color.rgb(0xFF, 0x7F, 0x00));
		Orange10THIN.setStyle(Paint.Style.STROKE);
		Orange10THIN.setStrokeWidth(0.0F);

		Orange10.setColor(Color.rgb(0xFF, 0x7F, 0x00));
		Orange10.setStyle(Paint.Style.STROKE);
		Orange10.setStrokeWidth(2.0F);

		black20.setColor(Color.BLACK);
		black20.setStyle(Paint.Style.STROKE);
		black20.setStrokeWidth(3.0F);

		blackFill.setColor(Color.BLACK);
		blackFill.setStyle(Paint.Style.FILL);
		blackFill.setStrokeWidth(1.0F);

		blue20.setColor(Color.BLUE);
		blue20.setStyle(Paint.Style.STROKE);
		blue20.setStrokeWidth(3.0F);

		blueFill.setColor(Color.BLUE);
		blueFill.setStyle(Paint.Style.FILL);
		blueFill.setStrokeWidth(1.0F);

		rgb25528220.setColor(0x80FF1CDC);

		// ECG baseline at 75% of the height; height 1000 gives 750.
		int yMaxPapper = (int) (0.75 * (float) height);

		canvas.drawColor(Color.WHITE);

		float AX = (float) (pixels_per_millimetre_x * 10.0);
		float san = (float) (pixels_per_millimetre_x * 2.0);
		float blueTextSize = (float) (2.5 * pixels_per_millimetre_y);
		// 13.5 mm header band; an ECG row whose highest point would reach above it is not drawn.
		float scale14mm = (float) (pixels_per_millimetre_y * 13.5);
		float sir = height - 1;
		int j = 0;
		int rule = 0;
		int heartRatescale = 20;

		blackFill.setTextSize(blueTextSize);
		blueFill.setTextSize(blueTextSize);

		// Millimetripaperin piirto
		float x3 = width - 1;
		// Vertical lines start at the right edge and step left 1 mm each; every fifth is the
		// thicker 5 mm line.
		while (x3 > 0) {
			if (j % 5 == 0) {
				canvas.drawLine(x3, height, x3, 1, Orange10);
			} else {
				canvas.drawLine(x3, height, x3, 1, Orange10THIN);
			}
			x3 -= pixels_per_millimetre_x;
			j++;
		}
		j = 0;
		// Horizontal lines start at the bottom; each thick line adds to rule and is labelled 20
		// bpm upward in steps of 40 (20, 60, 100, 140, 180), with "bpm" and "HR" on 180.
		while (sir > 0) {
			if (j % 5 == 0) {
				canvas.drawLine(1, sir, width - 1, sir, Orange10);
				rule++;
				if (heartRatescale < 200) {
					if (heartRatescale == 180) {
						canvas.drawText(heartRatescale + "bpm",
								width - 9.5F * pixels_per_millimetre_x, sir - 3F,
								blueFill);
						canvas.drawText("HR",
								width - 4.0F * pixels_per_millimetre_x,
								sir - 3F + 10.0F * pixels_per_millimetre_y,
								blueFill);
					} else {
						canvas.drawText(String.valueOf(heartRatescale),
								width - 9.5F * pixels_per_millimetre_x, sir - 3F,
								blueFill);
					}
				}
				heartRatescale += 40;
			} else {
				canvas.drawLine(1, sir, width - 1, sir, Orange10THIN);
			}
			sir -= pixels_per_millimetre_y;
			j++;
		}

		int iHRp;
		int iHR;
		if (MainBeatiBeat > 1) {// Plotataan beat sykkeen kuvaaja
			float ERO = (float) (10.0 * pixels_per_millimetre_x);
			float ERO1000 = (float) (1000.0 * ERO);
			// A time difference of 60000 in longTime_HR_vector times AikaSlope (16/6 at 16 px/mm)
			// gives 160000, i.e. 160 px or 10 mm after dividing by 1000.
			float AikaSlope = (float) (pixels_per_millimetre_x / 6.0); // 1min - 10mm
			iHRp = analysisBeat;
			iHR = iHRp - 1;
			if (iHRp < 0){
				iHRp = 0;
			}
			if (iHR < 0){
				iHR = 0;
			}
			// X positions are kept multiplied by 1000 and divided only when drawing; the newest
			// beat lands ERO (10 mm) left of the right edge.
			float Aika = width * 1000;
			float persuAika = Aika;
			int persu_iHR = iHRp;
			float Aika2 = persuAika
					- (longTime_HR_vector[iHRp % 50000] - longTime_HR_vector[iHR % 50000]) * AikaSlope;
			// Maps heart rate to 1 mm per 8 bpm above 20 bpm; RR 750 gives 80 bpm, 7.5 mm, so y =
			// height - 120 at 16 px/mm.
			float HR1 = (float) (height - ((60000.0 / (MainBeatRRI_vector[iHRp
					% 50000] & 0xFFFF) - 20.0) / 8.0)
					* pixels_per_millimetre_y);
			float HR2 = (float) (height - ((60000.0 / (MainBeatRRI_vector[iHR
					% 50000] & 0xFFFF) - 20.0) / 8.0)
					* pixels_per_millimetre_y);
			// Walks back one beat per segment until the next point would fall left of x = 0 or the
			// index reaches 1.
			while (Aika2 >= ERO1000 && iHR > 1) {
				canvas.drawLine((Aika/1000.0F) - ERO, HR1,
								(Aika2/1000.0F) - ERO, HR2,
								blue20);
				iHRp--;
				iHR--;
				if (iHRp < 0){
					iHRp = 0;
				}
				if (iHR < 0){
					iHR = 0;
				}
				Aika = Aika2;
				HR1 = HR2;
				HR2 = (float) (height - ((60000.0 / (MainBeatRRI_vector[iHR
							% 50000] & 0xFFFF) - 20.0) / 8.0) * pixels_per_millimetre_y);
				// Each x is measured from the newest beat's time (persu_iHR), not from the
				// previous point, so rounding does not build up.
				Aika2 = persuAika
						- (longTime_HR_vector[persu_iHR % 50000] - longTime_HR_vector[iHR % 50000]) * AikaSlope;
			}
			// 10 mm wide scale bar labelled 1min, matching AikaSlope.
			canvas.drawLine(width - 2.0F * AX, height - san / 2.0F,
					width - 3.0F * AX, height - san / 2.0F, blue20);
			canvas.drawLine(width - 2.0F * AX, height,
					width - 2.0F * AX, height - san, blue20);
			canvas.drawLine(width - 3.0F * AX, height,
					width - 3.0F * AX, height - san, blue20);
			canvas.drawText("1min", width - 2.8F * AX, height - san,
					blueFill);
		}

		// Ecgin piirto
		double e_scale = pixels_per_millimetre_y / ecgScaleDivider;
		// This local top_o puts a sample equal to arduino_offset at yMaxPapper + ecg_offset; with
		// height 1000 and 16 px/mm, 8192 * 16 / 124.0909 is about 1056, so top_o is about 1806 and
		// sample 8192 draws at 750.
		int top_o = ecg_offset + (int) (yMaxPapper + arduino_offset * e_scale);
		float x4 = 100000;
		float y_ECG_o = 0;
		// Without a second lead, stacked rows of one lead fill the view; otherwise two fixed
		// traces are drawn.
		if (!pulseTransitTimeIsAvailable) {
			iHRp = analysis_mista;
			iHR = iHRp - 1;
			float i_scale = (float) (mm50_s_ecgTimeScale); // 50mm/s
			// Rows are drawn downwards while the lowest point of the next row stays below the header
			while ((x4 > scale14mm)
					&& (iHR > 0)
					&& (MainBeat_save_data_index - iHR < MainBeatMAX_ECG_SAMPLES)) {
				x4 = 100000;
				float XA = width;
				float XC = XA - i_scale;
				float y_ECG_1 = 0;
				float y_ECG_2 = 0;
				// Find the topmost point of the next row
				int k = iHR;
				for (float XC2 = XC; k > 0 && XC2 > 0
						&& MainBeat_save_data_index - k < MainBeatMAX_ECG_SAMPLES; XC2 -= i_scale, k--) {
					try {
						// Both branches give top_o + y_ECG_o minus the sample's magnitude times
						// e_scale, so negative samples are drawn as their absolute value and
						// marked with a dot.
						if (MainBeatECG[k % MainBeatMAX_ECG_SAMPLES] >= 0) {
							y_ECG_2 = top_o + y_ECG_o
									- (float) (MainBeatECG[k % MainBeatMAX_ECG_SAMPLES] * e_scale);
						} else {
							y_ECG_2 = top_o + y_ECG_o
									+ (float) (MainBeatECG[k % MainBeatMAX_ECG_SAMPLES] * e_scale);
						}
					} catch (Exception p) {
					}
					if (y_ECG_2 < x4)
						x4 = y_ECG_2;
				}
				if (x4 > scale14mm) {
					try {
						if (MainBeatECG[iHRp % MainBeatMAX_ECG_SAMPLES] >= 0) {
							y_ECG_1 = top_o + y_ECG_o
									- (float) (MainBeatECG[iHRp % MainBeatMAX_ECG_SAMPLES] * e_scale);
						} else {
							y_ECG_1 = top_o + y_ECG_o
									+ (float) (MainBeatECG[iHRp % MainBeatMAX_ECG_SAMPLES] * e_scale);
						}
					} catch (Exception r) {
					}
					// Samples are drawn right to left, one per i_scale pixels; iHRp trails iHR by
					// one, so the next row starts with the last sample this row drew.
					for (; iHR > 0 && XC > 0
							&& MainBeat_save_data_index - iHR < MainBeatMAX_ECG_SAMPLES; iHR--, XC -= i_scale) {
						try {
							if (MainBeatECG[iHR % MainBeatMAX_ECG_SAMPLES] >= 0) {
								y_ECG_2 = top_o + y_ECG_o
										- (float) (MainBeatECG[iHR % MainBeatMAX_ECG_SAMPLES] * e_scale);
							} else {
								y_ECG_2 = top_o + y_ECG_o
										+ (float) (MainBeatECG[iHR % MainBeatMAX_ECG_SAMPLES] * e_scale);
								canvas.drawCircle(XC, y_ECG_2,
										ECG_TRACE_DOT_SIZE, rgb25528220);
							}
						} catch (Exception p) {
						}
						// A sample that failed to read keeps the previous y, so it shows as a flat
						// segment.
						canvas.drawLine(XA, y_ECG_1, XC, y_ECG_2, black20);
						y_ECG_1 = y_ECG_2;
						XA = XC;
						iHRp--;
					}
					// Lowering y_ECG_o by 30 mm moves the next row up the screen, toward the
					// header.
					y_ECG_o -= pixels_per_millimetre_y * 30;
				}
			}
		} else {
			// The first lead sits 100 px above the baseline; x4 is tracked here but does not limit
			// this single row.
			y_ECG_o = -100;
			iHRp = analysis_mista;
			iHR = iHRp - 1;
			float i_scale = (float) (mm50_s_ecgTimeScale); // 50mm/s
			x4 = 100000;
			float XA = width;
			float XC = XA - i_scale;
			float y_ECG_1 = 0;
			float y_ECG_2 = 0;
			try {
				if (MainBeatECG[iHRp % MainBeatMAX_ECG_SAMPLES] >= 0) {
					y_ECG_1 = top_o + y_ECG_o
							- (float) (MainBeatECG[iHRp % MainBeatMAX_ECG_SAMPLES] * e_scale);
				} else {
					y_ECG_1 = top_o + y_ECG_o
							+ (float) (MainBeatECG[iHRp % MainBeatMAX_ECG_SAMPLES] * e_scale);
				}
			} catch (Exception r) {
			}
			for (; iHR > 0 && XC > 0
					&& MainBeat_save_data_index - iHR < MainBeatMAX_ECG_SAMPLES; iHR--, XC -= i_scale) {
				try {
					if (MainBeatECG[iHR % MainBeatMAX_ECG_SAMPLES] >= 0) {
						y_ECG_2 = top_o + y_ECG_o
								- (float) (MainBeatECG[iHR % MainBeatMAX_ECG_SAMPLES] * e_scale);
					} else {
						y_ECG_2 = top_o + y_ECG_o
								+ (float) (MainBeatECG[iHR % MainBeatMAX_ECG_SAMPLES] * e_scale);
						canvas.drawCircle(XC, y_ECG_2,
								ECG_TRACE_DOT_SIZE, rgb25528220);
					}
				} catch (Exception p) {
				}
				if (y_ECG_2 < x4) {
					x4 = y_ECG_2;
				}
				// A segment is skipped only when both ends lie at or above the top edge.
				if (y_ECG_2 > 0 || y_ECG_1 > 0) {
					canvas.drawLine(XA, y_ECG_1, XC, y_ECG_2,
							black20);
				}
				y_ECG_1 = y_ECG_2;
				XA = XC;
				iHRp--;
			}

			// Second lead
			y_ECG_o += pixels_per_millimetre_y * 60;
			// The second lead is drawn 60 mm lower over the same sample range, reading MainBeatECG
			// at MainBeatSartECGBindex + (index modulo MainBeatMAX_ECG_SAMPLES) against the static
			// SolvoTec.top_o instead of the local baseline; its samples are not mirrored.
			iHRp = analysis_mista;
			iHR = iHRp - 1;
			x4 = 100000;
			XA = width;
			XC = XA - i_scale;
			y_ECG_1 = 0;
			y_ECG_2 = 0;
			try {
				y_ECG_1 = SolvoTec.top_o
						+ y_ECG_o
						- (float) ((MainBeatECG[MainBeatSartECGBindex
								+ iHRp % MainBeatMAX_ECG_SAMPLES] * e_scale));
			} catch (Exception e1) {
			}
			for (; iHR > 0 && XC > 0
					&& MainBeat_save_data_index - iHR < MainBeatMAX_ECG_SAMPLES; iHR--, XC -= i_scale) {
				try {
					y_ECG_2 = SolvoTec.top_o
							+ y_ECG_o
							- (float) ((MainBeatECG[MainBeatSartECGBindex
									+ iHR % MainBeatMAX_ECG_SAMPLES] * e_scale));
				} catch (Exception p) {
				}
				if (y_ECG_2 < x4) {
					x4 = y_ECG_2;
				}
				if (y_ECG_2 > 0 || y_ECG_1 > 0) {
					canvas.drawLine(XA, y_ECG_1, XC,
							y_ECG_2, black20);
				}
				y_ECG_1 = y_ECG_2;
				XA = XC;
				iHRp--;
			}
		}

		// Teksti
		float cm = 5.0F * pixels_per_millimetre_y;
		canvas.drawText("~50mm/sec", width - 2.5F * AX, blueTextSize, blackFill);
		canvas.drawText("~10mm/mV", width - 2.5F * AX, blueTextSize + cm, blackFill);

		// When BT2_connected, the header shows the birth date and the time of the analysed beat;
		// otherwise it shows identificationStringForWaveformView and analysis_time_point_text.
		if (BT2_connected) {
			canvas.drawText(
					getResources().getString(R.string.birth_date)
							+ ": " + personIDanalysis,
					pixels_per_millimetre_x, blueTextSize, blackFill);
			canvas.drawText(
					convertDate(
							String.valueOf(longTime_HR_vector[analysisBeat
									% 50000]), "dd.MM.yyyy   @kk:mm:ss"),
					pixels_per_millimetre_x, 2.0F * blueTextSize, blackFill);
		} else {
			canvas.drawText(identificationStringForWaveformView,
					pixels_per_millimetre_x, blueTextSize, blackFill);
			canvas.drawText(analysis_time_point_text,
					pixels_per_millimetre_x, 2.0F * blueTextSize, blackFill);
		}

		if (pulseTransitTimeIsAvailable)
			canvas.drawText("2-lead EKG",
					pixels_per_millimetre_x, 3.0F * blueTextSize, blackFill);
		else
			canvas.drawText("1-lead EKG",
					pixels_per_millimetre_x, 3.0F * blueTextSize, blackFill);

		// Kalibrointimerkki 0.2 sec / 1mV
		rule--;
		// After the decrement, rule points at the topmost thick grid line; the box spans from
		// there down two 5 mm squares, 10 mm for 1 mV at 10 mm/mV, and is AX = 10 mm wide, 0.2 s
		// at 50 mm/s.
		float ruutu_x = width - 5.5F * AX;
		float ruutu_x2 = width - 4.5F * AX;
		canvas.drawLine(ruutu_x, height - rule * cm, ruutu_x,
				height - (rule - 2) * cm, black20);
		canvas.drawLine(ruutu_x2, height - rule * cm, ruutu_x2,
				height - (rule - 2) * cm, black20);
		canvas.drawLine(ruutu_x, height - rule * cm, ruutu_x2,
				height - rule * cm, black20);
		canvas.drawLine(ruutu_x, height - (rule - 2) * cm,
				ruutu_x - 2.0F * pixels_per_millimetre_x, height - (rule - 2) * cm,
				black20);
		canvas.drawLine(ruutu_x2, height - (rule - 2) * cm,
				ruutu_x2 + 2.0F * pixels_per_millimetre_x, height - (rule - 2) * cm,
				black20);

		canvas.drawText("0.2 sec", ruutu_x + pixels_per_millimetre_x, blueTextSize, blackFill);

		canvas.drawText("1mV", ruutu_x2 + pixels_per_millimetre_x,
				height - (rule - 1) * cm, blackFill);

		Paint rainbowFill = new Paint();
		rainbowFill.setColor(0xff000000);
		rainbowFill.setStyle(Paint.Style.FILL);
		rainbowFill.setStrokeWidth(1.0F);
		rainbowFill.setTextSize(blueTextSize * 2.0F);
		rainbowFill.setTextSkewX(-.25f);
		canvas.drawText("solvotec EKG", width / 2 - 2.0F * AX,
				blueTextSize * 2.0F, rainbowFill);
	}

}
